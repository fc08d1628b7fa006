package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.IdCapability;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plans and opens batched wildcard predicate scans: counters, decline reasons, cost estimation and cursor-opening
 * entry points.
 */
final class LmdbWildcardPredicateBatch {

    private static final int ALL_PREDICATES = -1;
    private static final int NO_PREDICATES = -2;

    static final String ENABLED_PROPERTY = "rdf4j.lmdb.wildcardAdjacencyBatch.enabled";
    static final String STRATEGY = "wildcardPredicateBatch";
    static final String REDUCED_STRATEGY = "wildcardPredicateReduced";

    /**
     * Process-wide counters shared by all instances; BATCHES counts every batch while
     * OPTIONAL_BATCHES counts only optional-pattern batches.
     */
    static final AtomicLong BATCHES = new AtomicLong();
	/**
	 * Counters are static, shared by every instance and thread, and only ever increase.
	 */
	static final AtomicLong PREDICATES_TESTED = new AtomicLong();
	/** Predicate planes with at least one matching row. */
	static final AtomicLong PREDICATES_MATCHED = new AtomicLong();
	/** Predicate planes skipped because no key reaches the lowest requested root. */
	static final AtomicLong PREDICATES_EXHAUSTED = new AtomicLong();
    static final AtomicLong NODE_LANES_PRUNED = new AtomicLong();

	/**
	 * Counts both node batches loaded by the sequential path and tiles evaluated by the parallel
	 * path.
	 */
	static final AtomicLong BITMAP_TILES = new AtomicLong();
    /**
     * Shared by all threads and incremented once for every row that the single-threaded qualifies
     * and qualifyingMultiplicity methods decode.
     */
    static final AtomicLong PAYLOAD_ROWS_DECODED = new AtomicLong();
    static final AtomicLong WEIGHTED_ROWS_EMITTED = new AtomicLong();
    static final AtomicLong LOGICAL_ROWS_FOLDED = new AtomicLong();
	/** Left-optional batches loaded by wildcard-predicate cursors. */
	static final AtomicLong OPTIONAL_BATCHES = new AtomicLong();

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
				NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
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

	/**
	 * Splits wildcard predicate work across a coordinator and pooled helpers. It owns planeStates,
	 * whose bytes are claimed from the memory session once and recorded in claimedBytes.
	 */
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

		/**
		 * CLOSED and STRUCTURAL_REJECTION are terminal for both kinds of round. ACTIVE_ROUND lasts
		 * only while a round runs, and each finally resets it to ELIGIBLE unless a structural
		 * rejection was recorded meanwhile.
		 */
		private WildcardParallelAdmission admission = WildcardParallelAdmission.ELIGIBLE;
		private boolean retryPending;

        private void processChunks(NativeLmdbQuerySource.WildcardAdjacency adjacency, RowState localRow,
                AtomicInteger nextChunk, int chunkCount, boolean helper) {
            NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
            // Chunks are claimed from a shared counter, so each chunk is processed by exactly one
            // thread, whether coordinator or helper, and threads that finish early take more work.
            for (int chunk = nextChunk.getAndIncrement(); chunk < chunkCount; chunk = nextChunk.getAndIncrement()) {
                // Cancellation is checked only between chunks. Entries in chunks that were never
                // claimed are left unwritten by this call.
                if (localRow.cancellation.isCancellationRequested()) {
                    return;
                }
                // The long arithmetic avoids int overflow in predicateCount * chunk. Bounds are
                // contiguous: with 10 predicates and 3 chunks the ranges are [0,3), [3,6) and
                // [6,10), with no gaps or overlaps.
                int from = (int) ((long) predicateCount * chunk / chunkCount);
                int to = (int) ((long) predicateCount * (chunk + 1) / chunkCount);
                for (int ordinal = from; ordinal < to; ordinal++) {
                    adjacency.bind(ordinal);
                    // plane state: 1 = no keys, 3 = rejected by the pattern, 2 = candidate
                    if (adjacency.keyCount() == 0L) {
                        planeStates[ordinal] = EMPTY_PLANE;
                    } else if (shape.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
                            && !predicateQualifies(shape, localRow, adjacency, adjacency.predicateAt(ordinal),
                                    contextSpan)) {
                        planeStates[ordinal] = REJECTED_PLANE;
                    } else {
                        planeStates[ordinal] = QUALIFYING_PLANE;
                    }
                }
                if (helper) {
                    LmdbWildcardPredicateBatch.HELPER_CHUNKS.incrementAndGet();
                } else {
                    LmdbWildcardPredicateBatch.COORDINATOR_CHUNKS.incrementAndGet();
                }
            }
        }

        private static boolean predicateQualifies(Shape shape, RowState row,
                NativeLmdbQuerySource.WildcardAdjacency adjacency, long predicate,
                NativeLmdbQuerySource.RunView.ContextSpan contextSpan) {
            if (!requiresRunInspection(shape.wildcard, row)) {
                return true;
            }
            PatternPlan pattern = shape.wildcard;
            long wanted = pattern.c.lookup(row.slots);
            // When the context is bound, fixed, or limited to named contexts, only rows inside
            // accepted context spans may be read. This selects the span-aware accessors below.
            boolean contextRestricted = wanted >= 0 || pattern.contexts.isFixed() || pattern.namedContextScope;
            boolean inspect = requiresNonContextInspection(pattern, shape.bySubject, row);
            try (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor keys = adjacency.openKeyRunCursor()) {
                while (keys.advance()) {
                    long root = keys.key();
                    long size = keys.runSize();
                    // The span is reset for every key run so that a span found in one run is never
                    // reused in the next.
                    contextSpan.set(0L, -1);
                    for (long offset = 0L; offset < size; offset++) {
                        if (row.cancellation.isCancellationRequested()) {
                            // A cancelled check reports the predicate as not qualifying, so no row
                            // is emitted for it.
                            return false;
                        }
                        if (offset >= contextSpan.end()) {
                            // The offset may jump forward past rows whose context is not accepted.
                            // The loop's increment continues from the returned offset.
                            offset = nextAcceptedOffset(keys, offset, size, contextSpan, wanted, pattern.contexts,
                                    pattern.namedContextScope, row.cancellation);
                            // No accepted context remains in this run, so the search moves on to
                            // the next key.
                            if (offset >= size) {
                                break;
                            }
                            // If the whole span shares one context and no other term needs
                            // checking, the span's existence already proves a match.
                            if (contextSpan.hasCommonContext() && !inspect) {
                                return true;
                            }
                        }
                        long neighbor = contextRestricted ? keys.neighborInContextSpan(offset)
                                : keys.neighborAt(offset);
                        long context = contextSpan.hasCommonContext()
                                ? contextSpan.commonContext()
                                : contextRestricted ? keys.contextInContextSpan(offset) : keys.contextAt(offset);
                        PAYLOAD_ROWS_DECODED.incrementAndGet();
                        // The key is the subject when the adjacency is subject-rooted, and the
                        // object otherwise.
                        long subject = shape.bySubject ? root : neighbor;
                        long object = shape.bySubject ? neighbor : root;
                        if (matchesTerms(pattern, subject, predicate, object, context, row)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private void decline(String reason, boolean permanent) {
            LAST_PARALLEL_DECLINE.set(reason);
            LmdbNativeAttemptMetrics.recordDecline(row.telemetryTarget, "wildcardPredicateBatch-parallel", reason);
            // A permanent decline sets the state to structural rejection. Otherwise it is marked
            // retryable. This overwrites any earlier retryPending value.
            admission = permanent
                    ? WildcardParallelAdmission.STRUCTURAL_REJECTION
                    : WildcardParallelAdmission.RETRYABLE_REJECTION;
            retryPending = !permanent;
        }

        private void recordRoundDecline(String reason, boolean retryable) {
            LAST_PARALLEL_DECLINE.set(reason);
            LmdbNativeAttemptMetrics.recordDecline(row.telemetryTarget, "wildcardPredicateBatch-parallel", reason);
            // Unlike decline, this keeps the admission state and only ORs in retryability, so an
            // earlier retryable decline is never cleared.
            retryPending |= retryable;
        }

        private void await(Future<?>[] futures, AtomicReference<Throwable> failure) throws IOException {
            boolean interrupted = false;
            for (Future<?> future : futures) {
                if (future != null) {
                    // Every future is awaited to completion, even after an interrupt, so no helper
                    // is still running when this method returns. Cancellation is requested
                    // instead, so helpers stop at their next check.
                    while (true) {
                        try {
                            future.get();
                            break;
                        } catch (InterruptedException problem) {
                            interrupted = true;
                            row.cancellation.requestCancellation();
                            continue;
                        } catch (ExecutionException problem) {
                            // Only the first failure is kept, unwrapped to its cause when there is
                            // one.
                            failure.compareAndSet(null, problem.getCause() != null ? problem.getCause() : problem);
                            break;
                        }
                    }
                }
            }
            // The interrupt flag is restored before throwing so callers further up still see it.
            if (interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while awaiting wildcard predicate helpers");
            }
        }

        private static boolean validParallelSources(NativeLmdbQuerySource.ParallelSource[] sources, int expected) {
            if (sources == null || sources.length != expected) {
                return false;
            }
            for (NativeLmdbQuerySource.ParallelSource source : sources) {
                if (source == null) {
                    return false;
                }
            }
            return true;
        }

        private static Throwable closeSources(NativeLmdbQuerySource.ParallelSource[] sources, Throwable failure) {
            if (sources == null) {
                return failure;
            }
            // Every source is closed even if an earlier close throws. The first failure stays
            // primary and later ones are added as suppressed. Self-suppression is skipped because
            // addSuppressed rejects it.
            for (NativeLmdbQuerySource.ParallelSource source : sources) {
                if (source != null) {
                    try {
                        source.close();
                    } catch (RuntimeException | Error cleanup) {
                        if (failure == null) {
                            failure = cleanup;
                        } else if (failure != cleanup) {
                            failure.addSuppressed(cleanup);
                        }
                    }
                }
            }
            return failure;
        }

        private static void throwFailure(Throwable failure) throws IOException {
            if (failure instanceof IOException io) {
                throw io;
            }
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure instanceof Error error) {
                throw error;
            }
            // Checked throwables other than IOException are wrapped in an IOException.
            throw new IOException(failure);
        }

        /**
         * Returns normally for checked throwables. Callers must handle those themselves.
         */
        private static void throwUnchecked(Throwable failure) {
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure instanceof Error error) {
                throw error;
            }
        }

        @Override
        public void close() {
            // Close is idempotent. The CLOSED state and the zeroed byte count ensure claimed
            // memory is released at most once.
            if (admission != WildcardParallelAdmission.CLOSED) {
                admission = WildcardParallelAdmission.CLOSED;
                if (claimedBytes != 0L) {
                    memory.release(claimedBytes);

                    claimedBytes = 0L;
                }
                planeStates = null;
            }
        }
		private boolean prepared;

		private PredicateMajorParallelScan(Shape shape, RowState row, int predicateCount) {
			this.shape = shape;
			this.row = row;
			this.memory = LmdbFusedSipFactorizedRuntime.current();
			this.predicateCount = predicateCount;
		}

		void runRound(NativeLmdbQuerySource.WildcardAdjacency coordinatorAdjacency) throws IOException {
			// The predicate-major round is one-shot: once prepared, later calls do nothing.
			if (prepared || admission == WildcardParallelAdmission.CLOSED
					|| admission == WildcardParallelAdmission.STRUCTURAL_REJECTION) {
				return;
			}
			// A retry is counted once, on the first attempt after a retryable decline.
			if (retryPending) {
				PARALLEL_RETRIES.incrementAndGet();
				retryPending = false;
			}
			if (!LmdbNativeParallelPipelines.enabled()) {
				decline("below-work-threshold", true);
				return;
			}
			if (row.parallelOwnership == RowState.ParallelOwnership.OUTER_PIPELINE) {
				decline("outer-parallel-active", true);
				return;
			}
			if (row.source instanceof NativeLmdbQuerySource.ParallelSource) {
				decline("nested-parallel-source", true);
				return;
			}
			int configuredHelpers = LmdbNativeParallelPipelines.configuredThreads();
			if (configuredHelpers < 1 || predicateCount < 2) {
				decline("too-few-ranges", true);
				return;
			}
			if (!(predicateCount >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
				decline("below-work-threshold", true);
				return;
			}
			// planeStates is claimed and allocated only on the first attempt and reused across
			// retries. It is zeroed every attempt so states from a cancelled or failed attempt are
			// never reported.
			if (planeStates == null) {
				long bytes = arrayBytes(predicateCount, Byte.BYTES);
				if (!memory.claim(bytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					decline("memory-refused", false);
					return;
				}
				claimedBytes = bytes;
				planeStates = new byte[predicateCount];
			}
			Arrays.fill(planeStates, UNKNOWN_PLANE);
			// More chunks than participants, so the coordinator and helpers can keep claiming ranges.
			int participants = Math.min(predicateCount, configuredHelpers + 1);
			// Example: 100 predicates, 3 helpers, partition factor 4 gives 4 participants, 16
			// chunks and 3 desired helpers. With 2 predicates and 7 helpers it gives 2 chunks and
			// 1 helper.
			int chunkCount = Math.min(
					predicateCount,
					Math.max(2, participants * LmdbNativeParallelPipelines.rangePartitionFactor()));
			// At least one chunk is always left for the coordinator.
			int desiredHelpers = Math.min(configuredHelpers, chunkCount - 1);
			LmdbNativeParallelPipelines.TaskReservation reservation =
					LmdbNativeParallelPipelines.tryReserveTasks(false, desiredHelpers);
			if (reservation == null) {
				decline("task-budget", false);
				return;
			}
			// The pool may grant fewer helpers than desired, so the futures and sources are sized
			// by the granted count.
			int helpers = reservation.grantedWorkers();
			NativeLmdbQuerySource.ParallelSource[] sources = null;
			Future<?>[] futures = new Future[helpers];
			AtomicInteger nextChunk = new AtomicInteger();
			AtomicReference<Throwable> failure = new AtomicReference<>();
			LmdbFusedSipFactorizedRuntime.Session parentSession =
					LmdbFusedSipFactorizedRuntime.currentOrNull();
			admission = WildcardParallelAdmission.ACTIVE_ROUND;
			try {
				sources = row.source.openParallelSources(helpers);
				if (!validParallelSources(sources, helpers)) {
					decline("snapshot-source-unavailable", true);
					return;
				}
				for (int helper = 0; helper < helpers; helper++) {
					NativeLmdbQuerySource.ParallelSource source = sources[helper];
					// The context is captured on the submitting thread. The helper then runs under
					// the caller's query context and inherits the parent memory session.
					NativeExecutionContext.WorkerContext replayContext =
							NativeExecutionContext.captureWorkerContext();
					futures[helper] = LmdbNativeParallelPipelines.pool().submit(() -> {
						try (QueryExecutionContext.Activation replayScope = replayContext.activate();
								LmdbFusedSipFactorizedRuntime.Scope ignored =
										LmdbFusedSipFactorizedRuntime.inherit(parentSession)) {
							processHelper(source, nextChunk, chunkCount);
						} catch (Throwable problem) {
							// Only the first failure is kept; later ones are dropped.
							failure.compareAndSet(null, problem);
						}
					});
				}
				// The coordinator claims chunks from the same counter as the helpers, using the
				// caller's adjacency.
				processChunks(coordinatorAdjacency, row, nextChunk, chunkCount, false);
				// Every helper is joined before the failure check and before finally closes the
				// sources they read from.
				await(futures, failure);
				Throwable problem = failure.get();
				if (problem != null) {
					throwFailure(problem);
				}
				// On cancellation the states are wiped and prepared stays false, so knownEmpty and
				// knownRejected report nothing.
				if (row.cancellation.isCancellationRequested()) {
					Arrays.fill(planeStates, UNKNOWN_PLANE);
					return;
				}
				PARALLEL_ROUNDS.incrementAndGet();
				HELPER_TASKS.addAndGet(helpers);
				WORKERS.addAndGet(helpers);
				prepared = true;
				LAST_PARALLEL_DECLINE.set(null);
				LmdbNativeExplain.addRuntimeMetric(row.telemetryTarget, "wildcardParallelRoundsActual", 1L);
				LmdbNativeExplain.addRuntimeMetric(row.telemetryTarget, "wildcardParallelHelperTasksActual",
						helpers);
			} finally {
				// sources is still null here if opening them threw. A cleanup failure is rethrown
				// only after the reservation is released and admission is reset.
				Throwable cleanup = closeSources(sources, null);
				reservation.close();
				admission = admission == WildcardParallelAdmission.STRUCTURAL_REJECTION
						? admission : WildcardParallelAdmission.ELIGIBLE;
				throwUnchecked(cleanup);
			}
		}

		boolean runMultiplicityRound(int predicateOrdinal, long[] roots, int rootCount,
				long[] multiplicities) throws IOException {
			// Roots without a run are never written by the chunks, so zeroing here leaves them at
			// 0.
			Arrays.fill(multiplicities, 0, rootCount, 0L);
			return runDataRound(DataOperation.MULTIPLICITY, predicateOrdinal, roots, rootCount, 0L, 0L,
					multiplicities, null, null, null);
		}

		boolean runPayloadRound(int predicateOrdinal, long root, long runOffset, int length,
				long[] neighbors, long[] contexts, byte[] accepted) throws IOException {
			// Only matching items get set to 1, so the prefix must start cleared.
			Arrays.fill(accepted, 0, length, REJECTED_ROW);
			return runDataRound(DataOperation.PAYLOAD, predicateOrdinal, null, length, root, runOffset, null,
					neighbors, contexts, accepted);
		}

		private boolean runDataRound(DataOperation operation, int predicateOrdinal, long[] roots, int itemCount,
				long root, long runOffset, long[] multiplicities, long[] neighbors, long[] contexts,
				byte[] accepted) throws IOException {
			// Unlike runRound, data rounds ignore prepared and may run any number of times.
			if (admission == WildcardParallelAdmission.CLOSED
					|| admission == WildcardParallelAdmission.STRUCTURAL_REJECTION) {
				return false;
			}
			if (retryPending) {
				PARALLEL_RETRIES.incrementAndGet();
				retryPending = false;
			}
			if (row.parallelOwnership == RowState.ParallelOwnership.OUTER_PIPELINE) {
				decline("outer-parallel-active", true);
				return false;
			}
			if (row.source instanceof NativeLmdbQuerySource.ParallelSource) {
				decline("nested-parallel-source", true);
				return false;
			}
			int configuredHelpers = LmdbNativeParallelPipelines.configuredThreads();
			if (!LmdbNativeParallelPipelines.enabled() || configuredHelpers < 1 || itemCount < 2) {
				recordRoundDecline("too-few-ranges", false);
				return false;
			}
			// The gate uses the pattern's own work estimate, not the predicate count.
			if (!(shape.wildcard.estimate(row) >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
				recordRoundDecline("below-work-threshold", false);
				return false;
			}
			int participants = Math.min(itemCount, configuredHelpers + 1);
			int chunkCount = Math.min(itemCount,
					Math.max(2, participants * LmdbNativeParallelPipelines.rangePartitionFactor()));
			int desiredHelpers = Math.min(configuredHelpers, chunkCount - 1);
			LmdbNativeParallelPipelines.TaskReservation reservation =
					LmdbNativeParallelPipelines.tryReserveTasks(false, desiredHelpers);
			if (reservation == null) {
				recordRoundDecline("task-budget", true);
				return false;
			}
			int helpers = reservation.grantedWorkers();
			// Scratch is two longs per participant, e.g. 3 helpers gives 8 longs. The claim
			// precedes the try, so a refusal must close the reservation itself.
			long roundScratch = arrayBytes((helpers + 1) * 2, Long.BYTES);
			if (!memory.claim(roundScratch)) {
				reservation.close();
				MEMORY_REFUSALS.incrementAndGet();
				recordRoundDecline("memory-refused", true);
				return false;
			}
			// Each round gets a fresh chunk counter, shared by all participants.
			DataRound round = new DataRound(operation, predicateOrdinal, roots, itemCount, root, runOffset,
					multiplicities, neighbors, contexts, accepted, chunkCount);
			NativeLmdbQuerySource.ParallelSource[] sources = null;
			NativeLmdbQuerySource.NativeProbe coordinatorProbe = null;
			NativeLmdbQuerySource.WildcardAdjacency coordinatorAdjacency = null;
			Future<?>[] futures = new Future[helpers];
			AtomicReference<Throwable> failure = new AtomicReference<>();
			LmdbFusedSipFactorizedRuntime.Session parentSession =
					LmdbFusedSipFactorizedRuntime.currentOrNull();
			admission = WildcardParallelAdmission.ACTIVE_ROUND;
			try {
				sources = row.source.openParallelSources(helpers);
				if (!validParallelSources(sources, helpers)) {
					decline("snapshot-source-unavailable", true);
					return false;
				}
				// The coordinator opens its own probe. Its adjacency must report the same
				// predicate count, otherwise the ordinals would index different predicates.
				coordinatorProbe = row.source.newProbe();
				coordinatorAdjacency = coordinatorProbe.wildcardAdjacency(shape.bySubject);
				if (coordinatorAdjacency == null
						|| coordinatorAdjacency.predicateCount() != predicateCount) {
					decline("snapshot-source-unavailable", true);
					return false;
				}
				for (int helper = 0; helper < helpers; helper++) {
					NativeLmdbQuerySource.ParallelSource source = sources[helper];
					NativeExecutionContext.WorkerContext replayContext =
							NativeExecutionContext.captureWorkerContext();
					futures[helper] = LmdbNativeParallelPipelines.pool().submit(() -> {
						try (QueryExecutionContext.Activation replayScope = replayContext.activate();
								LmdbFusedSipFactorizedRuntime.Scope ignored =
										LmdbFusedSipFactorizedRuntime.inherit(parentSession)) {
							processDataHelper(source, round);
						} catch (Throwable problem) {
							failure.compareAndSet(null, problem);
						}
					});
				}
				processDataChunks(coordinatorAdjacency, row, round, false);
				await(futures, failure);
				Throwable problem = failure.get();
				if (problem != null) {
					throwFailure(problem);
				}
				if (row.cancellation.isCancellationRequested()) {
					return false;
				}
				PARALLEL_ROUNDS.incrementAndGet();
				HELPER_TASKS.addAndGet(helpers);
				WORKERS.addAndGet(helpers);
				LAST_PARALLEL_DECLINE.set(null);
				LmdbNativeExplain.addRuntimeMetric(row.telemetryTarget, "wildcardParallelRoundsActual", 1L);
				LmdbNativeExplain.addRuntimeMetric(row.telemetryTarget, "wildcardParallelHelperTasksActual",
						helpers);
				if (operation == DataOperation.PAYLOAD) {
					PARALLEL_PAYLOAD_ROUNDS.incrementAndGet();
				} else {
					PARALLEL_MULTIPLICITY_ROUNDS.incrementAndGet();
				}
				return true;
			} catch (Throwable problem) {
				failure.compareAndSet(null, problem);
				try {
					await(futures, failure);
				} catch (Throwable joinFailure) {
					if (joinFailure != problem) {
						problem.addSuppressed(joinFailure);
					}
				}
				throwFailure(problem);
				return false;
			} finally {
				// Release order is adjacency, probe, sources, reservation, scratch memory. The
				// first close failure is kept, and later distinct ones are suppressed onto it.
				Throwable cleanup = null;
				if (coordinatorAdjacency != null) {
					try {
						coordinatorAdjacency.close();
					} catch (RuntimeException | Error problem) {
						cleanup = problem;
					}
				}
				if (coordinatorProbe != null) {
					try {
						coordinatorProbe.close();
					} catch (RuntimeException | Error problem) {
						if (cleanup == null) {
							cleanup = problem;
						} else if (cleanup != problem) {
							cleanup.addSuppressed(problem);
						}
					}
				}
				cleanup = closeSources(sources, cleanup);
				reservation.close();
				memory.release(roundScratch);
				admission = admission == WildcardParallelAdmission.STRUCTURAL_REJECTION
						? admission : WildcardParallelAdmission.ELIGIBLE;
				throwUnchecked(cleanup);
			}
		}

		boolean knownEmpty(int predicateOrdinal) {
			// State 1 means the predicate plane is empty. Before any round has allocated
			// planeStates, nothing is known.
			return planeStates != null && planeStates[predicateOrdinal] == EMPTY_PLANE;
		}

		boolean knownRejected(int predicateOrdinal) {
			// State 3 counts as rejected only under PREDICATE_ANY demand.
			return shape.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
					&& planeStates != null && planeStates[predicateOrdinal] == REJECTED_PLANE;
		}

		private void processHelper(NativeLmdbQuerySource.ParallelSource source, AtomicInteger nextChunk,
				int chunkCount) throws IOException {
			// Each helper gets its own RowState built from copies of the caller's slots, so no
			// mutable row state is shared across threads.
			RowState workerRow = new RowState(source, row.layout, row.base, row.exactValuesMetrics, row.cancellation);
			workerRow.parallelOwnership = RowState.ParallelOwnership.WILDCARD_HELPER;
			workerRow.memoryScope = row.memoryScope;
			workerRow.runtimePlan = row.runtimePlan;
			System.arraycopy(row.slots, 0, workerRow.slots, 0, row.slots.length);
			// This runs after the slot copy so the mask reflects the copied slots.
			workerRow.recomputeBoundMask();
			workerRow.lexicalInputMask = row.lexicalInputMask;
			workerRow.lexicalScopeDepth = row.lexicalScopeDepth;
			workerRow.logicalSolutionIdentity = row.logicalSolutionIdentity;
			workerRow.encounterOrderRequired = row.encounterOrderRequired;
			try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
					NativeLmdbQuerySource.WildcardAdjacency adjacency =
							probe.wildcardAdjacency(shape.bySubject)) {
				// A snapshot with a different predicate count fails the helper, and that failure
				// becomes the round's failure.
				if (adjacency == null || adjacency.predicateCount() != predicateCount) {
					throw new IOException("wildcard predicate snapshot unavailable");
				}
				processChunks(adjacency, workerRow, nextChunk, chunkCount, true);
			}
		}

		private void processDataHelper(NativeLmdbQuerySource.ParallelSource source, DataRound round)
				throws IOException {
			RowState workerRow = new RowState(source, row.layout, row.base, row.exactValuesMetrics, row.cancellation);
			workerRow.parallelOwnership = RowState.ParallelOwnership.WILDCARD_HELPER;
			workerRow.memoryScope = row.memoryScope;
			workerRow.runtimePlan = row.runtimePlan;
			System.arraycopy(row.slots, 0, workerRow.slots, 0, row.slots.length);
			workerRow.recomputeBoundMask();
			workerRow.lexicalInputMask = row.lexicalInputMask;
			workerRow.lexicalScopeDepth = row.lexicalScopeDepth;
			workerRow.logicalSolutionIdentity = row.logicalSolutionIdentity;
			workerRow.encounterOrderRequired = row.encounterOrderRequired;
			try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
					NativeLmdbQuerySource.WildcardAdjacency adjacency =
							probe.wildcardAdjacency(shape.bySubject)) {
				if (adjacency == null || adjacency.predicateCount() != predicateCount) {
					throw new IOException("wildcard predicate snapshot unavailable");
				}
				processDataChunks(adjacency, workerRow, round, true);
			}
		}

		private void processDataChunks(NativeLmdbQuerySource.WildcardAdjacency adjacency, RowState localRow,
				DataRound round, boolean helper) {
			adjacency.bind(round.predicateOrdinal);
			long predicate = adjacency.predicateAt(round.predicateOrdinal);
			long[] rootKey = new long[1];
			long[] handle = new long[1];
			NativeLmdbQuerySource.RunView.ContextSpan contextSpan =
					new NativeLmdbQuerySource.RunView.ContextSpan();
			// The payload root run is looked up once. It must exist and cover runOffset plus
			// itemCount, otherwise this snapshot disagrees with the one the caller pinned.
			if (round.operation == DataOperation.PAYLOAD) {
				rootKey[0] = round.root;
				adjacency.findBatch(rootKey, 0, 1, handle, 0);
				if (handle[0] <= 0L || adjacency.size(handle[0]) < round.runOffset + round.itemCount) {
					throw new IllegalStateException(
							"wildcard payload round disagreed with its pinned root run");
				}
			}
			for (int chunk = round.nextChunk.getAndIncrement(); chunk < round.chunkCount;
					chunk = round.nextChunk.getAndIncrement()) {
				// Cancellation stops quietly; the caller sees it after the join and returns false.
				if (localRow.cancellation.isCancellationRequested()) {
					return;
				}
				// The product is taken in long to avoid int overflow. Example: 10 items in 4
				// chunks gives bounds 0, 2, 5, 7, 10. The ranges are disjoint, so each item slot
				// is written by exactly one participant without locking.
				int from = (int) (((long) round.itemCount * chunk) / round.chunkCount);
				int to = (int) (((long) round.itemCount * (chunk + 1)) / round.chunkCount);
				if (round.operation == DataOperation.MULTIPLICITY) {
					for (int item = from; item < to; item++) {
						rootKey[0] = round.roots[item];
						// Reset so a miss leaves the multiplicity at 0 instead of reusing the
						// previous root's handle.
						handle[0] = 0L;
						adjacency.findBatch(rootKey, 0, 1, handle, 0);
						if (handle[0] > 0L) {
							round.multiplicities[item] = qualifyingMultiplicity(shape, localRow,
									adjacency, rootKey[0], predicate, handle[0], contextSpan);
						}
					}
				} else {
					long rawOffset = round.runOffset + from;
					long rawLimit = round.runOffset + to;
					// copyAccepted may stop before rawLimit. The loop resumes at the span end, and
					// items are indexed relative to runOffset.
					while (rawOffset < rawLimit) {
						if (localRow.cancellation.isCancellationRequested()) {
							return;
						}
						int itemFrom = (int) (rawOffset - round.runOffset);
						int count = contextSpan.copyAccepted(adjacency, handle[0], rawOffset, rawLimit,
								to - itemFrom, round.neighbors, itemFrom, round.contexts, itemFrom,
								shape.wildcard.c.lookup(localRow.slots), shape.wildcard.contexts.ids,
								shape.wildcard.namedContextScope);
						rawOffset = contextSpan.end();
						PAYLOAD_ROWS_DECODED.addAndGet(count);
						for (int item = itemFrom; item < itemFrom + count; item++) {
							long neighbor = round.neighbors[item];
							long context = round.contexts[item];
							// With bySubject the pinned root is the subject and the neighbor the
							// object; otherwise the roles swap.
							long subject = shape.bySubject ? round.root : neighbor;
							long object = shape.bySubject ? neighbor : round.root;
							if (matchesTerms(shape.wildcard, subject, predicate, object, context, localRow)) {
								round.accepted[item] = ACCEPTED_ROW;
							}
						}
					}
				}
				if (helper) {
					HELPER_CHUNKS.incrementAndGet();
				} else {
					COORDINATOR_CHUNKS.incrementAndGet();
				}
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

    private static final class PredicateDomainCursor implements BatchCursor {
        private final Shape shape;
        private final RowState row;
        private final NativeLmdbQuerySource.NativeProbe probe;
        private final NativeLmdbQuerySource.WildcardAdjacency adjacency;
        private final PredicateMajorParallelScan parallelScan;
        private final long[] entrySlots;
        private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
        private int predicateOrdinal;
        private boolean closed;

        private PredicateDomainCursor(Shape shape, RowState row, NativeLmdbQuerySource.NativeProbe probe,
                NativeLmdbQuerySource.WildcardAdjacency adjacency) {
            this.shape = shape;
            this.row = row;
            this.probe = probe;
            this.adjacency = adjacency;
            parallelScan = new PredicateMajorParallelScan(shape, row, adjacency.predicateCount());
            // A snapshot of the bindings at open. Each batch and the final close restore row.slots
            // from it, so output rows never inherit bindings written during earlier batches.
            entrySlots = row.slots.clone();
        }

        static PredicateDomainCursor open(Shape shape, RowState row) throws IOException {
            NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
            try {
                NativeLmdbQuerySource.WildcardAdjacency adjacency = probe.wildcardAdjacency(true);
                if (adjacency == null) {
                    probe.close();
                    return null;
                }
                LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
                WORKERS.incrementAndGet();
                return new PredicateDomainCursor(shape, row, probe, adjacency);
            } catch (IOException | RuntimeException | Error failure) {
                probe.close();
                throw failure;
            }
        }

        @Override
        public int fill(NativeBatch target) throws IOException {
            target.clear();
            if (closed || row.cancellation.isCancellationRequested()) {
                close();
                return 0;
            }
            restoreEntryRow();
            parallelScan.runRound(adjacency);
            int output = 0;
            while (predicateOrdinal < adjacency.predicateCount() && output < target.capacity) {
                int current = predicateOrdinal++;
                // Predicates the parallel round already classified as empty or rejected are
                // skipped without re-binding. Unclassified ones go through the full check below.
                if (parallelScan.knownEmpty(current) || parallelScan.knownRejected(current)) {
                    continue;
                }
                adjacency.bind(current);
                PREDICATES_TESTED.incrementAndGet();
                if (adjacency.keyCount() == 0L) {
                    PREDICATES_EXHAUSTED.incrementAndGet();
                    continue;
                }
                long predicate = adjacency.predicateAt(current);
                if (!qualifies(predicate)) {
                    continue;
                }
                target.copyFromRow(row.slots, output);
                // If the binding conflicts, output is not advanced, and the next candidate
                // overwrites this row position.
                if (bind(shape.wildcard.p, predicate, target, output)) {
                    output++;
                    PREDICATES_MATCHED.incrementAndGet();
                }
            }
            target.finishRows(output);
            BATCHES.incrementAndGet();
            // A batch that returned rows is never closed here. The following fill returns 0 and
            // closes.
            if (predicateOrdinal == adjacency.predicateCount() && output == 0) {
                close();
            }
            return output;
        }

        private boolean qualifies(long predicate) {
            return PredicateMajorParallelScan.predicateQualifies(shape, row, adjacency, predicate, contextSpan);
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                try {
                    parallelScan.close();
                } finally {
                    adjacency.close();
                    probe.close();
                    restoreEntryRow();
                }
            }
        }

        private void restoreEntryRow() {
            System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
            row.recomputeBoundMask();
        }
    }

    private static final class PredicateMajorPresenceCursor implements BatchCursor {
        private final Shape shape;
        private final RowState row;
        private final NativeLmdbQuerySource.NativeProbe probe;
        private final NativeLmdbQuerySource.WildcardAdjacency adjacency;
        private final PredicateMajorParallelScan parallelScan;
        private final long[] entrySlots;
        /**
         * Holds -2 when no predicate can match, -1 when every predicate is scanned, and otherwise
         * the single ordinal to scan.
         */
        private final int restrictedPredicateOrdinal;
        private final NativeLmdbQuerySource.NativeAdjacency.RootBatch roots;
        private final LmdbFusedSipFactorizedRuntime.Session memory;
        private final long claimedBytes;
        private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor keys;
        private int predicateOrdinal;
        private int rootIndex;
        private int rootCount;
        private boolean predicateMatched;
        private boolean closed;
        private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();

        private PredicateMajorPresenceCursor(Shape shape, RowState row, NativeLmdbQuerySource.NativeProbe probe,
                NativeLmdbQuerySource.WildcardAdjacency adjacency, int restrictedPredicateOrdinal,
                NativeLmdbQuerySource.NativeAdjacency.RootBatch roots, LmdbFusedSipFactorizedRuntime.Session memory,
                long claimedBytes) {
            this.shape = shape;
            this.row = row;
            this.probe = probe;
            this.adjacency = adjacency;
            parallelScan = new PredicateMajorParallelScan(shape, row, adjacency.predicateCount());
            entrySlots = row.slots.clone();
            this.restrictedPredicateOrdinal = restrictedPredicateOrdinal;
            this.roots = roots;
            this.memory = memory;
            this.claimedBytes = claimedBytes;
        }

        static PredicateMajorPresenceCursor open(Shape shape, RowState row, int capacity) throws IOException {
            NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
            NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
            LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
            long claimedBytes = rootBatchScratchBytes(capacity);
            boolean claimed = false;
            try {
                adjacency = probe.wildcardAdjacency(shape.bySubject);
                if (adjacency == null) {
                    probe.close();
                    return null;
                }
                // The root batch scratch memory is claimed before the cursor exists. A refusal is
                // counted and yields null after the probe and adjacency are closed.
                if (!memory.claim(claimedBytes)) {
                    MEMORY_REFUSALS.incrementAndGet();
                    adjacency.close();
                    probe.close();
                    return null;
                }
                claimed = true;
                LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
                WORKERS.incrementAndGet();
                return new PredicateMajorPresenceCursor(shape, row, probe, adjacency,
                        restrictedPredicateOrdinal(adjacency, shape.wildcard.p, row),
                        new NativeLmdbQuerySource.NativeAdjacency.RootBatch(capacity), memory, claimedBytes);
            } catch (IOException | RuntimeException | Error failure) {
                // Memory is released only if the claim succeeded. This covers failures in
                // computing the restricted ordinal or building the cursor.
                if (claimed) {
                    memory.release(claimedBytes);
                }
                if (adjacency != null) {
                    adjacency.close();
                }
                probe.close();
                throw failure;
            }
        }

        @Override
        public int fill(NativeBatch target) throws IOException {
            target.clear();
            if (closed || row.cancellation.isCancellationRequested()) {
                close();
                return 0;
            }
            restoreEntryRow();
            // A parallel round runs only between predicates, never while a key run cursor is still
            // open for the current one.
            if (keys == null) {
                parallelScan.runRound(adjacency);
            }
            int output = 0;
            while (output < target.capacity) {
                if (rootIndex == rootCount) {
                    if (!fillRoots()) {
                        close();
                        break;
                    }
                }
                // This is valid because fillRoots only returns true after a predicate has been
                // bound.
                long predicate = adjacency.predicateAt(adjacency.boundPredicateOrdinal());
                while (rootIndex < rootCount && output < target.capacity) {
                    int current = rootIndex++;
                    long root = roots.rootIds()[current];
                    long handle = roots.runHandles()[current];
                    if (!qualifies(shape, row, adjacency, root, predicate, handle, contextSpan)) {
                        continue;
                    }
                    target.copyFromRow(row.slots, output);
                    if (bind(shape.bySubject ? shape.wildcard.s : shape.wildcard.o, root, target, output)
                            && bind(shape.wildcard.p, predicate, target, output)) {
                        output++;
                        predicateMatched = true;
                    }
                }
            }
            target.finishRows(output);
            // Unlike the domain cursor, only non-empty batches are counted here.
            if (output > 0) {
                BATCHES.incrementAndGet();
            }
            return output;
        }

        private boolean fillRoots() {
            while (true) {
                if (keys != null) {
                    // Roots of the current predicate are drained first. An empty fill finishes
                    // that predicate and moves on to the next ordinal.
                    rootCount = keys.fillRoots(adjacency.boundPredicateOrdinal(), roots, false);
                    rootIndex = 0;
                    if (rootCount > 0) {
                        return true;
                    }
                    finishPredicate();
                }
                int current = nextPredicateOrdinal();
                if (current < 0) {
                    return false;
                }
                // Only known-empty predicates are skipped here. Rejected ones are still scanned,
                // because qualification is checked per root.
                if (parallelScan.knownEmpty(current)) {
                    PREDICATES_EXHAUSTED.incrementAndGet();
                    continue;
                }
                adjacency.bind(current);
                PREDICATES_TESTED.incrementAndGet();
                if (adjacency.keyCount() == 0L) {
                    PREDICATES_EXHAUSTED.incrementAndGet();
                    continue;
                }
                keys = adjacency.openKeyRunCursor();
            }
        }

        private int nextPredicateOrdinal() {
            if (restrictedPredicateOrdinal == NO_PREDICATES) {
                return NO_PREDICATES;
            }
            if (restrictedPredicateOrdinal != ALL_PREDICATES) {
                // A restricted ordinal is returned once, on the first call, and -2 afterwards. For
                // example, with ordinal 5 the calls return 5, then -2, then -2.
                return predicateOrdinal++ == 0 ? restrictedPredicateOrdinal : NO_PREDICATES;
            }
            return predicateOrdinal < adjacency.predicateCount() ? predicateOrdinal++ : NO_PREDICATES;
        }

        private void finishPredicate() {
            // The matched counter grows by one per predicate that produced at least one row, not
            // per row.
            if (predicateMatched) {
                PREDICATES_MATCHED.incrementAndGet();
            }
            predicateMatched = false;
            rootCount = rootIndex = 0;
            keys.close();
            keys = null;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // Resources are released in reverse order of use. Nested finally blocks ensure the
            // probe is closed, memory released and the row restored even if an earlier close
            // throws.
            if (keys != null) {
                keys.close();
                keys = null;
            }
            try {
                parallelScan.close();
            } finally {
                adjacency.close();
                try {
                    probe.close();
                } finally {
                    memory.release(claimedBytes);

                    restoreEntryRow();
                }
            }
        }

        private void restoreEntryRow() {
            System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
            row.recomputeBoundMask();
        }
    }
	/** Wildcard-predicate cursors opened. */
	static final AtomicLong WORKERS = new AtomicLong();
	/** Cursors not opened because the scratch memory claim was refused. */
	static final AtomicLong MEMORY_REFUSALS = new AtomicLong();

	private static final class WeightedWildcardPatternCursor implements FactorizedRowCursor {
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
		private final FactorizedRowCursor left;
		private final PatternPlan right;
		private final RowState row;
		private final boolean bySubject;
		private final boolean multiplicityOnly;
		private final boolean outer;
		private final long constraintMask;
		private final long preservedMask;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;
		private final NativeLmdbQuerySource.NodePredicates nodePredicates;
		private final NativeBatch leftBatch;
		private final long[] roots;
		private final long[] uniqueRoots;
		private final int[] inputRows;
		private final int[] groupOffsets;
		private final int[] predicateOrdinals;
		private final long[] runHandles;
		private final long[] uniqueRunHandles;
		private final long[] leftWeights;
		private final long[] neighbors;
		private final long[] contexts;
		private final long[] matched;
		private final long[] entrySlots;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private int rowCount;
		private int uniqueRootCount;
		private int predicateCount;
		private int predicateIndex;
		private boolean allPredicates;
		private boolean planeReady;
		private boolean planeMatched;
		private int lane;
		private long runOffset;
		private long runSize;
		private int copiedCount;
		private int copiedIndex;
		private int unmatchedIndex;
		private int routedLineage;
		private long multiplicity = 1L;
		private LmdbNodePredicateRoute route;
		private boolean closed;

		private WeightedWildcardPatternCursor(
				FactorizedRowCursor left,
				PatternPlan right,
				RowState row,
				boolean bySubject,
				boolean multiplicityOnly,
				boolean outer,
				long constraintMask,
				long preservedMask,
				NativeLmdbQuerySource.NativeProbe probe,
				NativeLmdbQuerySource.WildcardAdjacency adjacency,
				NativeLmdbQuerySource.NodePredicates nodePredicates,
				NativeBatch leftBatch,
				long[] roots,
				long[] uniqueRoots,
				int[] inputRows,
				int[] groupOffsets,
				int[] predicateOrdinals,
				long[] runHandles,
				long[] uniqueRunHandles,
				long[] leftWeights,
				long[] neighbors,
				long[] contexts,
				long[] matched,
				long[] entrySlots,
				LmdbFusedSipFactorizedRuntime.Session memory,
				long claimedBytes) {
			this.left = left;
			this.right = right;
			this.row = row;
			this.bySubject = bySubject;
			this.multiplicityOnly = multiplicityOnly;
			this.outer = outer;
			this.constraintMask = constraintMask;
			this.preservedMask = preservedMask;
			this.probe = probe;
			this.adjacency = adjacency;
			this.nodePredicates = nodePredicates;
			this.leftBatch = leftBatch;
			this.roots = roots;
			this.uniqueRoots = uniqueRoots;
			this.inputRows = inputRows;
			this.groupOffsets = groupOffsets;
			this.predicateOrdinals = predicateOrdinals;
			this.runHandles = runHandles;
			this.uniqueRunHandles = uniqueRunHandles;
			this.leftWeights = leftWeights;
			this.neighbors = neighbors;
			this.contexts = contexts;
			this.matched = matched;
			this.entrySlots = entrySlots;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		static WeightedWildcardPatternCursor open(
				FactorizedRowCursor left,
				PatternPlan right,
				RowState row,
				SlotPlan leftPlan,
				long liveMask,
				boolean outer,
				int capacity) throws IOException {
			// A constraint mask of -1L admits every slot, and a preserved mask of 0L preserves
			// none.
			return open(left, right, row, leftPlan, liveMask, outer, -1L, 0L, capacity);
		}

		/** Opens a non-optional cursor restricted to the given constraint mask and preserved slots. */
		static WeightedWildcardPatternCursor openLexical(
				FactorizedRowCursor left,
				PatternPlan right,
				RowState row,
				SlotPlan leftPlan,
				long liveMask,
				long constraintMask,
				long preservedMask,
				int capacity) throws IOException {
			return open(left, right, row, leftPlan, liveMask, false, constraintMask, preservedMask, capacity);
		}

		private static WeightedWildcardPatternCursor open(
				FactorizedRowCursor left,
				PatternPlan right,
				RowState row,
				SlotPlan leftPlan,
				long liveMask,
				boolean outer,
				long constraintMask,
				long preservedMask,
				int capacity) throws IOException {
			if (Shape.isWildcardPredicate(right) && right.statementOrder == null && right.range == null) {
				// A root slot must be bound for every left row, either already in the row or
				// assured by the left plan, and within the constraint mask. The subject is
				// preferred when both ends qualify.
				long available = (row.boundMask() | SlotPlan.assuredMask(leftPlan)) & constraintMask;
				boolean subjectAvailable = Shape.available(right.s, available);
				boolean objectAvailable = Shape.available(right.o, available);
				if (!subjectAvailable && !objectAvailable) {
					return null;
				}
				boolean bySubject = subjectAvailable;
				Term root = bySubject ? right.s : right.o;
				Term opposite = bySubject ? right.o : right.s;
				// A constant root has no slot, so it contributes no bit.
				long rootBit = root.hasSlot() ? 1L << root.slot : 0L;
				long predicateBit = 1L << right.p.slot;
				long payloadLive = liveMask & right.producedMask & ~preservedMask & ~(rootBit | predicateBit);
				// Only run sizes are needed when no payload slot is live and nothing can constrain
				// the opposite term or the context.
				long possibleBindings = (row.boundMask() | leftPlan.producedMask()) & constraintMask;
				boolean multiplicityOnly = payloadLive == 0L
						&& !right.namedContextScope
						&& !right.contexts.isFixed()
						&& !right.hasRepeatedSlot()
						&& !Shape.available(opposite, possibleBindings)
						&& !Shape.available(right.c, possibleBindings);
				NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
				NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
				LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
				long claimedBytes = 0L;
				try {
					adjacency = probe.wildcardAdjacency(bySubject);
					if (adjacency == null) {
						probe.close();
						return null;
					}
					NativeLmdbQuerySource.NodePredicates nodePredicates = probe.nodePredicates(bySubject);
					long requiredBytes = LmdbWildcardPredicateBatch.wildcardPatternScratchBytes(
							row.slots.length,
							capacity);
					// A refused claim closes what was opened and returns null, the same result as
					// an unsupported shape.
					if (!memory.claim(requiredBytes)) {
						LmdbWildcardPredicateBatch.MEMORY_REFUSALS.incrementAndGet();
						adjacency.close();
						probe.close();
						return null;
					}
					// This is set only after a successful claim, so the catch releases exactly
					// what was claimed.
					claimedBytes = requiredBytes;
					LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
					LmdbWildcardPredicateBatch.WORKERS.incrementAndGet();
					return new WeightedWildcardPatternCursor(
							left,
							right,
							row,
							bySubject,
							multiplicityOnly,
							outer,
							constraintMask,
							preservedMask,
							probe,
							adjacency,
							nodePredicates,
							new NativeBatch(row.slots.length, capacity),
							new long[capacity],
							new long[capacity],
							new int[capacity],
							new int[capacity + 1],
							new int[capacity],
							new long[capacity],
							new long[capacity],
							new long[capacity],
							new long[capacity],
							new long[capacity],
							new long[LmdbWildcardPredicateBatch.words(capacity)],
							row.slots.clone(),
							memory,
							claimedBytes);
				} catch (IOException | RuntimeException | Error failure) {
					if (claimedBytes > 0L) {
						memory.release(claimedBytes);
					}
					if (adjacency != null) {
						adjacency.close();
					}
					probe.close();
					throw failure;
				}
			}
			return null;
		}

		@Override
		public boolean next() throws IOException {
			while (!closed && !row.cancellation.isCancellationRequested()) {
				if (rowCount == 0 && !loadLeftBatch()) {
					return false;
				}
				if (route != null) {
					if (nextRoutedMatch()) {
						return true;
					}
				} else {
					while (predicateIndex < predicateCount) {
						if (!planeReady && !preparePlane()) {
							continue;
						}
						if (nextPlaneMatch()) {
							return true;
						}
						// A canceled plane scan is incomplete. Do not interpret its partial
						// support state as a deterministic absence and emit an optional NULL.
						if (closed || row.cancellation.isCancellationRequested()) {
							return false;
						}
						finishPlane();
					}
				}
				// Check cancellation before emitting any unmatched optional rows.
				if (row.cancellation.isCancellationRequested()) {
					close();
					return false;
				}
				if (outer) {
					while (unmatchedIndex < rowCount) {
						int physical = unmatchedIndex++;
						// The bitmap keeps one bit per physical row. Row 70 sits in word 70 >>> 6
						// = 1, bit 70 & 63 = 6. A clear bit means no plane produced a match for
						// that row, so only those rows are emitted as optional left-only rows.
						if ((matched[physical >>> 6] & (1L << (physical & 63))) == 0L) {
							emitLeft(physical);
							return true;
						}
					}
				}
				// A zero row count makes the next iteration load a fresh left batch.
				rowCount = 0;
			}
			return false;
		}

		private boolean loadLeftBatch() throws IOException {
			// Release the previous batch's route before reading new left rows.
			if (route != null) {
				route.close();
				route = null;
			}
			leftBatch.clear();
			int count = 0;
			// Each row's multiplicity is kept so that emitted rows carry the weight of their left
			// row.
			while (count < leftBatch.capacity && left.next()) {
				leftBatch.copyFromRow(row.slots, count);
				leftWeights[count] = left.multiplicity();
				count++;
			}
			if (count == 0) {
				return false;
			}
			leftBatch.finishRows(count);
			Term root = bySubject ? right.s : right.o;
			// The match bitmap belongs to one batch and is cleared before every load.
			Arrays.fill(matched, 0L);
			for (int physical = 0; physical < count; physical++) {
				long rootId = LmdbWildcardPredicateBatch.value(root, leftBatch, physical, constraintMask);
				if (rootId == -1L) {
					// The open checks promised this root would be bound, so an unbound root here
					// is an error and not a skipped row.
					throw new IllegalStateException("assured correlated wildcard root was unbound");
				}
				roots[physical] = rootId;
				inputRows[physical] = physical;
			}
			// Roots are sorted unsigned, and inputRows is permuted alongside them. From here on a
			// lane is a sorted position, and inputRows[lane] gives back the physical row in
			// leftBatch.
			LmdbWildcardPredicateBatch.sortUnsigned(roots, inputRows, 0, count - 1);
			int scheduled = LmdbWildcardPredicateBatch.prepareBoundPredicateLanes(
					adjacency,
					right.p,
					leftBatch,
					roots,
					inputRows,
					count,
					constraintMask,
					predicateOrdinals,
					groupOffsets,
					runHandles,
					uniqueRoots,
					uniqueRunHandles);
			rowCount = count;
			// prepareBoundPredicateLanes returns -1 when the batch must test every predicate
			// plane. Otherwise it returns the number of bound-predicate groups, and
			// groupOffsets[i]..groupOffsets[i + 1] holds the lanes of group i.
			allPredicates = scheduled == -1;
			if (allPredicates) {
				uniqueRootCount = LmdbWildcardPredicateBatch.groupSortedRoots(
						roots,
						count,
						uniqueRoots,
						groupOffsets);
			}
			// A node-predicate route is only tried for all-predicate batches. tryBuild may yield
			// null, and then the plane path is used instead.
			route = allPredicates && nodePredicates != null
					? LmdbNodePredicateRoute.tryBuild(
							nodePredicates,
							roots,
							count,
							adjacency.predicateCount(),
							row.cancellation)
					: null;
			predicateCount = route != null ? route.predicateCount()
					: allPredicates ? adjacency.predicateCount() : scheduled;
			predicateIndex = 0;
			planeReady = false;
			lane = 0;
			runOffset = 0L;
			runSize = 0L;
			copiedCount = 0;
			copiedIndex = 0;
			unmatchedIndex = 0;
			routedLineage = 0;
			LmdbWildcardPredicateBatch.BATCHES.incrementAndGet();
			if (outer) {
				LmdbWildcardPredicateBatch.OPTIONAL_BATCHES.incrementAndGet();
			}
			LmdbWildcardPredicateBatch.BITMAP_TILES.incrementAndGet();
			return true;
		}

		private boolean nextRoutedMatch() {
			NativeLmdbQuerySource.RunView runView = route.runView();
			while (predicateIndex < predicateCount) {
				if (row.cancellation.isCancellationRequested()) {
					return false;
				}
				if (!planeReady) {
					planeReady = true;
					planeMatched = false;
					lane = route.predicateFrom(predicateIndex);
					resetRoutedRun();
					LmdbWildcardPredicateBatch.PREDICATES_TESTED.incrementAndGet();
				}
				int groupEnd = route.predicateTo(predicateIndex);
				long predicate = route.predicateAt(predicateIndex);
				while (lane < groupEnd) {
					if (row.cancellation.isCancellationRequested()) {
						return false;
					}
					int rootOrdinal = route.rootOrdinalAt(lane);
					long root = route.rootAt(rootOrdinal);
					long handle = route.runReferenceAt(lane);
					// A runSize of zero marks an incidence that has not been started yet. Reading
					// the size also rewinds the lineage to the first input row that shares this
					// root.
					if (runSize == 0L) {
						runSize = runView.size(handle);
						routedLineage = route.lineageFrom(rootOrdinal);
					}
					int lineageEnd = route.lineageTo(rootOrdinal);
					// Each input row whose predicate is unbound or equal to this plane's predicate
					// gets one row, weighted by the run size. routedLineage is advanced before
					// returning, so the next call resumes at the following input row.
					if (multiplicityOnly) {
						while (routedLineage < lineageEnd) {
							if (row.cancellation.isCancellationRequested()) {
								return false;
							}
							int sortedInput = route.lineageAt(routedLineage++);
							int physical = inputRows[sortedInput];
							long inputPredicate = LmdbWildcardPredicateBatch.value(
									right.p,
									leftBatch,
									physical,
									constraintMask);
							if (inputPredicate == -1L || inputPredicate == predicate) {
								matched[physical >>> 6] |= 1L << (physical & 63);
								markRoutedPlaneMatched();
								emitMultiplicity(physical, predicate, runSize);
								return true;
							}
						}
						advanceRoutedIncidence();
						continue;
					}
					while (true) {
						if (row.cancellation.isCancellationRequested()) {
							return false;
						}
						if (copiedIndex < copiedCount) {
							long neighbor = neighbors[copiedIndex];
							long context = contexts[copiedIndex];
							// Every input row with this root is tested against the current
							// neighbor. Only after all of them have been tested does the loop move
							// to the next neighbor and rewind the lineage.
							while (routedLineage < lineageEnd) {
								if (row.cancellation.isCancellationRequested()) {
									return false;
								}
								int sortedInput = route.lineageAt(routedLineage++);
								int physical = inputRows[sortedInput];
								long subject = bySubject ? root : neighbor;
								long object = bySubject ? neighbor : root;
								if (LmdbWildcardPredicateBatch.matchesTerms(
										right.s,
										right.p,
										right.o,
										right.c,
										right.contexts,
										right.namedContextScope,
										subject,
										predicate,
										object,
										context,
										leftBatch,
										physical,
										constraintMask)) {
									matched[physical >>> 6] |= 1L << (physical & 63);
									markRoutedPlaneMatched();
									emit(physical, subject, predicate, object, context);
									return true;
								}
							}
							copiedIndex++;
							routedLineage = route.lineageFrom(rootOrdinal);
							continue;
						}
						if (runOffset >= runSize) {
							advanceRoutedIncidence();
							break;
						}
						// The copy is bounded by the scratch buffer. With 256 slots and a run of
						// 1000 at offset 768, 232 entries are requested.
						int requested = (int) Math.min(neighbors.length, runSize - runOffset);
						int neighborCount = contextSpan.copyAccepted(
								runView,
								handle,
								runOffset,
								runSize,
								requested,
								neighbors,
								0,
								contexts,
								0,
								right.c.isConstant() ? right.c.constant : -1L,
								right.contexts.ids,
								right.namedContextScope);
						// A canceled copy may be incomplete; never treat it as an empty run.
						if (row.cancellation.isCancellationRequested()) {
							return false;
						}
						// neighborCount counts only accepted entries, so the next offset is taken
						// from the span's end, not from runOffset + neighborCount.
						runOffset = contextSpan.end();
						copiedCount = neighborCount;
						copiedIndex = 0;
						routedLineage = route.lineageFrom(rootOrdinal);
						LmdbWildcardPredicateBatch.PAYLOAD_ROWS_DECODED.addAndGet(neighborCount);
					}
				}
				predicateIndex++;
				planeReady = false;
				resetRoutedRun();
			}
			return false;
		}

		private void markRoutedPlaneMatched() {
			if (!planeMatched) {
				planeMatched = true;
				LmdbWildcardPredicateBatch.PREDICATES_MATCHED.incrementAndGet();
			}
		}

		private void advanceRoutedIncidence() {
			lane++;
			resetRoutedRun();
		}

		private void resetRoutedRun() {
			runOffset = 0L;
			runSize = 0L;
			copiedCount = 0;
			copiedIndex = 0;
			routedLineage = 0;
		}

		private boolean preparePlane() {
			adjacency.bind(currentPredicateOrdinal());
			LmdbWildcardPredicateBatch.PREDICATES_TESTED.incrementAndGet();
			int firstLane = allPredicates ? 0 : groupOffsets[predicateIndex];
			// Lanes are sorted ascending, so firstLane holds the smallest root of this plane. If
			// the plane's largest key is below it, no lane can find a run, and the plane is
			// skipped without a lookup.
			if (adjacency.keyCount() == 0L
					|| Long.compareUnsigned(adjacency.maximumKey(), roots[firstLane]) < 0) {
				LmdbWildcardPredicateBatch.PREDICATES_EXHAUSTED.incrementAndGet();
				predicateIndex++;
				return false;
			}
			if (allPredicates) {
				// Each distinct root is looked up once. Its handle is then copied to every lane
				// that shares that root.
				adjacency.findBatch(uniqueRoots, 0, uniqueRootCount, uniqueRunHandles, 0);
				LmdbWildcardPredicateBatch.expandRunHandles(
						uniqueRunHandles,
						uniqueRootCount,
						groupOffsets,
						runHandles);
			} else {
				LmdbWildcardPredicateBatch.findBoundPredicateRuns(
						adjacency,
						roots,
						firstLane,
						groupOffsets[predicateIndex + 1],
						uniqueRoots,
						uniqueRunHandles,
						runHandles);
			}
			planeReady = true;
			planeMatched = false;
			lane = firstLane;
			runOffset = 0L;
			runSize = 0L;
			copiedCount = 0;
			copiedIndex = 0;
			return true;
		}

		private boolean nextPlaneMatch() {
			long predicate = adjacency.predicateAt(currentPredicateOrdinal());
			int endLane = allPredicates ? rowCount : groupOffsets[predicateIndex + 1];
			while (lane < endLane) {
				int physical = inputRows[lane];
				// Only all-predicate batches can hold rows whose bound predicate differs from this
				// plane. Grouped lanes already match their plane's predicate.
				long inputPredicate = allPredicates
						? LmdbWildcardPredicateBatch.value(right.p, leftBatch, physical, constraintMask)
						: -1L;
				long handle = runHandles[lane];
				// A handle that is not positive means this root has no run in the current plane.
				if (handle <= 0L
						|| inputPredicate != -1L && inputPredicate != predicate) {
					advanceLane();
					continue;
				}
				if (runSize == 0L) {
					runSize = adjacency.size(handle);
				}
				if (multiplicityOnly) {
					long statementCount = runSize;
					matched[physical >>> 6] |= 1L << (physical & 63);
					if (!planeMatched) {
						planeMatched = true;
						LmdbWildcardPredicateBatch.PREDICATES_MATCHED.incrementAndGet();
					}
					// The lane is advanced before emitting, so the next call continues with the
					// next lane rather than re-emitting this one.
					advanceLane();
					emitMultiplicity(physical, predicate, statementCount);
					return true;
				}
				while (true) {
					if (row.cancellation.isCancellationRequested()) {
						close();
						return false;
					}
					while (copiedIndex < copiedCount) {
						if (row.cancellation.isCancellationRequested()) {
							close();
							return false;
						}
						long neighbor = neighbors[copiedIndex];
						// copiedIndex is advanced before the test, so a call that returns after an
						// emit resumes at the next neighbor.
						long context = contexts[copiedIndex++];
						long subject = bySubject ? roots[lane] : neighbor;
						long object = bySubject ? neighbor : roots[lane];
						if (LmdbWildcardPredicateBatch.matchesTerms(
								right.s,
								right.p,
								right.o,
								right.c,
								right.contexts,
								right.namedContextScope,
								subject,
								predicate,
								object,
								context,
								leftBatch,
								physical,
								constraintMask)) {
							matched[physical >>> 6] |= 1L << (physical & 63);
							if (!planeMatched) {
								planeMatched = true;
								LmdbWildcardPredicateBatch.PREDICATES_MATCHED.incrementAndGet();
							}
							emit(physical, subject, predicate, object, context);
							return true;
						}
					}
					if (runOffset >= runSize) {
						advanceLane();
						break;
					}
					int requested = (int) Math.min(neighbors.length, runSize - runOffset);
					int neighborCount = contextSpan.copyAccepted(
							adjacency,
							handle,
							runOffset,
							runSize,
							requested,
							neighbors,
							0,
							contexts,
							0,
							LmdbWildcardPredicateBatch.value(right.c, leftBatch, physical, constraintMask),
							right.contexts.ids,
							right.namedContextScope);
					runOffset = contextSpan.end();
					copiedCount = neighborCount;
					copiedIndex = 0;
					LmdbWildcardPredicateBatch.PAYLOAD_ROWS_DECODED.addAndGet(neighborCount);
				}
			}
			return false;
		}

		private int currentPredicateOrdinal() {
			return allPredicates ? predicateIndex : predicateOrdinals[predicateIndex];
		}

		private void finishPlane() {
			predicateIndex++;
			planeReady = false;
			lane = 0;
			runOffset = 0L;
			runSize = 0L;
			copiedCount = 0;
			copiedIndex = 0;
		}

		private void advanceLane() {
			lane++;
			runOffset = 0L;
			runSize = 0L;
			copiedCount = 0;
			copiedIndex = 0;
		}

		private void emit(
				int physical,
				long subject,
				long predicate,
				long object,
				long context) {
			leftBatch.copyToRow(physical, row.slots);
			// matchesTerms has already accepted these values for this row, so a failed bind breaks
			// that agreement and is reported as an error.
			if (!LmdbWildcardPredicateBatch.bind(right.s, subject, row.slots, preservedMask)
					|| !LmdbWildcardPredicateBatch.bind(right.p, predicate, row.slots, preservedMask)
					|| !LmdbWildcardPredicateBatch.bind(right.o, object, row.slots, preservedMask)
					|| !LmdbWildcardPredicateBatch.bind(right.c, context, row.slots, preservedMask)) {
				throw new IllegalStateException("qualified correlated wildcard row could not be rebound");
			}
			row.recomputeBoundMask();
			multiplicity = leftWeights[physical];
		}

		private void emitLeft(int physical) {
			leftBatch.copyToRow(physical, row.slots);
			row.recomputeBoundMask();
			multiplicity = leftWeights[physical];
		}

		private void emitMultiplicity(int physical, long predicate, long statementCount) {
			leftBatch.copyToRow(physical, row.slots);
			if (!LmdbWildcardPredicateBatch.bind(right.p, predicate, row.slots, preservedMask)) {
				throw new IllegalStateException("qualified correlated wildcard predicate could not be rebound");
			}
			row.recomputeBoundMask();
			// The left row's weight is scaled by the number of statements in the run, for example
			// 3 × 4 = 12. multiplyExact throws ArithmeticException instead of wrapping on
			// overflow.
			multiplicity = Math.multiplyExact(leftWeights[physical], statementCount);
		}

		@Override
		public long multiplicity() {
			return multiplicity;
		}

		@Override
		public void close() {
			// Closing is idempotent. Each nested finally makes sure that a failure in one close
			// does not skip the later ones, the memory release, or the restore of the slots.
			if (closed) {
				return;
			}
			closed = true;
			try {
				left.close();
			} finally {
				try {
					if (route != null) {
						route.close();
						route = null;
					}
				} finally {
					try {
						adjacency.close();
					} finally {
						try {
							probe.close();
						} finally {
							memory.release(claimedBytes);
							// Restore the slots captured when the cursor was opened.
							System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
							row.recomputeBoundMask();
						}
					}
				}
			}
		}
	}
    static final AtomicLong PARALLEL_ROUNDS = new AtomicLong();
    static final AtomicLong PARALLEL_MULTIPLICITY_ROUNDS = new AtomicLong();
    static final AtomicLong PARALLEL_PAYLOAD_ROUNDS = new AtomicLong();
    static final AtomicLong HELPER_TASKS = new AtomicLong();
    static final AtomicLong COORDINATOR_CHUNKS = new AtomicLong();
    static final AtomicLong HELPER_CHUNKS = new AtomicLong();

    static final AtomicLong PARALLEL_RETRIES = new AtomicLong();

	/**
	 * Emits each distinct predicate at most once: a predicate is output on the first node batch
	 * where any node has a qualifying run, then its bit in matchedPredicates suppresses it for all
	 * later batches.
	 */
	private static final class PredicateAnyCursor implements BatchCursor {
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();

		private final Shape shape;

		private final RowState row;

		private final int capacity;

		private final NativeLmdbQuerySource.NativeProbe probe;

		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;

		private final BatchCursor seedCursor;

		private final NativeBatch seedBatch;

		private final long[] nodes;

		private final long[] runHandles;

		private final long[] matchedPredicates;

		private final LmdbFusedSipFactorizedRuntime.Session memory;

		private final long claimedBytes;

		private int nodeCount;

		private int predicateOrdinal;

		private int matchedCount;

		private ParallelPredicateTiles parallel;

		private boolean closed;

		private PredicateAnyCursor(final Shape shape, final RowState row, final int capacity,
				final NativeLmdbQuerySource.NativeProbe probe, final NativeLmdbQuerySource.WildcardAdjacency adjacency,
				final BatchCursor seedCursor, final NativeBatch seedBatch, final long[] nodes,
				final long[] runHandles, final long[] matchedPredicates,
				final LmdbFusedSipFactorizedRuntime.Session memory, final long claimedBytes) {
			this.shape = shape;
			this.row = row;
			this.capacity = capacity;
			this.probe = probe;
			this.adjacency = adjacency;
			this.seedCursor = seedCursor;
			this.seedBatch = seedBatch;
			this.nodes = nodes;
			this.runHandles = runHandles;
			this.matchedPredicates = matchedPredicates;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		/**
		 * Returns null, with the probe and adjacency already closed, when no wildcard adjacency is
		 * available or the memory claim is refused. On any thrown failure, everything acquired so
		 * far is released in reverse order before rethrowing.
		 */
		static PredicateAnyCursor open(final Shape shape, final RowState row, final int capacity) throws IOException {
			final NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
			NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
			BatchCursor seedCursor = null;
			final LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = 0L;
			try {
				adjacency = probe.wildcardAdjacency(shape.bySubject);
				if (adjacency == null) {
					probe.close();
					return null;
				}
				// One 64-bit word per predicate bit, so the matched bitmap grows with the
				// predicate count and not with the batch capacity.
				final int predicateWords = LmdbWildcardPredicateBatch.words(adjacency.predicateCount());
				claimedBytes = LmdbWildcardPredicateBatch.scratchBytes(row.slots.length, capacity, predicateWords);
				if (!memory.claim(claimedBytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					adjacency.close();
					probe.close();
					return null;
				}
				seedCursor = LmdbWildcardPredicateBatch.openPrefix(shape, row, capacity);
				final PredicateAnyCursor cursor = new PredicateAnyCursor(shape, row, capacity, probe, adjacency,
						seedCursor, new NativeBatch(row.slots.length, capacity), new long[capacity],
						new long[capacity], new long[predicateWords], memory, claimedBytes);
				LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				WORKERS.incrementAndGet();
				return cursor;
			} catch (IOException | RuntimeException | Error failure) {
				if (seedCursor != null) {
					seedCursor.close();
				}
				if (claimedBytes > 0L) {
					memory.release(claimedBytes);
				}
				if (adjacency != null) {
					adjacency.close();
				}
				probe.close();
				throw failure;
			}
		}

		@Override
		public int fill(final NativeBatch target) throws IOException {
			target.clear();
			if (closed || row.cancellation.isCancellationRequested()) {
				close();
				return 0;
			}
			int outputRows = 0;
			while (outputRows < target.capacity && !closed) {
				// Once every predicate has been emitted, no later node batch can add output, so
				// the seed cursor is not drained.
				if (matchedCount == adjacency.predicateCount()) {
					close();
					break;
				}
				// A new node batch is loaded when none is held or the previous one has been tested
				// against every predicate. Ordinals restart at zero because predicates already
				// emitted are skipped through the bitmap.
				if (nodeCount == 0 || predicateOrdinal >= adjacency.predicateCount()) {
					if (!loadNodes()) {
						close();
						break;
					}
					predicateOrdinal = 0;
				}
				while (predicateOrdinal < adjacency.predicateCount() && outputRows < target.capacity) {
					if (row.cancellation.isCancellationRequested()) {
						target.clear();
						close();
						return 0;
					}
					// A negative result means the parallel path declined this step and the
					// predicate is tested sequentially below.
					final int parallelRows = fillParallel(target, outputRows, target.capacity - outputRows);
					if (parallelRows >= 0) {
						outputRows += parallelRows;
						continue;
					}
					final int currentPredicate = predicateOrdinal++;
					if (matched(currentPredicate)) {
						continue;
					}
					adjacency.bind(currentPredicate);
					PREDICATES_TESTED.incrementAndGet();
					// nodes is sorted unsigned, so nodes[0] is the smallest. If the predicate's
					// largest key is below it, no node in this batch can have a run.
					if (adjacency.keyCount() == 0L || Long.compareUnsigned(adjacency.maximumKey(), nodes[0]) < 0) {
						PREDICATES_EXHAUSTED.incrementAndGet();
						continue;
					}
					final long predicate = adjacency.predicateAt(currentPredicate);
					if (!anyQualifyingRun(predicate)) {
						continue;
					}
					markMatched(currentPredicate);
					PREDICATES_MATCHED.incrementAndGet();
					target.copyFromRow(row.slots, outputRows);
					target.set(shape.predicateSlot, outputRows, predicate);
					outputRows++;
				}
				if (predicateOrdinal >= adjacency.predicateCount()) {
					nodeCount = 0;
				}
			}
			target.finishRows(outputRows);
			return outputRows;
		}

		/**
		 * The tile is capped at availableRows because each predicate yields at most one row, so
		 * every match fits in the target. Requiring at least workerCount predicates keeps every
		 * worker busy. The whole tile is consumed even when some predicates were already matched;
		 * those are filtered out below.
		 */
		private int fillParallel(final NativeBatch target, final int outputOffset, final int availableRows)
				throws IOException {
			admitParallel();
			if (parallel == null || availableRows < parallel.workerCount()) {
				return -1;
			}
			final int predicates = Math.min(Math.min(parallel.tileWidth(), availableRows),
					adjacency.predicateCount() - predicateOrdinal);
			if (predicates < parallel.workerCount()) {
				return -1;
			}
			final int matches = parallel.findAny(predicateOrdinal, predicates, nodes, nodeCount, matchedPredicates);
			predicateOrdinal += predicates;
			int output = 0;
			for (int i = 0; i < matches; i++) {
				final int matchedPredicate = parallel.matchedPredicate(i);
				if (matched(matchedPredicate)) {
					continue;
				}
				markMatched(matchedPredicate);
				target.copyFromRow(row.slots, outputOffset + output);
				target.set(shape.predicateSlot, outputOffset + output, adjacency.predicateAt(matchedPredicate));
				output++;
			}
			BITMAP_TILES.incrementAndGet();
			return output;
		}

		/**
		 * A parallel runner that closed itself is dropped and admission is tried again. Below two
		 * rows of capacity, or when nodeCount times candidatePredicates is under the minimum work
		 * estimate, the sequential path is kept. For example, 500 nodes and 64 predicates give an
		 * estimate of 32000.
		 */
		private void admitParallel() throws IOException {
			if (parallel != null) {
				if (!parallel.closed) {
					return;
				}
				parallel = null;
				PARALLEL_RETRIES.incrementAndGet();
			}
			if (capacity < 2) {
				return;
			}
			final int candidatePredicates = Math.min(capacity, adjacency.predicateCount());
			final double estimatedWork = (double) nodeCount * candidatePredicates;
			if (!(estimatedWork >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
				return;
			}
			parallel = ParallelPredicateTiles.tryOpen(shape, row, capacity, LmdbWildcardPredicateBatch.words(capacity),
					candidatePredicates, adjacency.predicateCount(), nodeCount);
		}

		/**
		 * Seed batches whose rows all have an unbound node (-1) are skipped until one supplies a
		 * node or the seed is exhausted. The nodes are then sorted unsigned and deduplicated in
		 * place. For example, 7, 3, 7 becomes 3, 7 with one lane pruned.
		 */
		private boolean loadNodes() throws IOException {
			int count;
			do {
				final int rows = row.fill(seedCursor, seedBatch);
				if (rows == 0) {
					return false;
				}
				count = 0;
				for (int selected = 0; selected < seedBatch.selectedCount; selected++) {
					final Term root = shape.bySubject ? shape.wildcard.s : shape.wildcard.o;
					final long node = root.isConstant() ? root.constant
							: seedBatch.get(shape.nodeSlot, seedBatch.selection[selected]);
					if (node != -1L) {
						nodes[count++] = node;
					}
				}
			} while (count == 0);
			LmdbWildcardPredicateBatch.sortUnsigned(nodes, 0, count - 1);
			int unique = 1;
			for (int i = 1; i < count; i++) {
				if (nodes[i] != nodes[unique - 1]) {
					nodes[unique++] = nodes[i];
				}
			}
			NODE_LANES_PRUNED.addAndGet(count - unique);
			nodeCount = unique;
			BATCHES.incrementAndGet();
			BITMAP_TILES.incrementAndGet();
			return true;
		}

		/**
		 * Without run inspection, the existence of any run is enough. Otherwise, a run only counts
		 * if runMatches accepts it. A handle of zero or less means the node has no run for the
		 * bound predicate.
		 */
		private boolean anyQualifyingRun(final long predicate) {
			final boolean inspect = LmdbWildcardPredicateBatch.requiresRunInspection(shape.wildcard, row);
			if (!inspect) {
				return adjacency.anyBatch(nodes, 0, nodeCount, runHandles, 0) >= 0;
			}
			adjacency.findBatch(nodes, 0, nodeCount, runHandles, 0);
			for (int lane = 0; lane < nodeCount; lane++) {
				final long handle = runHandles[lane];
				if (handle <= 0L) {
					continue;
				}
				if (!inspect || runMatches(nodes[lane], predicate, handle)) {
					return true;
				}
			}
			return false;
		}

		private boolean runMatches(final long root, final long predicate, final long handle) {
			return LmdbWildcardPredicateBatch.qualifies(shape, row, adjacency, root, predicate, handle, contextSpan);
		}

		/**
		 * Bit (predicate & 63) of word (predicate >>> 6). For example, predicate 70 is bit 6 of
		 * word 1.
		 */
		private boolean matched(final int predicate) {
			return (matchedPredicates[predicate >>> 6] & (1L << (predicate & 63))) != 0L;
		}

		private void markMatched(final int predicate) {
			matchedPredicates[predicate >>> 6] |= 1L << (predicate & 63);
			matchedCount++;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				try {
					if (parallel != null) {
						parallel.close();
					}
				} finally {
					try {
						seedCursor.close();
					} finally {
						try {
							adjacency.close();
						} finally {
							try {
								probe.close();
							} finally {
								memory.release(claimedBytes);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Expands each prefix row into one output row per accepted neighbor in the runs of its root.
	 * Each output row carries the prefix row's weight in weights, indexed by output row.
	 */
	private static final class PayloadCursor implements WeightedBatchCursor {
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();

		private final Shape shape;

		private final RowState row;

		private final NativeLmdbQuerySource.NativeProbe probe;

		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;

		private final NativeLmdbQuerySource.NodePredicates nodePredicates;

		private final NativeLmdbQuerySource.NodePredicates oppositeNodePredicates;

		private final BatchCursor prefixCursor;

		private final NativeBatch prefixBatch;

		private final long[] roots;

		private final long[] uniqueRoots;

		private final int[] inputRows;

		/**
		 * Sized capacity + 1 so that groupOffsets[i + 1] is always the end of group i.
		 */
		private final int[] groupOffsets;

		private final int[] predicateOrdinals;

		private final long[] runHandles;

		private final long[] uniqueRunHandles;

		private final long[] neighbors;

		private final long[] contexts;

		private final long[] weights;

		private final LmdbFusedSipFactorizedRuntime.Session memory;

		private final long claimedBytes;

		private int rootCount;

		private int uniqueRootCount;

		private int predicateCount;

		private int predicateIndex;

		private boolean allPredicates;

		private LmdbNodePredicateRoute route;

		private LmdbNodePredicateRoute oppositeRoute;

		private int rootLane;

		private long runOffset;

		private int routedCopiedCount;

		private int routedCopiedIndex;

		private int routedLineage = -1;

		private boolean routedGroupReady;

		private boolean routedGroupMatched;

		private ParallelPredicateTiles parallel;

		private int parallelTileStart = -1;

		private int parallelTilePredicates;

		private long parallelGeneration;

		private long parallelTileGeneration;

		private boolean parallelPageReady;

		private boolean parallelPageComplete;

		private int parallelWorker;

		private int parallelWorkerRow;

		private boolean closed;

		/**
		 * Emits payload rows predicate by predicate along the route, decoding each root's run in chunks and joining
		 * every decoded neighbor with all sorted inputs that share the root. Returns 0 after closing when cancelled.
		 */
		private int fillRoutedPayload(NativeBatch target, int outputRows) {
			NativeLmdbQuerySource.RunView runView = route.runView();
			while (outputRows < target.capacity && predicateIndex < predicateCount) {
				// On cancellation the partly filled target is cleared and the cursor closed, so
				// the caller sees 0 rows rather than a partial batch.
				if (row.cancellation.isCancellationRequested()) {
					target.clear();
					close();
					return 0;
				}
				if (!routedGroupReady) {
					long candidatePredicate = route.predicateAt(predicateIndex);
					// If the opposite route lacks this predicate, no input could pass the contains
					// check below, so the whole predicate group is skipped.
					if (oppositeRoute != null && !oppositeRoute.containsPredicate(candidatePredicate)) {
						predicateIndex++;
						continue;
					}
					rootLane = route.predicateFrom(predicateIndex);
					routedGroupReady = true;
					routedGroupMatched = false;
					PREDICATES_TESTED.incrementAndGet();
				}
				int groupEnd = route.predicateTo(predicateIndex);
				long predicate = route.predicateAt(predicateIndex);
				while (rootLane < groupEnd && outputRows < target.capacity) {
					if (row.cancellation.isCancellationRequested()) {
						target.clear();
						close();
						return 0;
					}
					int rootOrdinal = route.rootOrdinalAt(rootLane);
					long root = route.rootAt(rootOrdinal);
					long handle = route.runReferenceAt(rootLane);
					long runSize = runView.size(handle);
					// The decoded buffer is used up: decode the next chunk of this run, or move to
					// the next root lane once the run is exhausted.
					if (routedCopiedIndex == routedCopiedCount) {
						if (runOffset == runSize) {
							advanceRoutedIncidence();
							continue;
						}
						// Chunks are capped by the neighbor buffer; for example, a run of 10,000
						// with a 1,024-slot buffer is read in 10 chunks.
						int requested = (int) Math.min(neighbors.length, runSize - runOffset);
						int neighborCount = contextSpan.copyAccepted(runView, handle, runOffset, runSize, requested,
								neighbors, 0, contexts, 0,
								shape.wildcard.c.isConstant() ? shape.wildcard.c.constant : -1L,
								shape.wildcard.contexts.ids, shape.wildcard.namedContextScope);
						if (row.cancellation.isCancellationRequested()) {
							target.clear();
							close();
							return 0;
						}
						// Advance by the span actually scanned, not by the accepted count, since
						// copyAccepted can skip entries whose context is rejected.
						runOffset = contextSpan.end();
						// Every entry in this chunk was rejected but the offset has moved, so the
						// loop decodes the next chunk of the same run.
						if (neighborCount == 0) {
							continue;
						}
						routedCopiedCount = neighborCount;
						routedCopiedIndex = 0;
						// Start this root's lineage over, so every decoded neighbor is joined with
						// all sorted inputs that share the root.
						routedLineage = route.lineageFrom(rootOrdinal);
						PAYLOAD_ROWS_DECODED.addAndGet(neighborCount);
					}
					long neighbor = neighbors[routedCopiedIndex];
					long context = contexts[routedCopiedIndex];
					int lineageEnd = route.lineageTo(rootOrdinal);
					// The lineage position is kept in a field, so a full target resumes at the
					// same input and neighbor on the next call.
					while (routedLineage < lineageEnd && outputRows < target.capacity) {
						if (row.cancellation.isCancellationRequested()) {
							target.clear();
							close();
							return 0;
						}
						int sortedInput = route.lineageAt(routedLineage++);
						int physicalInput = inputRows[sortedInput];
						Term oppositeTerm = shape.bySubject ? shape.wildcard.o : shape.wildcard.s;
						long opposite = value(oppositeTerm, prefixBatch, physicalInput);
						if (oppositeRoute != null && !oppositeRoute.contains(predicate, opposite)) {
							continue;
						}
						long subject = shape.bySubject ? root : neighbor;
						long object = shape.bySubject ? neighbor : root;
						if (matchesTerms(shape.wildcard, subject, predicate, object, context, prefixBatch,
								physicalInput)) {
							copyInput(prefixBatch, physicalInput, target, outputRows);
							if (bind(shape.wildcard, subject, predicate, object, context, target, outputRows)) {
								weights[outputRows] = prefixCursor instanceof WeightedBatchCursor weighted
										? weighted.weight(physicalInput)
										: 1L;
								outputRows++;
								routedGroupMatched = true;
							}
						}
					}
					// Step to the next neighbor only after all inputs of the lineage were tried;
					// otherwise the same neighbor resumes next time.
					if (routedLineage == lineageEnd) {
						routedCopiedIndex++;
						routedLineage = route.lineageFrom(rootOrdinal);
					}
				}
				// A predicate counts as done, and as matched if any row bound, only after all of
				// its root lanes are consumed.
				if (rootLane == groupEnd) {
					if (routedGroupMatched) {
						PREDICATES_MATCHED.incrementAndGet();
					}
					predicateIndex++;
					routedGroupReady = false;
					routedGroupMatched = false;
				}
			}
			// With every predicate consumed, the routes are released and the per-batch state is
			// reset so the next prefix batch can load.
			if (predicateIndex == predicateCount) {
				finishPrefixBatch();
			}
			return outputRows;
		}

		private void advanceRoutedIncidence() {
			rootLane++;
			runOffset = 0L;
			routedCopiedCount = 0;
			routedCopiedIndex = 0;
			routedLineage = -1;
		}

		private int currentPredicateOrdinal() {
			return allPredicates ? predicateIndex : predicateOrdinals[predicateIndex];
		}

		private int fillParallelPayload(NativeBatch target, int outputRows) throws IOException {
			while (outputRows < target.capacity && rootCount > 0) {
				if (row.cancellation.isCancellationRequested()) {
					// Here cancellation returns -1 and leaves closing and clearing to the caller.
					return -1;
				}
				if (!parallelPageReady) {
					if (parallelTileStart < 0) {
						if (predicateIndex == predicateCount) {
							finishPrefixBatch();
							return outputRows;
						}
						parallelTileStart = predicateIndex;
						// The tile is clamped to the predicates left; for example, tile width 64
						// with 100 predicates gives a second tile of 36 starting at 64.
						parallelTilePredicates = Math.min(parallel.tileWidth(), predicateCount - predicateIndex);
						// Each new tile gets a fresh generation. Further pages of the same tile
						// reuse it.
						parallelTileGeneration = ++parallelGeneration;
						BITMAP_TILES.incrementAndGet();
					}
					// A tile can need several pages. It is asked again with the same start and
					// generation until payloadComplete reports true.
					parallel.findPayloadPage(parallelTileStart, parallelTilePredicates, uniqueRoots, uniqueRootCount,
							groupOffsets, inputRows, rootCount, prefixBatch, parallelTileGeneration);
					if (row.cancellation.isCancellationRequested()) {
						return -1;
					}
					parallelPageComplete = parallel.payloadComplete();
					parallelWorker = 0;
					parallelWorkerRow = 0;
					parallelPageReady = true;
				}
				while (parallelWorker < parallel.payloadWorkerCount() && outputRows < target.capacity) {
					int workerRows = parallel.payloadRowCount(parallelWorker);
					while (parallelWorkerRow < workerRows && outputRows < target.capacity) {
						int physicalInput = parallel.payloadInputRow(parallelWorker, parallelWorkerRow);
						long neighbor = parallel.payloadNeighbor(parallelWorker, parallelWorkerRow);
						long predicate = parallel.payloadPredicate(parallelWorker, parallelWorkerRow);
						long context = parallel.payloadContext(parallelWorker, parallelWorkerRow++);
						Term rootTerm = shape.bySubject ? shape.wildcard.s : shape.wildcard.o;
						long root = value(rootTerm, prefixBatch, physicalInput);
						long subject = shape.bySubject ? root : neighbor;
						long object = shape.bySubject ? neighbor : root;
						copyInput(prefixBatch, physicalInput, target, outputRows);
						if (bind(shape.wildcard, subject, predicate, object, context, target, outputRows)) {
							weights[outputRows] = prefixCursor instanceof WeightedBatchCursor weighted
									? weighted.weight(physicalInput)
									: 1L;
							outputRows++;
						}
					}
					if (parallelWorkerRow == workerRows) {
						parallelWorker++;
						parallelWorkerRow = 0;
					}
				}
				if (parallelWorker == parallel.payloadWorkerCount()) {
					parallelPageReady = false;
					// predicateIndex moves past the tile only when its last page has been drained.
					// An incomplete tile gets another page on the next pass.
					if (parallelPageComplete) {
						predicateIndex = parallelTileStart + parallelTilePredicates;
						parallelTileStart = -1;
						parallelTilePredicates = 0;
					}
				}
			}
			return outputRows;
		}

		private void admitParallel() throws IOException {
			// Parallel tiles are used only when no node predicate route was built.
			if (route != null) {
				return;
			}
			if (parallel != null) {
				if (!parallel.closed) {
					return;
				}
				// A closed tile runner is dropped and retried only between pages. A page still
				// being drained is kept so its rows are not lost.
				if (!parallelPageReady) {
					parallel = null;
					PARALLEL_RETRIES.incrementAndGet();
				} else {
					return;
				}
			}
			// Parallel needs the unrestricted all-predicates case, at least one root, and at least
			// two predicates.
			if (!allPredicates || uniqueRootCount < 1 || predicateCount < 2) {
				return;
			}
			// Work is estimated from the roots of the current prefix batch and the predicate tile width.
			int requestedWidth = Math.min(prefixBatch.capacity, predicateCount);
			// Double arithmetic keeps the product from overflowing int.
			double estimatedWork = (double) rootCount * (double) requestedWidth;
			if (estimatedWork >= LmdbNativeParallelPipelines.minimumWorkEstimate()) {
				parallel = ParallelPredicateTiles.tryOpenPayload(shape, row, prefixBatch.capacity,
						requestedWidth, adjacency.predicateCount(), rootCount);
			}
		}

		private void finishPrefixBatch() {
			if (route != null) {
				route.close();
				route = null;
			}
			if (oppositeRoute != null) {
				oppositeRoute.close();
				oppositeRoute = null;
			}
			rootCount = 0;
			predicateCount = 0;
			predicateIndex = 0;
			rootLane = 0;
			runOffset = 0L;
			routedCopiedCount = 0;
			routedCopiedIndex = 0;
			routedLineage = -1;
			routedGroupReady = false;
			routedGroupMatched = false;
			parallelTileStart = -1;
			parallelTilePredicates = 0;
			parallelPageReady = false;
			parallelPageComplete = false;
			parallelWorker = 0;
			parallelWorkerRow = 0;
		}

		private boolean loadPrefixBatch() throws IOException {
			while (true) {
				if (row.fill(prefixCursor, prefixBatch) == 0) {
					return false;
				}
				Term rootTerm = shape.bySubject ? shape.wildcard.s : shape.wildcard.o;
				int count = 0;
				for (int selected = 0; selected < prefixBatch.selectedCount; selected++) {
					int physical = prefixBatch.selection[selected];
					long root = value(rootTerm, prefixBatch, physical);
					// -1L marks an unbound root. Such inputs cannot be expanded and are dropped
					// from this batch.
					if (root != -1L) {
						roots[count] = root;
						inputRows[count++] = physical;
					}
				}
				// No input in this batch has a bound root, so pull the next prefix batch.
				if (count == 0) {
					continue;
				}
				// roots and inputRows are sorted together, so inputRows[i] stays the physical row
				// of roots[i].
				sortUnsigned(roots, inputRows, 0, count - 1);
				int scheduled = prepareBoundPredicateLanes(adjacency, shape.wildcard.p, prefixBatch, roots, inputRows,
						count, -1L, predicateOrdinals, groupOffsets, runHandles, uniqueRoots, uniqueRunHandles);
				// 0 means no predicate was scheduled for this batch. -1 means all predicates
				// apply, and any other value is the count of bound predicate ordinals.
				if (scheduled == 0) {
					continue;
				}
				rootCount = count;
				allPredicates = scheduled == -1;
				if (allPredicates) {
					uniqueRootCount = groupSortedRoots(roots, count, uniqueRoots, groupOffsets);
				}
				route = allPredicates && nodePredicates != null
						? LmdbNodePredicateRoute.tryBuild(nodePredicates, roots, count, adjacency.predicateCount(),
								row.cancellation)
						: null;
				// The opposite-endpoint filter is only built alongside a route. Without a route,
				// no opposite filtering happens.
				oppositeRoute = route == null ? null : buildOppositeRoute(count);
				predicateCount = route == null
						? (allPredicates ? adjacency.predicateCount() : scheduled)
						: route.predicateCount();
				predicateIndex = 0;
				rootLane = 0;
				runOffset = 0L;
				parallelTileStart = -1;
				parallelTilePredicates = 0;
				parallelPageReady = false;
				parallelPageComplete = false;
				parallelWorker = 0;
				parallelWorkerRow = 0;
				BATCHES.incrementAndGet();
				// Loading a batch counts as one bitmap tile on top of those counted per parallel
				// tile.
				BITMAP_TILES.incrementAndGet();
				return true;
			}
		}

		/**
		 * Builds a route over the sorted opposite endpoints of the current inputs, using uniqueRoots as scratch.
		 * Returns null when there are no opposite node predicates or an opposite endpoint is unbound.
		 */
		private LmdbNodePredicateRoute buildOppositeRoute(int count) {
			if (oppositeNodePredicates == null) {
				return null;
			}
			Term opposite = shape.bySubject ? shape.wildcard.o : shape.wildcard.s;
			for (int sortedInput = 0; sortedInput < count; sortedInput++) {
				int physicalInput = inputRows[sortedInput];
				long oppositeRoot = value(opposite, prefixBatch, physicalInput);
				// A single unbound opposite endpoint disables the opposite filter for the whole
				// batch, since not every input could be checked.
				if (oppositeRoot == -1L) {
					return null;
				}
				// Overwriting uniqueRoots is harmless here: the routed path never reads it, and
				// parallel tiles are not admitted while a route exists.
				uniqueRoots[sortedInput] = oppositeRoot;
			}
			sortUnsigned(uniqueRoots, 0, count - 1);
			return LmdbNodePredicateRoute.tryBuild(oppositeNodePredicates, uniqueRoots, count,
					adjacency.predicateCount(), row.cancellation);
		}

		@Override
		public void close() {
			// Close runs once. The nested finally blocks close each resource and release the
			// memory claim even if an earlier close throws.
			if (!closed) {
				closed = true;
				try {
					if (route != null) {
						route.close();
						route = null;
					}
					if (oppositeRoute != null) {
						oppositeRoute.close();
						oppositeRoute = null;
					}
					if (parallel != null) {
						parallel.close();
					}
				} finally {
					try {
						prefixCursor.close();
					} finally {
						try {
							adjacency.close();
						} finally {
							try {
								probe.close();
							} finally {
								memory.release(claimedBytes);
							}
						}
					}
				}
			}
		}

		private PayloadCursor(final Shape shape, final RowState row, final NativeLmdbQuerySource.NativeProbe probe,
				final NativeLmdbQuerySource.WildcardAdjacency adjacency,
				final NativeLmdbQuerySource.NodePredicates nodePredicates,
				final NativeLmdbQuerySource.NodePredicates oppositeNodePredicates, final BatchCursor prefixCursor,
				final NativeBatch prefixBatch, final long[] roots, final long[] uniqueRoots, final int[] inputRows,
				final int[] groupOffsets, final int[] predicateOrdinals, final long[] runHandles,
				final long[] uniqueRunHandles, final long[] neighbors, final long[] contexts, final long[] weights,
				final LmdbFusedSipFactorizedRuntime.Session memory, final long claimedBytes) {
			this.shape = shape;
			this.row = row;
			this.probe = probe;
			this.adjacency = adjacency;
			this.nodePredicates = nodePredicates;
			this.oppositeNodePredicates = oppositeNodePredicates;
			this.prefixCursor = prefixCursor;
			this.prefixBatch = prefixBatch;
			this.roots = roots;
			this.uniqueRoots = uniqueRoots;
			this.inputRows = inputRows;
			this.groupOffsets = groupOffsets;
			this.predicateOrdinals = predicateOrdinals;
			this.runHandles = runHandles;
			this.uniqueRunHandles = uniqueRunHandles;
			this.neighbors = neighbors;
			this.contexts = contexts;
			this.weights = weights;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		static PayloadCursor open(final Shape shape, final RowState row, final int capacity) throws IOException {
			final NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
			NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
			BatchCursor prefixCursor = null;
			final LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = 0L;
			try {
				adjacency = probe.wildcardAdjacency(shape.bySubject);
				if (adjacency == null) {
					probe.close();
					return null;
				}
				final NativeLmdbQuerySource.NodePredicates nodePredicates = probe.nodePredicates(shape.bySubject);
				final NativeLmdbQuerySource.NodePredicates oppositeNodePredicates = probe.nodePredicates(!shape.bySubject);
				claimedBytes = LmdbWildcardPredicateBatch.payloadScratchBytes(row.slots.length, capacity);
				if (!memory.claim(claimedBytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					adjacency.close();
					probe.close();
					return null;
				}
				prefixCursor = LmdbWildcardPredicateBatch.openPrefix(shape, row, capacity);
				final PayloadCursor cursor = new PayloadCursor(shape, row, probe, adjacency, nodePredicates,
						oppositeNodePredicates, prefixCursor, new NativeBatch(row.slots.length, capacity),
						new long[capacity], new long[capacity], new int[capacity], new int[capacity + 1],
						new int[capacity], new long[capacity], new long[capacity], new long[capacity], new long[capacity],
						new long[capacity], memory, claimedBytes);
				LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				WORKERS.incrementAndGet();
				return cursor;
			} catch (IOException | RuntimeException | Error failure) {
				if (prefixCursor != null) {
					prefixCursor.close();
				}
				if (claimedBytes > 0L) {
					memory.release(claimedBytes);
				}
				if (adjacency != null) {
					adjacency.close();
				}
				probe.close();
				throw failure;
			}
		}

		@Override
		public int fill(final NativeBatch target) throws IOException {
			target.clear();
			if (closed || row.cancellation.isCancellationRequested()) {
				close();
				return 0;
			}
			int outputRows = 0;
			while (outputRows < target.capacity) {
				if (rootCount == 0 && !loadPrefixBatch()) {
					close();
					break;
				}
				if (route != null) {
					outputRows = fillRoutedPayload(target, outputRows);
					continue;
				}
				admitParallel();
				// The parallel path is used only when every predicate is enumerated. A negative
				// result aborts the whole fill and closes the cursor, the same as cancellation.
				if (parallel != null && allPredicates) {
					final int parallelOutput = fillParallelPayload(target, outputRows);
					if (parallelOutput < 0) {
						target.clear();
						close();
						return 0;
					}
					outputRows = parallelOutput;
					if (outputRows == target.capacity) {
						break;
					}
					continue;
				}
				while (predicateIndex < predicateCount && outputRows < target.capacity) {
					if (row.cancellation.isCancellationRequested()) {
						target.clear();
						close();
						return 0;
					}
					final int predicateOrdinal = currentPredicateOrdinal();
					final int firstLane = allPredicates ? 0 : groupOffsets[predicateIndex];
					final int endLane = allPredicates ? rootCount : groupOffsets[predicateIndex + 1];
					// A lane and offset both at zero mark the start of a predicate, so bind and
					// run lookup happen once per predicate, not when resuming a partly emitted run
					// in a later fill.
					if (rootLane == 0 && runOffset == 0L) {
						adjacency.bind(predicateOrdinal);
						PREDICATES_TESTED.incrementAndGet();
						if (adjacency.keyCount() == 0L) {
							PREDICATES_EXHAUSTED.incrementAndGet();
							predicateIndex++;
							continue;
						}
						// Runs are looked up once per distinct root and then expanded to a handle
						// for every input lane.
						if (allPredicates) {
							adjacency.findBatch(uniqueRoots, 0, uniqueRootCount, uniqueRunHandles, 0);
							LmdbWildcardPredicateBatch.expandRunHandles(uniqueRunHandles, uniqueRootCount,
									groupOffsets, runHandles);
						} else {
							LmdbWildcardPredicateBatch.findBoundPredicateRuns(adjacency, roots, firstLane, endLane,
									uniqueRoots, uniqueRunHandles, runHandles);
						}
						rootLane = firstLane;
					}
					final long predicate = adjacency.predicateAt(predicateOrdinal);
					while (rootLane < endLane && outputRows < target.capacity) {
						final int physicalInput = inputRows[rootLane];
						final long inputPredicate = allPredicates
								? LmdbWildcardPredicateBatch.value(shape.wildcard.p, prefixBatch, physicalInput)
								: -1L;
						final long handle = runHandles[rootLane];
						// A lane is skipped when its root has no run for this predicate, or when
						// its input row already binds a different predicate. -1 means unbound.
						if (handle <= 0L || (inputPredicate != -1L && inputPredicate != predicate)) {
							rootLane++;
							runOffset = 0L;
							continue;
						}
						final long runSize = adjacency.size(handle);
						while (runOffset < runSize && outputRows < target.capacity) {
							if (row.cancellation.isCancellationRequested()) {
								target.clear();
								close();
								return 0;
							}
							// Bounded by the rows left in the target, so the int cast cannot
							// overflow. For example, with capacity 256, 200 rows filled and 1000
							// entries left, 56 are requested.
							final int requested = (int) Math.min((long) target.capacity - outputRows, runSize - runOffset);
							final int neighborCount = contextSpan.copyAccepted(adjacency, handle, runOffset, runSize,
									requested, neighbors, 0, contexts, 0,
									LmdbWildcardPredicateBatch.value(shape.wildcard.c, prefixBatch, physicalInput),
									shape.wildcard.contexts.ids, shape.wildcard.namedContextScope);
							// Resume from the span end rather than adding neighborCount, because
							// entries rejected by the context filter are consumed without being
							// returned.
							runOffset = contextSpan.end();
							PAYLOAD_ROWS_DECODED.addAndGet(neighborCount);
							for (int copied = 0; copied < neighborCount; copied++) {
								if (row.cancellation.isCancellationRequested()) {
									target.clear();
									close();
									return 0;
								}
								final long neighbor = neighbors[copied];
								final long context = contexts[copied];
								final long subject = shape.bySubject ? roots[rootLane] : neighbor;
								final long object = shape.bySubject ? neighbor : roots[rootLane];
								if (!LmdbWildcardPredicateBatch.matchesTerms(shape.wildcard, subject, predicate, object,
										context, prefixBatch, physicalInput)) {
									continue;
								}
								LmdbWildcardPredicateBatch.copyInput(prefixBatch, physicalInput, target, outputRows);
								// When binding fails, outputRows is not advanced, so the copied
								// input is overwritten by the next candidate.
								if (!LmdbWildcardPredicateBatch.bind(shape.wildcard, subject, predicate, object, context,
										target, outputRows)) {
									continue;
								}
								weights[outputRows] = prefixCursor instanceof WeightedBatchCursor weighted
										? weighted.weight(physicalInput) : 1L;
								outputRows++;
							}
						}
						// The run is advanced past only when it is fully consumed. Otherwise the
						// cursor keeps its lane and offset, and the next fill resumes mid-run.
						if (runOffset == runSize) {
							rootLane++;
							runOffset = 0L;
						}
					}
					if (rootLane == endLane) {
						predicateIndex++;
						rootLane = 0;
						runOffset = 0L;
					}
				}
				// Only after every predicate has been handled for this prefix batch is it
				// released, so the next iteration loads a fresh one.
				if (predicateIndex == predicateCount) {
					finishPrefixBatch();
				}
			}
			target.finishRows(outputRows);
			return outputRows;
		}

		@Override
		public long weight(final int physicalRow) {
			return weights[physicalRow];
		}
	}

	/**
	 * Folds input rows with equal values in the live slots into one row per key, weighted by the summed input
	 * weights. Its memory claim is released exactly once on close.
	 */
	private static final class FactorizingBatchCursor implements WeightedBatchCursor {
		private final BatchCursor upstream;
		private final NativeBatch input;
		private final int[] liveSlots;
		private final int[] order;
		private final long[] weights;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private boolean closed;

		private FactorizingBatchCursor(BatchCursor upstream, NativeBatch input, int[] liveSlots, int[] order,
				long[] weights, LmdbFusedSipFactorizedRuntime.Session memory, long claimedBytes) {
			this.upstream = upstream;
			this.input = input;
			this.liveSlots = liveSlots;
			this.order = order;
			this.weights = weights;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		static FactorizingBatchCursor open(BatchCursor upstream, RowState row, long liveMask, int capacity) {
			LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = factorizingScratchBytes(row.slots.length, capacity);
			// When the claim is refused, upstream is closed here, so a null return leaves the
			// caller nothing to close.
			if (!memory.claim(claimedBytes)) {
				MEMORY_REFUSALS.incrementAndGet();
				upstream.close();
				return null;
			}
			return new FactorizingBatchCursor(upstream, new NativeBatch(row.slots.length, capacity), slots(liveMask),
					new int[capacity], new long[capacity], memory, claimedBytes);
		}

		@Override
		public int fill(NativeBatch target) throws IOException {
			target.clear();
			if (closed) {
				return 0;
			}
			while (upstream.fill(input) > 0) {
				int count = input.selectedCount;
				// The upstream fill reported rows but none were selected, so keep pulling.
				if (count == 0) {
					continue;
				}
				for (int i = 0; i < count; i++) {
					order[i] = input.selection[i];
				}
				// Sorting on the live slots makes rows with equal keys adjacent, so each key folds
				// in one pass.
				sortRows(input, liveSlots, order, 0, count - 1);
				int output = 0;
				long logicalRows = 0L;
				for (int from = 0; from < count;) {
					int first = order[from];
					long weight = inputWeight(first);
					int to = from + 1;
					while (to < count && sameKey(input, liveSlots, first, order[to])) {
						// Summed weights throw ArithmeticException on long overflow instead of
						// wrapping.
						weight = Math.addExact(weight, inputWeight(order[to++]));
					}
					copyInput(input, first, target, output);
					weights[output++] = weight;
					logicalRows = Math.addExact(logicalRows, weight);
					from = to;
				}
				target.finishRows(output);
				WEIGHTED_ROWS_EMITTED.addAndGet(output);
				// Rows folded away are the logical rows minus the emitted rows. For example, three
				// weight-1 rows with one key give 3 - 1 = 2. The count is clamped at 0 when
				// weights sum below the row count.
				LOGICAL_ROWS_FOLDED.addAndGet(Math.max(0L, logicalRows - output));
				return output;
			}
			// Upstream is exhausted, so the cursor releases its claim itself and later fills
			// return 0.
			close();
			return 0;
		}

		private long inputWeight(int physicalRow) {
			return upstream instanceof WeightedBatchCursor weighted ? weighted.weight(physicalRow) : 1L;
		}

		@Override
		public long weight(int physicalRow) {
			return weights[physicalRow];
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				try {
					upstream.close();
				} finally {
					memory.release(claimedBytes);
				}
			}
		}
	}

	/**
	 * Batches a row cursor, taking each row's multiplicity as its weight. The last emitted row is copied back into
	 * the row state before the next fill and on close.
	 */
	private static final class WeightedRowBatchCursor implements WeightedBatchCursor {
		private final RowCursor delegate;
		private final RowState row;
		private final long[] weights;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private NativeBatch activeBatch;
		private int activeRow = -1;
		private boolean closed;

		private WeightedRowBatchCursor(RowCursor delegate, RowState row, int capacity,
				LmdbFusedSipFactorizedRuntime.Session memory, long claimedBytes) {
			this.delegate = delegate;
			this.row = row;
			weights = new long[capacity];
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		static WeightedRowBatchCursor open(RowCursor delegate, RowState row, int capacity) {
			LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = arrayBytes(capacity, Long.BYTES);
			if (!memory.claim(claimedBytes)) {
				MEMORY_REFUSALS.incrementAndGet();
				delegate.close();
				return null;
			}
			return new WeightedRowBatchCursor(delegate, row, capacity, memory, claimedBytes);
		}

		@Override
		public int fill(NativeBatch batch) throws IOException {
			// The delegate works on the shared row slots. The last emitted row is put back before
			// pulling again, so the delegate resumes from the slots it left.
			restoreActive();
			batch.clear();
			if (closed) {
				return 0;
			}
			int count = 0;
			while (count < batch.capacity && delegate.next()) {
				batch.copyFromRow(row.slots, count);
				// Only a factorized delegate carries a multiplicity. Plain rows weigh 1.
				weights[count] = delegate instanceof FactorizedRowCursor factorized ? factorized.multiplicity() : 1L;
				count++;
			}
			batch.finishRows(count);
			if (count > 0) {
				activeBatch = batch;
				// The last row of the batch is remembered so restoreActive can put it back into
				// the row state.
				activeRow = count - 1;
			}
			return count;
		}

		@Override
		public long weight(int physicalRow) {
			return weights[physicalRow];
		}

		private void restoreActive() {
			if (activeBatch != null) {
				activeBatch.copyToRow(activeRow, row.slots);
				row.recomputeBoundMask();
				activeBatch = null;
				activeRow = -1;
			}
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				try {
					restoreActive();
					delegate.close();
				} finally {
					memory.release(claimedBytes);
				}
			}
		}
	}

	/**
	 * Exposes a weighted batch cursor one row at a time, with the row weight as multiplicity. The slot values seen
	 * on construction are restored on close.
	 */
	private static final class BatchFactorizedRowCursor implements FactorizedRowCursor {
		private final WeightedBatchCursor cursor;
		private final RowState row;
		private final NativeBatch batch;
		private final long[] entrySlots;
		private int index;
		private long multiplicity = 1L;
		private boolean closed;

		private BatchFactorizedRowCursor(WeightedBatchCursor cursor, RowState row, int capacity) {
			this.cursor = cursor;
			this.row = row;
			batch = new NativeBatch(row.slots.length, capacity);
			// This snapshot of the slots at construction is what close restores.
			entrySlots = row.slots.clone();
		}

		@Override
		public boolean next() throws IOException {
			// A cancelled or closed cursor reports no further rows.
			while (!closed && !row.cancellation.isCancellationRequested()) {
				if (index < batch.selectedCount) {
					int physical = batch.selection[index++];
					batch.copyToRow(physical, row.slots);
					row.recomputeBoundMask();
					multiplicity = cursor.weight(physical);
					return true;
				}
				if (cursor.fill(batch) == 0) {
					return false;
				}
				index = 0;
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
				try {
					cursor.close();
				} finally {
					// The entry slots are restored even when closing the wrapped cursor throws.
					System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
					row.recomputeBoundMask();
				}
			}
		}
	}

	/**
	 * Emits (node, predicate) pairs for a wildcard predicate, either from a node-predicate route or by
	 * testing tiles of predicates against each batch of prefix nodes into a presence bitmap.
	 */
	private static final class PairPresenceCursor implements BatchCursor {
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
		private final Shape shape;
		private final RowState row;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;
		private final NativeLmdbQuerySource.NodePredicates nodePredicates;
		private final BatchCursor prefixCursor;
		private final NativeBatch prefixBatch;
		private final long[] nodes;
		private final long[] runHandles;
		private final long[] bitmap;
		private final int wordsPerBatch;
		private final int tileWidth;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;

		private int nodeCount;
		private int tileStart;
		private int tilePredicates;
		private int emitPredicate;
		private int emitLane;
		private LmdbNodePredicateRoute route;
		private int routeGroup;
		private int routeIncidence;
		private boolean routeGroupMatched;
		private boolean tileReady;
		private ParallelPredicateTiles parallel;
		private boolean closed;

		static PairPresenceCursor open(Shape shape, RowState row, int capacity) throws IOException {
			NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
			NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
			BatchCursor prefix = null;
			LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = 0L;
			try {
				adjacency = probe.wildcardAdjacency(shape.bySubject);
				if (adjacency == null) {
					probe.close();
					return null;
				}
				NativeLmdbQuerySource.NodePredicates nodePredicates = probe.nodePredicates(shape.bySubject);

				long baseBytes = LmdbWildcardPredicateBatch.presenceScratchBytes(row.slots.length, capacity, 2);
				int wordsPerBatch = LmdbWildcardPredicateBatch.words(capacity);
				long bytesPerPredicate = LmdbWildcardPredicateBatch.arrayBytes(wordsPerBatch, Long.BYTES);
				int tileWidth = LmdbWildcardPredicateBatch.claimPredicateTile(memory, baseBytes, bytesPerPredicate,
						adjacency.predicateCount(), capacity);
				// A width of zero means memory refused even one predicate per tile; resources are
				// closed and no cursor is returned.
				if (tileWidth == 0) {
					LmdbWildcardPredicateBatch.MEMORY_REFUSALS.incrementAndGet();
					adjacency.close();
					probe.close();
					return null;
				}
				// Recorded only once the tile claim has succeeded, so the catch below releases
				// exactly what was claimed if opening the prefix fails.
				claimedBytes = Math.addExact(baseBytes, Math.multiplyExact(bytesPerPredicate, tileWidth));
				prefix = LmdbWildcardPredicateBatch.openPrefix(shape, row, capacity);
				LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				WORKERS.incrementAndGet();
				return new PairPresenceCursor(shape, row, probe, adjacency, nodePredicates, prefix,
						new NativeBatch(row.slots.length, capacity), new long[capacity],
						new long[capacity], new long[Math.multiplyExact(wordsPerBatch, tileWidth)],
						wordsPerBatch, tileWidth, memory, claimedBytes);
			} catch (IOException | RuntimeException | Error failure) {
				if (prefix != null) {
					prefix.close();
				}
				// Zero means no claim has been recorded yet, so nothing is released.
				if (claimedBytes > 0L) {
					memory.release(claimedBytes);
				}
				if (adjacency != null) {
					adjacency.close();
				}
				probe.close();
				throw failure;
			}
		}

		private PairPresenceCursor(Shape shape, RowState row, NativeLmdbQuerySource.NativeProbe probe,
				NativeLmdbQuerySource.WildcardAdjacency adjacency,
				NativeLmdbQuerySource.NodePredicates nodePredicates, BatchCursor prefixCursor,
				NativeBatch prefixBatch, long[] nodes, long[] runHandles, long[] bitmap, int wordsPerBatch,
				int tileWidth, LmdbFusedSipFactorizedRuntime.Session memory, long claimedBytes) {
			this.shape = shape;
			this.row = row;
			this.probe = probe;
			this.adjacency = adjacency;
			this.nodePredicates = nodePredicates;
			this.prefixCursor = prefixCursor;
			this.prefixBatch = prefixBatch;
			this.nodes = nodes;
			this.runHandles = runHandles;
			this.bitmap = bitmap;
			this.wordsPerBatch = wordsPerBatch;
			this.tileWidth = tileWidth;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		@Override
		public int fill(NativeBatch target) throws IOException {
			target.clear();
			if (closed || row.cancellation.isCancellationRequested()) {
				close();
				return 0;
			}
			int output = 0;
			while (output < target.capacity) {
				if (nodeCount == 0 && !loadNodes()) {
					close();
					break;
				}
				if (route != null) {
					output = fillRoutedPresence(target, output);
					continue;
				}
				// Every predicate has been tested against this node batch; clearing nodeCount
				// forces the next batch to load.
				if (tileStart == adjacency.predicateCount()) {
					nodeCount = 0;
					tileStart = 0;
					continue;
				}
				if (!tileReady) {
					prepareTile();
					if (row.cancellation.isCancellationRequested()) {
						// A tile interrupted by cancellation is incomplete, so the scan ends instead.
						target.clear();
						close();
						return 0;
					}
				}
				// Emission is predicate-major, then lane; emitPredicate and emitLane carry the
				// position across fill calls when the target fills mid-tile.
				while (emitPredicate < tilePredicates && output < target.capacity) {
					long predicate = adjacency.predicateAt(tileStart + emitPredicate);
					while (emitLane < nodeCount && output < target.capacity) {
						int lane = emitLane++;
						if (!present(emitPredicate, lane)) {
							continue;
						}
						long node = nodes[lane];
						target.copyFromRow(row.slots, output);
						// A failed bind leaves output unchanged, so that slot is overwritten by
						// the next candidate.
						if (LmdbWildcardPredicateBatch.bind(shape.bySubject ? shape.wildcard.s : shape.wildcard.o,
								node, target, output)
								&& LmdbWildcardPredicateBatch.bind(shape.wildcard.p, predicate, target, output)) {
							output++;
						}
					}
					// Advances only after every lane of this predicate is consumed, so a full
					// target resumes at the same lane.
					if (emitLane == nodeCount) {
						emitPredicate++;
						emitLane = 0;
					}
				}
				if (emitPredicate == tilePredicates) {
					tileStart += tilePredicates;
					tileReady = false;
					tilePredicates = 0;
					emitPredicate = 0;
					emitLane = 0;
				}
			}
			target.finishRows(output);
			return output;
		}

		private int fillRoutedPresence(NativeBatch target, int output) {
			NativeLmdbQuerySource.RunView runView = route.runView();
			while (output < target.capacity && routeGroup < route.predicateCount()) {
				if (row.cancellation.isCancellationRequested()) {
					target.clear();
					close();
					return 0;
				}
				long predicate = route.predicateAt(routeGroup);
				int groupEnd = route.predicateTo(routeGroup);
				// Counted only at a group's first incidence, so a group resumed in a later fill is
				// not counted twice.
				if (routeIncidence == route.predicateFrom(routeGroup)) {
					PREDICATES_TESTED.incrementAndGet();
					routeGroupMatched = false;
				}
				while (routeIncidence < groupEnd && output < target.capacity) {
					if (row.cancellation.isCancellationRequested()) {
						target.clear();
						close();
						return 0;
					}
					int rootOrdinal = route.rootOrdinalAt(routeIncidence);
					long node = route.rootAt(rootOrdinal);
					long handle = route.runReferenceAt(routeIncidence++);
					if (!LmdbWildcardPredicateBatch.qualifies(shape, row, runView, node, predicate, handle,
							contextSpan)) {
						continue;
					}
					target.copyFromRow(row.slots, output);
					if (LmdbWildcardPredicateBatch.bind(shape.bySubject ? shape.wildcard.s : shape.wildcard.o, node,
							target, output)
							&& LmdbWildcardPredicateBatch.bind(shape.wildcard.p, predicate, target, output)) {
						output++;
						routeGroupMatched = true;
					}
				}
				if (routeIncidence == groupEnd) {
					if (routeGroupMatched) {
						PREDICATES_MATCHED.incrementAndGet();
					}
					routeGroup++;
					// Past the last group the incidence moves to the end, keeping it consistent
					// with the exhausted route.
					routeIncidence = routeGroup < route.predicateCount()
							? route.predicateFrom(routeGroup) : route.incidenceCount();
				}
			}
			// An exhausted route releases its node batch by clearing nodeCount, which makes fill
			// load the next prefix batch.
			if (routeGroup == route.predicateCount()) {
				route.close();
				route = null;
				nodeCount = 0;
				routeGroup = 0;
				routeIncidence = 0;
				routeGroupMatched = false;
			}
			return output;
		}

		private void prepareTile() throws IOException {
			admitParallel();
			// The bitmap holds tileWidth predicates, so a round is never wider than that, even if
			// the parallel tiles allow more.
			int roundWidth = parallel != null ? Math.min(tileWidth, parallel.tileWidth()) : tileWidth;
			tilePredicates = Math.min(roundWidth, adjacency.predicateCount() - tileStart);
			// Only the rows this tile uses are cleared; the rest of the bitmap is never read.
			Arrays.fill(bitmap, 0, tilePredicates * wordsPerBatch, 0L);
			// Parallel search runs only when the tile gives every worker at least one predicate.
			if (parallel != null && tilePredicates >= parallel.workerCount()) {
				parallel.findPresence(tileStart, tilePredicates, nodes, nodeCount, bitmap);
				emitPredicate = 0;
				emitLane = 0;
				tileReady = true;
				BITMAP_TILES.incrementAndGet();
				return;
			}
			for (int predicateWithinTile = 0; predicateWithinTile < tilePredicates; predicateWithinTile++) {
				if (row.cancellation.isCancellationRequested()) {
					// Returns with tileReady still false; fill sees the cancellation and ends the
					// scan.
					return;
				}
				int predicateOrdinal = tileStart + predicateWithinTile;
				adjacency.bind(predicateOrdinal);
				PREDICATES_TESTED.incrementAndGet();
				// Skipping the predicate is correct only if nodes[0] is the smallest node in
				// unsigned order; then a largest key below it cannot match any lane.
				if (adjacency.keyCount() == 0L
						|| Long.compareUnsigned(adjacency.maximumKey(), nodes[0]) < 0) {
					PREDICATES_EXHAUSTED.incrementAndGet();
					continue;
				}
				adjacency.findBatch(nodes, 0, nodeCount, runHandles, 0);
				long predicate = adjacency.predicateAt(predicateOrdinal);
				boolean matched = false;
				for (int lane = 0; lane < nodeCount; lane++) {
					long handle = runHandles[lane];
					// A handle of zero or below means the node has no run for this predicate.
					if (handle > 0L
							&& LmdbWildcardPredicateBatch.qualifies(shape, row, adjacency, nodes[lane], predicate,
									handle, contextSpan)) {
						// Row-major bitmap with one row of words per predicate. For example, with
						// wordsPerBatch 2 (capacity 128), predicate 3 and lane 70 use word
						// 3*2+1=7, bit 6.
						int word = predicateWithinTile * wordsPerBatch + (lane >>> 6);
						bitmap[word] |= 1L << (lane & 0x3F);
						matched = true;
					}
				}
				if (matched) {
					PREDICATES_MATCHED.incrementAndGet();
				}
			}
			emitPredicate = 0;
			emitLane = 0;
			tileReady = true;
			BITMAP_TILES.incrementAndGet();
		}

		private void admitParallel() throws IOException {
			if (parallel != null) {
				// A closed parallel instance is dropped and opening is attempted again.
				if (!parallel.closed) {
					return;
				}
				parallel = null;
				PARALLEL_RETRIES.incrementAndGet();
			}
			// A tile of one predicate cannot be split across workers.
			if (tileWidth < 2) {
				return;
			}
			double estimatedWork = (double) nodeCount * Math.min(tileWidth, adjacency.predicateCount());
			// The negated comparison also rejects a NaN estimate.
			if (!(estimatedWork >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
				return;
			}
			parallel = ParallelPredicateTiles.tryOpen(shape, row, prefixBatch.capacity, wordsPerBatch,
					tileWidth, adjacency.predicateCount(), nodeCount);
		}

		private boolean present(int predicateWithinTile, int lane) {
			int word = predicateWithinTile * wordsPerBatch + (lane >>> 6);
			return (bitmap[word] & (1L << (lane & 0x3F))) != 0L;
		}

		private boolean loadNodes() throws IOException {
			while (row.fill(prefixCursor, prefixBatch) > 0) {
				int count = LmdbWildcardPredicateBatch.copyRoots(shape, prefixBatch, nodes);
				// A prefix batch with no usable roots is skipped rather than ending the scan.
				if (count == 0) {
					continue;
				}
				nodeCount = LmdbWildcardPredicateBatch.sortUnique(nodes, count);
				NODE_LANES_PRUNED.addAndGet(count - nodeCount);
				// The route is rebuilt for each node batch; without one, the predicates are tested
				// tile by tile into the bitmap.
				route = nodePredicates == null
						? null
						: LmdbNodePredicateRoute.tryBuild(nodePredicates, nodes, nodeCount,
								adjacency.predicateCount(), row.cancellation);
				routeGroup = 0;
				routeIncidence = route != null && route.predicateCount() > 0
						? route.predicateFrom(0) : 0;
				routeGroupMatched = false;
				tileStart = 0;
				tilePredicates = 0;
				emitPredicate = 0;
				emitLane = 0;
				tileReady = false;
				BATCHES.incrementAndGet();
				return true;
			}
			return false;
		}

		@Override
		public void close() {
			// Idempotent, since fill and the cancellation paths may call close more than once.
			if (closed) {
				return;
			}
			closed = true;
			// Nested finally blocks close each resource and release the claimed memory even if an
			// earlier close throws.
			try {
				if (route != null) {
					route.close();
					route = null;
				}
				if (parallel != null) {
					parallel.close();
				}
			} finally {
				try {
					prefixCursor.close();
				} finally {
					try {
						adjacency.close();
					} finally {
						try {
							probe.close();
						} finally {
							memory.release(claimedBytes);
						}
					}
				}
			}
		}
	}

	/**
	 * Pulls root nodes from the prefix in sorted, de-duplicated batches, keeps those for which at
	 * least one predicate qualifies, and emits one row per surviving node.
	 */
	private static final class NodeAnyCursor implements BatchCursor {
		private final Shape shape;
		private final RowState row;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;
		private final NativeLmdbQuerySource.NodePredicates nodePredicates;
		private final BatchCursor prefixCursor;
		private final NativeBatch prefixBatch;
		private final long[] unresolved;
		private final long[] runHandles;
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
		private final long[] resolved;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private int unresolvedCount;
		private int resolvedCount;
		private int emitIndex;
		private ParallelPredicateTiles parallel;
		private boolean closed;

		private NodeAnyCursor(Shape shape, RowState row, NativeLmdbQuerySource.NativeProbe probe,
				NativeLmdbQuerySource.WildcardAdjacency adjacency,
				NativeLmdbQuerySource.NodePredicates nodePredicates, BatchCursor prefixCursor,
				NativeBatch prefixBatch, long[] unresolved, long[] runHandles, long[] resolved,
				LmdbFusedSipFactorizedRuntime.Session memory, long claimedBytes) {
			this.shape = shape;
			this.row = row;
			this.probe = probe;
			this.adjacency = adjacency;
			this.nodePredicates = nodePredicates;
			this.prefixCursor = prefixCursor;
			this.prefixBatch = prefixBatch;
			this.unresolved = unresolved;
			this.runHandles = runHandles;
			this.resolved = resolved;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		static NodeAnyCursor open(Shape shape, RowState row, int capacity) throws IOException {
			NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
			NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
			BatchCursor prefix = null;
			LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = 0;
			try {
				adjacency = probe.wildcardAdjacency(shape.bySubject);
				// No adjacency for this direction means this cursor cannot serve the shape; null
				// tells the caller to fall back.
				if (adjacency == null) {
					probe.close();
					return null;
				}
				NativeLmdbQuerySource.NodePredicates nodePredicates = probe.nodePredicates(shape.bySubject);
				// The scratch estimate covers the row width and batch capacity; a refused claim
				// returns null with nothing leaked, so the caller can take another route.
				claimedBytes = presenceScratchBytes(row.slots.length, capacity, 3);
				if (!memory.claim(claimedBytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					adjacency.close();
					probe.close();
					return null;
				}
				prefix = openPrefix(shape, row, capacity);
				LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				WORKERS.incrementAndGet();
				return new NodeAnyCursor(shape, row, probe, adjacency, nodePredicates, prefix,
						new NativeBatch(row.slots.length, capacity), new long[capacity], new long[capacity],
						new long[capacity], memory, claimedBytes);
			} catch (IOException | RuntimeException | Error failure) {
				if (prefix != null) {
					prefix.close();
				}
				if (claimedBytes > 0) {
					memory.release(claimedBytes);
				}
				if (adjacency != null) {
					adjacency.close();
				}
				probe.close();
				throw failure;
			}
		}

		@Override
		public int fill(NativeBatch target) throws IOException {
			target.clear();
			if (closed || row.cancellation.isCancellationRequested()) {
				close();
				return 0;
			}
			int output = 0;
			// Pending survivors are emitted before another prefix batch is loaded, so a full
			// target leaves the rest for the next call.
			while (output < target.capacity) {
				while (emitIndex < resolvedCount && output < target.capacity) {
					target.copyFromRow(row.slots, output);
					// A failed bind leaves output unchanged, so the next copy overwrites that
					// slot.
					if (bind(shape.bySubject ? shape.wildcard.s : shape.wildcard.o, resolved[emitIndex], target,
							output)) {
						output++;
					}
					emitIndex++;
				}
				if (emitIndex < resolvedCount) {
					break;
				}
				if (!loadNodes()) {
					close();
					break;
				}
				sweepPredicates();
				// A sweep cut short by cancellation leaves partial state, so rows already written
				// are discarded and the cursor closes.
				if (row.cancellation.isCancellationRequested()) {
					target.clear();
					close();
					return 0;
				}
			}
			target.finishRows(output);
			return output;
		}

		/**
		 * Resolves the loaded roots through the node-predicate route when one can be built, else
		 * through parallel tiles or a sequential per-predicate sweep.
		 */
		private void sweepPredicates() throws IOException {
			if (nodePredicates != null) {
				try (LmdbNodePredicateRoute route = LmdbNodePredicateRoute.tryBuild(nodePredicates, unresolved,
						unresolvedCount, adjacency.predicateCount(), row.cancellation)) {
					if (route != null) {
						sweepRoutedPredicates(route);
						return;
					}
				}
			}
			admitParallel();
			if (parallel != null) {
				resolvedCount = parallel.findNodes(unresolved, unresolvedCount, adjacency.predicateCount(),
						resolved);
				unresolvedCount = 0;
				emitIndex = 0;
				BITMAP_TILES.incrementAndGet();
				return;
			}
			// Roots stay sorted through the compaction below, and the loop stops as soon as every
			// root has qualified.
			for (int p = 0; p < adjacency.predicateCount() && unresolvedCount > 0; p++) {
				if (row.cancellation.isCancellationRequested()) {
					return;
				}
				adjacency.bind(p);
				PREDICATES_TESTED.incrementAndGet();
				// unresolved[0] is the lowest remaining root; if the predicate's largest key is
				// below it, no root can have a run under it.
				if (adjacency.keyCount() == 0
						|| Long.compareUnsigned(adjacency.maximumKey(), unresolved[0]) < 0) {
					PREDICATES_EXHAUSTED.incrementAndGet();
					continue;
				}
				adjacency.findBatch(unresolved, 0, unresolvedCount, runHandles, 0);
				long predicateValue = adjacency.predicateAt(p);
				int filtered = 0;
				boolean matched = false;
				for (int i = 0; i < unresolvedCount; i++) {
					long node = unresolved[i];
					long handle = runHandles[i];
					// A handle of zero or less means the root has no run under this predicate.
					if (handle > 0 && qualifies(shape, row, adjacency, node, predicateValue, handle,
							contextSpan)) {
						resolved[resolvedCount++] = node;
						matched = true;
					} else {
						// Unmatched roots keep their relative order, so a root is resolved at most
						// once and the array stays sorted.
						unresolved[filtered++] = node;
					}
				}
				NODE_LANES_PRUNED.addAndGet(unresolvedCount - filtered);
				unresolvedCount = filtered;
				if (matched) {
					PREDICATES_MATCHED.incrementAndGet();
				}
			}
			emitIndex = 0;
		}

		/**
		 * Marks every root that qualifies under any routed predicate, then gathers the marked roots
		 * in root order.
		 */
		private void sweepRoutedPredicates(LmdbNodePredicateRoute route) {
			// runHandles is reused as a per-lane mark here; it must be zeroed because it still
			// holds handles from an earlier sequential sweep.
			Arrays.fill(runHandles, 0, unresolvedCount, 0L);
			NativeLmdbQuerySource.RunView runView = route.runView();
			for (int group = 0; group < route.predicateCount(); group++) {
				if (row.cancellation.isCancellationRequested()) {
					return;
				}
				long predicateValue = route.predicateAt(group);
				boolean matched = false;
				PREDICATES_TESTED.incrementAndGet();
				for (int i = route.predicateFrom(group); i < route.predicateTo(group); i++) {
					if (row.cancellation.isCancellationRequested()) {
						return;
					}
					int lane = route.rootOrdinalAt(i);
					// A lane already marked by an earlier predicate needs no further test.
					if (runHandles[lane] != 0) {
						continue;
					}
					long node = route.rootAt(lane);
					long handle = route.runReferenceAt(i);
					if (qualifies(shape, row, runView, node, predicateValue, handle, contextSpan)) {
						runHandles[lane] = 1L;
						matched = true;
					}
				}
				if (matched) {
					PREDICATES_MATCHED.incrementAndGet();
				}
			}
			// Gather survivors back into node order for the emit walk.
			int emit = 0;
			for (int lane = 0; lane < unresolvedCount; lane++) {
				if (runHandles[lane] != 0) {
					resolved[emit++] = unresolved[lane];
				}
			}
			NODE_LANES_PRUNED.addAndGet(emit);
			resolvedCount = emit;
			unresolvedCount = 0;
			emitIndex = 0;
		}

		/**
		 * Opens parallel predicate tiles when the estimated work is large enough; a closed tile set
		 * is dropped and retried.
		 */
		private void admitParallel() throws IOException {
			// Open tiles are reused across batches; closed ones are dropped and reopened, counted
			// as a retry.
			if (parallel != null) {
				if (!parallel.closed) {
					return;
				}
				parallel = null;
				PARALLEL_RETRIES.incrementAndGet();
			}
			// Parallel tiles are tried only for at least two roots and enough work, e.g. 100 roots
			// times 50 predicates gives an estimate of 5000.
			if (unresolvedCount < 2
					|| !((double) unresolvedCount * adjacency.predicateCount() >= LmdbNativeParallelPipelines
							.minimumWorkEstimate())) {
				return;
			}
			parallel = ParallelPredicateTiles.tryOpenNodeAny(shape, row, prefixBatch.capacity,
					adjacency.predicateCount(), unresolvedCount);
		}

		/**
		 * Returns false only when the prefix is exhausted; batches yielding no roots are skipped.
		 */
		private boolean loadNodes() throws IOException {
			resolvedCount = 0;
			emitIndex = 0;
			while (row.fill(prefixCursor, prefixBatch) > 0) {
				int copied = copyRoots(shape, prefixBatch, unresolved);
				if (copied == 0) {
					continue;
				}
				// Sort and de-duplicate the roots before sweeping.
				unresolvedCount = sortUnique(unresolved, copied);
				NODE_LANES_PRUNED.addAndGet(copied - unresolvedCount);
				BATCHES.incrementAndGet();
				BITMAP_TILES.incrementAndGet();
				return true;
			}
			return false;
		}

		@Override
		public void close() {
			// The flag makes close idempotent, and the nested finally blocks release every
			// resource and the memory claim even if an earlier close throws.
			if (!closed) {
				closed = true;
				try {
					if (parallel != null) {
						parallel.close();
					}
				} finally {
					try {
						prefixCursor.close();
					} finally {
						try {
							adjacency.close();
						} finally {
							try {
								probe.close();
							} finally {
								memory.release(claimedBytes);
							}
						}
					}
				}
			}
		}
	}

	/** Reports existence for an unbound predicate without constructing predicate bindings. */
	static final class ExistenceBatch implements AutoCloseable {
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
		private final Term s;
		private final Term p;
		private final Term o;
		private final Term c;
		private final ContextConstraint contexts;
		private final boolean namedContextScope;
		private final RowState row;
		private final LmdbWildcardPhysicalDemand physicalDemand = LmdbWildcardPhysicalDemand.membership(-1L);
		private final long[] roots;
		private final long[] uniqueRoots;
		private final int[] inputRows;
		private final int[] groupOffsets;
		private final int[] predicateOrdinals;
		private final long[] runHandles;
		private final long[] uniqueRunHandles;
		private final long[] matched;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private NativeLmdbQuerySource.NativeProbe probe;
		private NativeLmdbQuerySource.WildcardAdjacency adjacency;
		private NativeLmdbQuerySource.NodePredicates nodePredicates;
		private boolean bySubject;
		private boolean directionBound;
		private byte globalVerdict;
		private ParallelPredicateTiles parallel;
		private boolean disabled;
		private boolean closed;

		private ExistenceBatch(final Term s, final Term p, final Term o, final Term c,
				final ContextConstraint contexts, final boolean namedContextScope, final RowState row,
				final int capacity, final LmdbFusedSipFactorizedRuntime.Session memory,
				final long claimedBytes) {
			this.s = s;
			this.p = p;
			this.o = o;
			this.c = c;
			this.contexts = contexts;
			this.namedContextScope = namedContextScope;
			this.row = row;
			roots = new long[capacity];
			uniqueRoots = new long[capacity];
			inputRows = new int[capacity];
			// One extra slot so the offsets of the last root group have an end.
			groupOffsets = new int[capacity + 1];
			predicateOrdinals = new int[capacity];
			runHandles = new long[capacity];
			uniqueRunHandles = new long[capacity];
			// One bit per physical row, so physical row numbers must stay below capacity.
			matched = new long[words(capacity)];
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		/**
		 * Scratch memory is claimed before the arrays are allocated and released again if
		 * construction throws, so a refused or failed claim leaves the session balance unchanged.
		 */
		static ExistenceBatch tryCreate(final Term s, final Term p, final Term o, final Term c,
				final ContextConstraint contexts, final boolean namedContextScope, final RowState row,
				final int capacity) {
			if (enabled() && NativeBatch.enabled() && !p.isConstant()) {
				final var memory = LmdbFusedSipFactorizedRuntime.current();
				final long claimedBytes = existenceScratchBytes(capacity);
				if (!memory.claim(claimedBytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					return null;
				}
				try {
					return new ExistenceBatch(s, p, o, c, contexts, namedContextScope, row, capacity, memory,
							claimedBytes);
				} catch (RuntimeException | Error failure) {
					memory.release(claimedBytes);
					throw failure;
				}
			}
			return null;
		}

		/**
		 * Compacts the selection to the rows whose match presence differs from {@code negated}; returns -1 when
		 * the batch cannot be evaluated here.
		 */
		int select(final NativeBatch batch, final int[] selection, final int count, final boolean negated) {
			return select(batch, selection, count, negated, -1);
		}

		int select(final NativeBatch batch, final int[] selection, final int count, final boolean negated,
				long allowedMask) {
			// A disabled batch reports -1 so the caller can evaluate another way; an empty
			// selection matches nothing.
			if (disabled || count == 0) {
				return disabled ? -1 : 0;
			}
			allowedMask &= physicalDemand.liveMask;
			final Boolean direction = direction(batch, selection, count, allowedMask);
			if (direction == null) {
				return selectGlobalIfUncorrelated(batch, selection, count, negated, allowedMask);
			}
			if (!ensureAdjacency(direction)) {
				return -1;
			}
			Arrays.fill(matched, 0L);
			Term rootTerm = bySubject ? s : o;
			int unresolved = 0;
			for (int i = 0; i < count; i++) {
				final int physical = selection[i];
				final long root = value(rootTerm, batch, physical, allowedMask);
				if (root == -1L) {
					return -1;
				}
				roots[unresolved] = root;
				inputRows[unresolved++] = physical;
			}
			// roots and inputRows are sorted together so each root keeps its source row.
			sortUnsigned(roots, inputRows, 0, unresolved - 1);
			final int scheduledPredicates = preparePredicateSchedule(adjacency, p, batch, inputRows, unresolved,
					predicateOrdinals, allowedMask);
			final int predicateCount = scheduledPredicates == -1 ? adjacency.predicateCount() : scheduledPredicates;
			BATCHES.incrementAndGet();
			BITMAP_TILES.incrementAndGet();
			if (scheduledPredicates == -1 && nodePredicates != null) {
				try (LmdbNodePredicateRoute route = LmdbNodePredicateRoute.tryBuild(nodePredicates, roots, unresolved,
						adjacency.predicateCount(), row.cancellation)) {
					if (route != null) {
						// On cancellation the routed scan stops early and the whole selection is
						// dropped, as in the serial loop.
						if (!selectRouted(batch, allowedMask, route)) {
							return 0;
						}
						return compactSelection(selection, count, negated);
					}
				}
			}
			if (scheduledPredicates == -1 && parallelEligible(batch, unresolved, allowedMask)) {
				admitParallel(unresolved);
				if (parallel != null) {
					try {
						// uniqueRunHandles is reused here as a lane bitmap (bit lane of word lane
						// >>> 6), not as run handles; setting unresolved to 0 afterwards skips the
						// serial predicate loop.
						parallel.findNodeMatches(roots, unresolved, predicateCount, uniqueRunHandles);
					} catch (final IOException failure) {
						disabled = true;
						return -1;
					}
					for (int lane = 0; lane < unresolved; lane++) {
						if ((uniqueRunHandles[lane >>> 6] & (1L << (lane & 63))) != 0L) {
							final int physical = inputRows[lane];
							matched[physical >>> 6] |= 1L << (physical & 63);
						}
					}
					unresolved = 0;
					BITMAP_TILES.incrementAndGet();
				}
			}

			// Retained lanes are compacted in their existing order, so roots stays sorted unsigned
			// across passes; groupSortedRoots and the roots[0] minimum test depend on that.
			for (int predicateIndex = 0; predicateIndex < predicateCount && unresolved > 0; predicateIndex++) {
				if (row.cancellation.isCancellationRequested()) {
					return 0;
				}
				final int predicateOrdinal = scheduledPredicates == -1 ? predicateIndex
						: predicateOrdinals[predicateIndex];
				adjacency.bind(predicateOrdinal);
				PREDICATES_TESTED.incrementAndGet();
				// roots[0] is the smallest unresolved root after the unsigned sort, so a predicate
				// whose largest key is below it cannot hold any of them and is skipped without a
				// lookup.
				if (adjacency.keyCount() == 0L || Long.compareUnsigned(adjacency.maximumKey(), roots[0]) < 0) {
					PREDICATES_EXHAUSTED.incrementAndGet();
					continue;
				}
				final int uniqueRootCount = groupSortedRoots(roots, unresolved, uniqueRoots, groupOffsets);
				adjacency.findBatch(uniqueRoots, 0, uniqueRootCount, uniqueRunHandles, 0);
				expandRunHandles(uniqueRunHandles, uniqueRootCount, groupOffsets, runHandles);
				final long predicate = adjacency.predicateAt(predicateOrdinal);
				int retained = 0;
				boolean predicateMatched = false;
				for (int lane = 0; lane < unresolved; lane++) {
					final int physical = inputRows[lane];
					final long inputPredicate = value(p, batch, physical, allowedMask);
					final long handle = runHandles[lane];
					// A predicate value of -1 means the row leaves the predicate unbound, so any
					// predicate can match it.
					if ((inputPredicate == predicate || inputPredicate == -1L) && handle > 0L
							&& qualifies(batch, physical, roots[lane], predicate, handle, allowedMask, adjacency)) {
						matched[physical >>> 6] |= 1L << (physical & 63);
						predicateMatched = true;
					} else {
						roots[retained] = roots[lane];
						inputRows[retained++] = physical;
					}
				}
				NODE_LANES_PRUNED.addAndGet(unresolved - retained);
				unresolved = retained;
				if (predicateMatched) {
					PREDICATES_MATCHED.incrementAndGet();
				}
			}
			return compactSelection(selection, count, negated);
		}

		private boolean selectRouted(final NativeBatch batch, final long allowedMask,
				final LmdbNodePredicateRoute route) {
			final NativeLmdbQuerySource.RunView runView = route.runView();
			for (int group = 0; group < route.predicateCount(); group++) {
				if (row.cancellation.isCancellationRequested()) {
					return false;
				}
				final long predicate = route.predicateAt(group);
				boolean predicateMatched = false;
				PREDICATES_TESTED.incrementAndGet();
				for (int incidence = route.predicateFrom(group); incidence < route
						.predicateTo(group); incidence++) {
					if (row.cancellation.isCancellationRequested()) {
						return false;
					}
					final int rootOrdinal = route.rootOrdinalAt(incidence);
					final long root = route.rootAt(rootOrdinal);
					final long handle = route.runReferenceAt(incidence);
					for (int lineage = route.lineageFrom(rootOrdinal); lineage < route
							.lineageTo(rootOrdinal); lineage++) {
						if (row.cancellation.isCancellationRequested()) {
							return false;
						}
						final int physical = inputRows[route.lineageAt(lineage)];
						if ((matched[physical >>> 6] & (1L << (physical & 63))) != 0L) {
							continue;
						}
						final long inputPredicate = value(p, batch, physical, allowedMask);
						if ((inputPredicate == -1L
								|| inputPredicate == predicate)
								&& qualifies(batch, physical, root, predicate, handle, allowedMask, runView)) {
							matched[physical >>> 6] |= 1L << (physical & 63);
							predicateMatched = true;
						}
					}
				}
				if (predicateMatched) {
					PREDICATES_MATCHED.incrementAndGet();
				}
			}
			return true;
		}

		/**
		 * Keeps the selection order. With negated true only rows without a match survive, which is
		 * what MINUS needs.
		 */
		private int compactSelection(final int[] selection, final int count, final boolean negated) {
			int accepted = 0;
			for (int i = 0; i < count; i++) {
				final int physical = selection[i];
				final boolean present = (matched[physical >>> 6] & (1L << (physical & 63))) != 0L;
				if (present != negated) {
					selection[accepted++] = physical;
				}
			}
			return accepted;
		}

		/**
		 * The parallel path reports node-level existence only, so it is allowed just when every
		 * row leaves the predicate unbound and no row needs its run payload inspected.
		 */
		private boolean parallelEligible(final NativeBatch batch, final int count, final long allowedMask) {
			if (count < 2 || adjacency.predicateCount() < 1) {
				return false;
			}
			for (int lane = 0; lane < count; lane++) {
				final int physical = inputRows[lane];
				if (value(p, batch, physical, allowedMask) != -1L
						|| requiresRunInspection(batch, physical, allowedMask)) {
					return false;
				}
			}
			return true;
		}

		private void admitParallel(final int nodeCount) {
			// Tiles closed by an earlier failure are dropped and reopened, which is counted as a
			// retry.
			if (parallel != null) {
				if (!parallel.closed) {
					return;
				}
				parallel = null;
				PARALLEL_RETRIES.incrementAndGet();
			}
			// The product is taken in double so a large node count times predicate count cannot
			// overflow int.
			if (!((double) nodeCount
					* adjacency.predicateCount() >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
				return;
			}
			try {
				parallel = ParallelPredicateTiles.tryOpenStorageNodeAny(bySubject, row, roots.length,
						adjacency.predicateCount(), nodeCount);
			} catch (final IOException failure) {
				disabled = true;
			}
		}

		/**
		 * When no term is bound in any row, no context is fixed or named, and no variable repeats,
		 * every row gets the same answer: whether any predicate has any key at all.
		 */
		private int selectGlobalIfUncorrelated(final NativeBatch batch, final int[] selection, final int count,
				final boolean negated, final long allowedMask) {
			if (!namedContextScope && !contexts.isFixed() && !repeated(s, p, o, c)) {
				for (int i = 0; i < count; i++) {
					final int physical = selection[i];
					if (value(s, batch, physical, allowedMask) != -1L
							|| value(p, batch, physical, allowedMask) != -1L
							|| value(o, batch, physical, allowedMask) != -1L
							|| value(c, batch, physical, allowedMask) != -1L) {
						return -1;
					}
				}
				if (!ensureAdjacency(true)) {
					return -1;
				}
				BATCHES.incrementAndGet();
				// globalVerdict caches that answer: 0 not yet computed, 1 no triples, 2 at least
				// one. A cancelled scan returns 0 and leaves it at 0 so a later call recomputes
				// it.
				if (globalVerdict == 0) {
					byte verdict = 1;
					for (int predicateOrdinal = 0; predicateOrdinal < adjacency.predicateCount(); predicateOrdinal++) {
						if (row.cancellation.isCancellationRequested()) {
							return 0;
						}
						adjacency.bind(predicateOrdinal);
						PREDICATES_TESTED.incrementAndGet();
						if (adjacency.keyCount() != 0L) {
							verdict = 2;
							PREDICATES_MATCHED.incrementAndGet();
							break;
						}
						PREDICATES_EXHAUSTED.incrementAndGet();
					}
					globalVerdict = verdict;
				}
				final boolean present = globalVerdict == 2;
				return present != negated ? count : 0;
			}
			return -1;
		}

		boolean prepare(final boolean requestedDirection) {
			return !disabled && ensureAdjacency(requestedDirection);
		}

		/**
		 * Returns TRUE when the subject is bound in every selected row, FALSE when only the object
		 * is, and null when neither holds for all rows. The subject is preferred when both are
		 * bound.
		 */
		private Boolean direction(final NativeBatch batch, final int[] selection, final int count,
				final long allowedMask) {
			boolean subjects = true;
			boolean objects = true;
			for (int i = 0; i < count; i++) {
				final int physical = selection[i];
				subjects &= value(s, batch, physical, allowedMask) != -1L;
				objects &= value(o, batch, physical, allowedMask) != -1L;
			}
			return subjects ? Boolean.TRUE : objects ? Boolean.FALSE : null;
		}

		private boolean ensureAdjacency(final boolean requestedDirection) {
			try {
				if (probe == null) {
					probe = row.source.newProbe();
				}
				// The adjacency, its node predicates and any parallel tiles belong to one
				// direction, so changing direction closes them and opens fresh ones from the same
				// probe.
				if (directionBound && bySubject == requestedDirection) {
					return true;
				}
				if (parallel != null) {
					parallel.close();
					parallel = null;
				}
				if (adjacency != null) {
					adjacency.close();
				}
				adjacency = probe.wildcardAdjacency(requestedDirection);
				if (adjacency != null) {
					nodePredicates = probe.nodePredicates(requestedDirection);
					bySubject = requestedDirection;
					directionBound = true;
					LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
					WORKERS.incrementAndGet();
					return true;
				}
				// A probe without wildcard adjacency turns the batch off for good; later select
				// calls return -1.
				disabled = true;
				return false;
			} catch (final IOException failure) {
				disabled = true;
				return false;
			}
		}

		private boolean qualifies(final NativeBatch batch, final int physical, final long root, final long predicate,
				final long handle, final long allowedMask,
				final NativeLmdbQuerySource.RunView runView) {
			// When no run inspection is needed, a positive run handle alone proves that a matching
			// triple exists.
			if (!requiresRunInspection(batch, physical, allowedMask)) {
				return true;
			}
			final long wanted = value(c, batch, physical, allowedMask);
			final boolean contextRestricted = wanted >= 0L || contexts.isFixed() || namedContextScope;
			final boolean inspect = repeated(s, p, o, c)
					|| constrained(bySubject ? o : s, batch, physical, allowedMask);
			final long size = runView.size(handle);
			// An end of -1 makes the first iteration seek the first accepted context span before
			// any payload is decoded.
			contextSpan.set(0L, -1L);
			for (long offset = 0L; offset < size; offset++) {
				if (row.cancellation.isCancellationRequested()) {
					return false;
				}
				if (offset >= contextSpan.end()) {
					offset = nextAcceptedOffset(runView, handle, offset, size, contextSpan, wanted, contexts,
							namedContextScope, row.cancellation);
					if (offset >= size) {
						return false;
					}
					// A span with one common context already satisfies the context rule, so unless
					// the opposite term or a repeated variable must be checked, the match is
					// proven without decoding.
					if (contextSpan.hasCommonContext() && !inspect) {
						return true;
					}
				}
				final long neighbor = contextRestricted ? runView.neighborInContextSpan(handle, offset)
						: runView.neighborAt(handle, offset);
				final long context = contextSpan.hasCommonContext() ? contextSpan.commonContext()
						: contextRestricted ? runView.contextInContextSpan(handle, offset)
						: runView.contextAt(handle, offset);
				PAYLOAD_ROWS_DECODED.incrementAndGet();
				final long subject = bySubject ? root : neighbor;
				final long object = bySubject ? neighbor : root;
				if (matchesTerms(s, p, o, c, contexts, namedContextScope, subject, predicate, object, context,
						batch, physical, allowedMask)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Run inspection is needed when contexts are restricted, a variable repeats, or this row
		 * binds the non-root term or the context; otherwise the run's existence is enough.
		 */
		private boolean requiresRunInspection(final NativeBatch batch, final int physical, final long allowedMask) {
			if (namedContextScope || contexts.isFixed() || repeated(s, p, o, c)) {
				return true;
			}
			final Term opposite = bySubject ? o : s;
			return constrained(opposite, batch, physical, allowedMask)
					|| constrained(c, batch, physical, allowedMask);
		}

		/**
		 * Closing is idempotent. The nested finally blocks close parallel tiles, adjacency and
		 * probe in that order even if an earlier close throws, and the memory claim is always
		 * released last.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			try {
				try {
					if (parallel != null) {
						parallel.close();
						parallel = null;
					}
				} finally {
					try {
						if (adjacency != null) {
							adjacency.close();
							adjacency = null;
							nodePredicates = null;
						}
					} finally {
						if (probe != null) {
							probe.close();
							probe = null;
						}
					}
				}
			} finally {
				memory.release(claimedBytes);
				disabled = true;
			}
		}
	}

	/**
	 * Returns null whenever this route does not apply, so the caller must fall back to another
	 * MINUS plan.
	 */
	static RowCursor tryOpenMinus(final SlotPlan left, final PatternPlan right, final long sharedMask,
			final RowState row) throws IOException {
		if (sharedMask == 0L
				|| !enabled()
				|| !NativeBatch.enabled()
				|| right.range != null
				|| !right.p.hasSlot()
				|| right.p.isConstant()) {
			return null;
		}
		final long retainedMask = sharedMask | row.lexicalInputMask;
		// Every shared slot must be assured bound by the right pattern; otherwise the existence
		// test would not cover the join.
		if ((sharedMask & ~SlotPlan.assuredMask(right)) != 0L) {
			return null;
		}
		final long available = (row.boundMask() | SlotPlan.assuredMask(left) | sharedMask) & retainedMask;
		final boolean subjectAvailable = right.s.isConstant()
				|| right.s.hasSlot() && (available & (1L << right.s.slot)) != 0L;
		final boolean objectAvailable = right.o.isConstant()
				|| right.o.hasSlot() && (available & (1L << right.o.slot)) != 0L;
		if (!subjectAvailable && !objectAvailable) {
			return null;
		}
		final int capacity = NativeBatch.configuredRows();
		final ExistenceBatch existence = ExistenceBatch.tryCreate(right.s, right.p, right.o, right.c,
				right.contexts, right.namedContextScope, row, capacity);
		if (existence == null) {
			return null;
		}
		// The subject side is preferred when both sides are available.
		final boolean bySubject = subjectAvailable;
		if (!existence.prepare(bySubject)) {
			existence.close();
			return null;
		}
		final var memory = LmdbFusedSipFactorizedRuntime.current();
		final long claimedBytes = minusScratchBytes(row.slots.length, capacity);
		if (!memory.claim(claimedBytes)) {
			MEMORY_REFUSALS.incrementAndGet();
			existence.close();
			return null;
		}
		// The left cursor is opened last, so every failure before it only has to close the
		// existence batch, whose own claim is released by its close.
		RowCursor leftCursor = null;
		try {
			leftCursor = left.open(row);
			return new MinusBatchCursor(leftCursor, right, sharedMask, existence, row, retainedMask, capacity,
					memory, claimedBytes);
		} catch (IOException | RuntimeException | Error failure) {
			if (leftCursor != null) {
				leftCursor.close();
			}
			memory.release(claimedBytes);
			existence.close();
			throw failure;
		}
	}
    static final AtomicReference<String> LAST_PARALLEL_DECLINE = new AtomicReference<>();


    private static final class WeightedOptionalPatternCursor implements FactorizedRowCursor {

        private final FactorizedRowCursor left;
        private final PatternPlan right;
        private final RowState row;
        private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan =
                new NativeLmdbQuerySource.RunView.ContextSpan();
        private final boolean bySubject;
        private final long predicate;
        private final NativeLmdbQuerySource.NativeProbe probe;
        private final NativeLmdbQuerySource.NativeAdjacency adjacency;
        private final NativeBatch leftBatch;
        private final long[] roots;
        private final long[] uniqueRoots;
        private final int[] inputRows;
        private final int[] groupOffsets;
        private final long[] runHandles;
        private final long[] uniqueRunHandles;
        private final long[] leftWeights;
        private final long[] neighbors;
        private final long[] contexts;
        private final long[] entrySlots;
        private final LmdbFusedSipFactorizedRuntime.Session memory;
        private final long claimedBytes;

        private int rowCount;
        private int uniqueRootCount;
        private int lane;
        private long runOffset;
        private long runSize;
        private int copiedCount;
        private int copiedIndex;
        private boolean laneMatched;
        private long multiplicity = 1L;
        private boolean closed;

        private WeightedOptionalPatternCursor(FactorizedRowCursor left, PatternPlan right, RowState row,
                boolean bySubject, long predicate, NativeLmdbQuerySource.NativeProbe probe,
                NativeLmdbQuerySource.NativeAdjacency adjacency, NativeBatch leftBatch, long[] roots,
                int[] inputRows, long[] uniqueRoots, int[] groupOffsets, long[] runHandles, long[] uniqueRunHandles,
                long[] leftWeights, long[] neighbors, long[] contexts, long[] entrySlots,
                LmdbFusedSipFactorizedRuntime.Session memory, long claimedBytes) {
            this.left = left;
            this.right = right;
            this.row = row;
            this.bySubject = bySubject;
            this.predicate = predicate;
            this.probe = probe;
            this.adjacency = adjacency;
            this.leftBatch = leftBatch;
            this.roots = roots;
            this.uniqueRoots = uniqueRoots;
            this.inputRows = inputRows;
            this.groupOffsets = groupOffsets;
            this.runHandles = runHandles;
            this.uniqueRunHandles = uniqueRunHandles;
            this.leftWeights = leftWeights;
            this.neighbors = neighbors;
            this.contexts = contexts;
            this.entrySlots = entrySlots;
            this.memory = memory;
            this.claimedBytes = claimedBytes;
        }

        static WeightedOptionalPatternCursor open(FactorizedRowCursor left, PatternPlan right, RowState row,
                long leftProducedMask, int capacity) throws IOException {
            // Only a constant predicate can select a single adjacency. Patterns that carry a
            // statement order or range are declined with null so the caller can use another plan.
            if (!right.p.isConstant() || right.statementOrder != null || right.range != null) {
                return null;
            }
            long available = row.boundMask() | leftProducedMask;
            boolean subjectAvailable = Shape.available(right.s, available);
            boolean objectAvailable = Shape.available(right.o, available);
            if (!subjectAvailable && !objectAvailable) {
                return null;
            }
            // Subject is preferred when both ends are available. The root comes from that end and
            // the neighbor fills the other.
            boolean bySubject = subjectAvailable;
            NativeLmdbQuerySource.NativeProbe probe =
                    row.source.newProbe();
            NativeLmdbQuerySource.NativeAdjacency adjacency = null;
            LmdbFusedSipFactorizedRuntime.Session memory =
                    LmdbFusedSipFactorizedRuntime.current();
            long claimedBytes = 0L;
            try {
                adjacency = probe.adjacency(right.p.constant, bySubject);
                if (adjacency == null) {
                    probe.close();
                    return null;
                }
                long requiredBytes = optionalScratchBytes(row.slots.length, capacity);
                // Scratch memory is claimed before any arrays are allocated. On refusal the
                // adjacency and probe are closed here, because no cursor exists yet to close them.
                if (!memory.claim(requiredBytes)) {
                    MEMORY_REFUSALS.incrementAndGet();
                    adjacency.close();
                    probe.close();
                    return null;
                }
                claimedBytes = requiredBytes;
                return new WeightedOptionalPatternCursor(left, right, row, bySubject, right.p.constant, probe,
                        adjacency, new NativeBatch(row.slots.length, capacity), new long[capacity],
                        new int[capacity], new long[capacity], new int[capacity + 1], new long[capacity],
                        new long[capacity], new long[capacity], new long[capacity], new long[capacity],
                        row.slots.clone(), memory, claimedBytes);
            } catch (IOException | RuntimeException | Error failure) {
                if (claimedBytes > 0L) {
                    memory.release(claimedBytes);
                }
                if (adjacency != null) {
                    adjacency.close();
                }
                probe.close();
                throw failure;
            }
        }

        @Override
        public boolean next() throws IOException {
            while (!closed && !row.cancellation.isCancellationRequested()) {
                if (rowCount == 0 && !loadLeftBatch()) {
                    return false;
                }
                int physical = inputRows[lane];
                long handle = runHandles[lane];
                // A non-positive handle means no run for this root, so the lane goes straight to
                // the unmatched check.
                if (handle > 0L) {
                    if (runSize == 0L) {
                        runSize = adjacency.size(handle);
                    }
                    while (true) {
                        if (row.cancellation.isCancellationRequested()) {
                            close();
                            return false;
                        }
                        // Matches are returned one at a time; copiedIndex and runOffset survive
                        // the return, so the next call resumes inside the same lane and run.
                        while (copiedIndex < copiedCount) {
                            if (row.cancellation.isCancellationRequested()) {
                                close();
                                return false;
                            }
                            long neighbor = neighbors[copiedIndex];
                            long context = contexts[copiedIndex++];
                            long subject = bySubject ? roots[lane] : neighbor;
                            long object = bySubject ? neighbor : roots[lane];
                            if (matchesTerms(right, subject, predicate, object, context, leftBatch, physical)) {
                                laneMatched = true;
                                emit(physical, subject, object, context);
                                return true;
                            }
                        }
                        if (runOffset >= runSize) {
                            break;
                        }
                        // The cast is safe because the value is bounded by neighbors.length, which
                        // is capacity.
                        int requested = (int) Math.min(neighbors.length, runSize - runOffset);
                        int neighborCount = contextSpan.copyAccepted(adjacency, handle, runOffset, runSize,
                                requested, neighbors, 0, contexts, 0, value(right.c, leftBatch, physical),
                                right.contexts.ids, right.namedContextScope);
                        // The offset moves to where the span stopped, not by neighborCount,
                        // because copyAccepted can skip entries whose context is rejected; adding
                        // the accepted count would rescan those entries.
                        runOffset = contextSpan.end();
                        copiedCount = neighborCount;
                        copiedIndex = 0;
                        // Counts entries accepted by the context filter, not every entry scanned
                        // in the run.
                        PAYLOAD_ROWS_DECODED.addAndGet(neighborCount);
                    }
                }
                // Optional semantics: a left row with no accepted neighbor is still emitted once,
                // with the pattern's variables left as the left side had them. A lane that did
                // match moves on without this extra row.
                if (!laneMatched) {
                    emitLeft(physical);
                    advanceLane();
                    return true;
                }
                advanceLane();
            }
            return false;
        }

        private boolean loadLeftBatch() throws IOException {
            leftBatch.clear();
            int count = 0;
            while (count < leftBatch.capacity && left.next()) {
                leftBatch.copyFromRow(row.slots, count);
                leftWeights[count] = left.multiplicity();
                count++;
            }
            if (count == 0) {
                return false;
            }
            leftBatch.finishRows(count);
            Term root = bySubject ? right.s : right.o;
            for (int physical = 0; physical < count; physical++) {
                roots[physical] = value(root, leftBatch, physical);
                inputRows[physical] = physical;
            }
            // The sort keeps roots and inputRows paired and uses unsigned order, so ids with the
            // high bit set sort last. Equal roots become adjacent and are probed once; rows are
            // therefore emitted in root order, not in left input order.
            sortUnsigned(roots, inputRows, 0, count - 1);
            uniqueRootCount = groupSortedRoots(roots, count, uniqueRoots, groupOffsets);
            // One lookup per distinct root; expandRunHandles then copies each handle back to every
            // lane in that root's group. For example, roots 7, 7, 9 need two lookups and fill
            // three lanes.
            adjacency.findBatch(uniqueRoots, 0, uniqueRootCount, uniqueRunHandles, 0);
            expandRunHandles(uniqueRunHandles, uniqueRootCount, groupOffsets, runHandles);
            rowCount = count;
            lane = 0;
            runOffset = 0L;
            runSize = 0L;
            copiedCount = 0;
            copiedIndex = 0;
            laneMatched = false;
            BATCHES.incrementAndGet();
            OPTIONAL_BATCHES.incrementAndGet();
            return true;
        }

        private void emit(int physical, long subject, long object, long context) {
            leftBatch.copyToRow(physical, row.slots);
            bind(right.s, subject, row.slots);
            bind(right.p, predicate, row.slots);
            bind(right.o, object, row.slots);
            bind(right.c, context, row.slots);
            row.recomputeBoundMask();
            // Each output row carries the weight of its left row; a match does not change it.
            multiplicity = leftWeights[physical];
        }

        private void emitLeft(int physical) {
            leftBatch.copyToRow(physical, row.slots);
            row.recomputeBoundMask();
            multiplicity = leftWeights[physical];
        }

        private void advanceLane() {
            lane++;
            runOffset = 0L;
            runSize = 0L;
            copiedCount = 0;
            copiedIndex = 0;
            laneMatched = false;
            // After the last lane, rowCount 0 makes the next call load a fresh left batch.
            if (lane == rowCount) {
                rowCount = 0;
                lane = 0;
            }
        }

        @Override
        public long multiplicity() {
            return multiplicity;
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                // The nested finally blocks make sure each later resource is still closed and the
                // claimed bytes are still released even if an earlier close throws.
                try {
                    left.close();
                } finally {
                    try {
                        adjacency.close();
                    } finally {
                        try {
                            probe.close();
                        } finally {
                            memory.release(claimedBytes);
                            // Restores the slot values captured in open, so the caller's row no
                            // longer holds bindings from the last emitted row after close.
                            System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
                            row.recomputeBoundMask();
                        }
                    }
                }
            }
        }
    }

	/**
	 * Reusable workers that each scan a disjoint tile of the current round. Scratch arrays are allocated once and
	 * overwritten per round.
	 */
	private static final class ParallelPredicateTiles implements AutoCloseable {

        /** Declines the parallel wildcard predicate path. */
        private static final class ParallelPredicateDecline extends IOException {
            private static final long serialVersionUID = 1L;

            ParallelPredicateDecline(String message) {
                super(message);
            }
        }

        private enum Operation {
            ANY,
            CONSTRAINED_MULTIPLICITY,
            MULTIPLICITY,
            NODE_ANY,
            PAYLOAD,
            PRESENCE
        }

		/**
		 * Sentinel round offered to live workers on close. Its null operation and arrays carry no
		 * work; only its identity matters.
		 */
		private static final Round STOP = new Round(null, null, 0, 0, 0, null, null, 0L, 0, 0L, false, 0);

        private final Shape shape;
        private final boolean bySubject;
        private final boolean storageOnlyNodeAny;
        private final RowState parentRow;
        private final int capacity;
        private final int wordsPerBatch;
        private final int tileWidth;
        private final boolean payloadPages;
        private final LmdbFusedSipFactorizedRuntime.Session parentSession;
        private final LmdbNativeProbeDeadline probeDeadline;
        private final LmdbFusedSipFactorizedRuntime.Session memory;
        private final long claimedBytes;
        private final LmdbNativeParallelPipelines.TaskReservation reservation;
        private final PredicateTileWorker[] workers;
        private final Future<?>[] futures;
        private final CountDownLatch ready;
        private final AtomicReference<Throwable> terminalFailure =
                new AtomicReference<>();
        private final int[] mergedMatches;
        private final long[] mergedMultiplicities;
        private final long[] coordinatorSlots;
        private int mergedMatchCount;
        private Round payloadRound;
        private boolean helperTasksRecorded;
        private boolean closed;

		int findAny(int predicateFrom, int predicateCount, long[] nodes, int nodeCount, long[] retiredPredicates)
				throws IOException {
			try {
				Round round = dispatch(Operation.ANY, nodes, nodeCount, predicateFrom, predicateCount,
						retiredPredicates);
				// Matches are concatenated in worker order. mergedMatches must hold every worker's
				// matchCount.
				mergedMatchCount = 0;
				for (WorkerResult result : round.results) {
					System.arraycopy(result.matches, 0, mergedMatches, mergedMatchCount, result.matchCount);
					mergedMatchCount += result.matchCount;
				}
				recordRound(round);
				recordParallelRound();
				return mergedMatchCount;
			} finally {
				// Each find call except findPayloadPage runs exactly one round and then closes the
				// workers. Any later call on this instance fails with "workers are closed".
				close();
			}
		}

		int matchedPredicate(int index) {
			return mergedMatches[index];
		}

		void findMultiplicities(int predicateFrom, int predicateCount, long[] nodes, int nodeCount) throws IOException {
			if (mergedMultiplicities == null) {
				throw new IllegalStateException("wildcard multiplicity scratch was not admitted");
			}
			try {
				Round round = dispatch(Operation.MULTIPLICITY, nodes, nodeCount, predicateFrom, predicateCount, null);
				for (WorkerResult result : round.results) {
					// Multiplicities are predicate-major with a stride of capacity. With capacity
					// 64 and call start 10, a tile starting at predicate 12 lands at (12 - 10) *
					// 64 = 128.
					int destination = (result.predicateFrom - predicateFrom) * capacity;
					System.arraycopy(result.multiplicities, 0, mergedMultiplicities, destination,
							result.predicateCount * capacity);
				}
				recordRound(round);
				recordParallelRound();
				PARALLEL_MULTIPLICITY_ROUNDS.incrementAndGet();
			} finally {
				close();
			}
		}

		void findConstrainedMultiplicities(int predicateFrom, int predicateCount, long[] uniqueNodes,
				int uniqueNodeCount, int[] groupOffsets, int[] inputRows, int physicalNodeCount,
				NativeBatch constraintBatch) throws IOException {
			if (mergedMultiplicities == null) {
				throw new IllegalStateException("wildcard multiplicity scratch was not admitted");
			}
			try {
				Round round = dispatch(Operation.CONSTRAINED_MULTIPLICITY, uniqueNodes, uniqueNodeCount, predicateFrom,
						predicateCount, null, groupOffsets, inputRows, physicalNodeCount, constraintBatch);
				for (WorkerResult result : round.results) {
					int destination = (result.predicateFrom - predicateFrom) * capacity;
					System.arraycopy(result.multiplicities, 0, mergedMultiplicities, destination,
							result.predicateCount * capacity);
				}
				recordRound(round);
				recordParallelRound();
				PARALLEL_MULTIPLICITY_ROUNDS.incrementAndGet();
			} finally {
				close();
			}
		}

		int findPayloadPage(int predicateFrom, int predicateCount, long[] uniqueNodes, int uniqueNodeCount,
				int[] groupOffsets, int[] inputRows, int physicalNodeCount, NativeBatch constraintBatch,
				long generation)
				throws IOException {
			if (!payloadPages) {
				throw new IllegalStateException("wildcard payload pages were not admitted");
			}
			// Payload rounds keep the workers open so later calls can continue the page. The
			// workers close only once every worker reports its payload complete.
			payloadRound = dispatch(Operation.PAYLOAD, uniqueNodes, uniqueNodeCount, predicateFrom, predicateCount,
					null, groupOffsets, inputRows, physicalNodeCount, constraintBatch, generation);
			int rows = 0;
			for (WorkerResult result : payloadRound.results) {
				// addExact throws ArithmeticException rather than wrapping if the per-worker row
				// counts exceed int.
				rows = Math.addExact(rows, result.payloadRowCount);
			}
			recordRound(payloadRound);
			recordParallelRound();
			if (payloadComplete()) {
				close();
			}
			return rows;
		}

		int payloadWorkerCount() {
			return workers.length;
		}

		/**
		 * Payload accessors read the most recent payload round. They are only meaningful after
		 * findPayloadPage and before the next dispatch.
		 */
		int payloadRowCount(int worker) {
			return payloadRound.results[worker].payloadRowCount;
		}

		int payloadInputRow(int worker, int row) {
			return payloadRound.results[worker].payloadInputRows[row];
		}

		long payloadNeighbor(int worker, int row) {
			return payloadRound.results[worker].payloadNeighbors[row];
		}

		long payloadPredicate(int worker, int row) {
			return payloadRound.results[worker].payloadPredicates[row];
		}

		long payloadContext(int worker, int row) {
			return payloadRound.results[worker].payloadContexts[row];
		}

		boolean payloadComplete() {
			for (WorkerResult result : payloadRound.results) {
				if (!result.payloadComplete) {
					return false;
				}
			}
			return true;
		}

		/**
		 * predicateWithinTile is relative to the predicateFrom of the last multiplicity call.
		 */
		long multiplicity(int predicateWithinTile, int nodeLane) {
			return mergedMultiplicities[predicateWithinTile * capacity + nodeLane];
		}

		int findNodes(long[] nodes, int nodeCount, int predicateCount, long[] resolved) throws IOException {
			try {
				Round round = dispatch(Operation.NODE_ANY, nodes, nodeCount, 0, predicateCount, null);
				int resolvedCount = 0;
				for (int worker = 0; worker < workers.length; worker++) {
					// Node lanes are split evenly by worker index. The long cast keeps nodeCount *
					// worker from overflowing int. For example, 10 nodes over 3 workers gives
					// [0,3), [3,6), [6,10).
					int from = (int) ((long) nodeCount * worker / workers.length);
					int to = (int) ((long) nodeCount * (worker + 1) / workers.length);
					long[] matches = round.results[worker].bitmap;
					for (int lane = 0; lane < to - from; lane++) {
						// Worker bitmaps are tile-local: lane 70 of a tile is word 1, bit 6, and
						// maps back to global node from + 70.
						if ((matches[lane >>> 6] & (1L << (lane & 0x3f))) != 0) {
							resolved[resolvedCount++] = nodes[from + lane];
						}
					}
				}
				recordRound(round);
				NODE_LANES_PRUNED.addAndGet(resolvedCount);
				recordParallelRound();
				return resolvedCount;
			} finally {
				close();
			}
		}

		int findNodeMatches(long[] nodes, int nodeCount, int predicateCount, long[] matched) throws IOException {
			try {
				Round round = dispatch(Operation.NODE_ANY, nodes, nodeCount, 0, predicateCount, null);
				Arrays.fill(matched, 0L);
				int matchedCount = 0;
				for (int worker = 0; worker < workers.length; worker++) {
					int from = (int) ((long) nodeCount * worker / workers.length);
					int to = (int) ((long) nodeCount * (worker + 1) / workers.length);
					long[] workerMatches = round.results[worker].bitmap;
					for (int lane = 0; lane < to - from; lane++) {
						if ((workerMatches[lane >>> 6] & (1L << (lane & 0x3f))) != 0) {
							int globalLane = from + lane;
							// The caller's bitmap is global: bit globalLane is set. It is cleared
							// first so lanes with no match read zero.
							matched[globalLane >>> 6] |= 1L << (globalLane & 0x3f);
							matchedCount++;
						}
					}
				}
				recordRound(round);
				NODE_LANES_PRUNED.addAndGet(matchedCount);
				recordParallelRound();
				return matchedCount;
			} finally {
				close();
			}
		}

		void findPresence(int predicateFrom, int predicateCount, long[] nodes, int nodeCount, long[] bitmap)
				throws IOException {
			try {
				Round round = dispatch(Operation.PRESENCE, nodes, nodeCount, predicateFrom, predicateCount, null);
				for (WorkerResult result : round.results) {
					// Presence bits use wordsPerBatch words per predicate, laid out like the
					// multiplicity rows.
					int destination = (result.predicateFrom - predicateFrom) * wordsPerBatch;
					System.arraycopy(result.bitmap, 0, bitmap, destination,
							result.predicateCount * wordsPerBatch);
				}
				recordRound(round);
				recordParallelRound();
			} finally {
				close();
			}
		}

		private void recordParallelRound() {
			PARALLEL_ROUNDS.incrementAndGet();
			HELPER_CHUNKS.addAndGet(workers.length);
			// Helper tasks are counted once per instance, while rounds and chunks are counted
			// every round. A completed round clears the last recorded parallel decline.
			if (!helperTasksRecorded) {
				helperTasksRecorded = true;
				HELPER_TASKS.addAndGet(workers.length);
				LmdbNativeExplain.addRuntimeMetric(parentRow.telemetryTarget,
						"wildcardParallelHelperTasksActual", workers.length);
			}
			LAST_PARALLEL_DECLINE.set(null);
			LmdbNativeExplain.addRuntimeMetric(parentRow.telemetryTarget, "wildcardParallelRoundsActual", 1L);
		}

		private Round dispatch(Operation operation, long[] nodes, int nodeCount, int predicateFrom,
				int predicateCount, long[] retiredPredicates)
				throws IOException {
			return dispatch(operation, nodes, nodeCount, predicateFrom, predicateCount, retiredPredicates,
					null, null, 0, null, 0L);
		}

		private Round dispatch(Operation operation, long[] nodes, int nodeCount, int predicateFrom,
				int predicateCount, long[] retiredPredicates, int[] groupOffsets, int[] inputRows,
				int physicalNodeCount, NativeBatch constraintBatch) throws IOException {
			return dispatch(operation, nodes, nodeCount, predicateFrom, predicateCount, retiredPredicates,
					groupOffsets, inputRows, physicalNodeCount, constraintBatch, 0L);
		}

		private Round dispatch(Operation operation, long[] nodes, int nodeCount, int predicateFrom,
				int predicateCount, long[] retiredPredicates, int[] groupOffsets, int[] inputRows,
				int physicalNodeCount, NativeBatch constraintBatch, long payloadGeneration) throws IOException {
			if (closed) {
				throw new IOException("wildcard predicate workers are closed");
			}
			throwFailure(terminalFailure.get());
			// Slots are copied into the shared coordinator scratch before the round is published.
			// Every worker then reads the same snapshot. The copy is overwritten on the next
			// dispatch, so a round is only valid until then.
			System.arraycopy(parentRow.slots, 0, coordinatorSlots, 0, coordinatorSlots.length);
			Round round = new Round(operation, nodes, nodeCount, predicateFrom, predicateCount, retiredPredicates,
					coordinatorSlots, parentRow.lexicalInputMask, parentRow.lexicalScopeDepth,
					parentRow.logicalSolutionIdentity, parentRow.encounterOrderRequired, groupOffsets, inputRows,
					physicalNodeCount, constraintBatch, payloadGeneration, workers.length);
			for (PredicateTileWorker worker : workers) {
				worker.input.add(round);
			}
			boolean interrupted = false;
			// Polls every 50 ms instead of blocking, so a worker whose future has ended stops the
			// wait instead of hanging. An interrupt requests cancellation and keeps waiting; the
			// interrupt flag is restored below.
			while (round.done.getCount() != 0L) {
				try {
					if (round.done.await(50L, TimeUnit.MILLISECONDS)) {
						break;
					}
				} catch (InterruptedException interruption) {
					interrupted = true;
					parentRow.cancellation.requestCancellation();
				}
				if (workersFinished()) {
					break;
				}
			}
			// Precedence: the shared terminal failure, then the first per-worker failure in worker
			// order. If nothing failed but the latch is still open, a worker left early.
			Throwable failure = terminalFailure.get();
			for (Throwable workerFailure : round.failures) {
				if (failure == null && workerFailure != null) {
					failure = workerFailure;
				}
			}
			if (failure == null && round.done.getCount() != 0L) {
				failure = new IOException("wildcard predicate worker exited before completing its tile");
			}
			// An interrupt always wins. Any other failure is attached as suppressed so it is not
			// lost.
			if (interrupted) {
				Thread.currentThread().interrupt();
				IOException interruption = new IOException(
						"Interrupted while awaiting wildcard predicate workers");
				if (failure != null) {
					interruption.addSuppressed(failure);
				}
				throw interruption;
			}
			throwFailure(failure);
			return round;
		}

		private void recordRound(Round round) {
			long tested = 0L;
			long matched = 0L;
			long exhausted = 0L;
			long payloadRows = 0L;
			for (WorkerResult result : round.results) {
				tested += result.predicatesTested;
				matched += result.predicatesMatched;
				exhausted += result.predicatesExhausted;
				payloadRows += result.payloadRowsDecoded;
			}
			PREDICATES_TESTED.addAndGet(tested);
			PREDICATES_MATCHED.addAndGet(matched);
			PREDICATES_EXHAUSTED.addAndGet(exhausted);
			PAYLOAD_ROWS_DECODED.addAndGet(payloadRows);
		}

		/**
		 * Each worker gets the caller's execution context captured here before submission. If a
		 * submit throws, sources from the failing index onward are closed, since those workers
		 * never ran.
		 */
		private void start(int expectedPredicateCount) throws IOException {
			int submitted = 0;
			try {
				for (int i = 0; i < workers.length; i++) {
					workers[i].expectedPredicateCount = expectedPredicateCount;
					workers[i].replayContext = NativeExecutionContext.captureWorkerContext();
					futures[i] = LmdbNativeParallelPipelines.pool().submit(workers[i]);
					submitted++;
				}
			} catch (RuntimeException | Error failure) {
				for (int i = submitted; i < workers.length; i++) {
					try {
						workers[i].source.close();
					} catch (RuntimeException | Error cleanup) {
						failure.addSuppressed(cleanup);
					}
				}
				throw failure;
			}
			boolean interrupted = false;
			while (ready.getCount() != 0L) {
				try {
					if (ready.await(50L, TimeUnit.MILLISECONDS)) {
						break;
					}
				} catch (InterruptedException interruption) {
					interrupted = true;
					parentRow.cancellation.requestCancellation();
				}
				// Stops waiting once any worker has ended or cancellation is requested. An
				// incomplete ready latch then surfaces as a startup failure.
				if (workersFinished() || parentRow.cancellation.isCancellationRequested()) {
					break;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while starting wildcard predicate workers");
			}
			Throwable failure = terminalFailure.get();
			if (failure == null && ready.getCount() != 0L) {
				failure = new IOException("wildcard predicate worker exited before startup completed");
			}
			throwFailure(failure);
		}

		private boolean workersFinished() {
			for (Future<?> future : futures) {
				if (future != null && future.isDone()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * First failure wins through compareAndSet and is counted once. Later failures are
		 * suppressed onto it, except the same object, which would otherwise be added to itself.
		 */
		private void recordFailure(Throwable failure) {
			Throwable primary = terminalFailure.get();
			if (primary == null && terminalFailure.compareAndSet(null, failure)) {
				LmdbNativeParallelPipelines.WORKER_FAILURES.incrementAndGet();
				return;
			}
			primary = terminalFailure.get();
			if (primary != failure) {
				primary.addSuppressed(failure);
			}
		}

		@Override
		public void close() {
			closeInternal(true);
		}

		private void closeSilently() {
			closeInternal(false);
		}

		/**
		 * Idempotent: closed is set before anything else, so repeated or nested calls return at
		 * once. STOP goes only to workers still running.
		 */
		private void closeInternal(boolean reportFailure) {
			if (closed) {
				return;
			}
			closed = true;
			for (int i = 0; i < workers.length; i++) {
				if (futures[i] != null && !futures[i].isDone()) {
					workers[i].input.offer(STOP);
				}
			}
			boolean interrupted = false;
			Throwable failure = terminalFailure.get();
			for (Future<?> future : futures) {
				if (future != null) {
					// Every future is joined, retrying on interrupt. The reservation and memory
					// are released only after all workers have ended.
					while (true) {
						try {
							future.get();
							break;
						} catch (InterruptedException interruption) {
							interrupted = true;
							parentRow.cancellation.requestCancellation();
						} catch (ExecutionException execution) {
							// Worker exceptions are merged into the terminal failure; the first
							// one becomes primary.
							Throwable cause = execution.getCause() != null ? execution.getCause() : execution;
							if (failure == null) {
								failure = cause;
							} else if (failure != cause) {
								failure.addSuppressed(cause);
							}
							break;
						}
					}
				}
			}
			reservation.close();
			memory.release(claimedBytes);
			if (interrupted) {
				Thread.currentThread().interrupt();
				if (failure == null) {
					failure = new IOException("Interrupted while closing wildcard predicate workers");
				}
			}
			// closeSilently drops the failure. Otherwise an unchecked failure is rethrown as is,
			// and a checked one is wrapped in RuntimeException.
			if (reportFailure && failure != null) {
				if (failure instanceof RuntimeException runtime) {
					throw runtime;
				}
				if (failure instanceof Error error) {
					throw error;
				}
				throw new RuntimeException(failure);
			}
		}

        /**
         * One predicate tile worker. It owns its own source, probe and wildcard adjacency, so workers never share
         * cursor state.
         */
        private final class PredicateTileWorker implements Runnable {
			private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
			NativeExecutionContext.WorkerContext replayContext;
			final int index;
			final NativeLmdbQuerySource.ParallelSource source;
			/**
			 * Capacity one: each worker holds at most one pending round. The add in dispatch
			 * throws IllegalStateException if a round is still queued. The offer in close returns
			 * false instead of throwing.
			 */
			final ArrayBlockingQueue<Round> input = new ArrayBlockingQueue<>(1);
			final long[] handles;
			final long[] bitmap;
			final int[] matches;
			final long[] multiplicities;
			final long[] unresolvedRoots;
			final int[] unresolvedLanes;
			final long[] copyNeighbors;
			final long[] copyContexts;
			final int[] payloadInputRows;
			final long[] payloadNeighbors;
			final long[] payloadPredicates;
			final long[] payloadContexts;
			int expectedPredicateCount;
			RowState workerRow;
			NativeLmdbQuerySource.NativeProbe probe;
			NativeLmdbQuerySource.WildcardAdjacency adjacency;
			long decodedRows;

            private long workerQualifyingMultiplicity(long root, long predicate, long handle, NativeBatch batch,
                    int physicalRow) {
                if (LmdbWildcardPredicateBatch.unrestrictedMultiplicity(ParallelPredicateTiles.this.shape, batch,
                        physicalRow)) {
                    return adjacency.size(handle);
                }

                PatternPlan pattern = ParallelPredicateTiles.this.shape.wildcard;
                long wanted = LmdbWildcardPredicateBatch.value(pattern.c, batch, physicalRow);
                // A context restriction exists when the row binds the context (value 0 or above),
                // a fixed context set applies, or named-context scope excludes the default graph.
                // In that case neighbours and contexts are read through the context-span
                // accessors.
                boolean contextRestricted = wanted >= 0L || pattern.contexts.isFixed() || pattern.namedContextScope;
                boolean inspect = LmdbWildcardPredicateBatch.requiresNonContextInspection(pattern,
                        ParallelPredicateTiles.this.bySubject, batch, physicalRow);
                long count = 0L;
                long end = adjacency.size(handle);
                // An end of 0 makes the first iteration fetch a span at offset 0.
                contextSpan.set(0L, -1L);
                for (long offset = 0L; offset < end; offset++) {
                    if (workerRow.cancellation.isCancellationRequested()) {
                        break;
                    }
                    // Spans are looked up only when the offset leaves the current one. Each lookup
                    // may skip whole spans whose shared context is rejected, so the offset can
                    // jump forward.
                    if (offset >= contextSpan.end()) {
                        offset = LmdbWildcardPredicateBatch.nextAcceptedOffset(adjacency, handle, offset, end,
                                contextSpan, wanted, pattern.contexts, pattern.namedContextScope,
                                workerRow.cancellation);
                        if (offset >= end) {
                            break;
                        }
                        // The whole span shares an accepted context and no other term needs a
                        // per-row check, so every row in it counts at once. For a span from offset
                        // 4 to end 10, this adds 6 and sets the offset to 9. The loop increment
                        // then moves it to 10.
                        if (contextSpan.hasCommonContext() && !inspect) {
                            // addExact throws ArithmeticException instead of wrapping to a
                            // negative count.
                            count = Math.addExact(count, contextSpan.end() - offset);
                            offset = contextSpan.end() - 1L;
                            continue;
                        }
                    }
                    long key = contextRestricted ? adjacency.neighborInContextSpan(handle, offset)
                            : adjacency.neighborAt(handle, offset);
                    long context = contextSpan.hasCommonContext()
                            ? contextSpan.commonContext()
                            : contextRestricted
                                    ? adjacency.contextInContextSpan(handle, offset)
                                    : adjacency.contextAt(handle, offset);
                    // Counted in this worker's own field, not in the shared PAYLOAD_ROWS_DECODED
                    // counter.
                    decodedRows++;
                    long subject = ParallelPredicateTiles.this.bySubject ? root : key;
                    long object = ParallelPredicateTiles.this.bySubject ? key : root;
                    if (LmdbWildcardPredicateBatch.matchesTerms(pattern, subject, predicate, object, context, batch,
                            physicalRow)) {
                        count = Math.addExact(count, 1L);
                    }
                }
                return count;
            }
			long payloadGeneration = Long.MIN_VALUE;
			int payloadPredicateOrdinal;
			int payloadPredicateTo;
			int payloadRootLane;
			int payloadRootOrdinal;
			long payloadRunOffset;
			boolean payloadPlaneReady;
			boolean payloadPredicateMatched;

            @Override
            public void run() {
                boolean readySignalled = false;
                // Carries the parent's session and probe deadline onto this thread for as long as
                // the worker lives.
                try (LmdbFusedSipFactorizedRuntime.Scope session = LmdbFusedSipFactorizedRuntime
                        .inherit(parentSession)) {
                    try (LmdbNativeProbeDeadline.Scope deadline = LmdbNativeProbeDeadline
                            .inherit(probeDeadline)) {
                        try (QueryExecutionContext.Activation activation = replayContext.activate()) {
                            // Each worker gets its own RowState over its own source, so cursors
                            // are never shared; memory scope and runtime plan are shared with the
                            // parent row.
                            workerRow = new RowState(source, parentRow.layout, parentRow.base, parentRow.exactValuesMetrics,
                                    parentRow.cancellation);
                            workerRow.memoryScope = parentRow.memoryScope;
                            workerRow.runtimePlan = parentRow.runtimePlan;
                            probe = source.newProbe();
                            adjacency = probe.wildcardAdjacency(bySubject);
                            // All workers must see the same predicate count, because predicate
                            // ordinals are split between them by position; otherwise the parallel
                            // path is declined.
                            if (adjacency == null || adjacency.predicateCount() != expectedPredicateCount) {
                                throw new ParallelPredicateDecline("wildcard predicate snapshot unavailable");
                            }
                        }
                        // Signalled only after setup succeeded; the finally block signals it on
                        // failure so a thread waiting on ready is never blocked forever.
                        ready.countDown();
                        readySignalled = true;
                        for (;;) {
                            Round round = input.take();
                            if (round == STOP) {
                                return;
                            }
                            boolean abandon = false;
                            try (QueryExecutionContext.Activation activation = replayContext.activate()) {
                                round.results[index] = process(round);
                            } catch (Throwable exception) {
                                round.failures[index] = exception;
                                recordFailure(exception);
                                abandon = true;
                            } finally {
                                // Always counted down, even on failure, so whoever waits on the
                                // round is released.
                                round.done.countDown();
                            }
                            // After its first failure a worker stops taking rounds; rounds still
                            // queued are failed in the finally block.
                            if (abandon) {
                                return;
                            }
                        }
                    }
                } catch (Throwable exception) {
                    recordFailure(exception);
                    // Restores the interrupt flag that take() cleared.
                    if (exception instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                } finally {
                    // Fails every round still queued and counts it down, so no waiter hangs on a
                    // worker that has exited; an existing failure is kept.
                    for (Round pending = input.poll(); pending != null; pending = input.poll()) {
                        if (pending != STOP) {
                            if (pending.failures[index] == null) {
                                pending.failures[index] = new IOException(
                                        "wildcard predicate worker exited before running its tile");
                            }
                            pending.done.countDown();
                        }
                    }
                    if (!readySignalled) {
                        ready.countDown();
                    }
                    // Closes adjacency, then probe, then source. The first failure is kept and
                    // later ones are suppressed into it; the identity check avoids adding an
                    // exception to itself, which addSuppressed rejects.
                    Throwable closeFailure = null;
                    try {
                        if (adjacency != null) {
                            adjacency.close();
                        }
                    } catch (RuntimeException | Error exception) {
                        closeFailure = exception;
                    }
                    try {
                        if (probe != null) {
                            probe.close();
                        }
                    } catch (RuntimeException | Error exception) {
                        if (closeFailure == null) {
                            closeFailure = exception;
                        } else if (closeFailure != exception) {
                            closeFailure.addSuppressed(exception);
                        }
                    }
                    try {
                        source.close();
                    } catch (RuntimeException | Error exception) {
                        if (closeFailure == null) {
                            closeFailure = exception;
                        } else if (closeFailure != exception) {
                            closeFailure.addSuppressed(exception);
                        }
                    }
                    if (closeFailure != null) {
                        recordFailure(closeFailure);
                    }
                }
            }

            private WorkerResult process(Round round) {
                // The worker copies the parent's slot values for each round, then recomputes the
                // bound mask because it derives from those slots.
                System.arraycopy(round.rowSlots, 0, workerRow.slots, 0, workerRow.slots.length);
                workerRow.recomputeBoundMask();
                workerRow.lexicalInputMask = round.lexicalInputMask;
                workerRow.lexicalScopeDepth = round.lexicalScopeDepth;
                workerRow.logicalSolutionIdentity = round.logicalSolutionIdentity;
                workerRow.encounterOrderRequired = round.encounterOrderRequired;
                if (round.operation == Operation.NODE_ANY) {
                    return processNodeAny(round);
                }
                if (round.operation == Operation.PAYLOAD) {
                    return processPayload(round);
                }
                // Each worker takes an even share of the round's predicate ordinals.
                int from = round.predicateFrom
                        + (int) ((long) round.predicateCount * index / workers.length);
                int to = round.predicateFrom
                        + (int) ((long) round.predicateCount * (index + 1) / workers.length);
                int localPredicateCount = to - from;
                // The bitmap holds one row of wordsPerBatch words per local predicate, with one
                // bit per unique node; only the rows this round uses are cleared.
                Arrays.fill(bitmap, 0, localPredicateCount * wordsPerBatch, 0L);
                if (round.operation == Operation.MULTIPLICITY
                        || round.operation == Operation.CONSTRAINED_MULTIPLICITY) {
                    // Multiplicities hold one row of handles.length entries per local predicate.
                    // CONSTRAINED_MULTIPLICITY indexes a row by input offset, MULTIPLICITY by
                    // unique node offset.
                    Arrays.fill(multiplicities, 0, localPredicateCount * handles.length, 0L);
                }
                int matchCount = 0;
                long tested = 0;
                long matched = 0;
                long exhausted = 0;
                long payloadRows = 0;
                decodedRows = 0L;
                for (int predicateOrdinal = from; predicateOrdinal < to; predicateOrdinal++) {
                    if (workerRow.cancellation.isCancellationRequested()) {
                        break;
                    }
                    // Retired predicates are skipped for ANY only and are not counted as tested.
                    if (round.operation == Operation.ANY
                            && bitSet(round.retiredPredicates, predicateOrdinal)) {
                        continue;
                    }
                    adjacency.bind(predicateOrdinal);
                    tested++;
                    // If the largest key is below nodes[0], no node can be present. This relies on
                    // round.nodes being in ascending unsigned order.
                    if (adjacency.keyCount() == 0
                            || Long.compareUnsigned(adjacency.maximumKey(), round.nodes[0]) < 0) {
                        exhausted++;
                        continue;
                    }
                    long predicate = adjacency.predicateAt(predicateOrdinal);
                    if (round.operation == Operation.CONSTRAINED_MULTIPLICITY) {
                        adjacency.findBatch(round.nodes, 0, round.nodeCount, handles, 0);
                        boolean any = false;
                        int rowOffset = (predicateOrdinal - from) * handles.length;
                        for (int uniqueOffset = 0; uniqueOffset < round.nodeCount; uniqueOffset++) {
                            long handle = handles[uniqueOffset];
                            // A handle of zero or less means the node has no run under this
                            // predicate.
                            if (handle <= 0L) {
                                continue;
                            }
                            for (int offset = round.groupOffsets[uniqueOffset]; offset < round.groupOffsets[uniqueOffset
                                    + 1]; offset++) {
                                int inputRow = round.inputRows[offset];
                                long rowPredicate = value(shape.wildcard.p, round.constraintBatch, inputRow);
                                // A row value of -1 means the row leaves the predicate open, so it
                                // matches every predicate.
                                if (rowPredicate == -1L || rowPredicate == predicate) {
                                    long count = workerQualifyingMultiplicity(round.nodes[uniqueOffset], predicate,
                                            handle, round.constraintBatch, inputRow);
                                    multiplicities[rowOffset + offset] = count;
                                    any |= count != 0L;
                                }
                            }
                        }
                        if (any) {
                            matched++;
                        }
                        payloadRows = decodedRows;
                        continue;
                    }
                    if (round.operation == Operation.MULTIPLICITY) {
                        adjacency.findBatch(round.nodes, 0, round.nodeCount, handles, 0);
                        boolean any = false;
                        int rowOffset = (predicateOrdinal - from) * handles.length;
                        for (int uniqueOffset = 0; uniqueOffset < round.nodeCount; uniqueOffset++) {
                            long handle = handles[uniqueOffset];
                            if (handle <= 0L) {
                                continue;
                            }
                            multiplicities[rowOffset + uniqueOffset] = adjacency.size(handle);
                            any = true;
                        }
                        if (any) {
                            matched++;
                        }
                        continue;
                    }
                    // Without run inspection, having a run for any node is enough, so no per-node
                    // handles are needed.
                    boolean typeOnlyAny = round.operation == Operation.ANY
                            && !requiresRunInspection(shape.wildcard, workerRow);
                    if (typeOnlyAny) {
                        if (adjacency.anyBatch(round.nodes, 0, round.nodeCount, handles, 0) >= 0) {
                            matches[matchCount++] = predicateOrdinal;
                            matched++;
                        }
                        continue;
                    }
                    if (round.operation == Operation.ANY) {
                        adjacency.findBatch(round.nodes, 0, round.nodeCount, handles, 0);
                        boolean any = false;
                        // Stops at the first qualifying node, because ANY needs only one per
                        // predicate.
                        for (int uniqueOffset = 0; uniqueOffset < round.nodeCount && !any; uniqueOffset++) {
                            long handle = handles[uniqueOffset];
                            if (handle <= 0L) {
                                continue;
                            }
                            long qualification = workerQualifies(round.nodes[uniqueOffset], predicate, handle);
                            // The high bits of the qualification carry the decoded row count and
                            // the low bit carries the match.
                            payloadRows += qualification >>> 1;
                            any = (qualification & 1L) != 0L;
                        }
                        if (any) {
                            matches[matchCount++] = predicateOrdinal;
                            matched++;
                        }
                        continue;
                    }
                    adjacency.findBatch(round.nodes, 0, round.nodeCount, handles, 0);
                    boolean any = false;
                    int localPredicateOrdinal = predicateOrdinal - from;
                    for (int uniqueOffset = 0; uniqueOffset < round.nodeCount; uniqueOffset++) {
                        long handle = handles[uniqueOffset];
                        if (handle <= 0L) {
                            continue;
                        }
                        long qualification = workerQualifies(round.nodes[uniqueOffset], predicate, handle);
                        payloadRows += qualification >>> 1;
                        if ((qualification & 1L) != 0L) {
                            // Bit uniqueOffset of this predicate's row. Example: offset 70 sets
                            // bit 6 of the second word.
                            int word = localPredicateOrdinal * wordsPerBatch + (uniqueOffset >>> 6);
                            bitmap[word] |= 1L << (uniqueOffset & 63);
                            any = true;
                        }
                    }
                    if (any) {
                        matched++;
                    }
                }
                return new WorkerResult(from, localPredicateCount, bitmap, matches, multiplicities, matchCount, tested,
                        matched, exhausted, payloadRows, null, null, null, null, 0, true);
            }

            /**
             * Copies matching payload rows of this worker's predicate tile, resuming where the previous call of the
             * same payload generation stopped once the output capacity was reached.
             */
            private WorkerResult processPayload(Round round) {
                int from = round.predicateFrom
                        + (int) ((long) round.predicateCount * index / workers.length);
                int to = round.predicateFrom
                        + (int) ((long) round.predicateCount * (index + 1) / workers.length);
                if (payloadGeneration != round.payloadGeneration) {
                    payloadGeneration = round.payloadGeneration;
                    payloadPredicateOrdinal = from;
                    payloadPredicateTo = to;
                    payloadRootLane = 0;
                    payloadRootOrdinal = 0;
                    payloadRunOffset = 0L;
                    payloadPlaneReady = false;
                    payloadPredicateMatched = false;
                } else if (payloadPredicateTo != to || payloadPredicateOrdinal < from) {
                    throw new IllegalStateException("wildcard payload generation changed its predicate tile");
                }
                int rows = 0;
                long tested = 0;
                long matched = 0;
                long exhausted = 0;
                long decoded = 0;
                while (rows < capacity && payloadPredicateOrdinal < payloadPredicateTo
                        && !workerRow.cancellation.isCancellationRequested()) {
                    if (!payloadPlaneReady) {
                        adjacency.bind(payloadPredicateOrdinal);
                        tested++;
                        if (adjacency.keyCount() == 0
                                || Long.compareUnsigned(adjacency.maximumKey(), round.nodes[0]) < 0) {
                            exhausted++;
                            payloadPredicateOrdinal++;
                            continue;
                        }
                        adjacency.findBatch(round.nodes, 0, round.nodeCount, handles, 0);
                        // After expansion, handles are indexed by physical input lane, not by
                        // unique node. That is why the lookup below uses payloadRootLane.
                        expandRunHandlesInPlace(handles, round.nodeCount, round.groupOffsets);
                        payloadRootLane = 0;
                        payloadRootOrdinal = 0;
                        payloadRunOffset = 0L;
                        payloadPlaneReady = true;
                        payloadPredicateMatched = false;
                    }
                    long predicate = adjacency.predicateAt(payloadPredicateOrdinal);
                    while (payloadRootLane < round.physicalNodeCount && rows < capacity
                            && !workerRow.cancellation.isCancellationRequested()) {
                        // Moves the unique-node ordinal forward until its group in groupOffsets
                        // contains the current lane, so the root value matches that lane.
                        while (payloadRootOrdinal + 1 < round.nodeCount
                                && payloadRootLane >= round.groupOffsets[payloadRootOrdinal + 1]) {
                            payloadRootOrdinal++;
                        }
                        int inputRow = round.inputRows[payloadRootLane];
                        long rowPredicate = value(shape.wildcard.p, round.constraintBatch, inputRow);
                        long handle = handles[payloadRootLane];
                        if (handle > 0L && (rowPredicate == -1L || rowPredicate == predicate)) {
                            long runSize = adjacency.size(handle);
                            while (payloadRunOffset < runSize && rows < capacity
                                    && !workerRow.cancellation.isCancellationRequested()) {
                                // Never asks for more than the output arrays have room for, so
                                // rows stays within capacity.
                                int requested = (int) Math.min((long) capacity - rows, runSize - payloadRunOffset);
                                int neighborCount = contextSpan.copyAccepted(adjacency, handle, payloadRunOffset,
                                        runSize, requested, copyNeighbors, 0, copyContexts, 0,
                                        value(shape.wildcard.c, round.constraintBatch, inputRow),
                                        shape.wildcard.contexts.ids, shape.wildcard.namedContextScope);
                                // Resumes after the span the copy covered, which can include
                                // entries it did not accept, so they are not scanned again.
                                payloadRunOffset = contextSpan.end();
                                decoded += (long) neighborCount;
                                for (int copied = 0; copied < neighborCount
                                        && !workerRow.cancellation.isCancellationRequested(); copied++) {
                                    long neighbor = copyNeighbors[copied];
                                    long context = copyContexts[copied];
                                    long root = round.nodes[payloadRootOrdinal];
                                    long subject = bySubject ? root : neighbor;
                                    long object = bySubject ? neighbor : root;
                                    if (matchesTerms(shape.wildcard, subject, predicate, object, context,
                                            round.constraintBatch, inputRow)) {
                                        payloadInputRows[rows] = inputRow;
                                        payloadNeighbors[rows] = neighbor;
                                        payloadPredicates[rows] = predicate;
                                        payloadContexts[rows] = context;
                                        rows++;
                                        payloadPredicateMatched = true;
                                    }
                                }
                            }
                            // A lane advances only once its run is fully consumed. A run cut short
                            // by capacity resumes at payloadRunOffset on the next call.
                            if (payloadRunOffset == runSize) {
                                payloadRootLane++;
                                payloadRunOffset = 0L;
                            }
                            continue;
                        }
                        payloadRootLane++;
                        payloadRunOffset = 0L;
                    }
                    // A predicate counts as finished only when every lane has been visited. If
                    // capacity ran out first, the plane stays ready and the next call resumes it.
                    if (payloadRootLane == round.physicalNodeCount) {
                        if (payloadPredicateMatched) {
                            matched++;
                        }
                        payloadPredicateOrdinal++;
                        payloadRootLane = 0;
                        payloadRootOrdinal = 0;
                        payloadRunOffset = 0L;
                        payloadPlaneReady = false;
                        payloadPredicateMatched = false;
                    }
                }
                // The last flag reports that the whole tile has been drained for this generation.
                return new WorkerResult(from, to - from, null, null, null, 0, tested, matched, exhausted, decoded,
                        payloadInputRows, payloadNeighbors, payloadPredicates, payloadContexts, rows,
                        payloadPredicateOrdinal == payloadPredicateTo);
            }

            private WorkerResult processNodeAny(Round round) {
                // NODE_ANY splits the roots rather than the predicates, and each worker tries
                // every predicate against its own slice.
                int from = (int) ((long) round.nodeCount * index / workers.length);
                int to = (int) ((long) round.nodeCount * (index + 1) / workers.length);
                int unresolved = to - from;
                System.arraycopy(round.nodes, from, unresolvedRoots, 0, unresolved);
                for (int offset = 0; offset < unresolved; offset++) {
                    // Lanes are positions local to this worker's slice, so bitmap bits are
                    // relative to from.
                    unresolvedLanes[offset] = offset;
                }
                int selectedWords = words(unresolved);
                Arrays.fill(bitmap, 0, selectedWords, 0L);
                long tested = 0;
                long matched = 0;
                long exhausted = 0;
                long payloadRows = 0;
                // Stops early once every root in the slice is resolved.
                for (int predicateOrdinal = 0; predicateOrdinal < round.predicateCount && unresolved > 0; predicateOrdinal++) {
                    if (workerRow.cancellation.isCancellationRequested()) {
                        break;
                    }
                    adjacency.bind(predicateOrdinal);
                    tested++;
                    // Compaction keeps the order of the roots, so unresolvedRoots[0] remains the
                    // smallest unresolved root.
                    if (adjacency.keyCount() == 0
                            || Long.compareUnsigned(adjacency.maximumKey(), unresolvedRoots[0]) < 0) {
                        exhausted++;
                        continue;
                    }
                    adjacency.findBatch(unresolvedRoots, 0, unresolved, handles, 0);
                    long predicate = adjacency.predicateAt(predicateOrdinal);
                    int retained = 0;
                    boolean predicateMatched = false;
                    // Resolved roots are marked in the bitmap; the rest are compacted for the next predicate.
                    for (int offset = 0; offset < unresolved; offset++) {
                        long handle = handles[offset];
                        boolean any = false;
                        if (handle > 0L) {
                            // In storage-only mode, having a run is enough to resolve the root,
                            // and the run is not inspected.
                            if (storageOnlyNodeAny) {
                                any = true;
                            } else {
                                long qualification = workerQualifies(unresolvedRoots[offset], predicate, handle);
                                payloadRows += qualification >>> 1;
                                any = (qualification & 1L) != 0L;
                            }
                        }
                        if (any) {
                            int lane = unresolvedLanes[offset];
                            bitmap[lane >>> 6] |= 1L << (lane & 63);
                            predicateMatched = true;
                        } else {
                            unresolvedRoots[retained] = unresolvedRoots[offset];
                            unresolvedLanes[retained++] = unresolvedLanes[offset];
                        }
                    }
                    unresolved = retained;
                    if (predicateMatched) {
                        matched++;
                    }
                }
                // matchCount is zero here; callers read only the bitmap.
                return new WorkerResult(0, 0, bitmap, matches, null, 0, tested, matched, exhausted, payloadRows,
                        null, null, null, null, 0, true);
            }

            /** Returns the decoded row count shifted left by one, with the low bit set when a row matches. */
            private long workerQualifies(long root, long predicate, long handle) {
                if (!requiresRunInspection(shape.wildcard, workerRow)) {
                    return 1L;
                }
                PatternPlan pattern = shape.wildcard;
                long wanted = pattern.c.lookup(workerRow.slots);
                // A bound context slot, a fixed context set or a named-context scope requires
                // reading entries through the context span.
                boolean constrained = wanted >= 0L || pattern.contexts.isFixed() || pattern.namedContextScope;
                boolean inspectNonContext = requiresNonContextInspection(pattern, bySubject, workerRow);
                long visited = 0L;
                long size = adjacency.size(handle);
                contextSpan.set(0L, -1L);
                for (long offset = 0L; offset < size; offset++) {
                    if (workerRow.cancellation.isCancellationRequested()) {
                        // On cancellation the count is returned without the match bit.
                        return visited << 1;
                    }
                    if (offset >= contextSpan.end()) {
                        // Jumps to the next accepted context span. The loop increment then
                        // continues from the offset it returns.
                        offset = nextAcceptedOffset(adjacency, handle, offset, size, contextSpan, wanted,
                                pattern.contexts, pattern.namedContextScope, workerRow.cancellation);
                        if (offset >= size) {
                            break;
                        }
                        // When the span shares one accepted context and no other term needs
                        // checking, the first entry of the span is enough to match.
                        if (contextSpan.hasCommonContext() && !inspectNonContext) {
                            return visited << 1 | 1;
                        }
                    }

                    // Constrained scans read through the current span; other scans read the run
                    // directly.
                    long neighbor = constrained
                            ? adjacency.neighborInContextSpan(handle, offset)
                            : adjacency.neighborAt(handle, offset);
                    long context = contextSpan.hasCommonContext()
                            ? contextSpan.commonContext()
                            : constrained
                                    ? adjacency.contextInContextSpan(handle, offset)
                                    : adjacency.contextAt(handle, offset);
                    visited++;
                    long subject = bySubject ? root : neighbor;
                    long object = bySubject ? neighbor : root;
                    if (matchesTerms(pattern, subject, predicate, object, context, workerRow)) {
                        return visited << 1 | 1;
                    }
                }
                return visited << 1;
            }

			PredicateTileWorker(int index, NativeLmdbQuerySource.ParallelSource source, int capacity,
					int localPredicates, boolean retainMultiplicities, boolean retainPayloadPages) {
				this.index = index;
				this.source = source;
				handles = new long[capacity];
				// multiplyExact fails fast if the scratch size would overflow int. The bitmap
				// holds wordsPerBatch words for each local predicate.
				bitmap = new long[Math.multiplyExact(wordsPerBatch, localPredicates)];
				matches = new int[localPredicates];
				// Multiplicity and payload scratch exist only when admitted. They stay null
				// otherwise, and the public entry points check admission first.
				multiplicities = retainMultiplicities ? new long[Math.multiplyExact(capacity, localPredicates)] : null;
				unresolvedRoots = new long[capacity];
				unresolvedLanes = new int[capacity];
				copyNeighbors = retainPayloadPages ? new long[capacity] : null;
				copyContexts = retainPayloadPages ? new long[capacity] : null;
				payloadInputRows = retainPayloadPages ? new int[capacity] : null;
				payloadNeighbors = retainPayloadPages ? new long[capacity] : null;
				payloadPredicates = retainPayloadPages ? new long[capacity] : null;
				payloadContexts = retainPayloadPages ? new long[capacity] : null;
			}

        }

        private static final class Round {
            final Operation operation;
            final long[] nodes;
            final int nodeCount;
            final int predicateFrom;
            final int predicateCount;
            final long[] retiredPredicates;
            final long[] rowSlots;
            final long lexicalInputMask;
            final int lexicalScopeDepth;
            final long logicalSolutionIdentity;
            final boolean encounterOrderRequired;
            final int[] groupOffsets;
            final int[] inputRows;
            final int physicalNodeCount;
            final NativeBatch constraintBatch;
            final long payloadGeneration;
            final WorkerResult[] results;
            final Throwable[] failures;
            final CountDownLatch done;

            /**
             * Builds a round without grouping, input rows, constraint batch or payload generation.
             * These fields stay null, or 0 for the numbers.
             */
            Round(Operation operation, long[] nodes, int nodeCount, int predicateFrom, int predicateCount,
                    long[] retiredPredicates, long[] rowSlots, long lexicalInputMask, int lexicalScopeDepth,
                    long logicalSolutionIdentity, boolean encounterOrderRequired, int workers) {
                this(operation, nodes, nodeCount, predicateFrom, predicateCount, retiredPredicates, rowSlots,
                        lexicalInputMask, lexicalScopeDepth, logicalSolutionIdentity, encounterOrderRequired,
                        null, null, 0, null, 0L, workers);
            }

            Round(Operation operation, long[] nodes, int nodeCount, int predicateFrom, int predicateCount,
                    long[] retiredPredicates, long[] rowSlots, long lexicalInputMask, int lexicalScopeDepth,
                    long logicalSolutionIdentity, boolean encounterOrderRequired, int[] groupOffsets, int[] inputRows,
                    int physicalNodeCount, NativeBatch constraintBatch, long payloadGeneration, int workers) {
                this.operation = operation;
                this.nodes = nodes;
                this.nodeCount = nodeCount;
                this.predicateFrom = predicateFrom;
                this.predicateCount = predicateCount;
                this.retiredPredicates = retiredPredicates;
                this.rowSlots = rowSlots;
                this.lexicalInputMask = lexicalInputMask;
                this.lexicalScopeDepth = lexicalScopeDepth;
                this.logicalSolutionIdentity = logicalSolutionIdentity;
                this.encounterOrderRequired = encounterOrderRequired;
                this.groupOffsets = groupOffsets;
                this.inputRows = inputRows;
                this.physicalNodeCount = physicalNodeCount;
                this.constraintBatch = constraintBatch;
                this.payloadGeneration = payloadGeneration;
                // One result slot and one failure slot per worker. The latch is counted down once
                // per worker.
                this.results = new WorkerResult[workers];
                this.failures = new Throwable[workers];
                this.done = new CountDownLatch(workers);
            }
        }

        private static final class WorkerResult {
            final int predicateFrom;
            final int predicateCount;
            final long[] bitmap;
            final int[] matches;
            final long[] multiplicities;
            final int matchCount;
            final long predicatesTested;
            final long predicatesMatched;
            final long predicatesExhausted;
            final long payloadRowsDecoded;
            final int[] payloadInputRows;
            final long[] payloadNeighbors;
            final long[] payloadPredicates;
            final long[] payloadContexts;
            final int payloadRowCount;
            final boolean payloadComplete;

            WorkerResult(int predicateFrom, int predicateCount, long[] bitmap, int[] matches, long[] multiplicities,
                    int matchCount, long predicatesTested, long predicatesMatched, long predicatesExhausted,
                    long payloadRowsDecoded, int[] payloadInputRows, long[] payloadNeighbors,
                    long[] payloadPredicates, long[] payloadContexts, int payloadRowCount, boolean payloadComplete) {
                this.predicateFrom = predicateFrom;
                this.predicateCount = predicateCount;
                this.bitmap = bitmap;
                this.matches = matches;
                this.multiplicities = multiplicities;
                this.matchCount = matchCount;
                this.predicatesTested = predicatesTested;
                this.predicatesMatched = predicatesMatched;
                this.predicatesExhausted = predicatesExhausted;
                this.payloadRowsDecoded = payloadRowsDecoded;
                this.payloadInputRows = payloadInputRows;
                this.payloadNeighbors = payloadNeighbors;
                this.payloadPredicates = payloadPredicates;
                this.payloadContexts = payloadContexts;
                this.payloadRowCount = payloadRowCount;
                this.payloadComplete = payloadComplete;
            }
        }

        private ParallelPredicateTiles(Shape shape, boolean bySubject, boolean storageOnlyNodeAny,
                RowState parentRow, int capacity, int wordsPerBatch, int tileWidth,
                boolean multiplicities, boolean payloadPages, NativeLmdbQuerySource.ParallelSource[] sources,
                LmdbNativeParallelPipelines.TaskReservation reservation,
                LmdbFusedSipFactorizedRuntime.Session memory, long claimedBytes) {
            this.shape = shape;
            this.bySubject = bySubject;
            this.storageOnlyNodeAny = storageOnlyNodeAny;
            this.parentRow = parentRow;
            this.capacity = capacity;
            this.wordsPerBatch = wordsPerBatch;
            this.tileWidth = tileWidth;
            this.payloadPages = payloadPages;
            // The session and deadline are captured on the opening thread, before any worker runs.
            this.parentSession =
                    LmdbFusedSipFactorizedRuntime.currentOrNull();
            this.probeDeadline = LmdbNativeProbeDeadline.currentOrNull();
            this.memory = memory;
            this.claimedBytes = claimedBytes;
            this.reservation = reservation;
            this.workers = new PredicateTileWorker[sources.length];
            this.futures = new Future<?>[sources.length];
            this.ready = new CountDownLatch(sources.length);
            this.mergedMatches = new int[tileWidth];
            // multiplyExact throws ArithmeticException instead of allocating a wrapped size. For
            // example, a width of 4 and capacity of 256 give 1024 slots.
            this.mergedMultiplicities = multiplicities
                    ? new long[Math.multiplyExact(tileWidth, capacity)] : null;
            this.coordinatorSlots = new long[parentRow.slots.length];
            // Ceiling division: a width of 5 over 2 sources gives each worker room for 3
            // predicates.
            int localPredicates = (tileWidth + sources.length - 1) / sources.length;
            for (int index = 0; index < sources.length; index++) {
                workers[index] = new PredicateTileWorker(index, sources[index], capacity,
                        localPredicates, multiplicities, payloadPages);
            }
        }

        static ParallelPredicateTiles tryOpen(Shape shape, RowState row, int capacity,
                int wordsPerBatch, int requestedTileWidth, int predicateCount, int nodeCount)
                throws IOException {
            return tryOpen(shape, shape.bySubject, false, row, capacity, wordsPerBatch,
                    requestedTileWidth, predicateCount, nodeCount, false, false, false);
        }

        static ParallelPredicateTiles tryOpenNodeAny(Shape shape, RowState row, int capacity,
                int predicateCount, int nodeCount) throws IOException {
            // At least 2 and at most capacity. For example, capacity 64 with 1 predicate gives 2,
            // and with 100 predicates gives 64.
            int scratchWidth = Math.min(capacity, Math.max(2, predicateCount));
            return tryOpen(shape, shape.bySubject, false, row, capacity, words(capacity), scratchWidth,
                    predicateCount, nodeCount, true, false, false);
        }

        static ParallelPredicateTiles tryOpenStorageNodeAny(boolean bySubject, RowState row, int capacity,
                int predicateCount, int nodeCount) throws IOException {
            int scratchWidth = Math.min(capacity, Math.max(2, predicateCount));
            return tryOpen(null, bySubject, true, row, capacity, words(capacity), scratchWidth,
                    predicateCount, nodeCount, true, false, false);
        }

        static ParallelPredicateTiles tryOpenMultiplicities(Shape shape, RowState row, int capacity,
                int requestedTileWidth, int predicateCount, int nodeCount) throws IOException {
            return tryOpen(shape, shape.bySubject, false, row, capacity, words(capacity),
                    requestedTileWidth, predicateCount, nodeCount, false, true, false);
        }

        static ParallelPredicateTiles tryOpenPayload(Shape shape, RowState row, int capacity,
                int requestedTileWidth, int predicateCount, int nodeCount) throws IOException {
            return tryOpen(shape, shape.bySubject, false, row, capacity, words(capacity),
                    requestedTileWidth, predicateCount, nodeCount, false, false, true);
        }

        private static ParallelPredicateTiles tryOpen(Shape shape, boolean bySubject,
                boolean storageOnlyNodeAny, RowState row, int capacity,
                int wordsPerBatch, int requestedTileWidth, int predicateCount, int nodeCount,
                boolean nodePartition, boolean multiplicities, boolean payloadPages) throws IOException {
            // Parallel work is never nested, whether an outer pipeline already owns the
            // parallelism or the row's source is already a per-worker source.
            if (row.parallelOwnership == RowState.ParallelOwnership.OUTER_PIPELINE) {
                recordParallelDecline(row, "outer-parallel-active");
                return null;
            }
            if (row.source instanceof NativeLmdbQuerySource.ParallelSource) {
                recordParallelDecline(row, "nested-parallel-source");
                return null;
            }
            // Node partitioning needs at least two nodes to split. Predicate tiling needs at least
            // two predicates and a requested width of at least two. Anything else is declined as
            // too-few-ranges.
            if (LmdbNativeParallelPipelines.enabled()
                    && predicateCount >= 1
                    && nodeCount >= (nodePartition ? 2 : 1)
                    && (nodePartition || requestedTileWidth >= 2
                            && predicateCount >= 2)) {
                int maximumTileWidth = nodePartition
                        ? requestedTileWidth : Math.min(requestedTileWidth, predicateCount);
                // Computed in double so the product of two large ints cannot overflow. The negated
                // comparison also declines when either value is NaN.
                double estimatedWork = (double) nodeCount
                        * (nodePartition ? predicateCount : maximumTileWidth);
                if (!(estimatedWork >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
                    recordParallelDecline(row, "below-work-threshold");
                    return null;
                }
                int configuredWorkers = LmdbNativeParallelPipelines.configuredThreads();
                if (configuredWorkers < 1) {
                    recordParallelDecline(row, "too-few-ranges");
                    return null;
                }
                LmdbFusedSipFactorizedRuntime.Session memory =
                        LmdbFusedSipFactorizedRuntime.current();
                boolean memoryRefused = false;
                // Halve the tile width (and then the worker count) until both the task budget and memory allow it.
                for (int candidateWidth = maximumTileWidth; candidateWidth >= 2;
                        candidateWidth = candidateWidth == 2 ? 1 : Math.max(2, candidateWidth >>> 1)) {
                    int desiredWorkers =
                            Math.min(configuredWorkers, nodePartition ? nodeCount : candidateWidth);
                    // Inside one width, a refused memory claim halves the worker count: 8, 4, 2,
                    // 1, then 0 ends the loop and the next narrower width is tried. A null
                    // reservation skips straight to the next width.
                    while (desiredWorkers >= 1) {
                        LmdbNativeParallelPipelines.TaskReservation reservation =
                                LmdbNativeParallelPipelines.tryReserveTasks(false, desiredWorkers);
                        if (reservation == null) {
                            recordParallelDecline(row, "task-budget");
                            break;
                        }
                        int grantedWorkers = reservation.grantedWorkers();
                        long requiredBytes = parallelPredicateScratchBytes(row.slots.length,
                                capacity, wordsPerBatch, candidateWidth, grantedWorkers,
                                multiplicities, payloadPages);
                        if (!memory.claim(requiredBytes)) {
                            memoryRefused = true;
                            reservation.close();
                            desiredWorkers = grantedWorkers == 1
                                    ? 0 : Math.max(1, grantedWorkers >>> 1);
                            continue;
                        }
                        NativeLmdbQuerySource.ParallelSource[] sources = null;
                        ParallelPredicateTiles parallel = null;
                        // The invalid-sources branch below releases memory and the reservation,
                        // then may throw a close failure that lands in the catch blocks; this flag
                        // keeps those blocks from releasing the same bytes and reservation a
                        // second time.
                        boolean unhandedResourcesReleased = false;
                        try {
                            sources = row.source.openParallelSources(grantedWorkers);
                            if (!validParallelSources(sources, grantedWorkers)) {
                                recordParallelDecline(row, "snapshot-source-unavailable");
                                // With no prior failure, the first close error is returned and
                                // later ones are attached to it as suppressed.
                                Throwable cleanup = closeParallelSources(sources, null);
                                memory.release(requiredBytes);
                                reservation.close();
                                unhandedResourcesReleased = true;
                                throwUnchecked(cleanup);
                                return null;
                            }
                            // Once the constructor returns, the instance owns the sources, the
                            // reservation and the claimed bytes, so the catch blocks release them
                            // through closeSilently instead of one by one.
                            parallel = new ParallelPredicateTiles(shape, bySubject,
                                    storageOnlyNodeAny, row, capacity, wordsPerBatch, candidateWidth,
                                    multiplicities, payloadPages, sources, reservation, memory,
                                    requiredBytes);
                            parallel.start(predicateCount);
                            // Counted only after start succeeded, so declined attempts add no
                            // workers.
                            WORKERS.addAndGet(grantedWorkers);
                            return parallel;
                        } catch (ParallelPredicateDecline decline) {
                            if (parallel != null) {
                                parallel.closeSilently();
                            } else if (!unhandedResourcesReleased) {
                                Throwable cleanup = closeParallelSources(sources, null);
                                memory.release(requiredBytes);
                                reservation.close();
                                throwUnchecked(cleanup);
                            }
                            return null;
                        } catch (IOException | RuntimeException | Error failure) {
                            if (parallel != null) {
                                parallel.closeSilently();
                            } else if (!unhandedResourcesReleased) {
                                Throwable cleanup = closeParallelSources(sources, failure);
                                memory.release(requiredBytes);
                                reservation.close();
                                if (cleanup != failure) {
                                    throwUnchecked(cleanup);
                                }
                            }
                            throw failure;
                        }
                    }
                }
                // Reached only after every width and worker count was tried. A memory refusal is
                // counted once per call and its reason replaces any task-budget reason recorded
                // earlier.
                if (memoryRefused) {
                    MEMORY_REFUSALS.incrementAndGet();
                    recordParallelDecline(row, "memory-refused");
                }
                return null;
            }
            recordParallelDecline(row, "too-few-ranges");
            return null;
        }

        private static void recordParallelDecline(RowState row, String reason) {
            // A single process-wide value, so concurrent queries overwrite each other and the last
            // decline wins.
            LAST_PARALLEL_DECLINE.set(reason);
            LmdbNativeAttemptMetrics.recordDecline(row.telemetryTarget,
                    "wildcardPredicateBatch-parallel", reason);
        }

        private static boolean validParallelSources(
                NativeLmdbQuerySource.ParallelSource[] sources, int expected) {
            if (sources == null || sources.length != expected) {
                return false;
            }
            for (NativeLmdbQuerySource.ParallelSource source : sources) {
                if (source == null) {
                    return false;
                }
            }
            return true;
        }

        private static Throwable closeParallelSources(
                NativeLmdbQuerySource.ParallelSource[] sources, Throwable failure) {
            if (sources == null) {
                return failure;
            }
            for (NativeLmdbQuerySource.ParallelSource source : sources) {
                if (source == null) {
                    continue;
                }
                try {
                    source.close();
                } catch (RuntimeException | Error cleanup) {
                    if (failure == null) {
                        failure = cleanup;
                    } else if (failure != cleanup) {
                        failure.addSuppressed(cleanup);
                    }
                }
            }
            return failure;
        }

        /**
         * Rethrows only unchecked throwables; null is a no-op. closeParallelSources only collects
         * RuntimeException and Error, so nothing else reaches here from it.
         */
        private static void throwUnchecked(Throwable failure) {
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure instanceof Error error) {
                throw error;
            }
        }

        /**
         * Word is bit >>> 6 and position is bit & 63, so bit 70 tests bit 6 of word 1. A null
         * bitmap reads as all clear. bit must be non-negative.
         */
        private static boolean bitSet(long[] bitmap, int bit) {
            return bitmap != null
                    && (bitmap[bit >>> 6] & 1L << (bit & 63)) != 0L;
        }

        /**
         * Null is a no-op, and a checked throwable that is not an IOException is wrapped in one.
         */
        private static void throwFailure(Throwable failure) throws IOException {
            if (failure == null) {
                return;
            }
            if (failure instanceof IOException io) {
                throw io;
            }
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure instanceof Error error) {
                throw error;
            }
            throw new IOException(failure);
        }


        int tileWidth() {
            return tileWidth;
        }

        /**
         * Equals the granted worker count, which may be lower than requested.
         */
        int workerCount() {
            return workers.length;
        }


	}

    /**
     * Returns false only when nothing in the pattern can reject an adjacency row. This needs no
     * named-context scope, no fixed contexts, no constant subject, object or context, no slot
     * already bound in the row, and no slot shared by two terms. Qualification then needs no scan.
     */
    private static boolean requiresRunInspection(PatternPlan pattern, RowState row) {
        if (pattern.namedContextScope || pattern.contexts.isFixed() || pattern.o.isConstant()
                || pattern.s.isConstant() || pattern.c.isConstant()) {
            return true;
        }
        Term[] terms = new Term[] { pattern.s, pattern.p, pattern.o, pattern.c };
        for (int i = 0; i < terms.length; i++) {
            Term term = terms[i];
            if (term.hasSlot() && row.slots[term.slot] != -1L) {
                return true;
            }
            // a slot shared by two terms forces a per-row equality check
            for (int j = 0; j < i; j++) {
                if (term.hasSlot() && terms[j].hasSlot() && term.slot == terms[j].slot) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a shape only when the prefix itself is a wildcard join or a single wildcard pattern.
     * A single pattern is wrapped in a one-child join with no filters so it can be matched the
     * same way. Any other prefix gives null.
     */
    private static Shape matchPrefix(SlotPlan prefix, RowState row) {
        if (prefix instanceof MultiJoinPlan join && containsWildcard(join)) {
            return Shape.match(join, row,
                    LmdbWildcardPhysicalDemand.expanded(join.producedMask()));
        }
        if (prefix instanceof PatternPlan pattern && Shape.isWildcardPredicate(pattern)) {
            MultiJoinPlan join = new MultiJoinPlan(new SlotPlan[] { pattern }, new MaskedFilter[0]);
            return Shape.match(join, row, LmdbWildcardPhysicalDemand.expanded(join.producedMask()));
        }
        return null;
    }

    /**
     * Tries a nested vectorized cursor first. If any filter runs before the last child of a join
     * prefix, it falls back to a row-at-a-time cursor. Otherwise it uses the prefix's own batch
     * cursor, or a row cursor when that returns null.
     */
    private static BatchCursor openPrefix(Shape shape, RowState row, int capacity) throws IOException {
        Shape nested = matchPrefix(shape.prefix, row);
        if (nested != null) {
            BatchCursor vectorized = nested.open(row, capacity);
            if (vectorized != null) {
                return vectorized;
            }
        }
        if (shape.prefix instanceof MultiJoinPlan join) {
            for (int depth : join.derivedPlan(row).filterDepth) {
                if (depth < join.children.length - 1) {
                    return new RowBatchCursor(join.open(row), row);
                }
            }
        }
        BatchCursor prefix = shape.prefix.openBatch(row, capacity);
        return prefix != null ? prefix : new RowBatchCursor(shape.prefix.open(row), row);
    }

    /**
     * Copies the root of each selected row, skipping rows whose root is unbound (-1). Roots are
     * neither sorted nor deduplicated here. The array must hold selectedCount values.
     */
    private static int copyRoots(Shape shape, NativeBatch batch, long[] roots) {
        Term rootTerm = shape.bySubject ? shape.wildcard.s : shape.wildcard.o;
        int count = 0;
        for (int selected = 0; selected < batch.selectedCount; selected++) {
            int physical = batch.selection[selected];
            long root = value(rootTerm, batch, physical);
            if (root != -1L) {
                roots[count++] = root;
            }
        }
        return count;
    }

    /**
     * Sorts the first count values as unsigned and compacts the distinct ones to the front,
     * returning how many there are. For example, [5, 3, 5, 1] becomes [1, 3, 5] with a return of
     * 3. A count of 0 returns 0 without sorting.
     */
    private static int sortUnique(long[] values, int count) {
        if (count == 0) {
            return 0;
        }
        sortUnsigned(values, 0, count - 1);
        int unique = 1;
        for (int i = 1; i < count; i++) {
            if (values[i] != values[unique - 1]) {
                values[unique++] = values[i];
            }
        }
        return unique;
    }

    /**
     * Roots must already be sorted so that equal values are adjacent. groupOffsets needs room for
     * unique + 1 entries because the last entry holds count. For example, roots [2, 2, 7] give
     * uniqueRoots [2, 7] and offsets [0, 2, 3].
     */
    private static int groupSortedRoots(long[] roots, int count, long[] uniqueRoots, int[] groupOffsets) {
        int unique = 0;
        for (int lane = 0; lane < count; lane++) {
            if (lane == 0 || roots[lane] != roots[lane - 1]) {
                uniqueRoots[unique] = roots[lane];
                groupOffsets[unique++] = lane;
            }
        }
        groupOffsets[unique] = count;
        return unique;
    }

    /**
     * Looks up each distinct root once for lanes from (inclusive) to to (exclusive). Only adjacent
     * duplicates are merged, so roots must be grouped.
     */
    private static void findBoundPredicateRuns(NativeLmdbQuerySource.WildcardAdjacency adjacency, long[] roots,
            int from, int to, long[] uniqueRoots, long[] uniqueRunHandles, long[] runHandles) {
        int uniqueCount = 0;
        for (int lane = from; lane < to; lane++) {
            if (lane == from || roots[lane] != roots[lane - 1]) {
                uniqueRoots[uniqueCount++] = roots[lane];
            }
            // temporarily holds the index into the unique roots
            runHandles[lane] = uniqueCount - 1;
        }
        adjacency.findBatch(uniqueRoots, 0, uniqueCount, uniqueRunHandles, 0);
        for (int lane = from; lane < to; lane++) {
            // Replaces each stored unique index with the handle found for it.
            runHandles[lane] = uniqueRunHandles[(int) runHandles[lane]];
        }
    }

    private static void expandRunHandles(long[] uniqueRunHandles, int uniqueCount, int[] groupOffsets,
            long[] runHandles) {
        for (int unique = 0; unique < uniqueCount; unique++) {
            Arrays.fill(runHandles, groupOffsets[unique], groupOffsets[unique + 1], uniqueRunHandles[unique]);
        }
    }

    private static void expandRunHandlesInPlace(long[] handles, int uniqueCount, int[] groupOffsets) {
        // walk backwards so that no unique handle is overwritten before it is read
        for (int unique = uniqueCount - 1; unique >= 0; unique--) {
            // For handles [h0, h1] and offsets [0, 2, 3], h1 fills index 2 first, and then h0
            // fills indexes 0 and 1. In forward order, h1 at index 1 would be overwritten before
            // it was read.
            long handle = handles[unique];
            Arrays.fill(handles, groupOffsets[unique], groupOffsets[unique + 1], handle);
        }
    }

    /**
     * Returns the first offset at or after the given one whose span is either mixed-context or
     * shares an accepted context. It leaves that span in span. Spans whose shared context is
     * rejected are skipped whole. A return of size means the run is exhausted, which is also the
     * result on cancellation.
     */
    private static long nextAcceptedOffset(NativeLmdbQuerySource.RunView view, long handle, long offset, long size,
            NativeLmdbQuerySource.RunView.ContextSpan span, long wanted, ContextConstraint contexts,
            boolean excludeDefault, NativeCancellationToken cancellation) {
        // With no context constraint at all, one span covers the rest of the run with no common
        // context, and the offset is unchanged.
        if (wanted < 0L && contexts.ids == null && !excludeDefault) {
            span.set(size, -1L);
            return offset;
        }
        while (offset < size) {
            if (cancellation.isCancellationRequested()) {
                return size;
            }
            view.contextSpan(handle, offset, span);
            if (cancellation.isCancellationRequested()) {
                return size;
            }
            long end = Math.min(size, span.end());
            // A span that does not advance would loop forever, so it fails instead.
            if (end <= offset) {
                throw new IllegalStateException("wildcard context span made no progress");
            }
            if (!span.hasCommonContext()
                    || NativeLmdbQuerySource.RunView.ContextSpan.acceptsContext(span.commonContext(), wanted,
                            contexts.ids, excludeDefault)) {
                return offset;
            }
            offset = end;
        }
        return offset;
    }

    /**
     * Same as the run-view form, but reads spans from a key cursor.
     */
    private static long nextAcceptedOffset(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor keys, long offset,
            long size, NativeLmdbQuerySource.RunView.ContextSpan span, long wanted, ContextConstraint contexts,
            boolean excludeDefault, NativeCancellationToken cancellation) {
        if (wanted < 0L && contexts.ids == null && !excludeDefault) {
            span.set(size, -1L);
            return offset;
        }
        while (offset < size) {
            if (cancellation.isCancellationRequested()) {
                return size;
            }
            if (!keys.contextSpan(offset, span)) {
                // When the cursor gives no span, the rest of the run is treated as one span
                // without a common context, so each row is checked individually.
                span.set(size, -1L);
            }
            if (cancellation.isCancellationRequested()) {
                return size;
            }
            long end = Math.min(size, span.end());
            if (end <= offset) {
                throw new IllegalStateException("wildcard key context span made no progress");
            }
            if (!span.hasCommonContext()
                    || NativeLmdbQuerySource.RunView.ContextSpan.acceptsContext(span.commonContext(), wanted,
                            contexts.ids, excludeDefault)) {
                return offset;
            }
            offset = end;
        }
        return offset;
    }

    /**
     * True when a repeated slot needs an equality check or the non-root end (the object when
     * walking by subject) is constant or bound.
     */
    private static boolean requiresNonContextInspection(PatternPlan pattern, boolean bySubject, RowState row) {
        return pattern.hasRepeatedSlot() || constrained(bySubject ? pattern.o : pattern.s, row);
    }

    private static boolean requiresNonContextInspection(PatternPlan pattern, boolean bySubject, NativeBatch batch,
            int physicalRow) {
        return pattern.hasRepeatedSlot() || constrained(bySubject ? pattern.o : pattern.s, batch, physicalRow);
    }

    /**
     * Returns true at the first matching row. It returns false when the run is exhausted or
     * cancellation is requested.
     */
    private static boolean qualifies(Shape shape, RowState row, NativeLmdbQuerySource.RunView adjacency, long root,
            long predicate, long handle, NativeLmdbQuerySource.RunView.ContextSpan contextSpan) {
        if (!requiresRunInspection(shape.wildcard, row)) {
            return true;
        }
        PatternPlan pattern = shape.wildcard;
        long wanted = pattern.c.lookup(row.slots);
        boolean contextRestricted = wanted >= 0L || pattern.contexts.isFixed() || pattern.namedContextScope;
        boolean inspect = requiresNonContextInspection(pattern, shape.bySubject, row);
        long end = adjacency.size(handle);
        contextSpan.set(0L, -1L);
        for (long offset = 0L; offset < end; offset++) {
            if (row.cancellation.isCancellationRequested()) {
                return false;
            }
            if (offset >= contextSpan.end()) {
                offset = nextAcceptedOffset(adjacency, handle, offset, end, contextSpan, wanted,
                        pattern.contexts, pattern.namedContextScope, row.cancellation);
                if (offset >= end) {
                    return false;
                }
                // An accepted shared context with nothing else to check means this span's first
                // row already qualifies.
                if (contextSpan.hasCommonContext() && !inspect) {
                    return true;
                }
            }
            long key = contextRestricted ? adjacency.neighborInContextSpan(handle, offset)
                    : adjacency.neighborAt(handle, offset);
            long context = contextSpan.hasCommonContext()
                    ? contextSpan.commonContext()
                    : contextRestricted
                            ? adjacency.contextInContextSpan(handle, offset)
                            : adjacency.contextAt(handle, offset);
            PAYLOAD_ROWS_DECODED.incrementAndGet();
            long subject = shape.bySubject ? root : key;
            long object = shape.bySubject ? key : root;
            if (matchesTerms(pattern, subject, predicate, object, context, row)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the adjacency rows of one run that match the pattern for this row. It returns 0, not
     * a partial count, when cancellation is requested.
     */
    private static long qualifyingMultiplicity(Shape shape, RowState row, NativeLmdbQuerySource.RunView adjacency,
            long root, long predicate, long handle, NativeLmdbQuerySource.RunView.ContextSpan contextSpan) {
        // With nothing to reject a row, the multiplicity is just the run size.
        if (unrestrictedMultiplicity(shape, row)) {
            return adjacency.size(handle);
        }
        PatternPlan pattern = shape.wildcard;
        long wanted = pattern.c.lookup(row.slots);
        boolean contextRestricted = wanted >= 0L || pattern.contexts.isFixed() || pattern.namedContextScope;
        boolean inspect = requiresNonContextInspection(pattern, shape.bySubject, row);
        long count = 0L;
        long end = adjacency.size(handle);
        contextSpan.set(0L, -1L);
        for (long offset = 0L; offset < end; offset++) {
            if (row.cancellation.isCancellationRequested()) {
                return 0L;
            }
            if (offset >= contextSpan.end()) {
                offset = nextAcceptedOffset(adjacency, handle, offset, end, contextSpan, wanted, pattern.contexts,
                        pattern.namedContextScope, row.cancellation);
                if (offset >= end) {
                    break;
                }
                if (contextSpan.hasCommonContext() && !inspect) {
                    count = Math.addExact(count, contextSpan.end() - offset);
                    offset = contextSpan.end() - 1L;
                    continue;
                }
            }
            long key = contextRestricted ? adjacency.neighborInContextSpan(handle, offset)
                    : adjacency.neighborAt(handle, offset);
            long context = contextSpan.hasCommonContext()
                    ? contextSpan.commonContext()
                    : contextRestricted
                            ? adjacency.contextInContextSpan(handle, offset)
                            : adjacency.contextAt(handle, offset);
            PAYLOAD_ROWS_DECODED.incrementAndGet();
            long subject = shape.bySubject ? root : key;
            long object = shape.bySubject ? key : root;
            if (matchesTerms(pattern, subject, predicate, object, context, row)) {
                count = Math.addExact(count, 1L);
            }
        }
        return row.cancellation.isCancellationRequested() ? 0L : count;
    }

    /**
     * Same as the row form, but takes bound values from one physical row of a batch.
     */
    private static long qualifyingMultiplicity(Shape shape, RowState row, NativeLmdbQuerySource.RunView adjacency,
            long root, long predicate, long handle, NativeBatch batch, int physicalRow,
            NativeLmdbQuerySource.RunView.ContextSpan contextSpan) {
        if (unrestrictedMultiplicity(shape, batch, physicalRow)) {
            return adjacency.size(handle);
        }
        PatternPlan pattern = shape.wildcard;
        long wanted = value(pattern.c, batch, physicalRow);
        boolean contextRestricted = wanted >= 0L || pattern.contexts.isFixed() || pattern.namedContextScope;
        boolean inspect = requiresNonContextInspection(pattern, shape.bySubject, batch, physicalRow);
        long count = 0L;
        long end = adjacency.size(handle);
        contextSpan.set(0L, -1L);
        for (long offset = 0L; offset < end; offset++) {
            if (row.cancellation.isCancellationRequested()) {
                return 0L;
            }
            if (offset >= contextSpan.end()) {
                offset = nextAcceptedOffset(adjacency, handle, offset, end, contextSpan, wanted, pattern.contexts,
                        pattern.namedContextScope, row.cancellation);
                if (offset >= end) {
                    break;
                }
                if (contextSpan.hasCommonContext() && !inspect) {
                    count = Math.addExact(count, contextSpan.end() - offset);
                    offset = contextSpan.end() - 1L;
                    continue;
                }
            }
            long key = contextRestricted ? adjacency.neighborInContextSpan(handle, offset)
                    : adjacency.neighborAt(handle, offset);
            long context = contextSpan.hasCommonContext()
                    ? contextSpan.commonContext()
                    : contextRestricted
                            ? adjacency.contextInContextSpan(handle, offset)
                            : adjacency.contextAt(handle, offset);
            PAYLOAD_ROWS_DECODED.incrementAndGet();
            long subject = shape.bySubject ? root : key;
            long object = shape.bySubject ? key : root;
            if (matchesTerms(pattern, subject, predicate, object, context, batch, physicalRow)) {
                count = Math.addExact(count, 1L);
            }
        }
        return row.cancellation.isCancellationRequested() ? 0L : count;
    }

    /**
     * True only when no context scope, fixed contexts, repeated slot, constrained non-root end or
     * constrained context can reject a row. The run size is then the exact multiplicity.
     */
    private static boolean unrestrictedMultiplicity(Shape shape, NativeBatch batch, int physicalRow) {
        PatternPlan pattern = shape.wildcard;
        if (pattern.namedContextScope || pattern.contexts.isFixed() || pattern.hasRepeatedSlot()) {
            return false;
        }
        Term opposite = shape.bySubject ? pattern.o : pattern.s;
        return !constrained(opposite, batch, physicalRow) && !constrained(pattern.c, batch, physicalRow);
    }

    private static boolean unrestrictedMultiplicity(Shape shape, RowState row) {
        PatternPlan pattern = shape.wildcard;
        if (pattern.namedContextScope || pattern.contexts.isFixed() || pattern.hasRepeatedSlot()) {
            return false;
        }
        Term opposite = shape.bySubject ? pattern.o : pattern.s;
        return !constrained(opposite, row) && !constrained(pattern.c, row);
    }

    /**
     * && binds tighter than ||, so a term counts when it is constant, or when it has a slot that
     * is bound (not -1) in the row.
     */
    private static boolean constrained(Term term, NativeBatch batch, int physicalRow) {
        return term.isConstant() || term.hasSlot()
                && batch.get(term.slot, physicalRow) != -1L;
    }

    /**
     * A slot term counts only if its bit is set in allowedMask. The mask covers slots 0 to 63.
     */
    private static boolean constrained(Term term, NativeBatch batch, int physicalRow, long allowedMask) {
        return term.isConstant() || term.hasSlot()
                && (allowedMask & (1L << term.slot)) != 0L
                && batch.get(term.slot, physicalRow) != -1L;
    }

    private static boolean constrained(Term term, RowState row) {
        return term.isConstant() || term.hasSlot() && row.slots[term.slot] != -1L;
    }
    static final String DECLINE_SCAN_ALL_UNIMPLEMENTED = "scan-all-parallel-unimplemented";
    static final String DECLINE_BELOW_WORK = "below-work-threshold";
    static final String DECLINE_TASK_BUDGET = "task-budget";
    static final String DECLINE_OUTER_ACTIVE = "outer-parallel-active";
    static final String DECLINE_NESTED_SOURCE = "nested-parallel-source";
    static final String DECLINE_SNAPSHOT_UNAVAILABLE = "snapshot-source-unavailable";
    static final String DECLINE_MEMORY_REFUSED = "memory-refused";
    static final String DECLINE_TOO_FEW_RANGES = "too-few-ranges";

    private static final Logger log = LoggerFactory.getLogger(LmdbWildcardPredicateBatch.class);

	// Emits one row per (root, predicate) pair; the row weight is the input weight times the
	// number of matching statements for that pair.
	private static final class PairMultiplicityCursor implements WeightedBatchCursor {
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
		private final Shape shape;
		private final RowState row;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;
		private final NativeLmdbQuerySource.NodePredicates nodePredicates;
		private final BatchCursor prefixCursor;
		private final NativeBatch prefixBatch;
		private final long[] roots;
		private final long[] uniqueRoots;
		private final int[] inputRows;
		/**
		 * One extra slot holds the end offset of the last group.
		 */
		private final int[] groupOffsets;
		private final int[] predicateOrdinals;
		private final long[] runHandles;
		private final long[] uniqueRunHandles;
		private final long[] weights;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private int rootCount;
		private int uniqueRootCount;
		private int predicateCount;
		private int predicateIndex;
		private boolean allPredicates;
		private LmdbNodePredicateRoute route;
		private int lane;
		/**
		 * -1 means the current lane's lineage has not been started.
		 */
		private int routeLineage = -1;
		private boolean planeReady;
		private boolean planeContainsMultiplicities;
		private boolean predicateMatched;
		private ParallelPredicateTiles parallel;
		/**
		 * -1 means no parallel tile is active.
		 */
		private int parallelTileStart = -1;
		private int parallelTilePredicates;
		private boolean parallelTileUsesPhysicalLanes;
		private boolean unrestrictedRunSizes;
		private boolean closed;

		private PairMultiplicityCursor(Shape shape, RowState row, NativeLmdbQuerySource.NativeProbe probe,
									   NativeLmdbQuerySource.WildcardAdjacency adjacency,
									   NativeLmdbQuerySource.NodePredicates nodePredicates,
									   BatchCursor prefixCursor, NativeBatch prefixBatch, long[] roots,
									   long[] uniqueRoots, int[] inputRows, int[] groupOffsets,
									   int[] predicateOrdinals, long[] runHandles, long[] uniqueRunHandles,
									   long[] weights, LmdbFusedSipFactorizedRuntime.Session memory,
									   long claimedBytes) {
			this.shape = shape;
			this.row = row;
			this.probe = probe;
			this.adjacency = adjacency;
			this.nodePredicates = nodePredicates;
			this.prefixCursor = prefixCursor;
			this.prefixBatch = prefixBatch;
			this.roots = roots;
			this.uniqueRoots = uniqueRoots;
			this.inputRows = inputRows;
			this.groupOffsets = groupOffsets;
			this.predicateOrdinals = predicateOrdinals;
			this.runHandles = runHandles;
			this.uniqueRunHandles = uniqueRunHandles;
			this.weights = weights;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		/**
		 * Returns null when no adjacency exists or the memory claim is refused; on failure
		 * everything acquired so far is released and the failure rethrown.
		 */
		static PairMultiplicityCursor open(Shape shape, RowState row, int capacity) throws IOException {
			NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
			NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
			BatchCursor prefix = null;
			LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = 0L;
			try {
				adjacency = probe.wildcardAdjacency(shape.bySubject);
				if (adjacency == null) {
					probe.close();
					return null;
				}
				NativeLmdbQuerySource.NodePredicates nodePredicates = probe.nodePredicates(shape.bySubject);
				claimedBytes = multiplicityScratchBytes(row.slots.length, capacity);
				// Claimed before the prefix opens, so a refusal only has to close the adjacency
				// and probe.
				if (!memory.claim(claimedBytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					adjacency.close();
					probe.close();
					return null;
				}
				prefix = openPrefix(shape, row, capacity);
				LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				WORKERS.incrementAndGet();
				return new PairMultiplicityCursor(shape, row, probe, adjacency, nodePredicates, prefix,
						new NativeBatch(row.slots.length, capacity), new long[capacity], new long[capacity],
						new int[capacity], new int[capacity + 1], new int[capacity], new long[capacity],
						new long[capacity], new long[capacity], memory, claimedBytes);
			} catch (IOException | RuntimeException | Error failure) {
				if (prefix != null) {
					prefix.close();
				}
				if (claimedBytes > 0L) {
					memory.release(claimedBytes);
				}
				if (adjacency != null) {
					adjacency.close();
				}
				probe.close();
				throw failure;
			}
		}

		@Override
		public int fill(NativeBatch target) throws IOException {
			// Cleared first so every early return leaves no stale rows.
			target.clear();
			if (closed || row.cancellation.isCancellationRequested()) {
				close();
				return 0;
			}
			int output = 0;
			while (output < target.capacity) {
				if (row.cancellation.isCancellationRequested()) {
					// A cancelled call discards rows already produced and returns 0.
					target.clear();
					close();
					return 0;
				}
				if (rootCount == 0) {
					// False means the prefix is exhausted; rows produced so far are still
					// returned.
					if (!loadRoots()) {
						close();
						break;
					}
				}
				if (route != null) {
					output = fillRoutedMultiplicities(target, output);
					continue;
				}
				if (predicateIndex == predicateCount) {
					rootCount = 0;
					predicateCount = 0;
					predicateIndex = 0;
					continue;
				}
				// A false result means the predicate was skipped and predicateIndex already
				// advanced.
				if (!planeReady && !preparePlane()) {
					continue;
				}
				long predicate = adjacency.predicateAt(currentPredicateOrdinal());
				// In all-predicates mode every lane is tested per predicate; otherwise only the
				// lanes grouped under this bound predicate.
				int endLane = allPredicates ? rootCount : groupOffsets[predicateIndex + 1];
				while (lane < endLane && output < target.capacity) {
					int physicalInput = inputRows[lane];
					long root = roots[lane];
					// The lane advances before any check, so skipped lanes are never revisited;
					// when the target fills mid-plane, lane keeps the resume position for the next
					// fill call.
					long runValue = runHandles[lane++];
					// -1 marks an unbound predicate in the input row
					long inputPredicate = allPredicates ? value(shape.wildcard.p, prefixBatch, physicalInput) : -1L;
					// A non-positive run value means the root has no statements under this
					// predicate; an input row that already binds p only matches that predicate.
					if (runValue <= 0L || inputPredicate != -1L && inputPredicate != predicate) {
						continue;
					}
					// Parallel planes store multiplicities in runHandles directly; serial planes
					// store run handles that still need qualifying.
					long multiplicity = planeContainsMultiplicities ? runValue : qualifyingMultiplicity(shape, row,
							adjacency, root, predicate, runValue, prefixBatch, physicalInput, contextSpan);
					if (multiplicity == 0L) {
						continue;
					}
					copyInput(prefixBatch, physicalInput, target, output);
					// A failed bind leaves output unchanged, so the next candidate overwrites the
					// partly copied row.
					if (!bind(shape.bySubject ? shape.wildcard.s : shape.wildcard.o, root, target, output) ||
							!bind(shape.wildcard.p, predicate, target, output)) {
						continue;
					}
					long inputWeight = prefixCursor instanceof WeightedBatchCursor weighted
							? weighted.weight(physicalInput) : 1L;
					// multiplyExact throws instead of wrapping; an input weight of 3 and a
					// multiplicity of 4 give a row weight of 12.
					weights[output] = Math.multiplyExact(inputWeight, multiplicity);
					output++;
					predicateMatched = true;
				}
				// The plane is finished only once every lane is consumed; a plane cut short by a
				// full target resumes on the next call.
				if (lane == endLane) {
					finishPlane();
				}
			}
			target.finishRows(output);
			return output;
		}

		@Override
		public long weight(int physicalRow) {
			return weights[physicalRow];
		}

		/**
		 * Resumable over three positions: predicateIndex, lane within the predicate's group, and
		 * routeLineage within the root's input rows.
		 */
		private int fillRoutedMultiplicities(NativeBatch target, int output) {
			NativeLmdbQuerySource.RunView runView = route.runView();
			while (output < target.capacity && predicateIndex < predicateCount) {
				if (row.cancellation.isCancellationRequested()) {
					target.clear();
					close();
					return 0;
				}
				long predicate = route.predicateAt(predicateIndex);
				int groupEnd = route.predicateTo(predicateIndex);
				if (!planeReady) {
					lane = route.predicateFrom(predicateIndex);
					routeLineage = -1;
					planeReady = true;
					predicateMatched = false;
					PREDICATES_TESTED.incrementAndGet();
				}
				while (lane < groupEnd && output < target.capacity) {
					if (row.cancellation.isCancellationRequested()) {
						target.clear();
						close();
						return 0;
					}
					int rootOrdinal = route.rootOrdinalAt(lane);
					long root = route.rootAt(rootOrdinal);
					long handle = route.runReferenceAt(lane);
					if (routeLineage < 0) {
						routeLineage = route.lineageFrom(rootOrdinal);
					}
					int lineageEnd = route.lineageTo(rootOrdinal);
					while (routeLineage < lineageEnd && output < target.capacity) {
						if (row.cancellation.isCancellationRequested()) {
							target.clear();
							close();
							return 0;
						}
						int physicalInput = inputRows[route.lineageAt(routeLineage++)];
						long inputPredicate = value(shape.wildcard.p, prefixBatch, physicalInput);
						if (inputPredicate != -1L && inputPredicate != predicate) {
							continue;
						}
						long multiplicity = qualifyingMultiplicity(shape, row, runView, root, predicate, handle,
								prefixBatch, physicalInput, contextSpan);
						if (multiplicity == 0L) {
							continue;
						}
						copyInput(prefixBatch, physicalInput, target, output);
						if (!bind(shape.bySubject ? shape.wildcard.s : shape.wildcard.o, root, target, output) ||
								!bind(shape.wildcard.p, predicate, target, output)) {
							continue;
						}
						long inputWeight = prefixCursor instanceof WeightedBatchCursor weighted
								? weighted.weight(physicalInput) : 1L;
						weights[output] = Math.multiplyExact(inputWeight, multiplicity);
						output++;
						predicateMatched = true;
					}
					// The lane advances only after all input rows sharing its root are emitted, so
					// a full target can stop inside a root's lineage and resume there.
					if (routeLineage == lineageEnd) {
						lane++;
						routeLineage = -1;
					}
				}
				if (lane == groupEnd) {
					if (predicateMatched) {
						PREDICATES_MATCHED.incrementAndGet();
					}
					predicateIndex++;
					planeReady = false;
					predicateMatched = false;
				}
			}
			// Once every predicate is done the route is closed and state reset, so the next pass
			// loads new roots.
			if (predicateIndex == predicateCount) {
				route.close();
				route = null;
				rootCount = 0;
				predicateCount = 0;
				predicateIndex = 0;
				lane = 0;
				routeLineage = -1;
				planeReady = false;
			}
			return output;
		}

		private boolean loadRoots() throws IOException {
			while (row.fill(prefixCursor, prefixBatch) > 0) {
				int count = 0;
				Term rootTerm = shape.bySubject ? shape.wildcard.s : shape.wildcard.o;
				for (int selected = 0; selected < prefixBatch.selectedCount; selected++) {
					int physical = prefixBatch.selection[selected];
					long root = value(rootTerm, prefixBatch, physical);
					// Rows where the root is unbound (-1) cannot be probed and are dropped.
					if (root != -1L) {
						roots[count] = root;
						inputRows[count++] = physical;
					}
				}
				if (count == 0) {
					continue;
				}
				// Roots are sorted unsigned with their input rows carried along, so lane order
				// matches the unsigned key order used by the adjacency and the exhaustion test in
				// preparePlane can compare against the first lane only.
				sortUnsigned(roots, inputRows, 0, count - 1);
				int scheduled = prepareBoundPredicateLanes(adjacency, shape.wildcard.p, prefixBatch, roots,
						inputRows, count, -1L, predicateOrdinals, groupOffsets, runHandles, uniqueRoots,
						uniqueRunHandles);
				if (scheduled == 0) {
					continue;
				}
				rootCount = count;
				// -1 means every predicate of the adjacency has to be scanned
				allPredicates = scheduled == -1;
				if (allPredicates) {
					// Collapses equal sorted roots into uniqueRoots, with groupOffsets marking
					// each root's lane range, so each distinct root is looked up once per
					// predicate.
					uniqueRootCount = groupSortedRoots(roots, count, uniqueRoots, groupOffsets);
				}
				route = allPredicates && nodePredicates != null
						? LmdbNodePredicateRoute.tryBuild(nodePredicates, roots, count, adjacency.predicateCount(),
								row.cancellation)
						: null;
				predicateCount = route != null ? route.predicateCount() : allPredicates
						? adjacency.predicateCount() : scheduled;
				predicateIndex = 0;
				lane = 0;
				planeReady = false;
				planeContainsMultiplicities = false;
				parallelTileStart = -1;
				parallelTilePredicates = 0;
				parallelTileUsesPhysicalLanes = false;
				// When no input row restricts the multiplicity, counts can be computed per unique
				// root instead of per input row.
				unrestrictedRunSizes = allPredicates && unrestrictedBatch();
				BATCHES.incrementAndGet();
				BITMAP_TILES.incrementAndGet();
				return true;
			}
			return false;
		}

		private boolean preparePlane() throws IOException {
			if (prepareParallelPlane()) {
				return true;
			}
			adjacency.bind(currentPredicateOrdinal());
			PREDICATES_TESTED.incrementAndGet();
			int firstLane = allPredicates ? 0 : groupOffsets[predicateIndex];
			// Lanes are sorted ascending, so if the largest key is below the smallest root no lane
			// can match; the predicate counts as exhausted and is skipped.
			if (adjacency.keyCount() == 0L ||
					Long.compareUnsigned(adjacency.maximumKey(), roots[firstLane]) < 0) {
				PREDICATES_EXHAUSTED.incrementAndGet();
				predicateIndex++;
				return false;
			}
			if (allPredicates) {
				adjacency.findBatch(uniqueRoots, 0, uniqueRootCount, uniqueRunHandles, 0);
				// Copies each unique root's handle to every lane of its group.
				expandRunHandles(uniqueRunHandles, uniqueRootCount, groupOffsets, runHandles);
			} else {
				findBoundPredicateRuns(adjacency, roots, firstLane, groupOffsets[predicateIndex + 1],
						uniqueRoots, uniqueRunHandles, runHandles);
			}
			lane = firstLane;
			planeReady = true;
			planeContainsMultiplicities = false;
			predicateMatched = false;
			return true;
		}

		private boolean prepareParallelPlane() throws IOException {
			if (!allPredicates) {
				return false;
			}
			if (parallel == null || parallelTileStart < 0 ||
					predicateIndex >= parallelTileStart + parallelTilePredicates) {
				admitParallel(unrestrictedRunSizes ? uniqueRootCount : rootCount);
				if (parallel == null) {
					return false;
				}
				int predicates = Math.min(parallel.tileWidth(), predicateCount - predicateIndex);
				// Fewer remaining predicates than workers fall back to the serial plane.
				if (predicates < parallel.workerCount()) {
					parallelTileStart = -1;
					parallelTilePredicates = 0;
					return false;
				}
				parallelTileStart = predicateIndex;
				parallelTilePredicates = predicates;
				// Restricted rows need per-lane multiplicities; otherwise per-unique-root values
				// are expanded to lanes.
				parallelTileUsesPhysicalLanes = !unrestrictedRunSizes;
				if (parallelTileUsesPhysicalLanes) {
					parallel.findConstrainedMultiplicities(parallelTileStart, parallelTilePredicates, uniqueRoots,
							uniqueRootCount, groupOffsets, inputRows, rootCount, prefixBatch);
				} else {
					parallel.findMultiplicities(parallelTileStart, parallelTilePredicates, uniqueRoots,
							uniqueRootCount);
				}
				BITMAP_TILES.incrementAndGet();
			}
			int predicateWithinTile = predicateIndex - parallelTileStart;
			if (parallelTileUsesPhysicalLanes) {
				for (int root = 0; root < rootCount; root++) {
					runHandles[root] = parallel.multiplicity(predicateWithinTile, root);
				}
			} else {
				for (int root = 0; root < uniqueRootCount; root++) {
					uniqueRunHandles[root] = parallel.multiplicity(predicateWithinTile, root);
				}
				expandRunHandles(uniqueRunHandles, uniqueRootCount, groupOffsets, runHandles);
			}
			lane = 0;
			planeReady = true;
			planeContainsMultiplicities = true;
			predicateMatched = false;
			return true;
		}

		/**
		 * A closed tile set is dropped and reopened, counting a retry; parallel stays null when
		 * the work estimate is too small or opening is refused.
		 */
		private void admitParallel(int nodeCount) throws IOException {
			if (parallel != null) {
				if (!parallel.closed) {
					return;
				}
				parallel = null;
				PARALLEL_RETRIES.incrementAndGet();
			}
			if (uniqueRootCount < 1 || predicateCount < 2) {
				return;
			}
			int requestedWidth = Math.min(prefixBatch.capacity, predicateCount);
			// For example, 100 nodes and a width of 64 give 6400, compared against the pipeline
			// minimum.
			double estimatedWork = (double) nodeCount * requestedWidth;
			if (!(estimatedWork >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
				log.info("estimatedWork: " + estimatedWork +
						" nodeCount=" + nodeCount +
						" requestedWidth=" + requestedWidth +
						" LmdbNativeParallelPipelines.minimumWorkEstimate()=" +
						LmdbNativeParallelPipelines.minimumWorkEstimate());
				return;
			}
			parallel = ParallelPredicateTiles.tryOpenMultiplicities(shape, row, prefixBatch.capacity,
					requestedWidth, adjacency.predicateCount(), nodeCount);
		}

		private boolean unrestrictedBatch() {
			for (int lane = 0; lane < rootCount; lane++) {
				if (!unrestrictedMultiplicity(shape, prefixBatch, inputRows[lane])) {
					return false;
				}
			}
			return true;
		}

		private void finishPlane() {
			// Parallel planes do not count matched predicates here.
			if (predicateMatched && !planeContainsMultiplicities) {
				PREDICATES_MATCHED.incrementAndGet();
			}
			predicateIndex++;
			lane = 0;
			planeReady = false;
			planeContainsMultiplicities = false;
			predicateMatched = false;
		}

		private int currentPredicateOrdinal() {
			return allPredicates ? predicateIndex : predicateOrdinals[predicateIndex];
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			try {
				if (route != null) {
					route.close();
					route = null;
				}
				if (parallel != null) {
					parallel.close();
				}
			} finally {
				try {
					prefixCursor.close();
				} finally {
					try {
						adjacency.close();
					} finally {
						try {
							probe.close();
						} finally {
							memory.release(claimedBytes);
						}
					}
				}
			}
		}
	}

    private LmdbWildcardPredicateBatch() {
    }

    static boolean enabled() {
        // The feature is on unless the property is set to a value other than "true", ignoring
        // case.
        return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
    }

    static LmdbNativeStrategyProposal<BatchCursor> propose(MultiJoinPlan join, RowState row, int capacity,
            boolean distinct, int[] sourceSlots, int[] orderSlots) {
        Shape shape = Shape.match(join, row, LmdbWildcardPhysicalDemand.projection(
                distinct, sourceSlots, orderSlots));
        if (shape == null) {
            return null;
        }
        ShapeCost cost = shapeCost(shape, row);
        LmdbNativeWork work = estimatePhysicalWork(shape, row, false, null);
        // Every demand except PAYLOAD reports the reduced strategy name.
        String strategy = shape.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD
                ? STRATEGY : REDUCED_STRATEGY;
        double rows = cost == null
                ? LmdbNativeWork.rowsOut(join, row, row.boundMask()) : cost.outputRows();
        return new LmdbNativeStrategyProposal<>(() -> shape.open(row, capacity),
                work, LmdbNativeWork.ZERO, rows, strategy, () -> { })
                .withPlanningWork(estimatePhysicalWork(shape, row, true, cost))
                .withOptionalCostQuote(cost == null ? null : cost.quote(capacity));
    }

    private record ShapeCost(ShapeCost prefix, LmdbNativeCostVector edgeWork, double edgeRows,
            LmdbNativeCostVector suffixWork, double outputRows,
            LmdbNativeWork.RowBounds continuationBounds) {

        LmdbNativeCostVector vector() {
            // Sums the prefix chain recursively, then the edge, then the suffix if present.
            LmdbNativeCostVector work = prefix == null ? edgeWork : prefix.vector().plus(edgeWork);
            return suffixWork == null ? work : work.plus(suffixWork);
        }

        LmdbNativeCostQuote quote(int capacity) {
            // A capacity of 0 or 1 never batches, so only a streaming quote is built.
            LmdbNativeCostQuote.ChunkedWork chunks =
                    capacity > 1 ? chunks(capacity, 0) : null;
            return chunks == null ? LmdbNativeCostQuote.streaming(vector(), outputRows)
                    : new LmdbNativeCostQuote(LmdbNativeCostVector.zero(), LmdbNativeCostVector.zero(),
                            outputRows, false, false, chunks);
        }

        private LmdbNativeCostQuote.ChunkedWork chunks(int capacity, double consumerRows) {
            // The negated comparison also rejects NaN output rows. Non-finite edge rows make chunk
            // sizing meaningless.
            if (!(outputRows > 0) || !Double.isFinite(outputRows) || !Double.isFinite(edgeRows)) {
                return null;
            }
            LmdbNativeCostQuote.ChunkedWork edgeChunk =
                    new LmdbNativeCostQuote.ChunkedWork(edgeWork, edgeRows, capacity);
            // With no suffix, only a positive consumer row count buffers the edge. With a suffix,
            // the edge feeds the suffix as an independent phase.
            if (suffixWork == null && consumerRows > 0) {
                edgeChunk = edgeChunk.withBufferedConsumer(consumerRows, capacity);
            } else if (suffixWork != null) {
                LmdbNativeCostQuote.ChunkedWork suffixChunk = new LmdbNativeCostQuote.ChunkedWork(
                        suffixWork, outputRows, capacity);
                if (consumerRows > 0) {
                    suffixChunk = suffixChunk.withBufferedConsumer(consumerRows, capacity);
                }
                edgeChunk = edgeChunk.withBufferedConsumer(outputRows, capacity)
                        .withIndependentPhase(suffixChunk);
            }
            if (prefix == null) {
                return edgeChunk;
            }
            // The prefix is priced with this edge's input rows as its buffered consumer. If the
            // prefix cannot be chunked, the whole quote drops to streaming.
            LmdbNativeCostQuote.ChunkedWork prefixChunk = prefix.chunks(capacity, edgeRows);
            return prefixChunk == null ? null : edgeChunk.withIndependentPhase(prefixChunk);
        }
    }

    private static ShapeCost shapeCost(Shape shape, RowState row) {
        if (shape == null || row.source == null) {
            return null;
        }
        long boundMask = row.boundMask();
        // A scan-all shape is priced only with a suffix. The edge rows come from the wildcard
        // pattern alone.
        if (shape.scanAll) {
            if (shape.suffix == null) {
                return null;
            }
            double edges = LmdbNativeWork.rowsOut(shape.wildcard, row, boundMask);
            if (!Double.isFinite(edges)) {
                return null;
            }
            LmdbNativeWork.RowBounds edgeBounds =
                    LmdbNativeCostVectors.rowBounds(shape.wildcard, row, boundMask);
            return priceContinuation(shape, row, null,
                    LmdbNativePlanExecutionProfile.profile(shape.wildcard, row, boundMask,
                            LmdbNativePlanExecutionProfile.Mode.BATCH)
                            .plus(estimateFilterWork(shape, edges, edgeBounds)), edges,
                    edgeBounds);
        }
        // A prefix that is itself a batched wildcard shape is costed recursively. Its work then
        // lives in batchedPrefix.vector(), which is why prefixWork is zero below.
        ShapeCost batchedPrefix = shapeCost(matchPrefix(shape.prefix, row), row);
        double prefixRows = batchedPrefix == null
                ? LmdbNativeWork.rowsOut(shape.prefix, row, boundMask)
                : batchedPrefix.outputRows();
        OptionalLong predicates = row.source.predicateDomainCardinality();
        // Without a finite, non-negative prefix row count or a known predicate domain size, no
        // cost is produced, and propose falls back to rowsOut.
        if (!Double.isFinite(prefixRows) || prefixRows < 0 || predicates.isEmpty()) {
            return null;
        }
        long inputMask = boundMask | SlotPlan.assuredMask(shape.prefix);
        boolean predicateBound = (inputMask & (1L << shape.predicateSlot)) != 0;
        double perNode;
        double outputRows;
        switch (shape.demand) {
        case PAYLOAD -> {
            OptionalDouble degree = payloadFanOut(shape, row, inputMask, predicateBound);
            if (degree.isEmpty()) {
                return null;
            }
            perNode = degree.getAsDouble();
            outputRows = prefixRows * perNode;
        }
        case PAIR_PRESENCE, PAIR_MULTIPLICITY -> {
            perNode = predicateBound ? 1
                    : row.source.meanNodePredicates(shape.bySubject).orElse(1);
            outputRows = prefixRows * perNode;
        }
        case PREDICATE_ANY -> {
            perNode = 1;
            // One row per distinct predicate at most. Example: 1000 prefix rows over 40 predicates
            // give 40 rows.
            outputRows = Math.min(prefixRows, predicates.getAsLong());
        }
        case NODE_ANY -> {
            perNode = 1;
            outputRows = prefixRows;
        }
        default -> throw new IllegalStateException("unknown demand " + shape.demand);
        }
        // Delivered rows use perNode for every demand. For PREDICATE_ANY and NODE_ANY this equals
        // prefixRows, even when outputRows is smaller.
        double delivered = prefixRows * perNode;
        LmdbNativeCostVector prefixWork = batchedPrefix == null
                ? LmdbNativePlanExecutionProfile.profile(shape.prefix, row, boundMask,
                        LmdbNativePlanExecutionProfile.Mode.BATCH)
                : LmdbNativeCostVector.zero();
        LmdbNativeWork.RowBounds inputBounds =
                LmdbNativeCostVectors.rowBounds(shape.prefix, row, boundMask);
        LmdbNativeWork.RowBounds deliveredBounds = new LmdbNativeWork.RowBounds(
                0, LmdbNativeCostVector.upperMultiply(inputBounds.high(),
                        LmdbNativeCostVectors.rowBounds(shape.wildcard, row, inputMask).high()));
        // An unbound predicate probes every predicate plane per prefix row. Example: 100 prefix
        // rows and 40 predicates price 4000 hash probes.
        double planes = predicateBound ? 1 : predicates.getAsLong();
        LmdbNativeCostVector streaming = prefixWork
                .plus(LmdbNativeCostVectors.boundedRows(LmdbNativeCostVector.Feature.HASH_PROBE,
                        prefixRows * planes,
                        new LmdbNativeWork.RowBounds(0, LmdbNativeCostVector.upperMultiply(
                                inputBounds.high(), planes))))
                .plus(LmdbNativeCostVectors.boundedRows(LmdbNativeCostVector.Feature.BATCH_ROW,
                        delivered, deliveredBounds))
                .plus(estimateFilterWork(shape, delivered, deliveredBounds));
        // Adaptive direction adds one membership test per candidate row. Its upper bound is left
        // infinite.
        if (shape.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD && shape.adaptiveDirection) {
            double candidates = prefixRows * candidateFanOut(shape, row, predicateBound, perNode);
            streaming = streaming.plus(LmdbNativeCostVectors.boundedRows(
                    LmdbNativeCostVector.Feature.MEMBERSHIP_TEST, candidates,
                    new LmdbNativeWork.RowBounds(0, Double.POSITIVE_INFINITY)));
        }
        // Without a suffix, the edge rows are the output rows.
        return shape.suffix == null
                ? new ShapeCost(batchedPrefix, streaming, outputRows, null, outputRows, null)
                : priceContinuation(shape, row, batchedPrefix, streaming, delivered,
                        deliveredBounds);
    }

    private static OptionalDouble payloadFanOut(Shape shape, RowState row, long inputMask,
            boolean predicateBound) {
        // Takes the pattern's own static estimate, clamped at zero, only when the input binds none
        // of the wildcard's produced slots.
        if ((shape.wildcard.producedMask & inputMask) == 0
                && Double.isFinite(shape.wildcard.staticEstimate)) {
            return OptionalDouble.of(Math.max(0, shape.wildcard.staticEstimate));
        }
        OptionalDouble degree = row.source.meanNodeDegree(shape.bySubject);
        if (!predicateBound || degree.isEmpty()) {
            return degree;
        }
        double predicatesPerNode = row.source.meanNodePredicates(shape.bySubject).orElse(1);
        // Spreads the node degree over its predicates. Example: degree 12 with 4 predicates per
        // node gives 3 per bound predicate. The max(1, ...) keeps fewer than one predicate from
        // inflating the result.
        return OptionalDouble.of(degree.getAsDouble() / Math.max(1, predicatesPerNode));
    }

    /**
     * With an unbound predicate and exactly one constant endpoint, compares the constant node's degree with the key
     * count of the variable side and returns the smaller side's candidate fan-out.
     */
    private static double candidateFanOut(Shape shape, RowState row, boolean predicateBound,
            double fallback) {
        PatternPlan pattern = shape.wildcard;
        boolean fixedSubject = pattern.s.isConstant();
        // The fallback applies when the predicate is bound, when both or neither endpoints are
        // constant, or when the static estimate is not finite.
        if (predicateBound || fixedSubject == pattern.o.isConstant()
                || !Double.isFinite(pattern.staticEstimate)) {
            return fallback;
        }
        double variableDegree = row.source.meanNodeDegree(!fixedSubject).orElse(Double.NaN);
        double variablePredicates = row.source.meanNodePredicates(!fixedSubject).orElse(Double.NaN);
        // Variable-side key count is statements times predicates per node divided by degree.
        // Example: 1,000,000 statements, 3 predicates and degree 6 give 500,000 keys. Missing
        // statistics become NaN and fall through to the fallback below.
        double variableKeys = LmdbNativeCostVectors.statementCount(row)
                * variablePredicates / variableDegree;
        if (!(variableDegree > 0) || !Double.isFinite(variableKeys)) {
            return fallback;
        }
        double fixedDegree = Math.max(0, pattern.staticEstimate);
        // The constant node's degree is used when it is no larger than the variable side's key
        // count. Otherwise the variable side's mean degree is used.
        return fixedDegree <= variableKeys ? fixedDegree : variableDegree;
    }

    private static LmdbNativeCostVector estimateFilterWork(Shape shape, double rows,
            LmdbNativeWork.RowBounds bounds) {
        return shape.filters.length == 0 ? LmdbNativeCostVector.zero()
                : LmdbNativeCostVectors.repeated(LmdbNativeCostVector.point(
                        LmdbNativeCostVector.Feature.INTERPRETED_ROW, shape.filters.length),
                        rows, bounds);
    }

    private static ShapeCost priceContinuation(Shape shape, RowState row, ShapeCost prefix,
            LmdbNativeCostVector edgeWork, double edges, LmdbNativeWork.RowBounds edgeBounds) {
        if (!Double.isFinite(edges)) {
            return null;
        }
        long edgeMask = row.boundMask() | shape.edgeMask();
        // Output rows are edges times suffix rows per edge, with the suffix seeing the edge's
        // slots as bound.
        double outputRows = edges * LmdbNativeWork.rowsOut(shape.suffix, row, edgeMask);
        LmdbNativeWork.RowBounds outputBounds = LmdbNativeCostVectors.productBounds(edgeBounds,
                LmdbNativeCostVectors.rowBounds(shape.suffix, row, edgeMask));
        LmdbNativeCostVector probes = LmdbNativePlanExecutionProfile.profile(shape.suffix, row,
                edgeMask, LmdbNativePlanExecutionProfile.Mode.SEQUENTIAL);
        // The suffix probes run once per edge, in sequential mode. Their upper bound is left
        // unbounded.
        LmdbNativeCostVector suffixWork = LmdbNativeCostVectors.repeated(probes, edges,
                new LmdbNativeWork.RowBounds(0, Double.POSITIVE_INFINITY))
                .plus(outputWork(LmdbNativeCostVector.Feature.BATCH_ROW, outputRows, outputBounds,
                        row));
        return new ShapeCost(prefix, edgeWork, edges, suffixWork, outputRows, outputBounds);
    }

    private static LmdbNativeCostVector outputWork(LmdbNativeCostVector.Feature feature,
            double rows, LmdbNativeWork.RowBounds continuationBounds, RowState row) {
        // Falls back to per-row pricing when there are no bounds or the row count is not finite.
        return continuationBounds == null || !Double.isFinite(rows)
                ? LmdbNativeCostVectors.perRow(feature, rows, row)
                : LmdbNativeCostVectors.boundedRows(feature, rows, continuationBounds);
    }

    private static LmdbNativeWork estimatePhysicalWork(Shape shape, RowState row, boolean planning,
            ShapeCost cost) {
        // With a suffix, physical work can only be priced during planning with a computed cost.
        // Every other case is UNKNOWN.
        if (shape.suffix != null && (!planning || cost == null)) {
            return LmdbNativeWork.UNKNOWN;
        }
        long boundMask = row.boundMask();
        double rows = LmdbNativeWork.rowsOut(shape.prefix, row, boundMask);
        LmdbNativeWork prefixWork = planning ? LmdbNativeWork.planning(shape.prefix, row, boundMask)
                : shape.prefix.estimateWork(row, boundMask);
        // A finite static estimate gives exact per-prefix-row work of 8 plus the estimate.
        // Example: an estimate of 5 costs 13 per prefix row.
        LmdbNativeWork wildcardWork = Double.isFinite(shape.wildcard.staticEstimate)
                ? LmdbNativeWork.exact(8 + Math.max(0, shape.wildcard.staticEstimate))
                : planning
                ? LmdbNativeWork.planning(shape.wildcard, row,
                        boundMask | shape.prefix.producedMask())
                : shape.wildcard.estimateWork(row, boundMask | shape.prefix.producedMask());
        // A NaN prefix row count or unknown prefix work makes the whole edge unknown.
        LmdbNativeWork edgeWork = !Double.isNaN(rows) && prefixWork.known()
                ? prefixWork.plus(wildcardWork.times(rows)) : LmdbNativeWork.UNKNOWN;
        return shape.suffix == null ? edgeWork
                : edgeWork.plus(LmdbNativeWork.planning(shape.suffix, row,
                        boundMask | shape.edgeMask()).times(cost.edgeRows()));
    }

    static boolean handlesDistinct(BatchCursor cursor) {
        // Filter wrappers are peeled off first, so a filtered batch is classified by the cursor it
        // wraps.
        while (cursor instanceof FilterBatchCursor filter) {
            cursor = filter.arg;
        }
        // Only these two cursor types already emit distinct rows.
        return cursor instanceof PredicateAnyCursor || cursor instanceof PredicateDomainCursor;
    }

    static boolean isWildcardBatch(BatchCursor cursor) {
        while (cursor instanceof FilterBatchCursor filter) {
            cursor = filter.arg;
        }
        return cursor instanceof PredicateDomainCursor || cursor instanceof PredicateMajorPresenceCursor
                || cursor instanceof PredicateMajorMultiplicityCursor
                || cursor instanceof PredicateMajorPayloadCursor
                || cursor instanceof PredicateAnyCursor || cursor instanceof NodeAnyCursor
                || cursor instanceof PairPresenceCursor
                || cursor instanceof PairMultiplicityCursor
                || cursor instanceof PayloadCursor;
    }

    static BatchCursor tryOpenPayload(MultiJoinPlan join, RowState row, int capacity)
            throws IOException {
        if (!enabled() || !NativeBatch.enabled()) {
            return null;
        }
        Shape shape = Shape.match(join, row, LmdbWildcardPhysicalDemand.expanded(
                join.producedMask()));
        return shape == null ? null : shape.open(row, capacity);
    }

    static BatchCursor tryOpenDistinct(MultiJoinPlan join, RowState row, int capacity, int[] slots)
            throws IOException {
        if (!enabled() || !NativeBatch.enabled()) {
            return null;
        }
        Shape shape = Shape.match(join, row,
                LmdbWildcardPhysicalDemand.projection(true, slots, new int[0]));
        return shape == null ? null : shape.open(row, capacity);
    }

    static RowCursor asRows(BatchCursor cursor, RowState row, int capacity) {
        LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
        long claimedBytes;
        try {
            // Sizes the row-cursor buffers before claiming them. Example: 8 slots and capacity
            // 1024 give 8192 longs for the batch, 1024 ints for the selection and 8 longs for one
            // entry. Any overflow becomes Long.MAX_VALUE, so the claim is refused instead of
            // wrapping to a small value.
            long batchSlots = arrayBytes(Math.multiplyExact(row.slots.length, capacity), Long.BYTES);
            long selection = arrayBytes(capacity, Integer.BYTES);
            long entry = arrayBytes(row.slots.length, Long.BYTES);
            claimedBytes = Math.addExact(Math.addExact(batchSlots, selection), entry);
        } catch (ArithmeticException overflow) {
            claimedBytes = Long.MAX_VALUE;
        }
        // When the claim is refused, the incoming cursor is closed here and null is returned.
        // Callers own neither the cursor nor any memory after a null result.
        if (!memory.claim(claimedBytes)) {
            MEMORY_REFUSALS.incrementAndGet();
            cursor.close();
            return null;
        }
        try {
            return new BatchRowCursor(cursor, row, new NativeBatch(row.slots.length, capacity),
                    row.slots.clone(), memory, claimedBytes);
        } catch (RuntimeException | Error failure) {
            memory.release(claimedBytes);
            cursor.close();
            throw failure;
        }
    }

    static BatchCursor tryOpenPayload(PatternPlan pattern, RowState row, int capacity)
            throws IOException {
        return tryOpenPayload(SlotPlan.singleton(), pattern, row, capacity);
    }

    static BatchCursor tryOpenPayload(SlotPlan prefix, PatternPlan pattern, RowState row,
            int capacity) throws IOException {
        if (!enabled() || !NativeBatch.enabled() || !Shape.isWildcardPredicate(pattern)
                || pattern.statementOrder != null || pattern.range != null
                || pattern.contexts.isEmpty()) {
            return null;
        }
        // Prefix-assured slots count as available, as well as slots bound in the row.
        long available = row.boundMask() | SlotPlan.assuredMask(prefix);
        boolean subjectAvailable = Shape.available(pattern.s, available);
        boolean objectAvailable = Shape.available(pattern.o, available);
        boolean scanAll = !subjectAvailable && !objectAvailable;
        // A scan over neither endpoint is opened only with the singleton prefix.
        if (scanAll && prefix != SlotPlan.singleton()) {
            return null;
        }
        // Roots at the subject unless only the object is available. A full scan therefore goes by
        // subject.
        boolean bySubject = subjectAvailable || !objectAvailable;
        Term root = bySubject ? pattern.s : pattern.o;
        // A constant root has no slot and is marked with -1.
        int nodeSlot = root.hasSlot() ? root.slot : -1;
        int slot = pattern.p.slot;
        boolean bothAvailable = subjectAvailable && objectAvailable;
        Shape shape = new Shape(prefix, pattern, null, nodeSlot, slot, bySubject, bothAvailable,
                scanAll, new MaskedFilter[0], LmdbWildcardPhysicalDemand.Demand.PAYLOAD);
        return shape.open(row, capacity);
    }

    static BatchCursor tryOpenOptional(SlotPlan left, PatternPlan right, RowState row,
            int capacity) throws IOException {
        return tryOpenCorrelated(left, right, row,
                left.producedMask() | right.producedMask(), true, -1, 0, capacity);
    }

    static BatchCursor tryOpenLateral(SlotPlan left, PatternPlan right, long rightInputMask,
            RowState row, int capacity) throws IOException {
        long visibleInputMask = rightInputMask | row.boundMask();
        // Left slots that the right side can neither see as input nor bind are preserved across
        // the lateral join.
        long preservedMask = left.producedMask() & ~visibleInputMask;
        return tryOpenCorrelated(left, right, row,
                left.producedMask() | right.producedMask(), false, visibleInputMask,
                preservedMask, capacity);
    }

    private static BatchCursor tryOpenCorrelated(SlotPlan left, PatternPlan right, RowState row,
            long liveMask, boolean outer, long constraintMask, long preservedMask, int capacity)
            throws IOException {
        if (!enabled() || !NativeBatch.enabled() || !Shape.isWildcardPredicate(right)
                || right.statementOrder != null || right.range != null
                || right.contexts.isEmpty()) {
            return null;
        }
        BatchCursor leftBatch = left.openBatch(row, capacity);
        if (leftBatch == null) {
            return null;
        }
        RowCursor leftRows = asRows(leftBatch, row, capacity);
        // A null result means asRows already closed leftBatch after a memory refusal. Any other
        // non-factorized cursor is closed here because it cannot feed the weighted pattern cursor.
        if (!(leftRows instanceof FactorizedRowCursor factorized)) {
            if (leftRows != null) {
                leftRows.close();
            }
            return null;
        }
        try {
            // A constraint mask of -1 comes only from tryOpenOptional and selects the outer open.
            // Lateral callers pass their visible input mask and use the lexical open.
            RowCursor correlated = constraintMask == -1
                    ? WeightedWildcardPatternCursor.open(factorized, right, row, left,
                            liveMask, outer, capacity)
                    : WeightedWildcardPatternCursor.openLexical(factorized, right, row, left,
                            liveMask, constraintMask, preservedMask, capacity);
            if (correlated == null) {
                leftRows.close();
                return null;
            }
            return WeightedRowBatchCursor.open(correlated, row, capacity);
        } catch (IOException | RuntimeException | Error failure) {
            leftRows.close();
            throw failure;
        }
    }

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

	/**
	 * Whether a projected row round over the join is wildcard-batch work large enough to take the
	 * parallel round itself.
	 */
	static boolean ownsParallelRound(MultiJoinPlan join, RowState row, boolean distinct, int[] sourceSlots,
			int[] orderSlots) {
		if (join == null || !enabled() || !LmdbNativeParallelPipelines.enabled()
				|| LmdbNativeParallelPipelines.configuredThreads() < 1) {
			return false;
		}
		Shape shape = Shape.match(join, row, LmdbWildcardPhysicalDemand.projection(distinct, sourceSlots, orderSlots));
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

	/**
	 * Emits one output row per accepted (root, neighbor, context) entry, walking each candidate
	 * predicate's root runs in key order and finishing a predicate before the next one is bound.
	 */
	private static final class PredicateMajorPayloadCursor implements BatchCursor {
		private final Shape shape;
		private final RowState row;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;
		private final PredicateMajorParallelScan parallelScan;
		private final long[] entrySlots;
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan =
				new NativeLmdbQuerySource.RunView.ContextSpan();
		private final int restrictedPredicateOrdinal;
		private final long[] neighbors, contexts;
		private final byte[] accepted;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor keys;
		private int predicateOrdinal;
		private long root, runOffset;
		private boolean rootActive, closed;

		private PredicateMajorPayloadCursor(Shape shape, RowState row,
				NativeLmdbQuerySource.NativeProbe probe, NativeLmdbQuerySource.WildcardAdjacency adjacency,
				int restrictedPredicateOrdinal, long[] neighbors, long[] contexts, byte[] accepted,
				LmdbFusedSipFactorizedRuntime.Session memory, long claimedBytes) {
			this.shape = shape;
			this.row = row;
			this.probe = probe;
			this.adjacency = adjacency;
			parallelScan = new PredicateMajorParallelScan(shape, row, adjacency.predicateCount());
			// The row as it was when the cursor opened; it is restored before every fill and on
			// close so each batch starts from the same bindings.
			entrySlots = row.slots.clone();
			this.restrictedPredicateOrdinal = restrictedPredicateOrdinal;
			this.neighbors = neighbors;
			this.contexts = contexts;
			this.accepted = accepted;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		/**
		 * Returns null when the source has no wildcard adjacency or the memory claim is refused,
		 * closing the probe first. On any failure, everything opened or claimed so far is released
		 * before rethrowing.
		 */
		static PredicateMajorPayloadCursor open(Shape shape, RowState row, int capacity) throws IOException {
			NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
			LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			// Reserves room for the neighbors and contexts long arrays plus the accepted byte
			// array, all sized to capacity.
			long claimedBytes = Math.addExact(Math.multiplyExact(2, arrayBytes(capacity, Long.BYTES)),
					arrayBytes(capacity, Byte.BYTES));
			boolean memoryClaimed = false;
			NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
			try {
				adjacency = probe.wildcardAdjacency(shape.bySubject);
				if (adjacency == null) {
					probe.close();
					return null;
				}
				if (!memory.claim(claimedBytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					adjacency.close();
					probe.close();
					return null;
				}
				memoryClaimed = true;
				LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				WORKERS.incrementAndGet();
				return new PredicateMajorPayloadCursor(shape, row, probe, adjacency,
						restrictedPredicateOrdinal(adjacency, shape.wildcard.p, row), new long[capacity],
						new long[capacity], new byte[capacity], memory, claimedBytes);
			} catch (IOException | RuntimeException | Error failure) {
				if (memoryClaimed) memory.release(claimedBytes);
				if (adjacency != null) adjacency.close();
				probe.close();
				throw failure;
			}
		}

		@Override
		public int fill(NativeBatch target) throws IOException {
			target.clear();
			if (closed || row.cancellation.isCancellationRequested()) {
				close();
				return 0;
			}
			restoreEntryRow();
			// Runs only between predicates, so a root run left half-drained by the previous fill
			// is not scanned again.
			if (keys == null && !rootActive) parallelScan.runRound(adjacency);
			int output = 0;
			while (output < target.capacity && ensureRoot()) {
				long predicate = adjacency.predicateAt(adjacency.boundPredicateOrdinal());
				long runSize = keys.runSize();
				while (runOffset < runSize && output < target.capacity) {
					// A cancellation drops the partial batch: the target is cleared and 0 is
					// returned rather than the rows gathered so far.
					if (row.cancellation.isCancellationRequested()) {
						target.clear();
						close();
						return 0;
					}
					// Bounded by both the free output slots and the rest of the run. The cast
					// cannot overflow because the result never exceeds target.capacity.
					int requested = (int) Math.min((long) target.capacity - output, runSize - runOffset);
					boolean parallel = parallelScan.runPayloadRound(adjacency.boundPredicateOrdinal(), root,
							runOffset, requested, neighbors, contexts, accepted);
					if (row.cancellation.isCancellationRequested()) {
						target.clear();
						close();
						return 0;
					}
					// The parallel round fills exactly the requested entries and marks acceptance
					// per entry. The serial copy keeps only entries that pass the context filter,
					// so it may return fewer rows than it consumed.
					int decoded = parallel ? requested : contextSpan.copyAccepted(keys, runOffset, runSize,
							requested, neighbors, 0, contexts, 0, shape.wildcard.c.lookup(row.slots),
							shape.wildcard.contexts.ids, shape.wildcard.namedContextScope);
					if (!parallel) {
						// The serial span can end past runOffset + decoded because rejected
						// context entries are skipped, so the offset follows the span end rather
						// than the decoded count.
						runOffset = contextSpan.end();
						PAYLOAD_ROWS_DECODED.addAndGet(decoded);
					} else {
						runOffset += requested;
					}
					for (int i = 0; i < decoded; i++) {
						if (row.cancellation.isCancellationRequested()) {
							target.clear();
							close();
							return 0;
						}
						long neighbor = neighbors[i], context = contexts[i];
						// The root is the subject when scanning by subject and the object
						// otherwise.
						long subject = shape.bySubject ? root : neighbor, object = shape.bySubject ? neighbor : root;
						if (parallel ? accepted[i] == PredicateMajorParallelScan.ACCEPTED_ROW
								: matchesTerms(shape.wildcard, subject, predicate, object, context, row)) {
							target.copyFromRow(row.slots, output);
							// If bind rejects the values, output is not advanced and the next
							// accepted entry overwrites this slot.
							if (bind(shape.wildcard, subject, predicate, object, context, target, output))
								output++;
						}
					}
				}
				// Only a fully drained run releases the root. Otherwise root and runOffset carry
				// over, so the next fill resumes mid-run.
				if (runOffset == runSize) {
					rootActive = false;
					runOffset = 0;
				}
			}
			target.finishRows(output);
			if (output > 0) BATCHES.incrementAndGet();
			return output;
		}

		/**
		 * Moves to the next root, opening later predicates as needed. When none are left it closes
		 * the cursor, so later fills return 0.
		 */
		private boolean ensureRoot() {
			while (!rootActive) {
				if (keys != null && keys.advance()) {
					root = keys.key();
					rootActive = true;
					return true;
				}
				closeKeys();
				if (!openNextPredicate()) {
					close();
					return false;
				}
			}
			return true;
		}

		private boolean openNextPredicate() {
			for (;;) {
				int current = nextPredicateOrdinal();
				if (current < 0) return false;
				// Predicates the parallel scan already found empty are skipped without binding the
				// adjacency.
				if (parallelScan.knownEmpty(current)) {
					PREDICATES_EXHAUSTED.incrementAndGet();
					continue;
				}
				adjacency.bind(current);
				PREDICATES_TESTED.incrementAndGet();
				if (adjacency.keyCount() == 0) {
					PREDICATES_EXHAUSTED.incrementAndGet();
					continue;
				}
				keys = adjacency.openKeyRunCursor();
				return true;
			}
		}

		/** -2 means no predicate is left; a restricted ordinal other than -1 is visited exactly once. */
		private int nextPredicateOrdinal() {
			// -2 means the restricted predicate is not present, so nothing is scanned. -1 means
			// every ordinal from 0 to predicateCount - 1 is visited in order.
			if (restrictedPredicateOrdinal == NO_PREDICATES) return NO_PREDICATES;
			if (restrictedPredicateOrdinal != ALL_PREDICATES)
				return predicateOrdinal++ == 0 ? restrictedPredicateOrdinal : NO_PREDICATES;
			return predicateOrdinal < adjacency.predicateCount() ? predicateOrdinal++ : NO_PREDICATES;
		}

		private void closeKeys() {
			if (keys == null) return;
			keys.close();
			keys = null;
		}

		@Override
		public void close() {
			// Marking closed first makes close idempotent, which matters because fill and
			// ensureRoot call it on exhaustion and cancellation.
			if (closed) return;
			closed = true;
			// The nested finally blocks ensure the adjacency, the probe, the memory release and
			// the row restore still happen if an earlier close throws.
			try {
				closeKeys();
				parallelScan.close();
			} finally {
				adjacency.close();
				try {
					probe.close();
				} finally {
					memory.release(claimedBytes);
					restoreEntryRow();
				}
			}
		}

		private void restoreEntryRow() {
			System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
			row.recomputeBoundMask();
		}
	}

	/**
	 * Emits one row per qualifying root with that root's multiplicity as the row weight, instead
	 * of one row per neighbor.
	 */
	private static final class PredicateMajorMultiplicityCursor implements WeightedBatchCursor {
		private final Shape shape;
		private final RowState row;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;
		private final PredicateMajorParallelScan parallelScan;
		private final long[] entrySlots;
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan =
				new NativeLmdbQuerySource.RunView.ContextSpan();
		private final int restrictedPredicateOrdinal;
		private final NativeLmdbQuerySource.NativeAdjacency.RootBatch roots;
		private final long[] weights, rootMultiplicities;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor keys;
		private int predicateOrdinal, rootIndex, rootCount;
		private boolean parallelMultiplicities, predicateMatched, closed;

		private PredicateMajorMultiplicityCursor(Shape shape, RowState row,
				NativeLmdbQuerySource.NativeProbe probe, NativeLmdbQuerySource.WildcardAdjacency adjacency,
				int restrictedPredicateOrdinal, NativeLmdbQuerySource.NativeAdjacency.RootBatch roots,
				long[] weights, long[] rootMultiplicities, LmdbFusedSipFactorizedRuntime.Session memory,
				long claimedBytes) {
			this.shape = shape;
			this.row = row;
			this.probe = probe;
			this.adjacency = adjacency;
			parallelScan = new PredicateMajorParallelScan(shape, row, adjacency.predicateCount());
			entrySlots = row.slots.clone();
			this.restrictedPredicateOrdinal = restrictedPredicateOrdinal;
			this.roots = roots;
			this.weights = weights;
			this.rootMultiplicities = rootMultiplicities;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		static PredicateMajorMultiplicityCursor open(Shape shape, RowState row, int capacity) throws IOException {
			NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
			LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes;
			try {
				// On overflow the size becomes Long.MAX_VALUE instead of throwing, so the request
				// still goes through memory.claim.
				claimedBytes = Math.addExact(rootBatchScratchBytes(capacity),
						Math.multiplyExact(2, arrayBytes(capacity, Long.BYTES)));
			} catch (ArithmeticException overflow) {
				claimedBytes = Long.MAX_VALUE;
			}
			boolean memoryClaimed = false;
			NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
			try {
				adjacency = probe.wildcardAdjacency(shape.bySubject);
				if (adjacency == null) {
					probe.close();
					return null;
				}
				if (!memory.claim(claimedBytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					adjacency.close();
					probe.close();
					return null;
				}
				memoryClaimed = true;
				LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				WORKERS.incrementAndGet();
				return new PredicateMajorMultiplicityCursor(shape, row, probe, adjacency,
						restrictedPredicateOrdinal(adjacency, shape.wildcard.p, row),
						new NativeLmdbQuerySource.NativeAdjacency.RootBatch(capacity), new long[capacity],
						new long[capacity], memory, claimedBytes);
			} catch (IOException | RuntimeException | Error failure) {
				if (memoryClaimed) memory.release(claimedBytes);
				if (adjacency != null) adjacency.close();
				probe.close();
				throw failure;
			}
		}

		@Override
		public int fill(NativeBatch target) throws IOException {
			target.clear();
			if (closed || row.cancellation.isCancellationRequested()) {
				close();
				return 0;
			}
			restoreEntryRow();
			if (keys == null) parallelScan.runRound(adjacency);
			int output = 0;
			while (output < target.capacity) {
				// Once no roots and no predicates remain, the cursor closes and the rows gathered
				// so far are still returned.
				if (rootIndex == rootCount && !fillRoots()) {
					close();
					break;
				}
				int source = rootIndex++;
				long predicate = adjacency.predicateAt(adjacency.boundPredicateOrdinal());
				long inputPredicate = shape.wildcard.p.lookup(row.slots);
				// -1 means the predicate variable is unbound in the input row. A bound value other
				// than the current predicate skips the root.
				if (inputPredicate != -1 && inputPredicate != predicate) continue;
				long root = roots.rootIds()[source];
				long multiplicity = parallelMultiplicities ? rootMultiplicities[source]
						: qualifyingMultiplicity(shape, row, adjacency, root, predicate,
								roots.runHandles()[source], contextSpan);
				// Roots with no qualifying entries produce no row.
				if (multiplicity == 0) continue;
				target.copyFromRow(row.slots, output);
				if (bind(shape.bySubject ? shape.wildcard.s : shape.wildcard.o, root, target, output)
						&& bind(shape.wildcard.p, predicate, target, output)) {
					weights[output++] = multiplicity;
					predicateMatched = true;
				}
			}
			target.finishRows(output);
			if (output > 0) BATCHES.incrementAndGet();
			return output;
		}

		@Override
		public long weight(int physicalRow) {
			return weights[physicalRow];
		}

		private boolean fillRoots() throws IOException {
			for (;;) {
				if (keys != null) {
					// A zero root count means the bound predicate is fully drained.
					rootCount = keys.fillRoots(adjacency.boundPredicateOrdinal(), roots, false);
					rootIndex = 0;
					if (rootCount > 0) {
						// When the parallel round declines, multiplicities are computed per root
						// in fill instead.
						parallelMultiplicities = parallelScan.runMultiplicityRound(
								adjacency.boundPredicateOrdinal(), roots.rootIds(), rootCount,
								rootMultiplicities);
						return true;
					}
					finishPredicate();
				}
				int current = nextPredicateOrdinal();
				if (current < 0) return false;
				if (parallelScan.knownEmpty(current)) {
					PREDICATES_EXHAUSTED.incrementAndGet();
					continue;
				}
				adjacency.bind(current);
				PREDICATES_TESTED.incrementAndGet();
				if (adjacency.keyCount() == 0) {
					PREDICATES_EXHAUSTED.incrementAndGet();
					continue;
				}
				keys = adjacency.openKeyRunCursor();
			}
		}

		/** -2 means no predicate is left; a restricted ordinal other than -1 is visited exactly once. */
		private int nextPredicateOrdinal() {
			if (restrictedPredicateOrdinal == NO_PREDICATES) return NO_PREDICATES;
			if (restrictedPredicateOrdinal != ALL_PREDICATES)
				return predicateOrdinal++ == 0 ? restrictedPredicateOrdinal : NO_PREDICATES;
			return predicateOrdinal < adjacency.predicateCount() ? predicateOrdinal++ : NO_PREDICATES;
		}

		private void finishPredicate() {
			// Counts each predicate at most once, and only if it produced at least one row.
			if (predicateMatched) PREDICATES_MATCHED.incrementAndGet();
			predicateMatched = false;
			rootCount = 0;
			rootIndex = 0;
			parallelMultiplicities = false;
			keys.close();
			keys = null;
		}

		@Override
		public void close() {
			if (closed) return;
			closed = true;
			if (keys != null) {
				keys.close();
				keys = null;
			}
			try {
				parallelScan.close();
			} finally {
				adjacency.close();
				try {
					probe.close();
				} finally {
					memory.release(claimedBytes);
					restoreEntryRow();
				}
			}
		}

		private void restoreEntryRow() {
			System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
			row.recomputeBoundMask();
		}
	}

	private static boolean matchesTerms(PatternPlan p, long s, long pid, long o, long c, RowState row) {
		// Context id 0 is rejected whenever the pattern is in named-context scope, before any term
		// is checked.
		if (p.namedContextScope && c == 0) {
			return false;
		}
		if (!p.contexts.contains(c)) {
			return false;
		}
		Term[] terms = { p.s, p.p, p.o, p.c };
		long[] values = { s, pid, o, c };
		for (int i = 0; i < terms.length; i++) {
			Term term = terms[i];
			if (term.isConstant() && term.constant != values[i]) {
				return false;
			}
			// A slot value of -1L means unbound, and an unbound slot accepts any value.
			if (term.hasSlot() && row.slots[term.slot] != -1L
					&& row.slots[term.slot] != values[i]) {
				return false;
			}
			// A slot used by two positions of the pattern requires equal values there. For
			// example, s and o sharing a slot only match quads with s == o.
			for (int j = 0; j < i; j++) {
				if (term.hasSlot() && terms[j].hasSlot()
						&& term.slot == terms[j].slot
						&& values[i] != values[j]) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean matchesTerms(PatternPlan p, long s, long pid, long o, long c, NativeBatch batch,
			int physicalRow) {
		if (p.namedContextScope && c == 0) {
			return false;
		}
		if (!p.contexts.contains(c)) {
			return false;
		}
		Term[] terms = { p.s, p.p, p.o, p.c };
		long[] values = { s, pid, o, c };
		for (int i = 0; i < terms.length; i++) {
			Term term = terms[i];
			if (term.isConstant() && term.constant != values[i]) {
				return false;
			}
			if (term.hasSlot()) {
				long current = batch.get(term.slot, physicalRow);
				if (current != -1L && current != values[i]) {
					return false;
				}
			}
			for (int j = 0; j < i; j++) {
				if (term.hasSlot() && terms[j].hasSlot()
						&& term.slot == terms[j].slot
						&& values[i] != values[j]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Matches a quad against the given terms. Only slots set in the allowed mask are compared with the batch row;
	 * all other slots are left open.
	 */
	private static boolean matchesTerms(Term subjectTerm, Term predicateTerm, Term objectTerm, Term contextTerm,
			ContextConstraint contexts, boolean namedContextScope, long s, long p, long o, long c, NativeBatch batch,
			int physicalRow, long allowedMask) {
		if (namedContextScope && c == 0) {
			return false;
		}
		if (!contexts.contains(c)) {
			return false;
		}
		Term[] terms = new Term[] { subjectTerm, predicateTerm, objectTerm, contextTerm };
		long[] values = new long[] { s, p, o, c };
		for (int i = 0; i < terms.length; i++) {
			Term term = terms[i];
			if (term.isConstant() && term.constant != values[i]) {
				return false;
			}
			// Slots outside the mask are treated as unbound, even if the batch row holds a value
			// for them.
			if (term.hasSlot() && ((allowedMask & (1L << term.slot)) != 0)) {
				long current = batch.get(term.slot, physicalRow);
				if (current != -1L && current != values[i]) {
					return false;
				}
			}
			for (int j = 0; j < i; j++) {
				if (term.hasSlot() && terms[j].hasSlot()
						&& term.slot == terms[j].slot
						&& values[i] != values[j]) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean repeated(Term... terms) {
		// Reports whether any two slotted terms share a slot, which means the pattern repeats a
		// variable.
		for (int i = 0; i < terms.length; i++) {
			if (terms[i].hasSlot()) {
				for (int j = 0; j < i; j++) {
					if (terms[j].hasSlot() && terms[i].slot == terms[j].slot) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static long value(Term term, NativeBatch batch, int row) {
		// Yields -1L, the unbound marker, for a term that is neither constant nor slotted.
		return term.isConstant() ? term.constant : term.hasSlot() ? batch.get(term.slot, row) : -1L;
	}

	private static long value(Term term, NativeBatch batch, int row, long allowedMask) {
		return term.isConstant() ? term.constant
				: term.hasSlot() && ((allowedMask & (1L << term.slot)) != 0) ? batch.get(term.slot, row)
						: -1L;
	}

	private static int preparePredicateSchedule(NativeLmdbQuerySource.WildcardAdjacency adjacency,
			Term p, NativeBatch batch, int[] rows, int limit, int[] prepared, long allowedMask) {
		// Collects the sorted, distinct adjacency ordinals of the first limit rows into prepared.
		// Rows whose predicate is unknown to the adjacency are skipped. Returns -1 as soon as one
		// row has no predicate value.
		int actual = 0;
		for (int order = 0; order < limit; order++) {
			long predicate = value(p, batch, rows[order], allowedMask);
			if (predicate == -1L) {
				return -1;
			}
			int ordinal = adjacency.predicateOrdinal(predicate);
			if (ordinal >= 0) {
				prepared[actual++] = ordinal;
			}
		}
		if (actual < 2) {
			return actual;
		}
		Arrays.sort(prepared, 0, actual);
		// In-place dedup of the sorted prefix, for example [2,5,5] becomes [2,5] and 2 is
		// returned.
		int write = 1;
		for (int read = 1; read < actual; read++) {
			if (prepared[read] != prepared[write - 1]) {
				prepared[write++] = prepared[read];
			}
		}
		return write;
	}

	/**
	 * Groups the lanes by predicate ordinal, dropping lanes whose predicate is unknown to the adjacency. The sort is
	 * skipped when the lanes are already ordered. predicateOrdinals and predicateOffsets become CSR ranges after the
	 * call; returns the predicate count, or -1 if a lane has no predicate value.
	 */
	private static int prepareBoundPredicateLanes(NativeLmdbQuerySource.WildcardAdjacency adjacency,
			Term predicatePlan, NativeBatch roots, long[] sources, int[] inputRows, int limit, long allowedPredicate,
			int[] predicateOrdinals, int[] predicateOffsets, long[] sort, long[] roots2,
			long[] inputRows2) {
		int schedules = 0;
		int cachedPredicate = -1;
		long cachedId = -1L;
		long previousKey = -1L;
		boolean sorted = true;
		for (int lane = 0; lane < limit; lane++) {
			long predicateId = value(predicatePlan, roots, inputRows[lane], allowedPredicate);
			if (predicateId == -1L) {
				return -1;
			}
			// Consecutive lanes with the same predicate id reuse the last ordinal lookup, so runs
			// of equal predicates resolve only once.
			if (predicateId != cachedId) {
				cachedId = predicateId;
				cachedPredicate = adjacency.predicateOrdinal(predicateId);
			}
			if (cachedPredicate >= 0) {
				// Lanes are below 2^31, so the lane fits in the low 32 bits and sorting these keys
				// groups lanes by ordinal while keeping lane order within a group. Example:
				// ordinal 3 on lane 5 gives (3 << 32) | 5.
				long key = ((long) cachedPredicate << 32) | lane;
				sort[schedules++] = key;
				sorted &= key > previousKey;
				previousKey = key;
			}
		}

		if (!sorted) {
			Arrays.sort(sort, 0, schedules);
		}

		// Compaction is needed when the keys were reordered or lanes were dropped. When every lane
		// was kept in order, sources and inputRows are already aligned with the keys.
		if (!sorted || schedules != limit) {
			for (int lane = 0; lane < schedules; lane++) {
				// The low 32 bits of the key hold the original lane.
				int origin = (int) sort[lane];
				roots2[lane] = sources[origin];
				inputRows2[lane] = inputRows[origin];
			}
			System.arraycopy(roots2, 0, sources, 0, schedules);
			for (int lane = 0; lane < schedules; lane++) {
				inputRows[lane] = (int) inputRows2[lane];
			}
		}

		int ranges = 0;
		int lastPredicate = -1;
		for (int lane = 0; lane < schedules; lane++) {
			int predicate = (int) (sort[lane] >>> 32);
			if (predicate != lastPredicate) {
				predicateOrdinals[ranges] = predicate;
				predicateOffsets[ranges++] = lane;
				lastPredicate = predicate;
			}
		}
		// predicateOffsets must have room for ranges + 1 entries. Example: ordinals 3,1,3 on lanes
		// 0..2 give ordinals [1,3] and offsets [0,1,3].
		predicateOffsets[ranges] = schedules;
		return ranges;
	}

	private static int restrictedPredicateOrdinal(NativeLmdbQuerySource.WildcardAdjacency adjacency,
			Term predicatePlan, RowState row) {
		// Returns -1 when the predicate is unbound and -2 when it is bound but unknown to the
		// adjacency, so callers can tell the two apart.
		long predicateId = predicatePlan.lookup(row.slots);
		if (predicateId == -1L) {
			return ALL_PREDICATES;
		}
		int predicate = adjacency.predicateOrdinal(predicateId);
		return predicate >= 0 ? predicate : NO_PREDICATES;
	}

	private static void copyInput(NativeBatch input, int inputRow, NativeBatch output, int outputRow) {
		// Every input slot is copied by index, so output needs at least input.slotCount slots.
		for (int slot = 0; slot < input.slotCount; slot++) {
			output.set(slot, outputRow, input.get(slot, inputRow));
		}
	}

	private static boolean bind(PatternPlan p, long s, long pid, long o, long c, NativeBatch output, int row) {
		// Terms are bound in s, p, o, c order and stop at the first conflict. Slots written before
		// a failing term stay set in the output row.
		return bind(p.s, s, output, row) && bind(p.p, pid, output, row)
				&& bind(p.o, o, output, row) && bind(p.c, c, output, row);
	}

	private static boolean bind(Term term, long value, NativeBatch output, int row) {
		if (term.isConstant() && term.constant != value) {
			return false;
		}
		// A constant term writes its slot only when bindConstant is set. A term without a slot
		// only needs the constant check.
		if (!term.hasSlot() || (term.isConstant() && !term.bindConstant)) {
			return true;
		}
		long current = output.get(term.slot, row);
		// An already bound slot is never overwritten, and the bind succeeds only if the value is
		// equal.
		if (current != -1L) {
			return current == value;
		}
		output.set(term.slot, row, value);
		return true;
	}

	private static boolean bind(Term term, long value, long[] slots) {
		if (term.isConstant() && term.constant != value) {
			return false;
		}
		if (!term.hasSlot() || (term.isConstant() && !term.bindConstant)) {
			return true;
		}
		long current = slots[term.slot];
		if (current != -1L) {
			return current == value;
		}
		slots[term.slot] = value;
		return true;
	}

	/**
	 * Slots set in the mask are taken as already bound, so only a constant is checked against the value; all other
	 * slots are bound with the normal conflict check.
	 */
	private static boolean bind(Term term, long value, long[] slots, long allowedMask) {
		// Masked slots are never written here.
		if (term.hasSlot() && ((allowedMask & (1L << term.slot)) != 0)) {
			return !term.isConstant() || term.constant == value;
		}
		return bind(term, value, slots);
	}

	private static int words(int rows) {
		// Counts 64-bit words needed for a bitmap of rows bits: 0 rows gives 0, 64 gives 1, 65
		// gives 2.
		return rows == 0 ? 0 : ((rows - 1) >>> 6) + 1;
	}

	private static int claimPredicateTile(LmdbFusedSipFactorizedRuntime.Session ledger, long baseBytes,
			long bytesPerPredicate, int distinctPredicates, int requested) {
		// The claim is sized from what the ledger has left after the fixed base. A zero
		// per-predicate cost allows the full requested tile.
		long availableBitmapBytes = Math.max(0, ledger.remainingBytes() - baseBytes);
		long byBytes = bytesPerPredicate == 0 ? requested : availableBitmapBytes / bytesPerPredicate;
		// At least one predicate is tried even when distinctPredicates is 0. The value is capped
		// by requested, so the int cast cannot truncate.
		int predicates = (int) Math.min(Math.max(1, distinctPredicates), Math.min(requested, byBytes));
		while (predicates > 0) {
			long total;
			try {
				total = Math.addExact(baseBytes, Math.multiplyExact(bytesPerPredicate, predicates));
			} catch (ArithmeticException rejected) {
				// On overflow the claim is attempted with Long.MAX_VALUE instead of a wrapped
				// small total.
				total = Long.MAX_VALUE;
			}
			if (ledger.claim(total)) {
				return predicates;
			}
			// The tile size halves on each refusal, for example 5, 2, 1, then 0, and 0 is returned
			// when not even one predicate fits.
			predicates = predicates == 1 ? 0 : Math.max(1, predicates >>> 1);
		}
		return 0;
	}

	private static long parallelPredicateScratchBytes(int batchRows, int subjects, int wordsPerBitmap, int predicates,
			int workers, boolean residual, boolean skipAvailable) {
		try {
			// This is ceiling division, for example 10 predicates over 4 workers gives 3 per
			// worker. workers must be at least 1.
			int predicatesPerWorker = Math.addExact(predicates, workers - 1) / workers;
			long workerArrays = Math.multiplyExact(workers, arrayBytes(subjects, 8));
			long workerBitmaps = Math.multiplyExact(workers,
					arrayBytes(Math.multiplyExact(wordsPerBitmap, predicatesPerWorker), 8));
			long activeOrdinals = Math.multiplyExact(workers, arrayBytes(predicatesPerWorker, 4));
			long unresolved = Math.multiplyExact(workers, arrayBytes(subjects, 8));
			long unresolvedRows = Math.multiplyExact(workers, arrayBytes(subjects, 4));
			long residualMatrix = residual
					? Math.addExact(
							Math.multiplyExact(workers, arrayBytes(Math.multiplyExact(subjects, predicatesPerWorker),
									8)),
							arrayBytes(Math.multiplyExact(subjects, predicates), 8))
					: 0;
			long adaptivePages = skipAvailable
					? Math.multiplyExact(workers, Math.addExact(
							Math.multiplyExact(5L, arrayBytes(subjects, 8)),
							arrayBytes(subjects, 4)))
					: 0;
			// The trail is sized to at least 8 entries, even for very small batches.
			int trailEntries = Math.max(8, Math.multiplyExact(batchRows, 4));
			long stateArrays = Math.addExact(arrayBytes(batchRows, 8),
					Math.addExact(arrayBytes(trailEntries, 4), arrayBytes(trailEntries, 8)));
			long state = Math.multiplyExact(workers, stateArrays);
			long coordinator = Math.addExact(arrayBytes(predicates, 4), arrayBytes(batchRows, 8));
			return Math.addExact(
					workerArrays,
					Math.addExact(workerBitmaps,
							Math.addExact(activeOrdinals,
									Math.addExact(state,
											Math.addExact(unresolved, Math.addExact(unresolvedRows,
													Math.addExact(residualMatrix, Math.addExact(adaptivePages,
															coordinator))))))));
		} catch (ArithmeticException overflow) {
			// Long.MAX_VALUE stands for a size that overflowed long. The other scratch estimates
			// below use the same convention.
			return Long.MAX_VALUE;
		}
	}

	private static long scratchBytes(int rows, int subjects, int wordsPerBitmap) {
		try {
			long arrays = Math.multiplyExact(2L, arrayBytes(subjects, 8));
			long bitmap = arrayBytes(wordsPerBitmap, 8);
			long inputRows = Math.multiplyExact(2L, Math.addExact(
					arrayBytes(Math.multiplyExact(rows, subjects), 8),
					arrayBytes(subjects, 4)));
			return Math.addExact(Math.addExact(arrays, bitmap), inputRows);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long payloadScratchBytes(int rows, int predicates) {
		try {
			long longArrays = Math.multiplyExact(7L, arrayBytes(predicates, 8));
			long intArrays = Math.multiplyExact(2L, arrayBytes(predicates, 4));
			long offsets = arrayBytes(predicates + 1, 4);
			long inputRows = Math.multiplyExact(2L, Math.addExact(
					arrayBytes(Math.multiplyExact(rows, predicates), 8),
					arrayBytes(predicates, 4)));
			return Math.addExact(Math.addExact(longArrays, Math.addExact(intArrays, offsets)), inputRows);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Scratch for four long arrays and two int arrays of the given length.
	 */
	private static long rootBatchScratchBytes(int rows) {
		try {
			long longArrays = Math.multiplyExact(4L, arrayBytes(rows, 8));
			long intArrays = Math.multiplyExact(2L, arrayBytes(rows, 4));
			return Math.addExact(longArrays, intArrays);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long presenceScratchBytes(int rows, int predicates, int longArrays) {
		try {
			long arrays = Math.multiplyExact(longArrays, arrayBytes(predicates, 8));
			long inputRows = Math.multiplyExact(2L, Math.addExact(
					arrayBytes(Math.multiplyExact(rows, predicates), 8),
					arrayBytes(predicates, 4)));
			return Math.addExact(arrays, inputRows);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long multiplicityScratchBytes(int rows, int predicates) {
		try {
			long longArrays = Math.multiplyExact(5L, arrayBytes(predicates, 8));
			long intArrays = Math.multiplyExact(2L, arrayBytes(predicates, 4));
			long offsets = arrayBytes(predicates + 1, 4);
			long inputRows = Math.multiplyExact(2L, Math.addExact(
					arrayBytes(Math.multiplyExact(rows, predicates), 8),
					arrayBytes(predicates, 4)));
			return Math.addExact(Math.addExact(longArrays, Math.addExact(intArrays, offsets)), inputRows);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long existenceScratchBytes(int predicates) {
		try {
			long longArrays = Math.multiplyExact(4L, arrayBytes(predicates, 8));
			long intArrays = Math.multiplyExact(2L, arrayBytes(predicates, 4));
			long offsets = arrayBytes(predicates + 1, 4);
			long flags = arrayBytes(words(predicates), 8);
			return Math.addExact(Math.addExact(longArrays, Math.addExact(intArrays, offsets)), flags);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long minusScratchBytes(int subjects, int batchRows) {
		try {
			long triples = arrayBytes(Math.multiplyExact(subjects, batchRows), 8);
			long rows = arrayBytes(batchRows, 4);
			long pages = arrayBytes(batchRows, 4);
			long flags = arrayBytes(batchRows, 1);
			long multiplicities = arrayBytes(batchRows, 8);
			long actives = arrayBytes(subjects, 8);
			return Math.addExact(Math.addExact(triples, rows),
					Math.addExact(Math.addExact(pages, flags), Math.addExact(multiplicities, actives)));
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long factorizingScratchBytes(int subjects, int rows) {
		try {
			long input = arrayBytes(Math.multiplyExact(subjects, rows), 8);
			long sourceMap = arrayBytes(rows, 4);
			long page = arrayBytes(rows, 4);
			long multiplicities = arrayBytes(rows, 8);
			return Math.addExact(Math.multiplyExact(2L, Math.addExact(input, sourceMap)),
					Math.addExact(page, multiplicities));
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long optionalScratchBytes(int subjects, int rows) {
		try {
			long inputTriples = arrayBytes(Math.multiplyExact(subjects, rows), 8);
			long inputRows = arrayBytes(rows, 4);
			long candidateArrays = Math.multiplyExact(6L, arrayBytes(rows, 8));
			long pages = arrayBytes(rows, 4);
			long offsets = arrayBytes(rows + 1, 4);
			long multiplicities = arrayBytes(rows, 8);
			long actives = arrayBytes(subjects, 8);
			return Math.addExact(
					Math.addExact(inputTriples, inputRows),
					Math.addExact(
							Math.addExact(candidateArrays, Math.addExact(pages, offsets)),
							Math.addExact(multiplicities, actives)));
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long wildcardPatternScratchBytes(int occurrences, int rows) {
		try {
			long actives = arrayBytes(Math.multiplyExact(occurrences, rows), 8);
			long activeRows = arrayBytes(rows, 4);
			long longArrays = Math.multiplyExact(7L, arrayBytes(rows, 8));
			long intArrays = Math.multiplyExact(2L, arrayBytes(rows, 4));
			long offsets = arrayBytes(rows + 1, 4);
			long flags = arrayBytes(words(rows), 8);
			long entry = arrayBytes(occurrences, 8);
			return Math.addExact(Math.addExact(actives, activeRows),
					Math.addExact(Math.addExact(longArrays, Math.addExact(intArrays, offsets)),
							Math.addExact(flags, entry)));
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long arrayBytes(int length, int elementSize) {
		// Each array is costed as a 16-byte header plus its elements, rounded up to a multiple of
		// 8. Example: 3 ints give 16 + 12 = 28, which rounds to 32.
		long bytes = Math.addExact(16L, Math.multiplyExact((long) length, elementSize));
		return (bytes + 7L) & ~7L;
	}

	private static void sortUnsigned(long[] row, int from, int to) {
		int i = from;
		int j = to;
		// Hoare-style quicksort over the inclusive range from..to. It compares as unsigned, so ids
		// with the high bit set sort last.
		long pivot = row[from + ((to - from) >>> 1)];
		while (i <= j) {
			while (Long.compareUnsigned(row[i], pivot) < 0) {
				i++;
			}
			while (Long.compareUnsigned(row[j], pivot) > 0) {
				j--;
			}
			if (i <= j) {
				long value = row[i];
				row[i++] = row[j];
				row[j--] = value;
			}
		}
		if (from < j) {
			sortUnsigned(row, from, j);
		}
		if (i < to) {
			sortUnsigned(row, i, to);
		}
	}

	private static void sortUnsigned(long[] subjects, int[] inputRows, int from, int to) {
		int i = from;
		int j = to;
		long pivot = subjects[from + ((to - from) >>> 1)];
		while (i <= j) {
			while (Long.compareUnsigned(subjects[i], pivot) < 0) {
				i++;
			}
			while (Long.compareUnsigned(subjects[j], pivot) > 0) {
				j--;
			}
			// inputRows is swapped together with subjects so each subject keeps its input row.
			if (i <= j) {
				long value = subjects[i];
				subjects[i] = subjects[j];
				subjects[j] = value;
				int rowValue = inputRows[i];
				inputRows[i++] = inputRows[j];
				inputRows[j--] = rowValue;
			}
		}
		if (from < j) {
			sortUnsigned(subjects, inputRows, from, j);
		}
		if (i < to) {
			sortUnsigned(subjects, inputRows, i, to);
		}
	}

	private static void sortRows(NativeBatch batch, int[] slots, int[] rows, int from, int to) {
		int i = from;
		int j = to;
		// The pivot is a row index rather than a position, so it stays valid as rows are swapped.
		int pivot = rows[from + ((to - from) >>> 1)];
		while (i <= j) {
			while (compareRows(batch, slots, rows[i], pivot) < 0) {
				i++;
			}
			while (compareRows(batch, slots, rows[j], pivot) > 0) {
				j--;
			}
			if (i <= j) {
				int value = rows[i];
				rows[i++] = rows[j];
				rows[j--] = value;
			}
		}
		if (from < j) {
			sortRows(batch, slots, rows, from, j);
		}
		if (i < to) {
			sortRows(batch, slots, rows, i, to);
		}
	}

	private static int compareRows(NativeBatch batch, int[] slots, int left, int right) {
		// Rows are ordered lexicographically by the given slots in array order, compared unsigned.
		for (int slot : slots) {
			int result = Long.compareUnsigned(batch.get(slot, left), batch.get(slot, right));
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private static boolean sameKey(NativeBatch batch, int[] slots, int left, int right) {
		// Only the listed slots are compared. Rows that differ in other slots still count as the
		// same key.
		for (int slot : slots) {
			if (batch.get(slot, left) != batch.get(slot, right)) {
				return false;
			}
		}
		return true;
	}

}
