/*
 * Evaluates a grouped aggregate over slot rows from an LMDB query source, either as an RDF
 * BindingSet iteration (evaluate) or as a native row cursor (evaluateNative). Each call picks a
 * source for the invocation and seeds its execution context with the incoming bindings. Bindings
 * that touch optional-only names take a filtered variant plan or the generic fallback, and
 * bindings the row seeder cannot represent also fall back. physicalPlan costs an ordered and a
 * table grouping plan, then returns a plan whose step re-enters evaluateNative with the chosen
 * plan fixed. The generic step, its descriptor and the full-value alternative are built lazily
 * under this object's monitor, while adjacencyAggregate, typeMatrix and alternatives are set after
 * construction and handed to each iteration it opens.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;

/**
 * Native evaluation step for a grouped aggregate. Evaluates the argument plan over slot rows, chooses among physical
 * grouping plans, and falls back to generic evaluation for bindings the native layout cannot represent.
 */
@Experimental
final class NativeGroupStep implements NativeResultStep, LmdbNativePhysicalPlan {

	final NativeLmdbQuerySource source;
	final SlotPlan arg;
	final NativeSlotLayout layout;
	/**
	 * Slot indexes that form the group key; an empty array means one global group, which
	 * physicalPlan costs as exactly one output row.
	 */
	final int[] groupSlots;
	final AggregateSpec[] aggregates;
	final boolean strictCompare;
	final LmdbNativeEvaluationStrategy strategy;
	/**
	 * Snapshot taken from the strategy at construction, or null without a strategy; it is later
	 * handed to GenericSubplanDescriptor.create when the generic fallback is first needed.
	 */
	final NativeValuePositionAnalysis valuePositions;
	final TupleExpr originalExpr;
	final QueryEvaluationContext context;
	/**
	 * Names whose presence in the incoming bindings diverts evaluation away from the plain native
	 * path; stored as an array and scanned by hasOptionalOnlyBinding.
	 */
	final String[] optionalOnlyNames;
	final PatternPlan prefixPattern;
	final LmdbPrefixRunPlan prefixRunPlan;
	final boolean prefixCountRunRows;
	final boolean prefixDistinctRuns;
	final NativeBooleanFilter prefixRunFilter;
	final LmdbNativeTermKindFilter prefixRootKindFilter;
	final long prefixMinRunCount;
	/** EXISTS intersection fast path; null when absent. */
	final LmdbNativeExistsIntersection existsIntersection;
	/** Adjacency aggregate fast path; null when absent. */
	LmdbAdjacencyAggregatePlan adjacencyAggregate;
	/** Type-matrix fallback; null when absent. */
	LmdbNativeTypeMatrix typeMatrix;
	/** Alternative execution variants, handed to the iteration and listed in the physical plan description. */
	List<Alternative> alternatives = List.of();

	/**
	 * Pairs a step with a tag; nativePhysicalPlan prints only the step's class simple name, not
	 * the tag.
	 */
	record Alternative(QueryEvaluationStep step, String tag) {
	}
	/**
	 * The HAVING condition evaluated by the native group iteration; null when there is none.
	 */
	final ValueExpr havingCondition;
	/**
	 * Created on first use by either genericStep method and reused afterwards; both readers are
	 * synchronized.
	 */
	private GenericSubplanDescriptor genericFallbackDescriptor;
	final NativeAggregateDistinctPlan distinctPlan;
	/**
	 * Derived in the constructor from arg, groupSlots and aggregates, and passed to
	 * SyntheticValueSource.forInvocation whenever the source is already synthetic.
	 */
	final NativeGeneratedKeyPlan generatedKeys;
	/**
	 * Term-domain grouping plan; null when the grouping cannot use one.
	 */
	final NativeTermDomainPlan termDomain;
	/**
	 * Shareable generic step compiled at most once and then reused; genericFallback also reads it
	 * to decide whether a missing strategy is an error.
	 */
	QueryEvaluationStep genericStep;
	/**
	 * When true and the fallback descriptor is not shareable, genericStep() compiles a fresh step
	 * on every call instead of caching it in genericStep.
	 */
	boolean rootEvaluationScoped;
	Supplier<NativeGroupStep> fullValueCompiler;
	private boolean fullValueCompiled;
	private NativeGroupStep fullValueAlternative;

	/**
	 * Runs the compiler supplier at most once; the flag, not the cached value, marks completion,
	 * so a null result (or a null supplier) is cached and not retried.
	 */
	synchronized NativeGroupStep fullValueAlternative() {
		if (!fullValueCompiled) {
			fullValueAlternative = fullValueCompiler == null ? null : fullValueCompiler.get();
			fullValueCompiled = true;
		}
		return fullValueAlternative;
	}

	/**
	 * Convenience form that passes a null root kind filter and otherwise forwards every argument
	 * unchanged.
	 */
	NativeGroupStep(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] groupSlots,
			AggregateSpec[] aggregates, boolean strictCompare, LmdbNativeEvaluationStrategy strategy,
			TupleExpr originalExpr, QueryEvaluationContext context, Set<String> optionalOnlyNames,
			PatternPlan prefixPattern, LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows,
			boolean prefixDistinctRuns, NativeBooleanFilter prefixRunFilter, long prefixMinRunCount,
			LmdbNativeExistsIntersection existsIntersection, ValueExpr havingCondition) {
		this(source, arg, layout, groupSlots, aggregates, strictCompare, strategy, originalExpr, context,
				optionalOnlyNames, prefixPattern, prefixRunPlan, prefixCountRunRows, prefixDistinctRuns,
				prefixRunFilter, null, prefixMinRunCount, existsIntersection, havingCondition);
	}

	/**
	 * optionalOnlyNames must be non-null because isEmpty is called on it. Plain fields are
	 * assigned first because the derived plans at the end read them.
	 */
	NativeGroupStep(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] groupSlots,
			AggregateSpec[] aggregates, boolean strictCompare, LmdbNativeEvaluationStrategy strategy,
			TupleExpr originalExpr, QueryEvaluationContext context, Set<String> optionalOnlyNames,
			PatternPlan prefixPattern, LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows,
			boolean prefixDistinctRuns, NativeBooleanFilter prefixRunFilter,
			LmdbNativeTermKindFilter prefixRootKindFilter, long prefixMinRunCount,
			LmdbNativeExistsIntersection existsIntersection, ValueExpr havingCondition) {
		this.source = source;
		this.arg = arg;
		this.layout = layout;
		this.groupSlots = groupSlots;
		this.aggregates = aggregates;
		this.strictCompare = strictCompare;
		this.strategy = strategy;
		this.valuePositions = strategy == null ? null : strategy.valuePositionSnapshot();
		this.originalExpr = originalExpr;
		this.context = context;
		// An empty set maps to a shared constant array, so later scans cost nothing for the common
		// case.
		this.optionalOnlyNames = optionalOnlyNames.isEmpty() ? LmdbNativeAggregateCompiler.NO_OPTIONAL_ONLY_NAMES
				: optionalOnlyNames.toArray(String[]::new);
		this.prefixPattern = prefixPattern;
		this.prefixRunPlan = prefixRunPlan;
		this.prefixCountRunRows = prefixCountRunRows;
		this.prefixDistinctRuns = prefixDistinctRuns;
		this.prefixRunFilter = prefixRunFilter;
		this.prefixRootKindFilter = prefixRootKindFilter;
		this.prefixMinRunCount = prefixMinRunCount;
		this.existsIntersection = existsIntersection;
		this.havingCondition = havingCondition;
		this.generatedKeys = NativeGeneratedKeyPlan.group(arg, groupSlots, aggregates);
		this.termDomain = NativeTermDomainPlan.tryCreate(arg, groupSlots, aggregates, originalExpr);
		// Must stay after source, layout, arg, groupSlots and aggregates are assigned, since
		// previewDistinctPlan reads all of them.
		this.distinctPlan = previewDistinctPlan();
	}

	/**
	 * Builds a throwaway row over an empty QueryBindingSet; if the row initializes, the order
	 * planner derives the distinct plan, otherwise a plan with no slot order, sequential channels,
	 * no group prefix slots and zero is used. nativePhysicalPlan describes this plan.
	 */
	private NativeAggregateDistinctPlan previewDistinctPlan() {
		var row = new RowState(source, layout, new org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet());
		return LmdbNativeAggregateCompiler.initializeRow(row, row.base, source, layout)
				? LmdbNativeOrderPlanner.aggregate(arg, groupSlots, aggregates, row)
				: new NativeAggregateDistinctPlan(arg, NativeSlotOrder.NONE,
						AggregateDistinctChannels.sequential(aggregates),
						new int[0], 0);
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// Public entry with no evaluation-scoped HAVING; the cast only selects the private
		// overload.
		return evaluate(bindings, (GenericSubplanDescriptor) null);
	}

	@Override
	public org.eclipse.rdf4j.sail.lmdb.evaluation.NativeResultCursor evaluateNative(BindingSet bindings) {
		// A null fixed plan lets the group cursor choose its grouping plan itself, since it
		// receives this step.
		return evaluateNative(bindings, null);
	}

	/**
	 * fixedPlan is non-null only when called from the step built by physicalResult, which pins the
	 * grouping plan chosen by physicalPlan.
	 */
	private org.eclipse.rdf4j.sail.lmdb.evaluation.NativeResultCursor evaluateNative(BindingSet bindings,
			org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor.GroupingPlan fixedPlan) {
		// When every aggregate wants full values and arg needs no physical cells, native rows are
		// just converted from the RDF iteration.
		if (fixedPlan == null && !requiresPhysicalResults()) {
			return NativeResultSteps.open(ignored -> evaluate(bindings), bindings);
		}
		// Rows on this path come through the BindingSet iteration, so only FULL_VALUE aggregates
		// can be served; any other demand aborts.
		if (hasOptionalOnlyBinding(bindings)) {
			for (var aggregate : aggregates) {
				if (aggregate.resultDemand != org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregateResultDemand.FULL_VALUE) {
					throw new IllegalStateException(
							"A generic aggregate boundary requires full RDF values");
				}
			}
			var iteration = evaluate(bindings);
			var owner = org.eclipse.rdf4j.sail.lmdb.evaluation.NativeExecutionContextCarrier.contextOf(iteration);
			// The token is linked to the owning context's cancellation when the iteration carries
			// one, otherwise it stands alone.
			var token = owner == null
					? new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeCancellationToken()
					: new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeCancellationToken(owner.cancellation());
			return new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeResultCursor() {
				@Override
				public org.eclipse.rdf4j.sail.lmdb.evaluation.NativeResultRow next() {
					// Cancellation is checked before each row is pulled, so a cancelled query
					// stops at the next call to next.
					token.check();
					return iteration.hasNext()
							? org.eclipse.rdf4j.sail.lmdb.evaluation.NativeResultRow.fromBindingSet(iteration.next())
							: null;
				}
				@Override public org.eclipse.rdf4j.sail.lmdb.evaluation.NativeExecutionContext executionContext() {
					return owner;
				}
				@Override public org.eclipse.rdf4j.sail.lmdb.evaluation.NativeCancellationToken cancellation() {
					return token;
				}
				@Override public void close() { iteration.close(); }
			};
		}
		// A synthetic source gets a per-invocation view keyed by generatedKeys; any other source
		// is wrapped with the query execution policy.
		var evaluation = source instanceof SyntheticValueSource synthetic
				? synthetic.forInvocation(generatedKeys, layout, bindings)
				: SyntheticValueSource.forEvaluation(source, queryExecutionPolicy());
		if (strategy != null) {
			strategy.captureEvaluationValues(evaluation);
		}
		initializeQueryBase(evaluation, bindings);
		var iteration = new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupIteration(
				evaluation, arg, layout, groupSlots, aggregates, strictCompare,
				bindings, prefixPattern, prefixRunPlan, prefixCountRunRows, prefixDistinctRuns,
				prefixRunFilter, prefixRootKindFilter, prefixMinRunCount, existsIntersection,
				adjacencyAggregate, havingCondition, originalExpr, forcedExecutionStrategyName(),
				evaluationContext(evaluation));
		// The mutable fast-path fields are read at open time, so assigning them later affects only
		// later evaluations.
		iteration.typeMatrix = typeMatrix;
		iteration.alternatives = alternatives;
		// True only when a new evaluation source was created here and it does not inherit its
		// evaluation, so the cursor must close that execution context.
		var closeContext = evaluation != source && !SyntheticValueSource.inheritedEvaluation(evaluation);
		// With a fixed plan, an optional diagnostic event may wrap opening the cursor; the
		// IOException from opening becomes a QueryEvaluationException.
		if (fixedPlan != null) {
			var diagnostic = org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregateExecutionEvent
					.describe(iteration, fixedPlan.tag(),
							NativeAggregatePhysicalPlan.typed(fixedPlan, iteration));
			try {
				return diagnostic == null
						? new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor(null, iteration,
								evaluation.executionContext(), closeContext, fixedPlan, true)
						: diagnostic.open(() -> new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor(null,
								iteration, evaluation.executionContext(), closeContext, fixedPlan, true));
			} catch (java.io.IOException failure) {
				throw new org.eclipse.rdf4j.query.QueryEvaluationException(failure);
			}
		}
		return new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor(
				this, iteration, evaluation.executionContext(), closeContext);
	}

	/**
	 * Returns null when optional-only names are bound, the seeder cannot represent the bindings,
	 * the probe row finds no matching stored values, or no candidate is selected. Otherwise the
	 * chosen grouping plan is costed and wrapped by physicalResult.
	 */
	@Override
	public org.eclipse.rdf4j.sail.lmdb.evaluation.NativePhysicalResultPlan physicalPlan(BindingSet bindings) {
		if (hasOptionalOnlyBinding(bindings)
				|| !org.eclipse.rdf4j.sail.lmdb.evaluation.NativeRowSeeder.supports(bindings, layout, source)) {
			return null;
		}
		var synthetic = source instanceof SyntheticValueSource value
				? value.forInvocation(generatedKeys, layout, bindings)
				: SyntheticValueSource.forInvocation(source, queryExecutionPolicy(), bindings);
		// Declared outside try so the finally block can release whatever was opened before a
		// failure.
		org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupIteration iteration = null;
		RowState row = null;
		Throwable failure = null;
		try {
			iteration = new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupIteration(synthetic, arg, layout,
					groupSlots, aggregates, strictCompare, bindings, prefixPattern, prefixRunPlan,
					prefixCountRunRows, prefixDistinctRuns, prefixRunFilter, prefixRootKindFilter,
					prefixMinRunCount, existsIntersection, adjacencyAggregate, havingCondition,
					originalExpr, forcedExecutionStrategyName());
			row = new RowState(synthetic, layout, bindings);
			// A false result means the incoming bindings match no stored values, so no physical
			// plan is offered.
			if (!iteration.initialize(row)) {
				return null;
			}
			var snapshot = new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregateCostQuotes(iteration, row,
					null, false);
			var plans =
					new java.util.IdentityHashMap<LmdbNativeStrategyProposal<org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor.GroupingPlan>, org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor.GroupingPlan>();
			var proposalsByTag =
					new java.util.HashMap<String, LmdbNativeStrategyProposal<org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor.GroupingPlan>>();
			var offers = new LmdbNativeOffers<org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor.GroupingPlan>(
					LmdbNativeDecisionPoint.GROUP_PHYSICAL)
					.fallbackEstimate(LmdbNativeCostVectors.sweepWork(row))
					.inputSpread(LmdbNativeCostVectors.rowSpread(arg, row, row.boundMask()));
			var ordered = org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor.orderedPlan(iteration, row);
			var table = org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor.tablePlan(iteration);
			// The ordered plan, when one exists, is offered before the table plan, which is always
			// offered.
			for (var candidate : ordered == null ? List.of(table)
					: List.of(ordered, table)) {
				var bound = NativeAggregatePhysicalPlan.bindLexicalInputs(candidate.input(), row);
				// A candidate whose lexical inputs cannot be bound, or whose input cannot be
				// described for costing, is not offered.
				if (bound == null
						|| org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregateCostQuotes.describe(bound, row,
								row.boundMask()) == null) {
					continue;
				}
				var plan = new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor.GroupingPlan(
						bound, candidate.channels(), candidate.streaming(), candidate.tag());
				// The proposal's supplier returns the prebuilt plan, its cost is the bound input's
				// work estimate, and its cleanup does nothing.
				var proposal = snapshot.attach(new LmdbNativeStrategyProposal<>(
						() -> plan, bound.estimateWork(row, row.boundMask()), plan.tag(), () -> {
				})
						.withAggregatePhysicalPlan(NativeAggregatePhysicalPlan.typed(plan, iteration)));
				// plans is keyed by identity so the exact proposal maps back to its plan;
				// proposalsByTag keeps only the last proposal for a repeated tag.
				plans.put(proposal, plan);
				proposalsByTag.put(proposal.tag, proposal);
				offers.offer(proposal.tag, () -> proposal);
			}
			// The dispatch loop honours a forced strategy name when the strategy supplies one; its
			// choice id is the proposal tag.
			var choice = new LmdbNativeDispatchLoop<>(LmdbNativeDecisionPoint.GROUP_PHYSICAL,
					offers.strategies(), originalExpr).forcing(forcedExecutionStrategyName()).quotedChoice(null);
			var selected = choice == null ? null : proposalsByTag.get(choice.id());
			if (selected == null) {
				return null;
			}
			var bound = plans.get(selected);
			var child = org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregateCostQuotes.describe(
					bound.input(), row, row.boundMask());
			// The typed quote is preferred; the direct timing quote is used only when no typed
			// quote exists.
			var estimate = selected.typedQuote();
			if (estimate == null) {
				estimate = selected.directTimingQuote();
			}
			// Example: with no group slots and no HAVING, outputRows is 1.0 and zeroRows is 1.0;
			// with two group slots, outputRows is child.highRows() and zeroRows is 0.0.
			double outputRows = groupSlots.length == 0 ? 1.0 : child.highRows();
			double zeroRows = groupSlots.length == 0 && havingCondition == null ? 1.0 : 0.0;
			var output = new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregateCostQuotes.Input(
					outputRows, 0.0, 0.0, 0.0, 0.0, zeroRows, outputRows, estimate.total(),
					estimate.workEvidence().inherited());
			var evidence = org.eclipse.rdf4j.sail.lmdb.evaluation.NativePhysicalOutputEvidence.grouped(output, bound,
					iteration, selected.aggregatePhysicalPlan(), selected.coldAnchor());
			return physicalResult(bound, output, evidence, snapshot.snapshot(iteration.forcedExecutionStrategy),
					iteration.decisionPoint());
		} catch (java.io.IOException problem) {
			var converted = new org.eclipse.rdf4j.query.QueryEvaluationException(problem);
			failure = converted;
			throw converted;
		} catch (RuntimeException | Error problem) {
			failure = problem;
			throw problem;
		} finally {
			// Releases decoded inputs, then the aggregation context, then the synthetic execution
			// context, on success and failure alike. closeResource threads the failure through
			// each close; a new failure is thrown only when closing changed it, otherwise the
			// original exception propagates.
			var primary = failure;
			if (row != null) {
				failure = org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime.closeResource(
						row::closeDecodedInputs, failure);
			}
			if (iteration != null) {
				failure = org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime.closeResource(
						iteration.aggContext::close, failure);
			}
			failure = org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime.closeResource(
					synthetic.executionContext(), failure);
			if (failure != primary) {
				org.eclipse.rdf4j.sail.lmdb.evaluation.NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	/**
	 * The executable step re-enters evaluateNative with the bound plan. The worker binder exists
	 * only when evidence is present and the input can be bound for a worker.
	 */
	private org.eclipse.rdf4j.sail.lmdb.evaluation.NativePhysicalResultPlan physicalResult(
			org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor.GroupingPlan bound,
			org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregateCostQuotes.Input output,
			org.eclipse.rdf4j.sail.lmdb.evaluation.NativePhysicalOutputEvidence evidence,
			org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregateCostQuotes.Snapshot snapshot,
			String decisionPoint) {
		var executable = new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeResultStep() {
			@Override public org.eclipse.rdf4j.sail.lmdb.evaluation.NativeResultCursor evaluateNative(BindingSet input) {
				return NativeGroupStep.this.evaluateNative(input, bound);
			}
			@Override public CloseableIteration<BindingSet> evaluate(BindingSet input) {
				// The RDF form is the native cursor converted to BindingSets.
				return org.eclipse.rdf4j.sail.lmdb.evaluation.NativeResultSteps.rdf(evaluateNative(input));
			}
			@Override public boolean requiresPhysicalResults() {
				return NativeGroupStep.this.requiresPhysicalResults();
			}
		};
		org.eclipse.rdf4j.sail.lmdb.evaluation.NativeResultStep candidate =
				new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeSelectedResultStep(executable,
						previewIdentity(), bound.input(), originalExpr, snapshot, bound.tag(), decisionPoint);
		return new org.eclipse.rdf4j.sail.lmdb.evaluation.NativePhysicalResultPlan(candidate, output,
				evidence == null || !org.eclipse.rdf4j.sail.lmdb.evaluation.NativeWorkerPlanBinder.canBind(
						bound.input()) ? null : (prepared, worker, bindings) -> {
					// A prepared step is reused only when it agrees on source family, strict
					// comparison, HAVING, execution policy, optional-only names and grouping
					// shape; any mismatch yields null.
					if (!(prepared instanceof NativeGroupStep actual)
							|| !evidence.sourceFamilyMatches(actual.source)
							|| strictCompare != actual.strictCompare
							|| !java.util.Objects.equals(havingCondition, actual.havingCondition)
							|| queryExecutionPolicy() != actual.queryExecutionPolicy()
							|| !java.util.Set.copyOf(java.util.Arrays.asList(optionalOnlyNames))
									.equals(java.util.Set.copyOf(java.util.Arrays.asList(actual.optionalOnlyNames)))
							|| !evidence.matchesGrouping(actual.arg, actual.groupSlots, actual.aggregates,
									actual.layout, worker.source(), bindings)) {
						return null;
					}
					// A null rebound input means the worker cannot run this plan; otherwise the
					// same channels, streaming flag and tag are kept on the prepared step.
					var input = NativeAggregatePhysicalPlan.rebindInput(bound.input(), actual.arg, worker);
					return input == null ? null : actual.physicalResult(
							new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor.GroupingPlan(
									input, bound.channels(), bound.streaming(), bound.tag()),
							output, evidence, snapshot, decisionPoint);
				}, NativeAggregatePhysicalPlan.groupProperties(bound, groupSlots, aggregates), evidence);
	}

	/**
	 * Returns the first non-null aggregate definition, so steps sharing that definition share an
	 * identity; without one the step itself is used.
	 */
	Object previewIdentity() {
		for (var aggregate : aggregates) {
			if (aggregate.definition != null) {
				return aggregate.definition;
			}
		}
		return this;
	}

	/**
	 * True when any aggregate demands something other than FULL_VALUE, or when arg needs physical
	 * cells.
	 */
	@Override
	public boolean requiresPhysicalResults() {
		for (var aggregate : aggregates) {
			if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
				return true;
			}
		}
		return SlotPlan.requiresPhysicalCells(arg);
	}

	/**
	 * Lets a caller attach a HAVING descriptor that is compiled per execution context rather than
	 * held by this step.
	 */
	CloseableIteration<BindingSet> evaluateWithScopedHaving(BindingSet bindings,
			GenericSubplanDescriptor scopedHaving) {
		return evaluate(bindings, scopedHaving);
	}

	/**
	 * Chooses the source for this invocation, then takes one of three routes: generic fallback,
	 * the optional-only variant, or the full native iteration.
	 */
	private CloseableIteration<BindingSet> evaluate(BindingSet bindings,
			GenericSubplanDescriptor scopedHaving) {
		NativeLmdbQuerySource evalSource = source instanceof SyntheticValueSource synthetic
				? synthetic.forInvocation(generatedKeys, layout, bindings)
				: source;
		if (strategy != null) {
			strategy.captureEvaluationValues(evalSource);
		}
		initializeQueryBase(evalSource, bindings);
		org.eclipse.rdf4j.sail.lmdb.evaluation.NativeEntryBindingVariant variant = null;
		BindingSet nativeBindings = bindings;
		// With optional-only names bound, a variant filters the base bindings; if no variant can
		// be built the whole group is evaluated generically.
		if (hasOptionalOnlyBinding(bindings)) {
			variant = org.eclipse.rdf4j.sail.lmdb.evaluation.NativeEntryBindingVariant
					.tryCreate(evalSource, layout, bindings, optionalOnlyNames);
			if (variant == null) {
				return genericFallback(bindings, evalSource, scopedHaving, "optionalOnlyBinding");
			}
			org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeExplain.recordExecutionPath(originalExpr,
					variant.executionPath());
			nativeBindings = variant.filteredBase;
		}
		// Support is checked on the filtered bindings, but a fallback still receives the original
		// bindings.
		if (!org.eclipse.rdf4j.sail.lmdb.evaluation.NativeRowSeeder.supports(nativeBindings, layout, evalSource)) {
			return genericFallback(bindings, evalSource, scopedHaving, "unrepresentableEntry");
		}
		// The variant iteration runs without prefix runs, EXISTS intersection, adjacency
		// aggregate, type matrix or alternatives; only arg is wrapped by the variant.
		if (variant != null) {
			var evaluationContext = evaluationContext(evalSource);
			CloseableIteration<BindingSet> iteration = new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupIteration(
					evalSource, variant.wrap(arg), layout,
					groupSlots, aggregates, strictCompare, variant.filteredBase,
					null, null, false, false, null, null,
					0L, null, null, havingCondition, originalExpr, forcedExecutionStrategyName(), evaluationContext);
			// Context lifetime is applied first, so the HAVING filter is the outermost wrapper and
			// closing it closes the context too.
			return applyScopedHaving(withContextLifetime(iteration, evalSource),
					evalSource, scopedHaving);
		}
		var evaluationContext = evaluationContext(evalSource);
		var nativeIteration = new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupIteration(
				evalSource, arg, layout, groupSlots, aggregates, strictCompare, bindings,
				prefixPattern, prefixRunPlan, prefixCountRunRows, prefixDistinctRuns, prefixRunFilter,
				prefixRootKindFilter, prefixMinRunCount, existsIntersection, adjacencyAggregate,
				havingCondition, originalExpr, forcedExecutionStrategyName(), evaluationContext);
		nativeIteration.typeMatrix = typeMatrix;
		nativeIteration.alternatives = alternatives;
		CloseableIteration<BindingSet> iteration = nativeIteration;
		return applyScopedHaving(withContextLifetime(iteration, evalSource),
				evalSource, scopedHaving);
	}

	/**
	 * Explains against the plain source with the explanation bindings. Successful initialization
	 * previews either the physical site or the iteration's strategies, then the type matrix;
	 * otherwise an empty preview is recorded. arg is always inspected.
	 */
	@Override
	public void explainStrategies() {
		var iteration = new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupIteration(
				source, arg, layout, groupSlots, aggregates, strictCompare,
				org.eclipse.rdf4j.query.explanation.QueryExplanationContext.bindings(), prefixPattern, prefixRunPlan,
				prefixCountRunRows, prefixDistinctRuns, prefixRunFilter, prefixRootKindFilter, prefixMinRunCount,
				existsIntersection, adjacencyAggregate, havingCondition, originalExpr,
				forcedExecutionStrategyName());
		iteration.typeMatrix = typeMatrix;
		iteration.alternatives = alternatives;
		var row = new RowState(source, layout,
				org.eclipse.rdf4j.query.explanation.QueryExplanationContext.bindings(), originalExpr);
		if (iteration.initialize(row)) {
			if (requiresPhysicalResults()) {
				// The cursor gets no execution context and is not asked to close one; decoded
				// inputs are released in finally.
				try (var owner = new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeGroupResultCursor(
						this, iteration, null, false)) {
					owner.previewPhysicalSite(row);
				} catch (java.io.IOException failure) {
					throw new org.eclipse.rdf4j.query.QueryEvaluationException(failure);
				} finally {
					row.closeDecodedInputs();
				}
			} else {
				try {
					iteration.explainStrategies(row);
				} finally {
					// The decoded inputs and the aggregation context are released even when the preview fails.
					var closeFailure = org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime.closeResource(
							row::closeDecodedInputs, null);
					closeFailure = org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime.closeResource(
							iteration.aggContext::close, closeFailure);
					if (closeFailure != null) {
						org.eclipse.rdf4j.sail.lmdb.evaluation.NativeContextClosingIteration.throwFailure(closeFailure);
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
		// Runs whether or not initialization succeeded.
		LmdbNativeStrategyPreview.inspect(arg);
	}

	/**
	 * Null when there is no strategy, so no strategy name is forced.
	 */
	private String forcedExecutionStrategyName() {
		return strategy == null ? null : strategy.forcedExecutionStrategyName();
	}

	/**
	 * Only synthetic sources carry an execution context to seed; other sources are left unchanged.
	 */
	private static void initializeQueryBase(NativeLmdbQuerySource source, BindingSet bindings) {
		if (source instanceof SyntheticValueSource synthetic) {
			synthetic.executionContext().initializeQueryBase(bindings);
		}
	}

	/**
	 * Without a descriptor the iteration is returned unchanged. Otherwise the HAVING expression is
	 * compiled once per execution context and rows are filtered; on any failure the iteration is
	 * closed before the error propagates.
	 */
	private CloseableIteration<BindingSet> applyScopedHaving(CloseableIteration<BindingSet> iteration,
			NativeLmdbQuerySource evalSource, GenericSubplanDescriptor scopedHaving) {
		if (scopedHaving == null) {
			return iteration;
		}
		// A plain source has no execution context to hold the compiled expression, so the
		// iteration is closed and evaluation aborts.
		if (!(evalSource instanceof SyntheticValueSource synthetic)) {
			iteration.close();
			throw new IllegalStateException(
					"evaluation-scoped HAVING requires a native execution context");
		}
		try {
			var context = synthetic.executionContext();
			NativeBindingSetValueEvaluator compiled = context.genericStep(scopedHaving, () -> {
				var evaluationContext = context.genericContext(this.context, strategy);
				return LmdbNativeAggregateFilterCompiler.compileSemanticValue(strategy,
						(ValueExpr) scopedHaving.pinnedExpr(),
						new SlotAwareQueryEvaluationContext(evaluationContext, layout));
			});
			// A row passes only when the outcome is bound and its effective boolean value is true;
			// an undefined boolean value counts as false.
			Predicate<BindingSet> predicate = bindings -> {
				var outcome = compiled.evaluate(bindings, context);
				return outcome.isBound()
						&& org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility
								.getEffectiveBooleanValue(outcome.value())
								.orElse(false);
			};
			return new FilteringIteration(iteration, predicate);
		} catch (RuntimeException | Error failure) {
			try {
				iteration.close();
			} catch (RuntimeException | Error closeFailure) {
				// Throwable.addSuppressed rejects suppressing an exception onto itself, hence the
				// identity check.
				if (closeFailure != failure) {
					failure.addSuppressed(closeFailure);
				}
			}
			throw failure;
		}
	}

	/**
	 * DEFAULT applies when no strategy is present.
	 */
	private org.eclipse.rdf4j.query.QueryExecutionPolicy queryExecutionPolicy() {
		return strategy == null
				? org.eclipse.rdf4j.query.QueryExecutionPolicy.DEFAULT
				: strategy.getQueryExecutionPolicy();
	}

	/**
	 * Ensures a synthetic source so the generic step can be cached per execution context, records
	 * the reason in the explain path, and applies any scoped HAVING to the generic rows.
	 */
	private CloseableIteration<BindingSet> genericFallback(BindingSet bindings,
			NativeLmdbQuerySource evalSource, GenericSubplanDescriptor scopedHaving, String reason) {
		var synthetic = evalSource instanceof SyntheticValueSource existing
				? existing
				: SyntheticValueSource.forInvocation(evalSource, queryExecutionPolicy(), bindings);
		initializeQueryBase(synthetic, bindings);
		org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeExplain.recordExecutionPath(originalExpr,
				"genericFallback(" + reason + ")");
		CloseableIteration<BindingSet> rows =
				org.eclipse.rdf4j.sail.lmdb.evaluation.NativeExecutionContextCarrier.evaluate(() -> {
					// Checked lazily inside the supplier, so the error surfaces only when the
					// generic rows are actually produced.
					if (strategy == null && genericStep == null) {
						throw new IllegalStateException(
								"unsupported native entry requires a semantic evaluation strategy");
					}
					return genericStep(synthetic.executionContext()).evaluate(bindings);
				}, synthetic, !SyntheticValueSource.inheritedEvaluation(synthetic));
		return applyScopedHaving(rows, synthetic, scopedHaving);
	}

	/**
	 * Returns null without a base context; prefers the generic context of a synthetic source's
	 * execution context, else an evaluation-scoped wrapper.
	 */
	org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext evaluationContext(
			NativeLmdbQuerySource evalSource) {
		if (context == null) {
			return null;
		}
		if (evalSource instanceof SyntheticValueSource synthetic) {
			var executionContext = synthetic.executionContext();
			if (executionContext != null) {
				return executionContext.genericContext(context, strategy);
			}
		}
		return org.eclipse.rdf4j.sail.lmdb.evaluation.EvaluationScopedQueryEvaluationContext
				.create(context, strategy);
	}

	/**
	 * When this call created a fresh, non-inherited source, the returned iteration closes that
	 * source's execution context on close.
	 */
	private CloseableIteration<BindingSet> withContextLifetime(CloseableIteration<BindingSet> iteration,
			NativeLmdbQuerySource evalSource) {
		if (evalSource != source && !SyntheticValueSource.inheritedEvaluation(evalSource)) {
			return new org.eclipse.rdf4j.sail.lmdb.evaluation.NativeContextClosingIteration(iteration,
					((SyntheticValueSource) evalSource).executionContext());
		}
		return iteration;
	}

	/**
	 * Linear scan; an empty name array always returns false.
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
	 * Builds the descriptor on first use. A root-scoped, non-shareable descriptor is compiled anew
	 * on every call with its own evaluation-scoped context; in every other case the step is
	 * compiled once and cached.
	 */
	synchronized QueryEvaluationStep genericStep() {
		if (genericFallbackDescriptor == null) {
			genericFallbackDescriptor = GenericSubplanDescriptor.create(originalExpr, strategy, valuePositions);
		}
		if (rootEvaluationScoped && !genericFallbackDescriptor.shareableAcrossEvaluations()) {
			return genericFallbackDescriptor.genericPrecompile(strategy,
					org.eclipse.rdf4j.sail.lmdb.evaluation.EvaluationScopedQueryEvaluationContext.create(
							context, strategy));
		}
		if (genericStep == null) {
			genericStep = genericFallbackDescriptor.genericPrecompile(strategy, context);
		}
		return genericStep;
	}

	/**
	 * A non-shareable descriptor is compiled and cached per execution context with that context's
	 * generic context; a shareable one uses the step-wide cache.
	 */
	synchronized QueryEvaluationStep genericStep(NativeExecutionContext executionContext) {
		if (genericFallbackDescriptor == null) {
			genericFallbackDescriptor = GenericSubplanDescriptor.create(originalExpr, strategy, valuePositions);
		}
		if (!genericFallbackDescriptor.shareableAcrossEvaluations()) {
			return executionContext.genericStep(genericFallbackDescriptor, () -> {
				var scoped = executionContext.genericContext(context, strategy);
				return genericFallbackDescriptor.genericPrecompile(strategy, scoped);
			});
		}
		return genericStep();
	}

	/**
	 * Example: two aggregates named c and s, both FULL_VALUE, print as aggregates=2 and
	 * aggregateResultDemands=[c:FULL_VALUE, s:FULL_VALUE]. The optional parts appear only when
	 * their plans are set.
	 */
	@Override
	public String nativePhysicalPlan() {
		// arg is described from the preview distinct plan, not from the arg field.
		var sb = new StringBuilder("NativeGroup(arg=").append(LmdbNativeExplain.describe(distinctPlan.arg, layout))
				.append(", groupSlots=")
				.append(LmdbNativeExplain.describeSlots(groupSlots, layout))
				.append(", aggregates=").append(aggregates.length)
				.append(", distinctChannelCount=").append(distinctPlan.channels.channelCount())
				.append(", distinctChannels=")
				.append(java.util.Arrays.toString(distinctPlan.channels.modes))
				.append(", groupOrderPrefix=").append(distinctPlan.groupPrefixSlots.length);
		sb.append(", aggregateResultDemands=[");
		for (int i = 0; i < aggregates.length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(aggregates[i].name).append(':').append(aggregates[i].resultDemand);
		}
		sb.append(']');
		if (termDomain != null) {
			sb.append(", termDomain=").append(termDomain.describe(layout));
		}
		if (prefixRunPlan != null) {
			sb.append(", prefixRun=index(").append(prefixRunPlan.indexName()).append("), prefixLength=")
					.append(prefixRunPlan.prefixLength());
		}
		if (existsIntersection != null) {
			sb.append(", existsIntersection=outerIndex(").append(existsIntersection.outerPlan.indexName())
					.append("), existsIndex(").append(existsIntersection.existsPlan.indexName()).append(")");
		}
		if (adjacencyAggregate != null) {
			sb.append(", adjacencyAggregate=true");
		}
		if (typeMatrix != null) {
			sb.append(", typeMatrixFallback=true");
		}
		// Each alternative adds one entry, named by its step's class only.
		for (var alternative : alternatives) {
			sb.append(", alternative=").append(alternative.step().getClass().getSimpleName());
		}
		return sb.append(")").toString();
	}
}
