package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

    static final AtomicLong PARALLEL_RUNS = new AtomicLong();
    static final AtomicLong PLANE_MORSEL_RUNS = new AtomicLong();
    static final AtomicLong SIDEWAYS_REVERSE_RUNS = new AtomicLong();
    static final AtomicLong SIDEWAYS_ARBITER_WINS = new AtomicLong();
    static final AtomicLong PAGE_MORSEL_ARBITER_WINS = new AtomicLong();

    private final NativeLmdbQuerySource source;
    private final long subjectTypePredicate;
    private final long objectTypePredicate;
    private final TupleExpr originalExpr;

    private record TypeDomainMorsel(long fromOrdinal, long toOrdinal) {
    }

    private record ParallelPlaneResult(PairCountMap counters, PlaneMorselTelemetry telemetry, boolean supported) {
    }

    private List<BindingSet> tryPlaneMorselAdjacencyScan(final NativeLmdbQuerySource.NativeProbe probe,
            final LongHashSet acceptedPredicates, final long[] predicateCatalog,
            final LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
        LongHashSet eligiblePredicates = acceptedPredicates;
        ResourcePageAdmission pageAdmission = null;
        if (linkageMode()) {
            pageAdmission = resourceNeighborPredicates(probe, acceptedPredicates, predicateCatalog, optimization);
            eligiblePredicates = pageAdmission.eligiblePredicates;
            if (eligiblePredicates.size == 0) {
                // No eligible predicate means no result rows. Returning an empty list here differs
                // from null, which means this path did not apply.
                return List.of();
            }
        }
        long acceptedRoots = 0L;
        final long[] planeRootCounts = new long[predicateCatalog.length];
        int pollTick = 0;
        for (int predicateOrdinal = 0; predicateOrdinal < predicateCatalog.length; predicateOrdinal++) {
            LmdbNativeProbeDeadline.poll(++pollTick);
            final long predicate = predicateCatalog[predicateOrdinal];
            if (eligiblePredicates != null && !eligiblePredicates.contains(predicate)) {
                continue;
            }
            final OptionalLong roots = source.adjacencyKeyDomainCardinality(predicate, true);
            if (roots.isEmpty()) {
                // Without a known root count for every eligible predicate, the size estimates
                // below cannot be formed, so this path gives up with null.
                return null;
            }
            planeRootCounts[predicateOrdinal] = roots.getAsLong();
            // Outgoing root totals must be exact, so overflow throws ArithmeticException rather
            // than wrapping.
            acceptedRoots = Math.addExact(acceptedRoots, planeRootCounts[predicateOrdinal]);
        }
        // Below 256 total roots the morsel machinery is not used and this method returns null.
        if (acceptedRoots < 256L) {
            return null;
        }
        boolean reverseLinkage = false;
        long sidewaysRoots = acceptedRoots;
        if (linkageMode()) {
            long incomingRoots = 0L;
            for (int predicateOrdinal = 0; predicateOrdinal < predicateCatalog.length; predicateOrdinal++) {
                LmdbNativeProbeDeadline.poll(++pollTick);
                final long predicate = predicateCatalog[predicateOrdinal];
                if (eligiblePredicates != null && !eligiblePredicates.contains(predicate)) {
                    continue;
                }
                final OptionalLong roots = source.adjacencyKeyDomainCardinality(predicate, false);
                // Unlike the outgoing sum, an unknown or overflowing incoming count saturates to
                // Long.MAX_VALUE. That makes it exceed any finite accepted total, so reverse
                // linkage is chosen.
                if (roots.isEmpty() || incomingRoots > Long.MAX_VALUE - roots.getAsLong()) {
                    incomingRoots = Long.MAX_VALUE;
                    break;
                }
                incomingRoots += roots.getAsLong();
            }
            if (incomingRoots > acceptedRoots) {
                reverseLinkage = true;
                sidewaysRoots = incomingRoots;
            }
        }
        // The two parallel kernels are only weighed against each other when page statistics are
        // complete. Otherwise sideways is tried first and page morsels second. If neither binds,
        // control falls through to the plane scans below.
        if (linkageMode() && pageAdmission != null && pageAdmission.completePageStatistics) {
            final List<BindingSet> selected = arbitrateLinkageMorselKernel(probe, eligiblePredicates,
                    predicateCatalog, acceptedRoots, sidewaysRoots, reverseLinkage, pageAdmission, optimization);
            if (selected != null) {
                return selected;
            }
        } else {
            LmdbNativeStrategyArbiter.logDirect(originalExpr, "type-matrix morsel dispatch",
                    "typeMatrix(sidewaysTypeMorsels)",
                    "Sideways traversal precedes page traversal when complete linkage page statistics are unavailable");
            final List<BindingSet> sidewaysMorsels = tryParallelSidewaysTypeMorselAdjacencyScan(
                    eligiblePredicates, predicateCatalog, sidewaysRoots, reverseLinkage, optimization);
            if (sidewaysMorsels != null) {
                return sidewaysMorsels;
            }
            LmdbNativeStrategyArbiter.logDirect(originalExpr, "type-matrix morsel fallback", "typeMatrix(pageMorsels)",
                    "Sideways traversal could not bind");
            final List<BindingSet> pageMorsels = tryParallelPageMorselAdjacencyScan(probe, eligiblePredicates,
                    predicateCatalog, acceptedRoots, optimization);
            if (pageMorsels != null) {
                return pageMorsels;
            }
        }
        final List<BindingSet> parallel = tryParallelPlaneMorselAdjacencyScan(eligiblePredicates,
                predicateCatalog, planeRootCounts, acceptedRoots, optimization);
        if (parallel != null) {
            return parallel;
        }
        final NativeLmdbQuerySource.NativeAdjacency sourceTypes =
                probe.adjacency(subjectTypePredicate, true);
        final NativeLmdbQuerySource.NativeAdjacency targetTypes =
                linkageMode() ? probe.adjacency(objectTypePredicate, true) : null;
        // Both type adjacencies must deliver neighbor-ordered runs. Any adjacency already opened
        // is closed before giving up, because the try-with-resources below is never reached.
        if (sourceTypes == null || (linkageMode() && targetTypes == null)
                || !sourceTypes.runsNeighborOrdered()
                || (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
            closeAdjacency(sourceTypes);
            closeAdjacency(targetTypes);
            return null;
        }
        final PairCountMap counters = new PairCountMap();
        final PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
        // Borrowed slices are used only when every type adjacency in play supports them. Otherwise
        // type neighbors are decoded into the 8192-entry handle buffer, sized to match the root
        // batch.
        final boolean borrowedTypeSlices = sourceTypes.supportsBorrowedNeighbors()
                && (!linkageMode() || targetTypes.supportsBorrowedNeighbors());
        try (NativeLmdbQuerySource.NativeAdjacency adjacency = sourceTypes;
                NativeLmdbQuerySource.NativeAdjacency targetAdjacency = targetTypes;
                LinkageMorsel linkage = linkageMode() && !borrowedTypeSlices
                        ? LinkageMorsel.acquire(telemetry, false) : null) {
            final NativeLmdbQuerySource.NativeAdjacency.RootBatch roots =
                    new NativeLmdbQuerySource.NativeAdjacency.RootBatch(8192);
            final NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers = linkageMode()
                    ? new NativeLmdbQuerySource.NativeAdjacency.FiberBatch(256)
                    : null;
            final long[] sourceTypeHandles = borrowedTypeSlices
                    ? null : new long[8192];
            final TypeScratch sourceTypeScratch = borrowedTypeSlices ? null : new TypeScratch();
            final NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypeSlice = borrowedTypeSlices
                    ? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice() : null;
            final NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypeSlice = borrowedTypeSlices
                    && linkageMode() ? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice() : null;
            for (int predicateOrdinal = 0; predicateOrdinal < predicateCatalog.length; predicateOrdinal++) {
                LmdbNativeProbeDeadline.poll(++pollTick);
                final long predicate = predicateCatalog[predicateOrdinal];
                if (eligiblePredicates != null && !eligiblePredicates.contains(predicate)) {
                    continue;
                }
                final NativeLmdbQuerySource.NativeAdjacency edges = probe.adjacency(predicate, true);
                // The edge adjacency is not yet owned by a try block, so it is closed here before
                // returning null.
                if (edges == null || !edges.runsNeighborOrdered()) {
                    closeAdjacency(edges);
                    return null;
                }
                try (NativeLmdbQuerySource.NativeAdjacency edgeAdjacency = edges;
                        NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edgeRoots = edges.openKeyRunCursor()) {
                    if (edgeRoots == null) {
                        return null;
                    }
                    // Roots arrive in batches of up to 8192 until the cursor reports zero.
                    while (edgeRoots.fillRoots(predicateOrdinal, roots, false) > 0) {
                        LmdbNativeProbeDeadline.poll(++pollTick);
                        final int rootCount = roots.size();
                        telemetry.predicateRoots += rootCount;
                        if (borrowedTypeSlices) {
                            accumulateBorrowedRootBatch(null, null, sourceTypes, targetTypes, edges, roots,
                                    fibers, predicate, sourceTypeSlice, targetTypeSlice, counters,
                                    telemetry, null);
                        } else {
                            accumulateDecodedRootBatch(sourceTypes, targetTypes, edges, roots, fibers,
                                    predicate, sourceTypeHandles, sourceTypeScratch, linkage, counters,
                                    telemetry, null);
                        }
                    }
                }
            }
            // The flush must come before emitting, or counts still buffered in the morsel would be
            // lost.
            if (linkage != null) {
                linkage.flush(targetTypes, counters);
            }
            // false marks the serial run; the parallel path commits with true.
            telemetry.commit(false, optimization);
            PLANE_MORSEL_RUNS.incrementAndGet();
            return emitPairCounters(counters);
        }
    }

    private List<BindingSet> tryParallelSidewaysTypeMorselAdjacencyScan(
            final LongHashSet acceptedPredicates, final long[] predicateCatalog,
            final long acceptedRoots, final boolean reverse,
            final LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
        // A non-positive threshold disables the minimum-size check.
        final long threshold = Long.getLong(
                "rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
        if (threshold > 0L && acceptedRoots < threshold) {
            return null;
        }
        final int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
        if (desiredWorkers < 2) {
            return null;
        }
        final long knownTypePredicate =
                reverse ? objectTypePredicate : subjectTypePredicate;
        final OptionalLong typeRootCountOptional =
                source.adjacencyKeyDomainCardinality(knownTypePredicate, true);
        if (typeRootCountOptional.isEmpty()) {
            return null;
        }
        final long typeRootCount = typeRootCountOptional.getAsLong();
        // Ceiling division into 8192-root morsels: 20000 type roots give (19999 / 8192) + 1 = 3
        // tasks, exactly 8192 gives 1, and 0 gives 0.
        final long taskCountLong = typeRootCount == 0L ? 0L
                : ((typeRootCount - 1L) / 8192L) + 1L;
        // A single morsel cannot be split across workers, and the count must fit the int cast
        // taken later.
        if (taskCountLong < 2L || taskCountLong > Integer.MAX_VALUE) {
            return null;
        }
        // A null accepted set means every predicate in the catalog is accepted.
        int[] acceptedOrdinals = new int[predicateCatalog.length];
        int acceptedCount = 0;
        int pollTick = 0;
        for (int ordinal = 0; ordinal < predicateCatalog.length; ordinal++) {
            LmdbNativeProbeDeadline.poll(++pollTick);
            final long predicate = predicateCatalog[ordinal];
            if (acceptedPredicates == null || acceptedPredicates.contains(predicate)) {
                acceptedOrdinals[acceptedCount++] = ordinal;
            }
        }
        if (acceptedCount == 0) {
            return List.of();
        }
        acceptedOrdinals = Arrays.copyOf(acceptedOrdinals, acceptedCount);
        try (LmdbNativeParallelPipelines.TaskReservation reservation =
                LmdbNativeParallelPipelines.tryReserveTasks(true, desiredWorkers)) {
            // The pool may grant fewer workers than requested; fewer than two gives no parallel
            // benefit.
            if (reservation == null || reservation.grantedWorkers() < 2) {
                return null;
            }
            final int workers = reservation.grantedWorkers();
            final ConcurrentLinkedDeque<TypeDomainMorsel>[] deques = new ConcurrentLinkedDeque[workers];
            for (int worker = 0; worker < workers; worker++) {
                deques[worker] = new ConcurrentLinkedDeque<>();
            }
            final int taskCount = (int) taskCountLong;
            // Each worker starts with a contiguous block of type-domain morsels.
            for (int task = 0; task < taskCount; task++) {
                LmdbNativeProbeDeadline.poll(++pollTick);
                // Computed in long so large task indexes do not overflow before the multiply.
                final long fromOrdinal = task * 8192L;
                // Only the last morsel can be short; it is clipped to the type root count.
                final long toOrdinal = Math.min(typeRootCount,
                        fromOrdinal + 8192L);
                // Maps tasks to workers in contiguous, nearly equal blocks. With 10 tasks and 4
                // workers, tasks 0-2 go to worker 0, 3-4 to 1, 5-7 to 2 and 8-9 to 3. The long
                // cast keeps task * workers from overflowing int.
                final int worker = (int) ((long) task * workers / taskCount);
                deques[worker].addLast(new TypeDomainMorsel(fromOrdinal, toOrdinal));
            }
            final NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
            // Partially opened sources are closed before returning null.
            if (sources == null || sources.length < workers) {
                closeAll(sources);
                return null;
            }
            final AtomicReference<Throwable> workerFailure = new AtomicReference<>();
            // The deadline and execution context are captured on the submitting thread so each
            // pool task can reinstate them.
            final LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
            final List<Future<ParallelPlaneResult>> futures = new ArrayList<>(workers);
            Throwable primaryFailure = null;
            try {
                try {
                    for (int worker = 0; worker < workers; worker++) {
                        final int workerIndex = worker;
                        NativeLmdbQuerySource workerSource = sources[worker];
                        int[] workerAcceptedOrdinals = acceptedOrdinals;
                        final NativeExecutionContext.WorkerContext replayContext =
                                NativeExecutionContext.captureWorkerContext();
                        futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
                            try (QueryExecutionContext.Activation replayScope =
                                    replayContext.activate();
                                    LmdbNativeProbeDeadline.Scope ignored =
                                            LmdbNativeProbeDeadline.inherit(probeParent)) {
                                return scanSidewaysTypeMorsels(workerSource, workerIndex, deques,
                                        predicateCatalog, workerAcceptedOrdinals, reverse, workerFailure);
                            } catch (IOException | RuntimeException | Error workerError) {
                                // The first failure is published so the other workers and the
                                // waiting thread can observe it.
                                workerFailure.compareAndSet(null, workerError);
                                throw workerError;
                            }
                        }));
                    }
                } catch (RuntimeException | Error submissionFailure) {
                    // If a submission fails after some workers already started, a failure
                    // published by a worker takes precedence.
                    rethrowPublishedWorkerFailure(workerFailure, submissionFailure);
                }
                final PairCountMap counters = new PairCountMap();
                final PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
                // Every worker must finish before futures are read and before the finally block
                // closes the parallel sources they use.
                final Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
                if (failure != null) {
                    rethrowWorkerFailure(failure);
                }
                boolean supported = true;
                for (Future<ParallelPlaneResult> future : futures) {
                    try {
                        final ParallelPlaneResult result = future.get();
                        // One unsupported worker invalidates the whole result. Only supported
                        // partial counts are merged.
                        supported &= result.supported;
                        if (result.supported) {
                            counters.mergeFrom(result.counters);
                            telemetry.mergeFrom(result.telemetry);
                        }
                    } catch (InterruptedException problem) {
                        // Restores the interrupt flag swallowed by Future.get.
                        Thread.currentThread().interrupt();
                        throw new QueryEvaluationException(problem);
                    } catch (ExecutionException problem) {
                        rethrowWorkerFailure(
                                problem.getCause() == null ? problem : problem.getCause());
                    }
                }
                if (!supported) {
                    return null;
                }
                telemetry.commit(true, optimization);
                if (reverse) {
                    SIDEWAYS_REVERSE_RUNS.incrementAndGet();
                }
                PARALLEL_RUNS.incrementAndGet();
                PLANE_MORSEL_RUNS.incrementAndGet();
                return emitPairCounters(counters);
            } catch (IOException | RuntimeException | Error failure) {
                // Recorded so the finally block does not replace this exception with a secondary
                // worker failure.
                primaryFailure = failure;
                workerFailure.compareAndSet(null, failure);
                throw failure;
            } finally {
                final Throwable failure = drainAndCloseWorkers(futures, workerFailure, sources,
                        primaryFailure);
                // A worker failure is rethrown from finally only when the main path ended without
                // its own exception.
                if (primaryFailure == null && failure != null) {
                    rethrowWorkerFailure(failure);
                }
            }
        }
    }

    private List<BindingSet> arbitrateLinkageMorselKernel(final NativeLmdbQuerySource.NativeProbe probe,
            final LongHashSet eligiblePredicates, final long[] predicateCatalog, final long acceptedRoots,
            final long sidewaysRoots, final boolean reverseLinkage,
            final ResourcePageAdmission pageAdmission,
            final LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
        final OptionalLong typeRootCount = source.adjacencyKeyDomainCardinality(
                reverseLinkage ? objectTypePredicate : subjectTypePredicate, true);
        // If the type root count is unknown, the sideways cost is unknown as well.
        final LmdbNativeWork sidewaysWork = typeRootCount.isPresent()
                ? morselWork(sidewaysWorkRows(sidewaysRoots, typeRootCount.getAsLong(), pageAdmission))
                : LmdbNativeWork.UNKNOWN;
        final LmdbNativeWork pageWork = morselWork(pageWorkRows(pageAdmission));
        final List<BindingSet> selected;
        final String winner;
        try (LmdbNativeStrategyArbiter<List<BindingSet>> arbiter =
                LmdbNativeStrategyArbiter.<List<BindingSet>>forExpr(originalExpr)
                        .forcing(null, "type-matrix morsel dispatch")) {
            arbiter.offer(() -> new LmdbNativeStrategyProposal<>(() -> tryParallelSidewaysTypeMorselAdjacencyScan(
                    eligiblePredicates, predicateCatalog, sidewaysRoots, reverseLinkage, optimization),
                    sidewaysWork, "typeMatrix(sidewaysTypeMorsels)", () -> {
                    }));
            arbiter.offer(() -> new LmdbNativeStrategyProposal<>(() -> tryParallelPageMorselAdjacencyScan(probe, eligiblePredicates,
                    predicateCatalog, acceptedRoots, optimization), pageWork, "typeMatrix(pageMorsels)", () -> {
                    }));
            selected = arbiter.select();
            winner = arbiter.winningTag();
        }
        // Counted by tag because the winner may also be null.
        if ("typeMatrix(sidewaysTypeMorsels)".equals(winner)) {
            SIDEWAYS_ARBITER_WINS.incrementAndGet();
        } else if ("typeMatrix(pageMorsels)".equals(winner)) {
            PAGE_MORSEL_ARBITER_WINS.incrementAndGet();
        }
        recordMorselArbitration(winner, sidewaysWork, pageWork, pageAdmission);
        return selected;
    }

    private void recordMorselArbitration(final String winner, final LmdbNativeWork sidewaysWork,
            final LmdbNativeWork pageWork, final ResourcePageAdmission pageAdmission) {
        // Building the metric string is skipped entirely when runtime telemetry is off.
        if (originalExpr == null || !originalExpr.isRuntimeTelemetryEnabled()) {
            return;
        }
        final String rendered = "winner=" + (winner == null ? "NONE" : winner)
                + ";sidewaysWork=" + renderWork(sidewaysWork)
                + ";pageWork=" + renderWork(pageWork)
                + ";eligiblePages=" + pageAdmission.eligiblePages
                + ";rejectablePages=" + pageAdmission.rejectablePages
                + ";eligibleRootRows=" + pageAdmission.eligibleRootRows
                + ";rejectableRootRows=" + pageAdmission.rejectableRootRows
                + ";eligibleFiberUpperBound=" + pageAdmission.eligibleFibers
                + ";rejectableFibers=" + pageAdmission.rejectableFibers;
        LmdbNativeExplain.setRuntimeMetric(originalExpr,
                "nativeTypeMatrixMorselArbitration", rendered);
    }

    private static String renderWork(final LmdbNativeWork work) {
        return work.known() ? work.low() + ".." + work.high() : "UNKNOWN";
    }

    private static LmdbNativeWork morselWork(final double workRows) {
        // NaN, infinite or negative estimates carry no usable cost.
        if (!Double.isFinite(workRows) || workRows < 0.0d) {
            return LmdbNativeWork.UNKNOWN;
        }
        // Wraps the estimate in a band of plus or minus 25%: 1000 rows becomes 750..1250.
        return LmdbNativeWork.between(workRows * 0.75d, workRows * 1.25d);
    }

    private static double sidewaysWorkRows(final long sidewaysRoots, final long typeRoots,
            final ResourcePageAdmission pageAdmission) {
        // Sideways cost example: 100000 sideways roots, 20000 type roots, 5 eligible predicates.
        // That gives a typed fraction of 0.2, ceil(20000 / 8192) = 3 morsels and 3 * 5 * 8 = 120
        // probe rows. The total is 20000 + 100000 + 0.2 * eligibleFibers + 120.
        final double typedFraction = sidewaysRoots == 0L
                ? 0.0d
                : Math.min(1.0d, typeRoots / (double) sidewaysRoots);
        final double typeMorsels = Math.ceil(typeRoots / 8192.0d);
        final double predicateProbeWork =
                typeMorsels * pageAdmission.eligiblePredicates.size * 8.0d;
        return (double) typeRoots + sidewaysRoots + pageAdmission.eligibleFibers * typedFraction
                + predicateProbeWork;
    }

    private static double pageWorkRows(final ResourcePageAdmission pageAdmission) {
        // Page cost counts only what survives rejection: each retained root weighs 2, each
        // retained fiber 1 and each retained page 9. For example, 1000 retained roots, 5000 fibers
        // and 10 pages give 2000 + 5000 + 90 = 7090.
        final long retainedRoots = pageAdmission.eligibleRootRows - pageAdmission.rejectableRootRows;
        final long retainedFibers = pageAdmission.eligibleFibers - pageAdmission.rejectableFibers;
        final long retainedPages = pageAdmission.eligiblePages - pageAdmission.rejectablePages;
        return retainedRoots * 2.0d + retainedFibers + retainedPages * 9.0d;
    }

}
