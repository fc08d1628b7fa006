/*
 * Plans a lateral join whose right plan may read the slots in rightInputMask, and runs it either
 * row by row through LateralCursor or as a batch.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LateralPlan implements SlotPlan {
	final SlotPlan left;
	final SlotPlan right;
	final long rightInputMask;
	final long producedMask;

	LateralPlan(SlotPlan left, SlotPlan right, long rightInputMask) {
		this.left = left;
		this.right = right;
		this.rightInputMask = rightInputMask;
		producedMask = left.producedMask() | right.producedMask();
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		long entryMask = row.boundMask();
		// Slots already bound on entry are added to the visible mask, so outer bindings are never
		// hidden from the right side.
		return new LateralCursor(left.open(row), right, rightInputMask | entryMask, row);
	}

	@Override
	public BatchCursor openBatch(RowState row, int capacity) throws IOException {
		// A right-side pattern first tries the wildcard-predicate batch path. Otherwise the left
		// batch is turned into rows, joined by LateralCursor and rewrapped as a batch. The result
		// is null when the left side cannot batch or cannot be turned into rows.
		if (right instanceof PatternPlan pattern) {
			BatchCursor wildcard = LmdbWildcardPredicateBatch.tryOpenLateral(left, pattern, rightInputMask, row,
					capacity);
			if (wildcard != null)
				return wildcard;
		}
		BatchCursor batch = left.openBatch(row, capacity);
		if (batch == null)
			return null;
		RowCursor rows = LmdbWildcardPredicateBatch.asRows(batch, row, capacity);
		return rows == null ? null : new RowBatchCursor(
				new LateralCursor(rows, right, rightInputMask | row.boundMask(), row), row);
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		return LmdbNativeWork.probeChain(left, right, row, boundMask);
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		double leftRows = LmdbNativeWork.rowsOut(left, row, boundMask);
		// Right rows are estimated with rightInputMask treated as bound. The product is NaN when
		// either side is unknown or the result overflows to infinity.
		double rightRows = LmdbNativeWork.rowsOut(right, row, boundMask | rightInputMask);
		if (Double.isNaN(leftRows) || Double.isNaN(rightRows))
			return Double.NaN;
		double rows = leftRows * rightRows;
		return Double.isFinite(rows) ? rows : Double.NaN;
	}

	@Override
	public long producedMask() {
		return producedMask;
	}
}
