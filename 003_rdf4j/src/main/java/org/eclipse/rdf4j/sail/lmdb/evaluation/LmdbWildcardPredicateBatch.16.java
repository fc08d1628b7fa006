package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;

import org.eclipse.rdf4j.http.client.QueryExecutionContext;

final class LmdbWildcardPredicateBatch {

    /**
     * Runs one wildcard predicate scan across several worker threads, each scanning its own tile
     * of predicate ordinals or, for NODE_ANY, its own slice of root nodes.
     */
    private static final class ParallelPredicateTiles implements AutoCloseable {

        private enum Operation {
            ANY, CONSTRAINED_MULTIPLICITY, MULTIPLICITY, NODE_ANY, PAYLOAD, PRESENCE
        }

        /** Declines the parallel wildcard predicate path. */
        private static final class ParallelPredicateDecline extends IOException {
            private static final long serialVersionUID = 1L;

            ParallelPredicateDecline(String message) {
                super(message);
            }
        }

        /**
         * End-of-work sentinel, matched by identity only; its null arrays and zero counts are
         * never read.
         */
        private static final Round STOP = new Round(null, null, 0, 0, 0, null, null, 0L, 0, 0L, false, 0);
        private final Shape shape;
        private final boolean bySubject;
        private final boolean storageOnlyNodeAny;
        private final RowState parentRow;
        private final PredicateTileWorker[] workers;
        private final CountDownLatch ready;
        private final int capacity;
        private final int wordsPerBatch;
        private final LmdbFusedSipFactorizedRuntime.Session parentSession;
        private final LmdbNativeProbeDeadline probeDeadline;

        /**
         * One predicate tile worker. It owns its own source, probe and wildcard adjacency, so workers never share
         * cursor state.
         */
        private final class PredicateTileWorker implements Runnable {
            final int index;
            final NativeLmdbQuerySource.ParallelSource source;
            /**
             * Capacity one: a worker holds at most one queued round, so the producer cannot run
             * ahead of a worker.
             */
            final ArrayBlockingQueue<Round> input = new ArrayBlockingQueue<>(1);
            final long[] handles;
            final long[] bitmap;
            final int[] matches;
            final long[] multiplicities;
            NativeExecutionContext.WorkerContext replayContext;
            final long[] unresolvedRoots;
            final int[] unresolvedLanes;
            final long[] copyNeighbors;
            final long[] copyContexts;
            final int[] payloadInputRows;
            final long[] payloadNeighbors;
            final long[] payloadPredicates;
            final long[] payloadContexts;
            NativeLmdbQuerySource.NativeProbe probe;
            private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
            RowState workerRow;
            NativeLmdbQuerySource.WildcardAdjacency adjacency;
            int expectedPredicateCount;
            long decodedRows;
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
                            probe = source.newProbe(workerRow.cursorCancellation());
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
        }
    }

}
