/*
 * Evaluates one compiled native slot plan as a stream or list of projected binding rows, applying
 * DISTINCT, ORDER BY, OFFSET and LIMIT. An incoming call resolves a per-invocation source, may be
 * rewritten into an entry-binding variant when optional-only names are bound, and falls back to a
 * precompiled generic step when the entry cannot be seeded natively. The list path seeds a
 * RowState, returns early on LIMIT 0 or constant-false guards, offers ordered specialists to a
 * strategy arbiter, and otherwise sorts packed rows through a top-K buffer or a spilling sort fed
 * by openUnorderedInput. That input method dispatches forced or wildcard-owned inputs directly and
 * otherwise lets an arbiter choose among offered proposals. Mutable instance state is the lazily
 * built generic step and its descriptor, guarded by synchronized methods, plus flags assigned
 * after construction.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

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

/**
 * Serves both as an executable result step and as an explainable physical plan; variants such as
 * entry-binding or physical-rebound steps are built as new instances with a different arg rather
 * than by changing this one.
 */
@Experimental
final class NativeRowsStep implements NativeResultStep, LmdbNativePhysicalPlan {

	/**
	 * Read on every call, so the property can be changed at runtime; only the exact string "false"
	 * disables the path, while an absent or any other value leaves ordered factorized sorting
	 * enabled.
	 */
	static boolean orderedFactorizedEnabled() {
		return !"false".equals(System.getProperty("rdf4j.lmdb.orderedFactorizedRows.enabled"));
	}

	/**
	 * Process-wide counter shared by every instance; atomic because several evaluations may run on
	 * different threads at once.
	 */
	static final AtomicLong ORDERED_FACTORIZED_SORTS = new AtomicLong();
	/** Ordered factorized admissions that used bounded top-k retention. */
	static final AtomicLong ORDERED_FACTORIZED_TOPK = new AtomicLong();
	/** Borrowed source; synthetic subclasses create invocation state, evaluation leases or generated cursors. */
	final NativeLmdbQuerySource source;

	/**
	 * The slot plan this step evaluates; its producedMask is compared with the seeded row's bound
	 * mask to detect a correlated entry, where the caller already bound a slot the plan would
	 * produce.
	 */
	final SlotPlan arg;
	/**
	 * Computed once from arg; when false, arbiters get no probe harness and batch capacity drops
	 * to one row, so no strategy speculatively replays an effectful plan.
	 */
	final boolean replaySafe;

	/**
	 * Supplies slot names and per-slot position masks; the total slot count also sizes the sort
	 * layout.
	 */
	final NativeSlotLayout layout;

	/**
	 * Plan slot indices that are projected, paired by position with targetNames when the
	 * projection layouts are built.
	 */
	final int[] sourceSlots;

	/**
	 * Output variable names, one per entry of sourceSlots.
	 */
	final String[] targetNames;

	/**
	 * Requests duplicate elimination on the projected slots; it also selects generatedKeys and
	 * enables the distinct-only strategies.
	 */
	final boolean distinct;

	/**
	 * Plan slots of the ORDER BY keys, most significant first; an empty array means no ordering
	 * and selects the unordered iteration and dispatch paths.
	 */
	final int[] orderSlots;

	/**
	 * One flag per entry of orderSlots; false makes the packed comparator negate that key's
	 * comparison.
	 */
	final boolean[] orderAscending;
	/**
	 * Packs only the slots needed after sorting into fixed-width long rows; liveToPlan.length is
	 * the packed width and keyWidth the sortable prefix width.
	 */
	final NativeSortLayout sortLayout;
	/**
	 * Projection used for rows still in plan-slot layout, reused by project whenever the caller
	 * passes the sourceSlots array itself.
	 */
	final NativeProjectedBindingSet.ProjectionLayout projectionLayout;
	/**
	 * Projection for rows in packed sort layout; it reads sortLayout.sourceSlots but keeps the
	 * position masks of the plan's sourceSlots.
	 */
	final NativeProjectedBindingSet.ProjectionLayout sortProjectionLayout;

	/**
	 * Rows to skip; every use clamps negative values to zero except the check in slice, where a
	 * value of zero or below skips nothing.
	 */
	final long offset;

	/**
	 * Row cap; a negative value means no limit and zero makes evaluation return an empty list
	 * before any input is opened.
	 */
	final long limit;

	/**
	 * Passed to AggContext and the kernel paths to select strict value comparison.
	 */
	final boolean strictCompare;

	/**
	 * May be null; then the default execution policy applies, no evaluation values are captured,
	 * and generic fallback fails unless genericStep was already assigned.
	 */
	final LmdbNativeEvaluationStrategy strategy;
	/**
	 * Snapshot taken at construction and handed to the generic fallback descriptor; null when
	 * there is no strategy.
	 */
	final NativeValuePositionAnalysis valuePositions;

	/**
	 * Key for explain paths and runtime metrics, and the expression compiled for generic fallback.
	 */
	final TupleExpr originalExpr;

	/**
	 * Base query context from which generic fallback steps are precompiled or scoped.
	 */
	final QueryEvaluationContext context;

	/** Variables bound only through LEFT-JOIN optional operands; see LmdbNativeAggregateCompiler. */
	final String[] optionalOnlyNames;

	/** Leading pattern of the prefix-run shape; re-bound to a RowState each evaluation. */

	final PatternPlan prefixPattern;

	/**
	 * Used only together with prefixPattern; both must be present for the prefix-run strategy to
	 * be offered.
	 */
	final LmdbPrefixRunPlan prefixRunPlan;
	/**
	 * Built in the constructor by previewDistinctPlan; nativePhysicalPlan describes its arg and
	 * strategy rather than the raw arg.
	 */
	final NativeTupleDistinctPlan distinctPlan;
	/**
	 * Key plan handed to a synthetic source when it creates a per-invocation source; NONE when
	 * DISTINCT is off.
	 */
	final NativeGeneratedKeyPlan generatedKeys;
	/**
	 * Guards collected once from arg; any one reporting constantFalse for the entry bindings
	 * empties the whole result.
	 */
	final NativeConstantFalseWhenUnboundFilter[] constantFalseGuards;
	/**
	 * When true, {@link #emit} returns an independent snapshot of the row's slots instead of a projection.
	 * {@link NativeBareRowsStep} delegates to such a step.
	 */
	boolean snapshotRows = false;

	/**
	 * Optional prefix joined to runtime strategy labels, for example "bareBulk | nestedLoop"; null
	 * leaves labels unchanged.
	 */
	String entryPath = null;

	/**
	 * Cached generic fallback step, reused across evaluations only when the descriptor is
	 * shareable; written only inside synchronized methods.
	 */
	QueryEvaluationStep genericStep;
	/**
	 * When true, caller bindings are not merged into output rows and a non-shareable fallback is
	 * compiled afresh per call with an evaluation-scoped context.
	 */
	boolean rootEvaluationScoped = false;
	/**
	 * Created lazily on first fallback, then reused by both genericStep overloads under the same
	 * lock.
	 */
	private GenericSubplanDescriptor genericFallbackDescriptor;

	/**
	 * Convenience overload with no optional-only variables.
	 */
	static NativeBareRowsStep bareFragment(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout,
			int[] sourceSlots, String[] targetNames, boolean strictCompare, LmdbNativeEvaluationStrategy strategy,
			TupleExpr originalExpr, QueryEvaluationContext context) {
		return bareFragment(source, arg, layout, sourceSlots, targetNames, strictCompare, strategy, originalExpr,
				context, Set.of());
	}

	/**
	 * Builds a bulk rows step with no DISTINCT, no ordering, offset 0 and limit -1, so every row
	 * passes through, and wraps it in a bare rows step that delegates to it.
	 */
	static NativeBareRowsStep bareFragment(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout,
			int[] sourceSlots, String[] targetNames, boolean strictCompare, LmdbNativeEvaluationStrategy strategy,
			TupleExpr originalExpr, QueryEvaluationContext context, Set<String> optionalOnlyNames) {
		NativeRowsStep bulk = new NativeRowsStep(source, arg, layout, sourceSlots, targetNames, false,
				new int[0], new boolean[0], 0, -1, strictCompare, strategy, originalExpr, context,
				optionalOnlyNames, null, null);
		// Set after construction because the constructor has no flag for it; it makes emit return
		// slot snapshots instead of projections.
		bulk.snapshotRows = true;
		// Prefixes this bulk step's runtime strategy labels so they can be told apart in
		// telemetry.
		bulk.entryPath = "bareBulk";
		return new NativeBareRowsStep(source, arg, layout, originalExpr, bulk);
	}

	/**
	 * Stores the plan and derives layouts, keys, the distinct preview and constant-false guards;
	 * the derived fields are computed last because previewDistinctPlan and
	 * collectConstantFalseGuards read fields assigned above them.
	 */
	NativeRowsStep(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] sourceSlots,
			String[] targetNames, boolean distinct, int[] orderSlots, boolean[] orderAscending, long offset,
			long limit, boolean strictCompare, LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr,
			QueryEvaluationContext context, Set<String> optionalOnlyNames,
			PatternPlan prefixPattern,
			LmdbPrefixRunPlan prefixRunPlan) {
		this.source = source;
		this.arg = arg;
		// Encounter-order replay safety is fixed at construction from the plan's shape.
		this.replaySafe = SlotPlan.encounterOrderReplaySafe(arg);
		this.layout = layout;
		this.sourceSlots = sourceSlots;
		this.targetNames = targetNames;
		this.distinct = distinct;
		this.orderSlots = orderSlots;
		this.orderAscending = orderAscending;
		// The sort layout covers both projected and order slots, so an ORDER BY key that is not
		// projected is still packed.
		this.sortLayout = NativeSortLayout.create(layout.slotNames().length, sourceSlots, orderSlots);
		this.projectionLayout = NativeProjectedBindingSet.ProjectionLayout
				.create(targetNames, sourceSlots, layout.positionMasks(sourceSlots));
		this.sortProjectionLayout = NativeProjectedBindingSet.ProjectionLayout
				.create(targetNames, sortLayout.sourceSlots, layout.positionMasks(sourceSlots));
		this.offset = offset;
		this.limit = limit;
		this.strictCompare = strictCompare;
		this.strategy = strategy;
		// The snapshot is taken now so later fallbacks see the positions as they were when this
		// step was built.
		this.valuePositions = strategy == null ? null : strategy.valuePositionSnapshot();
		this.originalExpr = originalExpr;
		this.context = context;
		// An empty set maps to a shared constant array, so the hasOptionalOnlyBinding loop does
		// nothing for steps without optional-only names.
		this.optionalOnlyNames = optionalOnlyNames.isEmpty()
				? LmdbNativeAggregateCompiler.NO_OPTIONAL_ONLY_NAMES
				: optionalOnlyNames.toArray(String[]::new);
		this.prefixPattern = prefixPattern;
		this.prefixRunPlan = prefixRunPlan;
		// Distinct keys are derived from arg and the projected slots only when DISTINCT is
		// requested.
		this.generatedKeys = distinct
				? NativeGeneratedKeyPlan.distinct(arg, sourceSlots)
				: NativeGeneratedKeyPlan.NONE;
		// Must run after source, layout, arg, sourceSlots, distinct and orderSlots are assigned,
		// since the preview reads all of them.
		this.distinctPlan = previewDistinctPlan();
		this.constantFalseGuards = collectConstantFalseGuards(arg);
	}

	/**
	 * Null means no forced strategy, which leaves arbiters free to choose and enables the direct
	 * wildcard dispatch paths.
	 */
	private String forcedExecutionStrategyName() {
		return strategy == null ? null : strategy.forcedExecutionStrategyName();
	}

	/**
	 * Finds filters that make the whole result empty when their only variable is an incoming binding. Traversal is
	 * limited to ordinary filter wrappers and the filter list retained by a multi-join. Join operands are not
	 * descended into, because their right side may be evaluated per left row.
	 */
	private static NativeConstantFalseWhenUnboundFilter[] collectConstantFalseGuards(SlotPlan plan) {
		java.util.ArrayList<NativeConstantFalseWhenUnboundFilter> guards = new java.util.ArrayList<>();
		SlotPlan current = plan;
		// Peels the chain of FilterPlan wrappers from the outside in, taking each filter's guard;
		// for Filter(Filter(MultiJoin)) the outer guard is collected first, then the inner one,
		// then the join's own filters.
		while (current instanceof FilterPlan filter) {
			addConstantFalseGuard(guards, filter.filter);
			current = filter.arg;
		}
		// Only the node reached after the filter chain is inspected, and only a multi-join
		// contributes its retained filter list.
		if (current instanceof MultiJoinPlan join) {
			for (MaskedFilter masked : join.filters) {
				addConstantFalseGuard(guards, masked.filter);
			}
		}
		return guards.toArray(NativeConstantFalseWhenUnboundFilter[]::new);
	}

	private static void addConstantFalseGuard(
			java.util.ArrayList<NativeConstantFalseWhenUnboundFilter> guards,
			NativeBooleanFilter filter) {
		NativeBooleanFilter unwrapped = filter;
		// Recording wrappers may be nested, so they are unwrapped repeatedly until a non-recording
		// filter remains.
		while (unwrapped instanceof RecordingNativeBooleanFilter recording) {
			unwrapped = recording.delegate;
		}
		if (unwrapped instanceof NativeConstantFalseWhenUnboundFilter guard) {
			guards.add(guard);
		}
	}

	/**
	 * Returns true as soon as one guard reports a constant false result for these bindings; with
	 * no guards the answer is false.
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
	 * For DISTINCT without ORDER BY, seeds a row against empty bindings; if seeding succeeds the
	 * order planner may pick a tuple plan, otherwise and in every other case a global distinct
	 * plan is used.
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

	/**
	 * Entry point for RDF results: resolves the invocation source, seeds its query base, handles
	 * optional-only bindings, checks that the entry can be represented natively, then opens the
	 * native iteration.
	 */
	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// Plans that need physical cells are run through the native cursor path and converted to
		// RDF rows there instead.
		if (requiresPhysicalResults()) {
			return NativeResultSteps.rdf(evaluateNative(bindings));
		}
		NativeLmdbQuerySource evalSource = evaluationSource(bindings);
		// The query base must be seeded before variant creation and the seeding check, both of
		// which read the evaluation source.
		initializeQueryBase(evalSource, bindings);
		NativeRowsStep nativeStep = this;
		BindingSet nativeBindings = bindings;
		// A caller binding on a name bound only inside optional operands cannot seed the plan
		// directly, so a variant that filters the base and wraps arg is tried first.
		if (hasOptionalOnlyBinding(bindings)) {
			NativeEntryBindingVariant variant = NativeEntryBindingVariant.tryCreate(evalSource, layout, bindings,
					optionalOnlyNames);
			if (variant == null) {
				// No native variant exists for these bindings, so the generic step answers;
				// borrowed is false, letting the fallback close a context it owns.
				return genericFallback(bindings, evalSource, false, "optionalOnlyBinding");
			}
			LmdbNativeExplain.recordExecutionPath(originalExpr, variant.executionPath());
			nativeStep = withEntryBindingVariant(variant);
			nativeBindings = variant.filteredBase;
		}
		// An entry value that cannot be seeded into native IDs also goes to the generic step.
		if (!NativeRowSeeder.supports(nativeBindings, layout, evalSource)) {
			return genericFallback(bindings, evalSource, false, "unrepresentableEntry");
		}
		// Runs on the variant step when one was created, with the variant's filtered bindings.
		return nativeStep.evaluateNative(nativeBindings, evalSource);
	}

	/**
	 * Chooses the plain or ordered row iteration by whether ORDER BY slots exist, then ties the
	 * source's execution context to the iteration's lifetime.
	 */
	private CloseableIteration<BindingSet> evaluateNative(BindingSet bindings,
			NativeLmdbQuerySource evalSource) {
		if (orderSlots.length == 0) {
			return withContextLifetime(new NativeRowsIteration(this, evalSource, bindings), evalSource);
		}
		return withContextLifetime(new NativeOrderedRowsIteration(this, evalSource, bindings), evalSource);
	}

	@Override
	public boolean requiresPhysicalResults() {
		// Decided by the plan alone, so the answer does not depend on the bindings.
		return SlotPlan.requiresPhysicalCells(arg);
	}

	/**
	 * Non-physical plans are adapted by wrapping evaluate in a cursor; physical plans open the
	 * direct cursor, which rejects modifiers it cannot apply.
	 */
	@Override
	public NativeResultCursor evaluateNative(BindingSet bindings) {
		if (!requiresPhysicalResults()) {
			return NativeResultSteps.open(ignored -> evaluate(bindings), bindings);
		}
		return evaluateNativeDirect(bindings);
	}

	/**
	 * Opens the physical result cursor, which supports no DISTINCT, ordering, snapshot rows or
	 * optional-only bindings; any of these raises IllegalStateException.
	 */
	private NativeResultCursor evaluateNativeDirect(BindingSet bindings) {
		if (distinct || orderSlots.length != 0 || snapshotRows || hasOptionalOnlyBinding(bindings)) {
			throw new IllegalStateException("An RDF mapping observer requires FULL_VALUE aggregate demand");
		}
		NativeLmdbQuerySource evaluation = evaluationSource(bindings);
		initializeQueryBase(evaluation, bindings);
		// The owning context normally comes from the carrier, but a synthetic source supplies its
		// own execution context, which takes precedence.
		NativeExecutionContext owner = NativeExecutionContextCarrier.contextOf(evaluation);
		if (evaluation instanceof SyntheticValueSource synthetic) {
			owner = synthetic.executionContext();
		}
		// The final flag lets the cursor close the context only when the invocation created a
		// fresh synthetic source that does not inherit an enclosing evaluation, the same rule used
		// by withContextLifetime.
		return new NativeRowsResultCursor(this, evaluation, bindings, owner,
				evaluation != source
						&& evaluation instanceof SyntheticValueSource scopedSynthetic
						&& !SyntheticValueSource.inheritedEvaluation(scopedSynthetic));
	}

	/** Physical ROWS execution has the same validated representation conditions as an aggregate's input. */
	@Override
	public NativePhysicalResultPlan physicalPlan(BindingSet bindings) {
		// Returns null to decline when any modifier is present, since the physical plan carries
		// none of them.
		if (distinct || orderSlots.length != 0 || offset != 0 || limit >= 0
				|| snapshotRows || hasOptionalOnlyBinding(bindings)) {
			return null;
		}
		// A planning-only source is created for this call and closed in the finally block whatever
		// the outcome.
		SyntheticValueSource planningSource = SyntheticValueSource.forInvocation(
				source, queryExecutionPolicy(), bindings);
		RowState acquiredRow = null;
		Throwable failure = null;
		try {
			RowState row = new RowState(planningSource, layout, bindings);
			acquiredRow = row;
			// Entry bindings with no stored match cannot be quoted, so the plan is declined.
			if (!LmdbNativeAggregateCompiler.initializeRow(row, bindings, planningSource, layout)) {
				return null;
			}
			// Binding lexical inputs may fail and yield null, which flows into a null quote and a
			// decline.
			SlotPlan input = NativeAggregatePhysicalPlan.bindLexicalInputs(arg, row);
			NativeAggregateCostQuotes.Input quote = input == null ? null
					: NativeAggregateCostQuotes.describe(input, row, row.boundMask());
			if (quote == null) {
				return null;
			}
			// Output cost is quoted for as many expressions as there are projected slots.
			NativeAggregateCostQuotes.Input output = quote.expressions(sourceSlots.length);
			NativePhysicalOutputEvidence evidence = NativeLogicalResultTransferPlan.projectedEvidence(
					input, planningSource, sourceSlots, targetNames, output);
			// When no projected evidence exists and the bound input needs no physical cells,
			// RDF-row evidence is used instead; it may still be null.
			if (evidence == null && !SlotPlan.requiresPhysicalCells(input)) {
				evidence = NativePhysicalOutputEvidence.rdfRows(input, output, planningSource, bindings,
						sourceSlots, targetNames);
			}
			return physicalResult(input, output, evidence,
					NativeEntryBindings.snapshot(bindings));
		} catch (RuntimeException | Error problem) {
			failure = problem;
			throw problem;
		} finally {
			// Decoded row inputs are closed before the planning context; when cleanup returns a
			// throwable other than the primary one, it is thrown from here.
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

	/**
	 * Wraps a rebound input in a step with no DISTINCT, offset or limit and exposes it as a
	 * selected result step; the optional worker binder re-derives the same plan for another
	 * prepared step only when its shape matches exactly.
	 */
	private NativePhysicalResultPlan physicalResult(SlotPlan input,
			NativeAggregateCostQuotes.Input quote, NativePhysicalOutputEvidence evidence,
			BindingSet quotedBindings) {
		NativeRowsStep bound = new NativeRowsStep(source, input, layout, sourceSlots, targetNames,
				false, orderSlots, orderAscending, 0, -1, strictCompare, strategy, originalExpr,
				context, Set.of(), null, null);
		// The anonymous step always goes through evaluateNativeDirect and converts to RDF only for
		// plain evaluation.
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
		NativePhysicalInputRecipe recipe = NativePhysicalInputRecipe.capture(input);
		NativeResultStep selected = new NativeSelectedResultStep(
				executable, this, input, null, null, null, null);
		// No worker binder is offered when evidence or the input recipe is missing or the input
		// cannot be bound on a worker.
		return new NativePhysicalResultPlan(selected, quote, evidence == null || recipe == null
				|| !NativeWorkerPlanBinder.canBind(input)
				? null : (prepared, worker, bindings) -> {
					// The prepared step must agree on projection, modifiers, comparison mode,
					// policy, optional names, entry bindings, evidence validity, source family and
					// input recipe; any mismatch returns null so the caller keeps its own plan.
					if (!(prepared instanceof NativeRowsStep actual)
							|| !Arrays.equals(sourceSlots, actual.sourceSlots)
							|| !Arrays.equals(targetNames, actual.targetNames)
							|| actual.distinct || actual.orderSlots.length != 0
							|| actual.snapshotRows || actual.offset != 0 || actual.limit >= 0
							|| strictCompare != actual.strictCompare
							|| queryExecutionPolicy() != actual.queryExecutionPolicy()
							|| !Set.copyOf(Arrays.asList(optionalOnlyNames)).equals(
									Set.copyOf(Arrays.asList(actual.optionalOnlyNames)))
							|| !NativePhysicalOutputEvidence.sameEntry(quotedBindings, bindings)
							|| !evidence.validFor(worker.source())
							|| !evidence.sourceFamilyMatches(actual.source)
							|| !recipe.matches(actual.arg)) {
						return null;
					}
					// Rebinding can still fail for this worker, which also yields null; on success
					// the prepared step builds the plan recursively.
					SlotPlan rebound = NativeAggregatePhysicalPlan.rebindInput(input, actual.arg, worker);
					return rebound == null ? null
							: actual.physicalResult(rebound, quote, evidence, quotedBindings);
				}, "ROWS[" + NativeAggregatePhysicalPlan.inputProperties(input) + "]", evidence);
	}

	/**
	 * Runs the precompiled generic step inside the synthetic source's execution context, creating
	 * a synthetic source when the given one is not already synthetic.
	 */
	CloseableIteration<BindingSet> genericFallback(BindingSet bindings, NativeLmdbQuerySource evalSource,
			boolean borrowed, String reason) {
		SyntheticValueSource synthetic = evalSource instanceof SyntheticValueSource existing
				? existing : SyntheticValueSource.forInvocation(evalSource, queryExecutionPolicy(),
						bindings);
		initializeQueryBase(synthetic, bindings);
		LmdbNativeExplain.recordExecutionPath(originalExpr, "genericFallback(" + reason + ")");
		// Only a synthetic source owns the retained execution context closed outside the native
		// path; the generic fallback is then evaluated inside that same scope.
		boolean closeContext = (!borrowed || synthetic != evalSource)
				&& !SyntheticValueSource.inheritedEvaluation(synthetic);
		return NativeExecutionContextCarrier.evaluate(() -> {
			// Checked lazily inside the scope, so the failure surfaces as the fallback is
			// evaluated.
			if (strategy == null && genericStep == null) {
				throw new IllegalStateException(
						"unsupported native entry requires a semantic evaluation strategy");
			}
			return genericStep(synthetic.executionContext()).evaluate(bindings);
		}, synthetic, closeContext);
	}

	/**
	 * Wraps the iteration so its close also closes the context, but only for a fresh,
	 * non-inherited synthetic source; the stored source or an inherited one is owned elsewhere.
	 */
	CloseableIteration<BindingSet> withContextLifetime(CloseableIteration<BindingSet> iteration,
			NativeLmdbQuerySource evalSource) {
		if (evalSource == source || !(evalSource instanceof SyntheticValueSource synthetic)
				|| SyntheticValueSource.inheritedEvaluation(evalSource)) {
			return iteration;
		}
		return new NativeContextClosingIteration(iteration, synthetic.executionContext());
	}

	/**
	 * Copies this step with arg wrapped by the variant and an empty optional-only set, so the copy
	 * never tries another variant; the prefix-run plan and cached generic step are not carried
	 * over.
	 */
	private NativeRowsStep withEntryBindingVariant(NativeEntryBindingVariant variant) {
		NativeRowsStep result = new NativeRowsStep(source, variant.wrap(arg), layout, sourceSlots, targetNames,
				distinct, orderSlots, orderAscending, offset, limit, strictCompare, strategy, originalExpr,
				context, Set.of(), null, null);
		result.snapshotRows = snapshotRows;
		result.entryPath = entryPath;
		result.rootEvaluationScoped = rootEvaluationScoped;
		return result;
	}

	/**
	 * True when the caller bound any name that the plan binds only inside optional operands.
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
	 * Lazily creates the descriptor; a non-shareable descriptor under a root evaluation scope gets
	 * a fresh step per call, otherwise one step is compiled once and cached.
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
	 * A non-shareable descriptor is handed to the execution context with a supplier that compiles
	 * against that context's generic query context; shareable ones use the cached step.
	 */
	synchronized QueryEvaluationStep genericStep(NativeExecutionContext executionContext) {
		if (genericFallbackDescriptor == null) {
			genericFallbackDescriptor = GenericSubplanDescriptor.create(originalExpr, strategy, valuePositions);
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
	 * A synthetic source derives a per-invocation source from the key plan and bindings; a plain
	 * source is wrapped only when experimental optimizations are on; a strategy then captures
	 * evaluation values from the result.
	 */
	NativeLmdbQuerySource evaluationSource(BindingSet bindings) {
		NativeLmdbQuerySource evaluated = source instanceof SyntheticValueSource synthetic
				? synthetic.forInvocation(generatedKeys, layout, bindings)
				: queryExecutionPolicy().experimentalQueryOptimizations()
						? SyntheticValueSource.forInvocation(source, queryExecutionPolicy(), bindings)
						: source;
		return strategy == null ? evaluated : strategy.captureEvaluationValues(evaluated);
	}

	/**
	 * Same three-way choice as the binding-aware overload, but derives an evaluation-level source
	 * with no entry bindings.
	 */
	NativeLmdbQuerySource evaluationSource() {
		NativeLmdbQuerySource evaluated = source instanceof SyntheticValueSource
				? ((SyntheticValueSource) source).forEvaluation()
				: queryExecutionPolicy().experimentalQueryOptimizations()
						? SyntheticValueSource.forEvaluation(source, queryExecutionPolicy())
						: source;
		return strategy == null ? evaluated : strategy.captureEvaluationValues(evaluated);
	}

	/**
	 * Without a strategy the default policy applies, which also governs the
	 * experimental-optimization wrapping above.
	 */
	private QueryExecutionPolicy queryExecutionPolicy() {
		return strategy == null ? QueryExecutionPolicy.DEFAULT : strategy.getQueryExecutionPolicy();
	}

	/**
	 * Builds the explain text, for example NativeRows(arg=..., sourceSlots=..., distinct=false,
	 * orderSlots=..., offset=0, limit=-1), adding distinct strategy, sort widths and prefix-run
	 * details only when they apply.
	 */
	@Override
	public String nativePhysicalPlan() {
		StringBuilder sb = new StringBuilder("NativeRows(arg=").append(
				LmdbNativeExplain.describe(distinctPlan.arg, layout)).append(", sourceSlots=")
				.append(LmdbNativeExplain.describeSlots(sourceSlots, layout))
				.append(", distinct=").append(distinct);
		if (distinct) {
			sb.append(", distinctStrategy=").append(distinctPlan.strategy);
		}
		sb.append(", orderSlots=").append(LmdbNativeExplain.describeSlots(orderSlots, layout))
				.append(", offset=").append(offset).append(", limit=").append(limit);
		// Sort widths are meaningful only when ORDER BY slots exist.
		if (orderSlots.length != 0) {
			sb.append(", sortLiveToPlan=")
					.append(LmdbNativeExplain.describeSlots(sortLayout.liveToPlan, layout))
					.append(", sortKeyWidth=").append(sortLayout.keyWidth).append(", sortPackedWidth=")
					.append(sortLayout.liveToPlan.length);
		}
		if (prefixRunPlan != null) {
			sb.append(", prefixRun=index(").append(prefixRunPlan.indexName())
					.append("), prefixLength=").append(prefixRunPlan.prefixLength());
		}
		return sb.append(")").toString();
	}

	/**
	 * Materializes all rows for these bindings, owning and closing the execution context only when
	 * the invocation created a fresh non-inherited synthetic source.
	 */
	List<BindingSet> evaluateAll(BindingSet base) {
		NativeLmdbQuerySource evalSource = evaluationSource(base);
		NativeExecutionContext ownedContext = evalSource != source
				&& evalSource instanceof SyntheticValueSource synthetic
				&& !SyntheticValueSource.inheritedEvaluation(evalSource)
						? synthetic.executionContext() : null;
		// A null owned context is allowed as a try resource and is simply not closed; the
		// evaluation scope closes before the context.
		try (NativeExecutionContext context = ownedContext;
				SyntheticValueSource.EvaluationScope ignored =
						SyntheticValueSource.attachEvaluation(evalSource)) {
			return evaluateAll(base, evalSource);
		}
	}

	/**
	 * Evaluates with a retained invocation source. The caller owns source closure and must have attached any generated
	 * evaluation resources while the source remains open.
	 */
	List<BindingSet> evaluateAll(BindingSet base, NativeLmdbQuerySource evalSource) {
		// The cancellation token is derived from the evaluation source, so callers sharing that
		// source share cancellation.
		return evaluateAll(base, evalSource, NativeCancellationToken.forSource(evalSource));
	}

	/**
	 * Wraps evaluation in a cancellation scope and phase spans; the spans are marked complete only
	 * after a result is produced.
	 */
	List<BindingSet> evaluateAll(BindingSet base, NativeLmdbQuerySource evalSource,
			NativeCancellationToken cancellation) {
		try (NativeCancellationToken.Scope cancellationScope = cancellation.enter();
				NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start("rows", cancellation);
				NativeExecutionPhaseEvent.InputScope inputPhases = NativeExecutionPhaseEvent.inputScope(cancellation)) {
			List<BindingSet> result = evaluateAllUnmeasured(base, evalSource, cancellation);
			inputPhases.complete();
			phase.complete();
			return result;
		}
	}

	/**
	 * Seeds the row and runs the native list path inside a fused factorized session, or collects
	 * generic fallback rows when the entry cannot be seeded.
	 */
	private List<BindingSet> evaluateAllUnmeasured(BindingSet base, NativeLmdbQuerySource evalSource,
			NativeCancellationToken cancellation) {
		// Fails fast when cancellation was already requested before any work starts.
		cancellation.check();
		initializeQueryBase(evalSource, base);
		// Passes borrowed true, so the caller's synthetic context stays open; each fallback row is
		// copied so it outlives the fallback iteration.
		if (!NativeRowSeeder.supports(base, layout, evalSource)) {
			List<BindingSet> result = new ArrayList<>();
			try (CloseableIteration<BindingSet> rows = genericFallback(base, evalSource, true,
					"unrepresentableEntry")) {
				// Cancellation stops collection, and the check below then fails the evaluation.
				while (!cancellation.isCancellationRequested() && rows.hasNext()) {
					result.add(materialize(rows.next()));
				}
			}
			// Collection stops quietly on cancellation, so this check is what turns a partial
			// result into a failure.
			cancellation.check();
			return result;
		}
		RowState row = new RowState(evalSource, layout, base, originalExpr, cancellation);
		// No stored values match the entry bindings, so the result is empty without opening any
		// input.
		if (!LmdbNativeAggregateCompiler.initializeRow(row, base, evalSource, layout)) {
			LmdbNativeExplain.recordExecutionPath(originalExpr, "emptySeed");
			return List.of();
		}
		// Null when runtime telemetry is off; later code checks for null before recording.
		row.runtimePlan = LmdbNativeExplain.recordRuntimeEntryPlan(originalExpr, arg, layout, row.boundMask());
		row.enableScalarFilterTelemetry();
		// Scalar filter acceptance polls cancellation, so long filtered scans can be interrupted.
		row.guardScalarFilterAcceptance(cancellation::check);
		LmdbNativeExplain.addRuntimeMetric(originalExpr, "nativeInvocationsActual", 1L);
		// One native invocation owns one fused factorized SIP session, unless an enclosing
		// session is already attached; then that session is shared and its owner closes it.
		LmdbFusedSipFactorizedRuntime.Session inherited = LmdbFusedSipFactorizedRuntime.currentOrNull();
		boolean ownsSession = inherited == null;
		// A new session is keyed by the plan's identity hash and records telemetry only when a
		// runtime plan exists.
		LmdbFusedSipFactorizedRuntime.Session session = ownsSession
				? LmdbFusedSipFactorizedRuntime.create(System.identityHashCode(arg),
						row.runtimePlan != null)
				: inherited;
		boolean completed = false;
		try (LmdbFusedSipFactorizedRuntime.Scope ignored =
				LmdbFusedSipFactorizedRuntime.attach(session)) {
			// Caller bindings not projected by the plan are merged after all rows are produced.
			List<BindingSet> result = withForeignBase(evaluateAllInitialized(base, row), base);
			cancellation.check();
			session.recordMaterializationBoundary(result.size());
			completed = true;
			return result;
		} finally {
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

	/**
	 * Only synthetic sources carry an execution context with a query base; other sources are left
	 * untouched.
	 */
	static void initializeQueryBase(NativeLmdbQuerySource source, BindingSet bindings) {
		if (source instanceof SyntheticValueSource synthetic) {
			synthetic.executionContext().initializeQueryBase(bindings);
		}
	}

	/**
	 * Produces the final list through an ordered specialist, bounded top-K or full spill sort;
	 * with no ORDER BY slots the comparator returns 0 for every pair, so unordered rows reach the
	 * same sort paths as ties.
	 */
	private List<BindingSet> evaluateAllInitialized(BindingSet base, RowState row) {
		if (limit == 0) {
			LmdbNativeExplain.recordExecutionPath(originalExpr, "limitZero");
			return List.of();
		}
		if (constantFalseFor(base)) {
			LmdbNativeExplain.recordExecutionPath(originalExpr, "constantFalseFilter");
			return List.of();
		}
		AggContext values = new AggContext(row.source, strictCompare);
		// Rows kept before slicing: for LIMIT 10 OFFSET 5 up to 15 rows are retained and slice
		// then drops the first 5; Long.MAX_VALUE is treated below as no cap.
		long emitCap = NativeSliceMath.limitPlusOffset(limit, Math.max(0, offset));
		LmdbNativeValueCodec orderCodec = values.source.nativeValueCodec();
		NativeTermAuthority orderAuthority = row.termAuthority();
		// Compares two packed rows held in arrays a and b at base offsets ab and bb, key by key; a
		// native ID comparison is tried first and decoded values are compared only when it
		// declines, for example DESC on 3 versus 7 yields a positive result.
		PackedRowComparator comparator = (a, ab, b, bb) -> {
			for (int k = 0; k < orderSlots.length; k++) {
				// Packed positions come from the sort layout, while the position mask is looked up
				// by the plan slot.
				long ia = a[ab + sortLayout.orderSlots[k]];
				long ib = b[bb + sortLayout.orderSlots[k]];
				int positionMask = layout.positionMask(orderSlots[k]);
				Integer nativeCmp = orderCompare(ia, ib, orderCodec, orderAuthority, positionMask);
				int c;
				if (nativeCmp != null) {
					c = nativeCmp;
				} else {
					Value va = orderValue(ia, values, positionMask);
					Value vb = orderValue(ib, values, positionMask);
					c = values.comparator.compare(va, vb);
				}
				if (c != 0) {
					return orderAscending[k] ? c : -c;
				}
			}
			return 0;
		};
		// Ordered specialists are tried only without DISTINCT and when the plan copies no computed
		// values.
		if (orderSlots.length != 0 && !distinct
				&& !NativeGroupIteration.containsComputedValueCopy(arg)) {
			// The blocking probe harness is attached only for replay-safe plans; forcing applies
			// where a forced strategy is one of the ordered candidates.
			try (LmdbNativeStrategyArbiter<List<BindingSet>> ordered =
					LmdbNativeStrategyArbiter.<List<BindingSet>>forExpr(originalExpr, row.source)
					.probeHarness(replaySafe ? LmdbNativeProbeHarness.blocking() : null)
					.sharedRow(row)
					.forcingWhereApplicable(forcedExecutionStrategyName(), "ORDER BY dispatch")) {
				offerOrderedStrategies(row, base, values, comparator, emitCap, ordered);
				// Null means no specialist produced a result, so execution continues with the
				// general sort paths.
				List<BindingSet> orderedResult = ordered.select();
				if (orderedResult != null) {
					row.acceptScalarFilterAttempt();
					return orderedResult;
				}
			} catch (java.io.IOException e) {
				throw new QueryEvaluationException(e);
			}
		}
		recordSortLayoutMetrics(row.slots.length, sortLayout);
		// Top-K applies when the cap is finite, fits the packed width, and DISTINCT cannot drop a
		// needed order column; for a cap of 15 and width 4 the bounded path keeps 15 rows.
		long topK = safeTopKCapacity(emitCap, sortLayout.liveToPlan.length) && topKDistinctSafe()
				? emitCap : -1L;
		if (topK >= 0) {
			LmdbNativeStrategyArbiter.logDirect(originalExpr, "ORDER BY dispatch", "orderedTopK",
					"Bounded top-K capacity and DISTINCT ordering are safe");
			LmdbNativeExplain.recordExecutionPath(originalExpr, "orderedTopK");
			LmdbNativeAttemptMetrics sortMetrics = explainSortMetrics();
			// The pooled top-K buffer is used when its fixed footprint fits the memo budget;
			// otherwise the bounded spilling sort keeps the top K.
			return NativeTopKBuffer.fitsMemoBudget(sortLayout.liveToPlan.length, (int) topK)
					? evaluateBudgetedTopK(row, values, comparator, (int) topK, emitCap, sortMetrics)
					: evaluateReducingTopK(row, values, comparator, (int) topK, emitCap, sortMetrics);
		}
		LmdbNativeStrategyArbiter.logDirect(originalExpr, "ORDER BY dispatch", "orderedFullSort",
				"The complete input must be sorted");
		LmdbNativeExplain.recordExecutionPath(originalExpr, "orderedFullSort");
		LmdbNativeAttemptMetrics sortMetrics = explainSortMetrics();
		// Every input row must stay sortable until output begins; the row scaffold is reused and
		// only the packed keys are retained.
		try (NativeSpillSort snapshots = sortMetrics == null
				? new NativeSpillSort(sortLayout.liveToPlan.length, sortLayout.keyWidth, comparator)
				: new NativeSpillSort(sortLayout.liveToPlan.length, sortLayout.keyWidth, comparator,
						sortMetrics)) {
			// The sort polls cancellation while it works.
			snapshots.cancellationPoll(row.cancellation::check);
			long ordinal = 0;
			long[] packed = new long[sortLayout.liveToPlan.length];
			// row.slots is reused for every input row, so each row is packed into the scratch
			// array and the sort copies it in.
			try (RowCursor cursor = openUnorderedInput(row).materializedRows()) {
				while (row.advance(cursor)) {
					sortLayout.pack(row.slots, packed);
					// The ordinal records encounter order for each row added.
					snapshots.add(packed, ordinal++);
				}
			}
			try (NativeSortedRows sorted = snapshots.sortedRows()) {
				List<BindingSet> result =
						projectSortedRows(sorted, sortLayout, emitCap, values, false, row.cancellation);
				// Sort metrics reach the parent only after a successful projection.
				if (sortMetrics != null) {
					sortMetrics.commitToParent();
				}
				return result;
			}
		} catch (java.io.IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Lets a generated or interpreted kernel produce ordered rows; limit and offset are passed to
	 * it and rows are collected without slice. Returns null to decline when no kernel cursor
	 * opens.
	 */
	private List<BindingSet> tryEvaluateOrderedKernel(RowState row, AggContext values) {
		try {
			RowCursor cursor = LmdbNativeKernelExecution.tryOpenOrderedRows(arg, row, originalExpr, orderSlots,
					orderAscending, limit, offset, strictCompare);
			if (cursor == null) {
				return null;
			}
			try (RowCursor ordered = cursor) {
				String route = LmdbNativeKernelExecution.openedRowRoute(ordered);
				// The opened cursor may name its own route; otherwise the path is recorded as
				// irKernel.
				LmdbNativeExplain.recordExecutionPath(originalExpr, route == null ? "irKernel" : route);
				ArrayList<BindingSet> results = new ArrayList<>();
				while (row.advance(ordered)) {
					results.add(project(row.slots, values));
				}
				return results;
			}
		} catch (java.io.IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/** Top-K over a pooled buffer whose fixed footprint fits the memo budget. */
	private List<BindingSet> evaluateBudgetedTopK(RowState row, AggContext values,
			PackedRowComparator comparator, int topK, long emitCap, LmdbNativeAttemptMetrics sortMetrics) {
		// Without explain telemetry a direct metrics sink still backs the memo budget.
		LmdbNativeAttemptMetrics metrics = sortMetrics == null
				? LmdbNativeAttemptMetrics.direct() : sortMetrics;
		FactorizedTail.MemoBudget budget = new FactorizedTail.MemoBudget(
				FactorizedTail.MEMO_BYPASSES, metrics);
		NativeTopKBuffer best = new NativeTopKBuffer(sortLayout.liveToPlan.length, topK, comparator,
				budget);
		best.buffer.cancellationPoll(row.cancellation::check);
		// Duplicates are dropped before admission, keyed on the projected slots, so the buffer
		// holds only distinct candidates.
		NativeDistinctTracker topKDistinct = distinct
				? new NativeDistinctTracker(sourceSlots, row.keyAuthority()) : null;
		long[] packed = new long[sortLayout.liveToPlan.length];
		long ordinal = 0;
		try {
			try (RowCursor cursor = openUnorderedInput(row).materializedRows()) {
				while (row.advance(cursor)) {
					if (topKDistinct != null && !topKDistinct.add(row.slots)) {
						continue;
					}
					sortLayout.pack(row.slots, packed);
					// A result of -2 means the budget ran out; since the pooled buffer was checked
					// to fit, that is treated as an internal error.
					int admitted = best.tryAdmit(packed, ordinal++, packed.length);
					if (admitted == -2) {
						throw new IllegalStateException(
								"Pre-admitted native top-K exhausted its memory budget");
					}
				}
			}
			try (NativeSortedRows sorted = best.buffer.sortedRows(comparator)) {
				List<BindingSet> result = projectSortedRows(
						sorted, sortLayout, emitCap, values, distinct, row.cancellation);
				if (sortMetrics != null) {
					sortMetrics.commitToParent();
				}
				return result;
			}
		} catch (java.io.IOException e) {
			throw new QueryEvaluationException(e);
		} finally {
			// The buffer is closed and distinct metrics committed on every exit, including
			// failures.
			best.close();
			if (topKDistinct != null) {
				topKDistinct.commitMetrics();
			}
		}
	}

	/** Top-K through the bounded spilling sort when the pooled buffer does not fit the memo budget. */
	private List<BindingSet> evaluateReducingTopK(RowState row, AggContext values,
			PackedRowComparator comparator, int topK, long emitCap, LmdbNativeAttemptMetrics sortMetrics) {
		// Same flow as the budgeted variant, but the spilling sort is told the top-K bound and
		// keeps only that many rows.
		LmdbNativeAttemptMetrics metrics =
				sortMetrics == null ? LmdbNativeAttemptMetrics.direct() : sortMetrics;
		NativeDistinctTracker topKDistinct = distinct
				? new NativeDistinctTracker(sourceSlots, row.keyAuthority()) : null;
		try (NativeSpillSort snapshots = new NativeSpillSort(sortLayout.liveToPlan.length,
				sortLayout.keyWidth, comparator, topK, metrics)) {
			snapshots.cancellationPoll(row.cancellation::check);
			long[] packed = new long[sortLayout.liveToPlan.length];
			long ordinal = 0;
			try (RowCursor cursor = openUnorderedInput(row).materializedRows()) {
				while (row.advance(cursor)) {
					// Duplicate filtering happens before rows enter the sort, as in the budgeted
					// variant.
					if (topKDistinct != null && !topKDistinct.add(row.slots)) {
						continue;
					}
					sortLayout.pack(row.slots, packed);
					snapshots.add(packed, ordinal++);
				}
			}
			try (NativeSortedRows sorted = snapshots.sortedRows()) {
				List<BindingSet> result =
						projectSortedRows(sorted, sortLayout, emitCap, values, distinct, row.cancellation);
				if (sortMetrics != null) {
					sortMetrics.commitToParent();
				}
				return result;
			}
		} catch (java.io.IOException e) {
			throw new QueryEvaluationException(e);
		} finally {
			if (topKDistinct != null) {
				topKDistinct.commitMetrics();
			}
		}
	}

	/**
	 * Rejects an uncapped or negative cap, a zero width, and caps whose packed size would reach
	 * Integer.MAX_VALUE; with width 8 the cap must stay below 268435455.
	 */
	private static boolean safeTopKCapacity(long emitCap, int slotCount) {
		return emitCap >= 0 && emitCap != Long.MAX_VALUE && slotCount > 0
				&& emitCap < (long) (Integer.MAX_VALUE / slotCount);
	}

	/** A bounded tuple buffer can DISTINCT-safely reduce input only when every ORDER column is carried by DISTINCT. */
	private boolean topKDistinctSafe() {
		if (!distinct) {
			return true;
		}
		// Each order slot must appear among the projected slots; for SELECT DISTINCT ?a ORDER BY
		// ?b the check fails because ?b is not projected.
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

	/**
	 * Null unless runtime telemetry is enabled on the expression, so the sorts run without attempt
	 * metrics.
	 */
	private LmdbNativeAttemptMetrics explainSortMetrics() {
		return originalExpr != null && originalExpr.isRuntimeTelemetryEnabled()
				? LmdbNativeAttemptMetrics.root(originalExpr) : null;
	}

	/**
	 * Records input width, packed width and key-prefix width for the layout actually used.
	 */
	private void recordSortLayoutMetrics(int inputWidth, NativeSortLayout activeLayout) {
		LmdbNativeExplain.addRuntimeMetric(originalExpr, "nativeSortInputWidthActual", inputWidth);
		LmdbNativeExplain.addRuntimeMetric(originalExpr, "nativeSortPackedWidthActual",
				activeLayout.liveToPlan.length);
		LmdbNativeExplain.addRuntimeMetric(originalExpr, "nativeSortKeyPrefixWidthActual",
				activeLayout.keyWidth);
	}

	/**
	 * Tries a factorized packed sort for ORDER BY: each flat row is packed with its multiplicity and enum-run
	 * handles, sorted, and expanded in sort order, each combination repeated multiplicity times. Returns null to
	 * decline, so the caller keeps the row-wise sorting paths.
	 */
	private List<BindingSet> tryEvaluateOrderedFactorized(BindingSet base, AggContext values,
			PackedRowComparator comparator, long emitCap) {
		// Accepts only a multi-join or a binary join tree containing a graph plan, and declines
		// for DISTINCT, snapshot rows, effectful plans or plans needing physical cells.
		MultiJoinPlan input = orderedFactorizedInput();
		if (!orderedFactorizedEnabled() || distinct || snapshotRows
				|| input == null || input.children.length == 0
				|| !SlotPlan.encounterOrderReplaySafe(arg)
				|| SlotPlan.requiresPhysicalCells(arg)) {
			return null;
		}
		// Uses its own RowState rather than the caller's row, seeded from the same source and
		// bindings.
		RowState row = new RowState(values.source, layout, base, originalExpr);
		if (!LmdbNativeAggregateCompiler.initializeRow(row, base, values.source, layout)
				|| (arg.producedMask() & row.boundMask()) != 0) {
			return null;
		}
		// Filters are borrowed from the join for this attempt; a decline discards the lease,
		// success commits it, and a throwable aborts it before rethrowing.
		NativeFilterLease filterLease = new NativeFilterLease();
		MultiJoinPlan multiJoin = filterLease.borrow(input);
		LmdbNativeAttemptMetrics attemptMetrics = LmdbNativeAttemptMetrics.root(originalExpr);
		try {
			List<BindingSet> result = tryEvaluateOrderedFactorizedAttempt(
					values, comparator, emitCap, row, multiJoin, attemptMetrics);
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
	 * Returns the multi-join directly, or flattens a binary join tree into a filterless
	 * multi-join; trees without any graph plan leaf are declined.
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
		if (sequence.stream().noneMatch(NativeGraphPlan.class::isInstance)) {
			return null;
		}
		return new MultiJoinPlan(sequence.toArray(SlotPlan[]::new), new MaskedFilter[0]);
	}

	/**
	 * Appends leaves left before right, so Join(Join(A, B), C) yields A, B, C in that order.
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
		// Marks each ORDER BY slot as a required prefix bit; order slots 2 and 5 give the mask 36.
		long requiredPrefixMask = 0;
		for (int orderSlot : orderSlots) {
			requiredPrefixMask |= 1L << orderSlot;
		}
		// A real multi-join chooses a factorized order; a flattened join keeps its leaf order with
		// no extra positions.
		MultiJoinPlan.OrderedPlan order = arg instanceof MultiJoinPlan
				? LmdbNativeFactorizedRows.selectFactorizedOrder(
						multiJoin, row.boundMask(), requiredPrefixMask, 0)
				: new MultiJoinPlan.OrderedPlan(multiJoin.children, new int[0]);
		LmdbNativeFactorizedRows factorized = LmdbNativeFactorizedRows.tryCreate(multiJoin, order, row,
				row.boundMask(), sourceSlots, false, requiredPrefixMask, attemptMetrics);
		if (factorized == null) {
			return null;
		}
		// An order key bound only inside an enumerated branch is not present in the flat row at
		// sort time, so the attempt declines.
		long branchFresh = factorized.branchFreshMask();
		for (int orderSlot : orderSlots) {
			if ((branchFresh & (1L << orderSlot)) != 0) {
				return null;
			}
		}
		// Enum value slots are added to the sort layout so they are packed with every row.
		int[][] enumPlanSlots = factorized.enumValueSlots();
		NativeSortLayout activeLayout = sortLayout.withAdditionalSlots(enumPlanSlots);
		int[][] enumValueSlots = activeLayout.remap(enumPlanSlots);
		int slotCount = activeLayout.liveToPlan.length;
		int enums = factorized.enumBranchCount();
		// Packed suffix per row: multiplicity, then per enum branch (run offset, matches).
		int width = slotCount + 1 + 2 * enums;
		// One memo budget is shared by the top-K buffer, payload store, arena and sort buffer.
		FactorizedTail.MemoBudget budget = factorized.memoBudget;
		long[] packed = new long[width];
		// The top-K check uses the full row width including the suffix.
		boolean topK = safeTopKCapacity(emitCap, width);
		NativeTopKBuffer best = topK
				? new NativeTopKBuffer(width, (int) emitCap, comparator, budget) : null;
		// Top-K survivors keep their enum runs in a payload store bounded by the survivor count.
		TopKPayloadStore topKPayloads = topK && enums > 0
				? new TopKPayloadStore((int) emitCap, budget) : null;
		// The arena holds enum runs only for the full sort; top-K keeps them in the payload store.
		LmdbNativeLongArena arena = topK ? null : new LmdbNativeLongArena();
		if (arena != null) {
			// The full-sort arena is bounded by the same budget.
			arena.attachCapacityBudget(budget);
		}
		// The full-sort buffer starts with room for 1024 rows and grows within the shared budget.
		NativeSortBuffer buffer = topK ? null : new NativeSortBuffer(width, 1024, budget);
		if (best != null) {
			best.buffer.cancellationPoll(row.cancellation::check);
		} else {
			buffer.cancellationPoll(row.cancellation::check);
		}
		long ordinal = 0;
		List<BindingSet> result;
		try {
			try (FlatRowCursor cursor = factorized.openFlat(row)) {
				while (row.advance(cursor)) {
					activeLayout.pack(row.slots, packed);
					packed[slotCount] = cursor.multiplicity();
					int acceptedSlot = -1;
					if (best != null) {
						// Only the slots and multiplicity are compared for admission; -2 means the
						// budget is exhausted, -1 means the row was not admitted, and any other
						// value is the buffer slot that now holds it.
						acceptedSlot = best.tryAdmit(packed, ordinal++, slotCount + 1);
						if (acceptedSlot == -2) {
							return null; // budget exhausted; decline without an exception
						}
						if (acceptedSlot == -1) {
							continue;
						}
					}
					if (topKPayloads != null) {
						// Survivor enum runs are stored against the accepted buffer slot, so
						// replaced survivors free their payload.
						if (!topKPayloads.store(acceptedSlot, cursor, enums, packed, slotCount + 1)) {
							return null; // budget exhausted; decline without an exception
						}
					} else {
						for (int b = 0; b < enums; b++) {
							int stride = cursor.enumValueSlots(b).length;
							// A run holds matches times stride longs; three matches of a two-slot
							// branch append six values.
							int runLength = (int) (cursor.enumMatches(b) * stride);
							long valuesOffset = 0;
							// An empty run appends nothing and records offset 0 with zero matches.
							if (runLength > 0) {
								valuesOffset = arena.append(cursor.enumValues(b), 0, runLength);
								if (valuesOffset == -1) {
									return null; // budget exhausted; decline without an exception
								}
							}
							packed[slotCount + 1 + 2 * b] = valuesOffset;
							packed[slotCount + 2 + 2 * b] = cursor.enumMatches(b);
						}
					}
					if (best != null) {
						// The suffix is written after admission because the offsets were only
						// known once the payload was stored.
						best.replaceAcceptedSuffix(acceptedSlot, packed, slotCount + 1);
					} else if (!buffer.tryAppend(packed, ordinal++)) {
						return null; // the engine budget cannot hold another row
					}
				}
			}
			NativeSortBuffer sortBuffer = topK ? best.buffer : buffer;
			int[] sortedOrder = sortBuffer.trySortedOrder(comparator);
			// A null order means the sort could not complete within budget, so the attempt
			// declines.
			if (sortedOrder == null) {
				return null;
			}
			result = expandSortedFlatRows(sortBuffer, sortedOrder, enumValueSlots, arena,
					topKPayloads, slotCount, emitCap, values, activeLayout.sourceSlots);
		} catch (LmdbNativeFactorizedRows.EnumMaterializationRefused refused) {
			// Rethrow any cleanup failure suppressed by the refusal; otherwise decline.
			rethrowRefusalCleanupFailure(refused);
			return null; // budget refusal declines the path; caller sorts row-wise
		} catch (java.io.IOException e) {
			throw new QueryEvaluationException(e);
		} finally {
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
		// Engagement and strategy metrics are recorded only after a complete, successful
		// expansion.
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

	/**
	 * Rethrows the first suppressed cleanup failure with the rest attached unless they are the
	 * same object; runtime exceptions and errors propagate as they are, others are wrapped.
	 * Returns silently when nothing was suppressed.
	 */
	private static void rethrowRefusalCleanupFailure(
			LmdbNativeFactorizedRows.EnumMaterializationRefused refusal) {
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
		if (primary instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (primary instanceof Error error) {
			throw error;
		}
		throw new QueryEvaluationException(primary);
	}

	/** Expands sorted rows into slice-order projected output; each combination repeated multiplicity times. */
	private List<BindingSet> expandSortedFlatRows(NativeSortBuffer sortBuffer,
			int[] sortedOrder, int[][] enumValueSlots, LmdbNativeLongArena arena,
			TopKPayloadStore topKPayloads, int slotCount, long emitCap, AggContext values,
			int[] projectionSlots) {
		// Each emitted row takes values from the sorted snapshot and from the current combination
		// of every enum branch.
		int enums = enumValueSlots.length;
		ArrayList<BindingSet> results = new ArrayList<>();
		long[] snapshot = new long[sortBuffer.slotCount];
		// One counter per enum branch walks the cartesian product of their runs; branches with 2
		// and 3 matches and multiplicity 2 produce 12 rows.
		int[] odometer = new int[enums];
		for (int index : sortedOrder) {
			sortBuffer.copyRow(index, snapshot);
			long multiplicity = snapshot[slotCount];
			Arrays.fill(odometer, 0);
			for (;;) {
				for (int b = 0; b < enums; b++) {
					int[] valueSlots = enumValueSlots[b];
					int at = odometer[b] * valueSlots.length;
					// The value position is the branch's stored run start plus the counter times
					// the branch stride.
					long valuesOffset = snapshot[slotCount + 1 + 2 * b] + at;
					for (int j = 0; j < valueSlots.length; j++) {
						snapshot[valueSlots[j]] = topKPayloads != null
								? topKPayloads.get(index, valuesOffset + j)
								: arena.get(valuesOffset + j);
					}
				}
				// Each combination is emitted multiplicity times, and expansion stops as soon as
				// the emit cap is reached.
				for (long m = 0; m < multiplicity; m++) {
					results.add(project(snapshot, values, projectionSlots));
					if (results.size() >= emitCap) {
						return slice(results);
					}
				}
				// Increments the last branch first and carries into earlier ones when a branch
				// reaches its match count; with no enum branches the loop body runs once.
				int k = enums - 1;
				while (k >= 0) {
					odometer[k]++;
					if (odometer[k] < snapshot[slotCount + 2 + 2 * k]) {
						break;
					}
					odometer[k] = 0;
					k--;
				}
				if (k < 0) {
					break;
				}
			}
		}
		return slice(results);
	}

	/** Projects sorted rows up to the emit cap, applying DISTINCT when not already applied, then the slice. */
	List<BindingSet> projectSortedRows(NativeSortedRows sortedRows, NativeSortLayout activeLayout, long emitCap,
			AggContext values, boolean distinctAlreadyApplied, NativeCancellationToken cancellation)
			throws java.io.IOException {
		// Streams sorted rows until the cap or cancellation, deduplicating when DISTINCT was not
		// applied on input; a cancelled run returns its partial slice, leaving the caller's later
		// check to fail it.
		ArrayList<BindingSet> results = new ArrayList<>();
		// The tracker keys on the layout's packed source slots and the context's term authority.
		NativeDistinctTracker distinctRows = distinct && !distinctAlreadyApplied
				? new NativeDistinctTracker(activeLayout.sourceSlots, values.termAuthority)
				: null;
		long[] snapshot = new long[activeLayout.liveToPlan.length];
		try {
			while (!cancellation.isCancellationRequested()
					&& sortedRows.next(snapshot) && !cancellation.isCancellationRequested()) {
				if (distinctRows != null && !distinctRows.add(snapshot)) {
					continue;
				}
				if (cancellation.isCancellationRequested()) {
					break;
				}
				BindingSet projected = project(snapshot, values, activeLayout.sourceSlots);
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
			// Distinct metrics are committed whether projection finishes normally or fails.
			if (distinctRows != null) {
				distinctRows.commitMetrics();
			}
		}
	}

	/**
	 * Uses position mask 0 for callers without a known slot position.
	 */
	Value orderValue(long id, AggContext values) {
		return orderValue(id, values, 0);
	}

	/**
	 * IDs 0 and -1 are not decoded; null is returned and the AggContext comparator then decides
	 * their order.
	 */
	Value orderValue(long id, AggContext values, int positionMask) {
		return id == 0L || id == -1L
				? null
				: values.value(id, positionMask);
	}

	/**
	 * Compares with position mask 0.
	 */
	Integer orderCompare(long leftId, long rightId, LmdbNativeValueCodec codec,
			NativeTermAuthority authority) {
		return orderCompare(leftId, rightId, codec, authority, 0);
	}

	/**
	 * Returns null to make the caller compare decoded values: no codec, an ID of 0 or -1, or an ID
	 * the authority does not classify as STORE; two ordered integer IDs compare without decoding.
	 */
	Integer orderCompare(long leftId, long rightId, LmdbNativeValueCodec codec,
			NativeTermAuthority authority, int positionMask) {
		if (codec == null || leftId == -1L || leftId == 0L || rightId == -1L || rightId == 0L) {
			return null;
		}
		if (authority != null && (authority.kind(leftId) != NativeIdKind.STORE
				|| authority.kind(rightId) != NativeIdKind.STORE)) {
			return null;
		}
		if (ValueIds.isOrderedInteger(leftId) && ValueIds.isOrderedInteger(rightId)) {
			return ValueIds.compareOrderedIntegers(leftId, rightId);
		}
		return LmdbNativeExpressionCompiler.compareDecoded(codec.decode(leftId, positionMask), codec.decode(rightId,
				positionMask));
	}

	/** Opens a prefix run over the re-bound leading pattern, or returns null when the plan does not apply. */
	RowCursor openPrefixRunCursor(RowState row) throws java.io.IOException {
		// A leading pattern with a slot bound at runtime cannot use the precomputed prefix run, so
		// null declines.
		if (prefixRunPlan == null || prefixPattern == null
				|| prefixPattern.hasRuntimeBoundSlot(row)) {
			return null;
		}
		// Each position's lookup reads the row; proposePrefixRun treats -1 from a lookup as an
		// open position.
		long subj = prefixPattern.s.lookup(row.slots);
		long pred = prefixPattern.p.lookup(row.slots);
		long obj = prefixPattern.o.lookup(row.slots);
		long ctx = prefixPattern.c.lookup(row.slots);
		// Adjacency access is observed only when a runtime plan records telemetry.
		NativeLmdbQuerySource.AdjacencyAccessObserver observer = row.runtimePlan == null
				? null
				: row.runtimePlan.adjacencyAccessAt(
						LmdbNativeExplain.describe(prefixPattern, row.layout));
		LmdbPrefixRunCursor cursor = row.source.prefixRuns(prefixRunPlan, subj, pred, obj, ctx, false,
				observer);
		// The source may not offer prefix runs for these positions, which also declines.
		if (cursor == null) {
			return null;
		}
		return new PrefixRunRowCursor(row, prefixPattern, cursor);
	}

	/**
	 * Opens the input without an ordered distinct plan.
	 */
	NativeUnorderedInput openUnorderedInput(RowState row) throws java.io.IOException {
		return openUnorderedInput(row, null);
	}

	/**
	 * Chooses the row input: a forced packed tree for effectful bag algebra, then direct wildcard
	 * existence or predicate batches, and otherwise the arbiter over all offered strategies.
	 */
	NativeUnorderedInput openUnorderedInput(RowState row, NativeTupleDistinctPlan distinctPlan)
			throws java.io.IOException {
		// Only a non-empty multi-join counts; an empty one is treated like any other plan.
		MultiJoinPlan multiJoin = arg instanceof MultiJoinPlan plan && plan.children.length > 0
				? (MultiJoinPlan) arg : null;
		boolean correlatedEntry = (arg.producedMask() & row.boundMask()) != 0;
		// Without ORDER BY only projected slots are retained; with it, every slot the sort layout
		// needs.
		int[] retainedSlots = orderSlots.length == 0 ? sourceSlots : sortLayout.liveToPlan;
		String forcedStrategy = forcedExecutionStrategyName();
		// Effectful bag algebra forced to packedFtree is run once, since it cannot be replayed
		// speculatively.
		if (LmdbNativeFactorAlgebra.candidate(arg)
				&& !SlotPlan.encounterOrderReplaySafe(arg)
				&& "packedFtree".equals(forcedStrategy)) {
			LmdbNativeStrategyArbiter.logDirect(originalExpr, "row/join serial dispatch", "packedFtree",
					"Effectful bag algebra is evaluated once, without speculative replay");
			try (LmdbNativeStrategyProposal<NativeUnorderedInput> proposal =
					LmdbNativePackedFtree.proposeRows(arg, row, retainedSlots, distinct, originalExpr)) {
				// Once this path is admitted a missing proposal is an internal error rather than a
				// decline.
				if (proposal == null) {
					throw new IllegalStateException("Admitted packed bag algebra has no row proposal");
				}
				return openDirectScalarFilterAttempt(row, proposal);
			}
		}
		// An existence scan whose parallel round the wildcard batch owns is dispatched directly,
		// before the arbiter.
		if (forcedStrategy == null && !correlatedEntry
				&& LmdbWildcardPredicateBatch.ownsExistenceParallelRound(arg, row)) {
			LmdbNativeStrategyProposal<NativeUnorderedInput> wildcardExists =
					proposeBatch(row, null, false);
			if (wildcardExists != null) {
				try {
					LmdbNativeStrategyArbiter.logDirect(originalExpr, "row/join dispatch",
							wildcardExists.tag, "Wildcard existence owns the parallel round");
					NativeUnorderedInput opened =
							openDirectScalarFilterAttempt(row, wildcardExists);
					if (opened != null) {
						return opened;
					}
				} finally {
					// The proposal is closed whether or not it opened an input.
					wildcardExists.close();
				}
			}
		}
		MultiJoinPlan wildcardJoin = multiJoin;
		// A one-pattern DISTINCT is represented as a one-child join for the wildcard batch.
		if (wildcardJoin == null && distinct && arg instanceof PatternPlan pattern) {
			wildcardJoin = new MultiJoinPlan(new SlotPlan[] { pattern }, new MaskedFilter[0]);
		}
		// A wildcard predicate batch that owns the parallel round is likewise dispatched directly.
		if (forcedStrategy == null && !correlatedEntry
				&& LmdbWildcardPredicateBatch.ownsParallelRound(
						wildcardJoin, row, distinct, sourceSlots, orderSlots)) {
			LmdbNativeStrategyProposal<NativeUnorderedInput> wildcard =
					proposeBatch(row, wildcardJoin, false);
			if (wildcard != null) {
				try {
					LmdbNativeStrategyArbiter.logDirect(originalExpr, "row/join dispatch",
							wildcard.tag, "Wildcard predicate owns the parallel round");
					NativeUnorderedInput opened =
							openDirectScalarFilterAttempt(row, wildcard);
					if (opened != null) {
						return opened;
					}
				} finally {
					wildcard.close();
				}
			}
		}
		// The slice limit bounds how many rows the arbiter expects to be consumed; a replay-safe
		// plan gets a probe buffer harness.
		try (LmdbNativeStrategyArbiter<NativeUnorderedInput> arbiter = LmdbNativeStrategyArbiter
				.<NativeUnorderedInput>forSlice(originalExpr, consumableRows(), row.source)
				.probeHarness(replaySafe ? new NativeProbeBufferHarness() : null)
				.sharedRow(row)
				.forcing(forcedStrategy, "row/join dispatch")) {
			offerUnorderedStrategies(row, distinctPlan, multiJoin, correlatedEntry,
					retainedSlots, arbiter);
			// The start time feeds the winner's calibration when its input closes.
			long startedNanos = System.nanoTime();
			LmdbNativeStrategySelection<NativeUnorderedInput> selection = arbiter.selectWithObservation();
			// No strategy produced an input, which is treated as a failure rather than a fallback.
			if (selection == null) {
				throw new IllegalStateException("native nested-loop fallback declined");
			}
			NativeUnorderedInput selected = selection.value();
			String winningTag = arbiter.winningTag();
			// An ordered distinct win switches the input to ordered deduplication and activates
			// the runtime plan with the distinct plan's arg.
			if ("orderedDistinct".equals(winningTag)) {
				if (distinctPlan == null) {
					throw new IllegalStateException("ordered DISTINCT won without its selected input plan");
				}
				selected.dedupMode = NativeUnorderedInput.DedupMode.ORDERED;
				LmdbNativeExplain.recordExecutionPath(originalExpr, winningTag);
				if (row.runtimePlan != null) {
					row.runtimePlan.activate(winningTag, new SlotPlan[] { distinctPlan.arg });
				}
			}
			// The current selected operator holds every borrowed observation alive until its child closes.
			selected.observeOnClose(selection);
			// The winning tag, its predicted work and the start time are kept so calibration can
			// run on close.
			selected.calibrateOnClose(winningTag, arbiter.winningPredictedWork(), startedNanos);
			return selected;
		}
	}

	/**
	 * Starts a fresh scalar filter attempt for a directly dispatched proposal and restores the
	 * previous attempt when opening yields nothing or fails.
	 */
	private static NativeUnorderedInput openDirectScalarFilterAttempt(RowState row,
			LmdbNativeStrategyProposal<NativeUnorderedInput> proposal) throws java.io.IOException {
		NativeScalarFilterAttempt previous = row.scalarFilterAttempt;
		// A direct ROUND owner has no selector before it, so its guarded generator is its own model
		// attempt. The child still owns acquisition and rejection until it closes exactly once.
		row.startScalarFilterAttempt();
		try {
			NativeUnorderedInput opened = proposal.open();
			if (opened == null) {
				row.scalarFilterAttempt = previous;
			} else {
				// On success the opened input accepts the attempt it now owns.
				opened.acceptScalarFilterAttempt();
			}
			return opened;
		} catch (java.io.IOException | RuntimeException | Error failure) {
			row.scalarFilterAttempt = previous;
			throw failure;
		}
	}

	/**
	 * Offers the factorized sort and, when code generation or the interpreter is enabled, the
	 * ordered kernel; both carry the same work and planning estimates.
	 */
	private void offerOrderedStrategies(RowState row, BindingSet base, AggContext values,
			PackedRowComparator comparator, long emitCap,
			LmdbNativeStrategyArbiter<List<BindingSet>> arbiter) throws java.io.IOException {
		LmdbNativeWork work = arg.estimateWork(row, row.boundMask());
		LmdbNativeWork planning = LmdbNativeWork.planning(arg, row, row.boundMask());
		// The tag reflects whether a finite emit cap lets the factorized path use top-K.
		String factorizedTag = emitCap == Long.MAX_VALUE
				? "orderedFactorizedSort" : "orderedFactorizedTopK";
		arbiter.offer(() -> new LmdbNativeStrategyProposal<>(
				() -> tryEvaluateOrderedFactorized(base, values, comparator, emitCap),
				work, factorizedTag, () -> {
				}).withPlanningWork(planning));
		String orderedKernelTag = LmdbNativeJaninoCodegen.enabled() ? "irKernel"
				: LmdbNativeKernelInterpreter.enabled() ? "irKernelInterpreted" : null;
		if (orderedKernelTag != null) {
			arbiter.offer(() -> new LmdbNativeStrategyProposal<>(
					() -> tryEvaluateOrderedKernel(row, values), work, orderedKernelTag, () -> {
					}).withPlanningWork(planning));
		}
	}

	/**
	 * Registers every applicable unordered strategy with the arbiter; each offer is a supplier, so
	 * proposals are built lazily and a null proposal declines.
	 */
	private void offerUnorderedStrategies(RowState row, NativeTupleDistinctPlan distinctPlan,
			MultiJoinPlan multiJoin, boolean correlatedEntry, int[] retainedSlots,
			LmdbNativeStrategyArbiter<NativeUnorderedInput> arbiter) throws java.io.IOException {
		// Prefix runs yield rows in index order, which is offered only without ORDER BY.
		if (orderSlots.length == 0) {
			arbiter.offer(() -> proposePrefixRun(row));
		}
		// Ordered distinct is offered only when the planner chose something other than a global
		// hash.
		if (distinctPlan != null && distinct && orderSlots.length == 0
				&& distinctPlan.strategy != NativeDistinctStrategy.GLOBAL_HASH) {
			arbiter.offer(() -> planProposal(() -> acceptOrderedDistinct(row, distinctPlan.arg.open(row)),
					"orderedDistinct", distinctPlan.arg, row));
		}
		// Worst-case optimal joins are offered only when the leapfrog join reports it can open for
		// the bound mask.
		if (LmdbNativeLeapfrogJoin.canOpen(arg, row.boundMask())) {
			arbiter.offer(() -> inputProposal(
					() -> acceptWcoj(row, LmdbNativeLeapfrogJoin.tryOpen(arg, row), multiJoin),
					"wcoj", LmdbNativeWork.UNKNOWN, estimatedRows(row)));
		}
		// Packed trees need a multi-join unless that strategy is forced for the whole plan.
		if (multiJoin != null) {
			arbiter.offer(() -> LmdbNativePackedFtree.proposeRows(
					multiJoin, row, retainedSlots, distinct, originalExpr));
		} else if ("packedFtree".equals(forcedExecutionStrategyName())) {
			arbiter.offer(() -> LmdbNativePackedFtree.proposeRows(
					arg, row, retainedSlots, distinct, originalExpr));
		}
		arbiter.offer(() -> proposeFactorized(row, multiJoin, correlatedEntry, retainedSlots));
		arbiter.offer(() -> proposeBatch(row, multiJoin, correlatedEntry));
		arbiter.offer(() -> wrapCursorProposal(row,
				LmdbNativeParallelPipelines.propose(this, row), this::acceptParallel));
		// Kernel row proposals come in parallel and serial forms, each offered with both values of
		// the final flag.
		arbiter.offer(() -> wrapCursorProposal(row,
				LmdbNativeKernelExecution.proposeParallelRows(arg, row, originalExpr, false),
				this::acceptKernel));
		arbiter.offer(() -> wrapCursorProposal(row,
				LmdbNativeKernelExecution.proposeParallelRows(arg, row, originalExpr, true),
				this::acceptKernel));
		arbiter.offer(() -> wrapCursorProposal(row,
				LmdbNativeKernelExecution.proposeRows(arg, row, originalExpr, false),
				this::acceptKernel));
		arbiter.offer(() -> wrapCursorProposal(row,
				LmdbNativeKernelExecution.proposeRows(arg, row, originalExpr, true),
				this::acceptKernel));
		// Distinct kernels handle deduplication themselves and are offered only without ORDER BY.
		if (distinct && orderSlots.length == 0) {
			arbiter.offer(() -> wrapCursorProposal(row,
					LmdbNativeKernelExecution.proposeParallelDistinctRows(arg, row,
					originalExpr, sourceSlots, false), this::acceptDistinctKernel));
			arbiter.offer(() -> wrapCursorProposal(row,
					LmdbNativeKernelExecution.proposeParallelDistinctRows(arg, row,
					originalExpr, sourceSlots, true), this::acceptDistinctKernel));
			arbiter.offer(() -> wrapCursorProposal(row,
					LmdbNativeKernelExecution.proposeDistinctRows(arg, row, originalExpr,
					sourceSlots, false), this::acceptDistinctKernel));
			arbiter.offer(() -> wrapCursorProposal(row,
					LmdbNativeKernelExecution.proposeDistinctRows(arg, row, originalExpr,
					sourceSlots, true), this::acceptDistinctKernel));
		}
		arbiter.offer(() -> !LmdbNativeAdaptiveFilterPlacement.canAttempt(this, row)
				? null : planProposal(() -> acceptAdaptive(
				row, LmdbNativeAdaptiveFilterPlacement.tryOpen(this, row), multiJoin),
				"adaptiveFilterPlacement", arg, row));
		// The nested loop is offered unconditionally as the general strategy.
		arbiter.offer(() -> planProposal(
				() -> acceptNested(row, arg.open(row), multiJoin), "nestedLoop", arg, row));
		// The hashed term-domain strategy requires a carrier in the plan and replay safety.
		if (NativeExpressionDomainPolicy.hasCarrier(arg)
				&& SlotPlan.encounterOrderReplaySafe(arg)) {
			arbiter.offer(() -> inputProposal(
					() -> acceptNested(row, NativeExpressionDomainPolicy.openHashed(arg, row), multiJoin),
					"rowTermDomainHash(evaluations=unknown,keyConstruction=unknown,"
							+ "payloadRetention=unknown,diskIO=unknown)",
					LmdbNativeWork.UNKNOWN, estimatedRows(row)));
		}
	}

	@Override
	public void explainStrategies() {
		// Uses the bindings of the current explanation context.
		explainStrategies(QueryExplanationContext.bindings());
	}

	/**
	 * Previews the same dispatch decisions evaluation would make, in the same order, without
	 * producing rows: variant handling, early empties, ordered specialists, the general sort
	 * fallback and the unordered arbiter.
	 */
	private void explainStrategies(BindingSet bindings) {
		if (hasOptionalOnlyBinding(bindings)) {
			NativeEntryBindingVariant variant = NativeEntryBindingVariant.tryCreate(source, layout, bindings,
					optionalOnlyNames);
			if (variant == null) {
				LmdbNativeStrategyPreview.direct("optional entry binding dispatch",
						"genericFallback",
						"An optional-only binding cannot be represented in the native ID space",
						null);
			} else {
				// The variant explains itself with its filtered base, mirroring evaluate.
				withEntryBindingVariant(variant).explainStrategies(variant.filteredBase);
			}
			return;
		}
		RowState row = new RowState(source, layout, bindings, originalExpr);
		if (limit == 0) {
			LmdbNativeStrategyPreview.empty("row/join dispatch",
					"LIMIT 0 requires no execution strategy");
			return;
		}
		if (!LmdbNativeAggregateCompiler.initializeRow(row, row.base, source, layout)) {
			LmdbNativeStrategyPreview.empty("row/join dispatch",
					"Incoming bindings have no matching stored values");
			return;
		}
		if (constantFalseFor(bindings)) {
			LmdbNativeStrategyPreview.empty("row/join dispatch",
					"A filter requires an entry binding that is absent");
			return;
		}
		// The ordered preview uses the same conditions as evaluateAllInitialized, with no value
		// context or comparator.
		if (orderSlots.length != 0 && !distinct && !NativeGroupIteration.containsComputedValueCopy(arg)) {
			try (LmdbNativeStrategyArbiter<List<BindingSet>> ordered =
					LmdbNativeStrategyArbiter.<List<BindingSet>>forExpr(originalExpr, row.source).probeHarness(
					replaySafe ? LmdbNativeProbeHarness.blocking() : null).forcingWhereApplicable(
					forcedExecutionStrategyName(), "ORDER BY dispatch")) {
				offerOrderedStrategies(row, row.base, null, null,
						NativeSliceMath.limitPlusOffset(limit, Math.max(0, offset)), ordered);
				ordered.preview("ORDER BY dispatch");
			} catch (java.io.IOException e) {
				throw new QueryEvaluationException(e);
			}
		}
		if (orderSlots.length != 0) {
			long emitCap = NativeSliceMath.limitPlusOffset(limit, Math.max(0, offset));
			// Same top-K rule as evaluateAllInitialized, so the preview names the path evaluation
			// would take.
			boolean topK = safeTopKCapacity(emitCap, sortLayout.liveToPlan.length) && topKDistinctSafe();
			LmdbNativeStrategyPreview.direct("ORDER BY general fallback",
					topK ? "orderedTopK" : "orderedFullSort",
					topK ? "Reached if ordered specialists cannot bind; bounded top-K capacity and DISTINCT ordering are safe"
							: "Reached if ordered specialists cannot bind; the complete input must be sorted",
					null);
		}
		MultiJoinPlan multiJoin = arg instanceof MultiJoinPlan join && join.children.length > 0
				? join : null;
		try (LmdbNativeStrategyArbiter<NativeUnorderedInput> arbiter =
				LmdbNativeStrategyArbiter.<NativeUnorderedInput>forSlice(originalExpr, consumableRows(), source)
				.probeHarness(replaySafe ? new NativeProbeBufferHarness() : null)
				.forcing(forcedExecutionStrategyName(), "row/join dispatch")) {
			NativeTupleDistinctPlan distinctPlan = distinct
					? LmdbNativeOrderPlanner.tuple(arg, sourceSlots, row) : null;
			offerUnorderedStrategies(row, distinctPlan, multiJoin,
					(arg.producedMask() & row.boundMask()) != 0,
					orderSlots.length == 0 ? sourceSlots : sortLayout.liveToPlan, arbiter);
			String directTag = null;
			String directReason = null;
			// Repeats the direct wildcard dispatch conditions of openUnorderedInput to report a
			// tag that bypasses the arbiter.
			if (forcedExecutionStrategyName() == null && (arg.producedMask() & row.boundMask()) == 0) {
				MultiJoinPlan wildcardJoin = multiJoin;
				if (wildcardJoin == null && distinct && arg instanceof PatternPlan pattern) {
					wildcardJoin = new MultiJoinPlan(new SlotPlan[] { pattern }, new MaskedFilter[0]);
				}
				boolean existence = LmdbWildcardPredicateBatch.ownsExistenceParallelRound(arg, row);
				if (existence || LmdbWildcardPredicateBatch.ownsParallelRound(
						wildcardJoin, row, distinct, sourceSlots, orderSlots)) {
					try (LmdbNativeStrategyProposal<NativeUnorderedInput> proposal =
							proposeBatch(row, existence ? null : wildcardJoin, false)) {
						if (proposal != null) {
							directTag = proposal.tag;
							directReason = "Wildcard predicate owns the parallel round";
						}
					}
				}
			}
			arbiter.preview(orderSlots.length == 0 ? "row/join dispatch"
					: "row/join dispatch (ORDER BY fallback input)", directTag, directReason);
		} catch (java.io.IOException e) {
			throw new QueryEvaluationException(e);
		}
		LmdbNativeStrategyPreview.inspect(arg);
	}

	/**
	 * Proposes factorized rows for a multi-join, recording a decline reason for each refusal; a
	 * correlated entry is accepted only when the planned split includes a counting branch.
	 */
	private LmdbNativeStrategyProposal<NativeUnorderedInput> proposeFactorized(RowState row,
			MultiJoinPlan multiJoin, boolean correlatedEntry, int[] retainedSlots) {
		if (multiJoin == null) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "factorizedRows", "not-multi-join");
			return null;
		}
		MultiJoinPlan.OrderedPlan derived = LmdbNativeFactorizedRows.selectFactorizedOrder(
				multiJoin, row.boundMask(), 0, 0);
		boolean countingBranch = LmdbNativeFactorizedRows.plansCountingBranch(
				multiJoin, derived, row.boundMask(), retainedSlots);
		if (correlatedEntry && !countingBranch) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "factorizedRows", "correlated-enum-only");
			return null;
		}
		LmdbNativeAttemptMetrics metrics = LmdbNativeAttemptMetrics.root(originalExpr);
		LmdbNativeFactorizedRows factorized = LmdbNativeFactorizedRows.tryCreate(
				multiJoin, derived, row, row.boundMask(), retainedSlots, distinct, 0, metrics);
		if (factorized == null) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "factorizedRows",
					"No factorized split preserves the retained variables and join filters");
			return null;
		}
		// The factorized cost becomes the proposal's work estimate, falling back to unknown for
		// invalid values.
		double cost = factorized.proposalCost(row);
		return inputProposal(() -> acceptFactorized(row, factorized, metrics),
				"factorizedRows", workEstimate(cost), estimatedRows(row));
	}

	/**
	 * Proposes a batch input: a wildcard predicate batch when one applies, else the multi-join's
	 * own batch, else a direct batch over arg when there is no multi-join.
	 */
	private LmdbNativeStrategyProposal<NativeUnorderedInput> proposeBatch(RowState row,
			MultiJoinPlan multiJoin, boolean correlatedEntry) throws java.io.IOException {
		if (correlatedEntry) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "batch", "correlated-entry");
			return null;
		}
		if (!NativeBatch.enabled()) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "batch", "disabled");
			return null;
		}
		// Batches hold more than one row only when the plan is replay-safe.
		int capacity = replaySafe ? NativeBatch.configuredRows() : 1;
		MultiJoinPlan batchJoin = multiJoin;
		if (batchJoin == null && distinct && arg instanceof PatternPlan pattern) {
			batchJoin = new MultiJoinPlan(new SlotPlan[] { pattern }, new MaskedFilter[0]);
		}
		LmdbNativeStrategyProposal<BatchCursor> proposal = batchJoin == null ? null
				: LmdbWildcardPredicateBatch.propose(batchJoin, row, capacity,
				distinct, sourceSlots, orderSlots);
		if (proposal == null && multiJoin == null) {
			return planProposal(() -> openDirectBatch(row, capacity), "batch", arg, row);
		}
		if (proposal == null) {
			proposal = multiJoin.proposeBatch(row, capacity);
		}
		if (proposal == null) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "batch", "cursor-unavailable");
			return null;
		}
		LmdbNativeStrategyProposal<BatchCursor> selectedProposal = proposal;
		String strategy = selectedProposal.tag;
		// The inner proposal is closed after opening, and also when the wrapper is closed
		// unopened.
		return new LmdbNativeStrategyProposal<>(() -> {
			try {
				return acceptBatch(row, selectedProposal.open(), capacity, strategy);
			} finally {
				selectedProposal.close();
			}
		}, selectedProposal.work, selectedProposal.startupWork, selectedProposal.estRows,
				selectedProposal.tag, selectedProposal::close)
				.withOptionalPlanningWork(selectedProposal.planningWork());
	}

	/**
	 * Opens arg's own batch cursor and records a decline when no cursor is available.
	 */
	private NativeUnorderedInput openDirectBatch(RowState row, int capacity)
			throws java.io.IOException {
		NativeUnorderedInput input = acceptBatch(
				row, arg.openBatch(row, capacity), capacity, "batch");
		if (input == null) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "batch", "cursor-unavailable");
		}
		return input;
	}

	/**
	 * Accepts a worst-case optimal join cursor, activating the runtime plan and recording the
	 * path; null declines.
	 */
	private NativeUnorderedInput acceptWcoj(RowState row, RowCursor cursor, MultiJoinPlan multiJoin) {
		if (cursor == null) {
			return null;
		}
		activateOrder(row, "wcoj", multiJoin);
		LmdbNativeExplain.recordExecutionPath(originalExpr, "wcoj");
		return NativeUnorderedInput.rows(row, cursor);
	}

	/**
	 * Activates the derived order, opens the factorized cursor, and defers the engagement
	 * description to the metrics when paths are recorded.
	 */
	private NativeUnorderedInput acceptFactorized(RowState row,
			LmdbNativeFactorizedRows factorized, LmdbNativeAttemptMetrics metrics)
			throws java.io.IOException {
		if (row.runtimePlan != null) {
			row.runtimePlan.activate("factorizedRows", factorized.derived.order);
		}
		RowCursor cursor = factorized.open(row);
		if (LmdbNativeExplain.recordsExecutionPaths(originalExpr)) {
			metrics.deferStrategy(originalExpr, factorized.describeEngagement());
		}
		return NativeUnorderedInput.factorized(row, cursor, factorized, metrics);
	}

	/**
	 * Wraps a kernel cursor, recording its route or irKernel when it names none; null declines.
	 */
	private NativeUnorderedInput acceptKernel(RowState row, RowCursor cursor) {
		if (cursor == null) {
			return null;
		}
		String route = LmdbNativeKernelExecution.openedRowRoute(cursor);
		LmdbNativeExplain.recordExecutionPath(originalExpr, route == null ? "irKernel" : route);
		return NativeUnorderedInput.rows(row, cursor);
	}

	/**
	 * Marks the input as already deduplicated, because the distinct kernel removed duplicates.
	 */
	private NativeUnorderedInput acceptDistinctKernel(RowState row, RowCursor cursor) {
		if (cursor == null) {
			return null;
		}
		String route = LmdbNativeKernelExecution.openedRowRoute(cursor);
		LmdbNativeExplain.recordExecutionPath(originalExpr, route == null
				? LmdbNativeJaninoCodegen.enabled() ? "irKernelDistinct" : "irKernelDistinctInterpreted"
				: route);
		NativeUnorderedInput input = NativeUnorderedInput.rows(row, cursor);
		input.dedupMode = NativeUnorderedInput.DedupMode.HANDLED;
		return input;
	}

	/**
	 * Declines a prefix run when a parallel wildcard predicate round would own the scan: predicate
	 * is a variable slot, subject and object are open, and the estimate reaches the parallel
	 * minimum.
	 */
	private LmdbNativeStrategyProposal<NativeUnorderedInput> proposePrefixRun(RowState row) {
		if (prefixRunPlan != null && prefixPattern != null && !prefixPattern.hasRuntimeBoundSlot(row)) {
			if (LmdbNativeParallelPipelines.enabled()
					&& LmdbNativeParallelPipelines.configuredThreads() > 0
					&& prefixPattern.p.hasSlot() && !prefixPattern.p.isConstant()
					&& prefixPattern.s.lookup(row.slots) == -1L
					&& prefixPattern.o.lookup(row.slots) == -1L
					&& prefixPattern.estimate(row) >= LmdbNativeParallelPipelines.minimumWorkEstimate()) {
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "prefixRun",
						"wildcard-predicate-round-owner");
				return null;
			}
			return inputProposal(() -> acceptPrefixRun(row, openPrefixRunCursor(row)),
					"prefixRun", LmdbNativeWork.UNKNOWN, estimatedRows(row));
		}
		LmdbNativeAttemptMetrics.recordDecline(originalExpr, "prefixRun",
				prefixRunPlan != null && prefixPattern != null
						? "The leading pattern has incoming bound slots"
						: "No prefix-run plan over a leading pattern");
		return null;
	}

	/**
	 * A prefix-run input is marked as deduplication handled.
	 */
	private NativeUnorderedInput acceptPrefixRun(RowState row, RowCursor cursor) {
		if (cursor == null) {
			return null;
		}
		LmdbNativeExplain.recordExecutionPath(originalExpr, "prefixRun");
		NativeUnorderedInput input = NativeUnorderedInput.rows(row, cursor);
		input.dedupMode = NativeUnorderedInput.DedupMode.HANDLED;
		return input;
	}

	/**
	 * Deduplication of the ordered distinct cursor is done in order by the input.
	 */
	private NativeUnorderedInput acceptOrderedDistinct(RowState row, RowCursor cursor) {
		NativeUnorderedInput input = NativeUnorderedInput.rows(row, cursor);
		input.dedupMode = NativeUnorderedInput.DedupMode.ORDERED;
		return input;
	}

	/**
	 * Accepts the adaptive filter placement cursor; null declines.
	 */
	private NativeUnorderedInput acceptAdaptive(RowState row, RowCursor cursor,
			MultiJoinPlan multiJoin) {
		if (cursor == null) {
			return null;
		}
		activateOrder(row, "adaptiveFilterPlacement", multiJoin);
		LmdbNativeExplain.recordExecutionPath(originalExpr, "adaptiveFilterPlacement");
		return NativeUnorderedInput.rows(row, cursor);
	}

	/**
	 * Records the nested-loop path before activating the runtime order.
	 */
	private NativeUnorderedInput acceptNested(RowState row, RowCursor cursor,
			MultiJoinPlan multiJoin) {
		LmdbNativeExplain.recordExecutionPath(originalExpr, "nestedLoop");
		activateOrder(row, "nestedLoop", multiJoin);
		return NativeUnorderedInput.rows(row, cursor);
	}

	/**
	 * Adapts a cursor proposal to an input proposal with the same estimates; opening passes the
	 * cursor to the accepter and always closes the underlying proposal.
	 */
	private LmdbNativeStrategyProposal<NativeUnorderedInput> wrapCursorProposal(RowState row,
			LmdbNativeStrategyProposal<RowCursor> proposal,
			java.util.function.BiFunction<RowState, RowCursor, NativeUnorderedInput> accepter) {
		if (proposal == null) {
			return null;
		}
		return new LmdbNativeStrategyProposal<>(() -> {
			try {
				return accepter.apply(row, proposal.open());
			} finally {
				proposal.close();
			}
		}, proposal.work, proposal.startupWork, proposal.estRows, proposal.tag, proposal::close)
				.withOptionalPlanningWork(proposal.planningWork());
	}

	/**
	 * Builds a proposal with zero startup work and a no-op close action.
	 */
	private static LmdbNativeStrategyProposal<NativeUnorderedInput> inputProposal(
			LmdbNativeStrategyProposal.Opener<NativeUnorderedInput> opener,
			String tag, LmdbNativeWork work, double estimatedRows) {
		return new LmdbNativeStrategyProposal<>(opener, work, LmdbNativeWork.ZERO,
				estimatedRows, tag, () -> {
				});
	}

	/**
	 * Derives work, output rows and planning work from the given plan under the row's current
	 * bound mask.
	 */
	private static LmdbNativeStrategyProposal<NativeUnorderedInput> planProposal(
			LmdbNativeStrategyProposal.Opener<NativeUnorderedInput> opener,
			String tag, SlotPlan plan, RowState row) {
		long boundMask = row.boundMask();
		return inputProposal(opener, tag, plan.estimateWork(row, boundMask),
				LmdbNativeWork.rowsOut(plan, row, boundMask))
				.withPlanningWork(LmdbNativeWork.planning(plan, row, boundMask));
	}

	/**
	 * A negative, NaN or infinite estimate becomes unknown work: -1.0 is unknown, 250.0 is exact.
	 */
	private static LmdbNativeWork workEstimate(double estimate) {
		return estimate < 0.0 || !Double.isFinite(estimate)
				? LmdbNativeWork.UNKNOWN : LmdbNativeWork.exact(estimate);
	}

	private double estimatedRows(RowState row) {
		return LmdbNativeWork.rowsOut(arg, row, row.boundMask());
	}

	/**
	 * Does nothing without a runtime plan; otherwise activates the strategy with arg alone or the
	 * multi-join's derived order.
	 */
	private void activateOrder(RowState row, String strategy, MultiJoinPlan multiJoin) {
		if (row.runtimePlan != null) {
			SlotPlan[] order = multiJoin == null
					? new SlotPlan[] { arg } : multiJoin.derivedPlan(row).order;
			row.runtimePlan.activate(runtimeStrategy(strategy), order);
		}
	}

	/**
	 * Prefixes the entry path when present, giving labels such as "bareBulk | nestedLoop".
	 */
	private String runtimeStrategy(String selectedStrategy) {
		return entryPath == null ? selectedStrategy : entryPath + " | " + selectedStrategy;
	}

	/**
	 * Returns -1 when ORDER BY must see every row or there is no limit; otherwise the rows
	 * consumed, 15 for LIMIT 10 OFFSET 5.
	 */
	private double consumableRows() {
		if (orderSlots.length != 0 || limit < 0) {
			return -1.0;
		}
		return NativeSliceMath.limitPlusOffset(limit, offset);
	}

	/**
	 * Accepts a batch cursor, turning a DISTINCT wildcard batch that does not deduplicate into a
	 * row cursor and marking batches that do as handled.
	 */
	private NativeUnorderedInput acceptBatch(RowState row, BatchCursor candidate,
			int capacity, String strategy) {
		if (candidate == null) {
			return null;
		}
		NativeBatch.ROOT_ITERATIONS.incrementAndGet();
		LmdbNativeExplain.recordExecutionPath(originalExpr, strategy);
		activateOrder(row, strategy, arg instanceof MultiJoinPlan
				? (MultiJoinPlan) arg : null);
		if (distinct && (LmdbWildcardPredicateBatch.isWildcardBatch(candidate)
				|| "wildcardPredicateBatch".equals(strategy)
				|| "wildcardPredicateReduced".equals(strategy))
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

	/**
	 * Accepts a parallel cursor and labels it by its own strategy when it is a parallel row
	 * cursor.
	 */
	private NativeUnorderedInput acceptParallel(RowState row, RowCursor candidate) {
		if (candidate == null) {
			return null;
		}
		// A parallel row cursor names its own strategy; any other cursor keeps the parallelPipelines name.
		String strategyLabel = candidate instanceof LmdbNativeParallelPipelines.ParallelRowCursor parallel
				? parallel.strategyLabel()
				: "parallelPipelines";
		if (LmdbNativeExplain.recordsExecutionPaths(originalExpr)) {
			LmdbNativeExplain.recordExecutionPath(originalExpr, strategyLabel);
		}
		activateOrder(row, strategyLabel, arg instanceof MultiJoinPlan ? (MultiJoinPlan) arg : null);
		return NativeUnorderedInput.rows(row, candidate);
	}

	/** Projects materialized slot values through the compiler output names. */
	BindingSet project(long[] slots, AggContext values) {
		// Uses the cached projection for plan-slot rows.
		return project(slots, values, projectionLayout);
	}

	/**
	 * Picks a cached layout by array identity, so only the exact sourceSlots or
	 * sortLayout.sourceSlots arrays reuse a layout; any other array builds a new one per call.
	 */
	BindingSet project(long[] slots, AggContext values, int[] projectionSlots) {
		NativeProjectedBindingSet.ProjectionLayout activeProjection =
				projectionSlots == sourceSlots ? projectionLayout :
				projectionSlots == sortLayout.sourceSlots ? sortProjectionLayout :
				NativeProjectedBindingSet.ProjectionLayout.create(
						targetNames, projectionSlots, layout.positionMasks(sourceSlots));
		return project(slots, values, activeProjection);
	}

	private BindingSet project(long[] slots, AggContext values,
			NativeProjectedBindingSet.ProjectionLayout activeProjection) {
		// A lazy projected view is used only when enabled, a source exists, and no projected ID
		// depends on the evaluation's execution context.
		if (NativeProjectedBindingSet.enabled() && values.source != null
				&& !containsEvaluationScopedId(values.source, slots, activeProjection.sourceSlots)) {
			return new NativeProjectedBindingSet(values.source, activeProjection, slots);
		}
		long[] projectedIds = new long[activeProjection.names.length];
		activeProjection.copyIds(slots, projectedIds);
		QueryBindingSet result = new QueryBindingSet(activeProjection.names.length);
		for (int i = 0; i < activeProjection.names.length; i++) {
			long id = projectedIds[i];
			// Unbound IDs are skipped, so the eager result omits those names rather than binding
			// them to null.
			if (NativeProjectedBindingSet.isBound(id)) {
				result.addBinding(activeProjection.names[i],
						values.value(id, activeProjection.positionMasks[i]));
			}
		}
		return result;
	}

	/**
	 * Builds one emitted row: a snapshot view of the slots when {@link #snapshotRows} is set, otherwise the
	 * projection merged with foreign base bindings.
	 */
	BindingSet emit(long[] slots, AggContext values, BindingSet base) {
		if (snapshotRows) {
			// The slots are copied because the caller reuses its slot array for the next row.
			RowBindingSetView view = new RowBindingSetView(values.source, layout, base,
					Arrays.copyOf(slots, slots.length), true);
			// A view holding context-scoped IDs is materialized so it stays readable after that
			// context closes.
			if (containsEvaluationScopedId(values.source, slots, null)) {
				return materialize(view);
			}
			return view;
		}
		return withForeignBase(project(slots, values), base);
	}

	private boolean carriesForeignBase(BindingSet base) {
		// Root-scoped steps never merge caller bindings, and an empty or null base has nothing to
		// add.
		return !rootEvaluationScoped && base != null && !base.isEmpty();
	}

	/**
	 * Adds caller bindings that the projected row does not carry. A caller binding wins only when the native row did
	 * not also project the same name.
	 */
	BindingSet withForeignBase(BindingSet projected, BindingSet base) {
		if (!carriesForeignBase(base)) {
			return projected;
		}
		// Merging is skipped when every caller name is already projected.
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
		// Base bindings go in first and projected ones are set after, so a projected value
		// replaces a caller value of the same name.
		QueryBindingSet merged = new QueryBindingSet(base.size() + projected.size());
		merged.addAll(base);
		for (Binding binding : projected) {
			merged.setBinding(binding);
		}
		return merged;
	}

	List<BindingSet> withForeignBase(List<BindingSet> rows, BindingSet base) {
		// Returns the same list when there is nothing to merge or no rows.
		if (!carriesForeignBase(base) || rows.isEmpty()) {
			return rows;
		}
		List<BindingSet> merged = new ArrayList<>(rows.size());
		for (BindingSet row : rows) {
			merged.add(withForeignBase(row, base));
		}
		return merged;
	}

	/**
	 * Detects IDs that only the evaluation's execution context can decode, checking all slots or only the projected
	 * ones.
	 */
	static boolean containsEvaluationScopedId(NativeLmdbQuerySource source, long[] slots,
			int[] projectionSlots) {
		if (!(source instanceof SyntheticValueSource)) {
			return false;
		}
		NativeExecutionContext context = ((SyntheticValueSource) source).executionContext();
		// No interned IDs means nothing in the row can be scoped to the context.
		if (context == null || context.internedCount() == 0) {
			return false;
		}
		// A null projection checks every slot, as used for snapshot rows.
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

	/** Copies every name/value from a borrowed row into an independent binding set. */
	static BindingSet materialize(BindingSet view) {
		QueryBindingSet result = new QueryBindingSet(view.size());
		for (Binding binding : view) {
			result.addBinding(binding.getName(), binding.getValue());
		}
		return result;
	}

	/** Applies LIMIT/OFFSET to fully materialized rows before emitting the resulting slice. */
	List<BindingSet> slice(ArrayList<BindingSet> results) {
		// No positive offset and no limit means the list is returned unchanged.
		if (offset <= 0 && limit < 0) {
			return results;
		}
		int from = NativeSliceMath.fromIndex(Math.max(0, offset), results.size());
		// Returns a subList view of results; with OFFSET 5 the rows at indexes 0 to 4 are not
		// included.
		return results.subList(from, NativeSliceMath.toIndex(from, results.size(), limit));
	}
}
