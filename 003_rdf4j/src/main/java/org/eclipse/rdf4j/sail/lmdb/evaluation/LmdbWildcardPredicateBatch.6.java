package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class LmdbWildcardPredicateBatch {
    static final AtomicLong BATCHES = new AtomicLong();
    static final AtomicLong PREDICATES_TESTED = new AtomicLong();
    static final AtomicLong PREDICATES_MATCHED = new AtomicLong();
    static final AtomicLong PREDICATES_EXHAUSTED = new AtomicLong();
    static final AtomicLong PAYLOAD_ROWS_DECODED = new AtomicLong();
    static final AtomicLong WORKERS = new AtomicLong();
    static final AtomicLong MEMORY_REFUSALS = new AtomicLong();
    static final AtomicLong COORDINATOR_CHUNKS = new AtomicLong();
    static final AtomicLong HELPER_CHUNKS = new AtomicLong();
    static final AtomicReference<String> LAST_PARALLEL_DECLINE = new AtomicReference<>();

    private enum WildcardParallelAdmission {
        STRUCTURAL_REJECTION,
        RETRYABLE_REJECTION,
        ACTIVE_ROUND,
        ELIGIBLE,
        CLOSED
    }

    private static final class PredicateMajorParallelScan implements AutoCloseable {
        private final Shape shape;
        private final RowState row;
        private final LmdbFusedSipFactorizedRuntime.Session memory;
        private final int predicateCount;
        private byte[] planeStates;
        private long claimedBytes;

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
                        planeStates[ordinal] = 1;
                    } else if (shape.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
                            && !predicateQualifies(shape, localRow, adjacency, adjacency.predicateAt(ordinal),
                                    contextSpan)) {
                        planeStates[ordinal] = 3;
                    } else {
                        planeStates[ordinal] = 2;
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
            NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation());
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
            NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation());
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
            if (restrictedPredicateOrdinal == -2) {
                return -2;
            }
            if (restrictedPredicateOrdinal != -1) {
                // A restricted ordinal is returned once, on the first call, and -2 afterwards. For
                // example, with ordinal 5 the calls return 5, then -2, then -2.
                return predicateOrdinal++ == 0 ? restrictedPredicateOrdinal : -2;
            }
            return predicateOrdinal < adjacency.predicateCount() ? predicateOrdinal++ : -2;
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
}
