/*
 * Evaluates a GROUP BY subplan over an LMDB-backed native query source. Results come out two ways:
 * as RDF binding sets from evaluate, or as native rows from evaluateNative. physicalPlan quotes an
 * ordered and a table grouping plan through a strategy arbiter, and the chosen plan re-enters
 * evaluateNative with that plan fixed. Bound OPTIONAL-only variables or entry bindings the row
 * seeder cannot represent go either to a native binding variant or to a lazily prepared generic
 * step. The caches for the generic step, its descriptor and the full-value alternative are filled
 * under this object's lock. adjacencyAggregate, typeMatrix and alternatives are assigned after
 * construction and copied onto each iteration built for normal evaluation.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.explanation.QueryExplanationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Serves both as an executable result step and as a describable physical plan; nativePhysicalPlan
 * reports the grouping shape, and the evaluate methods run it.
 */
@Experimental
final class NativeGroupStep implements NativeResultStep, LmdbNativePhysicalPlan {

    /**
     * Pairs an alternative evaluation step with a tag; nativePhysicalPlan reports each alternative
     * only by the simple class name of its step.
     */
    record Alternative(QueryEvaluationStep step, String tag) {
    }

    final NativeLmdbQuerySource source;
    final SlotPlan arg;
    final NativeSlotLayout layout;
    final int[] groupSlots;
    final AggregateSpec[] aggregates;
    final boolean strictCompare;
    final LmdbNativeEvaluationStrategy strategy;
    /**
     * Snapshot taken from the strategy once, at construction, or null without a strategy; it is
     * handed to GenericSubplanDescriptor.create when the generic fallback is first prepared.
     */
    final NativeValuePositionAnalysis valuePositions;
    final TupleExpr originalExpr;
    final QueryEvaluationContext context;
    /**
     * Names whose presence in the entry bindings diverts evaluation away from the plain native
     * path; hasOptionalOnlyBinding scans this array.
     */
    final String[] optionalOnlyNames;
    final PatternPlan prefixPattern;
    final LmdbPrefixRunPlan prefixRunPlan;
    final boolean prefixCountRunRows;
    final boolean prefixDistinctRuns;
    final NativeBooleanFilter prefixRunFilter;
    final LmdbNativeTermKindFilter prefixRootKindFilter;
    final long prefixMinRunCount;
    final LmdbNativeExistsIntersection existsIntersection;
    /**
     * Not final and assigned after construction; normal evaluation, the native cursor path and
     * explainStrategies pass it into each NativeGroupIteration, while the optional-only variant
     * path passes null.
     */
    LmdbAdjacencyAggregatePlan adjacencyAggregate;
    /**
     * Assigned after construction and copied onto the iteration on every non-variant path;
     * explainStrategies also previews its morsel strategies.
     */
    LmdbNativeTypeMatrix typeMatrix;
    /**
     * Starts as an immutable empty list so iterations and nativePhysicalPlan can loop over it
     * without a null check.
     */
    List<Alternative> alternatives = List.of();
    final ValueExpr havingCondition;
    /**
     * Distinct-aggregate plan computed once at construction by previewDistinctPlan; in this code
     * only nativePhysicalPlan reads it.
     */
    final NativeAggregateDistinctPlan distinctPlan;
    /**
     * Key plan handed to a synthetic source's forInvocation, so the per-call source knows which
     * keys this grouping generates.
     */
    final NativeGeneratedKeyPlan generatedKeys;
    // term-domain plan, or null when it does not apply to this grouping
    final NativeTermDomainPlan termDomain;
    // lazily prepared generic engine for this subplan
    QueryEvaluationStep genericStep;
    // when set, a generic step whose descriptor is not shareable is prepared per call in an evaluation-scoped context
    boolean rootEvaluationScoped;
    /**
     * Created on the first call to either genericStep overload and then shared by both, so the
     * expression is described only once.
     */
    private GenericSubplanDescriptor genericFallbackDescriptor;
    // invoked at most once to build the full-value alternative of this grouping
    Supplier<NativeGroupStep> fullValueCompiler;
    /**
     * Separates "not yet built" from "built and null", so a missing or null-returning compiler is
     * also consulted only once.
     */
    private boolean fullValueCompiled;
    private NativeGroupStep fullValueAlternative;

    /**
     * Builds the full-value alternative on first call and caches it. A null compiler caches null.
     * Setting fullValueCompiler after the first call has no effect. If the supplier throws, the
     * flag stays false and the next call retries.
     */
    synchronized NativeGroupStep fullValueAlternative() {
        if (!fullValueCompiled) {
            fullValueAlternative = fullValueCompiler == null ? null : fullValueCompiler.get();
            fullValueCompiled = true;
        }
        return fullValueAlternative;
    }

    /**
     * Convenience form that delegates to the full constructor with no root term-kind filter.
     */
    NativeGroupStep(
            NativeLmdbQuerySource source,
            SlotPlan arg,
            NativeSlotLayout layout,
            int[] groupSlots,
            AggregateSpec[] aggregates,
            boolean strictCompare,
            LmdbNativeEvaluationStrategy strategy,
            TupleExpr originalExpr,
            QueryEvaluationContext context,
            Set<String> optionalOnlyNames,
            PatternPlan prefixPattern,
            LmdbPrefixRunPlan prefixRunPlan,
            boolean prefixCountRunRows,
            boolean prefixDistinctRuns,
            NativeBooleanFilter prefixRunFilter,
            long prefixMinRunCount,
            LmdbNativeExistsIntersection existsIntersection,
            ValueExpr havingCondition) {
        this(source, arg, layout, groupSlots, aggregates, strictCompare, strategy, originalExpr, context,
                optionalOnlyNames, prefixPattern, prefixRunPlan, prefixCountRunRows, prefixDistinctRuns,
                prefixRunFilter, null, prefixMinRunCount, existsIntersection, havingCondition);
    }

    /**
     * optionalOnlyNames must be non-null, because isEmpty is called on it.
     */
    NativeGroupStep(
            NativeLmdbQuerySource source,
            SlotPlan arg,
            NativeSlotLayout layout,
            int[] groupSlots,
            AggregateSpec[] aggregates,
            boolean strictCompare,
            LmdbNativeEvaluationStrategy strategy,
            TupleExpr originalExpr,
            QueryEvaluationContext context,
            Set<String> optionalOnlyNames,
            PatternPlan prefixPattern,
            LmdbPrefixRunPlan prefixRunPlan,
            boolean prefixCountRunRows,
            boolean prefixDistinctRuns,
            NativeBooleanFilter prefixRunFilter,
            LmdbNativeTermKindFilter prefixRootKindFilter,
            long prefixMinRunCount,
            LmdbNativeExistsIntersection existsIntersection,
            ValueExpr havingCondition) {
        this.source = source;
        this.arg = arg;
        this.layout = layout;
        this.groupSlots = groupSlots;
        this.aggregates = aggregates;
        this.strictCompare = strictCompare;
        this.strategy = strategy;
        // Copied here so the generic fallback describes the expression against the positions as
        // they stood when this step was built.
        this.valuePositions = strategy == null ? null : strategy.valuePositionSnapshot();
        this.originalExpr = originalExpr;
        this.context = context;
        // An empty set maps to the compiler's shared empty array rather than a new one; otherwise
        // the set is copied to an array once for cheap repeated scans.
        this.optionalOnlyNames = optionalOnlyNames.isEmpty()
                ? LmdbNativeAggregateCompiler.NO_OPTIONAL_ONLY_NAMES : optionalOnlyNames.toArray(String[]::new);
        this.prefixPattern = prefixPattern;
        this.prefixRunPlan = prefixRunPlan;
        this.prefixCountRunRows = prefixCountRunRows;
        this.prefixDistinctRuns = prefixDistinctRuns;
        this.prefixRunFilter = prefixRunFilter;
        this.prefixRootKindFilter = prefixRootKindFilter;
        this.prefixMinRunCount = prefixMinRunCount;
        this.existsIntersection = existsIntersection;
        this.havingCondition = havingCondition;
        // These derived plans read arg, groupSlots, aggregates, source and layout, so they must
        // stay after those assignments; previewDistinctPlan in particular uses source and layout.
        this.generatedKeys = NativeGeneratedKeyPlan.group(arg, groupSlots, aggregates);
        this.termDomain = NativeTermDomainPlan.tryCreate(arg, groupSlots, aggregates, originalExpr);
        this.distinctPlan = previewDistinctPlan();
    }

    /**
     * Initializes a scratch row with empty bindings. If the row initializes, the order planner
     * picks the distinct channels and group-order prefix. If it does not, the plan uses no slot
     * order, one sequential channel set per aggregates, an empty prefix and zero.
     */
    private NativeAggregateDistinctPlan previewDistinctPlan() {
        RowState row = new RowState(source, layout, new QueryBindingSet());
        return LmdbNativeAggregateCompiler.initializeRow(row, row.base, source, layout)
                ? LmdbNativeOrderPlanner.aggregate(arg, groupSlots, aggregates, row)
                : new NativeAggregateDistinctPlan(arg, NativeSlotOrder.NONE,
                        AggregateDistinctChannels.sequential(aggregates), new int[0], 0);
    }

    /**
     * RDF evaluation with no scoped HAVING descriptor.
     */
    @Override
    public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
        return evaluate(bindings, null);
    }

    /**
     * Native evaluation with no fixed grouping plan, so the cursor is built without a preselected
     * plan.
     */
    @Override
    public NativeResultCursor evaluateNative(BindingSet bindings) {
        return evaluateNative(bindings, null);
    }

    /**
     * fixedPlan is non-null only when entered from a plan returned by physicalPlan. With null, the
     * cursor is built with this step as owner rather than a fixed plan.
     */
    private NativeResultCursor evaluateNative(
            BindingSet bindings,
            NativeGroupResultCursor.GroupingPlan fixedPlan) {
        // When every aggregate needs full values and arg needs no physical cells, native rows are
        // just the RDF evaluation converted, so nothing physical is built.
        if (fixedPlan == null && !requiresPhysicalResults()) {
            return NativeResultSteps.open(ignored -> evaluate(bindings), bindings);
        }
        // A bound OPTIONAL-only variable forces the RDF path. That path only yields full values,
        // so any aggregate demanding less is rejected instead of getting wrong cells.
        if (hasOptionalOnlyBinding(bindings)) {
            for (AggregateSpec aggregate : aggregates) {
                if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
                    throw new IllegalStateException(
                            "A generic aggregate boundary requires full RDF values");
                }
            }
            CloseableIteration<BindingSet> iteration = evaluate(bindings);
            // Reuses the execution context carried by the iteration, if any, and chains the
            // cancellation token to it. Otherwise the token stands alone.
            NativeExecutionContext owner = NativeExecutionContextCarrier.contextOf(iteration);
            NativeCancellationToken token = owner == null
                    ? new NativeCancellationToken()
                    : new NativeCancellationToken(owner.cancellation());
            return new NativeResultCursor() {
                @Override
                public NativeResultRow next() {
                    // Checked before each pull, so a cancelled query stops at the next row; a null
                    // return marks exhaustion.
                    token.check();
                    return iteration.hasNext()
                            ? NativeResultRow.fromBindingSet(iteration.next())
                            : null;
                }

                @Override
                public NativeExecutionContext executionContext() {
                    return owner;
                }

                @Override
                public NativeCancellationToken cancellation() {
                    return token;
                }

                @Override
                public void close() {
                    iteration.close();
                }
            };
        }
        // A synthetic source is rebound for this call with the generated keys and bindings. Any
        // other source is wrapped in a new evaluation source under the query's execution policy.
        SyntheticValueSource evaluation =
                source instanceof SyntheticValueSource synthetic
                        ? synthetic.forInvocation(generatedKeys, layout, bindings)
                        : SyntheticValueSource.forEvaluation(source, queryExecutionPolicy());
        if (strategy != null) {
            strategy.captureEvaluationValues(evaluation);
        }
        // Must run before the iteration is built, so a synthetic execution context sees the entry
        // bindings as its query base.
        initializeQueryBase(evaluation, bindings);
        NativeGroupIteration iteration =
                new NativeGroupIteration(evaluation, arg, layout, groupSlots, aggregates,
                        strictCompare, bindings, prefixPattern, prefixRunPlan,
                        prefixCountRunRows, prefixDistinctRuns, prefixRunFilter,
                        prefixRootKindFilter, prefixMinRunCount, existsIntersection,
                        adjacencyAggregate, havingCondition, originalExpr,
                        forcedExecutionStrategyName(), evaluationContext(evaluation));
        iteration.typeMatrix = typeMatrix;
        iteration.alternatives = alternatives;
        // The cursor closes the execution context only when the evaluation source is a new object
        // for this call and not inherited from an enclosing evaluation.
        boolean closeContext =
                evaluation != source && !SyntheticValueSource.inheritedEvaluation(evaluation);
        // With a fixed plan, opening may be wrapped by a diagnostic descriptor, which can be null.
        // The cursor is then built without an owning step, and IOException from opening becomes
        // QueryEvaluationException.
        if (fixedPlan != null) {
            NativeAggregateExecutionEvent.Descriptor diagnostic =
                    NativeAggregateExecutionEvent.describe(
                            iteration, fixedPlan.tag(),
                            NativeAggregatePhysicalPlan.typed(fixedPlan, iteration));
            try {
                return diagnostic == null
                        ? new NativeGroupResultCursor(null, iteration,
                                evaluation.executionContext(), closeContext, fixedPlan, true)
                        : diagnostic.open(() -> new NativeGroupResultCursor(null, iteration,
                                evaluation.executionContext(), closeContext, fixedPlan, true));
            } catch (IOException failure) {
                throw new QueryEvaluationException(failure);
            }
        }
        return new NativeGroupResultCursor(this, iteration,
                evaluation.executionContext(), closeContext);
    }

    /**
     * Returns null, leaving the caller to evaluate normally, when an OPTIONAL-only variable is
     * bound or the entry bindings cannot be seeded into native rows.
     */
    @Override
    public NativePhysicalResultPlan physicalPlan(BindingSet bindings) {
        if (hasOptionalOnlyBinding(bindings)
                || !NativeRowSeeder.supports(bindings, layout, source)) {
            return null;
        }
        // Planning always uses an invocation-bound source, whose execution context is closed in
        // the finally block below even on success. Later execution builds its own source again.
        SyntheticValueSource planningSource =
                source instanceof SyntheticValueSource synthetic
                        ? synthetic.forInvocation(generatedKeys, layout, bindings)
                        : SyntheticValueSource.forInvocation(source, queryExecutionPolicy(), bindings);
        // Recorded as soon as each is acquired, so the finally block closes exactly what was
        // created before any failure.
        NativeGroupIteration acquiredIteration = null;
        RowState acquiredRow = null;
        Throwable failure = null;
        try {
            NativeGroupIteration iteration = new NativeGroupIteration(
                    planningSource, arg, layout, groupSlots, aggregates, strictCompare,
                    bindings, prefixPattern, prefixRunPlan, prefixCountRunRows,
                    prefixDistinctRuns, prefixRunFilter, prefixRootKindFilter,
                    prefixMinRunCount, existsIntersection, adjacencyAggregate,
                    havingCondition, originalExpr, forcedExecutionStrategyName());
            acquiredIteration = iteration;
            RowState row = new RowState(planningSource, layout, bindings);
            acquiredRow = row;
            // A false result means the entry bindings match no stored values, so no physical plan
            // is offered.
            if (!iteration.initialize(row)) {
                return null;
            }
            NativeAggregateCostQuotes quotes =
                    new NativeAggregateCostQuotes(iteration, row, null, false);
            // Keyed by identity, so the proposal object the arbiter returns maps back to its bound
            // plan whatever the proposals' equals does.
            Map<LmdbNativeStrategyProposal<NativeGroupResultCursor.GroupingPlan>,
                    NativeGroupResultCursor.GroupingPlan> plans = new IdentityHashMap<>();
            try (LmdbNativeStrategyArbiter<NativeGroupResultCursor.GroupingPlan> arbiter =
                    LmdbNativeStrategyArbiter.<NativeGroupResultCursor.GroupingPlan>
                            forExpr(originalExpr, planningSource)
                            .diagnostics(iteration.cancellation, iteration.diagnosticBoundaryId,
                                    "GROUP BY physical quote")
                            .forcing(forcedExecutionStrategyName(),
                                    "GROUP BY physical quote")) {
                // The ordered plan may be null. The table plan is always a candidate, and the
                // ordered one, when present, is offered first.
                NativeGroupResultCursor.GroupingPlan ordered =
                        NativeGroupResultCursor.orderedPlan(iteration, row);
                NativeGroupResultCursor.GroupingPlan table =
                        NativeGroupResultCursor.tablePlan(iteration);
                for (NativeGroupResultCursor.GroupingPlan candidate : ordered == null
                        ? List.of(table) : List.of(ordered, table)) {
                    // A candidate is skipped when its lexical inputs cannot be bound to this row
                    // or its input yields no cost description; if all are skipped the arbiter has
                    // nothing to choose.
                    SlotPlan input =
                            NativeAggregatePhysicalPlan.bindLexicalInputs(candidate.input(), row);
                    if (input == null || NativeAggregateCostQuotes.describe(
                            input, row, row.boundMask()) == null) {
                        continue;
                    }
                    // Same channels, streaming flag and tag as the candidate, but over the
                    // row-bound input.
                    NativeGroupResultCursor.GroupingPlan bound =
                            new NativeGroupResultCursor.GroupingPlan(
                                    input, candidate.channels(), candidate.streaming(),
                                    candidate.tag());
                    // The proposal returns the bound plan, is priced by the bound input's work
                    // estimate for the row's bound mask, carries the candidate's tag and a no-op
                    // action, and gets the shared cost quotes attached.
                    LmdbNativeStrategyProposal<NativeGroupResultCursor.GroupingPlan> proposal =
                            quotes.attach(new LmdbNativeStrategyProposal<>(
                                            () -> bound,
                                            input.estimateWork(row, row.boundMask()),
                                            bound.tag(), () -> {
                                    })
                                    .withAggregatePhysicalPlan(
                                            NativeAggregatePhysicalPlan.typed(bound,
                                                    iteration)));
                    plans.put(proposal, bound);
                    arbiter.offer(() -> proposal);
                }
                LmdbNativeStrategyProposal<NativeGroupResultCursor.GroupingPlan> chosen =
                        arbiter.quotedChoice();
                if (chosen == null) {
                    return null;
                }
                NativeGroupResultCursor.GroupingPlan bound = plans.get(chosen);
                NativeAggregateCostQuotes.Input child = NativeAggregateCostQuotes.describe(
                        bound.input(), row, row.boundMask());
                // Prefers the adaptive estimate and uses the direct timing estimate only when that
                // is null.
                LmdbNativeCostEstimate chosenEstimate =
                        chosen.adaptiveEstimate(-1.0);
                if (chosenEstimate == null) {
                    chosenEstimate = chosen.directTimingEstimate();
                }
                // Without group keys exactly one row comes out: high bound 1, and low bound 1
                // unless a HAVING clause can drop it, giving 0. With group keys the high bound is
                // the child's highRows and the low bound is 0.
                double highRows = groupSlots.length == 0 ? 1.0 : child.highRows();
                double lowRows = groupSlots.length == 0 && havingCondition == null ? 1.0 : 0.0;
                NativeAggregateCostQuotes.Input output =
                        new NativeAggregateCostQuotes.Input(
                                highRows, 0.0, 0.0, 0.0, 0.0, lowRows, highRows,
                                chosenEstimate.total(),
                                chosenEstimate.workEvidence().inherited());
                NativePhysicalOutputEvidence evidence =
                        NativePhysicalOutputEvidence.grouped(output, bound, iteration,
                                chosen.aggregatePhysicalPlan(),
                                chosen.coldAnchor());
                return physicalResult(bound, output, evidence, quotes.snapshot(
                        iteration.forcedExecutionStrategy), iteration.decisionPoint());
            }
        } catch (IOException problem) {
            // Recorded before rethrowing, so the finally block can tell its own close failures
            // apart from this one.
            QueryEvaluationException converted = new QueryEvaluationException(problem);
            failure = converted;
            throw converted;
        } catch (RuntimeException | Error problem) {
            failure = problem;
            throw problem;
        } finally {
            // Closes the decoded inputs, the aggregation context and the planning execution
            // context in that order, each attempted even if an earlier close failed. The failure
            // is rethrown here only when closing changed the recorded failure; otherwise any
            // primary failure keeps propagating.
            Throwable primary = failure;
            if (acquiredRow != null) {
                failure = KernelRuntime.closeResource(acquiredRow::closeDecodedInputs, failure);
            }
            if (acquiredIteration != null) {
                failure = KernelRuntime.closeResource(acquiredIteration.aggContext::close, failure);
            }
            failure = KernelRuntime.closeResource(planningSource.executionContext(), failure);
            if (failure != primary) {
                NativeContextClosingIteration.throwFailure(failure);
            }
        }
    }

    /**
     * Packages a chosen plan as an executable, selectable step together with its output estimate,
     * evidence, group properties and an optional rebinder for worker steps.
     */
    private NativePhysicalResultPlan physicalResult(
            NativeGroupResultCursor.GroupingPlan bound,
            NativeAggregateCostQuotes.Input output,
            NativePhysicalOutputEvidence evidence,
            NativeAggregateCostQuotes.Snapshot snapshot,
            String decisionPoint) {
        NativeResultStep executable = new NativeResultStep() {
            @Override
            public NativeResultCursor evaluateNative(BindingSet input) {
                // Every native evaluation of this result runs with the chosen plan fixed, so
                // arbitration is not repeated.
                return NativeGroupStep.this.evaluateNative(input, bound);
            }

            @Override
            public CloseableIteration<BindingSet> evaluate(BindingSet input) {
                // The RDF form converts the fixed-plan native cursor.
                return NativeResultSteps.rdf(evaluateNative(input));
            }

            @Override
            public boolean requiresPhysicalResults() {
                return NativeGroupStep.this.requiresPhysicalResults();
            }
        };
        // The preview identity is the first aggregate definition if there is one, so selections
        // can be related to that definition rather than to this step object.
        NativeResultStep selected = new NativeSelectedResultStep(
                executable, previewIdentity(), bound.input(), originalExpr,
                snapshot, bound.tag(), decisionPoint);
        // A rebinder is offered only with evidence and a worker-bindable input. It rejects a
        // prepared step unless it is a NativeGroupStep matching source family, comparison mode,
        // HAVING, execution policy, OPTIONAL-only names and grouping. The names are compared as
        // sets, so [a, b] matches [b, a].
        return new NativePhysicalResultPlan(selected, output,
                evidence != null && NativeWorkerPlanBinder.canBind(bound.input())
                        ? (prepared, worker, bindings) -> {
                            if (!(prepared instanceof NativeGroupStep actual)
                                    || !evidence.sourceFamilyMatches(actual.source)
                                    || strictCompare != actual.strictCompare
                                    || !Objects.equals(havingCondition, actual.havingCondition)
                                    || queryExecutionPolicy() != actual.queryExecutionPolicy()
                                    || !Set.copyOf(Arrays.asList(optionalOnlyNames)).equals(
                                            Set.copyOf(Arrays.asList(actual.optionalOnlyNames)))
                                    || !evidence.matchesGrouping(actual.arg, actual.groupSlots,
                                            actual.aggregates, actual.layout, worker.source(),
                                            bindings)) {
                                return null;
                            }
                            // The input is rebound onto the other step's arg for the worker. A
                            // null result rejects the step; otherwise the same channels, streaming
                            // flag, tag and quotes are rebuilt around the other step.
                            SlotPlan input = NativeAggregatePhysicalPlan.rebindInput(
                                    bound.input(), actual.arg, worker);
                            return input == null ? null : actual.physicalResult(
                                    new NativeGroupResultCursor.GroupingPlan(input,
                                            bound.channels(), bound.streaming(), bound.tag()),
                                    output, evidence, snapshot, decisionPoint);
                        }
                        : null,
                NativeAggregatePhysicalPlan.groupProperties(
                        bound, groupSlots, aggregates),
                evidence);
    }

    /**
     * Returns the definition of the first aggregate that has one, or this step when none does.
     */
    Object previewIdentity() {
        for (AggregateSpec aggregate : aggregates) {
            if (aggregate.definition != null) {
                return aggregate.definition;
            }
        }
        return this;
    }

    /**
     * True when any aggregate wants less than a full RDF value, or when arg itself needs physical
     * cells; either way native cells must flow to the output.
     */
    @Override
    public boolean requiresPhysicalResults() {
        for (AggregateSpec aggregate : aggregates) {
            if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
                return true;
            }
        }
        return SlotPlan.requiresPhysicalCells(arg);
    }

    /**
     * Same as evaluate, with the given HAVING descriptor applied as a filter evaluated in the
     * per-call execution context.
     */
    CloseableIteration<BindingSet> evaluateWithScopedHaving(
            BindingSet bindings,
            GenericSubplanDescriptor havingDescriptor) {
        return evaluate(bindings, havingDescriptor);
    }

    private CloseableIteration<BindingSet> evaluate(
            BindingSet bindings, GenericSubplanDescriptor havingDescriptor) {
        // a synthetic source is rebound per invocation
        NativeLmdbQuerySource evalSource = source instanceof SyntheticValueSource synthetic
                ? synthetic.forInvocation(generatedKeys, layout, bindings) : source;
        // Lets the strategy see the source actually used for this call before any iteration reads
        // values.
        if (strategy != null) {
            strategy.captureEvaluationValues(evalSource);
        }
        initializeQueryBase(evalSource, bindings);
        NativeEntryBindingVariant variant = null;
        BindingSet nativeBindings = bindings;
        // With a bound OPTIONAL-only variable, a binding variant filters the entry bindings; if
        // none can be made, the generic engine evaluates instead.
        if (hasOptionalOnlyBinding(bindings)) {
            // a bound OPTIONAL-only variable needs a native binding variant; without one, use the generic engine
            variant = NativeEntryBindingVariant.tryCreate(evalSource, layout, bindings, optionalOnlyNames);
            if (variant == null) {
                return genericFallback(bindings, evalSource, havingDescriptor, "optionalOnlyBinding");
            }
            LmdbNativeExplain.recordExecutionPath(originalExpr, variant.executionPath());
            nativeBindings = variant.filteredBase;
        }
        // entry bindings the native row seeder cannot represent go to the generic engine
        if (!NativeRowSeeder.supports(nativeBindings, layout, evalSource)) {
            return genericFallback(bindings, evalSource, havingDescriptor, "unrepresentableEntry");
        }
        // The variant path wraps arg and runs on the filtered bindings without prefix-run,
        // exists-intersection or adjacency specializations, and without the type matrix or
        // alternatives.
        if (variant != null) {
            QueryEvaluationContext evaluationContext = evaluationContext(evalSource);
            CloseableIteration<BindingSet> iteration = new NativeGroupIteration(evalSource, variant.wrap(arg), layout, groupSlots,
                    aggregates, strictCompare, variant.filteredBase, null, null, false, false, null, null, 0L, null,
                    null, havingCondition, originalExpr, forcedExecutionStrategyName(), evaluationContext);
            return applyScopedHaving(withContextLifetime(iteration, evalSource), evalSource, havingDescriptor);
        }
        // On the normal path with a non-synthetic source, evalSource is the stored source, so
        // withContextLifetime returns the iteration unwrapped.
        QueryEvaluationContext evaluationContext = evaluationContext(evalSource);
        NativeGroupIteration nativeIteration = new NativeGroupIteration(evalSource, arg, layout, groupSlots, aggregates,
                strictCompare, bindings, prefixPattern, prefixRunPlan, prefixCountRunRows, prefixDistinctRuns,
                prefixRunFilter, prefixRootKindFilter, prefixMinRunCount, existsIntersection, adjacencyAggregate,
                havingCondition, originalExpr, forcedExecutionStrategyName(), evaluationContext);
        nativeIteration.typeMatrix = typeMatrix;
        nativeIteration.alternatives = alternatives;
        CloseableIteration<BindingSet> iteration = nativeIteration;
        return applyScopedHaving(withContextLifetime(iteration, evalSource), evalSource, havingDescriptor);
    }

    /**
     * Previews strategy choices using the explanation bindings. Rows that initialize go through
     * physical arbitration when physical results are required, or through the iteration's own
     * preview otherwise. Rows that do not initialize are recorded as empty. arg is always
     * inspected at the end.
     */
    @Override
    public void explainStrategies() {
        NativeGroupIteration iteration = new NativeGroupIteration(source, arg, layout, groupSlots, aggregates, strictCompare,
                QueryExplanationContext.bindings(), prefixPattern, prefixRunPlan, prefixCountRunRows, prefixDistinctRuns,
                prefixRunFilter, prefixRootKindFilter, prefixMinRunCount, existsIntersection, adjacencyAggregate,
                havingCondition, originalExpr, forcedExecutionStrategyName());
        iteration.typeMatrix = typeMatrix;
        iteration.alternatives = alternatives;
        RowState row = new RowState(source, layout, QueryExplanationContext.bindings(), originalExpr);
        if (iteration.initialize(row)) {
            if (requiresPhysicalResults()) {
                // The cursor owns the aggregation context here and closes it on leaving the try;
                // only the decoded inputs need closing explicitly.
                try (NativeGroupResultCursor owner =
                        new NativeGroupResultCursor(this, iteration, null, false)) {
                    NativePhysicalGroupArbitration.preview(this, owner, iteration, row);
                } catch (IOException failure) {
                    throw new QueryEvaluationException(failure);
                } finally {
                    row.closeDecodedInputs();
                }
            } else {
                try {
                    iteration.explainStrategies(row);
                } finally {
                    // The decoded inputs and the aggregation context are released as the physical
                    // branch's cursor releases them, even when the preview fails.
                    Throwable closeFailure = KernelRuntime.closeResource(row::closeDecodedInputs, null);
                    closeFailure = KernelRuntime.closeResource(iteration.aggContext::close, closeFailure);
                    if (closeFailure != null) {
                        NativeContextClosingIteration.throwFailure(closeFailure);
                    }
                }
            }
            if (typeMatrix != null) {
                typeMatrix.explainMorselStrategies();
            }
        } else {
            LmdbNativeStrategyPreview.empty("GROUP BY dispatch",
                    "Incoming bindings have no matching stored values");
        }
        LmdbNativeStrategyPreview.inspect(arg);
    }

    /**
     * Null without a strategy, which leaves the arbiter unforced.
     */
    private String forcedExecutionStrategyName() {
        return strategy == null ? null : strategy.forcedExecutionStrategyName();
    }

    /**
     * Only synthetic sources have an execution context to seed; other sources are left untouched.
     */
    private static void initializeQueryBase(NativeLmdbQuerySource source, BindingSet bindings) {
        if (source instanceof SyntheticValueSource synthetic) {
            synthetic.executionContext().initializeQueryBase(bindings);
        }
    }

    /**
     * Returns the iteration unchanged without a descriptor. A non-synthetic source cannot host the
     * scoped evaluator, so the iteration is closed before throwing rather than left open.
     */
    private CloseableIteration<BindingSet> applyScopedHaving(
            CloseableIteration<BindingSet> iteration,
            NativeLmdbQuerySource evalSource,
            GenericSubplanDescriptor havingDescriptor) {
        if (havingDescriptor == null) {
            return iteration;
        }
        if (!(evalSource instanceof SyntheticValueSource)) {
            iteration.close();
            throw new IllegalStateException(
                    "evaluation-scoped HAVING requires a native execution context");
        }
        try {
            NativeExecutionContext executionContext =
                    ((SyntheticValueSource) evalSource).executionContext();
            // The compiled HAVING evaluator is cached in the execution context under the
            // descriptor, so it is built at most once per execution context and compiled against a
            // context scoped to it.
            NativeBindingSetValueEvaluator evaluator = executionContext.genericStep(
                    havingDescriptor, () -> {
                        QueryEvaluationContext scoped = executionContext.genericContext(
                                context, strategy);
                        return LmdbNativeAggregateFilterCompiler.compileSemanticValue(
                                strategy, (ValueExpr) havingDescriptor.pinnedExpr(),
                                new SlotAwareQueryEvaluationContext(scoped, layout));
                    });
            // A row passes only when HAVING yields a bound value whose effective boolean value is
            // true; an unbound result or a value with no boolean value drops the row.
            Predicate<BindingSet> predicate = bindings -> {
                NativeValueOutcome outcome = evaluator.evaluate(bindings, executionContext);
                return outcome.isBound() && QueryEvaluationUtility.getEffectiveBooleanValue(
                        outcome.value()).orElse(false);
            };
            return new FilteringIteration(iteration, predicate);
        } catch (RuntimeException | Error failure) {
            try {
                iteration.close();
            } catch (RuntimeException | Error closeFailure) {
                if (closeFailure != failure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            throw failure;
        }
    }

    private QueryExecutionPolicy queryExecutionPolicy() {
        return strategy == null ? QueryExecutionPolicy.DEFAULT : strategy.getQueryExecutionPolicy();
    }

    /**
     * Ensures a synthetic source so the generic engine runs in a native execution context, and
     * records the fallback reason for explain output, e.g. genericFallback(optionalOnlyBinding).
     */
    private CloseableIteration<BindingSet> genericFallback(
            BindingSet bindings,
            NativeLmdbQuerySource evalSource,
            GenericSubplanDescriptor havingDescriptor,
            String reason) {
        SyntheticValueSource synthetic = evalSource instanceof SyntheticValueSource existing
                ? existing
                : SyntheticValueSource.forInvocation(
                        evalSource, queryExecutionPolicy(), bindings);
        initializeQueryBase(synthetic, bindings);
        LmdbNativeExplain.recordExecutionPath(
                originalExpr, "genericFallback(" + reason + ")");
        // The lambda defers compilation to the carrier. The last argument mirrors
        // withContextLifetime: it is true unless the evaluation is inherited from an enclosing
        // one.
        CloseableIteration<BindingSet> rows = NativeExecutionContextCarrier.evaluate(
                () -> {
                    // Without a strategy a generic step cannot be compiled, so a missing strategy
                    // is fatal unless a step was already prepared.
                    if (strategy == null && genericStep == null) {
                        throw new IllegalStateException(
                                "unsupported native entry requires a semantic evaluation strategy");
                    }
                    return genericStep(synthetic.executionContext()).evaluate(bindings);
                },
                synthetic, !SyntheticValueSource.inheritedEvaluation(synthetic));
        return applyScopedHaving(rows, synthetic, havingDescriptor);
    }

    /**
     * Null when this step has no base context. A synthetic source with an execution context
     * supplies a context scoped to it; otherwise a fresh evaluation-scoped context wraps the base
     * one.
     */
    QueryEvaluationContext evaluationContext(NativeLmdbQuerySource evalSource) {
        if (context == null) {
            return null;
        }
        if (evalSource instanceof SyntheticValueSource synthetic) {
            NativeExecutionContext executionContext = synthetic.executionContext();
            if (executionContext != null) {
                return executionContext.genericContext(context, strategy);
            }
        }
        return EvaluationScopedQueryEvaluationContext.create(context, strategy);
    }

    /**
     * Wraps the iteration so closing it also closes the per-call execution context. The cast holds
     * because evalSource differs from source only when it came from a synthetic source's
     * forInvocation.
     */
    private CloseableIteration<BindingSet> withContextLifetime(
            CloseableIteration<BindingSet> iteration,
            NativeLmdbQuerySource evalSource) {
        if (evalSource != source
                && !SyntheticValueSource.inheritedEvaluation(evalSource)) {
            return new NativeContextClosingIteration(iteration,
                    ((SyntheticValueSource) evalSource).executionContext());
        }
        return iteration;
    }

    /**
     * Linear scan of the OPTIONAL-only names; with no such names it is always false.
     */
    boolean hasOptionalOnlyBinding(BindingSet bindings) {
        for (String name : optionalOnlyNames) {
            if (bindings.hasBinding(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The generic engine evaluating this subplan, lazily prepared. It is compiled once and reused, unless the root is
     * evaluation-scoped and the descriptor is not shareable across evaluations, in which case it is prepared per call
     * in an evaluation-scoped context.
     */
    synchronized QueryEvaluationStep genericStep() {
        // The descriptor is built from the snapshot of value positions taken at construction.
        if (genericFallbackDescriptor == null) {
            genericFallbackDescriptor =
                    GenericSubplanDescriptor.create(originalExpr, strategy, valuePositions);
        }
        // A fresh step is compiled on every call here and not cached, since it must not outlive
        // one evaluation.
        if (rootEvaluationScoped && !genericFallbackDescriptor.shareableAcrossEvaluations()) {
            return genericFallbackDescriptor.genericPrecompile(strategy,
                    EvaluationScopedQueryEvaluationContext.create(context, strategy));
        }
        if (genericStep == null) {
            genericStep = genericFallbackDescriptor.genericPrecompile(strategy, context);
        }
        return genericStep;
    }

    /**
     * A descriptor that cannot be shared across evaluations is compiled once per execution context
     * and cached there. Shareable ones use the step cached on this object. The supplier runs while
     * this object's lock is held.
     */
    synchronized QueryEvaluationStep genericStep(NativeExecutionContext executionContext) {
        if (genericFallbackDescriptor == null) {
            genericFallbackDescriptor =
                    GenericSubplanDescriptor.create(originalExpr, strategy, valuePositions);
        }
        if (!genericFallbackDescriptor.shareableAcrossEvaluations()) {
            return executionContext.genericStep(genericFallbackDescriptor, () -> {
                QueryEvaluationContext scoped = executionContext.genericContext(context, strategy);
                return genericFallbackDescriptor.genericPrecompile(strategy, scoped);
            });
        }
        return genericStep();
    }

    /**
     * Builds a one-line description: the distinct plan's arg, group slots, aggregate count,
     * distinct channel count and modes, group-order prefix length, then each aggregate as
     * name:demand, e.g. aggregateResultDemands=[n:FULL_VALUE].
     */
    @Override
    public String nativePhysicalPlan() {
        StringBuilder sb = new StringBuilder("NativeGroup(arg=")
                .append(LmdbNativeExplain.describe(distinctPlan.arg,
                        layout))
                .append(", groupSlots=")
                .append(LmdbNativeExplain.describeSlots(
                        groupSlots, layout))
                .append(", aggregates=").append(aggregates.length)
                .append(", distinctChannelCount=").append(distinctPlan.channels.channelCount())
                .append(", distinctChannels=")
                .append(Arrays.toString(distinctPlan.channels.modes))
                .append(", groupOrderPrefix=").append(distinctPlan.groupPrefixSlots.length);
        sb.append(", aggregateResultDemands=[");
        for (int index = 0; index < aggregates.length; index++) {
            if (index != 0) {
                sb.append(", ");
            }
            sb.append(aggregates[index].name).append(':').append(aggregates[index].resultDemand);
        }
        sb.append(']');
        // Optional sections follow only when present: term domain, prefix-run index,
        // exists-intersection indexes, adjacency and type-matrix flags, then one entry per
        // alternative.
        if (termDomain != null) {
            sb.append(", termDomain=").append(termDomain.describe(layout));
        }
        if (prefixRunPlan != null) {
            sb.append(", prefixRun=index(").append(prefixRunPlan.indexName())
                    .append("), prefixLength=").append(prefixRunPlan.prefixLength());
        }
        if (existsIntersection != null) {
            sb.append(", existsIntersection=outerIndex(")
                    .append(existsIntersection.outerPlan.indexName())
                    .append("), existsIndex(")
                    .append(existsIntersection.existsPlan.indexName())
                    .append(")");
        }
        if (adjacencyAggregate != null) {
            sb.append(", adjacencyAggregate=true");
        }
        if (typeMatrix != null) {
            sb.append(", typeMatrixFallback=true");
        }
        for (Alternative alternative : alternatives) {
            sb.append(", alternative=").append(
                    alternative.step().getClass().getSimpleName());
        }
        return sb.append(")").toString();
    }
}
