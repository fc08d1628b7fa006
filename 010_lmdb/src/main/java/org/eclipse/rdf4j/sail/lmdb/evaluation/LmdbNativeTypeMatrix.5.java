package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;

/**
 * Query step that counts type pairs over predicate planes split into morsels. Without linkage mode
 * it counts (subject type, predicate); with it, (subject type, object type). Counts are weighted
 * by edge and label multiplicities.
 */
@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {
    private final NativeLmdbQuerySource source;
    private final long subjectTypePredicate;
    private final long objectTypePredicate;

    /**
     * One unit of work: a range of key ordinals inside the adjacency of a single predicate, given
     * to openKeyRunCursor.
     */
    private record PlaneMorsel(int predicateOrdinal, long predicate, long fromOrdinal, long toOrdinal) {
    }

    /**
     * supported is false when some plane lacked a neighbor-ordered adjacency; the counts gathered
     * so far are still returned.
     */
    private record ParallelPlaneResult(PairCountMap counters, PlaneMorselTelemetry telemetry, boolean supported) {
    }

    private ParallelPlaneResult scanPlaneMorsels(NativeLmdbQuerySource workerSource, int workerIndex,
            ConcurrentLinkedDeque<PlaneMorsel>[] deques, AtomicReference<Throwable> workerFailure)
            throws IOException {
        PairCountMap counters = new PairCountMap();
        PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
        try (NativeLmdbQuerySource.NativeProbe probe = workerSource.newProbe()) {
            NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(subjectTypePredicate, true);
            NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode()
                    ? probe.adjacency(objectTypePredicate, true)
                    : null;
            // Borrowed slices are used only when every type view involved can lend them. In
            // linkage mode that means the target view too; otherwise the decoded path with a
            // LinkageMorsel buffer is taken.
            boolean borrowedTypeSlices = sourceTypes != null && sourceTypes.supportsBorrowedNeighbors()
                    && (!linkageMode() || (targetTypes != null && targetTypes.supportsBorrowedNeighbors()));
            // Null resources are skipped on close, so the views that are absent in this mode need
            // no special case.
            try (NativeLmdbQuerySource.NativeAdjacency adjacency = sourceTypes;
                    NativeLmdbQuerySource.NativeAdjacency ignored = targetTypes;
                    LinkageMorsel linkage = linkageMode() && !borrowedTypeSlices
                            ? LinkageMorsel.acquire(telemetry, false)
                            : null) {
                // The run-length grouping below needs types sorted per root, so any view that is
                // not neighbor-ordered is reported as unsupported instead of miscounted.
                if (sourceTypes == null || linkageMode() && targetTypes == null
                        || !sourceTypes.runsNeighborOrdered()
                        || (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
                    return new ParallelPlaneResult(counters, telemetry, false);
                }
                NativeLmdbQuerySource.NativeAdjacency.RootBatch roots =
                        new NativeLmdbQuerySource.NativeAdjacency.RootBatch(8192);
                NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers = linkageMode()
                        ? new NativeLmdbQuerySource.NativeAdjacency.FiberBatch(256)
                        : null;
                NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypeSlice = borrowedTypeSlices
                        ? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice()
                        : null;
                NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypeSlice =
                        borrowedTypeSlices && linkageMode()
                                ? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice()
                                : null;
                long[] sourceTypeHandles = borrowedTypeSlices ? null : new long[8192];
                TypeScratch sourceTypeScratch = borrowedTypeSlices ? null : new TypeScratch();
                int pollTick = 0;
                while (workerFailure.get() == null) {
                    pollTick++;
                    LmdbNativeProbeDeadline.poll(pollTick);
                    // The owner takes from the tail and thieves take from the head, so the two
                    // rarely contend for the same end.
                    PlaneMorsel morsel = deques[workerIndex].pollLast();
                    if (morsel == null) {
                        morsel = stealMorsel(workerIndex, deques);
                        if (morsel == null) {
                            break;
                        }
                        telemetry.steals++;
                    }
                    // Checked after a morsel is taken, so an interrupted worker stops before
                    // scanning it.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new QueryEvaluationException("parallel adjacency morsel worker interrupted");
                    }
                    try (NativeLmdbQuerySource.NativeAdjacency edges =
                            probe.adjacency(morsel.predicate, true);
                            NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edgeRoots =
                                    edges != null && edges.runsNeighborOrdered()
                                            ? edges.openKeyRunCursor(morsel.fromOrdinal, morsel.toOrdinal)
                                            : null) {
                        // A plane that cannot be cursor-scanned by ordinal range makes the whole
                        // result unsupported, even when earlier morsels succeeded.
                        if (edges == null || !edges.runsNeighborOrdered() || edgeRoots == null) {
                            return new ParallelPlaneResult(counters, telemetry, false);
                        }
                        while (edgeRoots.fillRoots(morsel.predicateOrdinal, roots, false) > 0) {
                            pollTick++;
                            LmdbNativeProbeDeadline.poll(pollTick);
                            // A peer already published a failure; the partial counts are returned
                            // and the published failure is left to stand as the cause.
                            if (peerStopped(workerFailure, pollTick)) {
                                return new ParallelPlaneResult(counters, telemetry, true);
                            }
                            telemetry.predicateRoots += roots.size();
                            if (borrowedTypeSlices) {
                                accumulateBorrowedRootBatch(null, null, sourceTypes, targetTypes, edges, roots, fibers,
                                        morsel.predicate, sourceTypeSlice,
                                        targetTypeSlice, counters, telemetry, workerFailure);
                            } else {
                                accumulateDecodedRootBatch(sourceTypes, targetTypes, edges, roots, fibers,
                                        morsel.predicate, sourceTypeHandles, sourceTypeScratch, linkage, counters,
                                        telemetry, workerFailure);
                            }
                        }
                    }
                    telemetry.morsels++;
                }
                // After a peer failure, pending linkage work is dropped rather than flushed.
                if (workerFailure.get() != null) {
                    return new ParallelPlaneResult(counters, telemetry, true);
                }
                // Flushed inside the try because flush reads targetTypes, which is closed when
                // this block exits.
                if (linkage != null) {
                    linkage.flush(targetTypes, counters, workerFailure);
                }
            }
        }
        return new ParallelPlaneResult(counters, telemetry, true);
    }

    // Takes the oldest morsel from the first other worker's deque that still has one.
    private static PlaneMorsel stealMorsel(int workerIndex,
            ConcurrentLinkedDeque<PlaneMorsel>[] deques) {
        // Offset starts at 1 to skip the worker's own deque; with one worker there is nothing to
        // steal.
        for (int offset = 1; offset < deques.length; offset++) {
            PlaneMorsel morsel =
                    deques[(workerIndex + offset) % deques.length].pollFirst();
            if (morsel != null) {
                return morsel;
            }
        }
        return null;
    }

    /**
     * Error, IOException and RuntimeException keep their type; any other checked throwable is
     * wrapped.
     */
    private static void rethrowWorkerFailure(Throwable failure) throws IOException {
        if (failure instanceof Error error) {
            throw error;
        }
        if (failure instanceof IOException io) {
            throw io;
        }
        if (failure instanceof RuntimeException runtime) {
            throw runtime;
        }
        throw new QueryEvaluationException(failure);
    }

    private static void rethrowPublishedWorkerFailure(AtomicReference<Throwable> workerFailure,
            Throwable submissionFailure) throws IOException {
        // The first published failure wins. A submission failure that arrives later is attached as
        // suppressed instead of replacing it.
        workerFailure.compareAndSet(null, submissionFailure);
        Throwable publishedFailure = workerFailure.get();
        // addSuppressed rejects the throwable itself, hence the identity check.
        if (publishedFailure != submissionFailure) {
            publishedFailure.addSuppressed(submissionFailure);
        }
        rethrowWorkerFailure(publishedFailure);
    }

    private static Throwable awaitWorkersBeforeClose(
            List<? extends Future<?>> futures,
            AtomicReference<Throwable> failure) {
        List<Future<?>> drainFutures = new ArrayList<>(futures.size());
        drainFutures.addAll(futures);
        Throwable firstProblem = LmdbNativeParallelPrefixRuns.awaitWorkersBeforeClose(
                drainFutures, failure);
        // The failure that stopped the workers is reported first, and any problem seen while
        // awaiting them is attached to it.
        Throwable initiatingFailure = failure.get();
        if (initiatingFailure == null) {
            return firstProblem;
        }
        if (firstProblem != null && firstProblem != initiatingFailure) {
            initiatingFailure.addSuppressed(firstProblem);
        }
        return initiatingFailure;
    }

    // Reads the shared failure only on every 1024th tick to keep the hot loops cheap.
    private static boolean peerStopped(AtomicReference<Throwable> workerFailure, int pollTick) {
        return workerFailure != null && (pollTick & 1023) == 0 && workerFailure.get() != null;
    }

    private static Throwable drainAndCloseWorkers(
            List<? extends Future<?>> futures,
            AtomicReference<Throwable> workerFailure,
            NativeLmdbQuerySource.ParallelSource[] sources,
            Throwable primaryFailure) {
        // Workers are awaited before the sources are closed, since they may still be reading them.
        Throwable failure = primaryFailure;
        Throwable drainFailure = awaitWorkersBeforeClose(futures, workerFailure);
        if (failure == null) {
            failure = drainFailure;
        } else if (drainFailure != null && drainFailure != failure) {
            failure.addSuppressed(drainFailure);
        }
        try {
            closeAll(sources);
        } catch (RuntimeException | Error closeFailure) {
            // A close failure is thrown only when nothing else failed; otherwise it is suppressed
            // onto the earlier failure.
            if (failure == null) {
                throw closeFailure;
            }
            if (closeFailure != failure) {
                failure.addSuppressed(closeFailure);
            }
        }
        return failure;
    }

    private void accumulateBorrowedRootBatch(
            NativeLmdbQuerySource.LabelSynopsis sourceTypeSynopsis,
            NativeLmdbQuerySource.LabelSynopsis targetTypeSynopsis,
            NativeLmdbQuerySource.NativeAdjacency sourceTypes,
            NativeLmdbQuerySource.NativeAdjacency targetTypes,
            NativeLmdbQuerySource.NativeAdjacency edges,
            NativeLmdbQuerySource.NativeAdjacency.RootBatch roots,
            NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers,
            long predicate,
            NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypeSlice,
            NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypeSlice,
            PairCountMap counters,
            PlaneMorselTelemetry telemetry,
            AtomicReference<Throwable> workerFailure) {
        int pollTick = 0;
        for (int rootIndex = 0; rootIndex < roots.size(); rootIndex++) {
            pollTick++;
            LmdbNativeProbeDeadline.poll(pollTick);
            if (peerStopped(workerFailure, pollTick)) {
                return;
            }
            long rootId = roots.rootIds()[rootIndex];
            // Borrowing was checked up front, so a decline here is an inconsistency and fails the
            // query rather than undercounting.
            if (!borrowTypeLabels(sourceTypeSynopsis, sourceTypes, rootId, sourceTypeSlice)) {
                throw new IllegalStateException("borrow-capable outgoing type view declined source root");
            }
            telemetry.borrowedTypeSlices++;
            if (sourceTypeSynopsis != null) {
                telemetry.labelSynopsisSlices++;
            }
            // A root with no type labels contributes nothing.
            if (sourceTypeSlice.length() == 0) {
                continue;
            }
            if (linkageMode()) {
                long edgeRunHandle = roots.runHandles()[rootIndex];
                // One run may need several fiber batches. Filling continues until the run offset
                // reaches the root's quad multiplicity, or a fill returns no fibers.
                do {
                    pollTick++;
                    LmdbNativeProbeDeadline.poll(pollTick);
                    if (peerStopped(workerFailure, pollTick)) {
                        return;
                    }
                    int fiberCount = edges.fillFibers(rootId, edgeRunHandle, fibers);
                    if (fiberCount == 0) {
                        break;
                    }
                    telemetry.edgeFibers += fiberCount;
                    for (int fiber = 0; fiber < fiberCount; fiber++) {
                        pollTick++;
                        LmdbNativeProbeDeadline.poll(pollTick);
                        if (peerStopped(workerFailure, pollTick)) {
                            return;
                        }
                        if (!borrowTypeLabels(targetTypeSynopsis, targetTypes,
                                fibers.neighborIds()[fiber], targetTypeSlice)) {
                            throw new IllegalStateException("borrow-capable outgoing type view declined target fiber");
                        }
                        telemetry.borrowedTypeSlices++;
                        if (targetTypeSynopsis != null) {
                            telemetry.labelSynopsisSlices++;
                        }
                        if (targetTypeSlice.length() > 0) {
                            accumulateBorrowedLinkage(sourceTypeSlice, targetTypeSlice,
                                    fibers.contextMultiplicities()[fiber], counters, workerFailure);
                        }
                    }
                } while (fibers.nextRunOffset() < roots.quadMultiplicities()[rootIndex]);
            } else {
                accumulateBorrowedUsage(sourceTypeSlice, predicate, roots.quadMultiplicities()[rootIndex],
                        counters, workerFailure);
            }
        }
    }

    private static boolean borrowTypeLabels(
            NativeLmdbQuerySource.LabelSynopsis synopsis,
            NativeLmdbQuerySource.NativeAdjacency adjacency,
            long rootId,
            NativeLmdbQuerySource.NativeAdjacency.NeighborSlice target) {
        return synopsis != null
                ? synopsis.borrowLabels(rootId, target)
                : adjacency.borrowNeighbors(rootId, target);
    }

    private static void accumulateBorrowedUsage(
            NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypes,
            long predicate,
            long edgeMultiplicity,
            PairCountMap counters,
            AtomicReference<Throwable> workerFailure) {
        long[] values = sourceTypes.values();
        int end = sourceTypes.offset() + sourceTypes.length();
        int pollTick = 0;
        // Equal adjacent types are grouped so each distinct type gets a single add. Types [A, A,
        // B] with edge multiplicity 3 add 6 to (A, p) and 3 to (B, p). This relies on the neighbor
        // ordering checked before the scan.
        for (int at = sourceTypes.offset(); at < end; ) {
            pollTick++;
            LmdbNativeProbeDeadline.poll(pollTick);
            if (peerStopped(workerFailure, pollTick)) {
                return;
            }
            long type = values[at];
            int next = at + 1;
            while (next < end && values[next] == type) {
                pollTick++;
                LmdbNativeProbeDeadline.poll(pollTick);
                if (peerStopped(workerFailure, pollTick)) {
                    return;
                }
                next++;
            }
            // multiplyExact throws ArithmeticException on overflow instead of wrapping the count.
            counters.add(type, predicate,
                    Math.multiplyExact(next - at, edgeMultiplicity));
            at = next;
        }
    }

    private static void accumulateBorrowedLinkage(
            NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypes,
            NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypes,
            long edgeMultiplicity,
            PairCountMap counters,
            AtomicReference<Throwable> workerFailure) {
        long[] sourceValues = sourceTypes.values();
        long[] targetValues = targetTypes.values();
        int sourceEnd = sourceTypes.offset() + sourceTypes.length();
        int targetEnd = targetTypes.offset() + targetTypes.length();
        int pollTick = 0;
        for (int sourceAt = sourceTypes.offset(); sourceAt < sourceEnd; ) {
            pollTick++;
            LmdbNativeProbeDeadline.poll(pollTick);
            if (peerStopped(workerFailure, pollTick)) {
                return;
            }
            long sourceType = sourceValues[sourceAt];
            int sourceNext = sourceAt + 1;
            while (sourceNext < sourceEnd && sourceValues[sourceNext] == sourceType) {
                pollTick++;
                LmdbNativeProbeDeadline.poll(pollTick);
                if (peerStopped(workerFailure, pollTick)) {
                    return;
                }
                sourceNext++;
            }
            // The weight is source run × edge multiplicity × target run. Sources [A, A] and
            // targets [X, Y, Y] with edge multiplicity 2 add 4 to (A, X) and 8 to (A, Y).
            long sourceAndEdge = Math.multiplyExact(sourceNext - sourceAt, edgeMultiplicity);
            for (int targetAt = targetTypes.offset(); targetAt < targetEnd; ) {
                pollTick++;
                LmdbNativeProbeDeadline.poll(pollTick);
                if (peerStopped(workerFailure, pollTick)) {
                    return;
                }
                long targetType = targetValues[targetAt];
                int targetNext = targetAt + 1;
                while (targetNext < targetEnd && targetValues[targetNext] == targetType) {
                    pollTick++;
                    LmdbNativeProbeDeadline.poll(pollTick);
                    if (peerStopped(workerFailure, pollTick)) {
                        return;
                    }
                    targetNext++;
                }
                counters.add(sourceType, targetType,
                        Math.multiplyExact(sourceAndEdge, (long) (targetNext - targetAt)));
                targetAt = targetNext;
            }
            sourceAt = sourceNext;
        }
    }

    private static void accumulatePlaneUsage(TypeScratch sourceTypes, long predicate,
            long edgeMultiplicity, PairCountMap counters, AtomicReference<Throwable> workerFailure) {
        int pollTick = 0;
        for (int typeIndex = 0; typeIndex < sourceTypes.size; typeIndex++) {
            pollTick++;
            LmdbNativeProbeDeadline.poll(pollTick);
            if (peerStopped(workerFailure, pollTick)) {
                return;
            }
            counters.add(sourceTypes.values[typeIndex], predicate,
                    Math.multiplyExact(sourceTypes.multiplicities[typeIndex], edgeMultiplicity));
        }
    }

    private void accumulateDecodedRootBatch(NativeLmdbQuerySource.NativeAdjacency sourceTypes,
            NativeLmdbQuerySource.NativeAdjacency targetTypes,
            NativeLmdbQuerySource.NativeAdjacency edges,
            NativeLmdbQuerySource.NativeAdjacency.RootBatch roots,
            NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers,
            long predicate,
            long[] sourceTypeHandles, TypeScratch sourceTypeScratch,
            LinkageMorsel linkage, PairCountMap counters, PlaneMorselTelemetry telemetry,
            AtomicReference<Throwable> workerFailure) {
        int rootCount = roots.size();
        sourceTypes.findBatch(roots.rootIds(), 0, rootCount, sourceTypeHandles, 0);
        telemetry.sourceTypeBatchLookups++;
        int pollTick = 0;
        for (int rootIndex = 0; rootIndex < rootCount; rootIndex++) {
            pollTick++;
            LmdbNativeProbeDeadline.poll(pollTick);
            if (peerStopped(workerFailure, pollTick)) {
                return;
            }
            long sourceTypeHandle = sourceTypeHandles[rootIndex];
            // -1 marks a root without type entries, which is skipped; any other non-positive
            // handle is treated as a decline and fails.
            if (sourceTypeHandle == -1L) {
                continue;
            }
            if (sourceTypeHandle <= 0L) {
                throw new IllegalStateException(
                        "complete outgoing type view declined source root");
            }
            sourceTypeScratch.read(sourceTypes, sourceTypeHandle,
                    sourceTypes.size(sourceTypeHandle), telemetry);
            if (linkageMode()) {
                // A flush runs first when the buffer cannot take another source.
                if (!linkage.canStartSource()) {
                    linkage.flush(targetTypes, counters, workerFailure);
                }
                int sourceOrdinal = linkage.appendSource(sourceTypeScratch);
                long rootId = roots.rootIds()[rootIndex];
                long edgeRunHandle = roots.runHandles()[rootIndex];
                do {
                    pollTick++;
                    LmdbNativeProbeDeadline.poll(pollTick);
                    if (peerStopped(workerFailure, pollTick)) {
                        return;
                    }
                    int fiberCount = edges.fillFibers(rootId, edgeRunHandle, fibers);
                    if (fiberCount == 0) {
                        break;
                    }
                    // When the fibers do not fit, the buffer is flushed and the current source is
                    // appended again. Its new ordinal replaces the old one, so later fibers attach
                    // to the right source.
                    if (!linkage.hasFiberCapacity(fiberCount)) {
                        linkage.flush(targetTypes, counters, workerFailure);
                        sourceOrdinal = linkage.appendSource(sourceTypeScratch);
                    }
                    linkage.appendFibers(sourceOrdinal, fibers, fiberCount, workerFailure);
                } while (fibers.nextRunOffset() < roots.quadMultiplicities()[rootIndex]);
            } else {
                accumulatePlaneUsage(sourceTypeScratch, predicate,
                        roots.quadMultiplicities()[rootIndex], counters, workerFailure);
            }
        }
    }

    private long[] predicateCatalog() throws IOException {
        // Builds a plan over prefix position 1 only. Null or a non-adjacency plan yields null so
        // that the catalog is reported as unavailable.
        LmdbPrefixRunPlan plan = source.prefixRunPlan(new int[]{1}, -1L, -1L, -1L, -1L);
        if (plan == null || !plan.usesAdjacency()) {
            return null;
        }
        long[] predicates = new long[32];
        int size = 0;
        try (LmdbPrefixRunCursor cursor =
                     source.prefixRuns(plan, -1L, -1L, -1L, -1L, false)) {
            if (cursor == null) {
                return null;
            }
            int pollTick = 0;
            while (cursor.next()) {
                pollTick++;
                LmdbNativeProbeDeadline.poll(pollTick);
                // The array doubles from 32 as needed and is trimmed to the exact size on return;
                // an empty scan gives an empty array, not null.
                if (size == predicates.length) {
                    predicates = Arrays.copyOf(predicates, size << 1);
                }
                predicates[size++] = cursor.prefixValue(1);
            }
        }
        return Arrays.copyOf(predicates, size);
    }
}
