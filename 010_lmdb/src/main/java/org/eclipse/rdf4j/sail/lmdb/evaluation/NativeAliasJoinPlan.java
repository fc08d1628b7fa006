/*
 * Plans a join whose left side is a chain of plain slot-to-slot copies stacked over a movable
 * base, so that it can be run as written, through a memoizing wrapper, or with the chain moved
 * onto the right side so that side drives the base. create checks that shape and builds the
 * variants; select picks one variant per row, and each open and estimate method delegates to that
 * pick. originalDrivingForOrder and clonePlan rebuild the wrapper around rewritten sides, keeping
 * it only while the slot and read masks recorded at creation still match. When encounter order is
 * required, a fresh slot is already occupied, or no row is given, the plain original join is used.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class NativeAliasJoinPlan implements SlotPlan {
	final JoinPlan original;
	final JoinPlan inverted;
	/**
	 * Memoizing wrapper over original; select uses it when there is no inverted plan or when the
	 * inverted plan's estimate does not beat it.
	 */
	final NativeAliasJoinMemoPlan memoized;
	/**
	 * Bits of every copy target plus the chain's source slot; if any of them is already occupied
	 * in the row, select falls back to original.
	 */
	final long freshMask;
	/**
	 * True only for wrappers built through originalDrivingForOrder or the ordered branch of
	 * clonePlan; those always have a null inverted plan.
	 */
	final boolean originalDrivingOrder;
	final NativeSlotOrder orderProof;
	/**
	 * This mask and the two below are the slot signature captured at creation; a rebuilt left or
	 * right side must reproduce them exactly for the wrapper to be kept.
	 */
	final long originalLeftMask;
	final long originalRightMask;
	final long originalRightReadMask;

	/**
	 * Takes the signature straight from original's two sides; create reaches this only after
	 * checking that the right side's read mask is non-negative.
	 */
	private NativeAliasJoinPlan(JoinPlan original, JoinPlan inverted, long freshMask) {
		this(original, inverted, freshMask, false, null, original.left.producedMask(),
				original.right.producedMask(), LmdbNativeAggregateCompiler.memoReadMask(original.right));
	}

	private NativeAliasJoinPlan(JoinPlan original, JoinPlan inverted, long freshMask,
			boolean originalDrivingOrder, NativeSlotOrder orderProof, long originalLeftMask,
			long originalRightMask, long originalRightReadMask) {
		this.original = original;
		this.inverted = inverted;
		this.memoized = new NativeAliasJoinMemoPlan(original);
		this.freshMask = freshMask;
		this.originalDrivingOrder = originalDrivingOrder;
		this.orderProof = orderProof;
		this.originalLeftMask = originalLeftMask;
		this.originalRightMask = originalRightMask;
		this.originalRightReadMask = originalRightReadMask;
	}

	/**
	 * Joins the order-preserving left side to proven's right side. Returns that plain join unless
	 * the new left keeps proven's produced mask, the right side's masks are unchanged, and both
	 * sides can be replayed in encounter order.
	 */
	static SlotPlan originalDrivingForOrder(NativeAliasJoinPlan proven, SlotPlan orderedLeft,
			NativeSlotOrder orderProof) {
		JoinPlan original = new JoinPlan(orderedLeft, proven.original.right);
		long rightReadMask = LmdbNativeAggregateCompiler.memoReadMask(proven.original.right);
		if (orderedLeft.producedMask() == proven.originalLeftMask
				&& proven.original.right.producedMask() == proven.originalRightMask
				&& rightReadMask >= 0
				&& rightReadMask == proven.originalRightReadMask
				&& SlotPlan.encounterOrderReplaySafe(orderedLeft)
				&& SlotPlan.encounterOrderReplaySafe(proven.original.right)) {
			return new NativeAliasJoinPlan(original, null, proven.freshMask, true, orderProof,
					proven.originalLeftMask, proven.originalRightMask, rightReadMask);
		}
		return original;
	}

	SlotPlan clonePlan(SlotPlan left, SlotPlan right) {
		// Wrappers not built for ordering simply rerun the full shape analysis on the new sides.
		if (!originalDrivingOrder) {
			return create(left, right);
		}
		long rightReadMask = LmdbNativeAggregateCompiler.memoReadMask(right);
		// Beyond the recorded masks, the new left must match the old left structurally, so the
		// order proof still holds for it.
		if (orderProof != null
				&& left.producedMask() == originalLeftMask
				&& right.producedMask() == originalRightMask
				&& rightReadMask >= 0
				&& rightReadMask == originalRightReadMask
				&& SlotPlan.encounterOrderReplaySafe(left)
				&& SlotPlan.encounterOrderReplaySafe(right)
				&& sameOrderedShape(original.left, left)) {
			JoinPlan original = new JoinPlan(left, right);
			return new NativeAliasJoinPlan(original, null, freshMask, true, orderProof, originalLeftMask,
					originalRightMask, rightReadMask);
		}
		return new JoinPlan(left, right);
	}

	/**
	 * Compares two plan trees for the same ordering behaviour. The same reference is equal;
	 * otherwise both must be the same known plan kind with equal settings and equal children,
	 * compared recursively. Leaf kinds such as PatternPlan, and any kind not listed, compare equal
	 * only by identity.
	 */
	private static boolean sameOrderedShape(SlotPlan original, SlotPlan cloned) {
		if (original == cloned) {
			return true;
		}
		if (original instanceof FilterPlan originalFilter && cloned instanceof FilterPlan clonedFilter) {
			return originalFilter.filterMask == clonedFilter.filterMask
					&& originalFilter.termKindFilter == clonedFilter.termKindFilter
					&& sameOrderedShape(originalFilter.arg, clonedFilter.arg);
		}
		if (original instanceof EntryBindingCompatibilityPlan originalBindings
				&& cloned instanceof EntryBindingCompatibilityPlan clonedBindings) {
			return originalBindings.restoredMask == clonedBindings.restoredMask
					&& Arrays.equals(originalBindings.slots, clonedBindings.slots)
					&& Arrays.equals(originalBindings.ids, clonedBindings.ids)
					&& sameOrderedShape(originalBindings.arg, clonedBindings.arg);
		}
		if (original instanceof ExtensionPlan originalExtension
				&& cloned instanceof ExtensionPlan clonedExtension) {
			return sameCopies(originalExtension.copies, clonedExtension.copies)
					&& sameOrderedShape(originalExtension.arg, clonedExtension.arg);
		}
		if (original instanceof OrderedUnionPlan originalOrderedUnion
				&& cloned instanceof OrderedUnionPlan clonedOrderedUnion) {
			return Arrays.equals(originalOrderedUnion.orderSlots, clonedOrderedUnion.orderSlots)
					&& sameOrderedShape(originalOrderedUnion.left, clonedOrderedUnion.left)
					&& sameOrderedShape(originalOrderedUnion.right, clonedOrderedUnion.right);
		}
		if (original instanceof UnionPlan originalUnion && cloned instanceof UnionPlan clonedUnion) {
			return sameOrderedShape(originalUnion.left, clonedUnion.left)
					&& sameOrderedShape(originalUnion.right, clonedUnion.right);
		}
		if (original instanceof JoinPlan originalJoin && cloned instanceof JoinPlan clonedJoin) {
			return sameOrderedShape(originalJoin.left, clonedJoin.left)
					&& sameOrderedShape(originalJoin.right, clonedJoin.right);
		}
		if (original instanceof LeftJoinPlan originalLeftJoin
				&& cloned instanceof LeftJoinPlan clonedLeftJoin) {
			return originalLeftJoin.lexicalHashKeys == clonedLeftJoin.lexicalHashKeys
					&& Arrays.equals(originalLeftJoin.lexicalSharedSlots, clonedLeftJoin.lexicalSharedSlots)
					&& Arrays.equals(originalLeftJoin.lexicalProblemSlots, clonedLeftJoin.lexicalProblemSlots)
					&& sameOrderedShape(originalLeftJoin.left, clonedLeftJoin.left)
					&& sameOrderedShape(originalLeftJoin.right, clonedLeftJoin.right);
		}
		if (original instanceof MinusPlan originalMinus && cloned instanceof MinusPlan clonedMinus) {
			return originalMinus.sharedMask == clonedMinus.sharedMask
					&& sameOrderedShape(originalMinus.left, clonedMinus.left)
					&& sameOrderedShape(originalMinus.right, clonedMinus.right);
		}
		if (original instanceof MultiJoinPlan originalMultiJoin
				&& cloned instanceof MultiJoinPlan clonedMultiJoin) {
			// Children and filters are paired by position; only each filter's mask and planned
			// depth are compared, not its predicate.
			if (originalMultiJoin.children.length != clonedMultiJoin.children.length
					|| originalMultiJoin.filters.length != clonedMultiJoin.filters.length) {
				return false;
			}
			for (int i = 0; i < originalMultiJoin.children.length; i++) {
				if (!sameOrderedShape(originalMultiJoin.children[i], clonedMultiJoin.children[i])) {
					return false;
				}
			}
			for (int i = 0; i < originalMultiJoin.filters.length; i++) {
				MaskedFilter leftFilter = originalMultiJoin.filters[i];
				MaskedFilter rightFilter = clonedMultiJoin.filters[i];
				if (leftFilter.mask != rightFilter.mask
						|| leftFilter.plannedDepth != rightFilter.plannedDepth) {
					return false;
				}
			}
			return true;
		}
		if (original instanceof LateralPlan originalLateral
				&& cloned instanceof LateralPlan clonedLateral) {
			return originalLateral.rightInputMask == clonedLateral.rightInputMask
					&& sameOrderedShape(originalLateral.left, clonedLateral.left)
					&& sameOrderedShape(originalLateral.right, clonedLateral.right);
		}
		if (original instanceof RowDistinctPlan originalRowDistinct
				&& cloned instanceof RowDistinctPlan clonedRowDistinct) {
			return Arrays.equals(originalRowDistinct.slots, clonedRowDistinct.slots)
					&& sameOrderedShape(originalRowDistinct.arg, clonedRowDistinct.arg);
		}
		if (original instanceof DrainGuardPlan originalDrainGuard
				&& cloned instanceof DrainGuardPlan clonedDrainGuard) {
			return originalDrainGuard.drainBeforeDelegate == clonedDrainGuard.drainBeforeDelegate
					&& sameOrderedShape(originalDrainGuard.delegate, clonedDrainGuard.delegate)
					&& sameOrderedShape(originalDrainGuard.drained, clonedDrainGuard.drained);
		}
		return false;
	}

	/**
	 * Compares elements by reference, so distinct copies with equal contents count as different.
	 */
	private static boolean sameCopies(CopyBinding[] left, CopyBinding[] right) {
		if (left.length != right.length) {
			return false;
		}
		for (int i = 0; i < left.length; i++) {
			if (left[i] != right[i]) {
				return false;
			}
		}
		return true;
	}

	static SlotPlan create(SlotPlan left, SlotPlan right) {
		// Only a left side topped by an extension, joined to a movable right side, can be an alias
		// chain; anything else stays a plain join.
		if (!(left instanceof ExtensionPlan) || !movable(right)) {
			return new JoinPlan(left, right);
		}
		List<CopyBinding[]> layers = new ArrayList<>();
		SlotPlan base = left;
		while (base instanceof ExtensionPlan extension) {
			// Inserting at the front lists the innermost extension's copies first, in the order
			// they are applied.
			layers.add(0, extension.copies);
			base = extension.arg;
		}
		if (!movable(base)) {
			return new JoinPlan(left, right);
		}
		List<CopyBinding> chain = new ArrayList<>();
		long targets = 0;
		int source = -1;
		int previous = -1;
		for (CopyBinding[] layer : layers) {
			for (CopyBinding copy : layer) {
				// Each copy must be a plain slot copy, with no computed or semantic value, term
				// check or null-on-error, and must read the slot the previous copy wrote. For
				// example, a to b then b to c forms a chain, while a to b then a to c does not.
				if (copy.sourceSlot < 0
						|| copy.targetSlot < 0
						|| copy.computed != null
						|| copy.computedValue != null
						|| copy.semanticValue != null
						|| copy.termChecked
						|| copy.setNullOnError
						|| previous >= 0 && copy.sourceSlot != previous) {
					return new JoinPlan(left, right);
				}
				if (source < 0) {
					source = copy.sourceSlot;
				}
				long target = 1L << copy.targetSlot;
				// A repeated target or a copy back into the source slot would overwrite a slot the
				// chain relies on.
				if ((targets & target) != 0 || copy.targetSlot == source) {
					return new JoinPlan(left, right);
				}
				targets |= target;
				previous = copy.targetSlot;
				chain.add(copy);
			}
		}
		// Extension layers that hold no copies give nothing to alias.
		if (chain.isEmpty()) {
			return new JoinPlan(left, right);
		}
		// For the chain a to b, b to c: source is a, previous is c, targets are b and c, and the
		// fresh mask becomes a, b and c.
		long sourceBit = 1L << source;
		long lastBit = 1L << previous;
		long baseMask = base.producedMask();
		long rightMask = right.producedMask();
		long baseReads = LmdbNativeAggregateCompiler.memoReadMask(base);
		long rightReads = LmdbNativeAggregateCompiler.memoReadMask(right);
		// The base must give the source a value on every row and right must give the last target
		// one. The base must bind no target, and among source and targets right must bind only the
		// last target. Both read masks must be non-negative, and the base may read only slots it
		// produces itself.
		if (!assuresValue(base, source)
				|| !assuresValue(right, previous)
				|| (baseMask & targets) != 0
				|| (rightMask & (targets | sourceBit)) != lastBit
				|| baseReads < 0 || rightReads < 0 || (baseReads & ~baseMask) != 0) {
			return new JoinPlan(left, right);
		}
		JoinPlan original = new JoinPlan(left, right);
		// If right reads slots it does not produce, it needs bindings from the left and cannot
		// drive. Only the memoized form is offered then, and only when right can be replayed in
		// encounter order.
		if ((rightReads & ~rightMask) != 0) {
			return SlotPlan.encounterOrderReplaySafe(right)
					? new NativeAliasJoinPlan(original, null, targets | sourceBit)
					: original;
		}
		// Lists the chain's copies last to first as plain slot copies and places them over right,
		// so right drives and the base is joined under it.
		CopyBinding[] reverse = new CopyBinding[chain.size()];
		for (int i = 0; i < chain.size(); i++) {
			CopyBinding copy = chain.get(chain.size() - i - 1);
			reverse[i] = CopyBinding.slot(copy.sourceSlot, copy.targetSlot);
		}
		SlotPlan driven = new ExtensionPlan(right, reverse);
		return new NativeAliasJoinPlan(original, new JoinPlan(driven, base),
				targets | sourceBit);
	}

	/**
	 * Accepts pattern plans, values plans that bind every slot on every row, and filters, unions
	 * and multi-joins built from them. Every filter must have a non-negative mask and contain no
	 * exists test.
	 */
	private static boolean movable(SlotPlan plan) {
		if (plan instanceof FilterPlan filter) {
			return filter.filterMask >= 0 && !hasExists(filter.filter) && movable(filter.arg);
		}
		if (plan instanceof UnionPlan union) {
			return movable(union.left) && movable(union.right);
		}
		if (plan instanceof MultiJoinPlan join) {
			for (SlotPlan child : join.children) {
				if (!movable(child)) {
					return false;
				}
			}
			for (MaskedFilter maskedFilter : join.filters) {
				if (maskedFilter.mask < 0 || hasExists(maskedFilter.filter)) {
					return false;
				}
			}
			return true;
		}
		return plan instanceof PatternPlan || plan instanceof MultiValuePatternPlan
				|| plan instanceof ValuesPlan values && values.bindsAllSlotsEveryRow;
	}

	private static boolean hasExists(NativeBooleanFilter filter) {
		// Unwraps a leased filter first, then looks through recording, negation and two-sided
		// combination wrappers.
		filter = NativeFilterLease.inspect(filter);
		if (filter instanceof RecordingNativeBooleanFilter recording) {
			return hasExists(recording.delegate);
		}
		if (filter instanceof NegatedNativeBooleanFilter negated) {
			return hasExists(negated.delegate);
		}
		if (filter instanceof BooleanCombinationFilter combination) {
			return hasExists(combination.left) || hasExists(combination.right);
		}
		return filter instanceof ExistsFilter || filter instanceof StatementPatternExistsFilter;
	}

	/**
	 * Stricter than assuredMask alone: the bit must be set there and the structure must also
	 * guarantee the slot. Both union branches must bind it, at least one multi-join child must, a
	 * pattern must hold it at a position other than 3, and a non-empty multi-value pattern needs
	 * every alternative plus any fallback. Any ValuesPlan passes; every other kind fails.
	 */
	private static boolean assuresValue(SlotPlan plan, int slot) {
		if ((SlotPlan.assuredMask(plan) & (1L << slot)) == 0) {
			return false;
		}
		if (plan instanceof FilterPlan filter) {
			return assuresValue(filter.arg, slot);
		}
		if (plan instanceof UnionPlan union) {
			return assuresValue(union.left, slot) && assuresValue(union.right, slot);
		}
		if (plan instanceof MultiJoinPlan join) {
			for (SlotPlan child : join.children) {
				if (assuresValue(child, slot)) {
					return true;
				}
			}
			return false;
		}
		if (plan instanceof PatternPlan pattern) {
			return pattern.quadPositionOfSlot(slot) != 3;
		}
		if (plan instanceof MultiValuePatternPlan multi) {
			for (PatternPlan alternative : multi.alternatives) {
				if (!assuresValue(alternative, slot)) {
					return false;
				}
			}
			return multi.alternatives.length > 0
					&& (multi.fallback == null || assuresValue(multi.fallback, slot));
		}
		return plan instanceof ValuesPlan;
	}

	SlotPlan select(RowState row, long boundMask, long occupiedMask, boolean ordered) {
		if (ordered || (occupiedMask & freshMask) != 0 || row == null) {
			return original;
		}
		if (inverted == null) {
			return memoized;
		}
		// Weighs the memoized join against probing the extended right side and then the base under
		// it; inverted wins only when its estimate beats the memoized one.
		LmdbNativeWork leftDriven = memoized.estimateWork(row, boundMask);
		LmdbNativeWork rightDriven = chainWork(inverted.left, inverted.right, row, boundMask);
		return rightDriven.beats(leftDriven) ? inverted : memoized;
	}

	private static LmdbNativeWork chainWork(SlotPlan outer, SlotPlan inner, RowState row, long boundMask) {
		return LmdbNativeWork.probeChain(outer, inner, row, boundMask);
	}

	SlotPlan select(RowState row) {
		// The row's bound slots serve as both bound and occupied masks.
		long boundMask = row.boundMask();
		return select(row, boundMask, boundMask, row.encounterOrderRequired);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		return select(row).open(row);
	}

	@Override
	public BatchCursor openBatch(RowState row, int capacity) throws IOException {
		return select(row).openBatch(row, capacity);
	}

	@Override
	public LmdbNativeFactorCursor openFactors(RowState row, long scalarDemand) throws IOException {
		return select(row).openFactors(row, scalarDemand);
	}

	@Override
	public LmdbNativeFactorCursor openFactors(RowState row) throws IOException {
		return select(row).openFactors(row);
	}

	/**
	 * Always reports original's slots, so callers see the same produced mask whichever variant
	 * select picks.
	 */
	@Override
	public long producedMask() {
		return original.producedMask();
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		// Follows the same selection as open; a null row makes select return original.
		SlotPlan selected = select(row, boundMask, boundMask,
				row != null && row.encounterOrderRequired);
		return selected.estimateWork(row, boundMask);
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		return select(row, boundMask, boundMask,
				row != null && row.encounterOrderRequired).estimateRows(row, boundMask);
	}
}
