package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.IdCapability;

final class LmdbWildcardPredicateBatch {

	/**
	 * Counts how often the adaptive direction choice picked the incoming direction.
	 */
	static final AtomicLong ADAPTIVE_INCOMING_DIRECTIONS = new AtomicLong();

	private static final class MinusBatchCursor implements FactorizedRowCursor {
		private final RowCursor left;
		private final PatternPlan right;
		private final long sharedMask;
		private final ExistenceBatch existence;
		private final RowState row;
		private final long retainedMask;
		private final NativeBatch batch;
		private final int[] eligible;
		private final boolean[] survives;
		private final long[] weights;
		private final long[] entrySlots;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private int rowCount;
		private int nextRow;
		private long multiplicity = 1L;
		private MinusCursor scalarFallback;
		private boolean closed;

		private MinusBatchCursor(RowCursor left, PatternPlan right, long sharedMask, ExistenceBatch existence,
			RowState row, long retainedMask, int capacity, LmdbFusedSipFactorizedRuntime.Session memory,
			long claimedBytes) {
			this.left = left;
			this.right = right;
			this.sharedMask = sharedMask;
			this.existence = existence;
			this.row = row;
			this.retainedMask = retainedMask;
			batch = new NativeBatch(row.slots.length, capacity);
			eligible = new int[capacity];
			survives = new boolean[capacity];
			weights = new long[capacity];
			entrySlots = row.slots.clone();
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		@Override
		public boolean next() throws IOException {
			// Keeps loading batches while a batch has no survivors; stops on close or cancellation
			// without emitting further rows.
			while (!closed && !row.cancellation.isCancellationRequested()) {
				while (nextRow < rowCount) {
					int physical = nextRow++;
					if (survives[physical]) {
						batch.copyToRow(physical, row.slots);
						row.recomputeBoundMask();
						multiplicity = weights[physical];
						return true;
					}
				}
				if (!loadBatch()) {
					return false;
				}
			}
			return false;
		}

		private boolean loadBatch() throws IOException {
			batch.clear();
			int count;
			for (count = 0; count < batch.capacity && left.next(); count++) {
				batch.copyFromRow(row.slots, count);
				// Each row carries its left multiplicity as its weight; a cursor that is not
				// factorized counts each row once.
				weights[count] = left instanceof FactorizedRowCursor factorized ? factorized.multiplicity() : 1L;
				survives[count] = false;
			}
			if (count == 0) {
				return false;
			}
			batch.finishRows(count);
			// Rows binding none of the shared slots cannot be removed by MINUS.
			int eligibleCount = 0;
			for (int physical = 0; physical < count; physical++) {
				if (!anyBound(batch, physical, sharedMask)) {
					survives[physical] = true;
				} else {
					eligible[eligibleCount++] = physical;
				}
			}
			// A negative result means the batched check declined this batch. Otherwise the first
			// survivingEligible entries of eligible are the rows that survive.
			int survivingEligible = existence.select(batch, eligible, eligibleCount, true, retainedMask);
			if (survivingEligible < 0) {
				selectScalarFallback(eligibleCount, count);
			} else {
				for (int i = 0; i < survivingEligible; i++) {
					survives[eligible[i]] = true;
				}
			}
			rowCount = count;
			nextRow = 0;
			return true;
		}

		/**
		 * Checks the eligible rows one at a time when the batched existence check declines the batch.
		 */
		private void selectScalarFallback(int eligibleCount, int rowCount) throws IOException {
			if (scalarFallback == null) {
				// Only hasCompatibleRight is used, so the left side is an empty cursor; the
				// instance is created once and reused across batches.
				scalarFallback = new MinusCursor(EmptyCursor.INSTANCE, right, sharedMask, row);
			}
			for (int i = 0; i < eligibleCount; i++) {
				int physical = eligible[i];
				batch.copyToRow(physical, row.slots);
				row.recomputeBoundMask();
				survives[physical] = !scalarFallback.hasCompatibleRight();
			}
			// Restores the slots to the last row read from left, which the per-row checks above
			// overwrote; the rowCount parameter shadows the field and equals the batch's row count
			// here.
			batch.copyToRow(rowCount - 1, row.slots);
			row.recomputeBoundMask();
		}

		private static boolean anyBound(NativeBatch batch, int physical, long mask) {
			// Visits each set bit once, lowest first, because mask & (mask - 1) clears the lowest
			// set bit; e.g. 0b1010 checks slot 1, then slot 3.
			for (; mask != 0L; mask &= mask - 1L) {
				int slot = Long.numberOfTrailingZeros(mask);
				if (IdCapability.BOUND.test(batch.get(slot, physical))) {
					return true;
				}
			}
			return false;
		}

		@Override
		public long multiplicity() {
			return multiplicity;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				// The nested finally blocks make each later resource close, and the memory claim
				// get released, even when an earlier close throws.
				try {
					left.close();
				} finally {
					try {
						if (scalarFallback != null) {
							scalarFallback.close();
						}
					} finally {
						try {
							existence.close();
						} finally {
							memory.release(claimedBytes);
							// Puts the row back to the slots it held when this cursor was built,
							// so callers never see the last emitted row after close.
							System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
							row.recomputeBoundMask();
						}
					}
				}
			}
		}
	}

	private static final class Shape {
		final SlotPlan prefix;
		final PatternPlan wildcard;
		final MultiJoinPlan suffix;
		final int nodeSlot;
		final int predicateSlot;
		final boolean bySubject;
		final boolean adaptiveDirection;
		final boolean scanAll;
		final LmdbWildcardPhysicalDemand.Demand demand;
		final MaskedFilter[] filters;

		private Shape(SlotPlan prefix, PatternPlan wildcard, MultiJoinPlan suffix, int nodeSlot, int predicateSlot,
			boolean bySubject, boolean adaptiveDirection, boolean scanAll, MaskedFilter[] filters,
			LmdbWildcardPhysicalDemand.Demand demand) {
			this.prefix = prefix;
			this.wildcard = wildcard;
			this.suffix = suffix;
			this.nodeSlot = nodeSlot;
			this.predicateSlot = predicateSlot;
			this.bySubject = bySubject;
			this.adaptiveDirection = adaptiveDirection;
			this.scanAll = scanAll;
			this.filters = filters;
			this.demand = demand;
		}

		static Shape match(MultiJoinPlan join, RowState row, LmdbWildcardPhysicalDemand physicalDemand) {
			if (!enabled() || physicalDemand.ordered() || join.children.length == 0) {
				return null;
			}
			MultiJoinPlan.OrderedPlan order = join.derivedPlan(row);
			long available = row.boundMask();
			long wildcardInput = available;
			int wildcardIndex = -1;
			// The loop does not stop at a match, so the last eligible pattern whose subject or
			// object is available wins. wildcardInput keeps the mask from just before that
			// pattern.
			for (int i = 0; i < order.order.length; i++) {
				SlotPlan child = order.order[i];
				if (child instanceof PatternPlan pattern && batchEligible(pattern)
					&& (available(pattern.s, available) || available(pattern.o, available))) {
					wildcardIndex = i;
					wildcardInput = available;
				}
				// Slot masks use 1L << slot, so slots must lie in 0..63; Java masks the shift
				// count, which would make slot 64 alias slot 0.
				available |= SlotPlan.assuredMask(child);
			}
			boolean scanAll = wildcardIndex < 0;
			if (scanAll) {
				// With no anchored pattern, only a leading eligible pattern can be scanned over
				// the whole store.
				if (!(order.order[0] instanceof PatternPlan first) || !batchEligible(first)) {
					return null;
				}
				wildcardIndex = 0;
			}
			PatternPlan wildcard = (PatternPlan) order.order[wildcardIndex];
			boolean bySubject = available(wildcard.s, wildcardInput);
			if (scanAll) {
				long subjectBit = wildcard.s.hasSlot() ? 1L << wildcard.s.slot : 0L;
				long objectBit = wildcard.o.hasSlot() ? 1L << wildcard.o.slot : 0L;
				// A full scan roots at the subject unless only the object is live.
				bySubject = (physicalDemand.liveMask & objectBit) == 0L
					|| (physicalDemand.liveMask & subjectBit) != 0L;
			}
			Term root = bySubject ? wildcard.s : wildcard.o;
			int nodeSlot = root.hasSlot() ? root.slot : -1;
			boolean terminal = wildcardIndex + 1 == order.order.length;
			SlotPlan prefix = prefix(join, order, wildcardIndex);
			MultiJoinPlan suffix = terminal
				? null
				: new MultiJoinPlan(
					Arrays.copyOfRange(order.order, wildcardIndex + 1, order.order.length),
					filtersInRange(join, order, wildcardIndex + 1, order.order.length));
			MaskedFilter[] filters = filtersInRange(join, order, wildcardIndex, wildcardIndex + 1);
			LmdbWildcardPhysicalDemand.Demand demand = terminal
				? selectDemand(filters, prefix, wildcard, row, physicalDemand, wildcard.p.slot, nodeSlot, bySubject,
					scanAll)
				: LmdbWildcardPhysicalDemand.Demand.PAYLOAD;
			// Direction is chosen per row only when both ends are available and the demand keeps
			// full pairs or payload.
			boolean adaptiveDirection = !scanAll && bySubject && available(wildcard.o, wildcardInput)
				&& (demand == LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD);
			return new Shape(prefix, wildcard, suffix, nodeSlot, wildcard.p.slot, bySubject, adaptiveDirection,
				scanAll, filters, demand);
		}

		BatchCursor open(RowState row, int capacity) throws IOException {
			NativeExecutionPhaseEvent.activateInput("scan", row.cancellation);
			Shape physical = adaptiveDirection
				? withDirection(directionWithLowerRootCount(row))
				: this;
			// Counts only rows where the adaptive choice moved to the object side.
			if (adaptiveDirection && !physical.bySubject) {
				ADAPTIVE_INCOMING_DIRECTIONS.incrementAndGet();
			}
			BatchCursor cursor = switch (physical.demand) {
				case PAYLOAD -> physical.scanAll
					? PredicateMajorPayloadCursor.open(physical, row, capacity)
					: PayloadCursor.open(physical, row, capacity);
				case PAIR_PRESENCE -> physical.scanAll
					? PredicateMajorPresenceCursor.open(physical, row, capacity)
					: PairPresenceCursor.open(physical, row, capacity);
				case PAIR_MULTIPLICITY -> physical.scanAll
					? PredicateMajorMultiplicityCursor.open(physical, row, capacity)
					: PairMultiplicityCursor.open(physical, row, capacity);
				case PREDICATE_ANY -> physical.scanAll
					? PredicateDomainCursor.open(physical, row)
					: PredicateAnyCursor.open(physical, row, capacity);
				case NODE_ANY -> NodeAnyCursor.open(physical, row, capacity);
			};
			if (cursor == null) {
				return null;
			}
			/*
			 * Filters placed at the wildcard's depth apply directly to the edge batches; the suffix
			 * applies its own filters on the joined rows.
			 */
			BatchCursor filtered = FilterBatchCursor.wrapAll(cursor, filters, row);
			return suffix == null ? filtered : openSuffix(filtered, row, capacity);
		}

		private BatchCursor openSuffix(BatchCursor edges, RowState row, int capacity) {
			RowCursor joined = asRows(edges, row, capacity);
			if (joined == null) {
				return null;
			}
			try {
				// The suffix is ordered against what is bound plus what the edge scan produces,
				// and each join is told which slots the previous steps produced.
				long produced = edgeMask();
				MultiJoinPlan.OrderedPlan order = suffix.derivedPlan(row.boundMask() | produced);
				for (int i = 0; i < order.order.length; i++) {
					SlotPlan child = order.order[i];
					joined = new JoinCursor(joined, child, row, produced);
					joined = suffix.applyFilters(joined, order.filterDepth, i, row);
					produced |= child.producedMask();
				}
				return new RowBatchCursor(joined, row);
			} catch (RuntimeException | Error failure) {
				JoinCleanup.close(joined, failure);
				throw failure;
			}
		}

		long edgeMask() {
			return prefix.producedMask() | wildcard.producedMask;
		}

		private Shape withDirection(boolean direction) {
			if (direction == bySubject) {
				return this;
			}
			Term root = direction ? wildcard.s : wildcard.o;
			int physicalNodeSlot = root.hasSlot() ? root.slot : -1;
			// The copy has adaptiveDirection false, so the choice is made once per open and never
			// again.
			return new Shape(prefix, wildcard, suffix, physicalNodeSlot, predicateSlot, direction, false,
				scanAll, filters, demand);
		}

		/**
		 * Compares the root work visible in the outgoing and incoming adjacency for the current row. Returns
		 * true when the subject-driven direction is no more expensive than the object-driven one.
		 */
		private boolean directionWithLowerRootCount(RowState row) throws IOException {
			LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long scratchBytes = arrayBytes(2, Long.BYTES);
			// Without room for the two one-element scratch arrays, the subject-driven direction is
			// kept.
			if (!memory.claim(scratchBytes)) {
				/*
				 * Keep the subject-driven direction when the scratch memory for the comparison cannot be
				 * claimed.
				 */
				return true;
			}
			try {
				long[] rootKey = new long[1];
				long[] handle = new long[1];
				NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation());
				NativeLmdbQuerySource.WildcardAdjacency outgoing = null;
				NativeLmdbQuerySource.WildcardAdjacency incoming = null;
				try {
					outgoing = probe.wildcardAdjacency(true);
					incoming = probe.wildcardAdjacency(false);
					// An absent outgoing adjacency forces the object side. An absent incoming one
					// forces the subject side. Ties go to the subject side.
					if (outgoing == null) {
						return false;
					}
					if (incoming == null) {
						return true;
					}
					long outgoingRoots = visibleRootWork(outgoing, wildcard.p, wildcard.s, row, rootKey, handle);
					long incomingRoots = visibleRootWork(incoming, wildcard.p, wildcard.o, row, rootKey, handle);
					return outgoingRoots <= incomingRoots;
				} finally {
					try {
						if (outgoing != null) {
							outgoing.close();
						}
					} finally {
						try {
							if (incoming != null) {
								incoming.close();
							}
						} finally {
							probe.close();
						}
					}
				}
			} finally {
				memory.release(scratchBytes);
			}
		}

		private static long visibleRootWork(NativeLmdbQuerySource.WildcardAdjacency adjacency, Term predicate,
			Term root, RowState row, long[] rootKey, long[] handle) {
			long rootId = root.lookup(row.slots);
			long[] requestedRoot = null;
			// An id of -1 marks an unbound term. An unbound root counts every key of a plane; a
			// bound root counts only that root's entry.
			if (rootId != -1L) {
				rootKey[0] = rootId;
				requestedRoot = rootKey;
			}
			long boundPredicate = predicate.lookup(row.slots);
			if (boundPredicate != -1L) {
				int ordinal = adjacency.predicateOrdinal(boundPredicate);
				// A bound predicate missing from this adjacency has no work on this side.
				if (ordinal < 0) {
					return 0;
				}
				return planeWork(adjacency, ordinal, requestedRoot, handle);
			}
			long total = 0L;
			for (int ordinal = 0; ordinal < adjacency.predicateCount(); ordinal++) {
				long roots = planeWork(adjacency, ordinal, requestedRoot, handle);
				// Saturates at Long.MAX_VALUE instead of wrapping, so a huge sum never compares as
				// cheap.
				if (Long.MAX_VALUE - total < roots) {
					return Long.MAX_VALUE;
				}
				total += roots;
			}
			return total;
		}

		private static long planeWork(NativeLmdbQuerySource.WildcardAdjacency adjacency, int predicateOrdinal,
			long[] rootKey, long[] handle) {
			adjacency.bind(predicateOrdinal);
			if (rootKey == null) {
				return Math.max(0L, adjacency.keyCount());
			}
			// A handle of 0 after the lookup means the root was not found; negative counts are
			// clamped to 0.
			handle[0] = 0L;
			adjacency.findBatch(rootKey, 0, 1, handle, 0);
			return handle[0] > 0L ? Math.max(0L, adjacency.size(handle[0])) : 0L;
		}

		private static LmdbWildcardPhysicalDemand.Demand selectDemand(
			MaskedFilter[] filters,
			SlotPlan prefix, PatternPlan wildcard, RowState row, LmdbWildcardPhysicalDemand physicalDemand,
			int predicateSlot, int nodeSlot, boolean bySubject, boolean scanAll) {
			// Expanded duplicates need every payload row. The checks below narrow the demand only
			// when no filter or live slot can see what the narrower cursor drops.
			if (physicalDemand.duplicatePolicy == LmdbWildcardPhysicalDemand.DuplicatePolicy.EXPANDED) {
				return LmdbWildcardPhysicalDemand.Demand.PAYLOAD;
			}
			long nodeBit = nodeSlot < 0 ? 0L : 1L << nodeSlot;
			long predicateBit = 1L << predicateSlot;
			long visibleMask = row.boundMask() | physicalDemand.liveMask;
			if (!filtersObserveOnly(filters, visibleMask)) {
				return LmdbWildcardPhysicalDemand.Demand.PAYLOAD;
			}
			long payloadMask = wildcard.producedMask & ~(nodeBit | predicateBit);
			// Payload slots are those the pattern produces besides the node and predicate; if any
			// is live, full rows are needed.
			if ((payloadMask & physicalDemand.liveMask) != 0L) {
				return LmdbWildcardPhysicalDemand.Demand.PAYLOAD;
			}
			if (physicalDemand.duplicatePolicy == LmdbWildcardPhysicalDemand.DuplicatePolicy.WEIGHTED) {
				Shape candidate = new Shape(prefix, wildcard, null, nodeSlot, predicateSlot, bySubject, false,
					scanAll, filters, LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY);
				return pairMultiplicitySafe(candidate, physicalDemand.liveMask, row)
					? LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
					: LmdbWildcardPhysicalDemand.Demand.PAYLOAD;
			}
			// If the prefix also produces a payload slot, a cursor that drops payload could not
			// join on it.
			if ((payloadMask & prefix.producedMask()) != 0L) {
				return LmdbWildcardPhysicalDemand.Demand.PAYLOAD;
			}
			// With distinct results and an unbound predicate, presence-only cursors suffice when only the
			// node and predicate slots are live.
			if (physicalDemand.duplicatePolicy == LmdbWildcardPhysicalDemand.DuplicatePolicy.DISTINCT
				&& row.slots[predicateSlot] == -1L
				&& (prefix.producedMask() & predicateBit) == 0L) {
				// Any other live slot that is not already bound would go unbound under a
				// presence-only cursor.
				long reducedMask = physicalDemand.liveMask & ~(row.boundMask() | nodeBit | predicateBit);
				if (reducedMask != 0L) {
					return LmdbWildcardPhysicalDemand.Demand.PAYLOAD;
				}
				long wildcardMask = physicalDemand.liveMask & (nodeBit | predicateBit);
				// Only the predicate is live, so one row per distinct predicate suffices; this
				// holds only for global scope.
				if (physicalDemand.scope == LmdbWildcardPhysicalDemand.Scope.GLOBAL && wildcardMask == predicateBit) {
					return LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY;
				}
				// A full scan has no per-row root, so a node-only demand falls back to pair
				// presence there.
				if (!scanAll && nodeSlot >= 0 && wildcardMask == nodeBit) {
					return LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
				}
				if (scanAll && nodeSlot >= 0 && wildcardMask == nodeBit) {
					return LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE;
				}
				if (nodeSlot >= 0 && wildcardMask == (nodeBit | predicateBit)) {
					return LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE;
				}
				return LmdbWildcardPhysicalDemand.Demand.PAYLOAD;
			}
			return LmdbWildcardPhysicalDemand.Demand.PAYLOAD;
		}

		private static boolean pairMultiplicitySafe(Shape shape, long liveMask, RowState row) {
			long nodeBit = shape.nodeSlot < 0 ? 0L : 1L << shape.nodeSlot;
			long predicateBit = 1L << shape.predicateSlot;
			long payloadMask = shape.wildcard.producedMask & ~(nodeBit | predicateBit);
			if ((payloadMask & liveMask) != 0L) {
				return false;
			}
			return filtersObserveOnly(shape.filters,
				row.boundMask() | liveMask | shape.prefix.producedMask());
		}

		private static boolean filtersObserveOnly(MaskedFilter[] filters, long visibleMask) {
			for (MaskedFilter filter : filters) {
				// A negative mask counts as not observe-only, as does any slot the filter reads
				// outside the visible mask.
				if (filter.mask < 0L || (filter.mask & ~visibleMask) != 0L) {
					return false;
				}
			}
			return true;
		}

		private static long mask(int[] slots) {
			long mask = 0L;
			for (int slot : slots) {
				mask |= 1L << slot;
			}
			return mask;
		}

		private static SlotPlan prefix(MultiJoinPlan join, MultiJoinPlan.OrderedPlan order, int end) {
			// An empty prefix is the singleton plan. A single child with no filters is used as is,
			// with no wrapping join.
			if (end == 0) {
				return SlotPlan.singleton();
			}
			MaskedFilter[] filters = filtersInRange(join, order, 0, end);
			return end == 1 && filters.length == 0
				? order.order[0]
				: new MultiJoinPlan(Arrays.copyOf(order.order, end), filters);
		}

		private static MaskedFilter[] filtersInRange(
			MultiJoinPlan join, MultiJoinPlan.OrderedPlan order, int start, int end) {
			// Returns the shared empty array when the join has no filters.
			if (join.filters.length == 0) {
				return join.filters;
			}
			ArrayList<MaskedFilter> filters = new ArrayList<>();
			for (int i = 0; i < order.filterDepth.length; i++) {
				int depth = order.filterDepth[i];
				if (depth >= start && depth < end) {
					MaskedFilter filter = join.filters[i];
					// Depths are rebased to the range start; e.g. depth 3 with start 2 becomes 1
					// in the copied filter.
					filters.add(new MaskedFilter(filter.filter, filter.mask, filter.adaptive, depth - start));
				}
			}
			return filters.toArray(MaskedFilter[]::new);
		}

		private static boolean available(Term term, long availableMask) {
			// A constant always counts as available; a slot counts only when its bit is set in the
			// mask.
			return term.isConstant() || (term.hasSlot() && (availableMask & (1L << term.slot)) != 0);
		}

		private static boolean isWildcardPredicate(PatternPlan pattern) {
			return pattern.p.hasSlot() && !pattern.p.isConstant();
		}

		private static boolean batchEligible(PatternPlan pattern) {
			// Only patterns with a variable predicate, no statement order, no range and at least
			// one context take the batched path.
			return isWildcardPredicate(pattern) && pattern.statementOrder == null && pattern.range == null
				&& !pattern.contexts.isEmpty();
		}
	}

	private enum WildcardParallelAdmission {
		STRUCTURAL_REJECTION,
		RETRYABLE_REJECTION,
		ACTIVE_ROUND,
		ELIGIBLE,
		CLOSED
	}

	private static final class PredicateMajorParallelScan implements AutoCloseable {
		private enum DataOperation {
			MULTIPLICITY,
			PAYLOAD
		}

		private static final class DataRound {
			final DataOperation operation;
			final int predicateOrdinal;
			final long[] roots;
			final int itemCount;
			final long root;
			final long runOffset;
			final long[] multiplicities;
			final long[] neighbors;
			final long[] contexts;
			final byte[] accepted;
			final int chunkCount;
			final AtomicInteger nextChunk = new AtomicInteger();

			private DataRound(DataOperation operation, int predicateOrdinal, long[] roots, int itemCount,
				long root, long runOffset, long[] multiplicities, long[] neighbors, long[] contexts, byte[] accepted,
				int chunkCount) {
				this.operation = operation;
				this.predicateOrdinal = predicateOrdinal;
				this.roots = roots;
				this.itemCount = itemCount;
				this.root = root;
				this.runOffset = runOffset;
				this.multiplicities = multiplicities;
				this.neighbors = neighbors;
				this.contexts = contexts;
				this.accepted = accepted;
				this.chunkCount = chunkCount;
			}
		}

		private static final byte UNKNOWN_PLANE = 0;
		private static final byte EMPTY_PLANE = 1;
		private static final byte QUALIFYING_PLANE = 2;
		private static final byte REJECTED_PLANE = 3;
		private static final byte REJECTED_ROW = 0;
		private static final byte ACCEPTED_ROW = 1;
		private final Shape shape;
		private final RowState row;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final int predicateCount;
		private byte[] planeStates;
		private long claimedBytes;

	}

}
