/*
 * Plans a join whose left side is a chain of plain slot copies over a movable base. When create()
 * proves the shape, it wraps the original join, a memoized form, and, where filter frames and read
 * masks allow, an inverted join that extends the right side with reversed copies and joins it to
 * the base. For each row, select() picks among these forms, and every open and estimate method
 * delegates to that pick. originalDrivingForOrder() and clonePlan() keep the alias form over new
 * children only when the recorded masks, read masks and replay safety still match.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Join of a copy-chain extension with a right side, which may be executed as the original join, a memoized join, or
 * an inverted join driven by the right side through reversed copies.
 */
final class NativeAliasJoinPlan implements SlotPlan {
	final JoinPlan original;
	final JoinPlan inverted;
	final NativeAliasJoinMemoPlan memoized;
	/**
	 * Source bit plus every copy target; if any of these slots is already bound, select() falls
	 * back to the original join.
	 */
	final long freshMask;
	/**
	 * True only for plans built from an ordered driving side; such plans never carry an inverted
	 * join.
	 */
	final boolean originalDrivingOrder;
	final NativeSlotOrder orderProof;
	/**
	 * These masks are recorded when the plan is proven, so clonePlan() can check that replacement
	 * children produce and read exactly the same slots.
	 */
	final long originalLeftMask;
	final long originalRightMask;
	final long originalRightReadMask;

	private NativeAliasJoinPlan(JoinPlan original, JoinPlan inverted, long freshMask) {
		this(original, inverted, freshMask, false, null, original.left.producedMask(),
				original.right.producedMask(), LmdbNativeAggregateCompiler.memoReadMask(original.right));
	}

	private NativeAliasJoinPlan(JoinPlan original, JoinPlan inverted, long freshMask,
			boolean originalDrivingOrder, NativeSlotOrder orderProof, long originalLeftMask,
			long originalRightMask, long originalRightReadMask) {
		this.original = original;
		this.inverted = inverted;
		// A memoized form is always built over the original join, whichever constructor is used.
		this.memoized = new NativeAliasJoinMemoPlan(original);
		this.freshMask = freshMask;
		this.originalDrivingOrder = originalDrivingOrder;
		this.orderProof = orderProof;
		this.originalLeftMask = originalLeftMask;
		this.originalRightMask = originalRightMask;
		this.originalRightReadMask = originalRightReadMask;
	}

	/**
	 * Replaces the driving left side with an ordered one; keeps the alias plan only when masks and replay safety are
	 * unchanged, otherwise returns the plain join.
	 */
	static SlotPlan originalDrivingForOrder(NativeAliasJoinPlan proven, SlotPlan ordered, NativeSlotOrder order) {
		JoinPlan original = new JoinPlan(ordered, proven.original.right);
		long rightReadMask = LmdbNativeAggregateCompiler.memoReadMask(proven.original.right);
		// All masks must equal the recorded ones, the right side's read mask must be non-negative,
		// and both sides must replay encounter order safely.
		if (ordered.producedMask() == proven.originalLeftMask
				&& proven.original.right.producedMask() == proven.originalRightMask && rightReadMask >= 0L
				&& rightReadMask == proven.originalRightReadMask
				&& SlotPlan.encounterOrderReplaySafe(ordered)
				&& SlotPlan.encounterOrderReplaySafe(proven.original.right)) {
			return new NativeAliasJoinPlan(original, null, proven.freshMask, true, order, proven.originalLeftMask,
					proven.originalRightMask, rightReadMask);
		}
		// If any check fails, the ordered left is still used, but as a plain join.
		return original;
	}

	/**
	 * Rebuilds this plan over cloned children, keeping the ordered driving form only when the clone has the same
	 * masks and ordered shape.
	 */
	SlotPlan clonePlan(SlotPlan left, SlotPlan right) {
		// Plans not built from an ordered driving side re-run the full create() analysis over the
		// clones.
		if (!originalDrivingOrder) {
			return create(left, right);
		}
		long rightReadMask = LmdbNativeAggregateCompiler.memoReadMask(right);
		if (orderProof == null || left.producedMask() != originalLeftMask
				|| right.producedMask() != originalRightMask
				|| rightReadMask < 0L || rightReadMask != originalRightReadMask
				|| !SlotPlan.encounterOrderReplaySafe(left)
				|| !SlotPlan.encounterOrderReplaySafe(right)
				|| !sameOrderedShape(original.left, left)) {
			// Any mismatch in order proof, masks, replay safety or ordered shape gives a plain
			// join over the clones.
			return new JoinPlan(left, right);
		}
		JoinPlan cloned = new JoinPlan(left, right);
		return new NativeAliasJoinPlan(cloned, null, freshMask, true, orderProof, originalLeftMask,
				originalRightMask, rightReadMask);
	}

	/**
	 * Structural comparison of the original ordered left side with its clone. Identical instances
	 * match, and only the listed node kinds are compared field by field and recursively. Any other
	 * kind, or differing kinds, compares unequal.
	 */
	private static boolean sameOrderedShape(SlotPlan expected, SlotPlan actual) {
		if (expected == actual) {
			return true;
		}
		if (expected instanceof FilterPlan e && actual instanceof FilterPlan a) {
			return e.filterMask == a.filterMask && e.termKindFilter == a.termKindFilter
					&& sameOrderedShape(e.arg, a.arg);
		}
		if (expected instanceof EntryBindingCompatibilityPlan e
				&& actual instanceof EntryBindingCompatibilityPlan a) {
			return e.restoredMask == a.restoredMask && Arrays.equals(e.slots, a.slots)
					&& Arrays.equals(e.ids, a.ids) && sameOrderedShape(e.arg, a.arg);
		}
		if (expected instanceof ExtensionPlan e && actual instanceof ExtensionPlan a) {
			return sameCopies(e.copies, a.copies) && sameOrderedShape(e.arg, a.arg);
		}
		if (expected instanceof OrderedUnionPlan e && actual instanceof OrderedUnionPlan a) {
			return Arrays.equals(e.orderSlots, a.orderSlots) && sameOrderedShape(e.left, a.left)
					&& sameOrderedShape(e.right, a.right);
		}
		if (expected instanceof UnionPlan e && actual instanceof UnionPlan a) {
			return sameOrderedShape(e.left, a.left) && sameOrderedShape(e.right, a.right);
		}
		if (expected instanceof JoinPlan e && actual instanceof JoinPlan a) {
			return sameOrderedShape(e.left, a.left) && sameOrderedShape(e.right, a.right);
		}
		if (expected instanceof LeftJoinPlan e && actual instanceof LeftJoinPlan a) {
			return e.lexicalHashKeys == a.lexicalHashKeys
					&& Arrays.equals(e.lexicalSharedSlots, a.lexicalSharedSlots)
					&& Arrays.equals(e.lexicalProblemSlots, a.lexicalProblemSlots)
					&& sameOrderedShape(e.left, a.left) && sameOrderedShape(e.right, a.right);
		}
		if (expected instanceof MinusPlan e && actual instanceof MinusPlan a) {
			return e.sharedMask == a.sharedMask && sameOrderedShape(e.left, a.left)
					&& sameOrderedShape(e.right, a.right);
		}
		if (expected instanceof MultiJoinPlan e && actual instanceof MultiJoinPlan a) {
			// Child and filter counts must match. Filters are then compared only by mask and
			// planned depth, not by their predicates.
			if (e.children.length != a.children.length || e.filters.length != a.filters.length) {
				return false;
			}
			for (int i = 0; i < e.children.length; i++) {
				if (!sameOrderedShape(e.children[i], a.children[i])) {
					return false;
				}
			}
			for (int i = 0; i < e.filters.length; i++) {
				MaskedFilter expectedFilter = e.filters[i];
				MaskedFilter actualFilter = a.filters[i];
				if (expectedFilter.mask != actualFilter.mask
						|| expectedFilter.plannedDepth != actualFilter.plannedDepth) {
					return false;
				}
			}
			return true;
		}
		if (expected instanceof LateralPlan e && actual instanceof LateralPlan a) {
			return e.rightInputMask == a.rightInputMask && sameOrderedShape(e.left, a.left)
					&& sameOrderedShape(e.right, a.right);
		}
		if (expected instanceof RowDistinctPlan e && actual instanceof RowDistinctPlan a) {
			return Arrays.equals(e.slots, a.slots) && sameOrderedShape(e.arg, a.arg);
		}
		if (expected instanceof DrainGuardPlan e && actual instanceof DrainGuardPlan a) {
			return e.trigger == a.trigger && sameOrderedShape(e.delegate, a.delegate)
					&& sameOrderedShape(e.drained, a.drained);
		}
		return false;
	}

	private static boolean sameCopies(CopyBinding[] expected, CopyBinding[] actual) {
		if (expected.length != actual.length) {
			return false;
		}
		for (int i = 0; i < expected.length; i++) {
			// Copies are compared by reference, so equal but distinct CopyBinding objects count as
			// different.
			if (expected[i] != actual[i]) {
				return false;
			}
		}
		return true;
	}

	static SlotPlan create(SlotPlan left, SlotPlan right) {
		// Only an extension on the left and a movable right side can form an alias join.
		if (!(left instanceof ExtensionPlan) || !movable(right)) {
			return new JoinPlan(left, right);
		}
		List<CopyBinding[]> layers = new ArrayList<>();
		SlotPlan base = left;
		// Layers are inserted at the front, so the innermost extension's copies come first, for
		// example Ext(Ext(base,[a→b]),[b→c]) yields [[a→b],[b→c]].
		while (base instanceof ExtensionPlan extension) {
			layers.add(0, extension.copies);
			base = extension.arg;
		}
		if (!movable(base)) {
			return new JoinPlan(left, right);
		}
		// The extensions must form a single chain of plain slot copies: source -> t1 -> t2 -> ...
		List<CopyBinding> chain = new ArrayList<>();
		long targets = 0L;
		int source = -1;
		int previous = -1;
		for (CopyBinding[] layer : layers) {
			for (CopyBinding copy : layer) {
				// Every copy must be a plain slot-to-slot copy whose source is the previous copy's
				// target; computed, checked or error-nulling copies end the attempt.
				if (copy.sourceSlot < 0 || copy.targetSlot < 0 || copy.computed != null
						|| copy.computedValue != null || copy.semanticValue != null || copy.termChecked
						|| copy.setNullOnError || previous >= 0 && copy.sourceSlot != previous) {
					return new JoinPlan(left, right);
				}
				if (source < 0) {
					source = copy.sourceSlot;
				}
				long target = 1L << copy.targetSlot;
				// A target seen twice, or a target equal to the chain's source, breaks the single
				// chain. For 2→5, 5→7 the targets are bits 5 and 7, the source is 2 and the last
				// target is 7.
				if ((targets & target) != 0L || copy.targetSlot == source) {
					return new JoinPlan(left, right);
				}
				targets |= target;
				previous = copy.targetSlot;
				chain.add(copy);
			}
		}
		if (chain.isEmpty()) {
			return new JoinPlan(left, right);
		}
		long sourceBit = 1L << source;
		long lastBit = 1L << previous;
		long baseMask = base.producedMask();
		long rightMask = right.producedMask();
		long baseReads = LmdbNativeAggregateCompiler.memoReadMask(base);
		long rightReads = LmdbNativeAggregateCompiler.memoReadMask(right);
		// The base must assure the source and produce none of the targets. Among the targets and
		// the source, the right side must produce exactly the last target and must assure it. Both
		// read masks must be non-negative, and the base may read only slots it produces itself.
		if (!assuresValue(base, source) || !assuresValue(right, previous)
				|| (baseMask & targets) != 0L || (rightMask & (targets | sourceBit)) != lastBit
				|| baseReads < 0L || rightReads < 0L || (baseReads & ~baseMask) != 0L) {
			return new JoinPlan(left, right);
		}
		JoinPlan original = new JoinPlan(left, right);
		// A right side that reads slots it does not produce, or a filter frame changed by moving
		// either side, rules out the inverted form.
		if ((rightReads & ~rightMask) != 0L
				|| SlotPlan.changesFilterFrame(right, left.producedMask())
				|| SlotPlan.changesFilterFrame(base, rightMask | sourceBit | targets)) {
			// No inverted form; only the memoized form is offered when the right side replays safely.
			return SlotPlan.encounterOrderReplaySafe(right) ? new NativeAliasJoinPlan(original, null, targets | sourceBit)
					: original;
		}
		// Reverse the copy chain so the right side's last target drives back to the source slot.
		CopyBinding[] reverse = new CopyBinding[chain.size()];
		// Entries are taken in reverse order, so for chain 2→5, 5→7 the array holds slot(5,7) then
		// slot(2,5).
		for (int i = 0; i < chain.size(); i++) {
			CopyBinding copy = chain.get(chain.size() - i - 1);
			reverse[i] = CopyBinding.slot(copy.sourceSlot, copy.targetSlot);
		}
		SlotPlan driven = new ExtensionPlan(right, reverse);
		// The inverted join is driven by the right side extended with the reversed copies and
		// probes the base.
		return new NativeAliasJoinPlan(original, new JoinPlan(driven, base), targets | sourceBit);
	}

	/**
	 * Movable plans are patterns, multi-value patterns, values binding every slot in every row,
	 * and filters, unions and multi-joins built only from them. Filters must have non-negative
	 * masks and contain no EXISTS.
	 */
	private static boolean movable(SlotPlan plan) {
		if (plan instanceof FilterPlan filter) {
			return filter.filterMask >= 0L && !hasExists(filter.filter) && movable(filter.arg);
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
				if (maskedFilter.mask < 0L || hasExists(maskedFilter.filter)) {
					return false;
				}
			}
			return true;
		}
		return plan instanceof PatternPlan || plan instanceof MultiValuePatternPlan
				|| plan instanceof ValuesPlan values && values.bindsAllSlotsEveryRow;
	}

	private static boolean hasExists(NativeBooleanFilter filter) {
		// Filters are unwrapped through the lease, recording and negation wrappers and boolean
		// combinations before looking for either EXISTS filter type.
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

	private static boolean assuresValue(SlotPlan plan, int slot) {
		// The slot must first be in the assured mask; the structural checks below then confirm it
		// per node kind.
		if ((SlotPlan.assuredMask(plan) & (1L << slot)) == 0L) {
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
				// A multi-join needs only one child that assures the slot, whereas a union needs
				// both branches.
				if (assuresValue(child, slot)) {
					return true;
				}
			}
			return false;
		}
		if (plan instanceof PatternPlan pattern) {
			// A pattern assures the slot only when its quad position is not 3.
			return pattern.quadPositionOfSlot(slot) != 3;
		}
		if (plan instanceof MultiValuePatternPlan multi) {
			for (PatternPlan alternative : multi.alternatives) {
				if (!assuresValue(alternative, slot)) {
					return false;
				}
			}
			// Every alternative must assure the slot, at least one alternative must exist, and a
			// present fallback must assure it too.
			return multi.alternatives.length > 0 && (multi.fallback == null || assuresValue(multi.fallback, slot));
		}
		// Values plans are accepted; any other kind not handled above is not.
		return plan instanceof ValuesPlan;
	}

	SlotPlan select(RowState parent, long availableMask, long preboundMask, boolean requiresEncounterOrder) {
		// The original join is kept when order matters, a fresh slot is already occupied, or no row is given.
		if (requiresEncounterOrder || (preboundMask & freshMask) != 0L || parent == null) {
			return original;
		}
		// Without an inverted form, the memoized join is used whenever the original is not forced.
		if (inverted == null) {
			return memoized;
		}
		// Both candidates are estimated for the same row and bound mask; the inverted join is
		// chosen only when its work beats the memoized work.
		LmdbNativeWork leftWork = memoized.estimateWork(parent, availableMask);
		LmdbNativeWork rightWork = chainWork(inverted.left, inverted.right, parent, availableMask);
		return rightWork.beats(leftWork) ? inverted : memoized;
	}

	private static LmdbNativeWork chainWork(SlotPlan outer, SlotPlan inner, RowState parent, long bound) {
		return LmdbNativeWork.probeChain(outer, inner, parent, bound);
	}

	SlotPlan select(RowState parent) {
		// The row's bound mask serves as both the available and the prebound mask.
		long bound = parent.boundMask();
		return select(parent, bound, bound, parent.encounterOrderRequired);
	}

	@Override
	public RowCursor open(RowState parent) throws IOException {
		return select(parent).open(parent);
	}

	@Override
	public BatchCursor openBatch(RowState input, int maxRows) throws IOException {
		return select(input).openBatch(input, maxRows);
	}

	@Override
	public LmdbNativeFactorCursor openFactors(RowState input, long neededDemand) throws IOException {
		return select(input).openFactors(input, neededDemand);
	}

	@Override
	public LmdbNativeFactorCursor openFactors(RowState input) throws IOException {
		return select(input).openFactors(input);
	}

	@Override
	public long producedMask() {
		// The produced mask is always the original join's, whichever form select() returns.
		return original.producedMask();
	}

	@Override
	public LmdbNativeWork estimateWork(RowState parent, long boundMask) {
		// The same selection rules apply here, so a null parent estimates the original join.
		SlotPlan choice = select(parent, boundMask, boundMask, parent != null && parent.encounterOrderRequired);
		return choice.estimateWork(parent, boundMask);
	}

	@Override
	public double estimateRows(RowState parent, long boundMask) {
		return select(parent, boundMask, boundMask, parent != null && parent.encounterOrderRequired)
				.estimateRows(parent, boundMask);
	}
}
