/*
 * Opens a join through the merge join when LmdbNativeMergeJoin.tryOpenOrdered returns a cursor,
 * wrapping that batch cursor as a row cursor. When it returns null, the ordered fallback plan is
 * opened on the same row instead. Produced-mask and estimate calls are answered by the join plan,
 * whichever path open takes.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Join plan that tries an ordered merge join first and falls back to an ordered plan. */
@Experimental
final class MergeOrderedJoinPlan implements SlotPlan {

	final MultiJoinPlan join;

	final MultiJoinPlan orderedFallback;

	final int[] keySeqSlots;

	MergeOrderedJoinPlan(MultiJoinPlan join, MultiJoinPlan orderedFallback, int[] keySeqSlots) {
		this.join = join;
		this.orderedFallback = orderedFallback;
		this.keySeqSlots = keySeqSlots;
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		// A null cursor means the merge join is not used for this row, so the fallback serves it.
		BatchCursor cursor = LmdbNativeMergeJoin.tryOpenOrdered(join, row, keySeqSlots);
		if (cursor == null) {
			return orderedFallback.open(row);
		}
		return new MergeOrderedRowCursor(cursor, row);
	}

	@Override
	public long producedMask() {
		return join.producedMask();
	}

	@Override
	public double estimate(RowState row) {
		return join.estimate(row);
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		return join.estimateWork(row, boundMask);
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		return join.estimateRows(row, boundMask);
	}
}
