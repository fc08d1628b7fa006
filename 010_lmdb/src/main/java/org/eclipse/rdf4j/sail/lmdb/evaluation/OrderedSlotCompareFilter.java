/*
 * Decides a comparison between two row slots from their ids alone when it can, for a single row or
 * a batch of rows, and otherwise defers to a fallback predicate over the row's binding view. Both
 * accept and selectBatch go through nativeDecision, which answers true, false or null, where null
 * means the ids cannot decide. A scalar plan attached by plannedBy changes the reported
 * capabilities and is carried into worker forks.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Slot-versus-slot comparison filter.
 *
 * <p>
 * Two store ids that are both ordered integers are compared natively for every operator. EQ and NE over two safe
 * resource ids are decided by id identity. Every other shape is handed to the fallback predicate.
 * </p>
 */
@Experimental
final class OrderedSlotCompareFilter implements NativeBooleanFilter {
	/**
	 * Set after construction by plannedBy; while it is null, capabilities come from the interface
	 * default.
	 */
	private NativeScalarPlan scalarPlan;

	@Override
	public NativeBooleanFilter plannedBy(NativeScalarPlan plan) {
		scalarPlan = plan;
		return this;
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		return scalarPlan == null
				? NativeBooleanFilter.super.capabilities()
				: NativePredicateCapabilities.scalar(scalarPlan);
	}

	final int leftSlot;
	final int rightSlot;
	final Compare.CompareOp op;
	final Predicate<BindingSet> fallback;
	/**
	 * When set, an unbound (-1) id in that slot rejects the row outright instead of reaching the
	 * fallback.
	 */
	final boolean checkLeftBound;
	final boolean checkRightBound;

	OrderedSlotCompareFilter(final int leftSlot, final int rightSlot, final Compare.CompareOp op,
			final Predicate<BindingSet> fallback, final boolean checkLeftBound, final boolean checkRightBound) {
		this.leftSlot = leftSlot;
		this.rightSlot = rightSlot;
		this.op = op;
		this.fallback = fallback;
		this.checkLeftBound = checkLeftBound;
		this.checkRightBound = checkRightBound;
	}

	@Override
	public boolean accept(RowState row) {
		final long left = row.slots[leftSlot];
		final long right = row.slots[rightSlot];
		final Boolean nativeDecision = nativeDecision(left, right, row.termAuthority());
		return nativeDecision != null ? nativeDecision : fallback.test(row.view);
	}

	@Override
	public int selectBatch(NativeBatch batch, int[] sel, int n, RowState scratch) {
		int accepted = 0;
		// Batch slots are stored column by column, so slot s of physical row r lives at s *
		// capacity + r.
		final int leftOffset = leftSlot * batch.capacity;
		final int rightOffset = rightSlot * batch.capacity;
		for (int i = 0; i < n; i++) {
			int physicalRow = sel[i];
			Boolean decision = nativeDecision(batch.slots[leftOffset + physicalRow],
					batch.slots[rightOffset + physicalRow], scratch.termAuthority());
			if (decision == null) {
				// The fallback reads a row view, so the batch row is copied into scratch and its
				// bound mask rebuilt first; otherwise the predicate would see the previous row's
				// values.
				batch.copyToRow(physicalRow, scratch.slots);
				scratch.recomputeBoundMask();
				decision = fallback.test(scratch.view);
			}
			if (decision) {
				// Compacts the selection in place; accepted never exceeds i, so no unread entry is
				// overwritten.
				sel[accepted++] = physicalRow;
			}
		}
		return accepted;
	}

	@Override
	public long batchReadMask() {
		// One bit per slot read, so both slot indexes must be below 64.
		return (1L << leftSlot) | (1L << rightSlot);
	}

	@Override
	public boolean parallelWorkerForkable() {
		return true;
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker() {
		// The copy shares the fallback predicate and reattaches the same scalar plan.
		return new OrderedSlotCompareFilter(leftSlot, rightSlot, op, fallback, checkLeftBound, checkRightBound)
				.plannedBy(scalarPlan);
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
		return context == null ? null : forkForParallelWorker();
	}

	private Boolean nativeDecision(long left, long right, NativeTermAuthority authority) {
		if ((checkLeftBound && left == -1L) || (checkRightBound && right == -1L)) {
			return false;
		}
		// Without a term authority, every id is treated as a store id.
		boolean leftStoreId = authority == null || authority.kind(left) == NativeIdKind.STORE;
		boolean rightStoreId = authority == null || authority.kind(right) == NativeIdKind.STORE;
		if (leftStoreId && rightStoreId && ValueIds.isOrderedInteger(left)
				&& ValueIds.isOrderedInteger(right)) {
			// For example, if the left value orders below the right, comparison is negative, so
			// LT, LE and NE accept while GT, GE and EQ reject.
			int comparison = ValueIds.compareOrderedIntegers(left, right);
			return switch (op) {
				case LT -> comparison < 0;
				case LE -> comparison <= 0;
				case GT -> comparison > 0;
				case GE -> comparison >= 0;
				case EQ -> comparison == 0;
				case NE -> comparison != 0;
			};
		}
		if (op != Compare.CompareOp.EQ && op != Compare.CompareOp.NE) {
			return null;
		}
		if (!leftStoreId || !rightStoreId || !LmdbNativeAggregateCompiler.safeResourceId(left)
				|| !LmdbNativeAggregateCompiler.safeResourceId(right)) {
			return null;
		}
		// Both ids passed safeResourceId, so equality is decided by id identity.
		return op == Compare.CompareOp.EQ ? left == right : left != right;
	}

}
