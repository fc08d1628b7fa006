package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

    /**
     * These counters are static and shared by every instance and thread. resetMetrics clears them
     * one at a time, not as a single atomic step.
     */
    static final AtomicLong PLANNED = new AtomicLong();
    static final AtomicLong RUNS = new AtomicLong();
    static final AtomicLong PARALLEL_RUNS = new AtomicLong();
    static final AtomicLong ADJACENCY_RUNS = new AtomicLong();
    static final AtomicLong TYPE_ROOTS_VISITED = new AtomicLong();
    static final AtomicLong NODE_PREDICATE_ROWS_VISITED = new AtomicLong();
    static final AtomicLong DYNAMIC_PREDICATE_SWEEPS = new AtomicLong();
    static final AtomicLong SUBJECT_ROOTS_VISITED = new AtomicLong();
    static final AtomicLong PREDICATE_ROOTS_VISITED = new AtomicLong();
    static final AtomicLong BULK_NEIGHBORS_DECODED = new AtomicLong();
    static final AtomicLong TARGET_TYPE_LOOKUPS = new AtomicLong();
    static final AtomicLong PEAK_PREDICATES_MERGED = new AtomicLong();
    static final AtomicLong PLANE_MORSEL_RUNS = new AtomicLong();
    static final AtomicLong SOURCE_TYPE_BATCH_LOOKUPS = new AtomicLong();
    static final AtomicLong SOURCE_TYPE_CACHE_HITS = new AtomicLong();
    static final AtomicLong SOURCE_TYPE_CACHE_MISSES = new AtomicLong();
    static final AtomicLong SIDEWAYS_TYPE_MORSELS = new AtomicLong();
    static final AtomicLong SIDEWAYS_SUBJECTS = new AtomicLong();
    static final AtomicLong SIDEWAYS_EDGE_PROBES = new AtomicLong();
    static final AtomicLong SIDEWAYS_EDGE_MATCHES = new AtomicLong();
    static final AtomicLong SIDEWAYS_ROOT_COUNT_BATCHES = new AtomicLong();
    static final AtomicLong DENSE_TARGET_BREAKERS = new AtomicLong();
    static final AtomicLong RADIX_TARGET_BREAKERS = new AtomicLong();
    static final AtomicLong SIDEWAYS_REVERSE_RUNS = new AtomicLong();
    static final AtomicLong NON_RESOURCE_PLANES_PRUNED = new AtomicLong();
    static final AtomicLong HEADER_REJECTED_EDGE_PAGES = new AtomicLong();
    static final AtomicLong SIDEWAYS_ARBITER_WINS = new AtomicLong();
    static final AtomicLong PAGE_MORSEL_ARBITER_WINS = new AtomicLong();
    static final AtomicLong TARGET_TYPE_BATCH_LOOKUPS = new AtomicLong();
    static final AtomicLong EDGE_FIBERS_VISITED = new AtomicLong();
    static final AtomicLong UNIQUE_TARGETS_RESOLVED = new AtomicLong();
    static final AtomicLong TARGET_TYPE_RUNS_DECODED = new AtomicLong();
    static final AtomicLong PEAK_MORSEL_FIBERS = new AtomicLong();
    static final AtomicLong BORROWED_TYPE_SLICES = new AtomicLong();
    static final AtomicLong LABEL_SYNOPSIS_SLICES = new AtomicLong();
    static final AtomicLong PARALLEL_ADJACENCY_MORSELS = new AtomicLong();
    static final AtomicLong PARALLEL_ADJACENCY_STEALS = new AtomicLong();

    private static final int BATCH_ROWS = 256;
    private static final int ROOT_MORSEL_ROWS = 8192;
    private static final int FIBER_MORSEL_ROWS = 65536;
    private static final int PAGE_MORSEL_PAGES = 8;
    static final String SIDEWAYS_MORSEL_CANDIDATE = "typeMatrix(sidewaysTypeMorsels)";
    static final String PAGE_MORSEL_CANDIDATE = "typeMatrix(pageMorsels)";
    private final NativeLmdbQuerySource source;
    private final long subjectTypePredicate;
    private final long objectTypePredicate;                     // -1 when not in linkage mode
    private final int subjectTypeKeyPosition;
    private final String[] groupNames;
    private final String[] aggregateNames;
    private final MaskedFilter[] predicateFilters;
    private final int edgePredicateSlot;
    private final NativeSlotLayout layout;
    private final LmdbNativeEvaluationStrategy strategy;
    private final NativeValuePositionAnalysis valuePositions;
    private final TupleExpr originalExpr;
    private final org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext context;
    private QueryEvaluationStep genericStep;

    static void resetMetrics() {
        PLANNED.set(0L);
        RUNS.set(0L);
        PARALLEL_RUNS.set(0L);
        ADJACENCY_RUNS.set(0L);
        TYPE_ROOTS_VISITED.set(0L);
        NODE_PREDICATE_ROWS_VISITED.set(0L);
        DYNAMIC_PREDICATE_SWEEPS.set(0L);
        SUBJECT_ROOTS_VISITED.set(0L);
        PREDICATE_ROOTS_VISITED.set(0L);
        BULK_NEIGHBORS_DECODED.set(0L);
        TARGET_TYPE_LOOKUPS.set(0L);
        PEAK_PREDICATES_MERGED.set(0L);
        PLANE_MORSEL_RUNS.set(0L);
        SOURCE_TYPE_BATCH_LOOKUPS.set(0L);
        SOURCE_TYPE_CACHE_HITS.set(0L);
        SOURCE_TYPE_CACHE_MISSES.set(0L);
        SIDEWAYS_TYPE_MORSELS.set(0L);
        SIDEWAYS_SUBJECTS.set(0L);
        SIDEWAYS_EDGE_PROBES.set(0L);
        SIDEWAYS_EDGE_MATCHES.set(0L);
        SIDEWAYS_ROOT_COUNT_BATCHES.set(0L);
        DENSE_TARGET_BREAKERS.set(0L);
        RADIX_TARGET_BREAKERS.set(0L);
        SIDEWAYS_REVERSE_RUNS.set(0L);
        NON_RESOURCE_PLANES_PRUNED.set(0L);
        HEADER_REJECTED_EDGE_PAGES.set(0L);
        SIDEWAYS_ARBITER_WINS.set(0L);
        PAGE_MORSEL_ARBITER_WINS.set(0L);
        TARGET_TYPE_BATCH_LOOKUPS.set(0L);
        EDGE_FIBERS_VISITED.set(0L);
        UNIQUE_TARGETS_RESOLVED.set(0L);
        TARGET_TYPE_RUNS_DECODED.set(0L);
        PEAK_MORSEL_FIBERS.set(0L);
        BORROWED_TYPE_SLICES.set(0L);
        LABEL_SYNOPSIS_SLICES.set(0L);
        PARALLEL_ADJACENCY_MORSELS.set(0L);
        PARALLEL_ADJACENCY_STEALS.set(0L);
    }

    void explainMorselStrategies() {
        LmdbNativeStrategyPreview.runtime("type-matrix morsel dispatch",
                List.of("typeMatrix(sidewaysTypeMorsels)", "typeMatrix(pageMorsels)"),
                "The type-matrix strategy must bind first; predicate roots, linkage direction, page statistics and worker admission are determined during execution");
    }

    LmdbNativeTypeMatrix(NativeLmdbQuerySource source, long subjectTypePredicate, long objectTypePredicate,
            int subjectTypeKeyPosition, String[] groupNames, String[] aggregateNames,
            MaskedFilter[] predicateFilters, int edgePredicateSlot, NativeSlotLayout layout,
            LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr,
            QueryEvaluationContext context) {
        // Only this public constructor counts toward PLANNED. Per-evaluation copies pass false, so
        // one plan is counted once no matter how many sources it is run against.
        this(source, subjectTypePredicate, objectTypePredicate, subjectTypeKeyPosition, groupNames, aggregateNames,
                predicateFilters, edgePredicateSlot, layout, strategy, originalExpr, context, true,
                strategy == null ? null : strategy.valuePositionSnapshot());
    }

    private LmdbNativeTypeMatrix(NativeLmdbQuerySource source, long subjectTypePredicate, long objectTypePredicate,
            int subjectTypeKeyPosition, String[] groupNames, String[] aggregateNames,
            MaskedFilter[] predicateFilters, int edgePredicateSlot, NativeSlotLayout layout,
            LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr,
            QueryEvaluationContext context, boolean countPlan, NativeValuePositionAnalysis valuePositions) {
        this.source = source;
        this.subjectTypePredicate = subjectTypePredicate;
        this.objectTypePredicate = objectTypePredicate;
        this.subjectTypeKeyPosition = subjectTypeKeyPosition;
        this.groupNames = groupNames;
        this.aggregateNames = aggregateNames;
        this.predicateFilters = predicateFilters;
        this.edgePredicateSlot = edgePredicateSlot;
        this.layout = layout;
        this.strategy = strategy;
        this.valuePositions = valuePositions;
        this.originalExpr = originalExpr;
        this.context = context;
        if (countPlan) {
            PLANNED.incrementAndGet();
        }
    }

    private boolean linkageMode() {
        // -1 is the sentinel for no target-type predicate.
        return objectTypePredicate != -1L;
    }

    /**
     * Planning estimate from the total edge count plus the source-type and, in linkage mode, target-type statement
     * counts, as an interval from half to twice that sum.
     */
    LmdbNativeWork estimateWork() {
        double edges = source.estimate(-1, -1, -1, -1);
        double sourceTypes = source.estimate(-1, subjectTypePredicate, -1, -1);
        double targetTypes = linkageMode() ? source.estimate(-1, objectTypePredicate, -1, -1) : 0;
        // A non-finite or negative count from any of the three estimates makes the whole estimate
        // unknown rather than skewing the sum.
        if (!Double.isFinite(edges) || !Double.isFinite(sourceTypes) || !Double.isFinite(targetTypes)
                || edges < 0 || sourceTypes < 0 || targetTypes < 0) {
            return LmdbNativeWork.UNKNOWN;
        }
        // The estimate is floored at 64 before widening, so an empty or tiny store still gives a
        // non-zero interval. For example, 1000 edges plus 200 source-type rows plus 0 target-type
        // rows gives a center of 1200 and a range of 600 to 2400. An empty store gives 32 to 128.
        double center = Math.max(64, edges + sourceTypes + targetTypes);
        return LmdbNativeWork.between(center * 0.5, center * 2.0);
    }

    private static boolean resourceTermKind(int termKind) {
        return termKind == 1 || termKind == 3 || termKind == 4;
    }

    @Override
    public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
        return evaluate(bindings, SyntheticValueSource.forEvaluation(source));
    }

    CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeLmdbQuerySource evaluationSource) {
        if (strategy != null) {
            strategy.captureEvaluationValues(evaluationSource);
        }
        // A different evaluation source gets a fresh copy bound to it instead of mutating this
        // instance. Each copy also caches its own generic step.
        if (evaluationSource != source) {
            return copyForEvaluation(evaluationSource).evaluateCurrentSource(bindings);
        }
        return evaluateCurrentSource(bindings);
    }

    private CloseableIteration<BindingSet> evaluateCurrentSource(BindingSet bindings) {
        // Only the unbound case is handled natively. Any incoming binding sends the query through
        // the generic precompiled step.
        if (!bindings.isEmpty()) {
            return NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
        }

        // Evaluate the predicate filters once per distinct predicate
        LongHashSet acceptedPredicates;
        try {
            acceptedPredicates = precomputeAcceptedPredicates(bindings);
        } catch (IOException e) {
            throw new QueryEvaluationException(e);
        }
        // When filters exist, a null set means they could not be precomputed, so the whole query
        // goes generic. With no filters, null is simply passed on to the scans.
        if (predicateFilters.length > 0 && acceptedPredicates == null) {
            return NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
        }

        try {
            LmdbAdjacencyOptimizationTelemetry optimization = LmdbAdjacencyOptimizationTelemetry.create(
                    originalExpr,
                    LmdbAdjacencyOptimizationTelemetry.Grain.PLANE,
                    linkageMode() ? LmdbAdjacencyOptimizationTelemetry.Direction.BOTH
                            : LmdbAdjacencyOptimizationTelemetry.Direction.SOC);
            // Telemetry is optional. A null object means nothing is recorded anywhere in this
            // evaluation.
            if (optimization != null) {
                optimization.grain(LmdbAdjacencyOptimizationTelemetry.Grain.ROOT);
                optimization.grain(LmdbAdjacencyOptimizationTelemetry.Grain.FIBER);
            }

            // Try the adjacency scan first; otherwise fall back to a parallel or sequential co-scan.
            List<BindingSet> adjacency = tryAdjacencyScan(acceptedPredicates, optimization);
            if (adjacency != null) {
                RUNS.incrementAndGet();
                ADJACENCY_RUNS.incrementAndGet();
                if (optimization != null) {
                    optimization.publish(originalExpr);
                }
                LmdbNativeExplain.recordExecutionPath(originalExpr, "typeMatrix");
                return NativeExecutionContextCarrier.forEvaluation(
                        new CloseableIteratorIteration<>(adjacency.iterator()), source);
            }

            // A null table means the parallel scan did not run. A fresh map is then filled by a
            // sequential co-scan over subject-ordered rows. The flag only feeds PARALLEL_RUNS.
            Map<GroupKey, long[]> table = tryParallelScan(acceptedPredicates);
            boolean parallel = table != null;
            if (table == null) {
                table = new HashMap<>();
                try (RecordIterator rows = source.lmdbStatements(StatementOrder.S, -1, -1, -1, -1, null);
                        NativeLmdbQuerySource.NativeProbe targetTypes = linkageMode() ? source.newProbe() : null) {
                    coScan(rows, null, acceptedPredicates, targetTypes, table);
                }
            }

            ArrayList<BindingSet> results = new ArrayList<>(table.size());
            int pollTick = 0;
            for (Map.Entry<GroupKey, long[]> entry : table.entrySet()) {
                // The deadline is polled once per emitted group, so materializing a large table
                // can still be cut off.
                LmdbNativeProbeDeadline.poll(++pollTick);
                QueryBindingSet row = new QueryBindingSet(groupNames.length + aggregateNames.length);
                for (int i = 0; i < groupNames.length; i++) {
                    row.addBinding(groupNames[i],
                            source.lazyValue(entry.getKey().ids[i], layout.positionMask(groupNames[i])));
                }
                for (String aggregateName : aggregateNames) {
                    // Every aggregate name is bound to the same count, element 0 of the counter
                    // array, as an integer literal.
                    row.addBinding(aggregateName,
                            SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(entry.getValue()[0])));
                }
                results.add(row);
            }
            // RUNS is counted only after results are fully built. A failure part-way through does
            // not count as a run.
            RUNS.incrementAndGet();
            if (parallel) {
                PARALLEL_RUNS.incrementAndGet();
            }
            LmdbNativeExplain.recordExecutionPath(originalExpr, "typeMatrix");
            return NativeExecutionContextCarrier.forEvaluation(
                    new CloseableIteratorIteration<>(results.iterator()), source);
        } catch (IOException e) {
            throw new QueryEvaluationException(e);
        }
    }

    private LmdbNativeTypeMatrix copyForEvaluation(NativeLmdbQuerySource evaluationSource) {
        return new LmdbNativeTypeMatrix(evaluationSource, subjectTypePredicate, objectTypePredicate,
                subjectTypeKeyPosition, groupNames, aggregateNames, predicateFilters, edgePredicateSlot, layout,
                strategy, originalExpr, context, false, valuePositions);
    }

    /**
     * Synchronized lazy build: the generic step is compiled at most once per instance and then
     * reused. Its context is chosen from this instance's source on the first call.
     */
    private synchronized QueryEvaluationStep genericStep() {
        if (genericStep == null) {
            QueryEvaluationContext evaluationContext = context;
            if (source instanceof SyntheticValueSource synthetic && synthetic.executionContext() != null) {
                evaluationContext = synthetic.executionContext().genericContext(context, strategy);
            }
            // This effectively-final copy is needed for capture by the lambda.
            QueryEvaluationContext preparedContext = evaluationContext;
            genericStep = strategy.withValuePositions(valuePositions,
                    () -> strategy.genericPrecompile(originalExpr, preparedContext));
        }
        return genericStep;
    }

    /**
     * Evaluates the predicate filters once per distinct predicate instead of once per edge.
     *
     * @return accepted predicate IDs, or null if there are no filters or they cannot be precomputed
     */
    private LongHashSet precomputeAcceptedPredicates(BindingSet bindings)
            throws IOException {
        // With no filters there is nothing to precompute, so the method returns null without
        // touching storage.
        if (predicateFilters.length == 0) {
            return null;
        }
        // Only distinct values of key position 1 are enumerated. The cursor reads the same
        // position back as the predicate ID.
        LmdbPrefixRunPlan predicatePlan = source.prefixRunPlan(
                new int[] { 1 }, -1, -1, -1, -1);
        if (predicatePlan == null) {
            return null;
        }

        RowState row = new RowState(source, layout, bindings);
        // If the row cannot be initialized, the method returns null, and the caller then takes the
        // generic path.
        if (!LmdbNativeAggregateCompiler.initializeRow(row, bindings, source, layout)) {
            return null;
        }
        LongHashSet accepted = new LongHashSet(64);
        try (LmdbPrefixRunCursor cursor = source.prefixRuns(predicatePlan, -1, -1, -1, -1, false)) {
            // A null cursor is skipped by try-with-resources. Returning null here means the
            // filters were not precomputed.
            if (cursor == null) {
                return null;
            }
            int pollTick = 0;
            while (cursor.next()) {
                LmdbNativeProbeDeadline.poll(++pollTick);
                long predicateId = cursor.prefixValue(1);
                int mark = row.mark();
                try {
                    // If the predicate ID cannot be bound to the edge slot, it is left out of the
                    // accepted set without running any filter.
                    if (!row.bind(edgePredicateSlot, predicateId)) {
                        continue;
                    }
                    boolean pass = true;
                    for (MaskedFilter filter : predicateFilters) {
                        if (!filter.filter.accept(row)) {
                            pass = false;
                            break;
                        }
                    }
                    if (pass) {
                        accepted.add(predicateId);
                    }
                } finally {
                    // Rollback sits in finally so that it also runs on the continue above. Each
                    // predicate is then tested against the same row state, and a rejected bind
                    // cannot leak into the next iteration.
                    row.rollback(mark);
                }
            }
        }
        return accepted;
    }

    /**
     * Walks every source-type root and counts, per distinct instance with its type multiplicity, the outgoing
     * predicates (and in linkage mode the target types) into a per-root {@link LongCountMap}. Returns null when the
     * required neighbor-ordered adjacency is not available.
     */
    private List<BindingSet> tryAdjacencyScan(LongHashSet acceptedPredicates,
            LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
        if (optimization != null) {
            optimization.trackPayloadDecodes();
        }
        // Without a predicate catalog no adjacency variant is attempted.
        long[] predicateCatalog = predicateCatalog();
        if (predicateCatalog == null) {
            return null;
        }
        try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
            NativeLmdbQuerySource.NativeAdjacency sourceTypes;
            NativeLmdbQuerySource.NativeAdjacency targetTypes;
            // Without node-predicate runs, the plane-morsel scan is tried first and the
            // subject-major scan second. Either may itself return null, which sends the caller to
            // the co-scan.
            NativeLmdbQuerySource.NodePredicates outgoingPredicates = probe.nodePredicates(true);
            if (outgoingPredicates == null) {
                List<BindingSet> planeMorsels = tryPlaneMorselAdjacencyScan(
                        probe, acceptedPredicates, predicateCatalog, optimization);
                if (planeMorsels != null) {
                    return planeMorsels;
                }
                return trySubjectMajorAdjacencyScan(probe, acceptedPredicates, predicateCatalog);
            }
            sourceTypes = probe.adjacency(subjectTypePredicate, false);
            targetTypes = linkageMode() ? probe.adjacency(objectTypePredicate, true) : null;
            NativeLmdbQuerySource.RunView outgoingRuns = outgoingPredicates;
            // Any missing view, or any view whose runs are not neighbor-ordered, means duplicate
            // collapsing and run merging cannot be relied on. In that case the adjacency path is
            // abandoned and the caller falls back to a co-scan. The adjacencies are closed by hand
            // here because the try-with-resources below has not yet taken ownership of them.
            if (sourceTypes == null || outgoingRuns == null
                    || linkageMode() && targetTypes == null
                    || !sourceTypes.runsNeighborOrdered() || !outgoingRuns.runsNeighborOrdered()
                    || targetTypes != null && !targetTypes.runsNeighborOrdered()) {
                closeAdjacency(sourceTypes);
                closeAdjacency(targetTypes);
                return null;
            }
            // From here on the try-with-resources owns both adjacencies and the cursors. An early
            // return still closes them, and null resources such as targetTypes outside linkage
            // mode are skipped by the language.
            try (NativeLmdbQuerySource.NativeAdjacency closeSourceTypes = sourceTypes;
                    NativeLmdbQuerySource.NativeAdjacency closeTargetTypes = targetTypes;
                    NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor typeRoots =
                            sourceTypes.openKeyRunCursor();
                    NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns =
                            targetTypes == null ? null : targetTypes.openBoundRunCursor()) {
                // A null root cursor abandons the adjacency path. The enclosing try still closes
                // the adjacencies.
                if (typeRoots == null) {
                    return null;
                }
                ArrayList<BindingSet> results = new ArrayList<>();
                // Run merging against target-type runs is only needed when counting linkage pairs.
                RunMerge targetMerge = linkageMode() ? new RunMerge(outgoingRuns) : null;
                int pollTick = 0;
                while (typeRoots.advance()) {
                    LmdbNativeProbeDeadline.poll(++pollTick);
                    TYPE_ROOTS_VISITED.incrementAndGet();
                    if (optimization != null) {
                        optimization.rootsVisited(1);
                        optimization.rootIdDecoded();
                        optimization.rootMetadataRead();
                    }
                    long sourceType = typeRoots.key();
                    // A new counter map is built for each source-type root and closed in finally,
                    // even if emitting that root's rows fails.
                    LongCountMap counters = new LongCountMap();
                    try {
                        long runSize = typeRoots.runSize();
                        for (long offset = 0; offset < runSize; ) {
                            LmdbNativeProbeDeadline.poll(++pollTick);
                            long instance = typeRoots.neighborAt(offset);
                            if (optimization != null) {
                                optimization.neighborIdsDecoded(1);
                            }
                            long next = offset + 1;
                            // Duplicate neighbor IDs are adjacent only because every run was
                            // checked to be neighbor-ordered. Each group of equal IDs is counted
                            // once, with its length as the multiplicity. For example, instance IDs
                            // 7,7,7,9 at offsets 0 to 3 give instance 7 with multiplicity 3, then
                            // instance 9 with multiplicity 1.
                            while (next < runSize && typeRoots.neighborAt(next) == instance) {
                                LmdbNativeProbeDeadline.poll(++pollTick);
                                if (optimization != null) {
                                    optimization.neighborIdsDecoded(1);
                                }
                                next++;
                            }
                            long sourceTypeMultiplicity = next - offset;
                            if (linkageMode()) {
                                accumulateLinkage(instance, sourceTypeMultiplicity, acceptedPredicates,
                                        outgoingPredicates, null, predicateCatalog, targetTypeRuns, targetMerge,
                                        counters);
                            } else {
                                accumulateUsage(instance, sourceTypeMultiplicity, acceptedPredicates,
                                        outgoingPredicates, null, predicateCatalog, counters);
                            }
                            offset = next;
                        }
                        emitTypeCounters(results, sourceType, counters);
                    } finally {
                        counters.close();
                    }
                }
                if (optimization != null) {
                    optimization.source("NODE_PREDICATE_ROOT_SCAN");
                }
                return results;
            }
        }
    }

}
