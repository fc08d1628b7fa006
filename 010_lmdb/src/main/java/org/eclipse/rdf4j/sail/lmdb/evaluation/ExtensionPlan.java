/*
 * Plans the extension step. open first tries a factorized cursor and turns it into rows; otherwise
 * it wraps the argument's rows in an ExtensionCursor, ordering the argument when some copy is not
 * encounter-order replay safe. openBatch makes the same split and returns null when the argument
 * offers no batch or the batch cannot be turned into rows. Estimates keep the argument's row count
 * and add per-copy work for each argument row.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Computes expressions and binds the results into the row's slots; rows whose binding conflicts are dropped. */
@Experimental
final class ExtensionPlan implements SlotPlan {
	final SlotPlan arg;
	final CopyBinding[] copies;
	/**
	 * Argument's produced slots plus one bit per copy target; e.g. an argument mask 0b011 with
	 * copies targeting slots 2 and 4 gives 0b10111.
	 */
	final long producedMask;

	ExtensionPlan(SlotPlan arg, CopyBinding[] copies) {
		this.arg = arg;
		this.copies = copies;
		long mask = arg.producedMask();
		for (CopyBinding copy : copies) {
			mask |= 1L << copy.targetSlot;
		}
		this.producedMask = mask;
	}

	@Override
	public LmdbNativeFactorCursor openFactors(RowState row) throws IOException {
		NativeExecutionPhaseEvent.activateInput("expressions", row.cancellation);
		return LmdbNativeFactorAlgebra.tryOpen(this, row);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		LmdbNativeFactorCursor grouped = openFactors(row);
		if (grouped != null) {
			return LmdbNativeFactorRows.asRows(grouped, row);
		}
		// Replay-safe copies read the argument as it comes; otherwise the argument is opened in
		// encounter order.
		RowCursor input = copiesReplaySafe() ? arg.open(row) : LmdbNativeFactorAlgebra.openOrdered(arg, row);
		return new ExtensionCursor(input, copies, row);
	}

	@Override
	public BatchCursor openBatch(RowState row, int capacity) throws IOException {
		if (!copiesReplaySafe()) {
			// Without replay safety, batching falls back to row-at-a-time over an ordered
			// argument, regrouped by RowBatchCursor.
			return new RowBatchCursor(new ExtensionCursor(LmdbNativeFactorAlgebra.openOrdered(arg, row), copies, row),
					row);
		}
		BatchCursor batch = arg.openBatch(row, capacity);
		// Null tells the caller this plan has no batch form here.
		if (batch == null) {
			return null;
		}
		RowCursor rows = LmdbWildcardPredicateBatch.asRows(batch, row, capacity);
		return rows == null ? null : new RowBatchCursor(new ExtensionCursor(rows, copies, row), row);
	}

	private boolean copiesReplaySafe() {
		for (CopyBinding copy : copies) {
			if (!copy.encounterOrderReplaySafe) {
				return false;
			}
		}
		return true;
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		LmdbNativeWork argWork = arg.estimateWork(row, boundMask);
		// Each copy costs one unit per argument row; e.g. three copies add three times the
		// argument's row bounds.
		return argWork.plus(LmdbNativeWork.exact(copies.length)
				.times(LmdbNativeWork.rowBounds(arg, row, boundMask)));
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		// Binding never adds rows, so the estimate is the argument's output.
		return LmdbNativeWork.rowsOut(arg, row, boundMask);
	}

	@Override
	public long producedMask() {
		return producedMask;
	}
}
