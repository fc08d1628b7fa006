/*
 * Evaluates a native row plan over an LMDB query source into binding sets, applying projection,
 * DISTINCT, ORDER BY and OFFSET/LIMIT on top of the plan in arg. The entry points evaluate,
 * evaluateNative and evaluateAll pick a per-invocation evaluation source, seed a RowState from the
 * incoming bindings, and then either fall back to a precompiled generic evaluation step or
 * dispatch among competing native strategies. Unordered input is chosen from cost-quoted offers in
 * openUnorderedInput. Ordered queries first try ordered kernel and factorized specialists, then a
 * bounded top-K buffer or a full spill sort; rows are packed through sortLayout before they are
 * projected and sliced. physicalPlan and explainStrategies reuse the same planning steps without
 * producing the final rows.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.explanation.QueryExplanationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class NativeRowsStep implements NativeResultStep, LmdbNativePhysicalPlan {

	static final AtomicLong ORDERED_FACTORIZED_SORTS = new AtomicLong();
	static final AtomicLong ORDERED_FACTORIZED_TOPK = new AtomicLong();

	/**
	 * Reads the system property on every call, so it can be switched at run time; a missing
	 * property or any value other than exactly "false" leaves the ordered factorized strategy
	 * enabled.
	 */
	static boolean orderedFactorizedEnabled() {
		return !"false".equals(System.getProperty("rdf4j.lmdb.orderedFactorizedRows.enabled"));
	}

	/**
	 * Construction-time source. evaluationSource derives a per-invocation source from it, and an
	 * identity comparison against this field tells whether a fresh execution context was created
	 * that this step must close.
	 */
	final NativeLmdbQuerySource source;

	/**
	 * The row-producing plan; the constructor derives replaySafe, generatedKeys, distinctPlan and
	 * constantFalseGuards from it.
	 */
	final SlotPlan arg;

	// Proven once from the input plan at construction.
	final boolean replaySafe;
	final NativeSlotLayout layout;
	/**
	 * Passed together with targetNames to ProjectionLayout.create to build the projection; both
	 * arrays are compared element by element when a prepared step is rebound in physicalResult.
	 */
	final int[] sourceSlots;
	final String[] targetNames;
	final boolean distinct;
	/**
	 * Parallel to orderAscending: orderAscending[k] decides whether the comparison of key
	 * orderSlots[k] is negated. An empty array selects the unordered evaluation paths.
	 */
	final int[] orderSlots;
	final boolean[] orderAscending;
	/**
	 * Built from the slot count, the projected slots and the order slots; liveToPlan.length is the
	 * packed row width and keyWidth is the sort key prefix width used by the spill sorts.
	 */
	final NativeSortLayout sortLayout;
	/**
	 * projectionLayout addresses rows in plan-slot order; sortProjectionLayout addresses packed
	 * sort rows through sortLayout.sourceSlots. projectionLayoutFor picks between them by array
	 * identity.
	 */
	final NativeProjectedBindingSet.ProjectionLayout projectionLayout;
	final NativeProjectedBindingSet.ProjectionLayout sortProjectionLayout;
	/**
	 * A negative limit means no limit: slice, physicalPlan and consumableRows all test limit >= 0
	 * for a limit. An offset of zero or less is ignored when slicing.
	 */
	final long offset;
	final long limit;
	final boolean strictCompare;
	final LmdbNativeEvaluationStrategy strategy;
	final NativeValuePositionAnalysis valuePositions;
	final TupleExpr originalExpr;
	final QueryEvaluationContext context;

	/**
	 * Incoming bindings for any of these names force the entry-binding variant or the generic
	 * fallback, and disable the physical and direct cursor paths.
	 */
	final String[] optionalOnlyNames;

	final PatternPlan prefixPattern;
	final LmdbPrefixRunPlan prefixRunPlan;
	final NativeTupleDistinctPlan distinctPlan;
	final NativeGeneratedKeyPlan generatedKeys;
	final NativeConstantFalseWhenUnboundFilter[] constantFalseGuards;
	/**
	 * When set, emit returns a copied RowBindingSetView instead of a projection, and the physical
	 * plan, direct cursor and ordered factorized paths are refused.
	 */
	boolean snapshotRows;
	/**
	 * Prefixed to runtime strategy labels by runtimeStrategy, for example "bareBulk | nestedLoop".
	 */
	String entryPath;
	/**
	 * Cached precompiled fallback step, written only under the monitor of genericStep().
	 */
	QueryEvaluationStep genericStep;
	/**
	 * When true, carriesForeignBase returns false, and non-shareable fallback descriptors are
	 * compiled per call with an evaluation-scoped context instead of being cached.
	 */
	boolean rootEvaluationScoped;
	private GenericSubplanDescriptor genericFallbackDescriptor;

	static NativeBareRowsStep bareFragment(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout,
			int[] sourceSlots, String[] targetNames, boolean strictCompare,
			LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr, QueryEvaluationContext context) {
		// Same as the overload below with no optional-only names.
		return bareFragment(source, arg, layout, sourceSlots, targetNames, strictCompare, strategy, originalExpr,
				context, Set.of());
	}

	static NativeBareRowsStep bareFragment(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout,
			int[] sourceSlots, String[] targetNames, boolean strictCompare,
			LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr, QueryEvaluationContext context,
			Set<String> optionalOnlyNames) {
		// Unordered, non-distinct, offset 0 and limit -1, so slice returns every row unchanged;
		// snapshotRows makes emit hand out copied row views, and "bareBulk" becomes the prefix of
		// every runtime strategy label.
		NativeRowsStep bulk = new NativeRowsStep(source, arg, layout, sourceSlots, targetNames, false, new int[0],
				new boolean[0], 0L, -1L, strictCompare, strategy, originalExpr, context, optionalOnlyNames, null, null);
		bulk.snapshotRows = true;
		bulk.entryPath = "bareBulk";
		return new NativeBareRowsStep(source, arg, layout, originalExpr, bulk);
	}

	@Override
	public boolean requiresPhysicalResults() {
		// Physical cells are needed exactly when the plan requires them; this choice routes
		// evaluate and evaluateNative below.
		return SlotPlan.requiresPhysicalCells(arg);
	}

	@Override
	public NativeResultCursor evaluateNative(BindingSet bindings) {
		// Plans without physical cells reuse the ordinary binding-set iteration wrapped as a
		// native cursor; only plans needing physical cells go through the direct cursor.
		if (!requiresPhysicalResults()) {
			return NativeResultSteps.open(ignored -> evaluate(bindings), bindings);
		}
		return evaluateNativeDirect(bindings);
	}

	private NativeResultCursor evaluateNativeDirect(BindingSet bindings) {
		// The direct cursor streams plain rows only; DISTINCT, ORDER BY, snapshot rows and
		// optional-only entry bindings are handled on the iteration paths, so reaching this point
		// with any of them is rejected.
		if (distinct || orderSlots.length != 0 || snapshotRows || hasOptionalOnlyBinding(bindings)) {
			throw new IllegalStateException("An RDF mapping observer requires FULL_VALUE aggregate demand");
		}
		NativeLmdbQuerySource evaluation = evaluationSource(bindings);
		initializeQueryBase(evaluation, bindings);
		// The carrier supplies the default owning context, but a synthetic source carries its own
		// execution context, which takes precedence.
		NativeExecutionContext owner = NativeExecutionContextCarrier.contextOf(evaluation);
		if (evaluation instanceof SyntheticValueSource synthetic) {
			owner = synthetic.executionContext();
		}
		// The last argument is true under the same condition withContextLifetime uses: a fresh
		// synthetic source that does not inherit an enclosing evaluation, whose context the cursor
		// therefore owns.
		return new NativeRowsResultCursor(this, evaluation, bindings, owner,
				evaluation != source && evaluation instanceof SyntheticValueSource synthetic
						&& !SyntheticValueSource.inheritedEvaluation(synthetic));
	}

	@Override
	public NativePhysicalResultPlan physicalPlan(BindingSet bindings) {
		// Physical plans cover only unsliced, unordered, non-distinct rows without snapshots or
		// optional-only bindings; null tells the caller no physical plan exists.
		if (distinct || orderSlots.length != 0 || offset != 0L || limit >= 0L || snapshotRows
				|| hasOptionalOnlyBinding(bindings)) {
			return null;
		}
		// A private synthetic source is made just for planning; the finally block below closes its
		// execution context on every exit, including the null returns.
		SyntheticValueSource planningSource = SyntheticValueSource.forInvocation(source, queryExecutionPolicy(),
				bindings);
		RowState acquiredRow = null;
		Throwable failure = null;
		try {
			RowState row = new RowState(planningSource, layout, bindings);
			acquiredRow = row;
			// If the incoming bindings cannot seed the row, there is nothing to plan against, and
			// the method returns null.
			if (!LmdbNativeAggregateCompiler.initializeRow(row, bindings, planningSource, layout)) {
				return null;
			}
			// bindLexicalInputs may return null; that case, like a missing quote, ends planning
			// with null.
			SlotPlan input = NativeAggregatePhysicalPlan.bindLexicalInputs(arg, row);
			NativeAggregateCostQuotes.Input quote = input == null ? null
					: NativeAggregateCostQuotes.describe(input, row, row.boundMask());
			if (quote == null) {
				return null;
			}
			// The output quote is derived for exactly as many expressions as projected columns.
			NativeAggregateCostQuotes.Input output = quote.expressions(sourceSlots.length);
			NativePhysicalOutputEvidence evidence = NativeLogicalResultTransferPlan.projectedEvidence(input,
					planningSource, sourceSlots, targetNames, output);
			// Fallback evidence describing RDF rows is used only when the projected evidence is
			// missing and the bound input needs no physical cells.
			if (evidence == null && !SlotPlan.requiresPhysicalCells(input)) {
				evidence = NativePhysicalOutputEvidence.rdfRows(input, output, planningSource, bindings, sourceSlots,
						targetNames);
			}
			// The entry bindings are snapshotted so the rebinder below can verify later
			// invocations start from the same entry.
			return physicalResult(input, output, evidence, NativeEntryBindings.snapshot(bindings));
		} catch (RuntimeException | Error problem) {
			failure = problem;
			throw problem;
		} finally {
			// If cleanup returns the same throwable it received, nothing new failed and the
			// primary propagates as is; if cleanup produced a different throwable (including on a
			// successful return, where primary is null), that one is thrown.
			Throwable primary = failure;
			if (acquiredRow != null) {
				failure = KernelRuntime.closeResource(acquiredRow::closeDecodedInputs, failure);
			}
			failure = KernelRuntime.closeResource(planningSource.executionContext(), failure);
			if (failure != primary) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	private NativePhysicalResultPlan physicalResult(SlotPlan input, NativeAggregateCostQuotes.Input quote,
			NativePhysicalOutputEvidence evidence, BindingSet quotedBindings) {
		// orderSlots is empty on every path that reaches here, because both physicalPlan and the
		// rebinder reject ordered steps; offset and limit are fixed to unsliced and optional-only
		// names are cleared.
		NativeRowsStep bound = new NativeRowsStep(source, input, layout, sourceSlots, targetNames, false, orderSlots,
				orderAscending, 0L, -1L, strictCompare, strategy, originalExpr, context, Set.of(), null,
				null);
		// Both native and RDF evaluation of the physical plan go through the bound step's direct
		// cursor path, so the plan keeps the direct-path restrictions.
		NativeResultStep executable = new NativeResultStep() {
			@Override
			public NativeResultCursor evaluateNative(BindingSet bindings) {
				return bound.evaluateNativeDirect(bindings);
			}

			@Override
			public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
				return NativeResultSteps.rdf(evaluateNative(bindings));
			}

			@Override
			public boolean requiresPhysicalResults() {
				return bound.requiresPhysicalResults();
			}
		};
		// A rebinder is offered only when projected evidence exists, the input recipe could be
		// captured and the input can be bound per worker; otherwise null is passed and the plan
		// cannot be transferred.
		NativePhysicalInputRecipe recipe = NativePhysicalInputRecipe.capture(input);
		NativeResultStep selected = new NativeSelectedResultStep(executable, this, input, null, null, null, null);
		return new NativePhysicalResultPlan(selected, quote,
				evidence != null && recipe != null && NativeWorkerPlanBinder.canBind(input)
						? ((prepared, worker, bindings) -> {
							// The rebinder accepts another prepared step only if it has the same
							// projection, the same unsliced, unordered, non-distinct, non-snapshot
							// shape, the same comparison mode and policy, the same optional-only
							// names in any order, the same entry bindings, and evidence valid for
							// the worker's source; any mismatch returns null.
							if (!(prepared instanceof NativeRowsStep actual)
									|| !Arrays.equals(sourceSlots, actual.sourceSlots)
									|| !Arrays.equals(targetNames, actual.targetNames)
									|| actual.distinct
									|| actual.orderSlots.length != 0
									|| actual.snapshotRows
									|| actual.offset != 0L
									|| actual.limit >= 0L
									|| strictCompare != actual.strictCompare
									|| queryExecutionPolicy() != actual.queryExecutionPolicy()
									|| !Set.copyOf(Arrays.asList(optionalOnlyNames))
											.equals(Set.copyOf(Arrays.asList(actual.optionalOnlyNames)))
									|| !NativePhysicalOutputEvidence.sameEntry(quotedBindings, bindings)
									|| !evidence.validFor(worker.source())
									|| !evidence.sourceFamilyMatches(actual.source)
									|| !recipe.matches(actual.arg)) {
								return null;
							}
							// The quoted input is rebound onto the other step's plan for this
							// worker; a null rebind declines, otherwise the other step builds its
							// own physical result with the same quote and evidence.
							SlotPlan rebound = NativeAggregatePhysicalPlan.rebindInput(input, actual.arg, worker);
							return rebound == null ? null
									: actual.physicalResult(rebound, quote, evidence, quotedBindings);
						})
						: null,
				"ROWS[" + NativeAggregatePhysicalPlan.inputProperties(input) + "]", evidence);
	}

	NativeRowsStep(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] sourceSlots,
			String[] targetNames, boolean distinct, int[] orderSlots, boolean[] orderAscending, long offset,
			long limit, boolean strictCompare, LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr,
			QueryEvaluationContext context, Set<String> optionalOnlyNames, PatternPlan prefixPattern,
			LmdbPrefixRunPlan prefixRunPlan) {
		this.source = source;
		this.arg = arg;
		// Computed once here, before any per-invocation work, and reused by proposeBatch and
		// cursorQuote to choose batch and fill sizes.
		this.replaySafe = SlotPlan.encounterOrderReplaySafe(arg);
		this.layout = layout;
		this.sourceSlots = sourceSlots;
		this.targetNames = targetNames;
		this.distinct = distinct;
		this.orderSlots = orderSlots;
		this.orderAscending = orderAscending;
		// sortLayout must exist before the two projection layouts, since sortProjectionLayout
		// reads sortLayout.sourceSlots.
		this.sortLayout = NativeSortLayout.create(layout.slotNames().length, sourceSlots, orderSlots);
		this.projectionLayout = NativeProjectedBindingSet.ProjectionLayout.create(targetNames, sourceSlots,
				layout.positionMasks(sourceSlots));
		this.sortProjectionLayout = NativeProjectedBindingSet.ProjectionLayout.create(targetNames, sortLayout.sourceSlots,
				layout.positionMasks(sourceSlots));
		this.offset = offset;
		this.limit = limit;
		this.strictCompare = strictCompare;
		this.strategy = strategy;
		// The value-position snapshot is taken at construction and is later handed to
		// GenericSubplanDescriptor.create for the fallback path.
		this.valuePositions = strategy == null ? null : strategy.valuePositionSnapshot();
		this.originalExpr = originalExpr;
		this.context = context;
		// An empty set maps to the shared empty-names constant; otherwise the names are copied
		// into an array for the linear scan in hasOptionalOnlyBinding.
		this.optionalOnlyNames = optionalOnlyNames.isEmpty()
				? LmdbNativeAggregateCompiler.NO_OPTIONAL_ONLY_NAMES : optionalOnlyNames.toArray(String[]::new);
		this.prefixPattern = prefixPattern;
		this.prefixRunPlan = prefixRunPlan;
		// Generated keys are planned only for DISTINCT; evaluationSource passes them to a
		// synthetic source's per-invocation copy.
		this.generatedKeys = distinct ? NativeGeneratedKeyPlan.distinct(arg, sourceSlots) : NativeGeneratedKeyPlan.NONE;
		// Runs last because previewDistinctPlan reads source, layout, arg, sourceSlots, distinct
		// and orderSlots, all assigned above.
		this.distinctPlan = previewDistinctPlan();
		this.constantFalseGuards = collectConstantFalseGuards(arg);
	}

	private String forcedExecutionStrategyName() {
		// Null when there is no strategy, which means nothing is forced in the dispatch loops.
		return strategy == null ? null : strategy.forcedExecutionStrategyName();
	}

	/**
	 * Returns the first option of the forced strategy specification, or null when nothing is
	 * forced or the specification lists no options.
	 */
	private static String forcedLeader(String forced) {
		if (forced == null) {
			return null;
		}
		List<String> options = LmdbNativeForceableStrategies.options(forced);
		return options.isEmpty() ? null : options.get(0);
	}

	private static boolean forcedIncludes(String forced, String tag) {
		return LmdbNativeForceableStrategies.forces(forced, tag);
	}

	/**
	 * Walks down a chain of FilterPlans, taking a guard from each, and then from the masked
	 * filters of a MultiJoinPlan at the bottom; for Filter(Filter(MultiJoin)) that is up to two
	 * guards plus one per join filter. Any other plan shape ends the search.
	 */
	private static NativeConstantFalseWhenUnboundFilter[] collectConstantFalseGuards(SlotPlan plan) {
		ArrayList<NativeConstantFalseWhenUnboundFilter> guards = new ArrayList<>(0);
		SlotPlan current = plan;
		while (current instanceof FilterPlan filter) {
			addConstantFalseGuard(guards, filter.filter);
			current = filter.arg;
		}
		if (current instanceof MultiJoinPlan join) {
			for (MaskedFilter filter : join.filters) {
				addConstantFalseGuard(guards, filter.filter);
			}
		}
		return guards.toArray(new NativeConstantFalseWhenUnboundFilter[0]);
	}

	private static void addConstantFalseGuard(ArrayList<NativeConstantFalseWhenUnboundFilter> guards,
			NativeBooleanFilter filter) {
		// Recording wrappers are peeled off so a guard behind any number of them is still found.
		while (filter instanceof RecordingNativeBooleanFilter recording) {
			filter = recording.delegate;
		}
		if (filter instanceof NativeConstantFalseWhenUnboundFilter guard) {
			guards.add(guard);
		}
	}

	/**
	 * True if any guard reports that the entry bindings make its filter constantly false; with no
	 * guards the answer is false. Callers then return an empty result without opening the input.
	 */
	boolean constantFalseFor(BindingSet base) {
		for (NativeConstantFalseWhenUnboundFilter guard : constantFalseGuards) {
			if (guard.constantFalse(base)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only unordered DISTINCT gets a tuple-specific plan: a row is seeded from an empty binding
	 * set on the construction source, and if seeding succeeds the order planner picks the plan;
	 * every other case uses the global plan, which nativePhysicalPlan still describes.
	 */
	private NativeTupleDistinctPlan previewDistinctPlan() {
		if (distinct && orderSlots.length == 0) {
			RowState row = new RowState(source, layout, new QueryBindingSet());
			return LmdbNativeAggregateCompiler.initializeRow(row, row.base, source, layout)
					? LmdbNativeOrderPlanner.tuple(arg, sourceSlots, row)
					: NativeTupleDistinctPlan.global(arg, sourceSlots);
		}
		return NativeTupleDistinctPlan.global(arg, sourceSlots);
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// Plans needing physical cells are evaluated through the native cursor and converted back
		// to binding sets.
		if (requiresPhysicalResults()) {
			return NativeResultSteps.rdf(evaluateNative(bindings));
		}
		NativeLmdbQuerySource evalSource = evaluationSource(bindings);
		initializeQueryBase(evalSource, bindings);
		NativeRowsStep nativeStep = this;
		BindingSet nativeBindings = bindings;
		// An optional-only name is bound: a variant step with a wrapped plan and filtered bindings
		// is used, or the generic fallback if the variant cannot be represented.
		if (hasOptionalOnlyBinding(bindings)) {
			NativeEntryBindingVariant variant = NativeEntryBindingVariant
					.tryCreate(evalSource, layout, bindings, optionalOnlyNames);
			if (variant == null) {
				return genericFallback(bindings, evalSource, false, "optionalOnlyBinding");
			}
			LmdbNativeExplain.recordExecutionPath(originalExpr, variant.executionPath());
			nativeStep = withEntryBindingVariant(variant);
			nativeBindings = variant.filteredBase;
		}
		// Seeding support is checked on the possibly filtered bindings, but the generic fallback
		// receives the caller's original bindings.
		if (!NativeRowSeeder.supports(nativeBindings, layout, evalSource)) {
			return genericFallback(bindings, evalSource, false, "unrepresentableEntry");
		}
		return nativeStep.evaluateNative(nativeBindings, evalSource);
	}

	/**
	 * Unordered and ordered plans use different iterations; both are wrapped so an owned execution
	 * context closes with the iteration.
	 */
	private CloseableIteration<BindingSet> evaluateNative(BindingSet bindings, NativeLmdbQuerySource evalSource) {
		if (orderSlots.length == 0) {
			return withContextLifetime(new NativeRowsIteration(this, evalSource, bindings), evalSource);
		}
		return withContextLifetime(new NativeOrderedRowsIteration(this, evalSource, bindings), evalSource);
	}

	CloseableIteration<BindingSet> genericFallback(BindingSet bindings, NativeLmdbQuerySource evalSource,
			boolean borrowed, String reason) {
		// An existing synthetic source is reused; otherwise a new one is made for this invocation,
		// and the base bindings are initialized on it either way.
		SyntheticValueSource synthetic = evalSource instanceof SyntheticValueSource existing
				? existing
				: SyntheticValueSource.forInvocation(evalSource, queryExecutionPolicy(), bindings);
		initializeQueryBase(synthetic, bindings);
		LmdbNativeExplain.recordExecutionPath(originalExpr, "genericFallback(" + reason + ")");
		// The context is closed with the iteration unless it was borrowed from the caller and
		// reused unchanged, or it belongs to an inherited evaluation.
		boolean closeContext = (!borrowed || synthetic != evalSource)
				&& !SyntheticValueSource.inheritedEvaluation(synthetic);
		return NativeExecutionContextCarrier.evaluate(() -> {
			// Without a strategy there is nothing to compile, so evaluation fails unless a generic
			// step was already cached.
			if (strategy == null && genericStep == null) {
				throw new IllegalStateException("unsupported native entry requires a semantic evaluation strategy");
			}
			return genericStep(synthetic.executionContext()).evaluate(bindings);
		}, synthetic, closeContext);
	}

	CloseableIteration<BindingSet> withContextLifetime(CloseableIteration<BindingSet> iteration,
			NativeLmdbQuerySource evalSource) {
		// Only a fresh synthetic source that does not inherit an enclosing evaluation owns a
		// context that must close with the iteration; otherwise the iteration is returned as is.
		if (evalSource != source && evalSource instanceof SyntheticValueSource
				&& !SyntheticValueSource.inheritedEvaluation(evalSource)) {
			return new NativeContextClosingIteration(iteration, ((SyntheticValueSource) evalSource).executionContext());
		}
		return iteration;
	}

	private NativeRowsStep withEntryBindingVariant(NativeEntryBindingVariant variant) {
		// The copy keeps ordering, DISTINCT and slicing but clears optional-only names so the
		// variant cannot branch again, and drops the prefix-run plan; the mutable flags are copied
		// explicitly because the constructor does not set them.
		NativeRowsStep result = new NativeRowsStep(source, variant.wrap(arg), layout, sourceSlots, targetNames,
				distinct, orderSlots, orderAscending, offset, limit, strictCompare, strategy, originalExpr, context,
				Set.of(), null, null);
		result.snapshotRows = snapshotRows;
		result.entryPath = entryPath;
		result.rootEvaluationScoped = rootEvaluationScoped;
		return result;
	}

	boolean hasOptionalOnlyBinding(BindingSet bindings) {
		// Linear scan over the optional-only names; an empty array always answers false.
		for (String name : optionalOnlyNames) {
			if (bindings.hasBinding(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The descriptor is created lazily under this monitor. A root-evaluation-scoped step with a
	 * non-shareable descriptor compiles a fresh step per call and does not cache it; every other
	 * case compiles once and caches genericStep.
	 */
	synchronized QueryEvaluationStep genericStep() {
		if (genericFallbackDescriptor == null) {
			genericFallbackDescriptor = GenericSubplanDescriptor.create(originalExpr, strategy, valuePositions);
		}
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
	 * Non-shareable descriptors are cached per execution context, compiled against a
	 * context-scoped evaluation context; shareable ones fall through to the step-wide cache. The
	 * nested genericStep() call re-enters the same monitor.
	 */
	synchronized QueryEvaluationStep genericStep(NativeExecutionContext executionContext) {
		if (genericFallbackDescriptor == null) {
			genericFallbackDescriptor = GenericSubplanDescriptor.create(originalExpr, strategy, valuePositions);
		}
		if (!genericFallbackDescriptor.shareableAcrossEvaluations()) {
			return executionContext.genericStep(genericFallbackDescriptor,
					() -> {
						QueryEvaluationContext scoped = executionContext
								.genericContext(context, strategy);
						return genericFallbackDescriptor.genericPrecompile(strategy, scoped);
					});
		}
		return genericStep();
	}

	NativeLmdbQuerySource evaluationSource(BindingSet bindings) {
		// A synthetic construction source makes its own per-invocation copy with the generated
		// keys; otherwise experimental optimizations wrap the source in a new synthetic one, and
		// without them the construction source is used directly. A strategy may then capture
		// evaluation values on the result.
		NativeLmdbQuerySource evaluated = source instanceof SyntheticValueSource synthetic
				? synthetic.forInvocation(generatedKeys, layout, bindings)
				: queryExecutionPolicy().experimentalQueryOptimizations()
						? SyntheticValueSource.forInvocation(source, queryExecutionPolicy(), bindings)
						: source;
		return strategy == null ? evaluated : strategy.captureEvaluationValues(evaluated);
	}

	NativeLmdbQuerySource evaluationSource() {
		// Same three-way choice as above, but for a whole evaluation without entry bindings or
		// generated keys.
		NativeLmdbQuerySource evaluated = source instanceof SyntheticValueSource
				? ((SyntheticValueSource) source).forEvaluation()
				: queryExecutionPolicy().experimentalQueryOptimizations()
						? SyntheticValueSource.forEvaluation(source, queryExecutionPolicy())
						: source;
		return strategy == null ? evaluated : strategy.captureEvaluationValues(evaluated);
	}

	private QueryExecutionPolicy queryExecutionPolicy() {
		// Without a strategy the default policy applies, which also decides experimental
		// optimizations in evaluationSource.
		return strategy == null ? QueryExecutionPolicy.DEFAULT : strategy.getQueryExecutionPolicy();
	}

	@Override
	public String nativePhysicalPlan() {
		// Describes distinctPlan.arg rather than arg, so the text shows the plan DISTINCT
		// evaluation would use; the distinct strategy, sort widths and prefix-run details are
		// appended only when they apply.
		StringBuilder sb = new StringBuilder("NativeRows(")
				.append("arg=").append(LmdbNativeExplain.describe(distinctPlan.arg, layout))
				.append(", sourceSlots=").append(LmdbNativeExplain.describeSlots(sourceSlots, layout))
				.append(", distinct=").append(distinct);
		if (distinct) {
			sb.append(", distinctStrategy=").append(distinctPlan.strategy);
		}
		sb.append(", orderSlots=").append(LmdbNativeExplain.describeSlots(orderSlots, layout))
				.append(", offset=").append(offset)
				.append(", limit=").append(limit);
		if (orderSlots.length != 0) {
			sb.append(", sortLiveToPlan=").append(LmdbNativeExplain.describeSlots(sortLayout.liveToPlan, layout))
					.append(", sortKeyWidth=").append(sortLayout.keyWidth)
					.append(", sortPackedWidth=").append(sortLayout.liveToPlan.length);
		}
		if (prefixRunPlan != null) {
			sb.append(", prefixRun=index(").append(prefixRunPlan.indexName()).append(")")
					.append(", prefixLength=").append(prefixRunPlan.prefixLength());
		}
		return sb.append(")").toString();
	}

	List<BindingSet> evaluateAll(BindingSet base) {
		NativeLmdbQuerySource evalSource = evaluationSource(base);
		// The context is owned here only for a fresh, non-inherited synthetic source; a null
		// resource is legal in try-with-resources and is simply not closed.
		NativeExecutionContext ownedContext = evalSource != source
				&& evalSource instanceof SyntheticValueSource synthetic
				&& !SyntheticValueSource.inheritedEvaluation(evalSource)
						? synthetic.executionContext()
						: null;
		try (NativeExecutionContext ignored = ownedContext;
				SyntheticValueSource.EvaluationScope ignoredEvaluation = SyntheticValueSource.attachEvaluation(
						evalSource)) {
			return evaluateAll(base, evalSource);
		}
	}

	List<BindingSet> evaluateAll(BindingSet base, NativeLmdbQuerySource evalSource) {
		// The cancellation token is derived from the evaluation source.
		return evaluateAll(base, evalSource, NativeCancellationToken.forSource(evalSource));
	}

	List<BindingSet> evaluateAll(BindingSet base, NativeLmdbQuerySource evalSource,
			NativeCancellationToken cancellation) {
		// The phase spans are completed only after the rows have been produced, so a failure
		// closes them without marking them complete.
		try (NativeCancellationToken.Scope cancellationScope = cancellation.enter();
				NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start("rows", cancellation);
				NativeExecutionPhaseEvent.InputScope inputPhases = NativeExecutionPhaseEvent
						.inputScope(cancellation)) {
			List<BindingSet> result = evaluateAllUnmeasured(base, evalSource, cancellation);
			inputPhases.complete();
			phase.complete();
			return result;
		}
	}

	private List<BindingSet> evaluateAllUnmeasured(BindingSet base, NativeLmdbQuerySource evalSource,
			NativeCancellationToken cancellation) {
		// Cancellation is checked before any work, so an already cancelled query does no seeding.
		cancellation.check();
		initializeQueryBase(evalSource, base);
		if (!NativeRowSeeder.supports(base, layout, evalSource)) {
			List<BindingSet> result = new ArrayList<>();
			// borrowed is true because the caller owns the context; rows are materialized so they
			// stay readable after the fallback iteration closes, and the loop stops early on
			// cancellation before the check below reports it.
			try (CloseableIteration<BindingSet> rows = genericFallback(base, evalSource, true,
					"unrepresentableEntry")) {
				while (!cancellation.isCancellationRequested() && rows.hasNext()) {
					result.add(materialize(rows.next()));
				}
			}
			cancellation.check();
			return result;
		}
		RowState row = new RowState(evalSource, layout, base, originalExpr, cancellation);
		// A seed that cannot be initialized means the entry bindings match no stored values, so
		// the result is empty.
		if (!LmdbNativeAggregateCompiler.initializeRow(row, base, evalSource, layout)) {
			LmdbNativeExplain.recordExecutionPath(originalExpr, "emptySeed");
			return List.of();
		}
		row.runtimePlan = LmdbNativeExplain.recordRuntimeEntryPlan(originalExpr, arg, layout, row.boundMask());
		row.enableScalarFilterTelemetry();
		// Scalar filter acceptance polls cancellation, so long filter evaluation can be
		// interrupted.
		row.guardScalarFilterAcceptance(cancellation::check);
		LmdbNativeExplain.addRuntimeMetric(originalExpr, "nativeInvocationsActual", 1L);
		LmdbFusedSipFactorizedRuntime.Session inherited = LmdbFusedSipFactorizedRuntime.currentOrNull();
		// An enclosing fused session is reused; only a session created here is owned and closed in
		// finally.
		boolean ownsSession = inherited == null;
		LmdbFusedSipFactorizedRuntime.Session session = ownsSession
				? LmdbFusedSipFactorizedRuntime.create(System.identityHashCode(arg), row.runtimePlan != null)
				: inherited;
		boolean completed = false;
		try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
			// Entry bindings this operator did not project are merged into every row before the
			// materialization boundary is recorded.
			List<BindingSet> result = withForeignBase(evaluateAllInitialized(base, row), base);
			cancellation.check();
			session.recordMaterializationBoundary(result.size());
			completed = true;
			return result;
		} finally {
			// Telemetry is attached on every exit, but the runtime plan is completed only after a
			// successful return.
			if (row.runtimePlan != null) {
				row.runtimePlan.fusedTelemetry(session.telemetry());
			}
			if (completed) {
				row.completeRuntimePlan();
			}
			if (ownsSession) {
				session.close();
			}
		}
	}

	static void initializeQueryBase(NativeLmdbQuerySource source, BindingSet bindings) {
		// Only synthetic sources have an execution context that takes the query base; other
		// sources need no initialization.
		if (source instanceof SyntheticValueSource synthetic) {
			synthetic.executionContext().initializeQueryBase(bindings);
		}
	}

	private List<BindingSet> evaluateAllInitialized(BindingSet base, RowState row) {
		// LIMIT 0 and a constant-false filter both return empty results before any input is
		// opened.
		if (limit == 0L) {
			LmdbNativeExplain.recordExecutionPath(originalExpr, "limitZero");
			return List.of();
		}
		if (constantFalseFor(base)) {
			LmdbNativeExplain.recordExecutionPath(originalExpr, "constantFalseFilter");
			return List.of();
		}
		AggContext values = new AggContext(row.source, strictCompare);
		// Rows needed before slicing. With LIMIT 10 OFFSET 5 the cap is 15, and slice later drops
		// the first five; a negative offset counts as 0. orderedStrategies treats Long.MAX_VALUE
		// as an unbounded cap.
		long emitCap = NativeSliceMath.limitPlusOffset(limit, Math.max(0L, offset));
		LmdbNativeValueCodec orderCodec = values.source.nativeValueCodec();
		NativeTermAuthority orderAuthority = row.termAuthority();
		// Compares packed rows key by key at the packed positions of the order slots: the native
		// id comparison is tried first and decoded values with the context comparator are used
		// when it returns null; the first non-zero result decides, negated for descending keys,
		// and full ties return 0.
		PackedRowComparator comparator = (left, leftOffset, right, rightOffset) -> {
			for (int k = 0; k < orderSlots.length; k++) {
				long leftId = left[leftOffset + sortLayout.orderSlots[k]];
				long rightId = right[rightOffset + sortLayout.orderSlots[k]];
				int positionMask = layout.positionMask(orderSlots[k]);
				Integer nativeCmp = orderCompare(leftId, rightId, orderCodec, orderAuthority, positionMask);
				int cmp;
				if (nativeCmp != null) {
					cmp = nativeCmp;
				} else {
					Value leftValue = orderValue(leftId, values, positionMask);
					Value rightValue = orderValue(rightId, values, positionMask);
					cmp = values.comparator.compare(leftValue, rightValue);
				}
				if (cmp != 0) {
					return orderAscending[k] ? cmp : -cmp;
				}
			}
			return 0;
		};
		// Ordered specialists are tried only for non-distinct plans without computed value copies;
		// a non-null eager selection has already produced the rows, so its scalar filter attempt
		// is accepted.
		if (orderSlots.length != 0 && !distinct
				&& !NativeGroupIteration.containsComputedValueCopy(arg)) {
			try {
				LmdbNativeDispatchLoop.Selection<List<BindingSet>> ordered = new LmdbNativeDispatchLoop<>(
						LmdbNativeDecisionPoint.ORDER,
						orderedStrategies(row, base, values, comparator, emitCap),
						originalExpr).sharedRow(row)
								.forcing(forcedExecutionStrategyName())
								.advice(LmdbNativeAdvisoryLearner.scope(row, arg))
								.eager()
								.dispatch(null);
				if (ordered != null) {
					row.acceptScalarFilterAttempt();
					return ordered.value();
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
		}
		// Width metrics of the general sort fallback.
		recordSortLayoutMetrics(row.slots.length, sortLayout);
		// The bounded path needs a safe capacity and, under DISTINCT, every order key projected.
		// For example, emitCap 15 with packed width 4 gives top-K 15; an unbounded cap gives -1
		// and a full sort.
		long topK = safeTopKCapacity(emitCap, sortLayout.liveToPlan.length) && topKDistinctSafe() ? emitCap : -1L;
		if (topK >= 0L) {
			LmdbNativeDispatchLoop.logDirect(originalExpr, "ORDER BY dispatch", "orderedTopK",
					"Bounded top-K capacity and DISTINCT ordering are safe");
			LmdbNativeExplain.recordExecutionPath(originalExpr, "orderedTopK");
			LmdbNativeAttemptMetrics sortMetrics = explainSortMetrics();
			// When the buffer fits the memo budget it is kept in memory; otherwise a spill sort
			// with the top-K bound reduces rows as it goes.
			return NativeTopKBuffer.fitsMemoBudget(sortLayout.liveToPlan.length, (int) topK)
					? evaluateBudgetedTopK(row, values, comparator, (int) topK, emitCap, sortMetrics)
					: evaluateReducingTopK(row, values, comparator, (int) topK, emitCap, sortMetrics);
		}
		LmdbNativeDispatchLoop.logDirect(originalExpr, "ORDER BY dispatch", "orderedFullSort",
				"The complete input must be sorted");
		LmdbNativeExplain.recordExecutionPath(originalExpr, "orderedFullSort");
		LmdbNativeAttemptMetrics sortMetrics = explainSortMetrics();
		// The full sort may spill; the packed width and key prefix width come from the same sort
		// layout used by the comparator.
		try (NativeSpillSort snapshots = sortMetrics == null
				? new NativeSpillSort(sortLayout.liveToPlan.length, sortLayout.keyWidth, comparator)
				: new NativeSpillSort(sortLayout.liveToPlan.length, sortLayout.keyWidth, comparator,
						sortMetrics)) {
			snapshots.cancellationPoll(row.cancellation::check);
			long ordinal = 0L;
			// One packed array is reused for every row, and each row gets an increasing ordinal.
			long[] packed = new long[sortLayout.liveToPlan.length];
			try (RowCursor cursor = openUnorderedInput(row).materializedRows()) {
				while (row.advance(cursor)) {
					sortLayout.pack(row.slots, packed);
					snapshots.add(packed, ordinal++);
				}
			}
			try (NativeSortedRows sorted = snapshots.sortedRows()) {
				// DISTINCT has not been applied yet on this path, so projectSortedRows
				// deduplicates while it projects.
				List<BindingSet> result = projectSortedRows(sorted, sortLayout, emitCap, values, false,
						row.cancellation);
				if (sortMetrics != null) {
					sortMetrics.commitToParent();
				}
				return result;
			}
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Returns null when no kernel opens. Limit and offset are handed to the kernel, so the
	 * collected rows are returned without slice.
	 */
	private List<BindingSet> tryEvaluateOrderedKernel(RowState row, AggContext values,
			boolean interpreted, boolean wildcard) {
		try {
			RowCursor cursor = LmdbNativeKernelExecution.tryOpenOrderedRowsSerial(arg, row,
					originalExpr, orderSlots, orderAscending, limit, offset, strictCompare,
					interpreted, wildcard);
			if (cursor == null) {
				return null;
			}
			try (RowCursor ordered = cursor) {
				String route = LmdbNativeKernelExecution.openedRowRoute(ordered);
				LmdbNativeExplain.recordExecutionPath(originalExpr,
						route == null ? "irKernel" : route);
				ArrayList<BindingSet> results = new ArrayList<>();
				while (row.advance(ordered)) {
					results.add(project(row.slots, values));
				}
				return results;
			}
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Duplicates are removed before admission, so the buffer holds only distinct rows and
	 * projectSortedRows is told DISTINCT is already applied.
	 */
	private List<BindingSet> evaluateBudgetedTopK(RowState row, AggContext values,
			PackedRowComparator comparator, int topK, long emitCap,
			LmdbNativeAttemptMetrics sortMetrics) {
		LmdbNativeAttemptMetrics metrics = sortMetrics == null ? LmdbNativeAttemptMetrics.direct() : sortMetrics;
		FactorizedTail.MemoBudget budget = new FactorizedTail.MemoBudget(FactorizedTail.MEMO_BYPASSES, metrics);
		NativeTopKBuffer best = new NativeTopKBuffer(sortLayout.liveToPlan.length, topK, comparator, budget);
		best.buffer.cancellationPoll(row.cancellation::check);
		NativeDistinctTracker topKDistinct = distinct
				? new NativeDistinctTracker(sourceSlots, row.keyAuthority()) : null;
		long[] packed = new long[sortLayout.liveToPlan.length];
		long ordinal = 0L;
		try {
			try (RowCursor cursor = openUnorderedInput(row).materializedRows()) {
				while (row.advance(cursor)) {
					if (topKDistinct != null && !topKDistinct.add(row.slots)) {
						continue;
					}
					sortLayout.pack(row.slots, packed);
					// -2 signals an exhausted memory budget; since fitsMemoBudget was checked
					// before choosing this path, that is treated as a broken invariant rather than
					// a decline.
					int admitted = best.tryAdmit(packed, ordinal++, packed.length);
					if (admitted == -2) {
						throw new IllegalStateException("Pre-admitted native top-K exhausted its memory budget");
					}
				}
			}
			try (NativeSortedRows sorted = best.buffer.sortedRows(comparator)) {
				List<BindingSet> result = projectSortedRows(sorted, sortLayout, emitCap, values,
						distinct, row.cancellation);
				if (sortMetrics != null) {
					sortMetrics.commitToParent();
				}
				return result;
			}
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		} finally {
			best.close();
			if (topKDistinct != null) {
				topKDistinct.commitMetrics();
			}
		}
	}

	/**
	 * Same flow as the budgeted top-K, but the spill sort itself keeps only topK rows, so memory
	 * is not bounded by the memo budget.
	 */
	private List<BindingSet> evaluateReducingTopK(RowState row, AggContext values,
			PackedRowComparator comparator, int topK, long emitCap,
			LmdbNativeAttemptMetrics sortMetrics) {
		LmdbNativeAttemptMetrics metrics = sortMetrics == null ? LmdbNativeAttemptMetrics.direct() : sortMetrics;
		NativeDistinctTracker topKDistinct = distinct ? new NativeDistinctTracker(sourceSlots, row.keyAuthority()) : null;
		try (NativeSpillSort snapshots = new NativeSpillSort(sortLayout.liveToPlan.length, sortLayout.keyWidth,
				comparator, topK, metrics)) {
			snapshots.cancellationPoll(row.cancellation::check);
			long[] packed = new long[sortLayout.liveToPlan.length];
			long ordinal = 0L;
			try (RowCursor cursor = openUnorderedInput(row).materializedRows()) {
				while (row.advance(cursor)) {
					if (topKDistinct != null && !topKDistinct.add(row.slots)) {
						continue;
					}
					sortLayout.pack(row.slots, packed);
					snapshots.add(packed, ordinal++);
				}
			}
			try (NativeSortedRows sorted = snapshots.sortedRows()) {
				List<BindingSet> result = projectSortedRows(sorted, sortLayout, emitCap, values,
						distinct, row.cancellation);
				if (sortMetrics != null) {
					sortMetrics.commitToParent();
				}
				return result;
			}
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		} finally {
			if (topKDistinct != null) {
				topKDistinct.commitMetrics();
			}
		}
	}

	/**
	 * The cap must be non-negative, not the unbounded Long.MAX_VALUE, with a positive width, and
	 * emitCap times slotCount must stay below Integer.MAX_VALUE. With width 8 the largest accepted
	 * cap is 268435454.
	 */
	private static boolean safeTopKCapacity(long emitCap, int slotCount) {
		return emitCap >= 0L
				&& emitCap != Long.MAX_VALUE
				&& slotCount > 0
				&& emitCap < Integer.MAX_VALUE / slotCount;
	}

	private boolean topKDistinctSafe() {
		if (!distinct) {
			return true;
		}
		// With DISTINCT, top-K is only safe when every order slot is projected;
		// otherwise discarded sort-only columns could change the retained set.
		for (int orderSlot : orderSlots) {
			boolean projected = false;
			for (int sourceSlot : sourceSlots) {
				if (sourceSlot == orderSlot) {
					projected = true;
					break;
				}
			}
			if (!projected) {
				return false;
			}
		}
		return true;
	}

	private LmdbNativeAttemptMetrics explainSortMetrics() {
		// Sort metrics are created only when the expression has runtime telemetry enabled;
		// otherwise null selects the metric-free constructors.
		return originalExpr != null && originalExpr.isRuntimeTelemetryEnabled()
				? LmdbNativeAttemptMetrics.root(originalExpr) : null;
	}

	private void recordSortLayoutMetrics(int inputWidth, NativeSortLayout activeLayout) {
		LmdbNativeExplain.addRuntimeMetric(originalExpr, "nativeSortInputWidthActual", inputWidth);
		LmdbNativeExplain.addRuntimeMetric(originalExpr, "nativeSortPackedWidthActual",
				activeLayout.liveToPlan.length);
		LmdbNativeExplain.addRuntimeMetric(originalExpr, "nativeSortKeyPrefixWidthActual", activeLayout.keyWidth);
	}

	/**
	 * Returns null to decline so the dispatch loop can try another strategy; the checks mirror
	 * those in orderedFactorizedQuote, with the bound-mask check made on a freshly seeded row.
	 */
	private List<BindingSet> tryEvaluateOrderedFactorized(BindingSet base,
			AggContext values, PackedRowComparator comparator, long emitCap) {
		MultiJoinPlan input = orderedFactorizedInput();
		if (!orderedFactorizedEnabled() || distinct || snapshotRows || input == null
				|| input.children.length == 0 || !SlotPlan.encounterOrderReplaySafe(arg)
				|| SlotPlan.requiresPhysicalCells(arg)) {
			return null;
		}
		RowState row = new RowState(values.source, layout, base, originalExpr);
		if (!LmdbNativeAggregateCompiler.initializeRow(row, base, values.source, layout)
				|| (arg.producedMask() & row.boundMask()) != 0L) {
			return null;
		}
		// The borrowed join's filters are committed on success, discarded when the attempt
		// declines, and aborted with the failure on an exception.
		NativeFilterLease filterLease = new NativeFilterLease();
		MultiJoinPlan multiJoin = filterLease.borrow(input);
		LmdbNativeAttemptMetrics attemptMetrics = LmdbNativeAttemptMetrics.root(originalExpr);
		try {
			List<BindingSet> result = tryEvaluateOrderedFactorizedAttempt(values,
					comparator, emitCap, row, multiJoin, attemptMetrics);
			if (result == null) {
				filterLease.discard();
				return null;
			}
			filterLease.commit();
			attemptMetrics.commitToParent();
			return result;
		} catch (RuntimeException | Error failure) {
			filterLease.abort(failure);
			throw failure;
		}
	}

	/**
	 * A MultiJoinPlan is used as is; a JoinPlan tree is flattened into a filterless multi-join,
	 * but only if at least one member is a NativeGraphPlan; any other shape gives null.
	 */
	private MultiJoinPlan orderedFactorizedInput() {
		if (arg instanceof MultiJoinPlan join) {
			return join;
		}
		if (!(arg instanceof JoinPlan)) {
			return null;
		}
		ArrayList<SlotPlan> sequence = new ArrayList<>();
		collectOrderedJoinSequence(arg, sequence);
		if (sequence.stream().noneMatch(member -> member instanceof NativeGraphPlan)) {
			return null;
		}
		return new MultiJoinPlan(sequence.toArray(SlotPlan[]::new), new MaskedFilter[0]);
	}

	/**
	 * In-order traversal of the join tree: Join(Join(A, B), C) yields [A, B, C].
	 */
	private static void collectOrderedJoinSequence(SlotPlan plan, ArrayList<SlotPlan> sequence) {
		if (plan instanceof JoinPlan join) {
			collectOrderedJoinSequence(join.left, sequence);
			collectOrderedJoinSequence(join.right, sequence);
		} else {
			sequence.add(plan);
		}
	}

	private List<BindingSet> tryEvaluateOrderedFactorizedAttempt(AggContext values,
			PackedRowComparator comparator, long emitCap, RowState row, MultiJoinPlan multiJoin,
			LmdbNativeAttemptMetrics attemptMetrics) {
		// One bit per order slot; order slots 2 and 5 give the mask 36.
		long requiredPrefixMask = 0L;
		for (int orderSlot : orderSlots) {
			requiredPrefixMask |= 1L << orderSlot;
		}
		// A real multi-join gets a factorized order with the order keys in its prefix; a flattened
		// join keeps its member order.
		MultiJoinPlan.OrderedPlan order = arg instanceof MultiJoinPlan
				? LmdbNativeFactorizedRows.selectFactorizedOrder(multiJoin, row.boundMask(), requiredPrefixMask, 0)
				: new MultiJoinPlan.OrderedPlan(multiJoin.children, new int[0]);
		LmdbNativeFactorizedRows factorized = LmdbNativeFactorizedRows.tryCreate(multiJoin, order, row,
				row.boundMask(), sourceSlots, false, requiredPrefixMask, attemptMetrics);
		if (factorized == null) {
			return null;
		}
		// If any order key is produced fresh inside a branch, it is not fixed per flat row, so the
		// packed rows cannot be sorted on it and the attempt declines.
		long branchFresh = factorized.branchFreshMask();
		for (int orderSlot : orderSlots) {
			if ((branchFresh & (1L << orderSlot)) != 0L) {
				return null;
			}
		}
		int[][] enumPlanSlots = factorized.enumValueSlots();
		NativeSortLayout activeLayout = sortLayout.withAdditionalSlots(enumPlanSlots);
		int[][] enumValueSlots = activeLayout.remap(enumPlanSlots);
		int slotCount = activeLayout.liveToPlan.length;
		int enums = factorized.enumBranchCount();
		// Each packed row holds the slots, one multiplicity, and two longs per enumerated branch
		// (value offset and match count): 3 slots and 2 branches give width 8.
		int width = slotCount + 1 + 2 * enums;
		FactorizedTail.MemoBudget budget = factorized.memoBudget;
		long[] packed = new long[width];
		boolean topK = safeTopKCapacity(emitCap, width);
		// Top-K keeps branch payloads in a per-slot store; the full sort instead appends them to
		// an arena and grows a sort buffer from 1024 rows, both charged to the factorized memo
		// budget.
		NativeTopKBuffer best = topK ? new NativeTopKBuffer(width, (int) emitCap, comparator, budget) : null;
		TopKPayloadStore topKPayloads = topK && enums > 0 ? new TopKPayloadStore((int) emitCap, budget) : null;
		LmdbNativeLongArena arena = topK ? null : new LmdbNativeLongArena();
		if (arena != null) {
			arena.attachCapacityBudget(budget);
		}
		NativeSortBuffer buffer = topK ? null : new NativeSortBuffer(width, 1024, budget);
		if (best != null) {
			best.buffer.cancellationPoll(row.cancellation::check);
		} else {
			buffer.cancellationPoll(row.cancellation::check);
		}
		long ordinal = 0L;
		List<BindingSet> result;
		try {
			try (FlatRowCursor cursor = factorized.openFlat(row)) {
				while (row.advance(cursor)) {
					activeLayout.pack(row.slots, packed);
					packed[slotCount] = cursor.multiplicity();
					int acceptedSlot = -1;
					if (best != null) {
						// Only the slots and multiplicity are compared on admission; -2 means the
						// budget ran out and the attempt declines, -1 means the row ranks outside
						// the top K and is skipped.
						acceptedSlot = best.tryAdmit(packed, ordinal++, slotCount + 1);
						if (acceptedSlot == -2) {
							return null;
						}
						if (acceptedSlot == -1) {
							continue;
						}
					}
					if (topKPayloads != null) {
						if (!topKPayloads.store(acceptedSlot, cursor, enums, packed, slotCount + 1)) {
							return null;
						}
					} else {
						// Each branch's matches are appended to the arena as matches times stride
						// longs (3 matches of stride 2 give 6 longs); a branch with no matches
						// keeps offset 0. A -1 offset means the arena refused the budget.
						for (int b = 0; b < enums; b++) {
							int stride = cursor.enumValueSlots(b).length;
							int at = (int) (cursor.enumMatches(b) * stride);
							long valuesOffset = 0L;
							if (at > 0) {
								valuesOffset = arena.append(cursor.enumValues(b), 0, at);
								if (valuesOffset == -1L) {
									return null;
								}
							}
							packed[slotCount + 1 + 2 * b] = valuesOffset;
							packed[slotCount + 2 + 2 * b] = cursor.enumMatches(b);
						}
					}
					if (best != null) {
						// The admitted entry's payload metadata after the comparison prefix is
						// rewritten with the offsets just stored.
						best.replaceAcceptedSuffix(acceptedSlot, packed, slotCount + 1);
					} else if (!buffer.tryAppend(packed, ordinal++)) {
						return null;
					}
				}
			}
			NativeSortBuffer sortBuffer = topK ? best.buffer : buffer;
			// A null order means sorting was refused, and the attempt declines.
			int[] sortedOrder = sortBuffer.trySortedOrder(comparator);
			if (sortedOrder == null) {
				return null;
			}
			result = expandSortedFlatRows(sortBuffer, sortedOrder, enumValueSlots, arena, topKPayloads,
					slotCount, emitCap, values, activeLayout.sourceSlots);
		} catch (LmdbNativeFactorizedRows.EnumMaterializationRefused refused) {
			rethrowRefusalCleanupFailure(refused);
			return null;
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		} finally {
			// Payload store, arena and buffer are released on every exit, including the early null
			// returns inside the loop.
			if (topKPayloads != null) {
				topKPayloads.close();
			}
			if (arena != null) {
				arena.reset();
			}
			if (best != null) {
				best.close();
			} else {
				buffer.close();
			}
		}
		// Engagement and the chosen strategy are recorded only after a successful expansion.
		factorized.recordEngagement();
		attemptMetrics.deferStrategy(originalExpr,
				topK ? "orderedFactorizedTopK" : "orderedFactorizedSort");
		if (topK) {
			attemptMetrics.recordOrderedFactorizedTopK();
		} else {
			attemptMetrics.recordOrderedFactorizedSort();
		}
		recordSortLayoutMetrics(row.slots.length, activeLayout);
		return result;
	}

	private static void rethrowRefusalCleanupFailure(
			LmdbNativeFactorizedRows.EnumMaterializationRefused refusal) {
		// The first suppressed failure becomes primary and the others are attached to it;
		// unchecked throwables are rethrown as is, checked ones are wrapped.
		Throwable[] suppressed = refusal.getSuppressed();
		if (suppressed.length == 0) {
			return;
		}
		Throwable primary = suppressed[0];
		for (int i = 1; i < suppressed.length; i++) {
			if (suppressed[i] != primary) {
				primary.addSuppressed(suppressed[i]);
			}
		}
		if (primary instanceof RuntimeException) {
			throw (RuntimeException) primary;
		}
		if (primary instanceof Error) {
			throw (Error) primary;
		}
		throw new QueryEvaluationException(primary);
	}

	/**
	 * Each sorted row expands into the cartesian product of its branches' matches, and each
	 * combination is emitted multiplicity times; for branches with 2 and 3 matches and
	 * multiplicity 1 that is 6 rows. Emission stops once emitCap rows exist, and the rows are then
	 * sliced.
	 */
	private List<BindingSet> expandSortedFlatRows(NativeSortBuffer sortBuffer, int[] sortedOrder,
			int[][] enumValueSlots, LmdbNativeLongArena arena, TopKPayloadStore topKPayloads,
			int slotCount, long emitCap, AggContext values, int[] projectionSlots) {
		NativeProjectedBindingSet.ProjectionLayout activeProjection = projectionLayoutFor(projectionSlots);
		int enums = enumValueSlots.length;
		ArrayList<BindingSet> results = new ArrayList<>();
		// Packed slots, the multiplicity and two enum metadata longs per branch.
		long[] snapshot = new long[sortBuffer.slotCount];
		int[] odometer = new int[enums];
		for (int index : sortedOrder) {
			sortBuffer.copyRow(index, snapshot);
			long multiplicity = snapshot[slotCount];
			Arrays.fill(odometer, 0);
			int k;
			do {
				for (int b = 0; b < enums; b++) {
					int[] valueSlots = enumValueSlots[b];
					int at = odometer[b] * valueSlots.length;
					// The stored offset plus the odometer position selects this combination's
					// values in the arena or in the payload store of this slot.
					long valuesOffset = snapshot[slotCount + 1 + 2 * b] + at;
					for (int j = 0; j < valueSlots.length; j++) {
						snapshot[valueSlots[j]] = topKPayloads != null
								? topKPayloads.get(index, valuesOffset + j)
								: arena.get(valuesOffset + j);
					}
				}
				for (long m = 0; m < multiplicity; m++) {
					results.add(project(snapshot, values, activeProjection));
					if (results.size() >= emitCap) {
						return slice(results);
					}
				}
				// The odometer advances the last branch fastest and carries leftward, for example
				// (0,2) to (1,0) with 3 matches in the last branch; when k falls below 0 every
				// combination has been emitted. With no branches the body runs once.
				for (k = enums - 1; k >= 0; k--) {
					odometer[k]++;
					if (odometer[k] < snapshot[slotCount + 2 + 2 * k]) {
						break;
					}
					odometer[k] = 0;
				}
			} while (k >= 0);
		}
		return slice(results);
	}

	List<BindingSet> projectSortedRows(NativeSortedRows sortedRows, NativeSortLayout activeLayout,
			long emitCap, AggContext values, boolean distinctAlreadyApplied,
			NativeCancellationToken cancellation)
			throws IOException {
		NativeProjectedBindingSet.ProjectionLayout activeProjection = projectionLayoutFor(activeLayout.sourceSlots);
		ArrayList<BindingSet> results = new ArrayList<>();
		// A tracker is built only when DISTINCT is requested and the producer has not already
		// deduplicated.
		NativeDistinctTracker distinctRows = distinct && !distinctAlreadyApplied
				? new NativeDistinctTracker(activeLayout.sourceSlots, values.termAuthority) : null;
		long[] snapshot = new long[activeLayout.liveToPlan.length];
		try {
			// Cancellation is rechecked between reading, deduplicating and projecting, so a
			// cancelled query returns a partial slice that callers then report through their own
			// cancellation check.
			while (!cancellation.isCancellationRequested() && sortedRows.next(snapshot)) {
				if (cancellation.isCancellationRequested()) {
					break;
				}
				if (distinctRows != null && !distinctRows.add(snapshot)) {
					continue;
				}
				if (cancellation.isCancellationRequested()) {
					break;
				}
				BindingSet projected = project(snapshot, values, activeProjection);
				if (cancellation.isCancellationRequested()) {
					break;
				}
				results.add(projected);
				if (results.size() >= emitCap) {
					break;
				}
			}
			return slice(results);
		} finally {
			if (distinctRows != null) {
				distinctRows.commitMetrics();
			}
		}
	}

	Value orderValue(long id, AggContext values) {
		return orderValue(id, values, 0);
	}

	Value orderValue(long id, AggContext values, int positionMask) {
		// Unbound and null ids order as an unbound value.
		if (id == -1L || id == 0L) {
			return null;
		}
		// The id is decoded with the slot's position mask.
		return values.value(id, positionMask);
	}

	Integer orderCompare(long leftId, long rightId, LmdbNativeValueCodec codec, NativeTermAuthority authority) {
		return orderCompare(leftId, rightId, codec, authority, 0);
	}

	Integer orderCompare(long leftId, long rightId, LmdbNativeValueCodec codec, NativeTermAuthority authority,
			int positionMask) {
		// Null means the native comparison cannot decide: there is no codec, an id is unbound or
		// null, or either id is not a store id; the caller then compares decoded values.
		if (codec == null || leftId == -1L || leftId == 0L
				|| rightId == -1L || rightId == 0L) {
			return null;
		}
		if (authority != null && (authority.kind(leftId) != NativeIdKind.STORE || authority.kind(rightId) != NativeIdKind.STORE)) {
			return null;
		}
		// Inline integer ids compare directly without decoding.
		if (ValueIds.isOrderedInteger(leftId) && ValueIds.isOrderedInteger(rightId)) {
			return ValueIds.compareOrderedIntegers(leftId, rightId);
		}
		return LmdbNativeExpressionCompiler.compareDecoded(codec.decode(leftId, positionMask),
				codec.decode(rightId, positionMask));
	}

	RowCursor openPrefixRunCursor(RowState row) throws IOException {
		// Null when there is no prefix-run plan or pattern, or when any pattern slot is bound at
		// run time.
		if (prefixRunPlan == null || prefixPattern == null || prefixPattern.hasRuntimeBoundSlot(row)) {
			return null;
		}
		// Each quad position is looked up from the current row slots and passed as the prefix to
		// the run cursor.
		long subj = prefixPattern.s.lookup(row.slots);
		long pred = prefixPattern.p.lookup(row.slots);
		long obj = prefixPattern.o.lookup(row.slots);
		long context = prefixPattern.c.lookup(row.slots);
		NativeLmdbQuerySource.AdjacencyAccessObserver observer = row.runtimePlan == null ? null
				: row.runtimePlan.adjacencyAccessAt(LmdbNativeExplain.describe(prefixPattern, row.layout));
		LmdbPrefixRunCursor cursor = row.source.prefixRuns(prefixRunPlan, subj, pred, obj, context, false, observer,
				row.cursorCancellation());
		return cursor == null ? null : new PrefixRunRowCursor(row, prefixPattern, cursor);
	}

	NativeUnorderedInput openUnorderedInput(RowState row) throws IOException {
		return openUnorderedInput(row, null);
	}

	NativeUnorderedInput openUnorderedInput(RowState row, NativeTupleDistinctPlan distinctPlan) throws IOException {
		// Only a multi-join with children counts as a multi-join for the strategies below.
		MultiJoinPlan multiJoin = arg instanceof MultiJoinPlan && ((MultiJoinPlan) arg).children.length > 0 ? (MultiJoinPlan) arg : null;
		// The entry is correlated when the plan produces a slot that the incoming bindings already
		// bind.
		boolean correlatedEntry = (arg.producedMask() & row.boundMask()) != 0L;
		// Unordered rows retain only the projected slots; ordered rows retain every live sort
		// slot, including order keys that are not projected.
		int[] retainedSlots = orderSlots.length == 0 ? sourceSlots : sortLayout.liveToPlan;
		String forcedStrategy = forcedExecutionStrategyName();
		// Effectful bag algebra is not replay safe, so it runs once through the packed
		// ftree without speculative replay.
		if (LmdbNativeFactorAlgebra.candidate(arg) && !SlotPlan.encounterOrderReplaySafe(arg)
				&& LmdbNativeForceableStrategies.matches(forcedLeader(forcedStrategy), "packedFtree(serial)")) {
			LmdbNativeDispatchLoop.logDirect(originalExpr, "row/join serial dispatch", "packedFtree",
					"Effectful bag algebra is evaluated once, without speculative replay");
			try (LmdbNativeStrategyProposal<NativeUnorderedInput> proposal = LmdbNativePackedFtree
					.proposeRows(arg, row, retainedSlots, distinct, originalExpr)) {
				// Forcing already admitted the packed ftree for this plan, so a missing proposal
				// is a broken invariant.
				if (proposal == null) {
					throw new IllegalStateException("Admitted packed bag algebra has no row proposal");
				}
				return openDirectScalarFilterAttempt(row, proposal);
			}
		}
		// Wildcard existence is tried directly, ahead of the offer list, only when nothing is
		// forced and the entry is not correlated; the proposal is closed whether or not it opened.
		if (forcedStrategy == null && !correlatedEntry && LmdbWildcardPredicateBatch.ownsExistenceParallelRound(arg, row)) {
			LmdbNativeStrategyProposal<NativeUnorderedInput> wildcardExists = proposeBatch(row, null, false);
			if (wildcardExists != null) {
				try {
					LmdbNativeDispatchLoop.logDirect(originalExpr, "row/join dispatch", wildcardExists.tag,
							"Wildcard existence owns the parallel round");
					NativeUnorderedInput opened = openDirectScalarFilterAttempt(row, wildcardExists);
					if (opened != null) {
						return opened;
					}
				} finally {
					wildcardExists.close();
				}
			}
		}
		LmdbNativeOffers<NativeUnorderedInput> offers = new LmdbNativeOffers<>(
				LmdbNativeDecisionPoint.ROW)
				.fallbackEstimate(LmdbNativeCostVectors.sweepWork(row))
				.inputSpread(LmdbNativeCostVectors.rowSpread(arg, row, row.boundMask()));
		offerUnorderedStrategies(row, distinctPlan, multiJoin, correlatedEntry, retainedSlots, offers);
		// The dispatch loop weighs the offers against the consumable row count and DISTINCT; a
		// null selection means even nested loops declined.
		LmdbNativeDispatchLoop.Selection<NativeUnorderedInput> selection = new LmdbNativeDispatchLoop<>(
				LmdbNativeDecisionPoint.ROW,
				offers.strategies(),
				originalExpr)
						.slice(consumableRows(), distinct)
						.sharedRow(row)
						.forcing(forcedStrategy)
						.advice(LmdbNativeAdvisoryLearner.scope(row, arg))
						.dispatch(null);
		if (selection == null) {
			throw new IllegalStateException("native nested-loop fallback declined");
		}
		NativeUnorderedInput selected = selection.value();
		selected.observe(selection.observation());
		String winningTag = selection.id();
		if ("orderedDistinct".equals(winningTag)) {
			// The ordered DISTINCT offer is made only with a distinct plan, so a win without one
			// breaks that invariant.
			if (distinctPlan == null) {
				throw new IllegalStateException("ordered DISTINCT won without its selected input plan");
			}
			selected.dedupMode = NativeUnorderedInput.DedupMode.ORDERED;
			LmdbNativeExplain.recordExecutionPath(originalExpr, winningTag);
			if (row.runtimePlan != null) {
				row.runtimePlan.activate(winningTag, new SlotPlan[]{distinctPlan.arg});
			}
		}
		selected.acceptScalarFilterAttempt();
		return selected;
	}

	private static NativeUnorderedInput openDirectScalarFilterAttempt(RowState row,
			LmdbNativeStrategyProposal<NativeUnorderedInput> proposal) throws IOException {
		// The previous scalar filter attempt is restored when the proposal declines or fails, so a
		// rejected attempt does not replace it.
		NativeScalarFilterAttempt previous = row.scalarFilterAttempt;
		row.startScalarFilterAttempt();
		try {
			NativeUnorderedInput opened = proposal.open();
			if (opened == null) {
				row.scalarFilterAttempt = previous;
			} else {
				opened.acceptScalarFilterAttempt();
			}
			return opened;
		} catch (IOException | RuntimeException | Error failure) {
			row.scalarFilterAttempt = previous;
			throw failure;
		}
	}

	private List<LmdbNativeStrategy<Void, List<BindingSet>>> orderedStrategies(RowState row, BindingSet base,
			AggContext values, PackedRowComparator comparator, long emitCap) {
		// The quote prefers known planning work, then the plan's own estimate, then a full sweep
		// estimate.
		LmdbNativeWork work = arg.estimateWork(row, row.boundMask());
		LmdbNativeWork planning = LmdbNativeWork.planning(arg, row, row.boundMask());
		double rows = LmdbNativeWork.rowsOut(arg, row, row.boundMask());
		LmdbNativeCostQuote quote = LmdbNativeCostQuote.ofWork(
				planning.known() ? planning : work.known() ? work : LmdbNativeCostVectors.sweepWork(row), rows)
				.ordered(true)
				.withInputSpread(LmdbNativeCostVectors.rowSpread(arg, row, row.boundMask()));
		List<LmdbNativeStrategy<Void, List<BindingSet>>> strategies = new ArrayList<>(5);
		boolean streamingKernel = LmdbNativeKernelExecution.orderedRowsMayStream(arg, row.boundMask(), orderSlots);
		// Streaming kernels are offered only when ordered rows may stream; wildcard variants are
		// added first when the plan is a wildcard candidate and the source may have wildcard
		// views.
		if (streamingKernel) {
			if (LmdbNativeKernelExecution.wildcardIrCandidate(arg)
					&& row.source.mayHaveWildcardViews()) {
				addOrderedKernelStrategies(strategies, row, values, quote, true);
			}
			addOrderedKernelStrategies(strategies, row, values, quote, false);
		}
		// The tag reflects the cap: an unbounded cap is a full sort, a bounded one a top-K.
		String factorizedTag = emitCap == Long.MAX_VALUE ? "orderedFactorizedSort" : "orderedFactorizedTopK";
		LmdbNativeCostQuote orderedFactorized = orderedFactorizedQuote(row, emitCap, rows, quote);
		LmdbNativeCostQuote factorizedQuote = orderedFactorized == null ? null
				: orderedFactorized.withInputSpread(quote.inputSpread());
		// The factorized strategy is always listed; it declines when orderedFactorizedQuote found
		// no multi-join input.
		strategies.add(LmdbNativeStrategy.of(LmdbNativeDecisionPoint.ORDER, factorizedTag,
				context -> factorizedQuote == null
						? LmdbNativeAdmission.declined("not-multi-join")
						: LmdbNativeAdmission.of(LmdbNativeCandidate.of(factorizedTag, factorizedQuote, () -> tryEvaluateOrderedFactorized(
								base, values, comparator, emitCap)))));
		return strategies;
	}

	private void addOrderedKernelStrategies(List<LmdbNativeStrategy<Void, List<BindingSet>>> strategies,
			RowState row, AggContext values, LmdbNativeCostQuote quote, boolean wildcard) {
		// Without a fusion opportunity both kernel variants still appear, but decline with this
		// reason.
		String staticDecline = LmdbNativeKernelExecution.hasFusionOpportunity(arg) ? null
				: "no-fusion-opportunity";
		// Compiled and interpreted variants are each listed only when their engine is enabled.
		if (LmdbNativeJaninoCodegen.enabled()) {
			String tag = wildcard ? "irKernelWildcard" : "irKernel";
			strategies.add(LmdbNativeStrategy.of(LmdbNativeDecisionPoint.ORDER, tag,
					context -> staticDecline != null
							? LmdbNativeAdmission.declined(staticDecline)
							: LmdbNativeAdmission.of(LmdbNativeCandidate.of(tag, quote,
									() -> tryEvaluateOrderedKernel(row, values, false, wildcard)))));
		}
		if (LmdbNativeKernelInterpreter.enabled()) {
			String tag = wildcard ? "irKernelWildcardInterpreted" : "irKernelInterpreted";
			strategies.add(LmdbNativeStrategy.of(LmdbNativeDecisionPoint.ORDER, tag,
					context -> staticDecline != null
							? LmdbNativeAdmission.declined(staticDecline)
							: LmdbNativeAdmission.of(LmdbNativeCandidate.of(tag, quote,
									() -> tryEvaluateOrderedKernel(row, values, true, wildcard)))));
		}
	}

	private LmdbNativeCostQuote orderedFactorizedQuote(RowState row, long emitCap, double rows,
			LmdbNativeCostQuote fallback) {
		MultiJoinPlan input = orderedFactorizedInput();
		// No multi-join input makes the factorized strategy decline in orderedStrategies.
		if (input == null) {
			return null;
		}
		// When the ordered factorized checks fail, the general quote is returned;
		// tryEvaluateOrderedFactorized repeats these checks and then returns null.
		if (!orderedFactorizedEnabled() || distinct || snapshotRows || input.children.length == 0
				|| !SlotPlan.encounterOrderReplaySafe(arg) || SlotPlan.requiresPhysicalCells(arg)
				|| (arg.producedMask() & row.boundMask()) != 0L) {
			return fallback;
		}
		long requiredPrefixMask = 0L;
		for (int orderSlot : orderSlots) {
			requiredPrefixMask |= 1L << orderSlot;
		}
		MultiJoinPlan.OrderedPlan order = arg instanceof MultiJoinPlan
				? LmdbNativeFactorizedRows.selectFactorizedOrder(input, row.boundMask(), requiredPrefixMask, 0)
				: new MultiJoinPlan.OrderedPlan(input.children, new int[0]);
		LmdbNativeFactorizedRows factorized = LmdbNativeFactorizedRows.tryCreate(input, order, row,
				row.boundMask(), sourceSlots, false, requiredPrefixMask, LmdbNativeAttemptMetrics.root(originalExpr));
		// A quote is priced only for a factorization that keeps every order key out of the
		// enumerated branches.
		if (factorized == null || (factorized.branchFreshMask() & requiredPrefixMask) != 0L) {
			return fallback;
		}
		return LmdbNativeCostQuote.streaming(factorized.orderedCostVector(row, emitCap, rows), rows).ordered(true);
	}

	private void offerUnorderedStrategies(RowState row, NativeTupleDistinctPlan distinctPlan,
			MultiJoinPlan multiJoin, boolean correlatedEntry, int[] retainedSlots,
			LmdbNativeOffers<NativeUnorderedInput> arbiter)
			throws IOException {
		// Offers are lazy suppliers; a prefix run is offered only for unordered rows.
		if (orderSlots.length == 0) {
			arbiter.offer(() -> proposePrefixRun(row));
		}
		// Ordered DISTINCT is offered only when the tuple plan is not the global hash strategy.
		if (distinctPlan != null && distinct && orderSlots.length == 0 && distinctPlan.strategy != NativeDistinctStrategy.GLOBAL_HASH) {
			arbiter.offer(() -> planProposal(() -> acceptOrderedDistinct(row, distinctPlan.arg.open(row)), "orderedDistinct",
					distinctPlan.arg, row));
		}
		LmdbNativeLeapfrogJoin.Shape leapfrog = LmdbNativeLeapfrogJoin.shape(arg, row.boundMask());
		if (leapfrog != null) {
			LmdbNativeLeapfrogQuote.Quote quote = LmdbNativeLeapfrogQuote.quote(leapfrog, row, row.boundMask());
			// Without a leapfrog quote, price the join as interpreted set-at-a-time rows.
			LmdbNativeCostQuote costQuote = quote != null
					? LmdbNativeCostQuote.streaming(quote.vector(), estimatedRows(row))
					: LmdbNativeCostQuote.streaming(LmdbNativeCostVectors.setAtATime(arg, row,
							row.boundMask(), LmdbNativeCostVector.Feature.INTERPRETED_ROW), estimatedRows(row));
			// The leapfrog cursor opens only if this offer wins.
			arbiter.offer(() -> inputProposal(() -> acceptWcoj(row, LmdbNativeLeapfrogJoin.tryOpen(arg, row),
					multiJoin), "wcoj", LmdbNativeWork.UNKNOWN, estimatedRows(row))
							.withCostQuote(costQuote));
		}
		// Packed ftree variants are offered for multi-joins, or for other plans when the forced
		// strategy names them.
		if (multiJoin != null) {
			arbiter.offer("packedFtree(serial)", () -> LmdbNativePackedFtree
					.proposeRows((SlotPlan) multiJoin, row, retainedSlots, distinct, originalExpr));
			arbiter.offer("packedFtree(parallel)", () -> LmdbNativePackedFtree
					.proposeParallelRows(multiJoin, row, retainedSlots, distinct, originalExpr));
		} else if (forcedIncludes(forcedExecutionStrategyName(), "packedFtree")) {
			arbiter.offer("packedFtree(serial)", () -> LmdbNativePackedFtree
					.proposeRows(arg, row, retainedSlots, distinct, originalExpr));
			arbiter.offer("packedFtree(parallel)", () -> LmdbNativePackedFtree
					.proposeParallelRows(arg, row, retainedSlots, distinct, originalExpr));
		}
		arbiter.offer(() -> proposeFactorized(row, multiJoin, correlatedEntry, retainedSlots));
		arbiter.offer(() -> proposeBatch(row, multiJoin, correlatedEntry));
		arbiter.offer(() -> wrapCursorProposal(row, LmdbNativeParallelPipelines.propose(this, row), this::acceptParallel));
		arbiter.offer(() -> wrapCursorProposal(row, LmdbNativeKernelExecution.proposeParallelRows(arg, row, originalExpr, false),
				this::acceptKernel));
		arbiter.offer(() -> wrapCursorProposal(row, LmdbNativeKernelExecution.proposeParallelRows(arg, row, originalExpr, true),
				this::acceptKernel));
		arbiter.offer(() -> wrapCursorProposal(row, LmdbNativeKernelExecution.proposeWildcardRows(arg, row, originalExpr, false),
				this::acceptKernel));
		arbiter.offer(() -> wrapCursorProposal(row, LmdbNativeKernelExecution.proposeWildcardRows(arg, row, originalExpr, true),
				this::acceptKernel));
		arbiter.offer(() -> wrapCursorProposal(row, LmdbNativeKernelExecution.proposeRows(arg, row, originalExpr, false),
				this::acceptKernel));
		arbiter.offer(() -> wrapCursorProposal(row, LmdbNativeKernelExecution.proposeRows(arg, row, originalExpr, true),
				this::acceptKernel));
		// Distinct kernels share one pricing input across their four variants.
		if (distinct && orderSlots.length == 0) {
			LmdbNativeDistinctRowCostQuote.SharedInput distinctPricing =
					new LmdbNativeDistinctRowCostQuote.SharedInput(arg, row, sourceSlots);
			arbiter.offer(() -> wrapCursorProposal(row,
					LmdbNativeKernelExecution.proposeParallelDistinctRows(arg, row, originalExpr, sourceSlots, false,
							distinctPricing),
					this::acceptDistinctKernel));
			arbiter.offer(() -> wrapCursorProposal(row,
					LmdbNativeKernelExecution.proposeParallelDistinctRows(arg, row, originalExpr, sourceSlots, true,
							distinctPricing),
					this::acceptDistinctKernel));
			arbiter.offer(() -> wrapCursorProposal(row,
					LmdbNativeKernelExecution.proposeDistinctRows(arg, row, originalExpr, sourceSlots, false,
							distinctPricing),
					this::acceptDistinctKernel));
			arbiter.offer(() -> wrapCursorProposal(row,
					LmdbNativeKernelExecution.proposeDistinctRows(arg, row, originalExpr, sourceSlots, true,
							distinctPricing),
					this::acceptDistinctKernel));
		}
		// Adaptive filter placement is offered only when it can be attempted for this row.
		arbiter.offer(
				() -> !LmdbNativeAdaptiveFilterPlacement.canAttempt(this, row) ? null
						: planProposal(() -> acceptAdaptive(row, LmdbNativeAdaptiveFilterPlacement.tryOpen(this, row),
								multiJoin), "adaptiveFilterPlacement", arg, row));
		// The nested loop over the plan's own cursor is offered unconditionally, priced with the
		// root DISTINCT tracker.
		arbiter.offer(() -> withOrdinaryRootDistinctTracker(
				planProposal(() -> acceptNested(row, arg.open(row), multiJoin), "nestedLoop", arg, row), row));
		// A hashed term-domain variant is offered for plans with an expression-domain carrier that
		// are replay safe.
		if (NativeExpressionDomainPolicy.hasCarrier(arg) && SlotPlan.encounterOrderReplaySafe(arg)) {
			arbiter.offer(() -> {
				long boundMask = row.boundMask();
				double rows = estimatedRows(row);
				return inputProposal(() -> acceptNested(row,
						NativeExpressionDomainPolicy.openHashed(arg, row), multiJoin),
						"rowTermDomainHash(evaluations=unknown,keyConstruction=unknown,"
								+ "payloadRetention=unknown,diskIO=unknown)",
						LmdbNativeWork.UNKNOWN, rows)
						.withCostQuote(LmdbNativeCostQuote.streaming(
								LmdbNativePlanExecutionProfile.profile(arg, row, boundMask,
								LmdbNativePlanExecutionProfile.Mode.SEQUENTIAL)
										.plus(LmdbNativeCostVectors.perRow(
												LmdbNativeCostVector.Feature.HASH_PROBE, rows)),
								rows));
			});
		}
	}

	@Override
	public void explainStrategies() {
		explainStrategies(QueryExplanationContext.bindings());
	}

	/**
	 * Previews the same decisions evaluateAllInitialized and openUnorderedInput make, without
	 * opening any input; optional-only bindings are previewed through the variant step.
	 */
	private void explainStrategies(BindingSet bindings) {
		if (hasOptionalOnlyBinding(bindings)) {
			NativeEntryBindingVariant variant = NativeEntryBindingVariant.tryCreate(source, layout, bindings,
					optionalOnlyNames);
			if (variant == null) {
				LmdbNativeStrategyPreview.direct("optional entry binding dispatch", "genericFallback",
						"An optional-only binding cannot be represented in the native ID space", null);
			} else {
				withEntryBindingVariant(variant).explainStrategies(variant.filteredBase);
			}
			return;
		}
		RowState row = new RowState(source, layout, bindings, originalExpr);
		// LIMIT 0 ends the preview before seeding, then an unseedable entry, then a constant-false
		// filter, each reported as an empty plan.
		if (limit == 0L) {
			LmdbNativeStrategyPreview.empty("row/join dispatch", "LIMIT 0 requires no execution strategy");
			return;
		}
		if (!LmdbNativeAggregateCompiler.initializeRow(row, row.base, source, layout)) {
			LmdbNativeStrategyPreview.empty("row/join dispatch", "Incoming bindings have no matching stored values");
			return;
		}
		if (constantFalseFor(bindings)) {
			LmdbNativeStrategyPreview.empty("row/join dispatch",
					"A filter requires an entry binding that is absent");
			return;
		}
		// Ordered specialists are previewed under the same conditions as evaluation, with no value
		// context or comparator since nothing is compared.
		if (orderSlots.length != 0 && !distinct
				&& !NativeGroupIteration.containsComputedValueCopy(arg)) {
			try {
				new LmdbNativeDispatchLoop<>(LmdbNativeDecisionPoint.ORDER,
						orderedStrategies(row, row.base, null, null,
								NativeSliceMath.limitPlusOffset(limit, Math.max(0L, offset))),
						originalExpr)
								.forcing(forcedExecutionStrategyName())
								.advice(LmdbNativeAdvisoryLearner.scope(row, arg))
								.preview(null);
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
		}
		if (orderSlots.length != 0) {
			// The general ORDER BY fallback is reported with the same top-K test evaluation uses.
			long emitCap = NativeSliceMath.limitPlusOffset(limit, Math.max(0L, offset));
			boolean topK = safeTopKCapacity(emitCap, sortLayout.liveToPlan.length)
					&& topKDistinctSafe();
			LmdbNativeStrategyPreview.direct("ORDER BY general fallback",
					topK ? "orderedTopK" : "orderedFullSort",
					"Reached if ordered specialists cannot bind; "
							+ (topK ? "bounded top-K capacity and DISTINCT ordering are safe"
									: "the complete input must be sorted"),
					null);
		}
		MultiJoinPlan multiJoin = arg instanceof MultiJoinPlan join && join.children.length > 0
				? join : null;
		try {
			LmdbNativeOffers<NativeUnorderedInput> offers = new LmdbNativeOffers<>(LmdbNativeDecisionPoint.ROW)
					.fallbackEstimate(LmdbNativeCostVectors.sweepWork(row))
					.inputSpread(LmdbNativeCostVectors.rowSpread(arg, row, row.boundMask()));
			// The distinct plan is computed here from the seeded row rather than taken from
			// distinctPlan.
			NativeTupleDistinctPlan distinctPlan = distinct ? LmdbNativeOrderPlanner.tuple(arg, sourceSlots, row) : null;
			offerUnorderedStrategies(row, distinctPlan, multiJoin, (arg.producedMask() & row.boundMask()) != 0L,
					orderSlots.length == 0 ? sourceSlots : sortLayout.liveToPlan, offers);
			String directTag = null;
			String directReason = null;
			// The wildcard existence shortcut is reported as a direct choice under the same
			// conditions as in openUnorderedInput.
			if (forcedExecutionStrategyName() == null && (arg.producedMask() & row.boundMask()) == 0L
					&& LmdbWildcardPredicateBatch.ownsExistenceParallelRound(arg, row)) {
				try (LmdbNativeStrategyProposal<NativeUnorderedInput> proposal =
						proposeBatch(row, null, false)) {
					if (proposal != null) {
						directTag = proposal.tag;
						directReason = "Wildcard existence owns the parallel round";
					}
				}
			}
			new LmdbNativeDispatchLoop<>(LmdbNativeDecisionPoint.ROW, offers.strategies(), originalExpr)
					.slice(consumableRows(), distinct)
					.label(orderSlots.length == 0 ? "row/join dispatch"
							: "row/join dispatch (ORDER BY fallback input)")
					.forcing(forcedExecutionStrategyName())
					.advice(LmdbNativeAdvisoryLearner.scope(row, arg))
					.preview(null, directTag, directReason);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
		LmdbNativeStrategyPreview.inspect(arg);
	}

	private LmdbNativeStrategyProposal<NativeUnorderedInput> proposeFactorized(RowState row,
			MultiJoinPlan multiJoin, boolean correlatedEntry, int[] retainedSlots) {
		// Factorized rows need a multi-join; each decline records its reason for explanation.
		if (multiJoin == null) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "factorizedRows",
					"not-multi-join");
			return null;
		}
		MultiJoinPlan.OrderedPlan derived = LmdbNativeFactorizedRows.selectFactorizedOrder(multiJoin,
				row.boundMask(), 0L, 0);
		boolean countingBranch = LmdbNativeFactorizedRows.plansCountingBranch(multiJoin, derived,
				row.boundMask(), retainedSlots);
		// A correlated entry is accepted only when the factorization plans a counting branch over
		// the retained slots.
		if (correlatedEntry && !countingBranch) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "factorizedRows",
					"correlated-enum-only");
			return null;
		}
		LmdbNativeAttemptMetrics metrics = LmdbNativeAttemptMetrics.root(originalExpr);
		LmdbNativeFactorizedRows factorized = LmdbNativeFactorizedRows.tryCreate(multiJoin, derived, row,
				row.boundMask(), retainedSlots, distinct, 0L, metrics);
		if (factorized == null) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "factorizedRows",
					"No factorized split preserves the retained variables and join filters");
			return null;
		}
		double cost = factorized.proposalCost(row);
		LmdbNativeCostVectors.FactorizedRowsProfile physical = factorized.physicalProfile(row);
		// The quote starts from the factorization's physical streaming cost and then adds the root
		// consumer cost.
		LmdbNativeCostQuote quote = new LmdbNativeCostQuote(LmdbNativeCostVector.zero(),
				physical.streaming(), estimatedRows(row), false, false, physical.existsOpens());
		quote = unorderedRootConsumerQuote(quote, physical.emittedRows(), factorized.derived.order, row, 1,
				physical.emittedRowsHigh());
		return inputProposal(() -> acceptFactorized(row, factorized, metrics), "factorizedRows",
				workEstimate(cost), estimatedRows(row)).withCostQuote(quote);
	}

	private LmdbNativeStrategyProposal<NativeUnorderedInput> proposeBatch(RowState row, MultiJoinPlan multiJoin,
			boolean correlatedEntry)
			throws IOException {
		if (correlatedEntry) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "batch", "correlated-entry");
			return null;
		}
		if (!NativeBatch.enabled()) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "batch", "disabled");
			return null;
		}
		// Plans that are not replay safe use a batch capacity of 1.
		int capacity = replaySafe ? NativeBatch.configuredRows() : 1;
		MultiJoinPlan batchJoin = multiJoin;
		// A single pattern under DISTINCT is wrapped as a one-child multi-join so the wildcard
		// predicate batch can be proposed for it.
		if (batchJoin == null && distinct && arg instanceof PatternPlan pattern) {
			batchJoin = new MultiJoinPlan(new SlotPlan[]{pattern}, new MaskedFilter[0]);
		}
		LmdbNativeStrategyProposal<BatchCursor> proposal = batchJoin == null ? null
				: LmdbWildcardPredicateBatch.propose(batchJoin, row, capacity, distinct, sourceSlots, orderSlots);
		// Without a wildcard proposal or a multi-join, the plan itself is batched; a
		// constant-predicate pattern passes capacity as the consumer batch size.
		if (proposal == null && multiJoin == null) {
			boolean directPatternBatch = arg instanceof PatternPlan pattern && pattern.p.isConstant();
			LmdbNativeStrategyProposal<NativeUnorderedInput> direct = planProposal(() -> openDirectBatch(row, capacity),
					"batch", arg, row, LmdbNativeCostVector.Feature.BATCH_ROW, directPatternBatch ? capacity : 1);
			return directPatternBatch ? withOrdinaryRootDistinctTracker(direct, row, capacity) : direct;
		}
		boolean ordinaryBatch = proposal == null;
		if (proposal == null) {
			// multiJoin is non-null here, because the branch above returned when both proposal and
			// multiJoin were null.
			proposal = multiJoin.proposeBatch(row, capacity);
		}
		if (proposal == null) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "batch", "cursor-unavailable");
			return null;
		}
		final LmdbNativeStrategyProposal<BatchCursor> selectedProposal = proposal;
		final String strategy = selectedProposal.tag;
		LmdbNativeStrategyProposal<NativeUnorderedInput> wrapped = new LmdbNativeStrategyProposal<>(
				() -> {
					try {
						return acceptBatch(row, selectedProposal.open(), capacity, strategy);
					} finally {
						selectedProposal.close();
					}
				},
				selectedProposal.work,
				selectedProposal.startupWork,
				selectedProposal.estRows,
				selectedProposal.tag,
				selectedProposal::close).withOptionalPlanningWork(selectedProposal.planningWork());
		LmdbNativeCostQuote quote = selectedProposal.costQuote();
		if (quote != null) {
			// Ordinary multi-join batches add root consumer costs: the DISTINCT pricing under
			// DISTINCT, otherwise output materialization when unordered.
			if (ordinaryBatch && distinct) {
				quote = unorderedRootConsumerQuote(quote, quote.outputRows(), multiJoin.derivedPlan(row).order, row,
						capacity, LmdbNativeCostVectors.rowBounds(multiJoin, row, row.boundMask()).high());
			} else if (ordinaryBatch && orderSlots.length == 0) {
				LmdbNativeCostVector materialization = LmdbNativeCostVectors.boundedRows(
						LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION, quote.outputRows(),
						LmdbNativeCostVectors.rowBounds(multiJoin, row, row.boundMask()));
				quote = new LmdbNativeCostQuote(quote.startup(), quote.streaming().plus(materialization),
						quote.outputRows(), quote.ordered(), quote.distinct(), quote.chunked());
			}
		}
		return quote == null ? wrapped : wrapped.withCostQuote(quote);
	}

	private LmdbNativeCostQuote unorderedRootConsumerQuote(LmdbNativeCostQuote quote, double physicalRows,
			SlotPlan[] producerOrder, RowState row, int consumerBatchSize) {
		// With NaN as the high row bound, the ceiling below becomes unbounded.
		return unorderedRootConsumerQuote(quote, physicalRows, producerOrder, row, consumerBatchSize,
				Double.NaN);
	}

	private LmdbNativeCostQuote unorderedRootConsumerQuote(LmdbNativeCostQuote quote, double physicalRows,
			SlotPlan[] producerOrder, RowState row, int consumerBatchSize, double physicalRowsHigh) {
		// Ordered plans are sorted afterwards, so no root consumer cost is added here.
		if (orderSlots.length != 0) {
			return quote;
		}
		double demand = consumableRows();
		// Non-distinct rows with a row demand smaller than the output add materialization priced
		// from 0 up to the high bound.
		if (!distinct && demand >= 0.0 && demand < quote.outputRows()) {
			LmdbNativeCostVector materialization = LmdbNativeCostVectors.boundedRows(
					LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION, quote.outputRows(),
					new LmdbNativeWork.RowBounds(0.0, physicalRowsHigh));
			return new LmdbNativeCostQuote(quote.startup(), quote.streaming().plus(materialization),
					quote.outputRows(), quote.ordered(), quote.distinct(), quote.chunked());
		}
		double inputs = Double.isFinite(physicalRows) && physicalRows >= 0.0
				? physicalRows : quote.outputRows();
		// For DISTINCT LIMIT 1 the consumer cost is paid up front: up to one batch of distinct
		// updates and one materialized row. Batch 64 with 10.3 inputs gives 11 updates, and empty
		// input gives none.
		if (distinct && offset == 0L && limit == 1L) {
			boolean empty = quote.outputRows() == 0.0 && inputs == 0.0;
			double firstInputs = empty ? 0.0
					: Double.isFinite(inputs) && inputs > 0.0
							? Math.min(consumerBatchSize, Math.ceil(inputs)) : consumerBatchSize;
			LmdbNativeCostVector firstConsumer = LmdbNativeCostVector.bounds(
					LmdbNativeCostVector.Feature.DISTINCT_UPDATE, 0.0, firstInputs, consumerBatchSize)
					.plus(LmdbNativeCostVector.bounds(
							LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION, 0.0, empty ? 0.0 : 1.0, 1.0));
			return new LmdbNativeCostQuote(quote.startup().plus(firstConsumer), quote.streaming(),
					quote.outputRows(), quote.ordered(), quote.distinct(), quote.chunked());
		}
		double ceiling = physicalRowsHigh >= 0.0 ? physicalRowsHigh : Double.POSITIVE_INFINITY;
		LmdbNativeCostVector consumer = LmdbNativeCostVector.zero();
		// Other DISTINCT plans pay one update per input, with an upper bound of at least the input
		// count.
		if (distinct) {
			boolean knownInputs = Double.isFinite(inputs) && inputs >= 0.0;
			consumer = LmdbNativeCostVector.bounds(
					LmdbNativeCostVector.Feature.DISTINCT_UPDATE, 0.0, knownInputs ? inputs : 0.0,
					Math.max(ceiling, knownInputs ? inputs : Double.POSITIVE_INFINITY));
		}
		// Emitted rows are the estimated distinct keys for DISTINCT, otherwise the inputs; unknown
		// counts fall back to inputs, then to 0 with an unbounded ceiling.
		double emitted = distinct ? unorderedDistinctKeys(producerOrder, row, inputs) : inputs;
		if (!Double.isFinite(emitted) || emitted < 0.0) {
			emitted = inputs;
		}
		if (!Double.isFinite(emitted) || emitted < 0.0) {
			emitted = 0.0;
			ceiling = Math.max(ceiling, Double.POSITIVE_INFINITY);
		}
		consumer = consumer.plus(LmdbNativeCostVector.bounds(
				LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION, 0.0, emitted, Math.max(ceiling, emitted)));
		return new LmdbNativeCostQuote(quote.startup(), quote.streaming().plus(consumer),
				quote.outputRows(), quote.ordered(), quote.distinct(), quote.chunked());
	}

	/**
	 * Estimates distinct keys as the product of key domains of the projected slots not already
	 * bound, capped by the input rows; domains 100 and 20 with 500 inputs give 500. Any slot
	 * without a known domain makes the estimate NaN.
	 */
	private double unorderedDistinctKeys(SlotPlan[] producerOrder, RowState row, double inputRows) {
		if (!Double.isFinite(inputRows) || inputRows < 0.0) {
			return Double.NaN;
		}
		double keys = 1.0;
		long seen = row.boundMask();
		for (int slot : sourceSlots) {
			// Slots outside the 64-bit mask range cannot be tracked, so the estimate is unknown.
			if (slot < 0 || slot >= Long.SIZE) {
				return Double.NaN;
			}
			long bit = 1L << slot;
			if ((seen & bit) != 0L) {
				continue;
			}
			seen |= bit;
			// Only the first producer of the slot is consulted; a constant-predicate
			// pattern supplies its key domain, anything else leaves it unknown.
			double domain = Double.NaN;
			for (SlotPlan producer : producerOrder) {
				if ((producer.producedMask() & bit) == 0L) {
					continue;
				}
				if (producer instanceof PatternPlan pattern
						&& pattern.p.isConstant()
						&& (pattern.s.slot == slot || pattern.o.slot == slot)) {
					domain = LmdbNativeFanOutFacts.keyDomain(row.source,
							pattern.p.constant, pattern.s.slot == slot);
				}
				break;
			}
			if (!Double.isFinite(domain) || domain < 0.0) {
				return Double.NaN;
			}
			// The product is kept within Double.MAX_VALUE.
			keys = Math.min(Double.MAX_VALUE, keys * domain);
		}
		return Math.min(inputRows, keys);
	}

	private NativeUnorderedInput openDirectBatch(RowState row, int capacity) throws IOException {
		// The plan's own batch cursor is accepted under the plain "batch" label; a null cursor
		// records a decline.
		NativeUnorderedInput input = acceptBatch(row, arg.openBatch(row, capacity), capacity, "batch");
		if (input == null) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "batch", "cursor-unavailable");
		}
		return input;
	}

	/**
	 * A null cursor means the leapfrog join could not open, and the offer declines.
	 */
	private NativeUnorderedInput acceptWcoj(RowState row, RowCursor cursor, MultiJoinPlan multiJoin) {
		if (cursor == null) {
			return null;
		}
		activateOrder(row, "wcoj", multiJoin);
		LmdbNativeExplain.recordExecutionPath(originalExpr, "wcoj");
		return NativeUnorderedInput.rows(row, cursor);
	}

	private NativeUnorderedInput acceptFactorized(RowState row,
			LmdbNativeFactorizedRows factorized, LmdbNativeAttemptMetrics metrics) throws IOException {
		// The runtime plan is activated with the factorized order before the cursor opens.
		if (row.runtimePlan != null) {
			row.runtimePlan.activate("factorizedRows", factorized.derived.order);
		}
		RowCursor cursor = factorized.open(row);
		if (LmdbNativeExplain.recordsExecutionPaths(originalExpr)) {
			metrics.deferStrategy(originalExpr, factorized.describeEngagement());
		}
		return NativeUnorderedInput.factorized(row, cursor, factorized, metrics);
	}

	private NativeUnorderedInput acceptKernel(RowState row, RowCursor cursor) {
		if (cursor == null) {
			return null;
		}
		// Kernels may report their actual route; "irKernel" is recorded when they do not.
		String route = LmdbNativeKernelExecution.openedRowRoute(cursor);
		LmdbNativeExplain.recordExecutionPath(originalExpr, route == null ? "irKernel" : route);
		return NativeUnorderedInput.rows(row, cursor);
	}

	private NativeUnorderedInput acceptDistinctKernel(RowState row, RowCursor cursor) {
		if (cursor == null) {
			return null;
		}
		String route = LmdbNativeKernelExecution.openedRowRoute(cursor);
		LmdbNativeExplain.recordExecutionPath(originalExpr,
				route == null
						? (LmdbNativeJaninoCodegen.enabled() ? "irKernelDistinct"
								: "irKernelDistinctInterpreted")
						: route);
		NativeUnorderedInput input = NativeUnorderedInput.rows(row, cursor);
		// Distinct kernels deduplicate themselves, so the root does not deduplicate again.
		input.dedupMode = NativeUnorderedInput.DedupMode.HANDLED;
		return input;
	}

	private LmdbNativeStrategyProposal<NativeUnorderedInput> proposePrefixRun(RowState row) {
		// Declines with a reason that separates a missing plan from incoming bound slots.
		if (prefixRunPlan == null || prefixPattern == null
				|| prefixPattern.hasRuntimeBoundSlot(row)) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "prefixRun",
					prefixRunPlan != null && prefixPattern != null
							? "The leading pattern has incoming bound slots"
							: "No prefix-run plan over a leading pattern");
			return null;
		}
		// The predicate domain case is a single projected slot at the predicate position.
		boolean predicateDomain = sourceSlots.length == 1
				&& prefixPattern.quadPositionOfSlot(sourceSlots[0]) == 1;
		// Outside that case, a wildcard predicate scan large enough for parallel pipelines is left
		// to the parallel round.
		if (!predicateDomain && LmdbNativeParallelPipelines.enabled()
				&& LmdbNativeParallelPipelines.configuredThreads() > 0
				&& prefixPattern.p.hasSlot()
				&& !prefixPattern.p.isConstant()
				&& prefixPattern.s.lookup(row.slots) == -1L
				&& prefixPattern.o.lookup(row.slots) == -1L
				&& prefixPattern.estimate(row) >= LmdbNativeParallelPipelines.minimumWorkEstimate()) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "prefixRun",
					"wildcard-predicate-round-owner");
			return null;
		}
		// The cursor opens only if this proposal is selected.
		double runs = estimatedRows(row);
		return inputProposal(() -> acceptPrefixRun(row, openPrefixRunCursor(row)), "prefixRun",
				LmdbNativeWork.UNKNOWN, runs)
						.withCostQuote(LmdbNativeCostQuote.streaming(
								LmdbNativeCostVectors.pattern(prefixPattern, row, row.boundMask()).plus(
										LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.DECODED_ROW,
												runs)),
								runs));
	}

	private NativeUnorderedInput acceptPrefixRun(RowState row, RowCursor cursor) {
		if (cursor == null) {
			return null;
		}
		LmdbNativeExplain.recordExecutionPath(originalExpr, "prefixRun");
		NativeUnorderedInput input = NativeUnorderedInput.rows(row, cursor);
		// Prefix runs produce distinct rows, so root deduplication is switched off.
		input.dedupMode = NativeUnorderedInput.DedupMode.HANDLED;
		return input;
	}

	private NativeUnorderedInput acceptOrderedDistinct(RowState row, RowCursor cursor) {
		NativeUnorderedInput input = NativeUnorderedInput.rows(row, cursor);
		// Rows from the ordered distinct plan are deduplicated in order by the consumer.
		input.dedupMode = NativeUnorderedInput.DedupMode.ORDERED;
		return input;
	}

	private NativeUnorderedInput acceptAdaptive(RowState row, RowCursor cursor, MultiJoinPlan multiJoin) {
		// A null cursor means the adaptive placement could not open, and the offer declines.
		if (cursor == null) {
			return null;
		}
		activateOrder(row, "adaptiveFilterPlacement", multiJoin);
		LmdbNativeExplain.recordExecutionPath(originalExpr, "adaptiveFilterPlacement");
		return NativeUnorderedInput.rows(row, cursor);
	}

	private NativeUnorderedInput acceptNested(RowState row, RowCursor cursor, MultiJoinPlan multiJoin) {
		// The nested loop takes the cursor without a null check.
		LmdbNativeExplain.recordExecutionPath(originalExpr, "nestedLoop");
		activateOrder(row, "nestedLoop", multiJoin);
		return NativeUnorderedInput.rows(row, cursor);
	}

	private LmdbNativeStrategyProposal<NativeUnorderedInput> wrapCursorProposal(RowState row,
			LmdbNativeStrategyProposal<RowCursor> proposal,
			BiFunction<RowState, RowCursor, NativeUnorderedInput> accepter) {
		// A null inner proposal passes through as null; otherwise opening converts the cursor with
		// the accepter and closes the inner proposal. Proposals without a quote get cursorQuote,
		// and all get the root DISTINCT tracker cost.
		if (proposal == null) {
			return null;
		}
		return withOrdinaryRootDistinctTracker(new LmdbNativeStrategyProposal<>(() -> {
			try {
				return accepter.apply(row, proposal.open());
			} finally {
				proposal.close();
			}
		}, proposal.work, proposal.startupWork, proposal.estRows,
				proposal.tag, proposal::close).withOptionalPlanningWork(proposal.planningWork())
						.withCostQuote(proposal.costQuote() != null
								? proposal.costQuote()
								: cursorQuote(proposal.tag, row, proposal.parallelWorkers()))
						.withDominates(proposal.dominates()), row);
	}

	private LmdbNativeStrategyProposal<NativeUnorderedInput> withOrdinaryRootDistinctTracker(
			LmdbNativeStrategyProposal<NativeUnorderedInput> proposal, RowState row) {
		return withOrdinaryRootDistinctTracker(proposal, row, 1);
	}

	/**
	 * Adds the root DISTINCT tracker cost to the ordinary row strategies; consumerBatchSize
	 * bounds the rows handed to the tracker before the first key for LIMIT 1.
	 */
	private LmdbNativeStrategyProposal<NativeUnorderedInput> withOrdinaryRootDistinctTracker(
			LmdbNativeStrategyProposal<NativeUnorderedInput> proposal, RowState row, int consumerBatchSize) {
		// Only unordered DISTINCT with a nonzero limit and one of these ordinary tags is repriced;
		// every other proposal keeps its quote.
		if (!distinct || orderSlots.length != 0 || limit == 0L
				|| (!"nestedLoop".equals(proposal.tag)
						&& !"batch".equals(proposal.tag)
						&& !"irKernel".equals(proposal.tag)
						&& !"irKernelInterpreted".equals(proposal.tag)
						&& !"irKernelParallel".equals(proposal.tag)
						&& !"irKernelParallelInterpreted".equals(proposal.tag)
						&& !"irKernelWildcard".equals(proposal.tag)
						&& !"irKernelWildcardInterpreted".equals(proposal.tag))) {
			return proposal;
		}
		LmdbNativeCostQuote quote = proposal.costQuote();
		LmdbNativeWork.RowBounds population = LmdbNativeCostVectors.rowBounds(arg, row, row.boundMask());
		// LIMIT 1 OFFSET 0 moves the tracker cost into startup: up to one consumer batch, or none
		// when the population is empty. With batch 64 and 3.2 output rows, 4 updates are expected.
		boolean firstKey = offset == 0L && limit == 1L;
		double firstHigh = population.high() == 0.0 ? 0.0 : consumerBatchSize;
		double firstInput = firstHigh == 0.0 ? 0.0
				: quote.outputRows() > 0.0 && Double.isFinite(quote.outputRows())
						? Math.min(consumerBatchSize, Math.ceil(quote.outputRows()))
						: consumerBatchSize;
		LmdbNativeCostVector tracker = firstKey
				? LmdbNativeCostVector.bounds(LmdbNativeCostVector.Feature.DISTINCT_UPDATE,
						0.0, firstInput, firstHigh)
				: LmdbNativeCostVectors.boundedRows(LmdbNativeCostVector.Feature.DISTINCT_UPDATE,
						quote.outputRows(), population);
		return proposal.withCostQuote(new LmdbNativeCostQuote(
				firstKey ? quote.startup().plus(tracker) : quote.startup(),
				firstKey ? quote.streaming() : quote.streaming().plus(tracker),
				quote.outputRows(), quote.ordered(), quote.distinct(), quote.chunked()));
	}

	private static LmdbNativeStrategyProposal<NativeUnorderedInput> inputProposal(
			LmdbNativeStrategyProposal.Opener<NativeUnorderedInput> opener, String tag,
			LmdbNativeWork work, double estimatedRows) {
		// Proposals built here have zero startup work and nothing to close.
		return new LmdbNativeStrategyProposal<>(opener, work, LmdbNativeWork.ZERO, estimatedRows, tag, () -> {
		});
	}

	private static LmdbNativeStrategyProposal<NativeUnorderedInput> planProposal(
			LmdbNativeStrategyProposal.Opener<NativeUnorderedInput> opener, String tag, SlotPlan plan,
			RowState row) {
		return planProposal(opener, tag, plan, row, LmdbNativeCostVector.Feature.INTERPRETED_ROW);
	}

	private static LmdbNativeStrategyProposal<NativeUnorderedInput> planProposal(
			LmdbNativeStrategyProposal.Opener<NativeUnorderedInput> opener, String tag, SlotPlan plan,
			RowState row, LmdbNativeCostVector.Feature rowFeature) {
		return planProposal(opener, tag, plan, row, rowFeature, 1);
	}

	private static LmdbNativeStrategyProposal<NativeUnorderedInput> planProposal(
			LmdbNativeStrategyProposal.Opener<NativeUnorderedInput> opener, String tag, SlotPlan plan,
			RowState row, LmdbNativeCostVector.Feature rowFeature, int producerBatchSize) {
		long boundMask = row.boundMask();
		double rows = LmdbNativeWork.rowsOut(plan, row, boundMask);
		// BATCH_ROW prices the plan in batch mode; any other feature prices it sequentially.
		LmdbNativePlanExecutionProfile.Mode mode = rowFeature == LmdbNativeCostVector.Feature.BATCH_ROW
				? LmdbNativePlanExecutionProfile.Mode.BATCH
				: LmdbNativePlanExecutionProfile.Mode.SEQUENTIAL;
		LmdbNativeStrategyProposal<NativeUnorderedInput> proposal = inputProposal(opener,
				tag, plan.estimateWork(row, boundMask), rows).withPlanningWork(
						LmdbNativeWork.planning(plan, row, boundMask));
		LmdbNativeCostVector producer = LmdbNativePlanExecutionProfile.profile(plan, row, boundMask, mode);
		LmdbNativeCostVector materialization = LmdbNativeCostVectors.boundedRows(
				LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION, rows, LmdbNativeCostVectors.rowBounds(plan, row, boundMask));
		// A producer batch larger than 1 with finite positive rows is priced as chunked work with
		// materialization streaming per row; otherwise producer and materialization stream
		// together.
		LmdbNativeCostQuote quote = producerBatchSize > 1 && rows > 0.0 && Double.isFinite(rows)
				? new LmdbNativeCostQuote(LmdbNativeCostVector.zero(), materialization, rows, false, false,
						new LmdbNativeCostQuote.ChunkedWork(producer, rows, producerBatchSize))
				: LmdbNativeCostQuote.streaming(producer.plus(materialization), rows);
		return proposal.withCostQuote(quote);
	}

	private LmdbNativeCostQuote cursorQuote(String tag, RowState row, int quotedWorkers) {
		long boundMask = row.boundMask();
		boolean pipelines = "parallelPipelines".equals(tag);
		// The tag picks the row cost feature: parallel pipelines are batch rows, interpreted tags
		// interpreted rows, and the rest generated rows.
		LmdbNativeCostVector.Feature rowFeature = pipelines ? LmdbNativeCostVector.Feature.BATCH_ROW
				: tag.contains("Interpreted") ? LmdbNativeCostVector.Feature.INTERPRETED_ROW
						: LmdbNativeCostVector.Feature.GENERATED_ROW;
		double rows = LmdbNativeWork.rowsOut(arg, row, boundMask);
		boolean ordinarySerial = "irKernel".equals(tag) || "irKernelInterpreted".equals(tag);
		boolean wildcardSerial = "irKernelWildcard".equals(tag)
				|| "irKernelWildcardInterpreted".equals(tag);
		boolean ordinaryParallel = "irKernelParallel".equals(tag)
				|| "irKernelParallelInterpreted".equals(tag);
		// Unordered serial and parallel ordinary kernels are priced by the kernel hash quote when
		// one exists.
		if ((ordinarySerial || ordinaryParallel) && orderSlots.length == 0) {
			LmdbNativeCostQuote hash = ordinarySerial
					? LmdbNativeKernelHashCostQuote.quote(arg, row, rowFeature, rows,
							LmdbNativeKernelExecution.rowFillSize(replaySafe))
					: LmdbNativeKernelHashCostQuote.parallelQuote(arg, row, rowFeature, rows, quotedWorkers);
			if (hash != null) {
				return hash;
			}
		}
		LmdbNativeCostVector streaming = pipelines
				? LmdbNativePlanExecutionProfile.profile(arg, row, boundMask, LmdbNativePlanExecutionProfile.Mode.BATCH)
				: LmdbNativePlanExecutionProfile.kernelVector(arg, row, boundMask, rowFeature);
		if (tag.contains("Distinct")) {
			streaming = streaming.plus(LmdbNativeCostVectors.boundedRows(
					LmdbNativeCostVector.Feature.DISTINCT_UPDATE,
					rows, LmdbNativeCostVectors.rowBounds(arg, row, boundMask)));
		}
		LmdbNativeCostVector startup = LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.OPEN, 1.0);
		int workers = 1;
		// Parallel tags scale streaming cost by the expected speedup and add worker start costs;
		// without a quoted count, at least 2 workers are assumed.
		if (pipelines || tag.contains("Parallel")) {
			workers = quotedWorkers > 0 ? quotedWorkers
					: Math.max(2, LmdbNativeKernelExecution.parallelProposalWorkers());
			streaming = streaming.scale(1.0 / LmdbNativeStaticPrior.parallelSpeedup(
					LmdbNativeStaticPrior.ParallelShape.rows(arg, row, boundMask),
					workers));
			startup = startup.plus(LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.WORKER_START, workers));
		}
		LmdbNativeCostVector materialization = LmdbNativeCostVectors.boundedRows(
				LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION, rows,
				LmdbNativeCostVectors.rowBounds(arg, row, boundMask));
		// Serial kernels fill rows by the replay-safe fill size; ordinary parallel kernels use the
		// derived page size, and other tags use 0.
		int fillRows = !ordinarySerial && !wildcardSerial
				? ordinaryParallel ? parallelRowPageSize(arg, row, rows, workers) : 0
				: LmdbNativeKernelExecution.rowFillSize(replaySafe);
		// Chunked pricing applies only to unordered pattern-only work with more than one row per
		// fill.
		if (orderSlots.length == 0 && fillRows > 1 && onlyBufferedPatternWork(arg)
				&& rows > 0.0 && Double.isFinite(rows)) {
			return new LmdbNativeCostQuote(startup, materialization, rows, false, false,
					new LmdbNativeCostQuote.ChunkedWork(streaming, rows, fillRows));
		}
		return new LmdbNativeCostQuote(startup, streaming.plus(materialization), rows, false, false);
	}

	/**
	 * Expected output page size of a parallel kernel over two plain constant-predicate
	 * patterns sharing their subject slot, or 0 when it cannot be derived.
	 */
	static int parallelRowPageSize(SlotPlan plan, RowState row, double outputRows, int workers) {
		// Requires at least 2 workers, finite positive output, no bound slots, and a filterless
		// join of exactly two plain patterns sharing the subject slot with different object slots.
		if (workers < 2 || outputRows <= 0.0 || !Double.isFinite(outputRows)
				|| row.source == null || row.boundMask() != 0L || !(plan instanceof MultiJoinPlan join)
				|| join.filters.length != 0 || join.children.length != 2
				|| !(join.children[0] instanceof PatternPlan first)
				|| !(join.children[1] instanceof PatternPlan second)
				|| !plainParallelPagePattern(first) || !plainParallelPagePattern(second)
				|| first.s.slot != second.s.slot || first.o.slot == second.o.slot) {
			return 0;
		}
		long rootKeys = -1L;
		for (SlotPlan child : join.children) {
			PatternPlan pattern = (PatternPlan) child;
			// Both directions of both predicates must report the same positive key cardinality;
			// any missing, non-positive or differing count gives 0.
			for (int direction = 0; direction < 2; direction++) {
				OptionalLong keys = row.source.adjacencyKeyDomainCardinality(
						pattern.p.constant, direction == 0);
				if (keys.isEmpty() || keys.getAsLong() <= 0L
						|| rootKeys >= 0L && rootKeys != keys.getAsLong()) {
					return 0;
				}
				rootKeys = keys.getAsLong();
			}
		}
		return LmdbNativeParallelKernelRows.expectedOutputPageRows(outputRows, rootKeys, workers);
	}

	private static boolean plainParallelPagePattern(PatternPlan pattern) {
		// A plain pattern has variable subject and object, a constant predicate, no repeated slot,
		// no context and no range or statement order.
		return pattern.s.hasSlot() && !pattern.s.isConstant()
				&& pattern.o.hasSlot() && !pattern.o.isConstant()
				&& pattern.p.isConstant() && !pattern.p.hasSlot()
				&& !pattern.hasRepeatedSlot()
				&& !pattern.c.hasSlot() && !pattern.c.isConstant()
				&& !pattern.contexts.isFixed() && !pattern.namedContextScope
				&& pattern.range == null && pattern.statementOrder == null;
	}

	/**
	 * True for a single pattern, or for a filterless non-empty multi-join whose children are all
	 * patterns.
	 */
	private static boolean onlyBufferedPatternWork(SlotPlan plan) {
		if (plan instanceof PatternPlan) {
			return true;
		}
		if (plan instanceof MultiJoinPlan multiJoin && multiJoin.filters.length == 0) {
			for (SlotPlan child : multiJoin.children) {
				if (!(child instanceof PatternPlan)) {
					return false;
				}
			}
			return multiJoin.children.length > 0;
		}
		return false;
	}

	private static LmdbNativeWork workEstimate(double estimate) {
		// Negative or non-finite estimates become unknown work.
		return estimate < 0.0 || !Double.isFinite(estimate)
				? LmdbNativeWork.UNKNOWN : LmdbNativeWork.exact(estimate);
	}

	private double estimatedRows(RowState row) {
		return LmdbNativeWork.rowsOut(arg, row, row.boundMask());
	}

	private void activateOrder(RowState row, String strategy, MultiJoinPlan multiJoin) {
		if (row.runtimePlan != null) {
			// Without a multi-join the plan itself is the whole order; nothing is recorded without
			// a runtime plan.
			SlotPlan[] order = multiJoin == null ? new SlotPlan[]{arg} : multiJoin.derivedPlan(row).order;
			row.runtimePlan.activate(runtimeStrategy(strategy), order);
		}
	}

	/**
	 * Prefixes the selected strategy with the entry path, when there is one.
	 */
	private String runtimeStrategy(String selectedStrategy) {
		return entryPath == null ? selectedStrategy : entryPath + " | " + selectedStrategy;
	}

	private double consumableRows() {
		// Unordered plans with a limit can consume limit plus offset rows; -1 means unbounded.
		return orderSlots.length == 0 && limit >= 0L ? NativeSliceMath.limitPlusOffset(limit, offset) : -1;
	}

	private NativeUnorderedInput acceptBatch(RowState row, BatchCursor candidate, int capacity,
			String strategy) {
		if (candidate == null) {
			return null;
		}
		// Each accepted batch is counted, recorded and activated before it is wrapped.
		NativeBatch.ROOT_ITERATIONS.incrementAndGet();
		LmdbNativeExplain.recordExecutionPath(originalExpr, strategy);
		activateOrder(row, strategy, arg instanceof MultiJoinPlan ? (MultiJoinPlan) arg : null);
		// A wildcard batch that does not deduplicate itself is consumed as rows so the
		// root DISTINCT still applies.
		if (distinct && (LmdbWildcardPredicateBatch.isWildcardBatch(candidate)
				|| "wildcardPredicateBatch".equals(strategy) || "wildcardPredicateReduced".equals(strategy))
				&& !LmdbWildcardPredicateBatch.handlesDistinct(candidate)) {
			RowCursor rows = LmdbWildcardPredicateBatch.asRows(candidate, row, capacity);
			return rows == null ? null : NativeUnorderedInput.rows(row, rows);
		}
		NativeUnorderedInput input = NativeUnorderedInput.batch(row, candidate, capacity);
		if (LmdbWildcardPredicateBatch.handlesDistinct(candidate)) {
			input.dedupMode = NativeUnorderedInput.DedupMode.HANDLED;
		}
		return input;
	}

	private NativeUnorderedInput acceptParallel(RowState row, RowCursor candidate) {
		if (candidate == null) {
			return null;
		}
		// Parallel pipeline cursors report their own strategy label.
		String strategyLabel = candidate instanceof LmdbNativeParallelPipelines.ParallelRowCursor
				? ((LmdbNativeParallelPipelines.ParallelRowCursor) candidate).strategyLabel()
				: "parallelPipelines";
		if (LmdbNativeExplain.recordsExecutionPaths(originalExpr)) {
			LmdbNativeExplain.recordExecutionPath(originalExpr, strategyLabel);
		}
		activateOrder(row, strategyLabel, arg instanceof MultiJoinPlan ? (MultiJoinPlan) arg : null);
		return NativeUnorderedInput.rows(row, candidate);
	}

	BindingSet project(long[] slots, AggContext values) {
		return project(slots, values, projectionLayout);
	}

	private NativeProjectedBindingSet.ProjectionLayout projectionLayoutFor(int[] projectionSlots) {
		// Cached layouts are chosen by array identity, so any other array, even an equal copy,
		// builds a new layout.
		return projectionSlots == sourceSlots ? projectionLayout
				: projectionSlots == sortLayout.sourceSlots ? sortProjectionLayout
				: NativeProjectedBindingSet.ProjectionLayout.create(targetNames, projectionSlots, layout.positionMasks(sourceSlots));
	}

	private BindingSet project(long[] slots, AggContext values,
			NativeProjectedBindingSet.ProjectionLayout activeProjection) {
		// A lazy projected binding set is used when enabled, unless a projected slot holds an id
		// interned in the execution context; such rows are decoded eagerly instead.
		if (NativeProjectedBindingSet.enabled() && values.source != null
				&& !containsEvaluationScopedId(values.source, slots, activeProjection.sourceSlots)) {
			return new NativeProjectedBindingSet(values.source, activeProjection, slots);
		}
		long[] projectedIds = new long[activeProjection.names.length];
		activeProjection.copyIds(slots, projectedIds);
		QueryBindingSet result = new QueryBindingSet(activeProjection.names.length);
		for (int i = 0; i < activeProjection.names.length; i++) {
			long id = projectedIds[i];
			// Unbound ids are left out, so unbound variables are simply absent from the result.
			if (NativeProjectedBindingSet.isBound(id)) {
				result.addBinding(activeProjection.names[i], values.value(id, activeProjection.positionMasks[i]));
			}
		}
		return result;
	}

	BindingSet emit(long[] slots, AggContext values, BindingSet base) {
		// Snapshot mode copies the slot array into a row view and materializes it when any slot
		// holds an execution-context id.
		if (snapshotRows) {
			RowBindingSetView view = new RowBindingSetView(values.source, layout, base,
					Arrays.copyOf(slots, slots.length), true);
			return containsEvaluationScopedId(values.source, slots, null) ? materialize(view) : view;
		}
		return withForeignBase(project(slots, values), base);
	}

	/**
	 * Whether emission must merge entry bindings that this operator did not project itself.
	 */
	private boolean carriesForeignBase(BindingSet base) {
		// Root-evaluation-scoped steps and empty bases never merge.
		return !rootEvaluationScoped && base != null && !base.isEmpty();
	}

	BindingSet withForeignBase(BindingSet projected, BindingSet base) {
		if (!carriesForeignBase(base)) {
			return projected;
		}
		// If the projection already binds every base name, the projection is returned unchanged.
		boolean foreign = false;
		for (String name : base.getBindingNames()) {
			if (!projected.hasBinding(name)) {
				foreign = true;
				break;
			}
		}
		if (!foreign) {
			return projected;
		}
		// The base is copied first, then projected bindings overwrite it; base {x,y} and
		// projection {x,z} give x and z from the projection and y from the base.
		QueryBindingSet merged = new QueryBindingSet(base.size() + projected.size());
		merged.addAll(base);
		for (Binding binding : projected) {
			merged.setBinding(binding);
		}
		return merged;
	}

	List<BindingSet> withForeignBase(List<BindingSet> rows, BindingSet base) {
		// An empty row list is returned unchanged.
		if (!carriesForeignBase(base) || rows.isEmpty()) {
			return rows;
		}
		List<BindingSet> merged = new ArrayList<>(rows.size());
		for (BindingSet row : rows) {
			merged.add(withForeignBase(row, base));
		}
		return merged;
	}

	static boolean containsEvaluationScopedId(NativeLmdbQuerySource source, long[] slots, int[] projectionSlots) {
		// Only synthetic sources can intern ids in an execution context; an empty context has
		// none.
		if (!(source instanceof SyntheticValueSource)) {
			return false;
		}
		NativeExecutionContext context = ((SyntheticValueSource) source).executionContext();
		if (context == null || context.internedCount() == 0) {
			return false;
		}
		// A null projection checks every slot; otherwise only the projected slots are checked.
		if (projectionSlots == null) {
			for (long id : slots) {
				if (context.contains(id)) {
					return true;
				}
			}
			return false;
		}
		for (int slot : projectionSlots) {
			if (context.contains(slots[slot])) {
				return true;
			}
		}
		return false;
	}

	static BindingSet materialize(BindingSet view) {
		// Copies every binding into a plain binding set, decoding values now rather than on later
		// reads.
		QueryBindingSet result = new QueryBindingSet(view.size());
		for (Binding binding : view) {
			result.addBinding(binding.getName(), binding.getValue());
		}
		return result;
	}

	List<BindingSet> slice(ArrayList<BindingSet> results) {
		// Without a positive offset or a limit, the list is returned unchanged.
		if (offset <= 0L && limit < 0L) {
			return results;
		}
		// Returns a view over the given list: 15 rows with offset 5 and limit 10 keep indices 5 up
		// to 15.
		int from = NativeSliceMath.fromIndex(Math.max(0L, offset), results.size());
		return results.subList(from, NativeSliceMath.toIndex(from, results.size(), limit));
	}

}
