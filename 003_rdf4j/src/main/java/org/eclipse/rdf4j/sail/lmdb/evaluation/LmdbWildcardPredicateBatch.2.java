package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

final class LmdbWildcardPredicateBatch {

	/**
	 * Opens a weighted cursor that projects the given output slots through factorized wildcard predicates. Returns null
	 * when the plan does not qualify or no weighted cursor could be opened.
	 */
	static RowCursor openWeightedProjection(SlotPlan plan, RowState row, int[] outputSlots, int capacity)
			throws IOException {
		// Weighted cursors report a multiplicity per row instead of repeating it, so callers that
		// need encounter order are refused.
		if (!weightedProjectionCandidate(plan) || row.encounterOrderRequired) {
			return null;
		}
		if (capacity <= 0) {
			throw new IllegalArgumentException("non-positive weighted projection capacity");
		}
		long liveMask = 0L;
		for (int slot : outputSlots) {
			Objects.checkIndex(slot, row.slots.length);
			// The mask is a 64-bit long and Java masks the shift distance to six bits, so slot 64
			// would silently set bit 0; slots must lie in 0..63 and within the row.
			Objects.checkIndex(slot, Long.SIZE);
			liveMask |= 1L << slot;
		}
		return openWeightedWithinBudget(plan, row, liveMask, capacity);
	}

	static boolean weightedProjectionCandidate(SlotPlan plan) {
		return enabled()
				&& NativeBatch.enabled()
				&& containsWildcard(plan)
				&& SlotPlan.encounterOrderReplaySafe(plan);
	}

	static long extensionInputMask(ExtensionPlan extension, long liveMask) {
		long required = liveMask;
		// Copies are walked last to first so that a copy's target is dropped from the demand
		// before the reads of earlier copies are added. Example: live {2}, one copy writing slot 2
		// from slot 0, arg producing {0,1}: required becomes {0}.
		for (int i = extension.copies.length - 1; i >= 0; i--) {
			CopyBinding copy = extension.copies[i];
			long reads = copy.requiredMask();
			// A negative read mask or a copy that cannot replay encounter order makes the whole
			// extension ineligible, signalled by -1.
			if (reads < 0L || !copy.encounterOrderReplaySafe) {
				return -1L;
			}
			long target = 1L << copy.targetSlot;
			// A target the child itself produces stays required, because the child must still emit
			// it even though the copy overwrites it.
			required = (required & ~target) | reads | (extension.arg.producedMask() & target);
		}
		// Only slots the child produces are demanded of it; the remaining required slots must come
		// from elsewhere.
		return required & extension.arg.producedMask();
	}

	/**
	 * Opens a weighted cursor for a grouped aggregate over the plan. A single distinct aggregate value is first tried
	 * as a distinct set. Returns null when the aggregates or the plan do not qualify.
	 */
	static RowCursor openWeightedAggregate(SlotPlan plan, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, int capacity)
			throws IOException {
		if (!enabled() || !NativeBatch.enabled() || !supportsWeights(aggregates)) {
			return null;
		}
		// Only when every aggregate is distinct over the same value slot; a usable distinct set
		// wins over the weighted path.
		int distinctSlot = distinctAggregateValueSlot(aggregates);
		if (distinctSlot >= 0) {
			RowCursor set = openDistinctSet(plan, row, distinctProjection(groupSlots, distinctSlot), capacity);
			if (set != null) {
				return set;
			}
		}
		long liveMask = 0L;
		for (int slot : groupSlots) {
			liveMask |= 1L << slot;
		}
		long assuredMask = SlotPlan.assuredMask(plan) | row.boundMask();
		for (AggregateSpec aggregate : aggregates) {
			liveMask |= aggregate.rowInputMask(assuredMask);
			if (aggregate.slot >= 0) {
				liveMask |= 1L << aggregate.slot;
			}
		}
		return openWeightedWithinBudget(plan, row, liveMask, capacity);
	}

	/**
	 * Returns -1 for an empty array, a negative first slot, or any aggregate that is non-distinct,
	 * has row slots, or reads another slot.
	 */
	private static int distinctAggregateValueSlot(AggregateSpec[] aggregates) {
		if (aggregates.length == 0) {
			return -1;
		}
		int slot = aggregates[0].slot;
		if (slot < 0) {
			return -1;
		}
		for (AggregateSpec aggregate : aggregates) {
			if (!aggregate.distinct || aggregate.rowSlots != null || aggregate.slot != slot) {
				return -1;
			}
		}
		return slot;
	}

	/**
	 * Returns the group array itself when it already holds the slot. Otherwise it returns a copy
	 * with the slot appended, e.g. {1,3} and 5 give {1,3,5}.
	 */
	private static int[] distinctProjection(int[] groupSlots, int distinctSlot) {
		for (int groupSlot : groupSlots) {
			if (groupSlot == distinctSlot) {
				return groupSlots;
			}
		}
		int[] projection = Arrays.copyOf(groupSlots, groupSlots.length + 1);
		projection[groupSlots.length] = distinctSlot;
		return projection;
	}

	private static RowCursor openDistinctSet(SlotPlan plan, RowState row, int[] slots, int capacity)
			throws IOException {
		if (!(plan instanceof MultiJoinPlan join)) {
			return null;
		}
		Shape shape = Shape.match(join, row, LmdbWildcardPhysicalDemand.projection(true, slots, new int[0]));
		// Shapes that need payload or pair multiplicity cannot be served as a plain set, so the
		// caller falls back to the weighted cursor.
		if (shape == null || shape.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD
				|| shape.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY) {
			return null;
		}
		BatchCursor cursor = shape.open(row, capacity);
		return cursor == null ? null : asRows(cursor, row, capacity);
	}

	static boolean weightedAggregateCandidate(SlotPlan plan, AggregateSpec[] aggregates) {
		return enabled() && NativeBatch.enabled() && supportsWeights(aggregates) && containsWildcard(plan);
	}

	static LmdbNativeWork estimateWeightedAggregateWork(SlotPlan plan, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates) {
		Shape shape = weightedAggregateShape(plan, row, groupSlots, aggregates);
		// No matching shape gives an UNKNOWN estimate rather than zero.
		return shape == null ? LmdbNativeWork.UNKNOWN : estimatePhysicalWork(shape, row, false, null);
	}

	static LmdbNativeCostVector weightedAggregateVector(SlotPlan plan, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates) {
		ShapeCost cost = shapeCost(weightedAggregateShape(plan, row, groupSlots, aggregates), row);
		// Group-update work is charged per output row on top of the shape's own cost; null when no
		// shape matched.
		return cost == null ? null
				: cost.vector().plus(outputWork(LmdbNativeCostVector.Feature.GROUP_UPDATE, cost.outputRows(),
						cost.continuationBounds(), row));
	}

	private static Shape weightedAggregateShape(SlotPlan plan, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates) {
		long liveMask = 0L;
		for (int slot : groupSlots) {
			liveMask |= 1L << slot;
		}
		long assuredMask = SlotPlan.assuredMask(plan) | row.boundMask();
		for (AggregateSpec aggregate : aggregates) {
			liveMask |= aggregate.rowInputMask(assuredMask);
			if (aggregate.slot >= 0) {
				liveMask |= 1L << aggregate.slot;
			}
		}
		// A lone pattern is wrapped as a one-child join without filters so that Shape.match can
		// handle it; other non-join plans yield no shape.
		SlotPlan weightedPlan = plan instanceof PatternPlan
				? new MultiJoinPlan(new SlotPlan[] { plan }, new MaskedFilter[0])
				: plan;
		return weightedPlan instanceof MultiJoinPlan join
				? Shape.match(join, row, LmdbWildcardPhysicalDemand.weighted(liveMask))
				: null;
	}

	static boolean ownsWeightedParallelRound(SlotPlan plan, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates) {
		// The single-slot distinct case is never handed to a parallel round.
		if (!LmdbNativeParallelPipelines.enabled() || LmdbNativeParallelPipelines.configuredThreads() < 1
				|| !supportsWeights(aggregates) || distinctAggregateValueSlot(aggregates) >= 0) {
			return false;
		}
		MultiJoinPlan join = plan instanceof MultiJoinPlan candidate ? candidate
				: plan instanceof PatternPlan pattern
						? new MultiJoinPlan(new SlotPlan[] { pattern }, new MaskedFilter[0])
						: null;
		if (join == null) {
			return false;
		}
		long liveMask = 0L;
		for (int slot : groupSlots) {
			liveMask |= 1L << slot;
		}
		long assuredMask = SlotPlan.assuredMask(plan) | row.boundMask();
		for (AggregateSpec aggregate : aggregates) {
			liveMask |= aggregate.rowInputMask(assuredMask);
			if (aggregate.slot >= 0) {
				liveMask |= 1L << aggregate.slot;
			}
		}
		Shape shape = Shape.match(join, row, LmdbWildcardPhysicalDemand.weighted(liveMask));
		// Parallel work is taken only when the wildcard estimate reaches the configured minimum.
		return shape != null && shape.wildcard.estimate(row) >= LmdbNativeParallelPipelines.minimumWorkEstimate();
	}

	static boolean ownsExistenceParallelRound(SlotPlan plan, RowState row) {
		// Only filter plans testing variable-predicate existence qualify, and only above the
		// minimum work estimate.
		if (!(plan instanceof FilterPlan filterPlan)
				|| !LmdbNativeParallelPipelines.enabled()
				|| LmdbNativeParallelPipelines.configuredThreads() < 1) {
			return false;
		}
		NativeBooleanFilter filter = filterPlan.filter;
		if (!filter.variablePredicateExists()) {
			return false;
		}
		return filterPlan.arg.estimate(row) >= LmdbNativeParallelPipelines.minimumWorkEstimate();
	}

	/**
	 * A pattern counts only when its predicate is bound to a slot and not constant. Unlisted plan
	 * types count as no wildcard.
	 */
	static boolean containsWildcard(SlotPlan plan) {
		if (plan instanceof PatternPlan pattern) {
			return pattern.p.hasSlot() && !pattern.p.isConstant();
		}
		if (plan instanceof MultiJoinPlan join) {
			for (SlotPlan child : join.children) {
				if (containsWildcard(child)) {
					return true;
				}
			}
			return false;
		}
		if (plan instanceof ExtensionPlan extension) {
			return containsWildcard(extension.arg);
		}
		if (plan instanceof FilterPlan filter) {
			return containsWildcard(filter.arg);
		}
		if (plan instanceof LeftJoinPlan leftJoin) {
			return containsWildcard(leftJoin.left) || containsWildcard(leftJoin.right);
		}
		if (plan instanceof UnionPlan union) {
			return containsWildcard(union.left) || containsWildcard(union.right);
		}
		if (plan instanceof MinusPlan minus) {
			return containsWildcard(minus.left) || containsWildcard(minus.right);
		}
		if (plan instanceof EntryBindingCompatibilityPlan entry) {
			return containsWildcard(entry.arg);
		}
		if (plan instanceof JoinPlan join) {
			return containsWildcard(join.left) || containsWildcard(join.right);
		}
		if (plan instanceof LateralPlan lateral) {
			return containsWildcard(lateral.left) || containsWildcard(lateral.right);
		}
		return false;
	}

	private static RowCursor openWeightedWithinBudget(SlotPlan plan, RowState row, long liveMask, int capacity)
			throws IOException {
		LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
		// Retry with half the capacity while opening failed because of a memory refusal.
		for (;;) {
			long refusalsBefore = memory.memoryRefusals();
			RowCursor cursor = openWeighted(plan, row, liveMask, capacity);
			if (cursor != null || capacity <= 1 || memory.memoryRefusals() == refusalsBefore) {
				return cursor;
			}
			capacity = Math.max(1, capacity / 2);
		}
	}

	private static RowCursor openWeighted(SlotPlan plan, RowState row, long liveMask, int capacity)
			throws IOException {
		if (plan instanceof ExtensionPlan extension) {
			long childLive = extensionInputMask(extension, liveMask);
			if (childLive < 0L) {
				return null;
			}
			RowCursor child = openWeighted(extension.arg, row, childLive, capacity);
			return child == null ? null
					: refactorize(new ExtensionCursor(child, extension.copies, row), row, liveMask, capacity);
		}
		if (plan instanceof FilterPlan filter) {
			// A negative filter mask means the filter's reads are unknown. Otherwise the child
			// must also produce every slot the filter reads.
			if (filter.filterMask < 0L) {
				return null;
			}
			RowCursor child = openWeighted(filter.arg, row, liveMask | filter.filterMask, capacity);
			return child == null ? null
					: refactorize(new FilterCursor(child, filter.filter, row), row, liveMask, capacity);
		}
		if (plan instanceof LeftJoinPlan leftJoin) {
			if (leftJoin.lexicalSharedSlots != null || leftJoin.lexicalProblemSlots != null) {
				return null;
			}
			long rightReads = LmdbNativeAggregateCompiler.memoReadMask(leftJoin.right);
			if (rightReads < 0L) {
				return null;
			}
			// The left side keeps only live slots it produces, plus those of its slots the right
			// side reads.
			long childLive = (liveMask & leftJoin.left.producedMask()) | (rightReads & leftJoin.left.producedMask());
			RowCursor left = openWeighted(leftJoin.left, row, childLive, capacity);
			if (left == null) {
				return null;
			}
			// Unlike the inner join, a failed batched open does not fall back to LeftJoinCursor;
			// the left cursor is closed because it is not handed to anyone.
			if (leftJoin.right instanceof PatternPlan pattern && left instanceof FactorizedRowCursor factorized) {
				RowCursor batched = Shape.isWildcardPredicate(pattern)
						? WeightedWildcardPatternCursor.open(factorized, pattern, row, leftJoin.left, liveMask, true,
								capacity)
						: WeightedOptionalPatternCursor.open(factorized, pattern, row,
								SlotPlan.assuredMask(leftJoin.left), capacity);
				if (batched != null) {
					return refactorize(batched, row, liveMask, capacity);
				}
				left.close();
				return null;
			}
			return refactorize(new LeftJoinCursor(left, leftJoin.right, row, leftJoin.left.producedMask(),
					Double.NaN, Double.NaN, Double.NaN), row, liveMask, capacity);
		}
		if (plan instanceof UnionPlan union) {
			RowCursor left = openWeighted(union.left, row, liveMask, capacity);
			if (left == null) {
				return null;
			}
			RowCursor right = openWeighted(union.right, row, liveMask, capacity);
			if (right == null) {
				// Returning null drops ownership, so the opened left side must be closed here.
				left.close();
				return null;
			}
			return refactorize(new WeightedUnionCursor(left, right), row, liveMask, capacity);
		}
		if (plan instanceof MinusPlan minus) {
			long rightReads = LmdbNativeAggregateCompiler.memoReadMask(minus.right);
			if (rightReads < 0L) {
				return null;
			}
			if (minus.right instanceof PatternPlan pattern && Shape.isWildcardPredicate(pattern)) {
				RowCursor batched = tryOpenMinus(minus.left, pattern, minus.sharedMask, row);
				if (batched != null) {
					return refactorize(batched, row, liveMask, capacity);
				}
			}
			// The shared slots stay live on the left so rows can be matched against the right
			// side.
			long childLive = liveMask | minus.sharedMask | (rightReads & minus.left.producedMask());
			RowCursor left = openWeighted(minus.left, row, childLive, capacity);
			return left == null ? null
					: refactorize(new MinusCursor(left, minus.right, minus.sharedMask, row), row, liveMask, capacity);
		}
		if (plan instanceof EntryBindingCompatibilityPlan entry) {
			// Slots the entry cursor restores must be produced by the child as well.
			RowCursor child = openWeighted(entry.arg, row, liveMask | entry.restoredMask, capacity);
			return child == null ? null
					: refactorize(new EntryBindingCompatibilityCursor(child, row, entry.slots, entry.ids),
							row, liveMask, capacity);
		}
		if (plan instanceof JoinPlan join) {
			long rightReads = LmdbNativeAggregateCompiler.memoReadMask(join.right);
			if (rightReads < 0L) {
				return null;
			}
			long childLive = (liveMask & join.left.producedMask()) | (rightReads & join.left.producedMask());
			RowCursor left = openWeighted(join.left, row, childLive, capacity);
			if (left == null) {
				return null;
			}
			if (join.right instanceof PatternPlan pattern
					&& Shape.isWildcardPredicate(pattern)
					&& left instanceof FactorizedRowCursor factorized) {
				RowCursor batched = WeightedWildcardPatternCursor.open(factorized, pattern, row, join.left,
						liveMask, false, capacity);
				if (batched != null) {
					return refactorize(batched, row, liveMask, capacity);
				}
			}
			return refactorize(new JoinCursor(left, join.right, row, join.left.producedMask()),
					row, liveMask, capacity);
		}
		if (plan instanceof LateralPlan lateral) {
			long rightReads = LmdbNativeAggregateCompiler.memoReadMask(lateral.right);
			if (rightReads < 0L) {
				return null;
			}
			// Captured before the left cursor is opened, so it reflects the bindings on entry.
			long entryMask = row.boundMask();
			long childLive = ((liveMask & lateral.left.producedMask()) | lateral.rightInputMask)
					| (rightReads & lateral.left.producedMask());
			RowCursor left = openWeighted(lateral.left, row, childLive, capacity);
			if (left == null) {
				return null;
			}
			long visibleInputMask = lateral.rightInputMask | entryMask;
			if (lateral.right instanceof PatternPlan pattern
					&& Shape.isWildcardPredicate(pattern)
					&& left instanceof FactorizedRowCursor factorized) {
				RowCursor batched = WeightedWildcardPatternCursor.openLexical(factorized, pattern, row, lateral.left,
						liveMask, visibleInputMask, lateral.left.producedMask() & ~visibleInputMask, capacity);
				if (batched != null) {
					return refactorize(batched, row, liveMask, capacity);
				}
			}
			return refactorize(new LateralCursor(left, lateral.right, visibleInputMask, row), row, liveMask,
					capacity);
		}
		// Leaf case: only joins and single patterns reach Shape.match; any other plan type yields
		// null.
		MultiJoinPlan join = plan instanceof MultiJoinPlan multi ? multi
				: plan instanceof PatternPlan
						? new MultiJoinPlan(new SlotPlan[] { plan }, new MaskedFilter[0])
						: null;
		if (join == null) {
			return null;
		}
		Shape shape = Shape.match(join, row, LmdbWildcardPhysicalDemand.weighted(liveMask));
		if (shape == null) {
			return null;
		}
		BatchCursor payload = shape.open(row, capacity);
		if (payload == null) {
			return null;
		}
		FactorizingBatchCursor factorized = FactorizingBatchCursor.open(payload, row, liveMask, capacity);
		return factorized == null ? null : new BatchFactorizedRowCursor(factorized, row, capacity);
	}

	/**
	 * Every composed cursor is rebatched with weights and factorized to the live mask, so each
	 * level returns a factorized cursor of the same kind.
	 */
	private static RowCursor refactorize(RowCursor cursor, RowState row, long liveMask, int capacity) {
		WeightedRowBatchCursor rows = WeightedRowBatchCursor.open(cursor, row, capacity);
		if (rows == null) {
			return null;
		}
		FactorizingBatchCursor factorized = FactorizingBatchCursor.open(rows, row, liveMask, capacity);
		return factorized == null ? null : new BatchFactorizedRowCursor(factorized, row, capacity);
	}

	/**
	 * Concatenates the left rows and then the right rows. Multiplicity comes from the active side,
	 * or 1 when that side is not factorized.
	 */
	private static final class WeightedUnionCursor implements FactorizedRowCursor {
		private final RowCursor left;
		private final RowCursor right;
		private RowCursor current;
		private boolean rightActive;
		private boolean leftClosed;
		private boolean closed;

		private WeightedUnionCursor(RowCursor left, RowCursor right) {
			this.left = left;
			this.right = right;
			this.current = left;
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			if (current.next()) {
				return true;
			}
			if (!rightActive) {
				// The left side is closed as soon as it is drained; leftClosed keeps close() from
				// closing it twice.
				left.close();
				leftClosed = true;
				rightActive = true;
				current = right;
				return current.next();
			}
			return false;
		}

		@Override
		public long multiplicity() {
			return current instanceof FactorizedRowCursor factorized ? factorized.multiplicity() : 1L;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				try {
					if (!leftClosed) {
						left.close();
					}
				} finally {
					// The right side is closed even when closing the left side throws.
					right.close();
				}
			}
		}
	}

	private static final class BatchRowCursor implements FactorizedRowCursor {
		private final BatchCursor cursor;
		private final RowState row;
		private final NativeBatch batch;
		private final long[] entrySlots;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private int index;
		private int activePhysical = -1;
		private boolean closed;

		private BatchRowCursor(BatchCursor cursor, RowState row, NativeBatch batch, long[] entrySlots,
				LmdbFusedSipFactorizedRuntime.Session memory, long claimedBytes) {
			this.cursor = cursor;
			this.row = row;
			this.batch = batch;
			this.entrySlots = entrySlots;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		@Override
		public boolean next() throws IOException {
			while (!closed && !row.cancellation.isCancellationRequested()) {
				if (index < batch.selectedCount) {
					activePhysical = batch.selection[index++];
					batch.copyToRow(activePhysical, row.slots);
					row.recomputeBoundMask();
					return true;
				}
				restoreEntryRow();
				if (cursor.fill(batch) == 0) {
					return false;
				}
				index = 0;
			}
			return false;
		}

		@Override
		public long multiplicity() {
			return activePhysical >= 0 && cursor instanceof WeightedBatchCursor weighted
					? weighted.weight(activePhysical)
					: 1L;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				try {
					cursor.close();
				} finally {
					restoreEntryRow();
					memory.release(claimedBytes);
				}
			}
		}

		private void restoreEntryRow() {
			System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
			row.recomputeBoundMask();
		}
	}

	/**
	 * Custom and GROUP_CONCAT aggregates, and distinct aggregates over row slots, cannot consume
	 * weighted rows. An empty array qualifies.
	 */
	private static boolean supportsWeights(AggregateSpec[] aggregates) {
		for (AggregateSpec aggregate : aggregates) {
			if (aggregate.custom != null || aggregate.kind == AggKind.GROUP_CONCAT
					|| aggregate.kind == AggKind.CUSTOM || aggregate.distinct && aggregate.rowSlots != null) {
				return false;
			}
		}
		return true;
	}

	private static int[] slots(long mask) {
		int[] slots = new int[Long.bitCount(mask)];
		int offset = 0;
		for (; mask != 0L; mask &= mask - 1) {
			int slot = Long.numberOfTrailingZeros(mask);
			slots[offset++] = slot;
		}
		return slots;
	}
}
