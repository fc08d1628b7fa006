package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class LmdbWildcardPredicateBatch {

    /**
     * Process-wide counters shared by all instances; BATCHES counts every batch while
     * OPTIONAL_BATCHES counts only optional-pattern batches.
     */
    static final AtomicLong BATCHES = new AtomicLong();
    static final AtomicLong PAYLOAD_ROWS_DECODED = new AtomicLong();
    static final AtomicLong OPTIONAL_BATCHES =
            new AtomicLong();
    static final AtomicLong WORKERS =
            new AtomicLong();
    static final AtomicLong MEMORY_REFUSALS =
            new AtomicLong();
    static final AtomicReference<String> LAST_PARALLEL_DECLINE =
            new AtomicReference<>();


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
                    row.source.newProbe(row.cursorCancellation());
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


    private static final class ParallelPredicateTiles implements AutoCloseable {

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

        private static final Round STOP =
                new Round(null, null, 0, 0, 0, null, null, 0L, 0,
                        0L, false, 0);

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

}
