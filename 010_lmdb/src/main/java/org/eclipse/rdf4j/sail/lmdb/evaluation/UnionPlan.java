/*
 * Unions two child plans, and its produced slots are the union of theirs. Row access first tries a
 * factorized cursor through LmdbNativeFactorAlgebra and otherwise falls back to a UnionCursor.
 * Batch access opens each side on its own forked row state, wrapping a side that has no batch
 * cursor in a RowBatchCursor. Work estimates add both sides, and row estimates add them unless
 * either is NaN.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class UnionPlan implements SlotPlan {
	final SlotPlan left;
	final SlotPlan right;
	final long producedMask;

	UnionPlan(SlotPlan left, SlotPlan right) {
		this.left = left;
		this.right = right;
		this.producedMask = left.producedMask() | right.producedMask();
	}

	@Override
	public LmdbNativeFactorCursor openFactors(RowState row) throws IOException {
		return LmdbNativeFactorAlgebra.tryOpen(this, row);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		LmdbNativeFactorCursor grouped = openFactors(row);
		// A null from openFactors means no factorized form, so the plain union cursor is used.
		return grouped != null
				? LmdbNativeFactorRows.asRows(grouped, row)
				: new UnionCursor(left, right, row);
	}

	@Override
	public BatchCursor openBatch(RowState row, int capacity) throws IOException {
		// Each side gets its own fork, so the two batch cursors do not bind into one shared row
		// state.
		RowState leftRow = row.fork();
		RowState rightRow = row.fork();
		BatchCursor leftBatch = left.openBatch(leftRow, capacity);
		BatchCursor rightBatch = null;
		try {
			rightBatch = right.openBatch(rightRow, capacity);
			// Null reports that neither side has a batch form; nothing was opened, so nothing
			// needs closing.
			if (leftBatch == null && rightBatch == null) {
				return null;
			}
			if (leftBatch == null) {
				leftBatch = new RowBatchCursor(left.open(leftRow), leftRow);
			}
			if (rightBatch == null) {
				rightBatch = new RowBatchCursor(right.open(rightRow), rightRow);
			}
			return new UnionBatchCursor(leftBatch, rightBatch);
		} catch (IOException | RuntimeException | Error failure) {
			if (leftBatch != null) {
				leftBatch.close();
			}
			if (rightBatch != null) {
				rightBatch.close();
			}
			throw failure;
		}
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		return left.estimateWork(row, boundMask).plus(right.estimateWork(row, boundMask));
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		double leftRows = LmdbNativeWork.rowsOut(left, row, boundMask);
		double rightRows = LmdbNativeWork.rowsOut(right, row, boundMask);
		// NaN on either side makes the combined estimate NaN.
		return Double.isNaN(leftRows) || Double.isNaN(rightRows)
				? Double.NaN
				: leftRows + rightRows;
	}

	@Override
	public long producedMask() {
		return producedMask;
	}
}
