/*
 * Holds the two branch plans and the order slots read by OrderedUnionCursor, and sums the
 * branches' cost and row estimates.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * UNION over two inputs already supplying one lexicographic row prefix.
 *
 * <p>Output rows are merged on the order slots and rebound to the parent frame.</p>
 */
@Experimental
final class OrderedUnionPlan implements SlotPlan {
	final SlotPlan left;
	final SlotPlan right;
	final int[] orderSlots;
	final long producedMask;

	OrderedUnionPlan(SlotPlan left, SlotPlan right, int[] orderSlots) {
		this.left = left;
		this.right = right;
		// Copied so that later changes to the caller's array cannot alter the merge order.
		this.orderSlots = Arrays.copyOf(orderSlots, orderSlots.length);
		// Union of both branches' produced slots; the cursor binds these from whichever branch
		// supplies a row.
		producedMask = left.producedMask() | right.producedMask();
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		return new OrderedUnionCursor(this, row);
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		return left.estimateWork(row, boundMask).plus(right.estimateWork(row, boundMask));
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		final double leftRows = LmdbNativeWork.rowsOut(left, row, boundMask);
		final double rightRows = LmdbNativeWork.rowsOut(right, row, boundMask);
		// If either estimate is unknown (NaN), the total is unknown; otherwise the counts add,
		// since the merge keeps duplicates.
		return Double.isNaN(leftRows) || Double.isNaN(rightRows) ? Double.NaN : leftRows + rightRows;
	}

	@Override
	public long producedMask() {
		return producedMask;
	}
}
