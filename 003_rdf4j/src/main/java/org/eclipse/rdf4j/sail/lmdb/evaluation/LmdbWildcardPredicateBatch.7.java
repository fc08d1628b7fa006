package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Streams {@code ? ?p ?}, {@code s ?p ?}, and {@code ? ?p o} predicate-by-predicate. The root-major runs of each
 * candidate predicate are drained before the next predicate position is probed.
 */
final class LmdbWildcardPredicateBatch {
	static final AtomicLong BATCHES = new AtomicLong(), PREDICATES_TESTED = new AtomicLong(),
			PREDICATES_MATCHED = new AtomicLong(), PREDICATES_EXHAUSTED = new AtomicLong(),
			PAYLOAD_ROWS_DECODED = new AtomicLong(), WORKERS = new AtomicLong(), MEMORY_REFUSALS = new AtomicLong();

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
			NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation());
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
						if (parallel ? accepted[i] == 1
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
			if (restrictedPredicateOrdinal == -2) return -2;
			if (restrictedPredicateOrdinal != -1)
				return predicateOrdinal++ == 0 ? restrictedPredicateOrdinal : -2;
			return predicateOrdinal < adjacency.predicateCount() ? predicateOrdinal++ : -2;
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
			NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation());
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
			if (restrictedPredicateOrdinal == -2) return -2;
			if (restrictedPredicateOrdinal != -1)
				return predicateOrdinal++ == 0 ? restrictedPredicateOrdinal : -2;
			return predicateOrdinal < adjacency.predicateCount() ? predicateOrdinal++ : -2;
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
}
