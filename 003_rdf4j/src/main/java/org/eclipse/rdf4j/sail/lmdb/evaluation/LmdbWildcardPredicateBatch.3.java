package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wildcard-predicate kernels for batches. Includes an existence gate that reports which input rows have a
 * matching triple, and a MINUS entry that filters a left cursor through that gate.
 */
final class LmdbWildcardPredicateBatch {

	/**
	 * Process-wide counters shared by every batch and thread; they only grow.
	 */
	static final AtomicLong BATCHES = new AtomicLong();
	static final AtomicLong PREDICATES_TESTED = new AtomicLong();
	static final AtomicLong PREDICATES_MATCHED = new AtomicLong();
	static final AtomicLong PREDICATES_EXHAUSTED = new AtomicLong();
	static final AtomicLong NODE_LANES_PRUNED = new AtomicLong();
	static final AtomicLong BITMAP_TILES = new AtomicLong();
	static final AtomicLong PAYLOAD_ROWS_DECODED = new AtomicLong();
	static final AtomicLong WORKERS = new AtomicLong();
	static final AtomicLong MEMORY_REFUSALS = new AtomicLong();
	static final AtomicLong PARALLEL_RETRIES = new AtomicLong();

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
					probe = row.source.newProbe(row.cursorCancellation());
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

}
