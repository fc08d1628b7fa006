/*
 * Computes grouped aggregates over predicates straight from the store's predicate-level prefix
 * runs, so no statement is read one by one. A prefix-run cursor yields one run per predicate with
 * its row count. fill packs up to 256 runs into a reusable batch. consume decodes each predicate
 * id, classifies it into a literal key, and adds per-channel contributions to a
 * NativeStructuralCounts table, which then becomes the result cursor. prepare runs a copy bound to
 * the row's source in exact mode, where unsupported input is declined. The public evaluate methods
 * instead fall back to a lazily compiled generic step for the original expression.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Groups predicate planes by a classifier-derived key.
 *
 * <p>
 * A row channel adds the statement count of each predicate plane; a distinct-predicate channel adds one per plane. A
 * plane is never expanded to read the statements it represents.
 * </p>
 */
@Experimental
final class LmdbNativePredicatePlaneGroups implements NativeAggregateAlternative {

    /**
     * Population counted by one aggregate channel.
     */
    enum ChannelKind {
        /** Population of statement-position rows. */
        ROWS,
        /** Population of distinct predicate planes. */
        DISTINCT_PREDICATES
    }

    /**
     * Binds one predicate-plane channel to an aggregate output.
     */
    record Channel(String bindingName, ChannelKind kind) {
    }

    /**
     * Derives the group key for one predicate value.
     */
    @FunctionalInterface
    interface PredicateClassifier {

        /**
         * Returns the group key for one predicate; consume calls it once per plane, and planes
         * that yield equal literals are added into the same group.
         */
        Literal classify(IRI predicate);
    }

    /**
     * Derives the namespace of a predicate IRI: everything up to and including its last solidus or number sign.
     */
    static final PredicateClassifier NAMESPACE_CLASSIFIER = predicate -> {
        String iri = predicate.stringValue();
        int slash = iri.lastIndexOf('/');
        int hash = iri.lastIndexOf('#');
        int separator = Math.max(slash, hash);
        String namespace = separator < 0 ? "" : iri.substring(0, separator + 1);
        return SimpleValueFactory.getInstance().createLiteral(namespace);
    };

    /**
     * Upper bound on planes per batch; fill stops appending once the batch holds this many.
     */
    private static final int PLANE_BATCH_CAPACITY = 256;

    /**
     * Process-wide counters that the shown code only increments: per public construction, per
     * successful run, per non-empty batch, per plane, and per predicate decode.
     */
    static final AtomicLong PLANNED = new AtomicLong();
    static final AtomicLong RUNS = new AtomicLong();
    static final AtomicLong BATCHES = new AtomicLong();
    static final AtomicLong PLANES = new AtomicLong();
    static final AtomicLong PREDICATE_DECODES = new AtomicLong();

    private final NativeLmdbQuerySource source;
    /**
     * Passed to lazyValue when a predicate id from a plane is turned back into a Value.
     */
    private final int predicatePositionMask;
    private final LmdbPrefixRunPlan plan;
    private final String groupBindingName;
    private final Channel[] channels;
    private final PredicateClassifier classifier;
    private final LmdbNativeEvaluationStrategy strategy;
    private final NativeValuePositionAnalysis valuePositions;
    private final TupleExpr originalExpr;
    private final QueryEvaluationContext context;
    /**
     * Built at most once by the synchronized genericStep(), and only when a fallback is needed.
     */
    private QueryEvaluationStep genericStep;

    LmdbNativePredicatePlaneGroups(NativeLmdbQuerySource source, LmdbPrefixRunPlan plan,
            String groupBindingName, Channel[] channels, PredicateClassifier classifier,
            int predicatePositionMask, LmdbNativeEvaluationStrategy strategy,
            TupleExpr originalExpr,
            QueryEvaluationContext context) {
        this.source = source;
        this.predicatePositionMask = predicatePositionMask;
        this.plan = plan;
        this.groupBindingName = groupBindingName;
        // The array is cloned so later changes to the caller's array cannot alter channel order;
        // the bound copy shares this clone because the shown code never writes to it.
        this.channels = channels.clone();
        this.classifier = classifier;
        this.strategy = strategy;
        // Snapshot taken at planning time so that a later generic compilation uses the value
        // positions in effect when this plan was built.
        this.valuePositions = strategy.valuePositionSnapshot();
        this.originalExpr = originalExpr;
        this.context = context;
        PLANNED.incrementAndGet();
    }

    /**
     * Rebinds a plan to another source while sharing its configuration; unlike the public
     * constructor it does not bump PLANNED.
     */
    private LmdbNativePredicatePlaneGroups(LmdbNativePredicatePlaneGroups original,
            NativeLmdbQuerySource source) {
        this.source = source;
        this.predicatePositionMask = original.predicatePositionMask;
        this.plan = original.plan;
        this.groupBindingName = original.groupBindingName;
        this.channels = original.channels;
        this.classifier = original.classifier;
        this.strategy = original.strategy;
        this.valuePositions = original.valuePositions;
        this.originalExpr = original.originalExpr;
        this.context = original.context;
    }

    @Override
    public NativeAggregateAlternative.Prepared prepare(RowState row) throws IOException {
        // The estimate and the evaluation both use row.source; exact is true, so correlated input
        // or a missing cursor is declined rather than run generically.
        LmdbNativePredicatePlaneGroups bound = new LmdbNativePredicatePlaneGroups(this, row.source);
        return NativeAggregateAlternative.unpriced(row, bound.estimateWork(row.source),
                originalExpr, "predicatePlaneGroups",
                (bindings, owner) -> bound.evaluate(bindings, owner, true));
    }

    @Override
    public LmdbNativeWork estimateWork(NativeLmdbQuerySource source) throws IOException {
        // Planes can only be counted when the plan uses adjacency; otherwise the cost is reported
        // as unknown.
        if (!plan.usesAdjacency()) {
            return LmdbNativeWork.UNKNOWN;
        }
        try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
                NativeLmdbQuerySource.WildcardAdjacency planes = probe.wildcardAdjacency(true)) {
            if (planes == null) {
                return LmdbNativeWork.UNKNOWN;
            }
            // With 100 predicates and 2 channels the work is 100 × (2 + 2) = 400; a null adjacency
            // yields UNKNOWN.
            return LmdbNativeWork.exact(planes.predicateCount() * (2d + channels.length));
        }
    }

    @Override
    public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
        return evaluate(bindings, NativeCancellationToken.forSource(source));
    }

    @Override
    public CloseableIteration<BindingSet> evaluate(
            BindingSet bindings, NativeCancellationToken owner) {
        return evaluate(bindings, owner, false);
    }

    private CloseableIteration<BindingSet> evaluate(BindingSet bindings,
            NativeCancellationToken owner, boolean exact) {
        // A child token of the owner, so cancelling the owner also stops this evaluation.
        NativeCancellationToken cancellation = new NativeCancellationToken(owner);
        cancellation.check();
        if (!bindings.isEmpty()) {
            /* Correlated input is declined or handed to the generic evaluation. */
            return exact ? NativeAggregateAlternative.decline(
                    originalExpr, "predicatePlaneGroups",
                    "native predicate-plane input is correlated")
                    : NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
        }
        // Both spans are completed only after a result is produced; try-with-resources closes them
        // in reverse order whether or not evaluation fails.
        try (NativeExecutionPhaseEvent.Span scan = NativeExecutionPhaseEvent
                .startNested("scan", cancellation);
                NativeExecutionPhaseEvent.Span expressions = NativeExecutionPhaseEvent
                        .startNested("expressions", cancellation)) {
            CloseableIteration<BindingSet> result =
                    evaluateUnmeasured(bindings, cancellation, exact);
            expressions.complete();
            scan.complete();
            return result;
        }
    }

    private CloseableIteration<BindingSet> evaluateUnmeasured(BindingSet bindings,
            NativeCancellationToken cancellation,
            boolean exact) {
        // Telemetry may be null, so every later use of it is null-guarded.
        LmdbAdjacencyOptimizationTelemetry telemetry = LmdbAdjacencyOptimizationTelemetry.create(
                originalExpr, LmdbAdjacencyOptimizationTelemetry.Grain.PLANE,
                LmdbAdjacencyOptimizationTelemetry.Direction.BOTH);
        if (telemetry != null) {
            telemetry.trackPayloadDecodes();
        }
        NativeStructuralCounts groups;
        try {
            groups = collectGroups(telemetry, cancellation);
        } catch (IOException e) {
            throw new QueryEvaluationException(e);
        }
        // A null result means the prefix cursor was unavailable; cancellation is checked first so
        // that a cancelled query fails instead of declining or falling back.
        if (groups == null) {
            cancellation.check();
            return exact ? NativeAggregateAlternative.decline(originalExpr,
                    "predicatePlaneGroups",
                    "native predicate-plane prefix cursor unavailable")
                    : NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings),
                            source);
        }
        try {
            cancellation.check();
            // Binding names follow channel order, matching the indices of the contribution array
            // filled in consume.
            String[] names = new String[channels.length];
            for (int index = 0; index < names.length; index++) {
                names[index] = channels[index].bindingName();
            }
            NativeResultCursor rows = groups.results(groupBindingName, names);
            cancellation.check();
            RUNS.incrementAndGet();
            if (telemetry != null) {
                telemetry.publish(originalExpr);
            }
            LmdbNativeExplain.recordExecutionPath(originalExpr, "predicatePlaneGroups");
            return NativeResultSteps.rdf(rows);
        } catch (Throwable failure) {
            NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(groups, failure));
            throw new AssertionError("unreachable");
        }
    }

    private NativeStructuralCounts collectGroups(
            LmdbAdjacencyOptimizationTelemetry telemetry,
            NativeCancellationToken cancellation) throws IOException {
        cancellation.check();
        // The counts table is owned by this method until it is returned; on every other exit path,
        // including a null cursor, the finally block closes it.
        NativeStructuralCounts groups = new NativeStructuralCounts(
                source, cancellation, channels.length, false);
        // Set only just before the table is returned, which hands ownership of the table to the
        // caller.
        boolean transferred = false;
        Throwable primary = null;
        try {
            try (KernelRuntime.AggregateMemory workspace = KernelRuntime.AggregateMemory
                    .forLedger(groups.ledger());
                    LmdbPrefixRunCursor cursor = source.prefixRuns(
                            plan, -1, -1, -1, -1, true)) {
                // Returning null here still runs the finally block, so the unused groups table is
                // closed.
                if (cursor == null) {
                    return null;
                }
                /* Batch storage plus one contribution slot per channel is charged to the query's ledger. */
                workspace.reserve(9296L + channels.length * (long) Long.BYTES);
                NativeLmdbQuerySource.NativeAdjacency.PlaneBatch batch =
                        new NativeLmdbQuerySource.NativeAdjacency.PlaneBatch(PLANE_BATCH_CAPACITY);
                long[] contributions = new long[channels.length];
                // Each pass processes one full or partial batch; an empty fill ends the loop.
                while (fill(cursor, batch, cancellation)) {
                    if (telemetry != null) {
                        telemetry.planesVisited(batch.size());
                        telemetry.planeMetadataReads(batch.size());
                    }
                    consume(batch, groups, contributions, cancellation);
                }
            }
            cancellation.check();
            if (telemetry != null) {
                telemetry.source("PREDICATE_PLANE_METADATA");
            }
            transferred = true;
            return groups;
        } catch (IOException | RuntimeException | Error failure) {
            primary = failure;
            throw failure;
        } finally {
            if (!transferred) {
                Throwable failure = KernelRuntime.closeResource(groups, primary);
                // A close failure different from the primary failure is thrown in its place, with
                // the primary attached by closeResource.
                if (failure != primary) {
                    NativeContextClosingIteration.throwFailure(failure);
                }
            }
        }
    }

    private static boolean fill(LmdbPrefixRunCursor cursor,
            NativeLmdbQuerySource.NativeAdjacency.PlaneBatch batch,
            NativeCancellationToken cancellation) throws IOException {
        // The batch is reused, so it is cleared before each fill; element 1 of each run's prefix
        // is taken as the predicate id and the run's row count as the quad count.
        batch.clear();
        while (batch.size() < batch.capacity() && cursor.next()) {
            cancellation.poll(batch.size());
            batch.append(cursor.prefixValue(1), cursor.runRowCount(), -1, -1);
        }
        cancellation.check();
        // Counters are bumped only for non-empty batches, so BATCHES counts exactly the batches
        // that consume sees.
        if (batch.size() == 0) {
            return false;
        }
        BATCHES.incrementAndGet();
        PLANES.addAndGet(batch.size());
        return true;
    }

    private void consume(NativeLmdbQuerySource.NativeAdjacency.PlaneBatch batch,
            NativeStructuralCounts groups, long[] contributions,
            NativeCancellationToken cancellation) {
        long[] predicates = batch.predicates();
        long[] quadCounts = batch.quadCounts();
        for (int lane = 0; lane < batch.size(); lane++) {
            cancellation.poll(lane);
            // Predicate ids are decoded lazily with the predicate position mask; a value that is
            // not an IRI aborts the query, because the classifier accepts only IRIs.
            Value value = source.lazyValue(predicates[lane], predicatePositionMask);
            PREDICATE_DECODES.incrementAndGet();
            if (!(value instanceof IRI)) {
                throw new QueryEvaluationException(
                        "statement predicate id did not resolve to an IRI: " + predicates[lane]);
            }
            Literal key = classifier.classify((IRI) value);
            // With channels [ROWS, DISTINCT_PREDICATES], a plane of 42 statements contributes {42,
            // 1} to its key's group.
            for (int channel = 0; channel < channels.length; channel++) {
                cancellation.poll(channel);
                /* Row channels add the plane's statement count; other channels count the plane once. */
                contributions[channel] = channels[channel].kind() == ChannelKind.ROWS
                        ? quadCounts[lane]
                        : 1L;
            }
            groups.add(key, contributions);
        }
    }

    /**
     * Synchronized so that concurrent fallbacks compile the generic step once and then share it.
     */
    private synchronized QueryEvaluationStep genericStep() {
        if (genericStep == null) {
            genericStep = strategy.withValuePositions(valuePositions,
                    () -> strategy.genericPrecompile(originalExpr, context));
        }
        return genericStep;
    }
}
