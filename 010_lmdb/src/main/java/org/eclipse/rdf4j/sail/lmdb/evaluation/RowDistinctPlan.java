/*
 * Removes duplicate rows from a child plan's output, judged on the given slots. Each input row
 * goes to a NativeDistinctTracker, and only the rows it accepts are emitted. The batch path first
 * asks for a batch source that removes duplicates itself. Otherwise it turns the child's batches
 * back into rows, filters them and wraps them again as a batch. Estimates and produced slots come
 * unchanged from the child.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class RowDistinctPlan implements SlotPlan {

	final SlotPlan arg;
	final int[] slots;

	RowDistinctPlan(SlotPlan arg, int[] slots) {
		this.arg = arg;
		this.slots = slots;
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		return distinct(arg.open(row), row);
	}

	@Override
	public BatchCursor openBatch(RowState row, int capacity) throws IOException {
		// Only a MultiJoinPlan child gets a batch source that applies the distinct step itself.
		// For other children, or when that attempt returns null, the child's ordinary batch path
		// is used.
		BatchCursor in = arg instanceof MultiJoinPlan multi
				? LmdbWildcardPredicateBatch.tryOpenDistinct(multi, row, capacity, slots)
				: null;
		if (in == null) {
			in = arg.openBatch(row, capacity);
		}
		// Null means there is no batch path, and the caller receives null as well.
		if (in == null) {
			return null;
		}
		if (LmdbWildcardPredicateBatch.handlesDistinct(in)) {
			return in;
		}
		RowCursor rows = LmdbWildcardPredicateBatch.asRows(in, row, capacity);
		if (rows == null) {
			return null;
		}
		return new RowBatchCursor(distinct(rows, row), row);
	}

	private RowCursor distinct(RowCursor in, RowState row) {
		// Each opened cursor gets its own tracker, so duplicates are removed only within one
		// opening.
		NativeDistinctTracker distinct = new NativeDistinctTracker(slots, row.termAuthority());
		return new RowCursor() {
			int probePollTick;

			@Override
			public boolean next() throws IOException {
				while (in.next()) {
					// Deadline and cancellation are polled for every input row, including rejected
					// ones. A long run of duplicates can therefore still be stopped.
					LmdbNativeProbeDeadline.poll(++probePollTick);
					row.cancellation.poll(probePollTick);
					if (distinct.add(row.slots)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public void close() {
				in.close();
			}
		};
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		return arg.estimateWork(row, boundMask);
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		return arg.estimateRows(row, boundMask);
	}

	@Override
	public long producedMask() {
		return arg.producedMask();
	}
}
