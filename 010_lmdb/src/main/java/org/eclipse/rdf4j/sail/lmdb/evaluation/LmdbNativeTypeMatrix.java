/*
 * Answers a grouped count over typed subjects: one count per pair of subject type and predicate,
 * or, in linkage mode (objectTypePredicate not -1), one count per pair of subject type and the
 * type of an edge's object. Bound input, or predicate filters that cannot be precomputed, go to a
 * lazily compiled generic step. Otherwise evaluation tries adjacency kernels (a node-predicate
 * root scan, plane-morsel kernels or a subject-major sweep), then a parallel or sequential
 * subject-ordered co-scan into a hash table. Parallel kernels hand morsels to per-worker deques
 * with stealing, keep counts per worker, and merge them only after every worker finishes.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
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
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Holds the fixed query shape: type predicates, output names, key order and filters. The fallback
 * step is built lazily. When evaluation runs against a different source object, an uncounted copy
 * bound to that source does the work, so this instance's final fields are never rebound and one
 * planned step can serve several evaluation sources.
 */
@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

    /**
     * Incremented only through the public constructor; copies made by copyForEvaluation pass
     * countPlan false and leave it unchanged, so it counts planned steps rather than evaluations.
     */
    static final AtomicLong PLANNED = new AtomicLong();
    /**
     * Incremented once per native evaluation that returns rows from the adjacency or table paths;
     * evaluations handed to the generic step are not counted here.
     */
    static final AtomicLong RUNS = new AtomicLong();
	/**
	 * Incremented by the parallel subject-range table scan and by each parallel morsel kernel that
	 * completes with a supported result.
	 */
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();
    /**
     * Incremented whenever tryAdjacencyScan returns a list, whichever adjacency kernel produced
     * it; RUNS is incremented alongside it on that path.
     */
    static final AtomicLong ADJACENCY_RUNS = new AtomicLong();
    /**
     * One per type root walked by the node-predicate root scan in tryAdjacencyScan.
     */
    static final AtomicLong TYPE_ROOTS_VISITED = new AtomicLong();
	/**
	 * One per instance whose outgoing node-predicate row has at least one entry; empty rows are
	 * not counted.
	 */
	static final AtomicLong NODE_PREDICATE_ROWS_VISITED = new AtomicLong();
	// Counts sweeps over the predicate catalog when no node-predicate view is available.
	static final AtomicLong DYNAMIC_PREDICATE_SWEEPS = new AtomicLong();
	/**
	 * One per distinct subject produced by SubjectPredicateSweep.advanceSubject.
	 */
	static final AtomicLong SUBJECT_ROOTS_VISITED = new AtomicLong();
    /**
     * Counts plane cursor steps in the subject sweep, including skipped empty runs, and, through
     * PlaneMorselTelemetry.commit, roots handled by the morsel kernels.
     */
    static final AtomicLong PREDICATE_ROOTS_VISITED = new AtomicLong();
	// Counts neighbor ids copied in bulk from adjacency runs.
	static final AtomicLong BULK_NEIGHBORS_DECODED = new AtomicLong();
	/**
	 * Type-run lookups for linkage targets.
	 */
	static final AtomicLong TARGET_TYPE_LOOKUPS = new AtomicLong();
	/**
	 * Largest active predicate set ever observed beside one subject's source type values.
	 */
	static final AtomicLong PEAK_PREDICATES_MERGED = new AtomicLong();
    /**
     * Counted once per completed plane-morsel kernel, sequential or parallel; most counters after
     * this one are summed from worker-local PlaneMorselTelemetry in commit rather than incremented
     * in the hot loops.
     */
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
    /**
     * Incremented when a parallel sideways scan ran from the object-type side because incoming
     * roots outnumbered outgoing ones.
     */
    static final AtomicLong SIDEWAYS_REVERSE_RUNS = new AtomicLong();
	/**
	 * One per linkage plane skipped because every non-empty page of its outgoing adjacency
	 * declared a uniform neighbor kind outside resourceTermKind.
	 */
	static final AtomicLong NON_RESOURCE_PLANES_PRUNED = new AtomicLong();
    static final AtomicLong HEADER_REJECTED_EDGE_PAGES = new AtomicLong();
    /**
     * These two record which candidate the strategy arbiter picked in
     * arbitrateLinkageMorselKernel; neither moves when no winner is reported.
     */
    static final AtomicLong SIDEWAYS_ARBITER_WINS = new AtomicLong();
    static final AtomicLong PAGE_MORSEL_ARBITER_WINS = new AtomicLong();
    static final AtomicLong TARGET_TYPE_BATCH_LOOKUPS = new AtomicLong();
    static final AtomicLong EDGE_FIBERS_VISITED = new AtomicLong();
    static final AtomicLong UNIQUE_TARGETS_RESOLVED = new AtomicLong();
    static final AtomicLong TARGET_TYPE_RUNS_DECODED = new AtomicLong();
	/**
	 * Holds the largest buffered fiber count any LinkageMorsel reached; merged with max, not
	 * summed.
	 */
	static final AtomicLong PEAK_MORSEL_FIBERS = new AtomicLong();
    static final AtomicLong BORROWED_TYPE_SLICES = new AtomicLong();
    static final AtomicLong LABEL_SYNOPSIS_SLICES = new AtomicLong();
    /**
     * Updated only by parallel commits: the number of morsels processed and the number taken from
     * another worker's deque.
     */
    static final AtomicLong PARALLEL_ADJACENCY_MORSELS = new AtomicLong();
    static final AtomicLong PARALLEL_ADJACENCY_STEALS = new AtomicLong();

    /**
     * Rows per RecordIterator fill in coScan, where each row takes four longs of the batch array,
     * and the fiber capacity of each FiberBatch used by the linkage kernels.
     */
    private static final int BATCH_ROWS = 256;
    /**
     * Width of a root batch, of one type-domain morsel in key ordinals, and of the
     * TypeDomainWindow and UsageAccumulator buffers; because these match, a sideways morsel never
     * holds more subjects than the window can store.
     */
    private static final int ROOT_MORSEL_ROWS = 8192;
    /**
     * Edge capacity of one LinkageMorsel before it must flush, and size of the page-fiber copy
     * buffers in scanPageMorsels; copies are always limited to the remaining capacity.
     */
    private static final int FIBER_MORSEL_ROWS = 65536;
    /**
     * Consecutive adjacency pages per page morsel; a plane with 19 pages yields morsels [0, 8),
     * [8, 16) and [16, 19).
     */
    private static final int PAGE_MORSEL_PAGES = 8;
    /**
     * Arbitration tags; the same literals appear where the arbiter winner is compared, counted and
     * logged.
     */
    static final String SIDEWAYS_MORSEL_CANDIDATE = "typeMatrix(sidewaysTypeMorsels)";
    static final String PAGE_MORSEL_CANDIDATE = "typeMatrix(pageMorsels)";
    /**
     * Query source this instance reads; for another evaluation source, evaluate works on a copy
     * rather than replacing this field.
     */
    private final NativeLmdbQuerySource source;
    private final long subjectTypePredicate;
    private final long objectTypePredicate;                     // -1 when not in linkage mode
    /**
     * Index, 0 or 1, of the output key slot that receives the subject-side type; the other slot, 1
     * minus it, receives the predicate or the object type.
     */
    private final int subjectTypeKeyPosition;
    /**
     * Output variable names bound from the two key slots in order: groupNames[i] receives key slot
     * i.
     */
    private final String[] groupNames;
    /**
     * Every aggregate name is bound to the same count literal for its group.
     */
    private final String[] aggregateNames;
    /**
     * Filters checked once per distinct predicate with that predicate bound at edgePredicateSlot;
     * see precomputeAcceptedPredicates.
     */
    private final MaskedFilter[] predicateFilters;
    private final int edgePredicateSlot;
    private final NativeSlotLayout layout;
    private final LmdbNativeEvaluationStrategy strategy;
    /**
     * Value-position snapshot taken from the strategy at construction and handed unchanged to
     * copies and to the generic step.
     */
    private final NativeValuePositionAnalysis valuePositions;
    private final TupleExpr originalExpr;
    private final org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext context;
    /**
     * Built on first need by genericStep under the instance lock, then reused for later bound or
     * filtered evaluations.
     */
    private QueryEvaluationStep genericStep;

    /**
     * Sets each counter to zero in turn; the counters are independent atomics, so there is no
     * single moment at which all of them are reset together.
     */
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

    /**
     * Registers a runtime preview naming both morsel candidates; which one actually runs is
     * decided only during evaluation, after predicate roots, direction and page statistics are
     * known.
     */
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
        // Counts the plan and snapshots value positions from the strategy, or uses null when there
        // is no strategy.
        this(source, subjectTypePredicate, objectTypePredicate, subjectTypeKeyPosition, groupNames, aggregateNames,
                predicateFilters, edgePredicateSlot, layout, strategy, originalExpr, context, true,
                strategy == null ? null : strategy.valuePositionSnapshot());
    }

    /**
     * Shared by the public constructor and copyForEvaluation; countPlan keeps copies out of
     * PLANNED.
     */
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
        // -1 is the marker for no object type predicate; any other value switches every kernel
        // from predicate counts to pairs of subject type and object type.
        return objectTypePredicate != -1L;
    }

    /**
     * Planning estimate from the total edge count plus the source-type and, in linkage mode, target-type statement
     * counts, as an interval from half to twice that sum.
     */
    LmdbNativeWork estimateWork() {
        // The first call passes -1 in all four positions; the others fix only the second position
        // to a type predicate, the target one only in linkage mode.
        double edges = source.estimate(-1, -1, -1, -1);
        double sourceTypes = source.estimate(-1, subjectTypePredicate, -1, -1);
        double targetTypes = linkageMode() ? source.estimate(-1, objectTypePredicate, -1, -1) : 0;
        // A NaN, infinite or negative estimate makes the whole result UNKNOWN rather than
        // producing a misleading interval.
        if (!Double.isFinite(edges) || !Double.isFinite(sourceTypes) || !Double.isFinite(targetTypes)
                || edges < 0 || sourceTypes < 0 || targetTypes < 0) {
            return LmdbNativeWork.UNKNOWN;
        }
        // The sum is floored at 64, so tiny stores still get a nonzero range: a sum of 10 gives
        // center 64 and the interval 32..128, while 1000 edges plus 200 type statements give
        // center 1200 and 600..2400.
        double center = Math.max(64, edges + sourceTypes + targetTypes);
        return LmdbNativeWork.between(center * 0.5, center * 2.0);
    }

    private static boolean resourceTermKind(int termKind) {
        // Term kinds 1, 3 and 4 are the ones linkage kernels keep as targets; edges whose neighbor
        // has any other kind are dropped before any target type lookup, and whole pages of other
        // kinds are skipped.
        return termKind == 1 || termKind == 3 || termKind == 4;
    }

    @Override
    public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
        return evaluate(bindings, SyntheticValueSource.forEvaluation(source));
    }

    CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeLmdbQuerySource evaluationSource) {
        // Captures evaluation values into the strategy before any path is chosen, the generic
        // fallback included.
        if (strategy != null) {
            strategy.captureEvaluationValues(evaluationSource);
        }
        // Reference comparison: only a different source object triggers the copy, and that copy is
        // not counted in PLANNED.
        if (evaluationSource != source) {
            return copyForEvaluation(evaluationSource).evaluateCurrentSource(bindings);
        }
        return evaluateCurrentSource(bindings);
    }

    private CloseableIteration<BindingSet> evaluateCurrentSource(BindingSet bindings) {
        // The native kernels below never read the input bindings, so any bound input is handed to
        // the generic precompiled step, wrapped with the source's execution context.
        if (!bindings.isEmpty()) {
            return NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
        }

        // Evaluate the predicate filters once per distinct predicate
        LongHashSet acceptedPredicates;
        try {
            // I/O while enumerating predicates surfaces as a query evaluation failure rather than
            // a fallback.
            acceptedPredicates = precomputeAcceptedPredicates(bindings);
        } catch (IOException e) {
            throw new QueryEvaluationException(e);
        }
        // Filters exist but could not be turned into a predicate set (no predicate plan, row
        // initialisation failed, or no cursor), so the generic step must apply them; with no
        // filters a null set simply means every predicate is accepted.
        if (predicateFilters.length > 0 && acceptedPredicates == null) {
            return NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
        }

        try {
            // Telemetry may be null when disabled; when present it is created at plane grain and
            // then marked with root and fiber grains, with direction BOTH in linkage mode and SOC
            // otherwise.
            LmdbAdjacencyOptimizationTelemetry optimization = LmdbAdjacencyOptimizationTelemetry.create(
                    originalExpr,
                    LmdbAdjacencyOptimizationTelemetry.Grain.PLANE,
                    linkageMode() ? LmdbAdjacencyOptimizationTelemetry.Direction.BOTH
                            : LmdbAdjacencyOptimizationTelemetry.Direction.SOC);
            if (optimization != null) {
                optimization.grain(LmdbAdjacencyOptimizationTelemetry.Grain.ROOT);
                optimization.grain(LmdbAdjacencyOptimizationTelemetry.Grain.FIBER);
            }

            // Try the adjacency scan first; otherwise fall back to a parallel or sequential co-scan.
            List<BindingSet> adjacency = tryAdjacencyScan(acceptedPredicates, optimization);
            // A non-null list, even an empty one, is final and counts as an adjacency run;
            // telemetry is published only on this path.
            if (adjacency != null) {
                RUNS.incrementAndGet();
                ADJACENCY_RUNS.incrementAndGet();
                if (optimization != null) {
                    optimization.publish(originalExpr);
                }
                // Both the adjacency path and the table path record the same execution path name.
                LmdbNativeExplain.recordExecutionPath(originalExpr, "typeMatrix");
                return NativeExecutionContextCarrier.forEvaluation(
                        new CloseableIteratorIteration<>(adjacency.iterator()), source);
            }

            // Null means the parallel scan declined (small estimate, too few workers, no subject
            // plan or no splits); the sequential co-scan then reads every statement in subject
            // order.
            Map<GroupKey, long[]> table = tryParallelScan(acceptedPredicates);
            boolean parallel = table != null;
            if (table == null) {
                table = new HashMap<>();
                // The target-type probe is opened only in linkage mode; try-with-resources accepts
                // the null otherwise.
                try (RecordIterator rows = source.lmdbStatements(StatementOrder.S, -1, -1, -1, -1, null);
                        NativeLmdbQuerySource.NativeProbe targetTypes = linkageMode() ? source.newProbe() : null) {
                    coScan(rows, null, acceptedPredicates, targetTypes, table);
                }
            }

            // Turns each table entry into one row; group names take the key's ids in slot order,
            // so the subject type lands at subjectTypeKeyPosition as written by increment.
            ArrayList<BindingSet> results = new ArrayList<>(table.size());
            int pollTick = 0;
            for (Map.Entry<GroupKey, long[]> entry : table.entrySet()) {
                // Polls the query deadline once per emitted row, so materialising a large table
                // can still be cut off.
                LmdbNativeProbeDeadline.poll(++pollTick);
                QueryBindingSet row = new QueryBindingSet(groupNames.length + aggregateNames.length);
                for (int i = 0; i < groupNames.length; i++) {
                    row.addBinding(groupNames[i],
                            source.lazyValue(entry.getKey().ids[i], layout.positionMask(groupNames[i])));
                }
                for (String aggregateName : aggregateNames) {
                    // Counts are emitted as integer literals built from BigInteger; the same
                    // literal value goes to every aggregate name.
                    row.addBinding(aggregateName,
                            SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(entry.getValue()[0])));
                }
                results.add(row);
            }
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

    /**
     * Same query shape, different source; countPlan false keeps PLANNED at one per planned step,
     * and the value-position snapshot is reused rather than taken again from the strategy.
     */
    private LmdbNativeTypeMatrix copyForEvaluation(NativeLmdbQuerySource evaluationSource) {
        return new LmdbNativeTypeMatrix(evaluationSource, subjectTypePredicate, objectTypePredicate,
                subjectTypeKeyPosition, groupNames, aggregateNames, predicateFilters, edgePredicateSlot, layout,
                strategy, originalExpr, context, false, valuePositions);
    }

    /**
     * Synchronized so concurrent evaluations of one instance build the generic step only once.
     */
    private synchronized QueryEvaluationStep genericStep() {
        if (genericStep == null) {
            QueryEvaluationContext evaluationContext = context;
            // A synthetic source that carries an execution context supplies its own generic
            // context, derived from the stored context and the strategy.
            if (source instanceof SyntheticValueSource synthetic && synthetic.executionContext() != null) {
                evaluationContext = synthetic.executionContext().genericContext(context, strategy);
            }
            QueryEvaluationContext preparedContext = evaluationContext;
            // Compiles the original expression with the snapshotted value positions in effect.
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
        // Null here means no restriction; the caller tells this apart from the failure nulls below
        // by checking predicateFilters.length.
        if (predicateFilters.length == 0) {
            return null;
        }
        // A prefix-run plan on key position 1 with nothing bound walks each distinct predicate
        // once, which is far fewer filter checks than one per edge.
        LmdbPrefixRunPlan predicatePlan = source.prefixRunPlan(
                new int[] { 1 }, -1, -1, -1, -1);
        if (predicatePlan == null) {
            return null;
        }

        // The row starts from the input bindings; if they cannot be loaded into the slot layout
        // the filters cannot be evaluated natively and null sends the query to the generic step.
        RowState row = new RowState(source, layout, bindings);
        if (!LmdbNativeAggregateCompiler.initializeRow(row, bindings, source, layout)) {
            return null;
        }
        LongHashSet accepted = new LongHashSet(64);
        // The cursor yields each distinct predicate id at prefix position 1; a null cursor is
        // treated like a missing plan.
        try (LmdbPrefixRunCursor cursor = source.prefixRuns(predicatePlan, -1, -1, -1, -1, false)) {
            if (cursor == null) {
                return null;
            }
            int pollTick = 0;
            while (cursor.next()) {
                LmdbNativeProbeDeadline.poll(++pollTick);
                long predicateId = cursor.prefixValue(1);
                // Every predicate binds onto the same row, so the mark taken here is rolled back
                // in finally to undo this predicate's binding before the next one is tried.
                int mark = row.mark();
                try {
                    // A predicate that cannot be bound into the edge slot is left out of the
                    // accepted set.
                    if (!row.bind(edgePredicateSlot, predicateId)) {
                        continue;
                    }
                    boolean pass = true;
                    // A predicate is accepted only when every filter accepts the row; the first
                    // rejection ends the check.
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
                    row.rollback(mark);
                }
            }
        }
        // An empty set is a valid answer and makes every kernel count nothing.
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
        // Without an adjacency-backed predicate plan no adjacency kernel can run, and evaluation
        // falls back to the table scans.
        long[] predicateCatalog = predicateCatalog();
        if (predicateCatalog == null) {
            return null;
        }
        // One probe serves every view opened in this method and is closed after them.
        try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
            NativeLmdbQuerySource.NativeAdjacency sourceTypes;
            NativeLmdbQuerySource.NativeAdjacency targetTypes;
            // The outgoing node-predicate view decides the route: without it, plane-morsel kernels
            // are tried and then the subject-major sweep; with it, type roots drive the scan
            // below.
            NativeLmdbQuerySource.NodePredicates outgoingPredicates = probe.nodePredicates(true);
            if (outgoingPredicates == null) {
                List<BindingSet> planeMorsels = tryPlaneMorselAdjacencyScan(
                        probe, acceptedPredicates, predicateCatalog, optimization);
                if (planeMorsels != null) {
                    return planeMorsels;
                }
                // May also return null, which sends evaluation on to the table scans.
                return trySubjectMajorAdjacencyScan(probe, acceptedPredicates, predicateCatalog);
            }
            // Opened in the incoming direction so each root key is a type and its run lists the
            // instances of that type; target types are read outgoing, from target to its types.
            sourceTypes = probe.adjacency(subjectTypePredicate, false);
            targetTypes = linkageMode() ? probe.adjacency(objectTypePredicate, true) : null;
            NativeLmdbQuerySource.RunView outgoingRuns = outgoingPredicates;
            // Neighbor-ordered runs are required because multiplicities are counted by comparing
            // adjacent neighbor ids; unsorted runs would split one instance or type into several
            // entries.
            if (sourceTypes == null || outgoingRuns == null
                    || linkageMode() && targetTypes == null
                    || !sourceTypes.runsNeighborOrdered() || !outgoingRuns.runsNeighborOrdered()
                    || targetTypes != null && !targetTypes.runsNeighborOrdered()) {
                // Closes whichever type views did open before declining.
                closeAdjacency(sourceTypes);
                closeAdjacency(targetTypes);
                return null;
            }
            try (NativeLmdbQuerySource.NativeAdjacency closeSourceTypes = sourceTypes;
                    NativeLmdbQuerySource.NativeAdjacency closeTargetTypes = targetTypes;
                    NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor typeRoots =
                            sourceTypes.openKeyRunCursor();
                    NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns =
                            targetTypes == null ? null : targetTypes.openBoundRunCursor()) {
                // The try block still closes both adjacencies on this return.
                if (typeRoots == null) {
                    return null;
                }
                ArrayList<BindingSet> results = new ArrayList<>();
                // One RunMerge is reused for every instance in linkage mode; accumulateLinkage
                // clears it before each use.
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
                    // Each type root's key is a type id; its run lists the instances of that type
                    // in neighbor order.
                    long sourceType = typeRoots.key();
                    LongCountMap counters = new LongCountMap();
                    try {
                        long runSize = typeRoots.runSize();
                        // Walks the run in groups of equal instance ids: a run [5, 5, 9] gives
                        // instance 5 with multiplicity 2, then instance 9 with multiplicity 1, and
                        // each multiplicity scales that instance's counts.
                        for (long offset = 0; offset < runSize; ) {
                            LmdbNativeProbeDeadline.poll(++pollTick);
                            long instance = typeRoots.neighborAt(offset);
                            if (optimization != null) {
                                optimization.neighborIdsDecoded(1);
                            }
                            long next = offset + 1;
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
                        // All counts for one source type are complete once its run ends, so its
                        // rows are emitted before the next root is read.
                        emitTypeCounters(results, sourceType, counters);
                    } finally {
                        // Counters are per root and are closed even if accumulation throws.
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

    /**
     * Half-open range [fromOrdinal, toOrdinal) of key ordinals in the type view of the side
     * traversal starts from.
     */
    private record TypeDomainMorsel(long fromOrdinal, long toOrdinal) {
    }

    /**
     * supported false means the worker found a required view missing or unordered; one such result
     * makes the whole kernel return null so the caller tries the next one.
     */
    private record ParallelPlaneResult(PairCountMap counters, PlaneMorselTelemetry telemetry, boolean supported) {
    }

    /**
     * Tries, in order, the sideways or page kernels (through the arbiter when page statistics are
     * complete, otherwise sideways first), then the parallel plane kernel, and finally a
     * sequential plane-by-plane scan; each step returns null when it cannot run.
     */
    private List<BindingSet> tryPlaneMorselAdjacencyScan(final NativeLmdbQuerySource.NativeProbe probe,
            final LongHashSet acceptedPredicates, final long[] predicateCatalog,
            final LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
        LongHashSet eligiblePredicates = acceptedPredicates;
        ResourcePageAdmission pageAdmission = null;
        // Linkage mode first drops planes whose outgoing neighbors cannot be resources; if none
        // survive there are no pairs to count, so the result is empty rather than null.
        if (linkageMode()) {
            pageAdmission = resourceNeighborPredicates(probe, acceptedPredicates, predicateCatalog, optimization);
            eligiblePredicates = pageAdmission.eligiblePredicates;
            if (eligiblePredicates.size == 0) {
                return List.of();
            }
        }
        // Sums outgoing root counts of the eligible planes; the per-plane counts are kept for the
        // plane-morsel kernel, and Math.addExact turns an overflowing sum into an exception.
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
            // An unknown root count for any eligible plane makes this whole kernel family decline.
            if (roots.isEmpty()) {
                return null;
            }
            planeRootCounts[predicateOrdinal] = roots.getAsLong();
            acceptedRoots = Math.addExact(acceptedRoots, planeRootCounts[predicateOrdinal]);
        }
        // Below 256 accepted roots the morsel kernels are not used and the caller falls back to
        // the subject-major sweep.
        if (acceptedRoots < 256L) {
            return null;
        }
        boolean reverseLinkage = false;
        long sidewaysRoots = acceptedRoots;
        // Also sums incoming roots; an unknown count or overflow saturates at Long.MAX_VALUE,
        // which makes reverse traversal win the comparison below.
        if (linkageMode()) {
            long incomingRoots = 0L;
            for (int predicateOrdinal = 0; predicateOrdinal < predicateCatalog.length; predicateOrdinal++) {
                LmdbNativeProbeDeadline.poll(++pollTick);
                final long predicate = predicateCatalog[predicateOrdinal];
                if (eligiblePredicates != null && !eligiblePredicates.contains(predicate)) {
                    continue;
                }
                final OptionalLong roots = source.adjacencyKeyDomainCardinality(predicate, false);
                if (roots.isEmpty() || incomingRoots > Long.MAX_VALUE - roots.getAsLong()) {
                    incomingRoots = Long.MAX_VALUE;
                    break;
                }
                incomingRoots += roots.getAsLong();
            }
            // Reverse traversal starts from the object-type side: 1000 outgoing roots against 5000
            // incoming ones set reverseLinkage and raise sidewaysRoots to 5000.
            if (incomingRoots > acceptedRoots) {
                reverseLinkage = true;
                sidewaysRoots = incomingRoots;
            }
        }
        // Arbitration needs complete page statistics for its page estimate; otherwise the order is
        // fixed and each step is logged as a direct choice.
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
        // Reached when the kernels above returned null, including when the arbiter produced no
        // result.
        final List<BindingSet> parallel = tryParallelPlaneMorselAdjacencyScan(eligiblePredicates,
                predicateCatalog, planeRootCounts, acceptedRoots, optimization);
        if (parallel != null) {
            return parallel;
        }
        // Sequential plane scan: type views are read outgoing, from a root id to its types.
        final NativeLmdbQuerySource.NativeAdjacency sourceTypes =
                probe.adjacency(subjectTypePredicate, true);
        final NativeLmdbQuerySource.NativeAdjacency targetTypes =
                linkageMode() ? probe.adjacency(objectTypePredicate, true) : null;
        if (sourceTypes == null || (linkageMode() && targetTypes == null)
                || !sourceTypes.runsNeighborOrdered()
                || (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
            closeAdjacency(sourceTypes);
            closeAdjacency(targetTypes);
            return null;
        }
        final PairCountMap counters = new PairCountMap();
        final PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
        // Borrowed slices read type runs in place without decoding; they are used only when every
        // type view the mode needs supports them.
        final boolean borrowedTypeSlices = sourceTypes.supportsBorrowedNeighbors()
                && (!linkageMode() || targetTypes.supportsBorrowedNeighbors());
        // The LinkageMorsel is needed only on the decoding path; with borrowed slices the pairs
        // are counted per fiber directly.
        try (NativeLmdbQuerySource.NativeAdjacency adjacency = sourceTypes;
                NativeLmdbQuerySource.NativeAdjacency targetAdjacency = targetTypes;
                LinkageMorsel linkage = linkageMode() && !borrowedTypeSlices
                        ? LinkageMorsel.acquire(telemetry, false) : null) {
            final NativeLmdbQuerySource.NativeAdjacency.RootBatch roots =
                    new NativeLmdbQuerySource.NativeAdjacency.RootBatch(ROOT_MORSEL_ROWS);
            final NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers = linkageMode()
                    ? new NativeLmdbQuerySource.NativeAdjacency.FiberBatch(BATCH_ROWS)
                    : null;
            // Handles and scratch for decoding, or slices for borrowing; only the set for the
            // chosen path is allocated.
            final long[] sourceTypeHandles = borrowedTypeSlices
                    ? null : new long[ROOT_MORSEL_ROWS];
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
                // A plane without neighbor-ordered runs aborts the sequential scan entirely.
                final NativeLmdbQuerySource.NativeAdjacency edges = probe.adjacency(predicate, true);
                if (edges == null || !edges.runsNeighborOrdered()) {
                    closeAdjacency(edges);
                    return null;
                }
                try (NativeLmdbQuerySource.NativeAdjacency edgeAdjacency = edges;
                        NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edgeRoots = edges.openKeyRunCursor()) {
                    if (edgeRoots == null) {
                        return null;
                    }
                    // Each fill hands over up to ROOT_MORSEL_ROWS roots of the current plane until
                    // the cursor is exhausted.
                    while (edgeRoots.fillRoots(predicateOrdinal, roots, false) > 0) {
                        LmdbNativeProbeDeadline.poll(++pollTick);
                        final int rootCount = roots.size();
                        // Counted for telemetry only.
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
            // Edges still buffered in the morsel are resolved here; without this flush the last
            // partial morsel would never be counted.
            if (linkage != null) {
                linkage.flush(targetTypes, counters);
            }
            // Publishes the local telemetry as a sequential run, so morsel and steal counters are
            // left alone.
            telemetry.commit(false, optimization);
            PLANE_MORSEL_RUNS.incrementAndGet();
            return emitPairCounters(counters);
        }
    }

    private List<BindingSet> tryParallelSidewaysTypeMorselAdjacencyScan(
            final LongHashSet acceptedPredicates, final long[] predicateCatalog,
            final long acceptedRoots, final boolean reverse,
            final LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
        // System property threshold with default 500000; a value of 0 or below disables the size
        // check.
        final long threshold = Long.getLong(
                "rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
        if (threshold > 0L && acceptedRoots < threshold) {
            return null;
        }
        final int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
        // Needs at least two configured threads; the actual grant is checked again after
        // reservation.
        if (desiredWorkers < 2) {
            return null;
        }
        // Morsels split the key domain of the type view on the side traversal starts from: object
        // types in reverse, subject types otherwise.
        final long knownTypePredicate =
                reverse ? objectTypePredicate : subjectTypePredicate;
        final OptionalLong typeRootCountOptional =
                source.adjacencyKeyDomainCardinality(knownTypePredicate, true);
        if (typeRootCountOptional.isEmpty()) {
            return null;
        }
        final long typeRootCount = typeRootCountOptional.getAsLong();
        // Ceiling division into morsels of ROOT_MORSEL_ROWS ordinals: 20000 type roots give (19999
        // / 8192) + 1 = 3 tasks. Fewer than 2 tasks makes the kernel decline, and the upper bound
        // keeps the int cast below exact.
        final long taskCountLong = typeRootCount == 0L ? 0L
                : ((typeRootCount - 1L) / ROOT_MORSEL_ROWS) + 1L;
        if (taskCountLong < 2L || taskCountLong > Integer.MAX_VALUE) {
            return null;
        }
        // Ordinals of accepted planes in catalog order; a null accepted set keeps all of them.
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
        // No accepted plane means nothing can be counted, so the result is definitively empty.
        if (acceptedCount == 0) {
            return List.of();
        }
        acceptedOrdinals = Arrays.copyOf(acceptedOrdinals, acceptedCount);
        try (LmdbNativeParallelPipelines.TaskReservation reservation =
                LmdbNativeParallelPipelines.tryReserveTasks(true, desiredWorkers)) {
            // The pool may grant fewer workers than asked, or none.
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
                final long fromOrdinal = (long) task * ROOT_MORSEL_ROWS;
                final long toOrdinal = Math.min(typeRootCount,
                        fromOrdinal + ROOT_MORSEL_ROWS);
                // Block assignment by task * workers / taskCount: with 3 tasks and 2 workers,
                // tasks 0 and 1 go to worker 0 and task 2 to worker 1.
                final int worker = (int) ((long) task * workers / taskCount);
                deques[worker].addLast(new TypeDomainMorsel(fromOrdinal, toOrdinal));
            }
            // One parallel source per worker; if fewer are opened, the opened ones are closed and
            // the kernel declines.
            final NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
            if (sources == null || sources.length < workers) {
                closeAll(sources);
                return null;
            }
            final AtomicReference<Throwable> workerFailure = new AtomicReference<>();
            // Captured on the calling thread so each worker inherits the same query deadline.
            final LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
            final List<Future<ParallelPlaneResult>> futures = new ArrayList<>(workers);
            Throwable primaryFailure = null;
            try {
                try {
                    for (int worker = 0; worker < workers; worker++) {
                        final int workerIndex = worker;
                        NativeLmdbQuerySource workerSource = sources[worker];
                        int[] workerAcceptedOrdinals = acceptedOrdinals;
                        // Captured per worker on the calling thread and activated inside the task.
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
                                // The first failure is published so other workers stop at their
                                // next check.
                                workerFailure.compareAndSet(null, workerError);
                                throw workerError;
                            }
                        }));
                    }
                } catch (RuntimeException | Error submissionFailure) {
                    // A rejected submission is rethrown, unless a worker had already published a
                    // failure, which then takes precedence with the submission error suppressed on
                    // it.
                    rethrowPublishedWorkerFailure(workerFailure, submissionFailure);
                }
                final PairCountMap counters = new PairCountMap();
                final PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
                // Every started worker must finish before futures are read or sources closed; a
                // published failure is rethrown here, so partial counts from stopped workers are
                // never merged.
                final Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
                if (failure != null) {
                    rethrowWorkerFailure(failure);
                }
                boolean supported = true;
                // Merges per-worker counts and telemetry; any unsupported worker voids the run and
                // the caller tries the next kernel.
                for (Future<ParallelPlaneResult> future : futures) {
                    try {
                        final ParallelPlaneResult result = future.get();
                        supported &= result.supported;
                        if (result.supported) {
                            counters.mergeFrom(result.counters);
                            telemetry.mergeFrom(result.telemetry);
                        }
                    } catch (InterruptedException problem) {
                        // Restores the interrupt flag before wrapping.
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
                // Recorded so the finally block attaches later problems to this one instead of
                // rethrowing them.
                primaryFailure = failure;
                workerFailure.compareAndSet(null, failure);
                throw failure;
            } finally {
                // Runs on success too: waits for any remaining workers before closing the
                // per-worker sources; a drain or close failure is thrown only when nothing else is
                // already propagating.
                final Throwable failure = drainAndCloseWorkers(futures, workerFailure, sources,
                        primaryFailure);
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
        // The sideways estimate needs the type root count of the traversal side; without it that
        // candidate's work is UNKNOWN.
        final OptionalLong typeRootCount = source.adjacencyKeyDomainCardinality(
                reverseLinkage ? objectTypePredicate : subjectTypePredicate, true);
        final LmdbNativeWork sidewaysWork = typeRootCount.isPresent()
                ? morselWork(sidewaysWorkRows(sidewaysRoots, typeRootCount.getAsLong(), pageAdmission))
                : LmdbNativeWork.UNKNOWN;
        final LmdbNativeWork pageWork = morselWork(pageWorkRows(pageAdmission));
        final List<BindingSet> selected;
        final String winner;
        // Each proposal wraps its kernel in a lambda, so a candidate's scan runs only if the
        // arbiter invokes it; the trailing empty lambdas do nothing.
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
        // The winning tag may be null when nothing was chosen; then neither counter moves.
        if ("typeMatrix(sidewaysTypeMorsels)".equals(winner)) {
            SIDEWAYS_ARBITER_WINS.incrementAndGet();
        } else if ("typeMatrix(pageMorsels)".equals(winner)) {
            PAGE_MORSEL_ARBITER_WINS.incrementAndGet();
        }
        // The arbitration is recorded whether or not a kernel produced a result.
        recordMorselArbitration(winner, sidewaysWork, pageWork, pageAdmission);
        return selected;
    }

    private void recordMorselArbitration(final String winner, final LmdbNativeWork sidewaysWork,
            final LmdbNativeWork pageWork, final ResourcePageAdmission pageAdmission) {
        // Skipped unless runtime telemetry is enabled on the expression.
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

    /**
     * Turns a row estimate into a ±25% interval: 1000 rows give 750..1250; NaN, infinite or
     * negative estimates are UNKNOWN.
     */
    private static LmdbNativeWork morselWork(final double workRows) {
        if (!Double.isFinite(workRows) || workRows < 0.0d) {
            return LmdbNativeWork.UNKNOWN;
        }
        return LmdbNativeWork.between(workRows * 0.75d, workRows * 1.25d);
    }

    /**
     * Work = type roots + traversal roots + eligible fibers scaled by the typed fraction + 8
     * probes per predicate per type morsel. Example: 2500 type roots, 10000 roots, 4 predicates
     * and 40000 fibers give fraction 0.25 and one morsel, so 2500 + 10000 + 10000 + 32 = 22532.
     */
    private static double sidewaysWorkRows(final long sidewaysRoots, final long typeRoots,
            final ResourcePageAdmission pageAdmission) {
        final double typedFraction = sidewaysRoots == 0L
                ? 0.0d
                : Math.min(1.0d, typeRoots / (double) sidewaysRoots);
        final double typeMorsels = Math.ceil(typeRoots / (double) ROOT_MORSEL_ROWS);
        final double predicateProbeWork =
                typeMorsels * pageAdmission.eligiblePredicates.size * 8.0d;
        return (double) typeRoots + sidewaysRoots + pageAdmission.eligibleFibers * typedFraction
                + predicateProbeWork;
    }

    /**
     * Counts only what header rejection leaves: roots weigh 2, fibers 1, pages 9. Example: 800
     * retained roots, 4000 retained fibers and 40 retained pages give 1600 + 4000 + 360 = 5960.
     */
    private static double pageWorkRows(final ResourcePageAdmission pageAdmission) {
        final long retainedRoots = pageAdmission.eligibleRootRows - pageAdmission.rejectableRootRows;
        final long retainedFibers = pageAdmission.eligibleFibers - pageAdmission.rejectableFibers;
        final long retainedPages = pageAdmission.eligiblePages - pageAdmission.rejectablePages;
        return retainedRoots * 2.0d + retainedFibers + retainedPages * 9.0d;
    }

	/**
	 * Page statistics of one plane's outgoing adjacency for linkage admission; mayContainResource
	 * starts false and is set as soon as a page may hold a resource neighbor.
	 */
	private static final class ResourcePlanePages {
		private boolean mayContainResource;
		private boolean complete = true;
		private long pages;
		private long rejectablePages;
		private long rootRows;
		private long rejectableRootRows;
		private long fibers;
		private long rejectableFibers;

		/**
		 * Used when the view or its page cursor is missing: the plane stays eligible, and its
		 * incomplete flag later disables arbitration.
		 */
		private static ResourcePlanePages incomplete() {
			ResourcePlanePages result = new ResourcePlanePages();
			result.mayContainResource = true;
			result.complete = false;
			return result;
		}

		/**
		 * Negative page, key or quad counts mark the statistics as incomplete.
		 */
		private static ResourcePlanePages forAdjacency(NativeLmdbQuerySource.NativeAdjacency adjacency) {
			ResourcePlanePages result = new ResourcePlanePages();
			result.pages = adjacency.pageCount();
			result.rootRows = adjacency.keyCount();
			result.fibers = adjacency.quadCount();
			if (result.pages < 0L || result.rootRows < 0L || result.fibers < 0L) {
				result.complete = false;
			}
			return result;
		}
	}

	/**
	 * Keeps each candidate plane whose outgoing pages may contain a resource neighbor and sums
	 * page statistics over the kept ones; a null candidate set means every catalog predicate.
	 */
	private static ResourcePageAdmission resourceNeighborPredicates(NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet candidates, long[] allPredicates, LmdbAdjacencyOptimizationTelemetry telemetry)
			throws IOException {
		LongHashSet eligible = new LongHashSet(Math.max(4, allPredicates.length));
		ResourcePageAdmission result = new ResourcePageAdmission(eligible);
		if (telemetry != null) {
			telemetry.trackPageHeaderFastPaths();
		}
		int pollTick = 0;
		for (long predicate : allPredicates) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (candidates != null && !candidates.contains(predicate)) {
				continue;
			}
			if (telemetry != null) {
				telemetry.planeVisited();
			}
			// Pruned planes contribute their rejectable pages to telemetry but nothing to the
			// admission totals.
			ResourcePlanePages objectPages = inspectResourceNeighborPages(probe, predicate, true, telemetry);
			if (!objectPages.mayContainResource) {
				NON_RESOURCE_PLANES_PRUNED.incrementAndGet();
				if (telemetry != null) {
					telemetry.headerRejectedPages(objectPages.rejectablePages);
				}
				continue;
			}
			result.eligiblePredicates.add(predicate);
			// completePageStatistics turns false as soon as one kept plane has incomplete
			// statistics.
			result.addEligible(objectPages);
		}
		return result;
	}

	/**
	 * Stops at the first page that may hold a resource neighbor; pages before it with a uniform
	 * non-resource neighbor kind are counted as rejectable. If every non-empty page is rejectable,
	 * mayContainResource stays false and the plane is pruned.
	 */
	private static ResourcePlanePages inspectResourceNeighborPages(NativeLmdbQuerySource.NativeProbe probe,
			long predicate, boolean outgoing, LmdbAdjacencyOptimizationTelemetry telemetry) throws IOException {
		try (NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(predicate, outgoing)) {
			if (adjacency == null) {
				return ResourcePlanePages.incomplete();
			}
			ResourcePlanePages result = ResourcePlanePages.forAdjacency(adjacency);
			try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages = adjacency.openPageCursor()) {
				// Incomplete counts are returned as incomplete() without walking any page.
				if (pages == null || !result.complete) {
					return ResourcePlanePages.incomplete();
				}
				int pollTick = 0;
				while (pages.advance()) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					if (telemetry != null) {
						telemetry.pageVisited();
					}
					// Empty pages say nothing about neighbor kinds and are neither rejected nor
					// admitting.
					if (pages.fiberCount() == 0) {
						continue;
					}
					boolean homogeneous = pages.uniformNeighborTermKind();
					if (telemetry != null) {
						telemetry.neighborKindHeader(homogeneous);
					}
					// A page with mixed kinds may contain a resource, so the plane is admitted
					// without reading further pages.
					if (!homogeneous) {
						result.mayContainResource = true;
						return result;
					}
					// With a uniform kind header, the first neighbor's kind stands for the whole
					// page.
					int kind = pageRepresentativeNeighborKind(pages);
					if (telemetry != null) {
						telemetry.neighborIdsDecoded(1L);
					}
					if (resourceTermKind(kind)) {
						result.mayContainResource = true;
						return result;
					}
					result.rejectablePages++;
					result.rejectableRootRows = Math.addExact(result.rejectableRootRows, pages.rowCount());
					result.rejectableFibers = Math.addExact(result.rejectableFibers, pages.fiberCount());
				}
				return result;
			}
		}
	}

	/**
	 * Worker body of the sideways kernel: claims type-domain morsels, loads each into a
	 * TypeDomainWindow, then joins every accepted plane's edge keys in the matching key range
	 * against the window's subjects. In reverse mode the known side is the object type view and
	 * edges are read incoming.
	 */
	private ParallelPlaneResult scanSidewaysTypeMorsels(NativeLmdbQuerySource ownerSource,
			int ownerIndex, ConcurrentLinkedDeque<TypeDomainMorsel>[] ownerMorsels,
			long[] plannerPredicates, int[] accepted, boolean reverse,
			AtomicReference<Throwable> firstFailure) throws IOException {
		PairCountMap result = new PairCountMap();
		PlaneMorselTelemetry morselTelemetry = new PlaneMorselTelemetry();
		NativeLmdbQuerySource.NativeAdjacency[] usageEdges = new NativeLmdbQuerySource.NativeAdjacency[plannerPredicates.length];
		// All views come from this worker's own source and probe, so no cursor is used by two
		// threads.
		try (NativeLmdbQuerySource.NativeProbe probe = ownerSource.newProbe();
				NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(
						reverse ? this.objectTypePredicate : this.subjectTypePredicate, true);
				NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode()
						? probe.adjacency(reverse ? this.subjectTypePredicate : this.objectTypePredicate, true)
						: null;
				LinkageMorsel compactLinkage = linkageMode()
						? LinkageMorsel.acquire(morselTelemetry, reverse) : null) {
			// Key enumeration is required because morsels address the type view and the edge views
			// by key ordinal.
			if (sourceTypes == null || !sourceTypes.runsNeighborOrdered()
					|| !sourceTypes.supportsKeyEnumeration() || linkageMode()
					&& (targetTypes == null || !targetTypes.runsNeighborOrdered())) {
				return new ParallelPlaneResult(result, morselTelemetry, false);
			}
			int pollTick = 0;
			for (int planeOrdinal : accepted) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				// Returns early with supported true; the caller rethrows the published failure
				// before it merges any result.
				if (peerStopped(firstFailure, pollTick)) {
					return new ParallelPlaneResult(result, morselTelemetry, true);
				}
				// Each accepted plane's edge view is opened once per worker and reused for every
				// morsel; the finally block closes them.
				usageEdges[planeOrdinal] = probe.adjacency(plannerPredicates[planeOrdinal], !reverse);
				if (usageEdges[planeOrdinal] == null || !usageEdges[planeOrdinal].runsNeighborOrdered()
						|| !usageEdges[planeOrdinal].supportsKeyEnumeration()) {
					return new ParallelPlaneResult(result, morselTelemetry, false);
				}
			}
			TypeDomainWindow typeWindow = new TypeDomainWindow();
			TypeScratch typeScratch = new TypeScratch();
			// Usage mode counts into dense per-plane arrays; linkage mode buffers edges in the
			// LinkageMorsel instead.
			UsageAccumulator compactUsage = linkageMode() ? null : new UsageAccumulator(plannerPredicates);
			NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers = linkageMode()
					? new NativeLmdbQuerySource.NativeAdjacency.FiberBatch(BATCH_ROWS) : null;
			while (firstFailure.get() == null) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				// Own work is taken from the tail; idle workers steal from the heads of the other deques.
				TypeDomainMorsel morsel = ownerMorsels[ownerIndex].pollLast();
				if (morsel == null) {
					morsel = stealTypeDomainMorsel(ownerIndex, ownerMorsels);
					if (morsel == null) {
						break;
					}
					morselTelemetry.steals++;
				}
				// An interrupted worker throws, and the task's catch publishes that failure to its
				// peers.
				if (Thread.currentThread().isInterrupted()) {
					throw new QueryEvaluationException("parallel sideways type-domain worker interrupted");
				}
				try (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = sourceTypes
						.openKeyRunCursor(morsel.fromOrdinal, morsel.toOrdinal)) {
					if (cursor == null) {
						return new ParallelPlaneResult(result, morselTelemetry, false);
					}
					// The window holds the morsel's subjects in ascending key order with their
					// collapsed types.
					typeWindow.read(cursor, typeScratch, morselTelemetry);
				}
				// Assigns dense type ordinals to this window's type values before any plane row is
				// requested, so each plane row is sized to cover them.
				if (compactUsage != null) {
					compactUsage.bindTypes(typeWindow);
				}
				morselTelemetry.sidewaysTypeMorsels++;
				morselTelemetry.sidewaysSubjects += typeWindow.size;
				long firstSubject = typeWindow.subjectIds[0];
				// The key at the next morsel's first ordinal bounds this morsel's edge range; the
				// last morsel runs to the end of each edge view. Example: morsel [8192, 16384)
				// takes edge keys from its first subject up to, not including, the key at type
				// ordinal 16384.
				boolean bounded = morsel.toOrdinal < sourceTypes.keyCount();
				long upperSubject = bounded ? sourceTypes.keyAt(morsel.toOrdinal) : 0L;
				for (int ordinal : accepted) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					if (peerStopped(firstFailure, pollTick)) {
						return new ParallelPlaneResult(result, morselTelemetry, true);
					}
					NativeLmdbQuerySource.NativeAdjacency edge = usageEdges[ordinal];
					long from = edge.lowerBoundKeyOrdinal(firstSubject);
					long to = bounded ? edge.lowerBoundKeyOrdinal(upperSubject) : edge.keyCount();
					try (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = edge.openKeyRunCursor(from, to)) {
						if (cursor == null) {
							return new ParallelPlaneResult(result, morselTelemetry, false);
						}
						accumulateSidewaysPlane(typeWindow, cursor, ordinal, targetTypes, fibers,
								compactLinkage, compactUsage, result, morselTelemetry, firstFailure);
					}
				}
				morselTelemetry.morsels++;
			}
			// After a peer failure nothing is flushed or emitted; the caller rethrows that
			// failure.
			if (firstFailure.get() != null) {
				return new ParallelPlaneResult(result, morselTelemetry, true);
			}
			if (compactLinkage != null) {
				compactLinkage.flush(targetTypes, result);
			}
			if (compactUsage != null) {
				compactUsage.emit(result);
			}
			return new ParallelPlaneResult(result, morselTelemetry, true);
		} finally {
			for (NativeLmdbQuerySource.NativeAdjacency usageEdge : usageEdges) {
				closeAdjacency(usageEdge);
			}
		}
	}

	/**
	 * Merge-joins ascending edge keys against ascending window subjects with a forward-only
	 * pointer; matched subjects with one type copy their whole run as direct edges, others go
	 * fiber batch by fiber batch.
	 */
	private void accumulateSidewaysPlane(TypeDomainWindow subjectTypes,
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edge, int planeOrdinal,
			NativeLmdbQuerySource.NativeAdjacency objectTypes,
			NativeLmdbQuerySource.NativeAdjacency.FiberBatch fiberScratch, LinkageMorsel compactLinkage,
			UsageAccumulator compactUsage, PairCountMap result,
			PlaneMorselTelemetry morselTelemetry,
			AtomicReference<Throwable> firstFailure) {
		if (compactUsage != null) {
			accumulateSidewaysUsagePlane(subjectTypes, edge, planeOrdinal, compactUsage,
					morselTelemetry, firstFailure);
			return;
		}
		int typeSubject = 0;
		int pollTick = 0;
		while (edge.advance()) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (peerStopped(firstFailure, pollTick)) {
				return;
			}
			morselTelemetry.sidewaysEdgeProbes++;
			morselTelemetry.predicateRoots++;
			long edgeSubject = edge.key();
			// The search runs only when the pointer does not already sit on this subject, which
			// keeps consecutive matches constant time.
			if (typeSubject >= subjectTypes.size || subjectTypes.subjectIds[typeSubject] != edgeSubject) {
				typeSubject = subjectTypes.lowerBoundSubject(edgeSubject, typeSubject);
			}
			// Edge subjects without a type in this window are skipped.
			if (typeSubject == subjectTypes.size || subjectTypes.subjectIds[typeSubject] != edgeSubject) {
				continue;
			}
			morselTelemetry.sidewaysEdgeMatches++;
			// The pointer moves past the matched subject before the next edge key is compared.
			int workingTypeSubject = typeSubject++;
			long runSize = edge.runSize();
			int typeOffset = subjectTypes.typeOffsets[workingTypeSubject];
			// compactLinkage is non-null here because compactUsage is null only in linkage mode.
			if (subjectTypes.typeLengths[workingTypeSubject] == 1) {
				compactLinkage.appendSingleTypedRun(subjectTypes.typeValues[typeOffset],
						subjectTypes.typeMultiplicities[typeOffset], edge, runSize, objectTypes,
						result, firstFailure);
				continue;
			}
			// Subjects with several types are expanded fiber batch by fiber batch until the run is consumed.
			do {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(firstFailure, pollTick)) {
					return;
				}
				int filled = edge.fillFibers(fiberScratch, false);
				if (filled == 0) {
					break;
				}
				compactLinkage.appendTypedFibers(subjectTypes, workingTypeSubject, fiberScratch, filled,
						objectTypes, result, firstFailure);
			} while (fiberScratch.nextRunOffset() < runSize);
		}
	}

	/**
	 * Usage variant: reads edge roots with their counts in batches of up to ROOT_MORSEL_ROWS and
	 * adds, per matched subject, each type multiplicity times the edge count into this plane's
	 * row.
	 */
	private void accumulateSidewaysUsagePlane(TypeDomainWindow subjectTypes,
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edge, int planeOrdinal,
			UsageAccumulator usage, PlaneMorselTelemetry morselTelemetry,
			AtomicReference<Throwable> firstFailure) {
		int typeSubject = 0;
		// Fetched once per plane; bindTypes already ran for this window, so the row is long enough
		// for every ordinal it uses.
		long[] delta = usage.plane(planeOrdinal);
		int rows;
		int pollTick = 0;
		while ((rows = edge.fillRootCounts(usage.rootIds, 0, usage.rootMultiplicities, 0,
				usage.rootIds.length)) != 0) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (peerStopped(firstFailure, pollTick)) {
				return;
			}
			morselTelemetry.sidewaysRootCountBatches++;
			morselTelemetry.sidewaysEdgeProbes += rows;
			morselTelemetry.predicateRoots += rows;
			for (int edgeSubjectIndex = 0; edgeSubjectIndex < rows; edgeSubjectIndex++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(firstFailure, pollTick)) {
					return;
				}
				// Once the window is exhausted no later edge subject can match, so the plane is
				// done for this morsel.
				if (typeSubject >= subjectTypes.size) {
					return;
				}
				long edgeSubject = usage.rootIds[edgeSubjectIndex];
				if (subjectTypes.subjectIds[typeSubject] != edgeSubject) {
					typeSubject = subjectTypes.lowerBoundSubject(edgeSubject, typeSubject);
				}
				if (typeSubject == subjectTypes.size || subjectTypes.subjectIds[typeSubject] != edgeSubject) {
					continue;
				}
				morselTelemetry.sidewaysEdgeMatches++;
				int workingTypeSubject = typeSubject++;
				accumulateSidewaysUsage(subjectTypes, workingTypeSubject,
						usage.rootMultiplicities[edgeSubjectIndex], delta, firstFailure);
			}
		}
	}

	/**
	 * Example: a subject whose type has multiplicity 2 and which has 3 edges in this plane adds 6
	 * at that type's ordinal in delta; multiplyExact and addExact throw on overflow.
	 */
	private static void accumulateSidewaysUsage(TypeDomainWindow subjectTypes, int typeSubject,
			long edgeMultiplicity, long[] delta, AtomicReference<Throwable> firstFailure) {
		for (int index = subjectTypes.typeOffsets[typeSubject],
				end = index + subjectTypes.typeLengths[typeSubject]; index < end; index++) {
			LmdbNativeProbeDeadline.poll(index - subjectTypes.typeOffsets[typeSubject] + 1);
			if (peerStopped(firstFailure, index - subjectTypes.typeOffsets[typeSubject] + 1)) {
				return;
			}
			long product = Math.multiplyExact(subjectTypes.typeMultiplicities[index], edgeMultiplicity);
			int typeOrdinal = subjectTypes.typeResultOrdinals[index];
			delta[typeOrdinal] = Math.addExact(delta[typeOrdinal], product);
		}
	}

	/**
	 * Probes other deques in ring order starting after the owner and takes the oldest morsel; with
	 * 4 workers, worker 2 looks at 3, 0, then 1. Owners take from the tail, so thieves and owners
	 * work from opposite ends.
	 */
	private static TypeDomainMorsel stealTypeDomainMorsel(int ownerIndex,
			ConcurrentLinkedDeque<TypeDomainMorsel>[] ownerMorsels) {
		for (int probe = 1; probe < ownerMorsels.length; probe++) {
			TypeDomainMorsel candidate = ownerMorsels[(ownerIndex + probe) % ownerMorsels.length]
					.pollFirst();
			if (candidate != null) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * A half-open range [fromOrdinal, toOrdinal) of root ordinals inside one predicate plane.
	 */
	private record PlaneMorsel(int predicateOrdinal, long predicate, long fromOrdinal, long toOrdinal) {
	}

	/**
	 * Pages [fromPage, toPage) of one plane; firstRoot is the first row id of the first page, used
	 * only to order tasks.
	 */
	private record PageMorsel(int predicateOrdinal, long fromPage, long toPage, long firstRoot) {
	}


	/** Number of plane roots grouped into one plane morsel. */
	private static final long PLANE_MORSEL_ROOTS = 8192;

	/**
	 * Builds page morsels from every eligible plane's page cursor, deals them in contiguous
	 * blocks, and runs scanPageMorsels on each worker; it declines on the same conditions as the
	 * other parallel kernels.
	 */
	private List<BindingSet> tryParallelPageMorselAdjacencyScan(NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet acceptedPredicates, long[] predicateCatalog, long acceptedRoots,
			LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0 && acceptedRoots < threshold) {
			return null;
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}

		ArrayList<PageMorsel> tasks = new ArrayList<>();
		int pollTick = 0;
		for (int predicateOrdinal = 0; predicateOrdinal < predicateCatalog.length; predicateOrdinal++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			long predicate = predicateCatalog[predicateOrdinal];
			if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
				continue;
			}
			try (NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(predicate, true)) {
				if (adjacency == null || adjacency.pageCount() < 0) {
					return null;
				}
				try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages = adjacency.openPageCursor()) {
					if (pages == null) {
						return null;
					}
					long fromPage = 0;
					long page = 0;
					long firstRoot = 0;
					while (pages.advance()) {
						LmdbNativeProbeDeadline.poll(++pollTick);
						// A new morsel starts every PAGE_MORSEL_PAGES pages and is emitted when it
						// fills.
						if (page % PAGE_MORSEL_PAGES == 0) {
							fromPage = page;
							firstRoot = pages.firstRow();
						}
						page++;
						if (page - fromPage == PAGE_MORSEL_PAGES) {
							tasks.add(new PageMorsel(predicateOrdinal, fromPage, page, firstRoot));
						}
					}
					// Emits a trailing partial morsel; a plane whose page count is a multiple of 8
					// has none, since its last morsel was already emitted.
					if (page > fromPage && page - fromPage < PAGE_MORSEL_PAGES) {
						tasks.add(new PageMorsel(predicateOrdinal, fromPage, page, firstRoot));
					}
				}
			}
		}
		// Unsigned order of first root puts morsels of different planes that start at nearby
		// subjects next to each other, so the block assignment below tends to give them to the
		// same worker and its source-type cache.
		tasks.sort((left, right) -> Long.compareUnsigned(left.firstRoot, right.firstRoot));

		try (LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.tryReserveTasks(true, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			@SuppressWarnings("unchecked")
			ConcurrentLinkedDeque<PageMorsel>[] deques = new ConcurrentLinkedDeque[workers];
			for (int worker = 0; worker < workers; worker++) {
				deques[worker] = new ConcurrentLinkedDeque<>();
			}
			int taskCount = tasks.size();
			for (int task = 0; task < taskCount; task++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				// Same block formula as the sideways kernel; with zero tasks the loop is empty and
				// the check below declines.
				int worker = (int) (((long) task) * workers / taskCount);
				deques[worker].addLast(tasks.get(task));
			}
			if (taskCount < 2) {
				return null;
			}

			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
			List<Future<ParallelPlaneResult>> futures = new ArrayList<>(workers);
			Throwable primaryFailure = null;
			try {
				try {
					for (int worker = 0; worker < workers; worker++) {
						int workerIndex = worker;
						NativeLmdbQuerySource workerSource = sources[worker];
						NativeExecutionContext.WorkerContext replayContext =
								NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							try (QueryExecutionContext.Activation replayScope = replayContext.activate();
									LmdbNativeProbeDeadline.Scope ignored =
											LmdbNativeProbeDeadline.inherit(probeParent)) {
								return scanPageMorsels(workerSource, workerIndex, deques, predicateCatalog,
										workerFailure);
							} catch (IOException | RuntimeException | Error failure) {
								workerFailure.compareAndSet(null, failure);
								throw failure;
							}
						}));
					}
				} catch (RuntimeException | Error submissionFailure) {
					rethrowPublishedWorkerFailure(workerFailure, submissionFailure);
				}
				PairCountMap counters = new PairCountMap();
				PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				boolean supported = true;
				for (Future<ParallelPlaneResult> future : futures) {
					try {
						ParallelPlaneResult result = future.get();
						supported &= result.supported;
						if (result.supported) {
							counters.mergeFrom(result.counters);
							telemetry.mergeFrom(result.telemetry);
						}
					} catch (InterruptedException problem) {
						Thread.currentThread().interrupt();
						throw new QueryEvaluationException(problem);
					} catch (ExecutionException problem) {
						rethrowWorkerFailure(problem.getCause() == null ? problem : problem.getCause());
					}
				}
				if (!supported) {
					return null;
				}
				telemetry.commit(true, optimization);
				PARALLEL_RUNS.incrementAndGet();
				PLANE_MORSEL_RUNS.incrementAndGet();
				return emitPairCounters(counters);
			} catch (IOException | RuntimeException | Error failure) {
				primaryFailure = failure;
				workerFailure.compareAndSet(null, failure);
				throw failure;
			} finally {
				Throwable failure = drainAndCloseWorkers(futures, workerFailure, sources, primaryFailure);
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}
	}

	/**
	 * Worker body of the page kernel: for each claimed page morsel it reads rows page by page,
	 * rejects linkage pages by their neighbor-kind header, batch-resolves source types for the
	 * page's roots and accumulates them.
	 */
	private ParallelPlaneResult scanPageMorsels(NativeLmdbQuerySource workerSource, int workerIndex,
			ConcurrentLinkedDeque<PageMorsel>[] deques, long[] predicateCatalog,
			AtomicReference<Throwable> workerFailure) throws IOException {
		PairCountMap counters = new PairCountMap();
		PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
		try (NativeLmdbQuerySource.NativeProbe probe = workerSource.newProbe();
				NativeLmdbQuerySource.NativeAdjacency sourceTypes =
						probe.adjacency(subjectTypePredicate, true);
				NativeLmdbQuerySource.NativeAdjacency targetTypes =
						this.linkageMode() ? probe.adjacency(objectTypePredicate, true) : null;
				LinkageMorsel linkage = this.linkageMode() ? LinkageMorsel.acquire(telemetry, false) : null) {
			if (sourceTypes == null || (this.linkageMode() && targetTypes == null)
					|| !sourceTypes.runsNeighborOrdered()
					|| (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
				return new ParallelPlaneResult(counters, telemetry, false);
			}
			// Sized for the page-row limit checked below; a page with more rows throws instead of
			// overrunning these arrays.
			long[] rootIds = new long[1024];
			long[] rootMultiplicities = new long[1024];
			long[] sourceTypeHandles = new long[1024];
			// Scratch for copying page row fibers into the linkage morsel; ids and
			// multiplicities stay index-aligned.
			long[] pageFiberIds = this.linkageMode() ? new long[FIBER_MORSEL_ROWS] : null;
			long[] pageFiberMultiplicities = this.linkageMode() ? new long[FIBER_MORSEL_ROWS] : null;
			TypeScratch sourceTypeScratch = new TypeScratch();
			// Worker-local cache of one- and two-type roots, reused across all of this worker's
			// pages.
			SourceTypeCache sourceTypeCache = new SourceTypeCache();
			int pollTick = 0;
			while (workerFailure.get() == null) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				PageMorsel morsel = deques[workerIndex].pollLast();
				if (morsel == null) {
					morsel = stealPageTask(workerIndex, deques);
					if (morsel == null) {
						break;
					}
					telemetry.steals++;
				}
				// Same interrupt handling as the sideways worker.
				if (Thread.currentThread().isInterrupted()) {
					throw new QueryEvaluationException("parallel adjacency page-morsel worker interrupted");
				}
				long predicate = predicateCatalog[morsel.predicateOrdinal];
				try (NativeLmdbQuerySource.NativeAdjacency edges = probe.adjacency(predicate, true)) {
					if (edges == null || !edges.runsNeighborOrdered()) {
						return new ParallelPlaneResult(counters, telemetry, false);
					}
					try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages =
							edges.openPageCursor(morsel.fromPage, morsel.toPage)) {
						if (pages == null) {
							return new ParallelPlaneResult(counters, telemetry, false);
						}
						while (pages.advance()) {
							LmdbNativeProbeDeadline.poll(++pollTick);
							if (peerStopped(workerFailure, pollTick)) {
								return new ParallelPlaneResult(counters, telemetry, true);
							}
							// Only linkage mode filters pages, since usage counts do not depend on
							// neighbor kinds.
							if (this.linkageMode()) {
								boolean uniformNeighborKind = pages.uniformNeighborTermKind();
								telemetry.neighborKindHeaderChecks++;
								if (uniformNeighborKind) {
									telemetry.neighborKindHeaderHits++;
									int representativeKind = pageRepresentativeNeighborKind(pages);
									telemetry.headerNeighborIdsDecoded++;
									// A uniform non-resource page contributes no linkage edges and
									// is skipped whole, still counted as a morsel.
									if (!resourceTermKind(representativeKind)) {
										telemetry.headerRejectedPages++;
										telemetry.morsels++;
										continue;
									}
								}
							}
							int rootCount = pages.rowCount();
							if (rootCount > rootIds.length) {
								throw new IllegalStateException("CSF page exceeds the root-morsel contract");
							}
							for (int root = 0; root < rootCount; root++) {
								LmdbNativeProbeDeadline.poll(++pollTick);
								rootIds[root] = pages.rowAt(root);
								rootMultiplicities[root] = pages.rowQuadCount(root);
							}
							// One batched lookup yields a type-run handle per root, consumed by
							// accumulatePageMorsel.
							sourceTypes.findBatch(rootIds, 0, rootCount, sourceTypeHandles, 0);
							telemetry.sourceTypeBatchLookups++;
							telemetry.predicateRoots += rootCount;
							accumulatePageMorsel(sourceTypes, targetTypes, pages, predicate, rootCount,
									rootIds, rootMultiplicities, sourceTypeHandles, sourceTypeScratch,
									sourceTypeCache, linkage, counters, telemetry, pageFiberIds,
									pageFiberMultiplicities, workerFailure);
							telemetry.morsels++;
						}
					}
				}
			}
			if (linkage != null) {
				// Flushes the edges still buffered for this worker.
				linkage.flush(targetTypes, counters, workerFailure);
			}
		}
		return new ParallelPlaneResult(counters, telemetry, true);
	}

	/**
	 * Returns the term kind of the first neighbor of the first row that has fibers; it throws when
	 * no row has one.
	 */
	private static int pageRepresentativeNeighborKind(
			NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page) {
		int pollTick = 0;
		for (int row = 0; row < page.rowCount(); row++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (page.rowFiberCount(row) > 0) {
				return ValueIds.termKind(page.neighborAt(row, 0));
			}
		}
		throw new IllegalStateException("non-empty adjacency page has no representative neighbor");
	}

	/**
	 * Accumulates the type-pair counters for the roots of one adjacency page.
	 */
	private void accumulatePageMorsel(
			NativeLmdbQuerySource.NativeAdjacency sourceTypes,
			NativeLmdbQuerySource.NativeAdjacency targetTypes,
			NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page,
			long predicate,
			int rootCount,
			long[] rootIds,
			long[] rootMultiplicities,
			long[] sourceTypeHandles,
			TypeScratch sourceTypeScratch,
			SourceTypeCache sourceTypeCache,
			LinkageMorsel linkage,
			PairCountMap counters,
			PlaneMorselTelemetry telemetry,
			long[] pageFiberIds,
			long[] pageFiberMultiplicities,
			AtomicReference<Throwable> workerFailure) {
		int pollTick = 0;
		for (int root = 0; root < rootCount; root++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long sourceTypeHandle = sourceTypeHandles[root];
			// Handle -1 means the root has no types and is skipped; any other non-positive handle
			// means the view refused a root it should hold, which is an error.
			if (sourceTypeHandle == -1L) {
				continue;
			}
			if (sourceTypeHandle <= 0) {
				throw new IllegalStateException("complete outgoing type view declined page root");
			}
			// A cache hit fills the scratch directly; on a miss the run is decoded and then cached
			// if it has one or two types.
			if (!sourceTypeCache.read(rootIds[root], sourceTypeScratch, telemetry)) {
				sourceTypeScratch.read(sourceTypes, sourceTypeHandle, sourceTypes.size(sourceTypeHandle),
						telemetry);
				sourceTypeCache.put(rootIds[root], sourceTypeScratch);
			}
			if (this.linkageMode()) {
				// Copies the row's fibers in chunks that fit the morsel: with an empty morsel and
				// 70000 resource fibers, the first pass copies 65536, the next finds the morsel
				// full, flushes, re-adds the source and copies 4464, and a third copies 0 and
				// removes the empty source it just added.
				int fiber = 0;
				while (true) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					if (!linkage.canStartSource()) {
						linkage.flush(targetTypes, counters, workerFailure);
					}
					int sourceOrdinal = linkage.appendSource(sourceTypeScratch);
					int available = linkage.remainingFiberCapacity();
					int copied = page.copyRowFibers(root, fiber, available, pageFiberIds, 0,
							pageFiberMultiplicities, 0);
					if (copied == 0) {
						linkage.removeLastSourceIfEmpty(sourceOrdinal);
						break;
					}
					linkage.appendFibers(sourceOrdinal, pageFiberIds, pageFiberMultiplicities, copied,
							workerFailure);
					fiber += copied;
				}
				continue;
			}
			// Usage mode adds each type multiplicity times the root's quad count in this plane.
			accumulatePlaneUsage(sourceTypeScratch, predicate, rootMultiplicities[root], counters,
					workerFailure);
		}
	}

	private static PageMorsel stealPageTask(int workerIndex,
			ConcurrentLinkedDeque<PageMorsel>[] deques) {
		for (int offset = 1; offset < deques.length; offset++) {
			PageMorsel morsel = deques[(workerIndex + offset) % deques.length].pollFirst();
			if (morsel != null) {
				return morsel;
			}
		}
		return null;
	}

	/**
	 * Splits each eligible plane's roots into ranges of PLANE_MORSEL_ROOTS and deals them to the
	 * worker deques before running scanPlaneMorsels.
	 */
	private List<BindingSet> tryParallelPlaneMorselAdjacencyScan(
			LongHashSet acceptedPredicates,
			long[] predicateCatalog, long[] planeRootCounts, long acceptedRoots,
			LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0 && acceptedRoots < threshold) {
			return null;
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		try (LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.tryReserveTasks(true, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			@SuppressWarnings("unchecked")
			ConcurrentLinkedDeque<PlaneMorsel>[] deques =
					new ConcurrentLinkedDeque[workers];
			for (int worker = 0; worker < workers; worker++) {
				deques[worker] = new ConcurrentLinkedDeque<>();
			}
			long morselCount = 0;
			int pollTick = 0;
			for (int predicateOrdinal = 0; predicateOrdinal < predicateCatalog.length;
					predicateOrdinal++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				long predicate = predicateCatalog[predicateOrdinal];
				if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
					continue;
				}
				long rootCount = planeRootCounts[predicateOrdinal];
				// A plane with 20000 roots yields [0, 8192), [8192, 16384) and [16384, 20000).
				for (long from = 0; from < rootCount; from += PLANE_MORSEL_ROOTS) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					long to = Math.min(rootCount, from + PLANE_MORSEL_ROOTS);
					// Round-robin by global morsel number, unlike the block assignment of the
					// other parallel kernels.
					deques[(int) (morselCount % workers)].addLast(
							new PlaneMorsel(predicateOrdinal, predicate, from, to));
					morselCount++;
				}
			}
			if (morselCount < 2) {
				return null;
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
			List<Future<ParallelPlaneResult>> futures = new ArrayList<>(workers);
			Throwable primaryFailure = null;
			try {
				try {
					for (int worker = 0; worker < workers; worker++) {
						int workerIndex = worker;
						NativeLmdbQuerySource workerSource = sources[worker];
						NativeExecutionContext.WorkerContext replayContext =
								NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							try (QueryExecutionContext.Activation replayScope = replayContext.activate();
									LmdbNativeProbeDeadline.Scope ignored =
											LmdbNativeProbeDeadline.inherit(probeParent)) {
								return scanPlaneMorsels(workerSource, workerIndex, deques,
										workerFailure);
							} catch (IOException | RuntimeException | Error failure) {
								workerFailure.compareAndSet(null, failure);
								throw failure;
							}
						}));
					}
				} catch (RuntimeException | Error submissionFailure) {
					rethrowPublishedWorkerFailure(workerFailure, submissionFailure);
				}
				PairCountMap counters = new PairCountMap();
				PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				boolean supported = true;
				for (Future<ParallelPlaneResult> future : futures) {
					try {
						ParallelPlaneResult result = future.get();
						supported &= result.supported;
						if (result.supported) {
							counters.mergeFrom(result.counters);
							telemetry.mergeFrom(result.telemetry);
						}
					} catch (InterruptedException problem) {
						Thread.currentThread().interrupt();
						throw new QueryEvaluationException(problem);
					} catch (ExecutionException problem) {
						rethrowWorkerFailure(problem.getCause() == null ? problem : problem.getCause());
					}
				}
				if (!supported) {
					return null;
				}
				telemetry.commit(true, optimization);
				PARALLEL_RUNS.incrementAndGet();
				PLANE_MORSEL_RUNS.incrementAndGet();
				return emitPairCounters(counters);
			} catch (IOException | RuntimeException | Error failure) {
				primaryFailure = failure;
				workerFailure.compareAndSet(null, failure);
				throw failure;
			} finally {
				Throwable failure = drainAndCloseWorkers(futures, workerFailure, sources, primaryFailure);
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}
	}

    /**
     * Worker body of the plane kernel: opens its own type views, then for each claimed morsel
     * opens the plane's edge view over the morsel's root range and accumulates root batches by
     * borrowing or decoding types.
     */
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
            // Computed before the null checks below, so it guards against null views itself.
            boolean borrowedTypeSlices = sourceTypes != null && sourceTypes.supportsBorrowedNeighbors()
                    && (!linkageMode() || (targetTypes != null && targetTypes.supportsBorrowedNeighbors()));
            try (NativeLmdbQuerySource.NativeAdjacency adjacency = sourceTypes;
                    NativeLmdbQuerySource.NativeAdjacency ignored = targetTypes;
                    LinkageMorsel linkage = linkageMode() && !borrowedTypeSlices
                            ? LinkageMorsel.acquire(telemetry, false)
                            : null) {
                if (sourceTypes == null || linkageMode() && targetTypes == null
                        || !sourceTypes.runsNeighborOrdered()
                        || (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
                    return new ParallelPlaneResult(counters, telemetry, false);
                }
                NativeLmdbQuerySource.NativeAdjacency.RootBatch roots =
                        new NativeLmdbQuerySource.NativeAdjacency.RootBatch(ROOT_MORSEL_ROWS);
                NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers = linkageMode()
                        ? new NativeLmdbQuerySource.NativeAdjacency.FiberBatch(BATCH_ROWS)
                        : null;
                NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypeSlice = borrowedTypeSlices
                        ? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice()
                        : null;
                NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypeSlice =
                        borrowedTypeSlices && linkageMode()
                                ? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice()
                                : null;
                long[] sourceTypeHandles = borrowedTypeSlices ? null : new long[ROOT_MORSEL_ROWS];
                TypeScratch sourceTypeScratch = borrowedTypeSlices ? null : new TypeScratch();
                int pollTick = 0;
                while (workerFailure.get() == null) {
                    pollTick++;
                    LmdbNativeProbeDeadline.poll(pollTick);
                    PlaneMorsel morsel = deques[workerIndex].pollLast();
                    if (morsel == null) {
                        morsel = stealMorsel(workerIndex, deques);
                        if (morsel == null) {
                            break;
                        }
                        telemetry.steals++;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new QueryEvaluationException("parallel adjacency morsel worker interrupted");
                    }
                    // The edge view and cursor are opened per morsel, since successive morsels may
                    // belong to different planes.
                    try (NativeLmdbQuerySource.NativeAdjacency edges =
                            probe.adjacency(morsel.predicate, true);
                            NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edgeRoots =
                                    edges != null && edges.runsNeighborOrdered()
                                            ? edges.openKeyRunCursor(morsel.fromOrdinal, morsel.toOrdinal)
                                            : null) {
                        if (edges == null || !edges.runsNeighborOrdered() || edgeRoots == null) {
                            return new ParallelPlaneResult(counters, telemetry, false);
                        }
                        while (edgeRoots.fillRoots(morsel.predicateOrdinal, roots, false) > 0) {
                            pollTick++;
                            LmdbNativeProbeDeadline.poll(pollTick);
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
                if (workerFailure.get() != null) {
                    return new ParallelPlaneResult(counters, telemetry, true);
                }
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
     * Rethrows Errors, IOExceptions and runtime exceptions as they are and wraps any other
     * throwable in a QueryEvaluationException.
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
        // Publishes the submission failure only if no worker failed first; an earlier failure
        // stays primary with the submission failure suppressed on it.
        workerFailure.compareAndSet(null, submissionFailure);
        Throwable publishedFailure = workerFailure.get();
        if (publishedFailure != submissionFailure) {
            publishedFailure.addSuppressed(submissionFailure);
        }
        rethrowWorkerFailure(publishedFailure);
    }

    /**
     * Waits for every future through the prefix-run helper and reports the published failure
     * first, attaching any different problem the wait turned up as suppressed.
     */
    private static Throwable awaitWorkersBeforeClose(
            List<? extends Future<?>> futures,
            AtomicReference<Throwable> failure) {
        List<Future<?>> drainFutures = new ArrayList<>(futures.size());
        drainFutures.addAll(futures);
        Throwable firstProblem = LmdbNativeParallelPrefixRuns.awaitWorkersBeforeClose(
                drainFutures, failure);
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
        // A null reference, as sequential callers pass, never stops the loop; otherwise only ticks
        // 1024, 2048 and so on read the flag.
        return workerFailure != null && (pollTick & 1023) == 0 && workerFailure.get() != null;
    }

    /**
     * Waits for workers and then closes all per-worker sources, merging problems into one
     * throwable: the primary failure if any, otherwise the drain failure; a close failure is
     * thrown directly only when there is nothing else.
     */
    private static Throwable drainAndCloseWorkers(
            List<? extends Future<?>> futures,
            AtomicReference<Throwable> workerFailure,
            NativeLmdbQuerySource.ParallelSource[] sources,
            Throwable primaryFailure) {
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
            if (failure == null) {
                throw closeFailure;
            }
            if (closeFailure != failure) {
                failure.addSuppressed(closeFailure);
            }
        }
        return failure;
    }

    /**
     * Handles one root batch with borrowed type slices: each root's types are borrowed in place;
     * in linkage mode each fiber's target types are borrowed too and the cross product is counted,
     * otherwise usage counts are added per distinct source type.
     */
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
            // A borrow-capable view that refuses a root is an error; an empty slice, checked
            // below, is how a root without types shows.
            if (!borrowTypeLabels(sourceTypeSynopsis, sourceTypes, rootId, sourceTypeSlice)) {
                throw new IllegalStateException("borrow-capable outgoing type view declined source root");
            }
            telemetry.borrowedTypeSlices++;
            if (sourceTypeSynopsis != null) {
                telemetry.labelSynopsisSlices++;
            }
            if (sourceTypeSlice.length() == 0) {
                continue;
            }
            if (linkageMode()) {
                long edgeRunHandle = roots.runHandles()[rootIndex];
                // Fiber batches are fetched until the run offset reaches the root's quad
                // multiplicity or a fill returns no fibers.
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

    /**
     * Labels come from the synopsis when one is supplied, otherwise straight from the adjacency.
     */
    private static boolean borrowTypeLabels(
            NativeLmdbQuerySource.LabelSynopsis synopsis,
            NativeLmdbQuerySource.NativeAdjacency adjacency,
            long rootId,
            NativeLmdbQuerySource.NativeAdjacency.NeighborSlice target) {
        return synopsis != null
                ? synopsis.borrowLabels(rootId, target)
                : adjacency.borrowNeighbors(rootId, target);
    }

    /**
     * The slice holds equal types next to each other: [7, 7, 9] with edge multiplicity 3 adds 6 to
     * (7, predicate) and 3 to (9, predicate).
     */
    private static void accumulateBorrowedUsage(
            NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypes,
            long predicate,
            long edgeMultiplicity,
            PairCountMap counters,
            AtomicReference<Throwable> workerFailure) {
        long[] values = sourceTypes.values();
        int end = sourceTypes.offset() + sourceTypes.length();
        int pollTick = 0;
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
            counters.add(type, predicate,
                    Math.multiplyExact(next - at, edgeMultiplicity));
            at = next;
        }
    }

    /**
     * Counts the cross product of distinct source and target types: sources [A, A], targets [X, Y,
     * Y] and edge multiplicity 2 add 2*2*1 = 4 to (A, X) and 2*2*2 = 8 to (A, Y).
     */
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

    /**
     * The scratch is already collapsed, so each distinct type adds its multiplicity times the edge
     * multiplicity.
     */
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

    /**
     * Decoding variant of the root-batch step: one batched lookup finds each root's type run,
     * which is decoded into the scratch before use.
     */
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
        // Fills sourceTypeHandles[0 .. rootCount) with one handle per root, in root order.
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
                // canStartSource fails when the source table or fiber buffer is full, so the
                // morsel is flushed before a new source is added.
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
                    // A batch that does not fit forces a flush; the flush drops the buffered
                    // sources too, so the current source is appended again and its new ordinal
                    // used.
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

    /**
     * Lists every predicate of an adjacency-backed prefix plan in cursor order, growing the array
     * by doubling from 32; returns null when no such plan or cursor exists.
     */
    private long[] predicateCatalog() throws IOException {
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
                if (size == predicates.length) {
                    predicates = Arrays.copyOf(predicates, size << 1);
                }
                predicates[size++] = cursor.prefixValue(1);
            }
        }
        return Arrays.copyOf(predicates, size);
    }

	/**
	 * Counts type pairs by sweeping subjects in order; returns null when the required type adjacency views are
	 * unavailable or not neighbor ordered.
	 */
	private List<BindingSet> trySubjectMajorAdjacencyScan(NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet acceptedPredicates, long[] predicateCatalog) throws IOException {
		// Sweep views: subject to its types, and in linkage mode target to its types, both read
		// through bound-run cursors.
		NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(subjectTypePredicate, true);
		NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode() ? probe.adjacency(objectTypePredicate, true)
				: null;
		if (sourceTypes == null || linkageMode() && targetTypes == null
				|| !sourceTypes.runsNeighborOrdered() || targetTypes != null && !targetTypes.runsNeighborOrdered()) {
			closeAdjacency(sourceTypes);
			closeAdjacency(targetTypes);
			return null;
		}
		SubjectPredicateSweep subjectSweep;
		// If opening the sweep fails, the views opened above are closed before rethrowing, since
		// no try-with-resources owns them yet.
		try {
			subjectSweep = SubjectPredicateSweep.open(probe, predicateCatalog, acceptedPredicates);
		} catch (IOException | RuntimeException | Error failure) {
			closeAdjacency(sourceTypes);
			closeAdjacency(targetTypes);
			throw failure;
		}
		// A plane without neighbor-ordered runs or a cursor makes the sweep decline.
		if (subjectSweep == null) {
			closeAdjacency(sourceTypes);
			closeAdjacency(targetTypes);
			return null;
		}
		try (NativeLmdbQuerySource.NativeAdjacency sourceAdjacency = sourceTypes;
				NativeLmdbQuerySource.NativeAdjacency targetAdjacency = targetTypes;
				SubjectPredicateSweep sweep = subjectSweep;
				NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor sourceTypeRuns = sourceTypes
						.openBoundRunCursor();
				NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns = targetTypes == null ? null
						: targetTypes.openBoundRunCursor()) {
			PairCountMap counters = new PairCountMap();
			TypeScratch sourceTypeScratch = new TypeScratch();
			TypeScratch targetTypeScratch = linkageMode() ? new TypeScratch() : null;
			CursorTargetMerge targetMerge = linkageMode() ? new CursorTargetMerge() : null;
			int pollTick = 0;
			// Subjects come in ascending order across all accepted planes; the active planes are
			// those with edges from this subject.
			while (subjectSweep.advanceSubject()) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				long sourceTypeRunSize = sourceTypeRuns.bind(subjectSweep.subject());
				// -1 means the subject has no types and contributes nothing; other non-positive
				// sizes mean the type view refused the subject.
				if (sourceTypeRunSize == -1L) {
					continue;
				}
				if (sourceTypeRunSize <= 0) {
					throw new IllegalStateException("complete outgoing type view declined subject "
							+ Long.toUnsignedString(subjectSweep.subject()));
				}
				sourceTypeScratch.read(sourceTypeRuns, sourceTypeRunSize);
				// Records the largest number of planes active at one subject.
				PEAK_PREDICATES_MERGED.accumulateAndGet(subjectSweep.activeSize(), Math::max);
				if (!linkageMode()) {
					accumulateSubjectUsage(subjectSweep, sourceTypeScratch, counters);
					continue;
				}
				// Merges the active planes' current runs so each distinct target is looked up
				// once, with the number of edges reaching it.
				targetMerge.reset(subjectSweep);
				while (targetMerge.advanceTarget()) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					long targetTypeRunSize = targetTypeRuns.bind(targetMerge.target());
					TARGET_TYPE_LOOKUPS.incrementAndGet();
					if (targetTypeRunSize == -1L) {
						continue;
					}
					if (targetTypeRunSize <= 0) {
						throw new IllegalStateException("complete outgoing type view declined target "
								+ Long.toUnsignedString(targetMerge.target()));
					}
					targetTypeScratch.read(targetTypeRuns, targetTypeRunSize);
					accumulateSubjectLinkage(sourceTypeScratch, targetTypeScratch,
							targetMerge.multiplicity(), counters);
				}
			}
			return emitPairCounters(counters);
		}
	}

	/**
	 * Example: a subject with types [A x1, B x2] and 3 edges on predicate p adds 3 to (A, p) and 6
	 * to (B, p).
	 */
	private static void accumulateSubjectUsage(SubjectPredicateSweep subjectSweep, TypeScratch sourceTypes,
			PairCountMap counters) {
		int pollTick = 0;
		for (int predicateIndex = 0; predicateIndex < subjectSweep.activeSize(); predicateIndex++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			SubjectPredicateSweep.Plane plane = subjectSweep.activePlane(predicateIndex);
			long edgeMultiplicity = plane.cursor.runSize();
			for (int typeIndex = 0; typeIndex < sourceTypes.size; typeIndex++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				counters.add(sourceTypes.values[typeIndex], plane.predicate,
						Math.multiplyExact(sourceTypes.multiplicities[typeIndex], edgeMultiplicity));
			}
		}
	}

	/**
	 * Adds source multiplicity x edge multiplicity x target multiplicity for each pair of source
	 * and target type.
	 */
	private static void accumulateSubjectLinkage(TypeScratch sourceTypes, TypeScratch targetTypes,
			long edgeMultiplicity, PairCountMap counters) {
		int pollTick = 0;
		for (int sourceIndex = 0; sourceIndex < sourceTypes.size; sourceIndex++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			long sourceAndEdge = Math.multiplyExact(sourceTypes.multiplicities[sourceIndex],
					edgeMultiplicity);
			for (int targetIndex = 0; targetIndex < targetTypes.size; targetIndex++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				counters.add(sourceTypes.values[sourceIndex], targetTypes.values[targetIndex],
						Math.multiplyExact(sourceAndEdge, targetTypes.multiplicities[targetIndex]));
			}
		}
	}

	/**
	 * Walks the hash slots, so row order follows the table layout; the first key, the subject-side
	 * type, goes to subjectTypeKeyPosition. With position 1, groupNames[0] is bound to the second
	 * key and groupNames[1] to the subject type.
	 */
	private List<BindingSet> emitPairCounters(PairCountMap counters) {
		ArrayList<BindingSet> results = new ArrayList<>(counters.size);
		long[] keys = new long[2];
		int pollTick = 0;
		for (int i = 0; i < counters.firstKeys.length; i++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (counters.used[i]) {
				keys[subjectTypeKeyPosition] = counters.firstKeys[i];
				keys[1 - subjectTypeKeyPosition] = counters.secondKeys[i];
				QueryBindingSet row = new QueryBindingSet(groupNames.length + aggregateNames.length);
				for (int group = 0; group < groupNames.length; group++) {
					row.addBinding(groupNames[group], source
							.lazyValue(keys[group], layout.positionMask(groupNames[group])));
				}
				for (String aggregateName : aggregateNames) {
					row.addBinding(aggregateName, SimpleValueFactory.getInstance()
							.createLiteral(BigInteger.valueOf(counters.counts[i])));
				}
				results.add(row);
			}
		}
		return results;
	}

	/**
	 * Collapses a run of type neighbors into distinct values with their multiplicities.
	 */
	private static final class TypeScratch {
		/**
		 * Neighbors are copied in blocks of 256 ids, so long runs are read without one call per
		 * id.
		 */
		private static final int BLOCK_SIZE = 256;
		private final long[] block = new long[BLOCK_SIZE];
		/**
		 * Start at 8 entries; SourceTypeCache writes up to two entries directly and relies on this
		 * minimum.
		 */
		private long[] values = new long[8];
		private long[] multiplicities = new long[8];
		private int size;

		/**
		 * Run-length collapse of a sorted run: [3, 3, 5] becomes values [3, 5] with multiplicities
		 * [2, 1]. A copy returning 0 or less before runSize ids are read means the run is shorter
		 * than declared and throws.
		 */
		void read(NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor, long runSize) {
			size = 0;
			long previous = 0;
			long multiplicity = 0;
			boolean hasPrevious = false;
			int pollTick = 0;
			for (long offset = 0; offset < runSize;) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				int requested = (int) Math.min(block.length, runSize - offset);
				int copied = cursor.copyNeighbors(offset, requested, block, 0);
				if (copied <= 0) {
					throw new IllegalStateException("adjacency type run ended before its declared size");
				}
				BULK_NEIGHBORS_DECODED.addAndGet(copied);
				for (int i = 0; i < copied; i++) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					long value = block[i];
					if (!hasPrevious) {
						previous = value;
						multiplicity = 1;
						hasPrevious = true;
					} else if (value == previous) {
						multiplicity++;
					} else {
						append(previous, multiplicity);
						previous = value;
						multiplicity = 1;
					}
				}
				offset += copied;
			}
			if (hasPrevious) {
				append(previous, multiplicity);
			}
		}

		/**
		 * Same collapse over the cursor's current run, counting decoded ids into worker telemetry
		 * instead of the static counter.
		 */
		void read(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor,
				PlaneMorselTelemetry telemetry) {
			size = 0;
			long runSize = cursor.runSize();
			long previous = 0;
			long multiplicity = 0;
			boolean hasPrevious = false;
			int pollTick = 0;
			for (long offset = 0; offset < runSize;) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				int requested = (int) Math.min(block.length, runSize - offset);
				int copied = cursor.copyNeighbors(offset, requested, block, 0);
				if (copied <= 0) {
					throw new IllegalStateException("adjacency type run ended before its declared size");
				}
				telemetry.bulkNeighborsDecoded += copied;
				for (int i = 0; i < copied; i++) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					long value = block[i];
					if (!hasPrevious) {
						previous = value;
						multiplicity = 1;
						hasPrevious = true;
					} else if (value == previous) {
						multiplicity++;
					} else {
						append(previous, multiplicity);
						previous = value;
						multiplicity = 1;
					}
				}
				offset += copied;
			}
			if (hasPrevious) {
				append(previous, multiplicity);
			}
		}

		void read(NativeLmdbQuerySource.RunView view, long runHandle, long runSize) {
			read(view, runHandle, runSize, null);
		}

		/**
		 * A run of one id is read directly without the block loop; decoded ids go to the telemetry
		 * when given, else to the static counter.
		 */
		void read(NativeLmdbQuerySource.RunView view, long runHandle, long runSize,
				PlaneMorselTelemetry telemetry) {
			size = 0;
			if (runSize == 1) {
				values[0] = view.neighborAt(runHandle, 0);
				multiplicities[0] = 1;
				size = 1;
				if (telemetry == null) {
					BULK_NEIGHBORS_DECODED.incrementAndGet();
				} else {
					telemetry.bulkNeighborsDecoded++;
				}
				return;
			}
			long previous = 0;
			long multiplicity = 0;
			boolean hasPrevious = false;
			int pollTick = 0;
			for (long offset = 0; offset < runSize;) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				int requested = (int) Math.min(block.length, runSize - offset);
				int copied = view.copyNeighbors(runHandle, offset, requested, block, 0);
				if (copied <= 0) {
					throw new IllegalStateException("adjacency type run ended before its declared size");
				}
				if (telemetry == null) {
					BULK_NEIGHBORS_DECODED.addAndGet(copied);
				} else {
					telemetry.bulkNeighborsDecoded += copied;
				}
				for (int i = 0; i < copied; i++) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					long value = block[i];
					if (!hasPrevious) {
						previous = value;
						multiplicity = 1;
						hasPrevious = true;
					} else if (value == previous) {
						multiplicity++;
					} else {
						append(previous, multiplicity);
						previous = value;
						multiplicity = 1;
					}
				}
				offset += copied;
			}
			if (hasPrevious) {
				append(previous, multiplicity);
			}
		}

		/**
		 * Doubles both arrays together so indexes stay aligned.
		 */
		private void append(long value, long multiplicity) {
			if (size == values.length) {
				values = Arrays.copyOf(values, size << 1);
				multiplicities = Arrays.copyOf(multiplicities, size << 1);
			}
			values[size] = value;
			multiplicities[size] = multiplicity;
			size++;
		}

	}

	/**
	 * Direct-mapped cache of source types for keys that have one or two distinct types.
	 */
	private static final class SourceTypeCache {
		/**
		 * Direct-mapped: one slot per hash, and a later key with the same slot overwrites the
		 * earlier entry.
		 */
		private static final int CAPACITY = 16_384;
		private static final int MASK = CAPACITY - 1;
		private final long[] keys = new long[CAPACITY];
		private final long[] firstValues = new long[CAPACITY];
		private final long[] firstMultiplicities = new long[CAPACITY];
		private final long[] secondValues = new long[CAPACITY];
		private final long[] secondMultiplicities = new long[CAPACITY];
		private final byte[] sizes = new byte[CAPACITY];

		/**
		 * The size check makes a never-filled slot a miss even when the looked-up key equals the
		 * slot's default key value.
		 */
		boolean read(long key, TypeScratch target, PlaneMorselTelemetry telemetry) {
			int slot = LongCountMap.mix(key) & MASK;
			if (keys[slot] != key || sizes[slot] == 0) {
				telemetry.sourceTypeCacheMisses++;
				return false;
			}
			telemetry.sourceTypeCacheHits++;
			target.size = sizes[slot];
			target.values[0] = firstValues[slot];
			target.multiplicities[0] = firstMultiplicities[slot];
			if (target.size == 2) {
				target.values[1] = secondValues[slot];
				target.multiplicities[1] = secondMultiplicities[slot];
			}
			return true;
		}

		/**
		 * Only runs with one or two distinct types fit; others are not cached and are decoded each
		 * time.
		 */
		void put(long key, TypeScratch source) {
			if (source.size < 1 || source.size > 2) {
				return;
			}
			int slot = LongCountMap.mix(key) & MASK;
			keys[slot] = key;
			sizes[slot] = (byte) source.size;
			firstValues[slot] = source.values[0];
			firstMultiplicities[slot] = source.multiplicities[0];
			if (source.size == 2) {
				secondValues[slot] = source.values[1];
				secondMultiplicities[slot] = source.multiplicities[1];
			}
		}
	}

	/**
	 * A bounded CSR copy of the subjects of an rdf:type root cursor and their type values.
	 */
	private static final class TypeDomainWindow {
		/**
		 * Interpolation is tried only when subject values span at most 16 times the window size.
		 */
		private static final int INTERPOLATION_SPAN_FACTOR = 16;
		private static final int MIXED_SUBJECT_ID_TYPES = -1;
		/**
		 * Layout: subject i owns typeValues[typeOffsets[i] .. typeOffsets[i] + typeLengths[i]);
		 * typeResultOrdinals parallels typeValues and is filled by UsageAccumulator.bindTypes.
		 */
		private final long[] subjectIds = new long[ROOT_MORSEL_ROWS];
		private final int[] typeOffsets = new int[ROOT_MORSEL_ROWS];
		private final int[] typeLengths = new int[ROOT_MORSEL_ROWS];
		private long[] typeValues = new long[8_192];
		private long[] typeMultiplicities = new long[8_192];
		private int[] typeResultOrdinals = new int[8_192];
		private int size;
		private int typeValueCount;
		/**
		 * Id type shared by every window subject, or MIXED_SUBJECT_ID_TYPES; with the min and max
		 * values it enables interpolated search.
		 */
		private int uniformSubjectIdType;
		private long minimumSubjectValue;
		private long maximumSubjectValue;

		/**
		 * Fills the window from a type-root cursor over one morsel; more roots than
		 * ROOT_MORSEL_ROWS throws. The maximum is taken from the last subject, relying on
		 * ascending key order.
		 */
		void read(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor typeRoots,
				TypeScratch scratch, PlaneMorselTelemetry telemetry) {
			size = 0;
			typeValueCount = 0;
			uniformSubjectIdType = MIXED_SUBJECT_ID_TYPES;
			int pollTick = 0;
			while (typeRoots.advance()) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (size == subjectIds.length) {
					throw new IllegalStateException("rdf:type root cursor exceeded its morsel window");
				}
				long subject = typeRoots.key();
				subjectIds[size] = subject;
				int idType = ValueIds.getIdType(subject);
				if (size == 0) {
					uniformSubjectIdType = idType;
					minimumSubjectValue = ValueIds.getValue(subject);
				} else if (uniformSubjectIdType != idType) {
					uniformSubjectIdType = MIXED_SUBJECT_ID_TYPES;
				}
				maximumSubjectValue = ValueIds.getValue(subject);
				typeOffsets[size] = typeValueCount;
				// Single-type runs are stored without the scratch; longer runs are collapsed first
				// and then copied in.
				if (typeRoots.runSize() == 1) {
					ensureTypeCapacity(typeValueCount + 1);
					typeLengths[size] = 1;
					typeValues[typeValueCount] = typeRoots.neighborAt(0);
					typeMultiplicities[typeValueCount++] = 1;
					telemetry.bulkNeighborsDecoded++;
				} else {
					scratch.read(typeRoots, telemetry);
					ensureTypeCapacity(Math.addExact(typeValueCount, scratch.size));
					typeLengths[size] = scratch.size;
					System.arraycopy(scratch.values, 0, typeValues, typeValueCount, scratch.size);
					System.arraycopy(scratch.multiplicities, 0, typeMultiplicities, typeValueCount,
							scratch.size);
					typeValueCount += scratch.size;
				}
				size++;
			}
		}

		/**
		 * Returns the first index at or after fromIndex whose subject is not below the target,
		 * compared unsigned. Galloping example: from 0 with the answer at 5, probes 2 and 4 are
		 * below and 8 is not, so binary search covers [5, 9).
		 */
		int lowerBoundSubject(long subject, int fromIndex) {
			if (fromIndex >= size || Long.compareUnsigned(subjectIds[fromIndex], subject) >= 0) {
				return fromIndex;
			}
			int interpolated = interpolatedLowerBound(subject, fromIndex);
			if (interpolated >= 0) {
				return interpolated;
			}
			int next = fromIndex + 1;
			if (next >= size || Long.compareUnsigned(subjectIds[next], subject) >= 0) {
				return next;
			}
			int step = 2;
			while (fromIndex + step < size
					&& Long.compareUnsigned(subjectIds[fromIndex + step], subject) < 0) {
				step <<= 1;
			}
			int low = fromIndex + (step >>> 1) + 1;
			int high = Math.min(size, fromIndex + step + 1);
			while (low < high) {
				int middle = (low + high) >>> 1;
				if (Long.compareUnsigned(subjectIds[middle], subject) < 0) {
					low = middle + 1;
				} else {
					high = middle;
				}
			}
			return low;
		}

		/**
		 * Estimates the position from the value offset: size 100, values 1000..1198 and target
		 * 1099 give 99 * 99 / 198 = 49, then comparisons and a binary search fix the bound.
		 * Returns -1 when ids are mixed, the target's id type differs or the span is too sparse.
		 */
		private int interpolatedLowerBound(long subject, int fromIndex) {
			if (uniformSubjectIdType < 0 || ValueIds.getIdType(subject) != uniformSubjectIdType
					|| minimumSubjectValue < 0 || maximumSubjectValue < minimumSubjectValue) {
				return -1;
			}
			long span = maximumSubjectValue - minimumSubjectValue;
			if (span <= 0 || span > (long) size * INTERPOLATION_SPAN_FACTOR) {
				return -1;
			}
			long target = ValueIds.getValue(subject);
			if (target <= minimumSubjectValue) {
				return fromIndex;
			}
			if (target > maximumSubjectValue) {
				return size;
			}
			long delta = target - minimumSubjectValue;
			int estimate = (int) (delta * (size - 1L) / span);
			estimate = Math.max(estimate, fromIndex);
			int comparison = Long.compareUnsigned(subjectIds[estimate], subject);
			if (comparison == 0) {
				return estimate;
			}
			int low;
			int high;
			if (comparison < 0) {
				low = estimate + 1;
				high = size;
				if (low == high || Long.compareUnsigned(subjectIds[low], subject) >= 0) {
					return low;
				}
				// subjectIds[low] < subject, so the lower bound lies above low.
				low = low + 1;
			} else {
				low = fromIndex;
				high = estimate;
				// subjectIds[estimate] > subject; it is the bound when nothing before it reaches subject.
				if (estimate == fromIndex || Long.compareUnsigned(subjectIds[estimate - 1], subject) < 0) {
					return estimate;
				}
			}
			// Every element below low is < subject and the element at high, if any, is >= subject.
			while (low < high) {
				int middle = (low + high) >>> 1;
				if (Long.compareUnsigned(subjectIds[middle], subject) < 0) {
					low = middle + 1;
				} else {
					high = middle;
				}
			}
			return low;
		}

		/**
		 * Doubles all three arrays together until the requirement fits; multiplyExact throws
		 * instead of wrapping.
		 */
		private void ensureTypeCapacity(int required) {
			if (required <= typeValues.length) {
				return;
			}
			int capacity = typeValues.length;
			while (capacity < required) {
				capacity = Math.multiplyExact(capacity, 2);
			}
			typeValues = Arrays.copyOf(typeValues, capacity);
			typeMultiplicities = Arrays.copyOf(typeMultiplicities, capacity);
			typeResultOrdinals = Arrays.copyOf(typeResultOrdinals, capacity);
		}

	}

	/**
	 * Counts usage in dense arrays: type ids get consecutive ordinals through an open-addressing
	 * index, counts[plane][ordinal] accumulates per plane, and emit turns nonzero cells into
	 * pairs.
	 */
	private static final class UsageAccumulator {
		private final long[] predicates;
		private final long[] rootIds = new long[ROOT_MORSEL_ROWS];
		private final long[] rootMultiplicities = new long[ROOT_MORSEL_ROWS];
		private long[] typeKeys = new long[256];
		private int[] typeOrdinals = new int[256];
		private boolean[] used = new boolean[256];
		private long[] typeValues = new long[128];
		private long[][] counts;
		private int typeCount;
		/**
		 * Resize point for the 256-slot index, three quarters full; growIndex resets it to three
		 * quarters of the new size.
		 */
		private int threshold = 192;

		private UsageAccumulator(final long[] predicates) {
			this.predicates = predicates;
			this.counts = new long[predicates.length][];
		}

		/**
		 * Must run before a window's planes are read, since accumulateSidewaysUsage indexes delta
		 * by these ordinals.
		 */
		void bindTypes(final TypeDomainWindow types) {
			int pollTick = 0;
			for (int slot = 0; slot < types.typeValueCount; slot++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				types.typeResultOrdinals[slot] = ordinal(types.typeValues[slot]);
			}
		}

		/**
		 * Rows are allocated on first use and grown to cover every ordinal assigned so far.
		 */
		long[] plane(final int predicateOrdinal) {
			long[] result = counts[predicateOrdinal];
			if (result == null) {
				result = new long[typeValues.length];
				counts[predicateOrdinal] = result;
			} else if (result.length < typeValues.length) {
				result = Arrays.copyOf(result, typeValues.length);
				counts[predicateOrdinal] = result;
			}
			return result;
		}

		/**
		 * Zero cells are skipped, so a type never seen with a plane produces no pair.
		 */
		void emit(final PairCountMap target) {
			int pollTick = 0;
			for (int predicate = 0; predicate < counts.length; predicate++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				final long[] row = counts[predicate];
				if (row != null) {
					for (int type = 0; type < typeCount; type++) {
						LmdbNativeProbeDeadline.poll(++pollTick);
						final long multiplicity = row[type];
						if (multiplicity != 0L) {
							target.add(typeValues[type], predicates[predicate], multiplicity);
						}
					}
				}
			}
		}

		/**
		 * Linear probing; a new type gets the next ordinal and may trigger an index resize.
		 */
		private int ordinal(final long typeId) {
			final int mask = typeKeys.length - 1;
			int slot = LongCountMap.mix(typeId) & mask;
			while (used[slot]) {
				if (typeKeys[slot] == typeId) {
					return typeOrdinals[slot];
				}
				slot = (slot + 1) & mask;
			}
			if (typeCount == typeValues.length) {
				typeValues = Arrays.copyOf(typeValues, typeValues.length << 1);
			}
			final int result = typeCount++;
			typeValues[result] = typeId;
			used[slot] = true;
			typeKeys[slot] = typeId;
			typeOrdinals[slot] = result;
			if (typeCount >= threshold) {
				growIndex();
			}
			return result;
		}

		/**
		 * Doubles the index and reinserts every key; ordinals do not change, so existing count
		 * rows stay valid.
		 */
		private void growIndex() {
			final long[] oldKeys = typeKeys;
			final int[] oldOrdinals = typeOrdinals;
			final boolean[] oldUsed = used;
			typeKeys = new long[oldKeys.length << 1];
			typeOrdinals = new int[typeKeys.length];
			used = new boolean[typeKeys.length];
			final int mask = typeKeys.length - 1;
			for (int slot = 0; slot < oldKeys.length; slot++) {
				if (!oldUsed[slot]) {
					continue;
				}
				int target = LongCountMap.mix(oldKeys[slot]) & mask;
				while (used[target]) {
					target = (target + 1) & mask;
				}
				used[target] = true;
				typeKeys[target] = oldKeys[slot];
				typeOrdinals[target] = oldOrdinals[slot];
			}
			threshold = typeKeys.length - (typeKeys.length >>> 2);
		}
	}

	/**
	 * Buffers up to FIBER_MORSEL_ROWS linkage edges, each a source entry or an inline source type
	 * plus a target id and multiplicity, and on flush resolves the types of all distinct targets
	 * in one batched lookup before counting pairs. Only resource-kind targets are buffered. One
	 * instance per thread is reused; acquire and close bracket each use.
	 */
	private static final class LinkageMorsel implements AutoCloseable {
		private static final int DIRECT_SOURCE_TYPE = -1;
		private static final int MIXED_TARGET_ID_TYPES = -1;
		private static final int EMPTY_TARGET_ID_TYPE = -2;
		private static final int UNIFORM_TARGET_RADIX_BITS = 11;
		/**
		 * Reused per thread; the acquired flag rejects a second acquire on the same thread before
		 * close.
		 */
		private static final ThreadLocal<LinkageMorsel> REUSABLE = ThreadLocal.withInitial(LinkageMorsel::new);

		private PlaneMorselTelemetry telemetry;
		private boolean reverse;
		private boolean acquired;
		/**
		 * Per edge: edgeSources holds a source index, or DIRECT_SOURCE_TYPE when the source type
		 * and its multiplicity are stored inline in the two arrays below.
		 */
		private final int[] edgeSources = new int[FIBER_MORSEL_ROWS];
		private final long[] edgeDirectSourceTypes = new long[FIBER_MORSEL_ROWS];
		private final long[] edgeDirectMultiplicities = new long[FIBER_MORSEL_ROWS];
		private final long[] edgeTargets = new long[FIBER_MORSEL_ROWS];
		private final long[] edgeMultiplicities = new long[FIBER_MORSEL_ROWS];
		private final int[] sortedEdgeOrdinals = new int[FIBER_MORSEL_ROWS];
		private final int[] radixScratchOrdinals = new int[FIBER_MORSEL_ROWS];
		private final long[] uniqueTargetIds = new long[FIBER_MORSEL_ROWS];
		private final long[] uniqueTargetHandles = new long[FIBER_MORSEL_ROWS];
		/**
		 * One start per target group plus an end sentinel, FIBER_MORSEL_ROWS + 1 entries.
		 */
		private final int[] targetGroupStarts = new int[65537];
		private final int[] radixCounts = new int[1 << UNIFORM_TARGET_RADIX_BITS];
		/**
		 * Dense target table: first a seen-marker per value cell, then each cell's group ordinal;
		 * its length caps the dense domain.
		 */
		private final char[] denseTargetOrdinals = new char[131072];
		private final int[] denseTargetTypeOffsets = new int[FIBER_MORSEL_ROWS];
		private final int[] denseTargetTypeLengths = new int[FIBER_MORSEL_ROWS];
		/**
		 * sourceTypeOffsets holds a start into sourceTypeValues, or the bitwise complement of an
		 * ordinal in the borrowed window.
		 */
		private final int[] sourceTypeOffsets = new int[FIBER_MORSEL_ROWS];
		private final int[] sourceTypeLengths = new int[FIBER_MORSEL_ROWS];
		private final TypeScratch targetScratch = new TypeScratch();
		private long[] sourceTypeValues = new long[8192];
		private long[] sourceTypeMultiplicities = new long[8192];
		private long[] denseTargetTypeValues = new long[8192];
		private long[] denseTargetTypeMultiplicities = new long[8192];
		private TypeDomainWindow borrowedSourceTypes;
		private int sourceCount;
		private int sourceTypeValueCount;
		private int fiberCount;
		/**
		 * Target id type shared by all buffered edges: EMPTY_TARGET_ID_TYPE before the first,
		 * MIXED_TARGET_ID_TYPES once they differ; min and max value drive the dense path.
		 */
		private int uniformTargetIdType = EMPTY_TARGET_ID_TYPE;
		private long minimumTargetValue = Long.MAX_VALUE;
		private long maximumTargetValue = Long.MIN_VALUE;

		/**
		 * Throws if this thread has not closed its previous use; otherwise binds telemetry and
		 * direction and clears leftover buffers.
		 */
		static LinkageMorsel acquire(final PlaneMorselTelemetry telemetry, final boolean reverse) {
			final LinkageMorsel result = REUSABLE.get();
			if (result.acquired) {
				throw new IllegalStateException("linkage morsel is already acquired on this worker");
			}
			result.telemetry = Objects.requireNonNull(telemetry, "telemetry");
			result.reverse = reverse;
			result.acquired = true;
			result.clear();
			return result;
		}

		boolean hasFiberCapacity(final int additional) {
			return additional >= 0 && additional <= edgeSources.length - fiberCount;
		}

		int remainingFiberCapacity() {
			return edgeSources.length - fiberCount;
		}

		/**
		 * A new source needs a free source slot and room for at least one fiber.
		 */
		boolean canStartSource() {
			return sourceCount < sourceTypeOffsets.length && hasFiberCapacity(1);
		}

		int appendSource(final TypeScratch types) {
			return appendSource(types.values, types.multiplicities, 0, types.size);
		}

		/**
		 * Borrows a subject's types from a window without copying; all borrowed sources in one
		 * morsel must come from the same window.
		 */
		int appendSource(final TypeDomainWindow types, final int ordinal) {
			if (borrowedSourceTypes != null && borrowedSourceTypes != types) {
				throw new IllegalStateException("linkage breaker crossed a borrowed type-domain window");
			}
			if (sourceCount == sourceTypeOffsets.length) {
				throw new IllegalStateException("linkage morsel contains more roots than fibers");
			}
			borrowedSourceTypes = types;
			final int result = sourceCount++;
			// A complemented offset marks types that stay in the borrowed window.
			sourceTypeOffsets[result] = ~ordinal;
			sourceTypeLengths[result] = types.typeLengths[ordinal];
			return result;
		}

		private int appendSource(final long[] types, final long[] multiplicities, final int offset,
				final int length) {
			if (sourceCount == sourceTypeOffsets.length) {
				throw new IllegalStateException("linkage morsel contains more roots than fibers");
			}
			ensureSourceTypeCapacity(Math.addExact(sourceTypeValueCount, length));
			final int result = sourceCount++;
			sourceTypeOffsets[result] = sourceTypeValueCount;
			sourceTypeLengths[result] = length;
			System.arraycopy(types, offset, sourceTypeValues, sourceTypeValueCount, length);
			System.arraycopy(multiplicities, offset, sourceTypeMultiplicities, sourceTypeValueCount, length);
			sourceTypeValueCount += length;
			return result;
		}

		void appendFibers(final int source, final NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers,
				final int count) {
			appendFibers(source, fibers, count, null);
		}

		void appendFibers(final int source, final NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers,
				final int count, final AtomicReference<Throwable> failure) {
			appendFibers(source, fibers.neighborIds(), fibers.contextMultiplicities(), count, failure);
		}

		/**
		 * Expands each resource target into one direct edge per source type: a subject with 2
		 * types and 3 resource targets adds 6 edges, each weighted by type multiplicity times
		 * context multiplicity. Flushes whenever the buffer fills mid-way.
		 */
		void appendTypedFibers(final TypeDomainWindow types, final int sourceOrdinal,
				final NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers, final int count,
				final NativeLmdbQuerySource.NativeAdjacency targetAdjacency, final PairCountMap output,
				final AtomicReference<Throwable> failure) {
			final long[] targets = fibers.neighborIds();
			final long[] multiplicities = fibers.contextMultiplicities();
			final int typeOffset = types.typeOffsets[sourceOrdinal];
			final int typeLimit = typeOffset + types.typeLengths[sourceOrdinal];
			int pollTick = 0;

			for (int targetOrdinal = 0; targetOrdinal < count; targetOrdinal++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return;
				}
				final long target = targets[targetOrdinal];
				final int targetKind = ValueIds.termKind(target);
				final boolean resource = targetKind == 1
						|| targetKind == 3
						|| targetKind == 4;

				if (resource) {
					for (int typeOrdinal = typeOffset; typeOrdinal < typeLimit; typeOrdinal++) {
						LmdbNativeProbeDeadline.poll(++pollTick);
						if (peerStopped(failure, pollTick)) {
							return;
						}
						if (fiberCount == edgeSources.length) {
							flush(targetAdjacency, output, failure);
							if (failure != null && failure.get() != null) {
								return;
							}
						}
						final long fiberMultiplicity = Math.multiplyExact(types.typeMultiplicities[typeOrdinal],
								multiplicities[targetOrdinal]);
						appendDirectEdge(types.typeValues[typeOrdinal], fiberMultiplicity, target);
					}
				}
			}
			telemetry.edgeFibers += count;
			telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, fiberCount);
		}

		/**
		 * Copies fibers straight into the edge arrays and compacts them in place: appendDirectEdge
		 * writes at fiberCount, which never passes the slot being read, and each slot's target and
		 * multiplicity are read before anything is written there.
		 */
		void appendSingleTypedRun(final long sourceType, final long sourceMultiplicity,
				final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor fibers, final long fiberCount,
				final NativeLmdbQuerySource.NativeAdjacency targetAdjacency, final PairCountMap output,
				final AtomicReference<Throwable> failure) {
			long remaining = 0L;
			int pollTick = 0;
			while (remaining < fiberCount) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return;
				}
				if (this.fiberCount == edgeSources.length) {
					telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, this.fiberCount);
					flush(targetAdjacency, output, failure);
					if (failure != null && failure.get() != null) {
						return;
					}
				}
				final int destination = this.fiberCount;
				final int copied = fibers.copyFibers(remaining, edgeSources.length - destination, edgeTargets,
						destination, edgeDirectMultiplicities, destination);
				if (copied <= 0) {
					throw new IllegalStateException("adjacency fiber run ended before its declared size");
				}
				// The run offset advances by the summed context multiplicities of the copied
				// fibers, the unit in which the run size passed as fiberCount is measured.
				long consumed = 0L;
				for (int ordinal = destination; ordinal < destination + copied; ordinal++) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					if (peerStopped(failure, pollTick)) {
						return;
					}
					final long target = edgeTargets[ordinal];
					final long contextMultiplicity = edgeDirectMultiplicities[ordinal];
					consumed = Math.addExact(consumed, contextMultiplicity);
					final int targetKind = ValueIds.termKind(target);
					if (targetKind == 1
							|| targetKind == 3
							|| targetKind == 4) {
						appendDirectEdge(sourceType,
								Math.multiplyExact(sourceMultiplicity, contextMultiplicity), target);
					}
				}
				remaining = Math.addExact(remaining, consumed);
				telemetry.edgeFibers += copied;
			}
			telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, this.fiberCount);
		}

		/**
		 * The multiplicity lives in edgeDirectMultiplicities, so edgeMultiplicities is set to 1.
		 */
		private void appendDirectEdge(final long sourceType, final long fiberMultiplicity, final long target) {
			final int targetIdType = ValueIds.getIdType(target);
			if (uniformTargetIdType == EMPTY_TARGET_ID_TYPE) {
				uniformTargetIdType = targetIdType;
			} else if (uniformTargetIdType != targetIdType) {
				uniformTargetIdType = MIXED_TARGET_ID_TYPES;
			}
			edgeSources[fiberCount] = DIRECT_SOURCE_TYPE;
			edgeDirectSourceTypes[fiberCount] = sourceType;
			edgeDirectMultiplicities[fiberCount] = fiberMultiplicity;
			edgeTargets[fiberCount] = target;
			edgeMultiplicities[fiberCount] = 1L;
			final long targetOrdinal = ValueIds.getValue(target);
			minimumTargetValue = Math.min(minimumTargetValue, targetOrdinal);
			maximumTargetValue = Math.max(maximumTargetValue, targetOrdinal);
			fiberCount++;
		}

		void appendFibers(final int source, final long[] targets, final long[] multiplicities, final int count) {
			appendFibers(source, targets, multiplicities, count, null);
		}

		/**
		 * The capacity check counts all fibers, including ones dropped below as non-resource
		 * targets; telemetry counts them too.
		 */
		void appendFibers(final int source, final long[] targets, final long[] multiplicities, final int count,
				final AtomicReference<Throwable> failure) {
			if (!hasFiberCapacity(count)) {
				throw new IllegalStateException("linkage fiber morsel is full");
			}
			int pollTick = 0;
			for (int i = 0; i < count; i++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return;
				}
				final int targetKind = ValueIds.termKind(targets[i]);
				if (targetKind == 1
						|| targetKind == 3
						|| targetKind == 4) {
					final int targetIdType = ValueIds.getIdType(targets[i]);
					if (uniformTargetIdType == EMPTY_TARGET_ID_TYPE) {
						uniformTargetIdType = targetIdType;
					} else if (uniformTargetIdType != targetIdType) {
						uniformTargetIdType = MIXED_TARGET_ID_TYPES;
					}
					edgeSources[fiberCount] = source;
					edgeTargets[fiberCount] = targets[i];
					edgeMultiplicities[fiberCount] = multiplicities[i];
					final long targetOrdinal = ValueIds.getValue(targets[i]);
					minimumTargetValue = Math.min(minimumTargetValue, targetOrdinal);
					maximumTargetValue = Math.max(maximumTargetValue, targetOrdinal);
					fiberCount++;
				}
			}
			telemetry.edgeFibers += count;
			telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, fiberCount);
		}

		/**
		 * Only the newest source can be removed; its type values are dropped by resetting the fill
		 * point to its offset.
		 */
		void removeLastSourceIfEmpty(final int source) {
			if (source != sourceCount - 1) {
				throw new IllegalStateException("only the last empty linkage source can be removed");
			}
			sourceTypeValueCount = sourceTypeOffsets[source];
			sourceCount--;
		}

		void flush(final NativeLmdbQuerySource.NativeAdjacency targetAdjacency, final PairCountMap output) {
			flush(targetAdjacency, output, null);
		}

		/**
		 * Resolution order: the dense table when targets are narrow, otherwise a radix sort by
		 * target id, grouping, one batched type lookup and per-group counting. On a published peer
		 * failure it returns before clearing.
		 */
		void flush(final NativeLmdbQuerySource.NativeAdjacency targetAdjacency, final PairCountMap output,
				final AtomicReference<Throwable> failure) {
			// An empty morsel only resets its bookkeeping.
			if (fiberCount == 0) {
				clear();
				return;
			}
			if (tryDenseTargetBreaker(targetAdjacency, output, failure)) {
				telemetry.denseTargetBreakers++;
				clear();
				return;
			}
			if (failure != null && failure.get() != null) {
				return;
			}
			telemetry.radixTargetBreakers++;
			radixSortEdgeOrdinals(edgeTargets, fiberCount, uniformTargetIdType, sortedEdgeOrdinals,
					radixScratchOrdinals, radixCounts, failure);
			if (failure != null && failure.get() != null) {
				return;
			}
			final int groupCount = groupTargets(failure);
			if (failure != null && failure.get() != null) {
				return;
			}
			// One batched lookup resolves the handle of every distinct target, in sorted order.
			targetAdjacency.findBatch(uniqueTargetIds, 0, groupCount, uniqueTargetHandles, 0);
			telemetry.targetTypeBatchLookups++;
			telemetry.targetTypeLookups += groupCount;
			telemetry.uniqueTargetsResolved += groupCount;
			int pollTick = 0;
			for (int group = 0; group < groupCount; group++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return;
				}
				final long handle = uniqueTargetHandles[group];
				// Handle -1: the target has no types and its edges add nothing; other non-positive
				// handles are errors.
				if (handle == -1L) {
					continue;
				}
				if (handle <= 0L) {
					throw new IllegalStateException("complete outgoing type view declined target fiber");
				}
				targetScratch.read(targetAdjacency, handle, targetAdjacency.size(handle), telemetry);
				telemetry.targetTypeRunsDecoded++;
				// A single target type takes the loop without an inner iteration over target
				// types.
				if (targetScratch.size == 1) {
					accumulateSingleTargetTypeGroup(group, targetScratch.values[0], targetScratch.multiplicities[0],
							output, failure);
				} else {
					accumulateTargetGroup(group, output, failure);
				}
				if (failure != null && failure.get() != null) {
					return;
				}
			}
			clear();
		}

		// Resolves targets through a dense ordinal table when their values span a narrow range.
		private boolean tryDenseTargetBreaker(final NativeLmdbQuerySource.NativeAdjacency targetAdjacency,
				final PairCountMap output, final AtomicReference<Throwable> failure) {
			// Requires one id type and a known nonnegative value range, at most the table length
			// and 16 times the edge count. Example: 1000 edges with target values 500..1499 give
			// domain 1000, within 16000.
			if (uniformTargetIdType < 0 || minimumTargetValue < 0L || maximumTargetValue < minimumTargetValue) {
				return false;
			}
			final long domain = maximumTargetValue - minimumTargetValue + 1L;
			if (domain <= 0L || domain > denseTargetOrdinals.length || domain > (long) fiberCount * 16L) {
				return false;
			}
			final int cells = (int) domain;
			// Only the cells of the current domain are cleared, so the cost follows the domain,
			// not the table size.
			Arrays.fill(denseTargetOrdinals, 0, cells, (char) 0);
			int groups = 0;
			int pollTick = 0;
			for (int i = 0; i < fiberCount; i++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return false;
				}
				final int cell = (int) (ValueIds.getValue(edgeTargets[i]) - minimumTargetValue);
				// First occurrences are marked to count distinct targets.
				if (denseTargetOrdinals[cell] == 0) {
					denseTargetOrdinals[cell] = (char) 1;
					groups++;
				}
			}
			// After counting distinct targets, a domain more than 16 times their number declines
			// and the radix path runs; 900 distinct targets allow a domain up to 14400.
			if (domain > (long) groups * 16L) {
				return false;
			}
			// Second pass turns markers into group ordinals in ascending value order and rebuilds
			// each target id with createId.
			int group = 0;
			for (int cell = 0; cell < cells; cell++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return false;
				}
				if (denseTargetOrdinals[cell] != 0) {
					denseTargetOrdinals[cell] = (char) group;
					uniqueTargetIds[group++] = ValueIds.createId(uniformTargetIdType,
							minimumTargetValue + cell);
				}
			}
			targetAdjacency.findBatch(uniqueTargetIds, 0, groups, uniqueTargetHandles, 0);
			telemetry.targetTypeBatchLookups++;
			telemetry.targetTypeLookups += groups;
			telemetry.uniqueTargetsResolved += groups;
			int denseTypeValues = 0;
			for (int denseGroup = 0; denseGroup < groups; denseGroup++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return false;
				}
				// Groups without types keep length 0 and add nothing.
				denseTargetTypeOffsets[denseGroup] = denseTypeValues;
				denseTargetTypeLengths[denseGroup] = 0;
				final long handle = uniqueTargetHandles[denseGroup];
				if (handle == -1L) {
					continue;
				}
				if (handle <= 0L) {
					throw new IllegalStateException("complete outgoing type view declined dense target");
				}
				targetScratch.read(targetAdjacency, handle, targetAdjacency.size(handle), telemetry);
				telemetry.targetTypeRunsDecoded++;
				ensureDenseTargetTypeCapacity(Math.addExact(denseTypeValues, targetScratch.size));
				System.arraycopy(targetScratch.values, 0, denseTargetTypeValues, denseTypeValues,
						targetScratch.size);
				System.arraycopy(targetScratch.multiplicities, 0, denseTargetTypeMultiplicities,
						denseTypeValues, targetScratch.size);
				denseTargetTypeLengths[denseGroup] = targetScratch.size;
				denseTypeValues += targetScratch.size;
			}
			accumulateDenseTargets(output, failure);
			return true;
		}

		/**
		 * Looks up each edge's target types through its value cell; reverse swaps the pair so the
		 * subject-side type stays first.
		 */
		private void accumulateDenseTargets(final PairCountMap counters,
				final AtomicReference<Throwable> workerFailure) {
			int pollTick = 0;
			for (int edge = 0; edge < fiberCount; edge++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				final int bit = (int) (ValueIds.getValue(edgeTargets[edge]) - minimumTargetValue);
				final int ordinal = denseTargetOrdinals[bit];
				final int source = edgeSources[edge];
				// Direct edges carry their source type inline; other edges read types from the
				// source table or the borrowed window.
				if (source == -1) {
					final int targetEnd = denseTargetTypeOffsets[ordinal] + denseTargetTypeLengths[ordinal];
					for (int targetType = denseTargetTypeOffsets[ordinal]; targetType < targetEnd; targetType++) {
						pollTick++;
						LmdbNativeProbeDeadline.poll(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						final long multiplicity = Math.multiplyExact(edgeDirectMultiplicities[edge],
								denseTargetTypeMultiplicities[targetType]);
						if (reverse) {
							counters.add(denseTargetTypeValues[targetType], edgeDirectSourceTypes[edge],
									multiplicity);
						} else {
							counters.add(edgeDirectSourceTypes[edge], denseTargetTypeValues[targetType],
									multiplicity);
						}
					}
					continue;
				}
				// A negative offset code refers to the borrowed type window by its bitwise complement.
				final int sourceCode = sourceTypeOffsets[source];
				final long[] sourceValues = sourceCode < 0 ? borrowedSourceTypes.typeValues : sourceTypeValues;
				final long[] sourceMultiplicities = sourceCode < 0 ? borrowedSourceTypes.typeMultiplicities
						: sourceTypeMultiplicities;
				final int sourceOffset = sourceCode < 0 ? borrowedSourceTypes.typeOffsets[~sourceCode] : sourceCode;
				final int sourceEnd = sourceOffset + sourceTypeLengths[source];
				final int targetEnd = denseTargetTypeOffsets[ordinal] + denseTargetTypeLengths[ordinal];
				for (int sourceType = sourceOffset; sourceType < sourceEnd; sourceType++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					final long knownAndEdge = Math.multiplyExact(sourceMultiplicities[sourceType],
							edgeMultiplicities[edge]);
					for (int targetType = denseTargetTypeOffsets[ordinal]; targetType < targetEnd; targetType++) {
						pollTick++;
						LmdbNativeProbeDeadline.poll(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						final long multiplicity = Math.multiplyExact(knownAndEdge,
								denseTargetTypeMultiplicities[targetType]);
						if (reverse) {
							counters.add(denseTargetTypeValues[targetType], sourceValues[sourceType],
									multiplicity);
						} else {
							counters.add(sourceValues[sourceType], denseTargetTypeValues[targetType],
									multiplicity);
						}
					}
				}
			}
		}

		/**
		 * Records the first sorted position of each distinct target and ends with a sentinel at
		 * fiberCount.
		 */
		private int groupTargets(final AtomicReference<Throwable> workerFailure) {
			int uniqueTargetCount = 0;
			long previous = 0L;
			int pollTick = 0;
			for (int sorted = 0; sorted < fiberCount; sorted++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return uniqueTargetCount;
				}
				final long target = edgeTargets[sortedEdgeOrdinals[sorted]];
				if (sorted == 0 || target != previous) {
					uniqueTargetIds[uniqueTargetCount] = target;
					targetGroupStarts[uniqueTargetCount++] = sorted;
					previous = target;
				}
			}
			targetGroupStarts[uniqueTargetCount] = fiberCount;
			return uniqueTargetCount;
		}

		/**
		 * Counts every edge of one target group against the decoded target types in targetScratch.
		 */
		private void accumulateTargetGroup(final int target,
				final PairCountMap counters,
				final AtomicReference<Throwable> workerFailure) {
			int pollTick = 0;
			for (int sorted = targetGroupStarts[target]; sorted < targetGroupStarts[target + 1]; sorted++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				final int edge = sortedEdgeOrdinals[sorted];
				final int source = edgeSources[edge];
				final long edgeMultiplicity = edgeMultiplicities[edge];
				if (source == -1) {
					for (int targetType = 0; targetType < targetScratch.size; targetType++) {
						pollTick++;
						LmdbNativeProbeDeadline.poll(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						final long multiplicity = Math.multiplyExact(edgeDirectMultiplicities[edge],
								targetScratch.multiplicities[targetType]);
						if (reverse) {
							counters.add(targetScratch.values[targetType], edgeDirectSourceTypes[edge],
									multiplicity);
						} else {
							counters.add(edgeDirectSourceTypes[edge], targetScratch.values[targetType],
									multiplicity);
						}
					}
					continue;
				}
				final int sourceCode = sourceTypeOffsets[source];
				final long[] sourceValues = sourceCode < 0 ? borrowedSourceTypes.typeValues : sourceTypeValues;
				final long[] sourceMultiplicities = sourceCode < 0 ? borrowedSourceTypes.typeMultiplicities
						: sourceTypeMultiplicities;
				final int sourceOffset = sourceCode < 0 ? borrowedSourceTypes.typeOffsets[~sourceCode] : sourceCode;
				final int sourceEnd = sourceOffset + sourceTypeLengths[source];
				for (int sourceType = sourceOffset; sourceType < sourceEnd; sourceType++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					final long knownAndEdge = Math.multiplyExact(sourceMultiplicities[sourceType],
							edgeMultiplicity);
					for (int targetType = 0; targetType < targetScratch.size; targetType++) {
						pollTick++;
						LmdbNativeProbeDeadline.poll(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						final long multiplicity = Math.multiplyExact(knownAndEdge,
								targetScratch.multiplicities[targetType]);
						if (reverse) {
							counters.add(targetScratch.values[targetType], sourceValues[sourceType],
									multiplicity);
						} else {
							counters.add(sourceValues[sourceType], targetScratch.values[targetType],
									multiplicity);
						}
					}
				}
			}
		}

		/**
		 * Single-type variant: each edge adds source multiplicity x edge multiplicity x the one
		 * target multiplicity.
		 */
		private void accumulateSingleTargetTypeGroup(final int target,
				final long targetType,
				final long targetMultiplicity,
				final PairCountMap counters,
				final AtomicReference<Throwable> workerFailure) {
			int pollTick = 0;
			for (int sorted = targetGroupStarts[target]; sorted < targetGroupStarts[target + 1]; sorted++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				final int edge = sortedEdgeOrdinals[sorted];
				final int source = edgeSources[edge];
				if (source == -1) {
					final long multiplicity = Math.multiplyExact(edgeDirectMultiplicities[edge],
							targetMultiplicity);
					if (reverse) {
						counters.add(targetType, edgeDirectSourceTypes[edge], multiplicity);
					} else {
						counters.add(edgeDirectSourceTypes[edge], targetType, multiplicity);
					}
					continue;
				}
				final int sourceCode = sourceTypeOffsets[source];
				final long[] sourceValues = sourceCode < 0 ? borrowedSourceTypes.typeValues : sourceTypeValues;
				final long[] sourceMultiplicities = sourceCode < 0 ? borrowedSourceTypes.typeMultiplicities
						: sourceTypeMultiplicities;
				final int sourceOffset = sourceCode < 0 ? borrowedSourceTypes.typeOffsets[~sourceCode] : sourceCode;
				final int sourceEnd = sourceOffset + sourceTypeLengths[source];
				final long edgeMultiplicity = edgeMultiplicities[edge];
				for (int sourceType = sourceOffset; sourceType < sourceEnd; sourceType++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					final long multiplicity = Math.multiplyExact(
							Math.multiplyExact(sourceMultiplicities[sourceType], edgeMultiplicity),
							targetMultiplicity);
					if (reverse) {
						counters.add(targetType, sourceValues[sourceType], multiplicity);
					} else {
						counters.add(sourceValues[sourceType], targetType, multiplicity);
					}
				}
			}
		}

		private static void radixSortEdgeOrdinals(final long[] keys,
				final int length,
				final int uniformIdType,
				final int[] output,
				final int[] scratch,
				final int[] counts) {
			radixSortEdgeOrdinals(keys, length, uniformIdType, output, scratch, counts, null);
		}

		/**
		 * Stable least-significant-digit radix sort of edge ordinals by key; only digits covering
		 * bits that differ from the first key are sorted, starting above tagShift.
		 */
		private static void radixSortEdgeOrdinals(final long[] keys,
				final int length,
				final int uniformIdType,
				final int[] output,
				final int[] scratch,
				final int[] counts,
				final AtomicReference<Throwable> workerFailure) {
			int pollTick = 0;
			// With a uniform id type the low tag bits are equal in every key and are skipped.
			final int tagShift = uniformIdType >= 0 ? 7 : 0;
			final int radixBits = uniformIdType >= 0 ? UNIFORM_TARGET_RADIX_BITS : Byte.SIZE;
			final int bucketCount = 1 << radixBits;
			final int bucketMask = bucketCount - 1;
			// Reads keys[0], so length must be at least 1; flush calls this only with a non-empty
			// buffer.
			final long first = keys[0] >>> tagShift;
			long differingBits = 0L;
			for (int i = 1; i < length; i++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				differingBits |= first ^ (keys[i] >>> tagShift);
			}
			// Only radix digits that cover bits differing between keys can change the order.
			final int passes = differingBits == 0L ? 0
					: (Long.SIZE - Long.numberOfLeadingZeros(differingBits) + radixBits - 1) / radixBits;
			// Example: with a uniform id type, if bit 20 is the highest differing bit of the
			// shifted keys, 21 bits need ceil(21 / 11) = 2 passes; identical keys need none and
			// keep the identity order.
			if (passes == 0) {
				for (int i = 0; i < length; i++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					output[i] = i;
				}
				return;
			}
			// The first buffer is chosen so the last pass writes into output: an odd pass count
			// starts in scratch, an even one in output.
			int[] source = (passes & 1) == 0 ? output : scratch;
			int[] target = source == output ? scratch : output;
			for (int i = 0; i < length; i++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				source[i] = i;
			}
			for (int pass = 0; pass < passes; pass++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				// Counting sort per digit: histogram, prefix offsets, then a stable scatter by
				// digit.
				Arrays.fill(counts, 0, bucketCount, 0);
				final int shift = tagShift + pass * radixBits;
				for (int i = 0; i < length; i++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					counts[(int) (keys[source[i]] >>> shift) & bucketMask]++;
				}
				int offset = 0;
				for (int bucket = 0; bucket < bucketCount; bucket++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					final int size = counts[bucket];
					counts[bucket] = offset;
					offset += size;
				}
				for (int i = 0; i < length; i++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					final int ordinal = source[i];
					final int bucket = (int) (keys[ordinal] >>> shift) & bucketMask;
					target[counts[bucket]++] = ordinal;
				}
				final int[] temporary = source;
				source = target;
				target = temporary;
			}
		}

		private void ensureSourceTypeCapacity(final int required) {
			if (required > sourceTypeValues.length) {
				final int capacity = expandedCapacity(sourceTypeValues.length, required);
				sourceTypeValues = Arrays.copyOf(sourceTypeValues, capacity);
				sourceTypeMultiplicities = Arrays.copyOf(sourceTypeMultiplicities, capacity);
			}
		}

		private void ensureDenseTargetTypeCapacity(final int required) {
			if (required > denseTargetTypeValues.length) {
				final int capacity = expandedCapacity(denseTargetTypeValues.length, required);
				denseTargetTypeValues = Arrays.copyOf(denseTargetTypeValues, capacity);
				denseTargetTypeMultiplicities = Arrays.copyOf(denseTargetTypeMultiplicities, capacity);
			}
		}

		/**
		 * Doubles until the required size fits; multiplyExact throws instead of wrapping.
		 */
		private static int expandedCapacity(final int current, final int required) {
			int capacity = current;
			while (capacity < required) {
				capacity = Math.multiplyExact(capacity, 2);
			}
			return capacity;
		}

		/**
		 * Resets counts, the borrowed window and the target range markers; array contents stay and
		 * are overwritten by the next fill.
		 */
		private void clear() {
			sourceCount = 0;
			sourceTypeValueCount = 0;
			fiberCount = 0;
			borrowedSourceTypes = null;
			uniformTargetIdType = -2;
			minimumTargetValue = Long.MAX_VALUE;
			maximumTargetValue = Long.MIN_VALUE;
		}

		/**
		 * Idempotent: a second close does nothing, and after the first the thread can acquire
		 * again.
		 */
		@Override
		public void close() {
			if (!acquired) {
				return;
			}
			clear();
			telemetry = null;
			reverse = false;
			acquired = false;
		}
	}

	/**
	 * K-way merge of one key-run cursor per accepted plane: a min-heap ordered by unsigned
	 * subject, then predicate, yields each subject with the set of planes that have edges from it.
	 */
	private static final class SubjectPredicateSweep implements AutoCloseable {

		/**
		 * Owns its adjacency and cursor; subject holds the cursor's current key.
		 */
		private static final class Plane implements AutoCloseable {
			final long predicate;
			final NativeLmdbQuerySource.NativeAdjacency adjacency;
			final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
			long subject;

			private Plane(final long predicate,
					final NativeLmdbQuerySource.NativeAdjacency adjacency,
					final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor) {
				this.predicate = predicate;
				this.adjacency = adjacency;
				this.cursor = cursor;
			}

			/**
			 * Closes the cursor before its adjacency and still closes the adjacency if the cursor
			 * throws; the first problem is thrown with the second suppressed.
			 */
			@Override
			public void close() {
				Throwable failure = null;
				try {
					cursor.close();
				} catch (RuntimeException | Error problem) {
					failure = problem;
				}
				try {
					adjacency.close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				}
				if (failure instanceof Error) {
					throw (Error) failure;
				}
				if (failure != null) {
					throw (RuntimeException) failure;
				}
			}
		}

		private final Plane[] planes;
		private final int[] heap;
		private final int[] active;
		private int heapSize;
		private int activeSize;
		private long subject;
		private boolean closed;

		/**
		 * Primes each plane to its first non-empty run and pushes it on the heap.
		 */
		private SubjectPredicateSweep(final Plane[] planes) {
			this.planes = planes;
			this.heap = new int[planes.length];
			this.active = new int[planes.length];
			for (int i = 0; i < planes.length; i++) {
				if (advancePlane(i)) {
					push(i);
				}
			}
		}

		/**
		 * Opens a plane per accepted predicate; a plane without neighbor-ordered runs or a cursor
		 * closes all opened planes and returns null, and an exception closes them before
		 * rethrowing.
		 */
		static SubjectPredicateSweep open(final NativeLmdbQuerySource.NativeProbe probe,
				final long[] predicateCatalog,
				final LongHashSet acceptedPredicates) throws IOException {
			final Plane[] opened = new Plane[predicateCatalog.length];
			int count = 0;
			int pollTick = 0;
			try {
				for (final long predicate : predicateCatalog) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
						continue;
					}
					final NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(predicate, true);
					if (adjacency == null || !adjacency.runsNeighborOrdered()) {
						closeAdjacency(adjacency);
						closePlanes(opened, count, null);
						return null;
					}
					final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = adjacency.openKeyRunCursor();
					if (cursor == null) {
						adjacency.close();
						closePlanes(opened, count, null);
						return null;
					}
					opened[count++] = new Plane(predicate, adjacency, cursor);
				}
				return new SubjectPredicateSweep(Arrays.copyOf(opened, count));
			} catch (final IOException | RuntimeException | Error failure) {
				closePlanes(opened, count, failure);
				throw failure;
			}
		}

		/**
		 * First advances the planes active at the previous subject and pushes them back, then pops
		 * all planes at the new minimum subject into active. Example: planes A [1, 3] and B [1, 2]
		 * yield subject 1 with A and B, then 2 with B, then 3 with A.
		 */
		boolean advanceSubject() {
			int pollTick = 0;
			for (int i = 0; i < activeSize; i++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				final int plane = active[i];
				if (advancePlane(plane)) {
					push(plane);
				}
			}
			activeSize = 0;
			if (heapSize == 0) {
				return false;
			}
			subject = planes[heap[0]].subject;
			do {
				active[activeSize++] = pop();
			} while (heapSize > 0 && planes[heap[0]].subject == subject);
			SUBJECT_ROOTS_VISITED.incrementAndGet();
			return true;
		}

		long subject() {
			return subject;
		}

		int activeSize() {
			return activeSize;
		}

		Plane activePlane(final int index) {
			return planes[active[index]];
		}

		/**
		 * Skips runs of size 0; returns false when the cursor is exhausted, which keeps the plane
		 * off the heap.
		 */
		private boolean advancePlane(final int index) {
			final Plane plane = planes[index];
			int pollTick = 0;
			while (plane.cursor.advance()) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				PREDICATE_ROOTS_VISITED.incrementAndGet();
				if (plane.cursor.runSize() > 0L) {
					plane.subject = plane.cursor.key();
					return true;
				}
			}
			return false;
		}

		private void push(final int plane) {
			int position = heapSize++;
			while (position > 0) {
				final int parent = (position - 1) >>> 1;
				if (compare(heap[parent], plane) <= 0) {
					break;
				}
				heap[position] = heap[parent];
				position = parent;
			}
			heap[position] = plane;
		}

		private int pop() {
			final int result = heap[0];
			final int replacement = heap[--heapSize];
			if (heapSize > 0) {
				int position = 0;
				while (true) {
					final int left = (position << 1) + 1;
					if (left >= heapSize) {
						break;
					}
					final int right = left + 1;
					final int child = right < heapSize && compare(heap[right], heap[left]) < 0 ? right : left;
					if (compare(replacement, heap[child]) <= 0) {
						break;
					}
					heap[position] = heap[child];
					position = child;
				}
				heap[position] = replacement;
			}
			return result;
		}

		/**
		 * The predicate tiebreak makes the active planes at one subject come out in unsigned
		 * predicate order.
		 */
		private int compare(final int left, final int right) {
			final int key = Long.compareUnsigned(planes[left].subject, planes[right].subject);
			return key != 0 ? key : Long.compareUnsigned(planes[left].predicate, planes[right].predicate);
		}

		/**
		 * Idempotent close of every plane.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			closePlanes(planes, planes.length, null);
		}

		/**
		 * With a primary failure, close problems are only suppressed onto it and the caller
		 * rethrows it; without one, the first close problem is thrown.
		 */
		private static void closePlanes(final Plane[] planes, final int count, final Throwable primary) {
			Throwable failure = primary;
			for (int i = 0; i < count; i++) {
				try {
					planes[i].close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				}
			}
			if (primary == null) {
				if (failure instanceof Error) {
					throw (Error) failure;
				}
				if (failure != null) {
					throw (RuntimeException) failure;
				}
			}
		}
	}

	// K-way merge over sorted neighbor runs, yielding each distinct target with its multiplicity.
	private static final class CursorTargetMerge {
		/**
		 * Neighbors are buffered 256 per entry, entry i using blocks[i * 256 ..].
		 */
		private static final int BLOCK_SIZE = 256;

		private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] cursors = new NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[8];
		private long[] sizes = new long[8];
		private long[] nextOffsets = new long[8];
		private long[] current = new long[8];
		private int[] blockIndexes = new int[8];
		private int[] blockLengths = new int[8];
		private int[] heap = new int[8];
		private long[] blocks = new long[8 * BLOCK_SIZE];
		private int entries;
		private int heapSize;
		private long target;
		private long multiplicity;

		/**
		 * Starts one entry per active plane of the sweep, at offset 0 of that plane's current run;
		 * empty runs are not pushed.
		 */
		void reset(final SubjectPredicateSweep sweep) {
			entries = sweep.activeSize();
			heapSize = 0;
			ensureCapacity(entries);
			int pollTick = 0;
			for (int i = 0; i < entries; i++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = sweep.activePlane(i).cursor;
				cursors[i] = cursor;
				sizes[i] = cursor.runSize();
				nextOffsets[i] = 0L;
				if (sizes[i] > 0L) {
					loadBlock(i);
					push(i);
				}
			}
		}

		/**
		 * Pops every entry whose current neighbor equals the minimum and counts each occurrence.
		 * Example: runs [4, 4, 7] and [4, 9] give target 4 with multiplicity 3, then 7 and 9 with
		 * 1 each.
		 */
		boolean advanceTarget() {
			if (heapSize == 0) {
				return false;
			}
			target = current[heap[0]];
			multiplicity = 0L;
			int pollTick = 0;
			do {
				LmdbNativeProbeDeadline.poll(++pollTick);
				final int entry = pop();
				do {
					LmdbNativeProbeDeadline.poll(++pollTick);
					multiplicity = Math.addExact(multiplicity, 1L);
				} while (advanceEntry(entry) && current[entry] == target);
				if (hasCurrent(entry)) {
					push(entry);
				}
			} while (heapSize > 0 && current[heap[0]] == target);
			return true;
		}

		long target() {
			return target;
		}

		long multiplicity() {
			return multiplicity;
		}

		/**
		 * Moves to the next neighbor, loading the next block when one is used up; at the end of
		 * the run it marks the entry empty with block length 0 and returns false.
		 */
		private boolean advanceEntry(final int entry) {
			final int index = ++blockIndexes[entry];
			if (index < blockLengths[entry]) {
				current[entry] = blocks[entry * BLOCK_SIZE + index];
				return true;
			}
			if (nextOffsets[entry] >= sizes[entry]) {
				blockLengths[entry] = 0;
				return false;
			}
			loadBlock(entry);
			return true;
		}

		private boolean hasCurrent(final int entry) {
			return blockLengths[entry] > 0;
		}

		/**
		 * A copy returning 0 or less before the run's declared size means the run is short and
		 * throws.
		 */
		private void loadBlock(final int entry) {
			final int requested = (int) Math.min(BLOCK_SIZE, sizes[entry] - nextOffsets[entry]);
			final int copied = cursors[entry].copyNeighbors(nextOffsets[entry], requested, blocks,
					entry * BLOCK_SIZE);
			if (copied <= 0) {
				throw new IllegalStateException("adjacency edge run ended before its declared size");
			}
			BULK_NEIGHBORS_DECODED.addAndGet(copied);
			blockIndexes[entry] = 0;
			blockLengths[entry] = copied;
			nextOffsets[entry] += copied;
			current[entry] = blocks[entry * BLOCK_SIZE];
		}

		/**
		 * Doubles all arrays together, the block buffer by BLOCK_SIZE per entry.
		 */
		private void ensureCapacity(final int required) {
			if (required <= cursors.length) {
				return;
			}
			int capacity = cursors.length;
			while (capacity < required) {
				capacity = Math.multiplyExact(capacity, 2);
			}
			cursors = Arrays.copyOf(cursors, capacity);
			sizes = Arrays.copyOf(sizes, capacity);
			nextOffsets = Arrays.copyOf(nextOffsets, capacity);
			current = Arrays.copyOf(current, capacity);
			blockIndexes = Arrays.copyOf(blockIndexes, capacity);
			blockLengths = Arrays.copyOf(blockLengths, capacity);
			heap = Arrays.copyOf(heap, capacity);
			blocks = Arrays.copyOf(blocks, Math.multiplyExact(capacity, BLOCK_SIZE));
		}

		private void push(final int entry) {
			int position = heapSize++;
			while (position > 0) {
				final int parent = (position - 1) >>> 1;
				if (compare(heap[parent], entry) <= 0) {
					break;
				}
				heap[position] = heap[parent];
				position = parent;
			}
			heap[position] = entry;
		}

		private int pop() {
			final int result = heap[0];
			final int replacement = heap[--heapSize];
			if (heapSize > 0) {
				int position = 0;
				for (;;) {
					final int left = position * 2 + 1;
					if (left >= heapSize) {
						break;
					}
					int child = left;
					final int right = left + 1;
					if (right < heapSize && compare(heap[right], heap[child]) < 0) {
						child = right;
					}
					if (compare(replacement, heap[child]) <= 0) {
						break;
					}
					heap[position] = heap[child];
					position = child;
				}
				heap[position] = replacement;
			}
			return result;
		}

		private int compare(final int left, final int right) {
			return Long.compareUnsigned(current[left], current[right]);
		}
	}

	// Open-addressing map from (first, second) key pairs to counts.
	private static final class PairCountMap {
		/**
		 * Linear-probing table of power-of-two capacity starting at 64; used flags mark occupied
		 * slots, so every key value is allowed.
		 */
		private long[] firstKeys = new long[64];
		private long[] secondKeys = new long[64];
		private long[] counts = new long[64];
		private boolean[] used = new boolean[64];
		private int size;
		/**
		 * Slot of the last add, reused when the same pair repeats; -1 when unknown, as after a
		 * resize moves slots.
		 */
		private int lastSlot = -1;

		void add(final long first, final long second, final long delta) {
			// Repeated adds to the same pair, as in run-length loops, skip hashing.
			if (lastSlot >= 0 && firstKeys[lastSlot] == first && secondKeys[lastSlot] == second) {
				counts[lastSlot] = Math.addExact(counts[lastSlot], delta);
				return;
			}
			// Keeps load at most three quarters: with 64 slots and 48 pairs, one more add doubles
			// the table first, even if that pair already exists.
			if ((size + 1L) * 4L > firstKeys.length * 3L) {
				grow();
			}
			final int index = findSlot(first, second, firstKeys, secondKeys, used);
			if (!used[index]) {
				used[index] = true;
				firstKeys[index] = first;
				secondKeys[index] = second;
				size++;
			}
			counts[index] = Math.addExact(counts[index], delta);
			lastSlot = index;
		}

		/**
		 * Re-adds every occupied slot of the other map, summing counts with overflow checks.
		 */
		void mergeFrom(final PairCountMap other) {
			int pollTick = 0;
			for (int index = 0; index < other.firstKeys.length; index++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (other.used[index]) {
					add(other.firstKeys[index], other.secondKeys[index], other.counts[index]);
				}
			}
		}

		private void grow() {
			final long[] oldFirst = firstKeys;
			final long[] oldSecond = secondKeys;
			final long[] oldCounts = counts;
			final boolean[] oldUsed = used;
			final int capacity = Math.multiplyExact(oldFirst.length, 2);
			firstKeys = new long[capacity];
			secondKeys = new long[capacity];
			counts = new long[capacity];
			used = new boolean[capacity];
			lastSlot = -1;
			for (int i = 0; i < oldFirst.length; i++) {
				if (oldUsed[i]) {
					final int index = findSlot(oldFirst[i], oldSecond[i], firstKeys, secondKeys, used);
					used[index] = true;
					firstKeys[index] = oldFirst[i];
					secondKeys[index] = oldSecond[i];
					counts[index] = oldCounts[i];
				}
			}
		}

		/**
		 * Hashes both keys; probing steps past slots holding other pairs until a match or a free
		 * slot.
		 */
		private static int findSlot(final long first, final long second, final long[] firstKeys,
				final long[] secondKeys, final boolean[] used) {
			final int mask = firstKeys.length - 1;
			int index = (LongCountMap.mix(first) * 31 + LongCountMap.mix(second)) & mask;
			while (used[index] && (firstKeys[index] != first || secondKeys[index] != second)) {
				index = (index + 1) & mask;
			}
			return index;
		}

	}

	/**
	 * Totals over kept linkage planes; rejectable amounts come from pages with a uniform
	 * non-resource neighbor kind.
	 */
	private static final class ResourcePageAdmission {
		private final LongHashSet eligiblePredicates;
		private boolean completePageStatistics = true;
		private long eligiblePages;
		private long rejectablePages;
		private long eligibleRootRows;
		private long rejectableRootRows;
		private long eligibleFibers;
		private long rejectableFibers;

		private ResourcePageAdmission(final LongHashSet eligiblePredicates) {
			this.eligiblePredicates = eligiblePredicates;
		}

		/**
		 * One incomplete plane makes the whole admission incomplete, which disables arbitration.
		 */
		private void addEligible(final ResourcePlanePages plane) {
			completePageStatistics &= plane.complete;
			eligiblePages = Math.addExact(eligiblePages, plane.pages);
			rejectablePages = Math.addExact(rejectablePages, plane.rejectablePages);
			eligibleRootRows = Math.addExact(eligibleRootRows, plane.rootRows);
			rejectableRootRows = Math.addExact(rejectableRootRows, plane.rejectableRootRows);
			eligibleFibers = Math.addExact(eligibleFibers, plane.fibers);
			rejectableFibers = Math.addExact(rejectableFibers, plane.rejectableFibers);
		}
	}

	/**
	 * Worker-local plain counters; they are combined with mergeFrom after the workers finish and
	 * only then published to the static counters by commit.
	 */
	private static final class PlaneMorselTelemetry {
		private long predicateRoots;
		private long edgeFibers;
		private long bulkNeighborsDecoded;
		private long sourceTypeBatchLookups;
		private long sourceTypeCacheHits;
		private long sourceTypeCacheMisses;
		private long sidewaysTypeMorsels;
		private long sidewaysSubjects;
		private long sidewaysEdgeProbes;
		private long sidewaysEdgeMatches;
		private long sidewaysRootCountBatches;
		private long denseTargetBreakers;
		private long radixTargetBreakers;
		private long targetTypeBatchLookups;
		private long targetTypeLookups;
		private long uniqueTargetsResolved;
		private long targetTypeRunsDecoded;
		private long peakMorselFibers;
		private long borrowedTypeSlices;
		private long labelSynopsisSlices;
		private long morsels;
		private long steals;
		private long neighborKindHeaderChecks;
		private long neighborKindHeaderHits;
		private long headerRejectedPages;
		private long headerNeighborIdsDecoded;

		/**
		 * Sums each field with overflow checks, except peakMorselFibers, which takes the maximum.
		 */
		void mergeFrom(final PlaneMorselTelemetry other) {
			predicateRoots = Math.addExact(predicateRoots, other.predicateRoots);
			edgeFibers = Math.addExact(edgeFibers, other.edgeFibers);
			bulkNeighborsDecoded = Math.addExact(bulkNeighborsDecoded, other.bulkNeighborsDecoded);
			sourceTypeBatchLookups = Math.addExact(sourceTypeBatchLookups, other.sourceTypeBatchLookups);
			sourceTypeCacheHits = Math.addExact(sourceTypeCacheHits, other.sourceTypeCacheHits);
			sourceTypeCacheMisses = Math.addExact(sourceTypeCacheMisses, other.sourceTypeCacheMisses);
			sidewaysTypeMorsels = Math.addExact(sidewaysTypeMorsels, other.sidewaysTypeMorsels);
			sidewaysSubjects = Math.addExact(sidewaysSubjects, other.sidewaysSubjects);
			sidewaysEdgeProbes = Math.addExact(sidewaysEdgeProbes, other.sidewaysEdgeProbes);
			sidewaysEdgeMatches = Math.addExact(sidewaysEdgeMatches, other.sidewaysEdgeMatches);
			sidewaysRootCountBatches = Math.addExact(sidewaysRootCountBatches, other.sidewaysRootCountBatches);
			denseTargetBreakers = Math.addExact(denseTargetBreakers, other.denseTargetBreakers);
			radixTargetBreakers = Math.addExact(radixTargetBreakers, other.radixTargetBreakers);
			targetTypeBatchLookups = Math.addExact(targetTypeBatchLookups, other.targetTypeBatchLookups);
			targetTypeLookups = Math.addExact(targetTypeLookups, other.targetTypeLookups);
			uniqueTargetsResolved = Math.addExact(uniqueTargetsResolved, other.uniqueTargetsResolved);
			targetTypeRunsDecoded = Math.addExact(targetTypeRunsDecoded, other.targetTypeRunsDecoded);
			peakMorselFibers = Math.max(peakMorselFibers, other.peakMorselFibers);
			borrowedTypeSlices = Math.addExact(borrowedTypeSlices, other.borrowedTypeSlices);
			labelSynopsisSlices = Math.addExact(labelSynopsisSlices, other.labelSynopsisSlices);
			morsels = Math.addExact(morsels, other.morsels);
			steals = Math.addExact(steals, other.steals);
			neighborKindHeaderChecks = Math.addExact(neighborKindHeaderChecks, other.neighborKindHeaderChecks);
			neighborKindHeaderHits = Math.addExact(neighborKindHeaderHits, other.neighborKindHeaderHits);
			headerRejectedPages = Math.addExact(headerRejectedPages, other.headerRejectedPages);
			headerNeighborIdsDecoded = Math.addExact(headerNeighborIdsDecoded, other.headerNeighborIdsDecoded);
		}

		/**
		 * Adds the totals to the static counters; morsel and steal counts go in only for parallel
		 * runs. With telemetry it also reports a source label (SIDEWAYS_TYPE_MORSELS when a
		 * sideways morsel ran, else PLANE_MORSELS, plus a borrowed-slice suffix) and the breaker
		 * kernel used.
		 */
		void commit(final boolean parallel, final LmdbAdjacencyOptimizationTelemetry optimization) {
			PREDICATE_ROOTS_VISITED.addAndGet(predicateRoots);
			EDGE_FIBERS_VISITED.addAndGet(edgeFibers);
			BULK_NEIGHBORS_DECODED.addAndGet(bulkNeighborsDecoded);
			SOURCE_TYPE_BATCH_LOOKUPS.addAndGet(sourceTypeBatchLookups);
			SOURCE_TYPE_CACHE_HITS.addAndGet(sourceTypeCacheHits);
			SOURCE_TYPE_CACHE_MISSES.addAndGet(sourceTypeCacheMisses);
			SIDEWAYS_TYPE_MORSELS.addAndGet(sidewaysTypeMorsels);
			SIDEWAYS_SUBJECTS.addAndGet(sidewaysSubjects);
			SIDEWAYS_EDGE_PROBES.addAndGet(sidewaysEdgeProbes);
			SIDEWAYS_EDGE_MATCHES.addAndGet(sidewaysEdgeMatches);
			SIDEWAYS_ROOT_COUNT_BATCHES.addAndGet(sidewaysRootCountBatches);
			DENSE_TARGET_BREAKERS.addAndGet(denseTargetBreakers);
			RADIX_TARGET_BREAKERS.addAndGet(radixTargetBreakers);
			TARGET_TYPE_BATCH_LOOKUPS.addAndGet(targetTypeBatchLookups);
			TARGET_TYPE_LOOKUPS.addAndGet(targetTypeLookups);
			UNIQUE_TARGETS_RESOLVED.addAndGet(uniqueTargetsResolved);
			TARGET_TYPE_RUNS_DECODED.addAndGet(targetTypeRunsDecoded);
			PEAK_MORSEL_FIBERS.accumulateAndGet(peakMorselFibers, Math::max);
			BORROWED_TYPE_SLICES.addAndGet(borrowedTypeSlices);
			LABEL_SYNOPSIS_SLICES.addAndGet(labelSynopsisSlices);
			HEADER_REJECTED_EDGE_PAGES.addAndGet(headerRejectedPages);
			if (parallel) {
				PARALLEL_ADJACENCY_MORSELS.addAndGet(morsels);
				PARALLEL_ADJACENCY_STEALS.addAndGet(steals);
			}
			if (optimization != null) {
				optimization.trackPageHeaderFastPaths();
				optimization.neighborKindHeaders(neighborKindHeaderChecks, neighborKindHeaderHits);
				optimization.headerRejectedPages(headerRejectedPages);
				String source = sidewaysTypeMorsels > 0 ? "SIDEWAYS_TYPE_MORSELS" : "PLANE_MORSELS";
				if (borrowedTypeSlices > 0) {
					source += "+BORROWED_TYPE_SLICES";
				}
				optimization.source(source);
				optimization.rootsVisited(predicateRoots);
				optimization.rootIdsDecoded(predicateRoots);
				optimization.fibersVisited(edgeFibers);
				optimization.neighborIdsDecoded(Math.addExact(headerNeighborIdsDecoded, Math.addExact(
						bulkNeighborsDecoded, targetTypeRunsDecoded)));
				optimization.rootMetadataReads(sidewaysRootCountBatches);
				optimization.fiberMetadataReads(edgeFibers);
				optimization.sipWindows(sidewaysTypeMorsels, sidewaysSubjects);
				optimization.morsels(morsels);
				optimization.steals(steals);
				if (denseTargetBreakers > 0 && radixTargetBreakers > 0) {
					optimization.setKernel("DENSE_MASK+RADIX");
				} else if (denseTargetBreakers > 0) {
					optimization.setKernel("DENSE_MASK");
				} else if (radixTargetBreakers > 0) {
					optimization.setKernel("RADIX");
				}
			}
		}
	}

	/**
	 * Null-tolerant close, so partly opened views can be passed as they are.
	 */
	private static void closeAdjacency(final NativeLmdbQuerySource.NativeAdjacency adjacency) {
		if (adjacency != null) {
			adjacency.close();
		}
	}

	/**
	 * Adds, per accepted predicate of this instance, the source-type multiplicity times the edge
	 * run size. Without a node-predicate view every catalog predicate is probed in the dynamic
	 * view: a positive result is a run handle, -2 is an error, any other value means no run.
	 */
	private void accumulateUsage(final long instance, final long sourceTypeMultiplicity,
			final LongHashSet acceptedPredicates,
			final NativeLmdbQuerySource.NodePredicates outgoingPredicates,
			final NativeLmdbQuerySource.DynamicAdjacency dynamicOutgoing, final long[] predicateCatalog,
			final LongCountMap counters) {
		if (outgoingPredicates == null) {
			DYNAMIC_PREDICATE_SWEEPS.incrementAndGet();
			int pollTick = 0;
			for (final long predicate : predicateCatalog) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
					continue;
				}
				final long run = dynamicOutgoing.runFor(instance, predicate);
				if (run > 0L) {
					counters.add(predicate, Math.multiplyExact(sourceTypeMultiplicity, dynamicOutgoing.size(run)));
				} else if (run == -2L) {
					throw new IllegalStateException("complete dynamic outgoing view declined node-predicate pair");
				}
			}
			return;
		}
		// A complete view must give a row cursor for every instance asked about; null is an error.
		try (NativeLmdbQuerySource.NodePredicates.PredicateRowCursor cursor = outgoingPredicates.openRow(instance)) {
			if (cursor == null) {
				throw new IllegalStateException(
						"complete outgoing node-predicate view declined node " + Long.toUnsignedString(instance));
			}
			// An empty row adds nothing and is not counted as a visited row.
			if (!cursor.advance()) {
				return;
			}
			NODE_PREDICATE_ROWS_VISITED.incrementAndGet();
			int pollTick = 0;
			do {
				LmdbNativeProbeDeadline.poll(++pollTick);
				final long predicate = cursor.predicate();
				// continue in a do-while jumps to the loop condition, so the cursor still advances
				// past a rejected predicate.
				if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
					continue;
				}
				final long contribution = Math.multiplyExact(sourceTypeMultiplicity,
						outgoingPredicates.size(cursor.runHandle()));
				counters.add(predicate, contribution);
			} while (cursor.advance());
		}
	}

	/**
	 * Merges the outgoing runs of one instance and adds the counts of the target types reached through them. Without
	 * a node-predicate view, every catalog predicate is probed in the dynamic adjacency instead.
	 */
	private void accumulateLinkage(long instance, long sourceTypeMultiplicity, LongHashSet acceptedPredicates,
			NativeLmdbQuerySource.NodePredicates outgoingPredicates,
			NativeLmdbQuerySource.DynamicAdjacency dynamicOutgoing, long[] predicateCatalog,
			NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns, RunMerge targetMerge,
			LongCountMap counters) {
		if (outgoingPredicates == null) {
			DYNAMIC_PREDICATE_SWEEPS.incrementAndGet();
			targetMerge.clear();
			int pollTick = 0;
			for (long predicate : predicateCatalog) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (acceptedPredicates == null || acceptedPredicates.contains(predicate)) {
					long run = dynamicOutgoing.runFor(instance, predicate);
					if (run > 0L) {
						targetMerge.add(run, dynamicOutgoing.size(run));
					} else if (run == -2L) {
						throw new IllegalStateException("complete dynamic outgoing view declined node-predicate pair");
					}
				}
			}
			PEAK_PREDICATES_MERGED.accumulateAndGet(targetMerge.entryCount(), Math::max);
			accumulateMergedTargets(sourceTypeMultiplicity, targetTypeRuns, targetMerge, counters);
			return;
		}
		// Collects each accepted predicate's non-empty target run; the merge then visits each
		// distinct target once across all predicates.
		targetMerge.clear();
		try (NativeLmdbQuerySource.NodePredicates.PredicateRowCursor cursor = outgoingPredicates.openRow(instance)) {
			if (cursor == null) {
				throw new IllegalStateException("complete outgoing node-predicate view declined node "
						+ Long.toUnsignedString(instance));
			}
			if (!cursor.advance()) {
				return;
			}
			NODE_PREDICATE_ROWS_VISITED.incrementAndGet();
			int pollTick = 0;
			do {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (acceptedPredicates == null || acceptedPredicates.contains(cursor.predicate())) {
					long run = cursor.runHandle();
					long runSize = outgoingPredicates.size(run);
					if (runSize > 0L) {
						targetMerge.add(run, runSize);
					}
				}
			} while (cursor.advance());
		}
		PEAK_PREDICATES_MERGED.accumulateAndGet(targetMerge.entryCount(), Math::max);
		accumulateMergedTargets(sourceTypeMultiplicity, targetTypeRuns, targetMerge, counters);
	}

	/** Adds, for every merged target, its type run weighted by the source and edge multiplicities. */
	private void accumulateMergedTargets(long sourceTypeMultiplicity,
			NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns, RunMerge targetMerge,
			LongCountMap counters) {
		int pollTick = 0;
		while (targetMerge.advanceTarget()) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			long target = targetMerge.target();
			long targetTypeRunSize = targetTypeRuns.bind(target);
			TARGET_TYPE_LOOKUPS.incrementAndGet();
			// -1 means the target has no types; other non-positive sizes mean the view refused it.
			if (targetTypeRunSize == -1L) {
				continue;
			}
			if (targetTypeRunSize <= 0L) {
				throw new IllegalStateException("complete outgoing type view declined target "
						+ Long.toUnsignedString(target));
			}
			// Example: source multiplicity 2, a target reached by 3 edges and target type run [T,
			// T, U] add 2*3*2 = 12 to T and 2*3*1 = 6 to U.
			long sourceAndEdgeMultiplicity = Math.multiplyExact(sourceTypeMultiplicity, targetMerge.multiplicity());
			long next;
			for (long offset = 0L; offset < targetTypeRunSize; offset = next) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				long targetType = targetTypeRuns.neighborAt(offset);
				// skip over repeats of the same target type
				for (next = offset + 1L; next < targetTypeRunSize
						&& targetTypeRuns.neighborAt(next) == targetType; next++) {
					LmdbNativeProbeDeadline.poll(++pollTick);
				}
				counters.add(targetType, Math.multiplyExact(sourceAndEdgeMultiplicity, next - offset));
			}
		}
	}

	/**
	 * Builds one row per used slot; the source type goes to subjectTypeKeyPosition and the counted
	 * key, predicate or target type, to the other slot.
	 */
	private void emitTypeCounters(List<BindingSet> results, long sourceType, LongCountMap counters) {
		int pollTick = 0;
		for (int i = 0; i < counters.keys.length; i++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (counters.used[i]) {
				QueryBindingSet row = new QueryBindingSet(groupNames.length + aggregateNames.length);
				long[] keys = new long[2];
				keys[subjectTypeKeyPosition] = sourceType;
				keys[1 - subjectTypeKeyPosition] = counters.keys[i];
				for (int group = 0; group < groupNames.length; group++) {
					row.addBinding(groupNames[group],
							source.lazyValue(keys[group], layout.positionMask(groupNames[group])));
				}
				for (String aggregateName : aggregateNames) {
					row.addBinding(aggregateName,
							SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(counters.counts[i])));
				}
				results.add(row);
			}
		}
	}

	/**
	 * Heap merge over neighbor runs addressed by handle, reading neighbors one at a time through
	 * the RunView; yields each distinct neighbor with its total count.
	 */
	private static final class RunMerge {
		private final NativeLmdbQuerySource.RunView view;
		private long[] handles = new long[16];
		private long[] offsets = new long[16];
		private long[] sizes = new long[16];
		private long[] neighbors = new long[16];
		private int[] heap = new int[16];
		private int entries;
		private int heapSize;
		private long target;
		private long multiplicity;

		private RunMerge(NativeLmdbQuerySource.RunView view) {
			this.view = view;
		}

		void clear() {
			entries = 0;
			heapSize = 0;
		}

		/**
		 * Reads the first neighbor at once, so each added run must have at least one entry; the
		 * node-predicate path adds only runs of positive size.
		 */
		void add(long handle, long size) {
			ensureCapacity(entries + 1);
			int entry = entries++;
			handles[entry] = handle;
			offsets[entry] = 0L;
			sizes[entry] = size;
			neighbors[entry] = view.neighborAt(handle, 0L);
			push(entry);
		}

		int entryCount() {
			return entries;
		}

		/**
		 * Example: runs [4, 4, 7] and [4, 9] yield 4 with multiplicity 3, then 7 and 9 once each;
		 * entries at run end are not pushed back.
		 */
		boolean advanceTarget() {
			if (heapSize == 0) {
				return false;
			}
			target = neighbors[heap[0]];
			multiplicity = 0L;
			int pollTick = 0;
			do {
				LmdbNativeProbeDeadline.poll(++pollTick);
				int entry = pop();
				long offset = offsets[entry];
				long size = sizes[entry];
				do {
					LmdbNativeProbeDeadline.poll(++pollTick);
					multiplicity = Math.addExact(multiplicity, 1L);
					offset++;
				} while (offset < size && view.neighborAt(handles[entry], offset) == target);
				offsets[entry] = offset;
				if (offset < size) {
					neighbors[entry] = view.neighborAt(handles[entry], offset);
					push(entry);
				}
			} while (heapSize > 0 && neighbors[heap[0]] == target);
			return true;
		}

		long target() {
			return target;
		}

		long multiplicity() {
			return multiplicity;
		}

		/**
		 * One doubling suffices because add grows by a single entry at a time.
		 */
		private void ensureCapacity(int required) {
			if (required <= handles.length) {
				return;
			}
			int capacity = Math.multiplyExact(handles.length, 2);
			handles = Arrays.copyOf(handles, capacity);
			offsets = Arrays.copyOf(offsets, capacity);
			sizes = Arrays.copyOf(sizes, capacity);
			neighbors = Arrays.copyOf(neighbors, capacity);
			heap = Arrays.copyOf(heap, capacity);
		}

		private void push(int entry) {
			int position = heapSize++;
			while (position > 0) {
				int parent = (position - 1) >>> 1;
				if (compare(heap[parent], entry) <= 0) {
					break;
				}
				heap[position] = heap[parent];
				position = parent;
			}
			heap[position] = entry;
		}

		private int pop() {
			int result = heap[0];
			int replacement = heap[--heapSize];
			if (heapSize > 0) {
				int position = 0;
				while (true) {
					int left = position * 2 + 1;
					if (left >= heapSize) {
						break;
					}
					int right = left + 1;
					int child = right < heapSize && compare(heap[right], heap[left]) < 0 ? right : left;
					if (compare(replacement, heap[child]) <= 0) {
						break;
					}
					heap[position] = heap[child];
					position = child;
				}
				heap[position] = replacement;
			}
			return result;
		}

		private int compare(int left, int right) {
			return Long.compareUnsigned(neighbors[left], neighbors[right]);
		}
	}

	/**
	 * Passed to GroupKey.refill together with the key's own ids, listing slots 0 and 1 in order.
	 */
	private static final int[] IDENTITY_KEY_SLOTS = { 0, 1 };

	/**
	 * Unbounded form without failure checks, used by the sequential table scan.
	 */
	private void coScan(RecordIterator rows, long[] stopBeforeSubject, LongHashSet acceptedPredicates,
			NativeLmdbQuerySource.NativeProbe targetTypeProbe, Map<GroupKey, long[]> table) throws IOException {
		coScan(rows, stopBeforeSubject, acceptedPredicates, targetTypeProbe, table, null);
	}

	/**
	 * Counts over subject-ordered rows, grouped into runs per subject; stops before stopBeforeSubject or once a peer
	 * has published a failure.
	 */
	private void coScan(RecordIterator rows, long[] stopBeforeSubject, LongHashSet acceptedPredicates,
			NativeLmdbQuerySource.NativeProbe targetTypeProbe, Map<GroupKey, long[]> table,
			AtomicReference<Throwable> workerFailure) throws IOException {
		// probeKey is reused for every lookup; increment stores a copy only when a new group
		// appears.
		GroupKey probeKey = new GroupKey(new long[IDENTITY_KEY_SLOTS.length]);
		// Four longs per row: subject, predicate and object are read from offsets 0, 1 and 2; the
		// fourth is not read here.
		long[] batch = new long[BATCH_ROWS * 4];
		long subject = 0L;
		boolean inRun = false;
		long[] runPredicates = new long[64];
		long[] runObjects = new long[64];
		int runSize = 0;
		int pollTick = 0;
		scan: while (workerFailure == null || workerFailure.get() == null) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			// A short fill means the iterator is exhausted; the check below ends the loop after
			// processing it.
			int filled = rows.fill(batch, BATCH_ROWS);
			if (filled <= 0) {
				break;
			}
			for (int i = 0; i < filled; i++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					break scan;
				}
				int row = i * 4;
				// Rows are subject-ordered, so the first row at or past the split subject
				// (unsigned) ends this range.
				if (stopBeforeSubject != null
						&& Long.compareUnsigned(batch[row], stopBeforeSubject[0]) >= 0) {
					break scan;
				}
				// A subject change closes the previous subject's run; the run must be whole
				// because a subject's types and edges are matched within one run.
				if (!inRun || batch[row] != subject) {
					if (inRun) {
						flushRun(runPredicates, runObjects, runSize, acceptedPredicates, targetTypeProbe,
								table, probeKey, workerFailure);
						// a stopped peer aborted this run early, so do not start a fresh one
						if (workerFailure != null && workerFailure.get() != null) {
							break scan;
						}
					}
					subject = batch[row];
					inRun = true;
					runSize = 0;
				}
				// Run buffers double when full and are reused across subjects.
				if (runSize == runPredicates.length) {
					runPredicates = Arrays.copyOf(runPredicates, runSize * 2);
					runObjects = Arrays.copyOf(runObjects, runSize * 2);
				}
				runPredicates[runSize] = batch[row + 1];
				runObjects[runSize] = batch[row + 2];
				runSize++;
			}
			if (filled < BATCH_ROWS) {
				break;
			}
		}
		// The final run is folded unless a peer failure stopped the scan.
		if (inRun && (workerFailure == null || workerFailure.get() == null)) {
			flushRun(runPredicates, runObjects, runSize, acceptedPredicates, targetTypeProbe, table, probeKey,
					workerFailure);
		}
	}

	/** Folds one completed subject run; once a peer has published a failure it stops probing promptly. */
	private void flushRun(long[] runPredicates, long[] runObjects, int runSize, LongHashSet acceptedPredicates,
			NativeLmdbQuerySource.NativeProbe targetTypeProbe, Map<GroupKey, long[]> table, GroupKey probeKey,
			AtomicReference<Throwable> workerFailure) throws IOException {
		// Example: a run with two type rows (types A, B) and one name row, none filtered, gives
		// (A, type) 2, (B, type) 2, (A, name) 1 and (B, name) 1, because type rows count as edges
		// too.
		int typeCount = 0;
		int pollTick = 0;
		for (int i = 0; i < runSize; i++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			if (runPredicates[i] == subjectTypePredicate) {
				typeCount++;
			}
		}
		// A subject without type statements contributes nothing.
		if (typeCount == 0) {
			return;
		}
		long[] subjectTypes = new long[typeCount];
		int t = 0;
		for (int i = 0; i < runSize; i++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			if (runPredicates[i] == subjectTypePredicate) {
				subjectTypes[t++] = runObjects[i];
			}
		}
		for (int i = 0; i < runSize; i++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long predicate = runPredicates[i];
			if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
				continue;
			}
			// Linkage mode reads the object's type statements and counts each target type once per
			// subject type; an object without types adds nothing.
			if (linkageMode()) {
				long object = runObjects[i];
				// The probe fixes the object and the object type predicate in the first two
				// positions; the third column of each returned row is the target type.
				try (RecordIterator targetTypes = targetTypeProbe.open(object, objectTypePredicate, -1L, -1L)) {
					long[] targetTypeRow;
					while ((targetTypeRow = targetTypes.next()) != null) {
						LmdbNativeProbeDeadline.poll(++pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						long targetType = targetTypeRow[2];
						for (long subjectType : subjectTypes) {
							LmdbNativeProbeDeadline.poll(++pollTick);
							if (peerStopped(workerFailure, pollTick)) {
								return;
							}
							increment(table, subjectType, targetType, probeKey);
						}
					}
				}
			} else {
				for (long subjectType : subjectTypes) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					increment(table, subjectType, predicate, probeKey);
				}
			}
		}
	}

	/**
	 * Writes the pair into the reusable probe key in output slot order; a new group stores a copy
	 * of the key because the probe is overwritten on the next call.
	 */
	private void increment(Map<GroupKey, long[]> table, long subjectTypeKey, long secondKey, GroupKey probeKey) {
		probeKey.ids[subjectTypeKeyPosition] = subjectTypeKey;
		probeKey.ids[1 - subjectTypeKeyPosition] = secondKey;
		probeKey.refill(probeKey.ids, IDENTITY_KEY_SLOTS);
		long[] counter = table.get(probeKey);
		if (counter == null) {
			counter = new long[1];
			table.put(probeKey.storedCopy(), counter);
		}
		counter[0]++;
	}

	/**
	 * @return the merged counts, or null when parallel scanning is not available or the estimate is below the
	 *         parallel threshold
	 */
	private Map<GroupKey, long[]> tryParallelScan(LongHashSet acceptedPredicates) throws IOException {
		// Declines unless the whole-store estimate reaches the threshold (default 500000, disabled
		// when 0 or less), two or more workers are granted, and the store yields a subject prefix
		// plan and split values.
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0) {
			double estimate = source.estimate(-1L, -1L, -1L, -1L);
			if (!Double.isFinite(estimate) || estimate < threshold) {
				return null;
			}
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		LmdbPrefixRunPlan subjectPlan = source.prefixRunPlan(new int[]{0}, -1L, -1L, -1L, -1L);
		if (subjectPlan == null) {
			return null;
		}
		try (LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines
				.tryReserveTasks(false, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			// Requests workers * 4 split values on the subject position, which gives each worker
			// several ranges to claim from the queue.
			long[][] splits = source.prefixRunSplitValues(subjectPlan, -1L, -1L, -1L, -1L, workers * 4, 1);
			if (splits == null || splits.length == 0) {
				return null;
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			List<Future<Map<GroupKey, long[]>>> futures = new ArrayList<>(workers);
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
			Throwable primaryFailure = null;
			try {
				// the split values cut the subject order into ranges that workers claim from a shared queue
				int ranges = splits.length + 1;
				ConcurrentLinkedQueue<Integer> queue = new ConcurrentLinkedQueue<>();
				for (int i = 0; i < ranges; i++) {
					queue.add(i);
				}
				try {
					for (int w = 0; w < workers; w++) {
						NativeLmdbQuerySource workerSource = sources[w];
						NativeExecutionContext.WorkerContext replayContext = NativeExecutionContext
								.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							Map<GroupKey, long[]> local = new HashMap<>();
							try (QueryExecutionContext.Activation replayScope = replayContext.activate();
									LmdbNativeProbeDeadline.Scope ignored = LmdbNativeProbeDeadline
											.inherit(probeParent);
									NativeLmdbQuerySource.NativeProbe targetTypes = linkageMode()
											? workerSource.newProbe()
											: null) {
								int pollTick = 0;
								Integer range;
								// Workers keep claiming ranges until the queue is empty or a
								// failure is published.
								while (workerFailure.get() == null && (range = queue.poll()) != null) {
									LmdbNativeProbeDeadline.poll(++pollTick);
									// Range 0 starts at the first subject and the last range has
									// no upper split: with splits [s1, s2] the ranges are [start,
									// s1), [s1, s2) and [s2, end).
									long[] lo = range == 0 ? null : splits[range - 1];
									long[] hi = range == splits.length ? null : splits[range];
									try (RecordIterator rows = workerSource.lmdbStatements(
											StatementOrder.S, -1L, -1L, -1L, -1L, null)) {
										// If no row lies at or after the lower split, the range is
										// empty and skipped.
										if (lo != null && !rows.seekForward(lo[0], 0L, 0L, 0L)) {
											continue;
										}
										coScan(rows, hi, acceptedPredicates, targetTypes, local, workerFailure);
									}
								}
							} catch (IOException | RuntimeException | Error failure) {
								workerFailure.compareAndSet(null, failure);
								throw failure;
							}
							return local;
						}));
					}
				} catch (RuntimeException | Error submissionFailure) {
					rethrowPublishedWorkerFailure(workerFailure, submissionFailure);
				}
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				// Sums per-worker tables group by group into one map.
				Map<GroupKey, long[]> merged = new HashMap<>();
				int mergePollTick = 0;
				for (Future<Map<GroupKey, long[]>> future : futures) {
					LmdbNativeProbeDeadline.poll(++mergePollTick);
					try {
						for (Map.Entry<GroupKey, long[]> entry : future.get().entrySet()) {
							LmdbNativeProbeDeadline.poll(++mergePollTick);
							merged.computeIfAbsent(entry.getKey(), ignored -> new long[1])[0] += entry.getValue()[0];
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new QueryEvaluationException(e);
					} catch (ExecutionException e) {
						rethrowWorkerFailure(e.getCause() == null ? e : e.getCause());
					}
				}
				return merged;
			} catch (IOException | RuntimeException | Error failure) {
				primaryFailure = failure;
				workerFailure.compareAndSet(null, failure);
				throw failure;
			} finally {
				Throwable failure = drainAndCloseWorkers(futures, workerFailure, sources, primaryFailure);
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}
	}

	/**
	 * Closes every non-null source even after one fails; the first failure is thrown with later
	 * ones suppressed.
	 */
	private static void closeAll(NativeLmdbQuerySource.ParallelSource[] sources) {
		if (sources == null) {
			return;
		}
		Throwable failure = null;
		for (NativeLmdbQuerySource.ParallelSource source : sources) {
			if (source != null) {
				try {
					source.close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				}
			}
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}

}
