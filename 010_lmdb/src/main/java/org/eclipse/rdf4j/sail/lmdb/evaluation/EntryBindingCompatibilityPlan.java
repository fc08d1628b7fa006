/*
 * Plan wrapper that opens an EntryBindingCompatibilityCursor over its argument, and also reports
 * the filtered slots as produced.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class EntryBindingCompatibilityPlan implements SlotPlan {
	final SlotPlan arg;
	final int[] slots;
	final long[] ids;
	final long restoredMask;

	EntryBindingCompatibilityPlan(SlotPlan arg, int[] slots, long[] ids, long restoredMask) {
		this.arg = arg;
		// Copies the arrays, so later changes by the caller do not alter cursors opened from this
		// plan.
		this.slots = Arrays.copyOf(slots, slots.length);
		this.ids = Arrays.copyOf(ids, ids.length);
		this.restoredMask = restoredMask;
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		return new EntryBindingCompatibilityCursor(arg.open(row), row, slots, ids);
	}

	@Override
	public BatchCursor openBatch(RowState row, int capacity) throws IOException {
		BatchCursor source = arg.openBatch(row, capacity);
		// The batch path turns the argument's batch into rows, filters them, then re-batches; null
		// means no batch form is available.
		RowCursor rows = source == null ? null : LmdbWildcardPredicateBatch.asRows(source, row, capacity);
		return rows == null ? null : new RowBatchCursor(
				new EntryBindingCompatibilityCursor(rows, row, slots, ids), row);
	}

	@Override
	public long producedMask() {
		// The restored slots count as produced because the cursor binds any that are free.
		return arg.producedMask() | restoredMask;
	}

	@Override
	public double estimate(RowState entryState) {
		return arg.estimate(entryState);
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		// The cursor binds these slots only after the argument yields a row, so the argument is
		// estimated without them.
		return arg.estimateWork(row, boundMask & ~restoredMask);
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		return arg.estimateRows(row, boundMask & ~restoredMask);
	}
}
