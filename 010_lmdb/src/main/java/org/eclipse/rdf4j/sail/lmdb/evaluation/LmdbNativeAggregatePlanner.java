/*
 * Compiles algebra subtrees into native LMDB evaluation steps: aggregate roots (GROUP with HAVING,
 * BIND and ORDER layers), projected row roots with slice, order and distinct, and bare fragments
 * used for roots and EXISTS. Every entry point returns null when it cannot host the shape
 * natively, and the caller then evaluates it some other way. compileGroup, compileRowRoot and
 * compileBareRoot follow one sequence: pin the value-position masks, settle the optional-only
 * names, compile the body through compileTupleRoot and compileTuple into a SlotPlan tree, check
 * the 60-slot budget, freeze the layout and wrap the plan in a step. compileTuple dispatches on
 * node type and recurses, widening requiredAggregateNames and the lateral frame inputs around each
 * child and restoring them in finally blocks. Narrow query shapes are also matched against
 * specialized index-driven plans, such as histograms, prefix runs, an existence intersection and a
 * type matrix, which the group step can choose from.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.IsBNode;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsTriple;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.TripleRef;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.TupleFunctionCall;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunction;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunctionRegistry;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.BindingSetQueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.LateralQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.MinusQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.ScopedLeftJoinIterator;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;

/**
 * Adds the root entry points on top of the inherited filter compiler. Most of the state read and
 * written here is inherited and accumulates during one compile: layout, slotNames, slots,
 * requiredAggregateNames, pendingValueGuards, pendingAggregateExpressions, planValueCatalog and
 * requiresExecutionContext.
 */
@Experimental
final class LmdbNativeAggregatePlanner extends LmdbNativeAggregateFilterCompiler {
	/**
	 * Counter that gives each compiled general path its own private endpoint names. The first path
	 * gets #pathStart0 and #pathEnd0, the second #pathStart1 and #pathEnd1, so two paths in one
	 * plan never share step slots.
	 */
	private int nextGeneralPathScope;
	/**
	 * Input names visible to the Lateral right sides currently being compiled. compileLateral
	 * widens this set for its right arm and restores the previous set in a finally block, so it
	 * only holds names while that compile is nested.
	 */
	private Set<String> lateralFrameInputNames = Set.of();
	/**
	 * Frame inputs handed down from an enclosing compile. They seed the possible inputs of the
	 * lexical binding analysis, become part of a subquery body's frame inputs, and are copied into
	 * the lazy full-value recompile.
	 */
	Set<String> inheritedFrameInputNames = Set.of();
	/**
	 * Lateral inputs inherited from an enclosing frame. compileNativeSubquery removes them from
	 * the plain maybe-bound inputs and then adds back only those the subquery can see, through
	 * lateralSubqueryFrameInputNames.
	 */
	Set<String> inheritedLateralFrameInputNames = Set.of();
	/**
	 * Binding analysis of the root currently being compiled. compileTupleRoot sets it and restores
	 * the previous value afterwards. While it is null, compileNativeSubquery adds no maybe-bound
	 * names as frame inputs.
	 */
	private QueryAlgebraBindingAnalysis lexicalBindingAnalysis;

	LmdbNativeAggregatePlanner(QueryEvaluationContext context, LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source) {
		super(context, strategy, source);
	}

	/**
	 * Compiles a HAVING filter whose argument is a Group; the cast assumes that shape. A condition
	 * that cannot see every binding is applied on top of a plain group step as a projected filter.
	 * Any other condition is passed into compileGroup so the specialized plans can use it, for
	 * example as a minimum run count. The descriptor decides whether the condition is precompiled
	 * once as a predicate or decided on each evaluation by the native group step.
	 */
	QueryEvaluationStep compile(Filter filter) {
		if (!FilterBindingScope.allowsAllConditionBindings(filter)) {
			GenericSubplanDescriptor descriptor = GenericSubplanDescriptor.create(filter.getCondition(), strategy);
			// The OR keeps the flag set once any part of the plan has needed an execution context;
			// it is never cleared here.
			requiresExecutionContext |= !descriptor.shareableAcrossEvaluations();
			// The group is compiled without a HAVING condition, and the filter argument is used as
			// the original expression, because the condition is applied afterwards in its
			// projected scope.
			QueryEvaluationStep group = compileGroup((Group) filter.getArg(), null, filter.getArg());
			return group == null ? null : projectedFilterStep(group, filter);
		}
		GenericSubplanDescriptor descriptor = GenericSubplanDescriptor.create(filter.getCondition(), strategy);
		boolean evaluationScopedHaving = !descriptor.shareableAcrossEvaluations();
		if (evaluationScopedHaving) {
			requiresExecutionContext = true;
		}
		// Here the filter itself is the original expression, so plans built for the group account
		// for the HAVING layer above it.
		QueryEvaluationStep groupStep = compileGroup((Group) filter.getArg(), filter.getCondition(), filter);
		if (groupStep == null) {
			return null;
		}
		if (evaluationScopedHaving) {
			// a HAVING condition that cannot be shared across evaluations is decided per evaluation
			if (!(groupStep instanceof NativeGroupStep nativeGroupStep)) {
				return null;
			}
			return new NativeHavingStep(groupStep,
					bindings -> nativeGroupStep.evaluateWithScopedHaving(bindings, descriptor));
		}
		// The condition is precompiled once at plan time. FilteringIteration then drops each
		// aggregated row for which the predicate is false.
		java.util.function.Predicate<BindingSet> predicate = strategy.precompile(filter.getCondition(), context)
				.asPredicate();
		return new NativeHavingStep(groupStep,
				bindings -> new FilteringIteration(groupStep.evaluate(bindings), predicate));
	}

	/**
	 * A bare GROUP has no HAVING, and the group node serves as its own original expression.
	 */
	QueryEvaluationStep compile(Group group) {
		return compileGroup(group, null, group);
	}

	/**
	 * Expects an optional QueryRoot over a Projection whose argument is an aggregate stack; any
	 * other root shape yields null. The result projection is applied to the step of the compiled
	 * stack.
	 */
	QueryEvaluationStep compileAggregateRoot(TupleExpr expr) {
		TupleExpr node = expr;
		if (node instanceof QueryRoot) {
			node = ((QueryRoot) node).getArg();
		}
		if (node instanceof Projection projection) {
			AggregateRootStack aggregate = compileAggregateRootStack(projection.getArg());
			return aggregate == null ? null
					: new NativeBindingSetProjectionStep(aggregate.step, projection);
		}
		return null;
	}

	/**
	 * Native counterpart of the generic aggregate stack: group, HAVING, BIND and ORDER BY layers, with the
	 * {@link Group} carried upward for the result projection.
	 */
	private AggregateRootStack compileAggregateRootStack(TupleExpr node) {
		// The recursion bottoms out at the Group, and each enclosing layer compiles its argument
		// first and then wraps that step. For example, Projection(Order(Extension(Filter(Group))))
		// becomes group step, then HAVING, then BIND, then ORDER, with the same Group carried
		// upward at every level.
		if (node instanceof Group group) {
			QueryEvaluationStep step = compile(group);
			return step == null ? null : new AggregateRootStack(step, group);
		}
		if (node instanceof org.eclipse.rdf4j.query.algebra.Extension ext) {
			AggregateRootStack arg = compileAggregateRootStack(ext.getArg());
			if (arg == null) {
				return null;
			}
			// The extension step may decline; a null at any level makes the whole stack null, so
			// no partial native stack is returned.
			QueryEvaluationStep step = NativeBindingSetExtensionStep.tryCreate(arg.step, ext, arg.group, strategy, context);
			return step == null ? null : new AggregateRootStack(step, arg.group);
		}
		// A filter directly over the Group is a HAVING and goes through compile(Filter). A filter
		// higher up runs over rows that are already aggregated and is handled in one of three ways
		// below.
		if (node instanceof Filter filter) {
			GenericSubplanDescriptor descriptor = GenericSubplanDescriptor.create(filter.getCondition(), strategy);
			requiresExecutionContext |= !descriptor.shareableAcrossEvaluations();
			// Returned with the filter's own Group so the projection above still sees the
			// aggregate definitions.
			if (filter.getArg() instanceof Group) {
				QueryEvaluationStep step = compile(filter);
				return step == null ? null : new AggregateRootStack(step, (Group) filter.getArg());
			}
			// a filter over the already-aggregated rows
			AggregateRootStack arg = compileAggregateRootStack(filter.getArg());
			if (arg == null) {
				return null;
			}
			// The projected-scope case comes first, because such a condition must not read
			// bindings outside its scope.
			if (!FilterBindingScope.allowsAllConditionBindings(filter)) {
				return new AggregateRootStack(projectedFilterStep(arg.step, filter), arg.group);
			}
			if (!descriptor.shareableAcrossEvaluations()) {
				// evaluation-scoped condition: decided per call, never cached
				requiresExecutionContext = true;
				// The pinned expression is compiled to a semantic evaluator that runs on each
				// call, so nothing derived from one evaluation is reused by the next.
				NativeBindingSetValueEvaluator evaluator = compileSemanticValue(strategy,
						(ValueExpr) descriptor.pinnedExpr(), context);
				QueryEvaluationStep step = new NativeHavingStep(arg.step,
						bindings -> new FilteringIteration(arg.step.evaluate(bindings), evaluator));
				return new AggregateRootStack(step, arg.group);
			}
			// A shareable condition is precompiled once, the same way as the HAVING predicate in
			// compile(Filter).
			java.util.function.Predicate<BindingSet> predicate = strategy
					.precompile(filter.getCondition(), context)
					.asPredicate();
			QueryEvaluationStep step = new NativeHavingStep(arg.step,
					bindings -> new FilteringIteration(arg.step.evaluate(bindings), predicate));
			return new AggregateRootStack(step, arg.group);
		}
		// ORDER BY over aggregated rows is delegated to the shared root pipeline, which may also
		// decline with null.
		if (node instanceof org.eclipse.rdf4j.query.algebra.Order order) {
			AggregateRootStack arg = compileAggregateRootStack(order.getArg());
			if (arg == null) {
				return null;
			}
			QueryEvaluationStep step = NativeRootPipeline.order(arg.step, order, strategy, context);
			return step == null ? null : new AggregateRootStack(step, arg.group);
		}
		return null;
	}

	/**
	 * Pairs the step built so far with the Group it came from, so outer layers can hand the group
	 * to the extension step and the caller can build the projection.
	 */
	private record AggregateRootStack(QueryEvaluationStep step, org.eclipse.rdf4j.query.algebra.Group group) {
	}

	/**
	 * The HAVING layer of the native sequence: delegates evaluation to the filtering step built over the group step.
	 */
	private record NativeHavingStep(QueryEvaluationStep arg, QueryEvaluationStep evaluator)
			implements QueryEvaluationStep, LmdbNativePhysicalPlan {
		/**
		 * Evaluation only runs the evaluator lambda, which already closes over the argument step;
		 * the arg field is used just for explain output and the plan string.
		 */
		@Override
		public org.eclipse.rdf4j.common.iteration.CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			return evaluator.evaluate(bindings);
		}

		@Override
		public void explainStrategies() {
			// Explains the underlying argument step, since the HAVING layer adds no strategy of
			// its own.
			LmdbNativeStrategyPreview.inspect(arg);
		}

		@Override
		public String nativePhysicalPlan() {
			// Yields strings such as NativeHaving(arg=...), nesting the argument's native plan
			// when it has one, else its simple class name.
			return "NativeHaving(arg=" + (arg instanceof LmdbNativePhysicalPlan p
					? p.nativePhysicalPlan()
					: arg.getClass().getSimpleName()) + ")";
		}
	}

	/**
	 * Resolves the scope of bindings the condition may see and compiles the pinned condition
	 * against projected values in that scope. The result filters whatever rows the argument step
	 * produces, whether those are group rows or rows from later layers.
	 */
	private QueryEvaluationStep projectedFilterStep(QueryEvaluationStep argument, Filter filter) {
		Filter.ConditionBindingScope scope = FilterBindingScope.resolve(filter);
		GenericSubplanDescriptor descriptor = GenericSubplanDescriptor.create(filter.getCondition(), strategy);
		// The descriptor is created again here, so this method also marks the execution context as
		// needed when its condition is not shareable.
		requiresExecutionContext |= !descriptor.shareableAcrossEvaluations();
		NativeBindingSetValueEvaluator projected = compileProjectedValue(
				strategy,
				(ValueExpr) descriptor.pinnedExpr(),
				context,
				scope);
		return new NativeHavingStep(argument,
				bindings -> new FilteringIteration(argument.evaluate(bindings), projected));
	}

	/**
	 * Handles a MultiProjection root, as used by CONSTRUCT-style templates, by compiling its
	 * argument as a row root and projecting each row through every projection in the list.
	 */
	QueryEvaluationStep compileMultiProjectionRoot(TupleExpr expr) {
		TupleExpr node = expr;
		if (node instanceof QueryRoot) {
			node = ((QueryRoot) node).getArg();
		}
		if (node instanceof MultiProjection multiProjection) {
			QueryEvaluationStep argStep = compileRowRoot(multiProjection.getArg());
			return argStep == null ? null : new NativeBindingSetMultiProjectionStep(argStep, multiProjection);
		}
		return null;
	}

	/**
	 * Builds a NativeGroupStep plus a list of specialized alternatives. When the aggregates cannot
	 * be compiled it returns the census step, which may be null. When the body cannot be compiled
	 * it returns the first alternative, or null. It also declines with null on unsafe value
	 * guards, on a non-well-designed OPTIONAL without islands, and when the 60-slot budget is
	 * exceeded.
	 */
	QueryEvaluationStep compileGroup(Group group, ValueExpr havingCondition, TupleExpr originalExpr) {
		// pin the value-position masks of the target group before compiling its body
		layout.positionMasks(strategy.valuePositionMasks(originalExpr), strategy.valuePositionMasks(group.getArg()));
		// The census is tried first and stays available as an alternative even when the general
		// group step compiles.
		QueryEvaluationStep census = LmdbNativeCensusAggregate.tryCreate(group, source, strategy, context,
				originalExpr, pattern -> compileContextConstraint(pattern, context.getDataset()));
		java.util.List<NativeGroupStep.Alternative> alternatives = new java.util.ArrayList<>();
		if (census != null) {
			alternatives.add(new NativeGroupStep.Alternative(census, "adjacencyCensus"));
		}
		// Sets the flag that makes compileTuple host nested variable-scope changes as native
		// subqueries or islands.
		if (containsUnsafeNestedVariableScopeChange(group.getArg())) {
			islandScopeChanges = true;
		}
		// Must be set before the body compiles, because LeftJoin pruning and the join arms all
		// widen and test this set.
		requiredAggregateNames = aggregateRequiredNames(group);
		AggregateSpec[] aggregates = compileAggregates(group);
		if (aggregates == null) {
			return census;
		}
		// aggregate arguments may read synthetic values produced inside the group body
		collectSyntheticValues(group.getArg());
		// A null result marks an OPTIONAL that is not well designed.
		java.util.Set<String> optionalOnlyNames = wellDesignedOptionalOnlyNames(group.getArg());
		if (optionalOnlyNames == null) {
			// non-well-designed OPTIONAL: host the offending left joins as islands
			if (!islandsEnabled) {
				return null;
			}
			// This retry forces the offending left joins into lexical frames and recomputes the
			// optional-only names. A second null means even that cannot host the shape.
			forcedIslandLeftJoins = nonWellDesignedLeftJoins(group.getArg());
			optionalOnlyNames = wellDesignedOptionalOnlyNames(group.getArg(), forcedIslandLeftJoins);
			if (optionalOnlyNames == null) {
				return null;
			}
		}
		int[] groupSlots = compileGroupSlots(group.getGroupBindingNames());
		// Duplicate-insensitive compilation lets the body drop duplicate rows, for example by
		// pruning an unused OPTIONAL side. It is allowed only when neither the aggregates nor
		// HAVING depend on duplicates and the group repeats within one preparation.
		boolean duplicateInsensitive = !duplicatesMatter(aggregates, havingCondition)
				&& QueryEvaluationUtility.isRepeatableWithinPreparation(group);
		// The three histogram-style shortcuts are tried only without HAVING, because their steps
		// produce final group rows with no HAVING filter in them.
		if (havingCondition == null) {
			QueryEvaluationStep runCountHistogram = tryRunCountHistogram(group, originalExpr);
			if (runCountHistogram != null) {
				alternatives.add(new NativeGroupStep.Alternative(runCountHistogram, "runCountHistogram"));
			}
			QueryEvaluationStep datatypeHistogram = tryDatatypeHistogram(group, originalExpr);
			if (datatypeHistogram != null) {
				alternatives.add(new NativeGroupStep.Alternative(datatypeHistogram, "datatypeHistogram"));
			}
			QueryEvaluationStep predicatePlaneGroups = tryPredicatePlaneGroups(group, originalExpr);
			if (predicatePlaneGroups != null) {
				alternatives.add(new NativeGroupStep.Alternative(predicatePlaneGroups, "predicatePlaneGroups"));
			}
		}
		// Computed-value interning is switched on only for the body compile, and the finally block
		// restores the previous setting even when compilation throws.
		boolean previousAllowComputedValueInterning = allowComputedValueInterning;
		allowComputedValueInterning = true;
		valueGuardsSupported = true;
		SlotPlan arg;
		try {
			arg = compileTupleRoot(group.getArg(), duplicateInsensitive);
			// Pending value guards are applied only when they are safe for the body and no
			// aggregate reads a guarded name; otherwise the whole group declines.
			if (arg != null && !pendingValueGuards.isEmpty()) {
				if (!valueGuardsSafeFor(group.getArg())
						|| !java.util.Collections.disjoint(valueGuardedNames(), requiredAggregateNames)) {
					return null; // an aggregate reads a guarded synthetic value -> generic path
				}
				arg = applyValueGuards(arg);
			}
			// Aggregate arguments that are expressions are turned into copy steps that fill their
			// slots before aggregation.
			if (arg != null && !pendingAggregateExpressions.isEmpty()) {
				arg = applyAggregateExpressionCopies(arg);
			}
		} finally {
			allowComputedValueInterning = previousAllowComputedValueInterning;
		}
		// Without a native body the step can still be served by a specialized plan. The first one
		// added has priority, in order census, run-count histogram, datatype histogram,
		// predicate-plane groups.
		if (arg == null) {
			// fall back to the first specialized alternative, if any
			return alternatives.isEmpty() ? null : alternatives.get(0).step();
		}
		boolean strictCompare = strategy.getQueryEvaluationMode() == org.eclipse.rdf4j.common.transaction.QueryEvaluationMode.STRICT;
		// Built after the body compile so the catalog includes every synthetic value interned
		// while compiling it.
		NativeLmdbQuerySource stepSource = new SyntheticValueSource(source, planValueCatalog.build(),
				strategy.getQueryExecutionPolicy());
		// Slot masks are single longs, so slot indices must stay below 64. The limit of 60 keeps
		// every slot inside a mask, and exceeding it marks the budget as exceeded and declines.
		if (slotNames.size() > 60) {
			slotBudgetExceeded = true;
			return null;
		}
		// Computed value copies or a full-row DISTINCT aggregate make all four specialized plans
		// below ineligible; they are all left null.
		boolean serialOnlyAggregates = sawComputedValueCopy || AggregateSpec.anyFullRowDistinct(aggregates);
		LmdbNativeExistsIntersection existsIntersection = serialOnlyAggregates ? null
				: tryExistsIntersectionPlan(stepSource, arg, groupSlots, aggregates);
		LmdbAdjacencyAggregatePlan adjacencyAggregate = serialOnlyAggregates ? null
				: LmdbAdjacencyAggregatePlan.tryCreate(arg, groupSlots, aggregates);
		PrefixRunGroupCandidate prefixRun = serialOnlyAggregates ? null
				: tryPrefixRunGroupPlan(stepSource, arg, groupSlots, aggregates, havingCondition);
		// The type matrix additionally needs no HAVING condition.
		LmdbNativeTypeMatrix typeMatrix = (serialOnlyAggregates || havingCondition != null) ? null
				: tryTypeMatrixStep(stepSource, arg, groupSlots, aggregates, originalExpr);
		// The layout is frozen only after every slot has been allocated, since the step is built
		// from the final slot list.
		layout.freeze(slotNames);
		NativeGroupStep groupStep = new NativeGroupStep(stepSource, arg, layout, groupSlots,
				aggregates, strictCompare, strategy, originalExpr, context, optionalOnlyNames,
				prefixRun == null ? null : prefixRun.pattern,
				prefixRun == null ? null : prefixRun.plan,
				prefixRun != null && prefixRun.countRunRows,
				prefixRun != null && prefixRun.distinctRuns,
				prefixRun == null ? null : prefixRun.runFilter,
				prefixRun == null ? null : prefixRun.rootKindFilter,
				prefixRun == null ? 0L : prefixRun.minRunCount,
				existsIntersection, havingCondition);
		// The specialized plans are attached as fields after construction; the step itself decides
		// which one to use when it evaluates.
		groupStep.adjacencyAggregate = adjacencyAggregate;
		groupStep.typeMatrix = typeMatrix;
		groupStep.alternatives = java.util.List.copyOf(alternatives);
		groupStep.rootEvaluationScoped = rootEvaluationScoped;
		// a step that needs physical results gets a lazy recompile with full aggregate values
		NativeValuePositionAnalysis positions = strategy.valuePositionSnapshot();
		if (groupStep.requiresPhysicalResults() && (positions == null || !positions.requiresFullAggregateValues())) {
			NativeValuePositionAnalysis frozen = positions == null
					? NativeValuePositionAnalysis.analyze(group) : positions;
			// Immutable copies are captured so that later changes to this planner's sets cannot
			// affect the lazy recompile.
			Set<String> frameInputs = java.util.Set.copyOf(inheritedFrameInputNames);
			Set<String> lateralInputs = java.util.Set.copyOf(inheritedLateralFrameInputNames);
			Set<String> lateralNames = java.util.Set.copyOf(lateralFrameInputNames);
			boolean rootScoped = rootEvaluationScoped;
			groupStep.fullValueCompiler = () -> {
				// The group is cloned and linked to its logical origins so that the copied
				// value-position analysis maps onto the cloned tree.
				org.eclipse.rdf4j.query.algebra.Group copied = group.clone();
				NativeGraphFusion.linkLogicalOrigins(group, copied);
				NativeValuePositionAnalysis full = frozen.copySubtree(group, copied).fullAggregateValues();
				return strategy.withValuePositions(full, () -> {
					// The recompile uses a fresh planner, because slot state from this compile
					// must not leak into the new one.
					LmdbNativeAggregatePlanner compiler = new LmdbNativeAggregatePlanner(context, strategy, source);
					compiler.inheritedFrameInputNames = frameInputs;
					compiler.inheritedLateralFrameInputNames = lateralInputs;
					compiler.lateralFrameInputNames = lateralNames;
					compiler.rootEvaluationScoped = rootScoped;
					QueryEvaluationStep candidate = compiler.compileGroup(
							copied, havingCondition == null ? null : havingCondition.clone(), originalExpr);
					// The recompile is used only if it yields a NativeGroupStep that no longer
					// needs physical results; otherwise the supplier returns null.
					return candidate instanceof NativeGroupStep nativeCandidate
							&& !nativeCandidate.requiresPhysicalResults() ? nativeCandidate : null;
				});
			};
		}
		return groupStep;
	}

	/**
	 * Compiles a SELECT-style root into one NativeRowsStep. Modifiers are peeled in a fixed order:
	 * Slice, then Order, then Distinct or Reduced, then Order again, then Projection, then Order
	 * once more. Any other stack of modifiers is declined.
	 */
	QueryEvaluationStep compileRowRoot(TupleExpr expr) {
		// pin the value-position masks over the target subtree before compiling it
		layout.positionMasks(strategy.valuePositionMasks(expr), strategy.valuePositionMasks(expr));
		TupleExpr node = expr;
		if (node instanceof QueryRoot) {
			node = ((QueryRoot) node).getArg();
		}

		// A limit of -1 means no limit; the offset defaults to 0.
		long limit = -1L;
		long offset = 0L;
		if (node instanceof Slice slice) {
			limit = slice.hasLimit() ? slice.getLimit() : -1L;
			offset = slice.hasOffset() ? slice.getOffset() : 0L;
			node = slice.getArg();
		}
		List<OrderElem> orderElems = List.of();
		boolean orderAboveProjection = false;
		// An order above the distinct layer refers to projected (target) names and must consist of
		// plain unbound variables.
		if (node instanceof Order) {
			orderElems = ((Order) node).getElements();
			orderAboveProjection = true;
			node = ((Order) node).getArg();
			if (!supportedOrder(orderElems)) {
				return null;
			}
		}
		boolean distinct = false;
		boolean reduced = false;
		if (node instanceof Distinct) {
			distinct = true;
			node = ((Distinct) node).getArg();
		} else if (node instanceof Reduced) {
			reduced = true;
			distinct = true;
			node = ((Reduced) node).getArg();
		} else if (node instanceof Projection) {
			QueryModelNode parent = node.getParentNode();
			if (parent instanceof Distinct) {
				distinct = true;
			} else if (parent instanceof Reduced) {
				reduced = true;
			}
		}
		// Covers an Order between the Distinct layer and the Projection, which also uses projected
		// names.
		if (orderElems.isEmpty() && node instanceof Order) {
			orderElems = ((Order) node).getElements();
			orderAboveProjection = true;
			node = ((Order) node).getArg();
			if (!supportedOrder(orderElems)) {
				return null;
			}
		}
		Projection projection = node instanceof Projection ? (Projection) node : null;
		if (projection != null) {
			node = projection.getArg();
		} else if (node instanceof Slice || node instanceof Order || node instanceof Distinct
				|| node instanceof Reduced) {
			// stacked result modifiers cannot collapse into one native row pipeline
			debugRowRootDecline("nested-modifier-stack", node);
			return null;
		}
		// An Order below the Projection uses source names, so orderAboveProjection stays false.
		// supportedOrder is not checked here; a non-variable expression at this level becomes a
		// hidden order key below.
		if (orderElems.isEmpty() && node instanceof Order) {
			orderElems = ((Order) node).getElements();
			node = ((Order) node).getArg();
		}
		if (containsUnsafeNestedVariableScopeChange(node)) {
			islandScopeChanges = true;
		}
		List<ProjectionElem> elems = projection == null ? List.of() : projection.getProjectionElemList().getElements();
		// Without a projection every binding name of the body is output under its own name.
		String[] sourceNames = projection == null ? node.getBindingNames().toArray(String[]::new)
				: new String[elems.size()];
		String[] targetNames = projection == null ? sourceNames.clone() : new String[elems.size()];
		HashSet<String> required = new HashSet<>();
		if (projection == null) {
			Collections.addAll(required, sourceNames);
		} else {
			for (int i = 0; i < elems.size(); i++) {
				ProjectionElem elem = elems.get(i);
				sourceNames[i] = elem.getName();
				// Each output keeps its alias when one is present; for example, (?x AS ?y) gives
				// source ?x and target ?y.
				targetNames[i] = elem.getProjectionAlias().orElse(elem.getName());
				required.add(sourceNames[i]);
			}
		}
		// Order keys resolve to source names. For an order above the projection, a target alias
		// maps back to its source, so SELECT (?x AS ?y) ... ORDER BY ?y sorts on the slot of ?x.
		// Any non-variable key gets a hidden slot named #orderKey0, #orderKey1 and so on, filled
		// by a pending expression copy.
		String[] orderSourceNames = new String[orderElems.size()];
		for (int i = 0; i < orderElems.size(); i++) {
			ValueExpr orderExpr = orderElems.get(i).getExpr();
			if (orderExpr instanceof Var && !((Var) orderExpr).hasValue()) {
				String name = ((Var) orderExpr).getName();
				if (orderAboveProjection) {
					for (int projectionIndex = 0; projectionIndex < targetNames.length; projectionIndex++) {
						if (targetNames[projectionIndex].equals(name)) {
							name = sourceNames[projectionIndex];
							break;
						}
					}
				}
				orderSourceNames[i] = name;
				required.add(name);
			} else {
				String hidden = "#orderKey" + i;
				pendingAggregateExpressions.add(
						new LmdbNativeAggregatePlannerBase.PendingAggregateExpression(slot(hidden), orderExpr));
				orderSourceNames[i] = hidden;
				// The variables read by the hidden key expression must stay available in the body.
				required.addAll(VarNameCollector.process(orderExpr));
			}
		}
		// More than 60 required names could not fit the slot budget, so the root is counted as
		// wide output and declined before the body compiles.
		if (required.size() > 60) {
			slotBudgetExceeded = true;
			org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeAggregateCompiler.WIDE_OUTPUT_HOSTED
					.incrementAndGet();
			debugRowRootDecline("wide-output", node);
			return null;
		}
		requiredAggregateNames = required;
		java.util.Set<String> optionalOnlyNames = wellDesignedOptionalOnlyNames(node);
		if (optionalOnlyNames == null) {
			// non-well-designed OPTIONAL: host the offending left joins as islands (see compileGroup)
			if (!islandsEnabled) {
				return null;
			}
			forcedIslandLeftJoins = nonWellDesignedLeftJoins(node);
			optionalOnlyNames = wellDesignedOptionalOnlyNames(node, forcedIslandLeftJoins);
			if (optionalOnlyNames == null) {
				return null;
			}
		}
		collectSyntheticValues(node);
		valueGuardsSupported = true;
		boolean previousAllowComputedValueInterning = allowComputedValueInterning;
		// On the row path, interning computed values during the body compile is allowed only when
		// it already was, or when the row-path interning switch is on.
		allowComputedValueInterning = previousAllowComputedValueInterning || rowPathComputedInternEnabled;
		SlotPlan arg;
		try {
			arg = compileTupleRoot(node, distinct);
		} finally {
			allowComputedValueInterning = previousAllowComputedValueInterning;
		}
		if (arg == null) {
			debugRowRootDecline("slot-plan", node);
			return null;
		}
		// A plan that is entirely one generic island would gain nothing from the native row
		// pipeline.
		if (arg instanceof GenericEvalPlan) {
			debugRowRootDecline("pure-island", node);
			return null; // a whole-pipeline GenericEvalPlan is generic by definition, not a native win
		}
		if (!pendingValueGuards.isEmpty()) {
			// Under DISTINCT, a guarded value among the output names would take part in duplicate
			// comparison, so the row root declines.
			if (!valueGuardsSafeFor(node)
					|| distinct && !java.util.Collections.disjoint(valueGuardedNames(), java.util.Arrays.asList(sourceNames))) {
				debugRowRootDecline("value-guard", node);
				return null; // duplicates observe a guarded value -> generic engine
			}
			arg = applyValueGuards(arg);
		}
		// Hidden order keys are computed here with interning forced on, and the previous setting
		// is restored afterwards.
		if (!pendingAggregateExpressions.isEmpty()) {
			boolean savedAllowComputedValueInterning = allowComputedValueInterning;
			allowComputedValueInterning = true;
			try {
				arg = applyAggregateExpressionCopies(arg);
			} finally {
				allowComputedValueInterning = savedAllowComputedValueInterning;
			}
			if (arg == null) {
				debugRowRootDecline("order-key-expression", node);
				return null;
			}
		}
		if (slotNames.size() > 60) {
			slotBudgetExceeded = true;
			return null;
		}
		int[] sourceSlots = new int[sourceNames.length];
		for (int i = 0; i < sourceNames.length; i++) {
			sourceSlots[i] = slot(sourceNames[i]);
		}
		int[] orderSlots = new int[orderElems.size()];
		boolean[] orderAscending = new boolean[orderElems.size()];
		for (int i = 0; i < orderElems.size(); i++) {
			orderSlots[i] = slot(orderSourceNames[i]);
			orderAscending[i] = orderElems.get(i).isAscending();
		}
		boolean strictCompare = strategy.getQueryEvaluationMode() == org.eclipse.rdf4j.common.transaction.QueryEvaluationMode.STRICT;
		NativeLmdbQuerySource stepSource = new SyntheticValueSource(source, planValueCatalog.build(),
				strategy.getQueryExecutionPolicy());
		PatternPlan prefixPattern = null;
		org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan prefixRunPlan = null;
		// A DISTINCT or REDUCED root without ordering over a single pattern can read distinct
		// prefixes straight from an index run instead of deduplicating rows.
		if ((distinct || reduced) && orderSlots.length == 0 && arg instanceof PatternPlan pattern) {
			prefixRunPlan = tryPrefixRunPlan(stepSource, pattern, sourceSlots);
			if (prefixRunPlan != null) {
				prefixPattern = pattern;
			}
		}
		layout.freeze(slotNames);
		NativeRowsStep rowsStep = new NativeRowsStep(stepSource, arg, layout, sourceSlots, targetNames, distinct,
				orderSlots, orderAscending, offset, limit, strictCompare, strategy, expr, context,
				optionalOnlyNames, prefixPattern, prefixRunPlan);
		rowsStep.rootEvaluationScoped = rootEvaluationScoped;
		// Rows are snapshotted only for a root that is not evaluation scoped and has no
		// projection, and only when its output names cover every allocated slot, so a snapshot
		// holds the complete row.
		if (!rootEvaluationScoped && projection == null
				&& new HashSet<>(Arrays.asList(sourceNames)).containsAll(slotNames)) {
			rowsStep.snapshotRows = true;
		}
		return rowsStep;
	}

	/**
	 * Prints the reason for a declined row root to standard error, but only when the system
	 * property rdf4j.lmdb.janinoCodegen.debug is set to true.
	 */
	private static void debugRowRootDecline(String reason, TupleExpr node) {
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
			System.err.println("[native-row-root] decline: " + reason + " node="
					+ (node == null ? "null" : node.getClass().getSimpleName()));
		}
	}

	/**
	 * Plain bare roots reject any variable-scope change.
	 */
	QueryEvaluationStep compileBareRoot(TupleExpr expr) {
		return compileBareRoot(expr, false);
	}

	/**
	 * Used for EXISTS bodies; the root scope is pre-approved, so scope changes and
	 * non-well-designed OPTIONALs are allowed.
	 */
	QueryEvaluationStep compileBareExists(TupleExpr expr) {
		return compileBareRoot(expr, true);
	}

	/**
	 * Bare fragments never host islands and output every slot the plan allocates, in slot order
	 * and under its own name. Every variable in the fragment counts as required, so no LeftJoin
	 * side is pruned for being unused.
	 */
	private QueryEvaluationStep compileBareRoot(TupleExpr expr, boolean rootScopeApproved) {
		// pin the value-position masks first, as compileGroup/compileRowRoot do
		layout.positionMasks(strategy.valuePositionMasks(expr), strategy.valuePositionMasks(expr));
		islandsSuppressed = true;
		TupleExpr node = expr;
		if (node instanceof QueryRoot) {
			node = ((QueryRoot) node).getArg();
		}
		if (!rootScopeApproved
				&& (TupleExprs.isVariableScopeChange(node) || containsUnsafeNestedVariableScopeChange(node))) {
			return null;
		}
		Set<String> optionalOnlyNames = wellDesignedOptionalOnlyNames(node);
		// Only an approved root retries with forced lexical-frame left joins; otherwise a
		// non-well-designed OPTIONAL declines.
		if (optionalOnlyNames == null && rootScopeApproved) {
			forcedIslandLeftJoins = nonWellDesignedLeftJoins(node);
			optionalOnlyNames = wellDesignedOptionalOnlyNames(node, forcedIslandLeftJoins);
		}
		if (optionalOnlyNames == null) {
			return null;
		}
		requiredAggregateNames = VarNameCollector.process(node);
		SlotPlan arg = compileTupleRoot(node, false);
		if (arg == null) {
			return null;
		}
		if (slotNames.size() > 60) {
			slotBudgetExceeded = true;
			return null;
		}
		// Identity mapping: slot i is output as slotNames.get(i), so the fragment exposes its
		// whole layout.
		int[] sourceSlots = new int[slotNames.size()];
		String[] targetNames = new String[slotNames.size()];
		for (int i = 0; i < sourceSlots.length; i++) {
			sourceSlots[i] = i;
			targetNames[i] = slotNames.get(i);
		}
		boolean strictCompare = strategy.getQueryEvaluationMode() == org.eclipse.rdf4j.common.transaction.QueryEvaluationMode.STRICT;
		layout.freeze(slotNames);
		// Only counts bare fragments that contain a left join; it does not affect the step.
		if (containsLeftJoin(arg)) {
			LmdbNativeAggregateCompiler.LEFTJOIN_BARE_FRAGMENTS.incrementAndGet();
		}
		NativeLmdbQuerySource stepSource = new SyntheticValueSource(source, planValueCatalog.build(),
				strategy.getQueryExecutionPolicy());
		return NativeRowsStep.bareFragment(stepSource, arg, layout, sourceSlots, targetNames, strictCompare,
				strategy, expr, context, optionalOnlyNames);
	}

	/**
	 * Walks filter, extension, join, multi-join, union, ordered-union and minus nodes. Every other
	 * plan type, including subqueries and laterals, counts as having no left join.
	 */
	private static boolean containsLeftJoin(SlotPlan plan) {
		if (plan instanceof LeftJoinPlan) {
			return true;
		}
		if (plan instanceof FilterPlan filter) {
			return containsLeftJoin(filter.arg);
		}
		if (plan instanceof ExtensionPlan extension) {
			return containsLeftJoin(extension.arg);
		}
		if (plan instanceof JoinPlan join) {
			return containsLeftJoin(join.left) || containsLeftJoin(join.right);
		}
		if (plan instanceof MultiJoinPlan multiJoin) {
			for (SlotPlan child : multiJoin.children) {
				if (containsLeftJoin(child)) {
					return true;
				}
			}
			return false;
		}
		if (plan instanceof UnionPlan union) {
			return containsLeftJoin(union.left) || containsLeftJoin(union.right);
		}
		if (plan instanceof OrderedUnionPlan orderedUnion) {
			return containsLeftJoin(orderedUnion.left) || containsLeftJoin(orderedUnion.right);
		}
		if (plan instanceof MinusPlan minus) {
			return containsLeftJoin(minus.left) || containsLeftJoin(minus.right);
		}
		return false;
	}

	/**
	 * Allows only unbound variables as sort keys; an empty list is accepted.
	 */
	private boolean supportedOrder(List<OrderElem> orderElems) {
		for (OrderElem elem : orderElems) {
			if (elem.getExpr() instanceof Var && !((Var) elem.getExpr()).hasValue()) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Maps a group over one statement pattern, with at most one filter directly on it, onto an
	 * index prefix-run scan. Each run of equal prefix values forms one group. Returns null when
	 * the pattern has a range, when the aggregates do not match one of the countable shapes, or
	 * when the filter reads slots outside the prefix.
	 */
	private PrefixRunGroupCandidate tryPrefixRunGroupPlan(NativeLmdbQuerySource stepSource, SlotPlan arg,
			int[] groupSlots, AggregateSpec[] aggregates, ValueExpr havingCondition) {
		SlotPlan inner = arg;
		NativeBooleanFilter runFilter = null;
		long filterMask = 0;
		if (arg instanceof FilterPlan filterPlan) {
			// a filter is only usable when it sits directly on the pattern; its coverage is checked below
			if (filterPlan.filterMask < 0 || !(filterPlan.arg instanceof PatternPlan)) {
				return null;
			}
			inner = filterPlan.arg;
			runFilter = filterPlan.filter;
			filterMask = filterPlan.filterMask;
		}
		if (!(inner instanceof PatternPlan pattern)) {
			return null;
		}
		if (pattern.range != null) {
			return null;
		}

		// COUNT over the group = run length (rows); COUNT(DISTINCT) over one more slot = distinct runs;
		// without groups, COUNT over every row becomes a whole-plane count over the subject (only unfiltered)
		boolean countRunRows = false;
		boolean distinctRuns = false;
		boolean wholePlaneCount = false;
		int[] prefixSlots;
		// Examples: GROUP BY ?s with COUNT(*) over ?s :p ?o uses prefix [s] and counts run rows.
		// GROUP BY ?s with COUNT(DISTINCT ?o) uses prefix [s, o] and counts distinct runs. A group
		// with no aggregates just enumerates the distinct group keys.
		if (groupSlots.length > 0) {
			if (aggregates.length == 0) {
				prefixSlots = groupSlots;
			} else if (aggregates.length < 1 || !allCountEveryPatternRow(aggregates, pattern)) {
				// A single COUNT(DISTINCT) slot that is not already a group key is appended to the
				// prefix, so each sub-run counts as one distinct value.
				if (aggregates.length == 1 && isCountDistinctSlot(aggregates[0])
						&& !slotContained(groupSlots, aggregates[0].slot)) {
					prefixSlots = java.util.Arrays.copyOf(groupSlots, groupSlots.length + 1);
					prefixSlots[groupSlots.length] = aggregates[0].slot;
					distinctRuns = true;
				} else {
					return null;
				}
			} else {
				prefixSlots = groupSlots;
				countRunRows = true;
			}
		} else {
			// Without GROUP BY, COUNT(DISTINCT ?x) uses prefix [x]. Counting every row needs a
			// subject slot and becomes a whole-plane count only when no filter is present.
			if (aggregates.length == 1 && isCountDistinctSlot(aggregates[0])) {
				prefixSlots = new int[] { aggregates[0].slot };
			} else if (aggregates.length < 1 || !allCountEveryPatternRow(aggregates, pattern)
					|| !pattern.s.hasSlot()) {
				return null;
			} else {
				prefixSlots = new int[] { pattern.s.slot };
				countRunRows = true;
				wholePlaneCount = runFilter == null;
			}
		}
		// The filter runs once per run, so it may read only prefix slots. For example, with prefix
		// slots {1} and a filter mask reading slot 3, 0b1000 & ~0b10 is not zero, so the plan
		// declines.
		if (runFilter != null && (filterMask & ~slotBits(prefixSlots)) != 0) {
			return null;
		}
		LmdbPrefixRunPlan plan = tryPrefixRunPlan(stepSource, pattern, prefixSlots);
		if (plan == null) {
			return null;
		}
		if (wholePlaneCount) {
			// Without adjacency the whole-plane count is declined entirely rather than run as an
			// ordinary run count.
			if (!plan.usesAdjacency()) {
				// a whole-plane count is only taken when the plan uses adjacency
				return null;
			}
			plan = plan.asWholePlaneCount();
		}
		// Only a row-counting plan can skip runs shorter than the HAVING minimum; distinct-run
		// plans use 0.
		long minRunCount = countRunRows ? minimumHavingCount(havingCondition, aggregates) : 0L;
		LmdbNativeTermKindFilter rootKindFilter = arg instanceof FilterPlan
				? ((FilterPlan) arg).termKindFilter
				: null;
		// The kind filter is only usable when it tests a prefix slot, since only prefix values are
		// visible per run; otherwise it is dropped.
		if (rootKindFilter != null && !slotContained(prefixSlots, rootKindFilter.slot)) {
			rootKindFilter = null;
		}
		return new PrefixRunGroupCandidate(pattern, plan, countRunRows, distinctRuns, runFilter,
				rootKindFilter, minRunCount);
	}

	/**
	 * Matches a count of counts: an outer GROUP BY ?n with COUNT over a projection of an inner
	 * GROUP BY ?s that binds ?n to a non-distinct COUNT over one statement pattern. For example,
	 * SELECT ?n (COUNT(?s) AS ?c) { SELECT ?s (COUNT(*) AS ?n) { ?s :p ?o } GROUP BY ?s } GROUP BY
	 * ?n. Each prefix run on ?s gives one inner count, and the step tallies those counts.
	 */
	private QueryEvaluationStep tryRunCountHistogram(Group outer, TupleExpr originalExpr) {
		if (outer.getGroupBindingNames().size() != 1 || outer.getGroupElements().size() != 1) {
			return null;
		}
		String keyName = outer.getGroupBindingNames().iterator().next();
		GroupElem outerElem = outer.getGroupElements().get(0);
		if (!(outerElem.getOperator() instanceof Count)) {
			return null;
		}
		Count outerCount = (Count) outerElem.getOperator();
		TupleExpr node = outer.getArg();
		if (!(node instanceof Projection)) {
			return null;
		}
		node = ((Projection) node).getArg();
		// An intermediate extension may only rebind the key name; any other element declines the
		// shape.
		if (node instanceof org.eclipse.rdf4j.query.algebra.Extension) {
			for (org.eclipse.rdf4j.query.algebra.ExtensionElem elem : ((org.eclipse.rdf4j.query.algebra.Extension) node)
					.getElements()) {
				if (!elem.getName().equals(keyName)) {
					return null;
				}
			}
			node = ((org.eclipse.rdf4j.query.algebra.Extension) node).getArg();
		}
		if (!(node instanceof Group)) {
			return null;
		}
		Group inner = (Group) node;
		if (inner.getGroupBindingNames().size() != 1 || inner.getGroupElements().size() != 1) {
			return null;
		}
		String innerVarName = inner.getGroupBindingNames().iterator().next();
		GroupElem innerElem = inner.getGroupElements().get(0);
		if (!innerElem.getName().equals(keyName) || !(innerElem.getOperator() instanceof Count)) {
			return null;
		}
		Count innerCount = (Count) innerElem.getOperator();
		if (innerCount.isDistinct()) {
			return null;
		}
		// The outer count may be COUNT(*) or COUNT over the inner group variable, which is bound
		// on every inner row.
		if (outerCount.getArg() != null && (!(outerCount.getArg() instanceof Var)
				|| !((Var) outerCount.getArg()).getName().equals(innerVarName))) {
			return null;
		}
		if (!(inner.getArg() instanceof StatementPattern)) {
			return null;
		}
		StatementPattern pattern = (StatementPattern) inner.getArg();
		// Only the default-context scope with no context variable and an unrestricted dataset is
		// supported, so the plan can scan without context filtering.
		if (pattern.getScope() != StatementPattern.Scope.DEFAULT_CONTEXTS || pattern.getContextVar() != null) {
			return null;
		}
		if (compileContextConstraint(pattern, context.getDataset()) != ContextConstraint.UNRESTRICTED) {
			return null;
		}
		// constant positions are resolved to ids; variable positions must be distinct, one of them the inner group
		// variable
		Var[] positions = { pattern.getSubjectVar(), pattern.getPredicateVar(), pattern.getObjectVar() };
		int[] fields = { 0, 1, 2 };
		long[] constants = { -1, -1, -1 };
		int innerField = -1;
		HashSet<String> seenVarNames = new HashSet<>();
		for (int i = 0; i < positions.length; i++) {
			Var var = positions[i];
			if (var.hasValue()) {
				long id = idOf(var.getValue(), 1 << i);
				if (id == -1) {
					return null;
				}
				constants[i] = id;
				continue;
			}
			if (!seenVarNames.add(var.getName())) {
				return null;
			}
			if (var.getName().equals(innerVarName)) {
				innerField = fields[i];
			}
		}
		if (innerField < 0) {
			return null;
		}
		// A counted variable must be bound by the pattern; since the pattern binds it on every
		// row, COUNT(?x) equals the row count.
		if (innerCount.getArg() != null) {
			if (!(innerCount.getArg() instanceof Var)) {
				return null;
			}
			// the counted variable must be bound by the pattern
			String countedName = ((Var) innerCount.getArg()).getName();
			boolean boundByPattern = false;
			for (Var var : positions) {
				if (!var.hasValue() && var.getName().equals(countedName)) {
					boundByPattern = true;
				}
			}
			if (!boundByPattern) {
				return null;
			}
		}
		// The raw source is used when no synthetic values were interned; otherwise the source is
		// wrapped with the catalog.
		NativeLmdbQuerySource stepSource = planValueCatalog.isEmpty() ? source
				: new SyntheticValueSource(source, planValueCatalog.build(),
						strategy.getQueryExecutionPolicy());
		// The run prefix is the single field of the inner group variable, and -1 leaves the
		// context open.
		LmdbPrefixRunPlan plan = stepSource.prefixRunPlan(new int[] { innerField }, constants[0],
				constants[1], constants[2], -1);
		if (plan == null) {
			return null;
		}
		return new LmdbNativeRunCountHistogram(stepSource, plan, constants[0], constants[1],
				constants[2], keyName, outerElem.getName(), strategy, originalExpr, context);
	}

	/**
	 * Matches GROUP BY ?dt with one non-distinct COUNT over Extension and Filter layers that bind
	 * ?dt to DATATYPE(?l) and test isLiteral(?l), above one statement pattern. An example is { ?s
	 * ?p ?l FILTER(isLiteral(?l)) BIND(DATATYPE(?l) AS ?dt) } GROUP BY ?dt. The plan groups
	 * literal runs on the field of ?l by datatype.
	 */
	private QueryEvaluationStep tryDatatypeHistogram(Group outer, TupleExpr originalExpr) {
		if (outer.getGroupBindingNames().size() != 1 || outer.getGroupElements().size() != 1) {
			return null;
		}
		String keyName = outer.getGroupBindingNames().iterator().next();
		GroupElem countElem = outer.getGroupElements().get(0);
		if (!(countElem.getOperator() instanceof Count)) {
			return null;
		}
		Count count = (Count) countElem.getOperator();
		if (count.isDistinct()) {
			return null;
		}
		// expected shape: BIND(DATATYPE(?l) AS ?key) and FILTER(isLiteral(?l)) over a statement pattern
		String literalVarName = null;
		boolean sawIsLiteralGuard = false;
		TupleExpr node = outer.getArg();
		// Extension and Filter layers may appear in any order and any number, but every one must
		// name the same literal variable.
		while (node instanceof org.eclipse.rdf4j.query.algebra.Extension
				|| node instanceof org.eclipse.rdf4j.query.algebra.Filter) {
			if (node instanceof org.eclipse.rdf4j.query.algebra.Extension) {
				for (ExtensionElem elem : ((org.eclipse.rdf4j.query.algebra.Extension) node).getElements()) {
					if (!elem.getName().equals(keyName) || !(elem.getExpr() instanceof Datatype)
							|| !(((Datatype) elem.getExpr()).getArg() instanceof Var)) {
						return null;
					}
					String argName = ((Var) ((Datatype) elem.getExpr()).getArg()).getName();
					if (literalVarName != null && !literalVarName.equals(argName)) {
						return null;
					}
					literalVarName = argName;
				}
				node = ((org.eclipse.rdf4j.query.algebra.Extension) node).getArg();
			} else {
				org.eclipse.rdf4j.query.algebra.Filter filter = (org.eclipse.rdf4j.query.algebra.Filter) node;
				if (!(filter.getCondition() instanceof IsLiteral)
						|| !(((IsLiteral) filter.getCondition()).getArg() instanceof Var)) {
					return null;
				}
				String argName = ((Var) ((IsLiteral) filter.getCondition()).getArg()).getName();
				if (literalVarName != null && !literalVarName.equals(argName)) {
					return null;
				}
				literalVarName = argName;
				sawIsLiteralGuard = true;
				node = ((org.eclipse.rdf4j.query.algebra.Filter) node).getArg();
			}
		}
		// The isLiteral guard is required; a BIND of DATATYPE alone is not accepted.
		if (literalVarName == null || !sawIsLiteralGuard || !(node instanceof StatementPattern)) {
			return null;
		}
		StatementPattern pattern = (StatementPattern) node;
		if (pattern.getScope() != StatementPattern.Scope.DEFAULT_CONTEXTS || pattern.getContextVar() != null) {
			return null;
		}
		if (compileContextConstraint(pattern, context.getDataset()) != ContextConstraint.UNRESTRICTED) {
			return null;
		}
		Var[] positions = { pattern.getSubjectVar(), pattern.getPredicateVar(), pattern.getObjectVar() };
		int[] fields = { 0, 1, 2 };
		long[] constants = { -1, -1, -1 };
		int literalField = -1;
		HashSet<String> seenVarNames = new HashSet<>();
		for (int i = 0; i < positions.length; i++) {
			Var var = positions[i];
			if (var.hasValue()) {
				long id = idOf(var.getValue(), 1 << i);
				if (id == -1) {
					return null;
				}
				constants[i] = id;
				continue;
			}
			if (!seenVarNames.add(var.getName())) {
				return null;
			}
			if (var.getName().equals(literalVarName)) {
				literalField = fields[i];
			}
		}
		if (literalField < 0) {
			return null;
		}
		// A counted variable must be one of the pattern's variables, so it is bound on every row.
		if (count.getArg() != null && (!(count.getArg() instanceof Var)
				|| !seenVarNames.contains(((Var) count.getArg()).getName()))) {
			return null;
		}
		NativeLmdbQuerySource stepSource = planValueCatalog.isEmpty() ? source
				: new SyntheticValueSource(source, planValueCatalog.build(),
						strategy.getQueryExecutionPolicy());
		LmdbPrefixRunPlan plan = stepSource.prefixRunPlan(new int[] { literalField }, constants[0],
				constants[1], constants[2], -1);
		if (plan == null) {
			return null;
		}
		// Passes the value-position mask of the literal variable, or 0 when it has none.
		return new LmdbNativeDatatypeHistogram(stepSource, plan, constants[0], constants[1], constants[2],
				literalField, strategy.valuePositionMasks(node).getOrDefault(literalVarName, 0), keyName,
				countElem.getName(), strategy, originalExpr, context);
	}

	/**
	 * Matches GROUP BY ?ns where ?ns is bound to REPLACE(STR(?p), "[^/#]+$", "") over ?s ?p ?o
	 * with three distinct variables. That expression strips the local name after the last slash or
	 * hash, leaving the predicate's namespace. Each aggregate must be COUNT(DISTINCT ?p), which
	 * counts distinct predicates, or a non-distinct COUNT(*) or COUNT of a pattern variable, which
	 * counts rows.
	 */
	private QueryEvaluationStep tryPredicatePlaneGroups(Group group, TupleExpr originalExpr) {
		if (group.getGroupBindingNames().size() != 1 || group.getGroupElements().isEmpty()
				|| !(group.getArg() instanceof org.eclipse.rdf4j.query.algebra.Extension)) {
			return null;
		}
		String keyName = group.getGroupBindingNames().iterator().next();
		org.eclipse.rdf4j.query.algebra.Extension extension = (org.eclipse.rdf4j.query.algebra.Extension) group
				.getArg();
		if (extension.getElements().size() != 1
				|| !extension.getElements().get(0).getName().equals(keyName)
				|| !(extension.getArg() instanceof StatementPattern)) {
			return null;
		}
		StatementPattern pattern = (StatementPattern) extension.getArg();
		if (pattern.getScope() != StatementPattern.Scope.DEFAULT_CONTEXTS || pattern.getContextVar() != null
				|| compileContextConstraint(pattern, context.getDataset()) != ContextConstraint.UNRESTRICTED) {
			return null;
		}
		Var subject = pattern.getSubjectVar();
		Var predicate = pattern.getPredicateVar();
		Var object = pattern.getObjectVar();
		// Any constant or repeated variable declines, since the plan scans the whole predicate
		// plane unfiltered.
		if (subject.hasValue() || predicate.hasValue() || object.hasValue()
				|| subject.getName().equals(predicate.getName())
				|| subject.getName().equals(object.getName())
				|| predicate.getName().equals(object.getName())
				|| !isPredicateNamespaceExpression(extension.getElements().get(0).getExpr(), predicate.getName())) {
			return null;
		}

		LmdbNativePredicatePlaneGroups.Channel[] channels = new LmdbNativePredicatePlaneGroups.Channel[group
				.getGroupElements().size()];
		for (int i = 0; i < channels.length; i++) {
			GroupElem element = group.getGroupElements().get(i);
			if (!(element.getOperator() instanceof Count)) {
				return null;
			}
			Count count = (Count) element.getOperator();
			LmdbNativePredicatePlaneGroups.ChannelKind kind;
			if (count.isDistinct()) {
				if (!(count.getArg() instanceof Var)
						|| !((Var) count.getArg()).getName().equals(predicate.getName())) {
					return null;
				}
				kind = LmdbNativePredicatePlaneGroups.ChannelKind.DISTINCT_PREDICATES;
			} else {
				if (count.getArg() != null && (!(count.getArg() instanceof Var)
						|| (!((Var) count.getArg()).getName().equals(subject.getName())
								&& !((Var) count.getArg()).getName().equals(predicate.getName())
								&& !((Var) count.getArg()).getName().equals(object.getName())))) {
					return null;
				}
				kind = LmdbNativePredicatePlaneGroups.ChannelKind.ROWS;
			}
			channels[i] = new LmdbNativePredicatePlaneGroups.Channel(element.getName(), kind);
		}

		// The prefix is the predicate field (1) with no constants, and the plan is accepted only
		// when it uses adjacency.
		LmdbPrefixRunPlan plan = source.prefixRunPlan(new int[] { 1 }, -1, -1, -1, -1);
		if (plan == null || !plan.usesAdjacency()) {
			return null;
		}
		return new LmdbNativePredicatePlaneGroups(source, plan, keyName, channels,
				LmdbNativePredicatePlaneGroups.NAMESPACE_CLASSIFIER,
				strategy.valuePositionMasks(pattern).getOrDefault(predicate.getName(), 0), strategy,
				originalExpr, context);
	}

	/**
	 * Accepts only fn:replace with exactly three arguments: STR of the predicate variable, the
	 * pattern literal and an empty replacement literal.
	 */
	private static boolean isPredicateNamespaceExpression(ValueExpr expression, String predicateName) {
		if (!(expression instanceof FunctionCall call)) {
			return false;
		}
		if (!org.eclipse.rdf4j.model.vocabulary.FN.REPLACE.stringValue().equals(call.getURI())
				|| call.getArgs().size() != 3
				|| !(call.getArgs().get(0) instanceof Str)
				|| !(((Str) call.getArgs().get(0)).getArg() instanceof Var)
				|| !((Var) ((Str) call.getArgs().get(0)).getArg()).getName().equals(predicateName)) {
			return false;
		}
		return literalLabel(call.getArgs().get(1), "[^/#]+$") && literalLabel(call.getArgs().get(2), "");
	}

	/**
	 * True only for a constant literal whose label equals expected exactly; a datatype or language
	 * tag is not checked.
	 */
	private static boolean literalLabel(ValueExpr expression, String expected) {
		return expression instanceof ValueConstant
				&& ((ValueConstant) expression).getValue() instanceof Literal
				&& ((Literal) ((ValueConstant) expression).getValue()).getLabel().equals(expected);
	}

	/**
	 * Returns null unless the type-matrix plan recognises the body. Group and aggregate names are
	 * resolved here because the step reports results by name.
	 */
	private LmdbNativeTypeMatrix tryTypeMatrixStep(NativeLmdbQuerySource stepSource, SlotPlan arg, int[] groupSlots,
			AggregateSpec[] aggregates, TupleExpr originalExpr) {
		LmdbTypeMatrixPlan plan = LmdbTypeMatrixPlan.tryCreate(arg, groupSlots, aggregates);
		if (plan == null) {
			return null;
		}
		String[] groupNames = new String[groupSlots.length];
		for (int i = 0; i < groupSlots.length; i++) {
			groupNames[i] = slotNames.get(groupSlots[i]);
		}
		String[] aggregateNames = new String[aggregates.length];
		for (int i = 0; i < aggregates.length; i++) {
			aggregateNames[i] = aggregates[i].name;
		}
		return new LmdbNativeTypeMatrix(stepSource, plan.subjectTypePredicate, plan.objectTypePredicate,
				plan.subjectTypeKeyPosition, groupNames, aggregateNames, plan.predicateFilters,
				plan.edgePredicateSlot, layout, strategy, originalExpr, context);
	}

	/**
	 * An empty aggregate array returns true.
	 */
	private boolean allCountEveryPatternRow(AggregateSpec[] aggregates, PatternPlan pattern) {
		for (AggregateSpec spec : aggregates) {
			if (!countsEveryPatternRow(spec, pattern)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Derives the smallest group size a HAVING on a non-distinct COUNT can accept; 0 means no
	 * bound. Examples: ?c > 5 gives 6, ?c >= 5 gives 5, and 3 <= ?c is flipped to ?c >= 3 and
	 * gives 3. A threshold of 5.5 has longValue 5, which differs from its decimal value, so it
	 * gives 0.
	 */
	private long minimumHavingCount(ValueExpr havingCondition, AggregateSpec[] aggregates) {
		if (!(havingCondition instanceof Compare)) {
			return 0L;
		}
		Compare compare = (Compare) havingCondition;
		ValueExpr varSide = compare.getLeftArg();
		ValueExpr constantSide = compare.getRightArg();
		Compare.CompareOp op = compare.getOperator();
		if (!(varSide instanceof Var) && !(constantSide instanceof Var)) {
			return 0L;
		}
		if (!(varSide instanceof Var)) {
			ValueExpr swap = varSide;
			varSide = constantSide;
			constantSide = swap;
			// Swapping the sides mirrors the operator: LT becomes GT, LE becomes GE and the
			// reverse; EQ and NE stay as they are and are rejected below.
			op = op == Compare.CompareOp.LT
					? Compare.CompareOp.GT
					: op == Compare.CompareOp.LE
							? Compare.CompareOp.GE
							: op == Compare.CompareOp.GT
									? Compare.CompareOp.LT
									: op == Compare.CompareOp.GE ? Compare.CompareOp.LE : op;
		}
		if (op != Compare.CompareOp.GE && op != Compare.CompareOp.GT) {
			return 0L;
		}
		if (!(constantSide instanceof ValueConstant)
				|| !(((ValueConstant) constantSide).getValue() instanceof Literal)) {
			return 0L;
		}
		String name = ((Var) varSide).getName();
		boolean matchesCountAggregate = false;
		// The aggregate whose name matches the compared variable decides whether the comparison
		// bounds a plain COUNT.
		for (AggregateSpec spec : aggregates) {
			if (spec.name.equals(name)) {
				matchesCountAggregate = spec.kind == AggKind.COUNT && !spec.distinct;
			}
		}
		if (!matchesCountAggregate) {
			return 0L;
		}
		Literal literal = (Literal) ((ValueConstant) constantSide).getValue();
		// A literal that is not numeric throws from longValue or decimalValue, and addExact throws
		// on Long.MAX_VALUE + 1. Both are caught and give 0.
		try {
			long threshold = literal.longValue();
			if (java.math.BigDecimal.valueOf(threshold).compareTo(literal.decimalValue()) != 0) {
				return 0L;
			}
			return op == Compare.CompareOp.GE ? threshold : Math.addExact(threshold, 1L);
		} catch (RuntimeException unsupported) {
			return 0L;
		}
	}

	/**
	 * A plain COUNT of a slot equals the row count only when the slot is bound by the pattern in
	 * subject, predicate or object position; the context position 3 is excluded.
	 */
	private boolean countsEveryPatternRow(AggregateSpec spec, PatternPlan pattern) {
		if (isCountStar(spec)) {
			return true;
		}
		if (spec.kind != AggKind.COUNT || spec.distinct || spec.slot < 0) {
			return false;
		}
		int position = pattern.quadPositionOfSlot(spec.slot);
		return position >= 0 && position != 3;
	}

	private boolean slotContained(int[] slots, int slot) {
		for (int candidate : slots) {
			if (candidate == slot) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets bit n for slot n; slot indices must stay below 64, which the 60-slot budget ensures.
	 * For example, slots {0, 2} give 0b101.
	 */
	private long slotBits(int[] slots) {
		long bits = 0L;
		for (int slot : slots) {
			bits |= 1L << slot;
		}
		return bits;
	}

	/**
	 * Matches a single COUNT(DISTINCT ?d) with no grouping, over one pattern filtered by a
	 * statement-pattern EXISTS in which only ?d varies. Both sides are read as prefix runs on ?d's
	 * field, so the count comes from intersecting the two sets of distinct values.
	 */
	private LmdbNativeExistsIntersection tryExistsIntersectionPlan(NativeLmdbQuerySource stepSource, SlotPlan arg,
			int[] groupSlots, AggregateSpec[] aggregates) {
		// COUNT(DISTINCT ?d) over a pattern filtered by an existence probe correlated only on ?d
		if (groupSlots.length != 0 || aggregates.length != 1 || !isCountDistinctSlot(aggregates[0])) {
			return null;
		}
		if (!(arg instanceof FilterPlan)) {
			return null;
		}
		FilterPlan filterPlan = (FilterPlan) arg;
		if (!(filterPlan.arg instanceof PatternPlan)) {
			return null;
		}
		NativeBooleanFilter condition = filterPlan.filter;
		// A recording wrapper only logs filter outcomes, so the real filter underneath is matched.
		if (condition instanceof RecordingNativeBooleanFilter) {
			condition = ((RecordingNativeBooleanFilter) condition).delegate;
		}
		if (!(condition instanceof StatementPatternExistsFilter)) {
			return null;
		}
		PatternPlan outer = (PatternPlan) filterPlan.arg;
		StatementPatternExistsFilter exists = (StatementPatternExistsFilter) condition;
		int distinctSlot = aggregates[0].slot;
		// exactly the counted variable may vary in the existence probe
		if (!java.util.Arrays.equals(exists.varyingSlots, new int[] { distinctSlot })) {
			return null;
		}
		// The probe must have an open context: no fixed context list, no named-context scope and
		// no context slot or constant.
		if (exists.contexts.isFixed() || exists.namedContextScope || exists.c.hasSlot() || exists.c.isConstant()) {
			return null;
		}
		if (outer.range != null) {
			return null;
		}
		Term[] existsTerms = { exists.s, exists.p, exists.o };
		int[] existsFields = { 0, 1, 2 };
		int existsField = -1;
		// If both subject and object hold the counted slot, the later position wins.
		for (int i = 0; i < existsTerms.length; i++) {
			if (!existsTerms[i].isConstant() && existsTerms[i].slot == distinctSlot) {
				existsField = existsFields[i];
			}
		}
		if (existsField < 0) {
			return null;
		}
		LmdbPrefixRunPlan outerPlan = tryPrefixRunPlan(stepSource, outer, new int[] { distinctSlot });
		if (outerPlan == null) {
			return null;
		}
		// Constants on the correlated field are left as -1, because that field is the prefix being
		// enumerated.
		long existsSubj = existsConstant(exists.s, existsField == 0);
		long existsPred = existsConstant(exists.p, existsField == 1);
		long existsObj = existsConstant(exists.o, existsField == 2);
		LmdbPrefixRunPlan existsPlan = stepSource.prefixRunPlan(new int[] { existsField }, existsSubj,
				existsPred, existsObj, -1);
		if (existsPlan == null) {
			return null;
		}
		int outerField = outer.quadPositionOfSlot(distinctSlot);
		if (outerField < 0 || outerField == 3) {
			return null; // the counted variable must sit in a subject, predicate or object position
		}
		return new LmdbNativeExistsIntersection(outer, outerPlan, outerField, existsPlan, existsField,
				existsSubj, existsPred, existsObj, -1, aggregates[0].name);
	}

	/**
	 * Returns -1 for the correlated field and for variable terms, which leaves that position open
	 * in the prefix plan.
	 */
	private long existsConstant(Term term, boolean isCorrelatedField) {
		return !isCorrelatedField && term.isConstant() ? term.constant : -1;
	}

	/**
	 * Returns null when the pattern is not prefix-safe or when the slots do not map to distinct
	 * quad fields; otherwise the store may still decline.
	 */
	private LmdbPrefixRunPlan tryPrefixRunPlan(NativeLmdbQuerySource stepSource, PatternPlan pattern,
			int[] slots) {
		if (!prefixSafePattern(pattern)) {
			return null;
		}
		int[] prefixFields = prefixFields(pattern, slots);
		if (prefixFields == null) {
			return null;
		}
		return stepSource.prefixRunPlan(prefixFields, constant(pattern.s), constant(pattern.p),
				constant(pattern.o), constant(pattern.c));
	}

	/**
	 * Fixed contexts, named-context scope, repeated slots and patterns that reject a null context
	 * at bind time all need checks per row that a prefix run skips.
	 */
	private boolean prefixSafePattern(PatternPlan pattern) {
		return !pattern.contexts.isFixed() && !pattern.namedContextScope
				&& !pattern.hasRepeatedSlot() && !pattern.rejectsNullContextAtBind();
	}

	/**
	 * Turns a term-type test on an unbound variable that already has a slot into a kind bitmask:
	 * IRI 2, literal 4, blank node 8, triple 16. isResource accepts 10, which is 2 | 8. Any other
	 * expression, a constant argument or a variable without a slot gives null.
	 */
	private LmdbNativeTermKindFilter termKindFilter(ValueExpr expression) {
		ValueExpr argument;
		int acceptedKinds;
		if (expression instanceof IsURI) {
			IsURI isUri = (IsURI) expression;
			argument = isUri.getArg();
			acceptedKinds = 2;
		} else if (expression instanceof org.eclipse.rdf4j.query.algebra.IsResource) {
			org.eclipse.rdf4j.query.algebra.IsResource isResource = (org.eclipse.rdf4j.query.algebra.IsResource) expression;
			argument = isResource.getArg();
			acceptedKinds = 10;
		} else if (expression instanceof IsLiteral) {
			IsLiteral isLiteral = (IsLiteral) expression;
			argument = isLiteral.getArg();
			acceptedKinds = 4;
		} else if (expression instanceof IsBNode) {
			IsBNode isBNode = (IsBNode) expression;
			argument = isBNode.getArg();
			acceptedKinds = 8;
		} else if (expression instanceof IsTriple) {
			IsTriple isTriple = (IsTriple) expression;
			argument = isTriple.getArg();
			acceptedKinds = 16;
		} else {
			return null;
		}
		if (!(argument instanceof Var) || ((Var) argument).hasValue()) {
			return null;
		}
		int slot = existingSlot(((Var) argument).getName());
		return slot < 0 ? null : new LmdbNativeTermKindFilter(slot, acceptedKinds);
	}

	/**
	 * Maps one to three slots onto distinct quad positions in prefix order. For example, if the
	 * slots sit in subject and object, the result is [0, 2]. An empty list, more than three slots,
	 * an unplaced slot or two slots in one field give null.
	 */
	private int[] prefixFields(PatternPlan pattern, int[] slots) {
		if (slots.length == 0 || slots.length > 3) {
			return null;
		}
		int[] fields = new int[slots.length];
		for (int i = 0; i < slots.length; i++) {
			int field = pattern.quadPositionOfSlot(slots[i]);
			if (field < 0) {
				return null;
			}
			for (int j = 0; j < i; j++) {
				if (fields[j] == field) {
					return null;
				}
			}
			fields[i] = field;
		}
		return fields;
	}

	private long constant(Term term) {
		return term.isConstant() ? term.constant : -1L;
	}

	/**
	 * COUNT(*) is recognised as a non-distinct COUNT without a slot and with constant 0.
	 */
	private boolean isCountStar(AggregateSpec spec) {
		return spec.kind == AggKind.COUNT && !spec.distinct && spec.slot < 0 && spec.constant == 0L;
	}

	private boolean isCountDistinctSlot(AggregateSpec spec) {
		return spec.kind == AggKind.COUNT && spec.distinct && spec.slot >= 0;
	}

	/**
	 * Holds the prefix-run configuration that tryPrefixRunGroupPlan found, for the NativeGroupStep
	 * constructor to unpack.
	 */
	private static final class PrefixRunGroupCandidate {
		final PatternPlan pattern;
		final LmdbPrefixRunPlan plan;
		final boolean countRunRows;
		final boolean distinctRuns;
		final NativeBooleanFilter runFilter;
		final LmdbNativeTermKindFilter rootKindFilter;
		final long minRunCount;

		PrefixRunGroupCandidate(PatternPlan pattern, LmdbPrefixRunPlan plan, boolean countRunRows,
				boolean distinctRuns, NativeBooleanFilter runFilter,
				LmdbNativeTermKindFilter rootKindFilter, long minRunCount) {
			this.pattern = pattern;
			this.plan = plan;
			this.countRunRows = countRunRows;
			this.distinctRuns = distinctRuns;
			this.runFilter = runFilter;
			this.rootKindFilter = rootKindFilter;
			this.minRunCount = minRunCount;
		}
	}

	/**
	 * Compiles a ZeroOrMore, OneOrMore or ZeroOrOne path whose step is a union of
	 * constant-predicate patterns into one PathPlan; a minimum length above 1 declines. The final
	 * argument marks whether zero-length results are included.
	 */
	SlotPlan compilePath(ArbitraryLengthPath alp) {
		if (!PathPlan.enabled() || alp.getMinLength() > 1) {
			return null;
		}
		java.util.List<CompiledPathStep> alternatives = new java.util.ArrayList<>(2);
		if (!compilePathAlternatives(alp.getPathExpression(), alp.getSubjectVar(), alp.getObjectVar(),
				alternatives)
				|| alternatives.isEmpty()) {
			return null;
		}
		// all union branches must agree on endpoints and context before they form one step set
		CompiledPathStep first = alternatives.get(0);
		// Every branch must share the same endpoint terms and context; otherwise the branches
		// cannot form one step set.
		for (int i = 1; i < alternatives.size(); i++) {
			if (!compatiblePathStep(first, alternatives.get(i))) {
				return null;
			}
		}

		PathStep[] steps = new PathStep[alternatives.size()];
		int distinct = 0;
		// Branches that repeat the same predicate and endpoint positions are merged. For example,
		// :p|:p gives one step, and :p|^:p gives two, with swapped positions.
		for (CompiledPathStep alternative : alternatives) {
			PathStep step = new PathStep(alternative.pattern, alternative.subjPos, alternative.objPos);
			boolean duplicate = false;
			for (int i = 0; i < distinct; i++) {
				if (steps[i].predicate == step.predicate
						&& steps[i].subjPos == step.subjPos
						&& steps[i].objPos == step.objPos) {
					duplicate = true;
					break;
				}
			}
			if (!duplicate) {
				steps[distinct++] = step;
			}
		}
		if (distinct != steps.length) {
			steps = java.util.Arrays.copyOf(steps, distinct);
		}
		// A constant endpoint has no slot of its own, so a slot is allocated under the path
		// variable's name.
		int subjSlot = first.subjTerm.slot >= 0 ? first.subjTerm.slot : slot(alp.getSubjectVar().getName());
		int objSlot = first.objTerm.slot >= 0 ? first.objTerm.slot : slot(alp.getObjectVar().getName());
		return new PathPlan(first.pattern, steps, subjSlot, first.subjTerm.constant,
				objSlot, first.objTerm.constant, alp.getMinLength() == 0);
	}

	/**
	 * Accepts only statement patterns, and unions of them that do not change variable scope. Each
	 * must have a constant predicate and no context slot, and each appends one alternative.
	 * Returns false for any other shape.
	 */
	private boolean compilePathAlternatives(TupleExpr expression, Var subjVar, Var objVar,
			java.util.List<CompiledPathStep> alternatives) {
		if (expression instanceof Union) {
			Union union = (Union) expression;
			return !union.isVariableScopeChange()
					&& compilePathAlternatives(union.getLeftArg(), subjVar, objVar, alternatives)
					&& compilePathAlternatives(union.getRightArg(), subjVar, objVar, alternatives);
		}
		if (!(expression instanceof StatementPattern)) {
			return false;
		}
		StatementPattern statement = (StatementPattern) expression;
		PatternPlan pattern = compileStatementPattern(statement);
		if (pattern == null || !pattern.p.isConstant() || pattern.p.hasSlot()
				|| pattern.c.hasSlot()) {
			return false;
		}

		// When both endpoints share a name, the positions are fixed at subject 0 and object 2, and
		// the pattern must use that name in both places.
		boolean sameEndpoint = subjVar.getName().equals(objVar.getName());
		int subjPos = sameEndpoint ? 0 : endpointPosition(statement, subjVar);
		int objPos = sameEndpoint ? 2 : endpointPosition(statement, objVar);
		if (sameEndpoint && (!statement.getSubjectVar().getName().equals(subjVar.getName())
				|| !statement.getObjectVar().getName().equals(objVar.getName()))) {
			return false;
		}
		// Both endpoints must occupy the subject or object, in different positions; an endpoint in
		// the predicate position declines.
		if (subjPos < 0 || objPos < 0 || subjPos == objPos) {
			return false;
		}
		Term subjTerm = subjPos == 0 ? pattern.s : pattern.o;
		Term objTerm = objPos == 0 ? pattern.s : pattern.o;
		// A pattern that repeats a slot is allowed only when that slot is the one shared endpoint,
		// as in the same-name case.
		if (pattern.hasRepeatedSlot()
				&& (subjTerm.slot < 0 || subjTerm.slot != objTerm.slot)) {
			return false;
		}
		alternatives.add(new CompiledPathStep(pattern, subjTerm, objTerm, subjPos, objPos));
		return true;
	}

	/**
	 * Terms must match in slot, constant and bind constant; contexts must match in term, named
	 * scope and id list.
	 */
	private static boolean compatiblePathStep(CompiledPathStep left, CompiledPathStep right) {
		return sameTerm(left.subjTerm, right.subjTerm)
				&& sameTerm(left.objTerm, right.objTerm)
				&& sameTerm(left.pattern.c, right.pattern.c)
				&& left.pattern.namedContextScope == right.pattern.namedContextScope
				&& java.util.Arrays.equals(left.pattern.contexts.ids, right.pattern.contexts.ids);
	}

	private static boolean sameTerm(Term left, Term right) {
		return left.slot == right.slot && left.constant == right.constant && left.bindConstant == right.bindConstant;
	}

	/**
	 * Returns 0 if the name is the subject, 2 if it is the object, otherwise -1. When it appears
	 * in both, the subject wins.
	 */
	static int endpointPosition(StatementPattern sp, Var endpoint) {
		// subject position 0, object position 2, otherwise -1
		if (sp.getSubjectVar().getName().equals(endpoint.getName())) {
			return 0;
		}
		if (sp.getObjectVar().getName().equals(endpoint.getName())) {
			return 2;
		}
		return -1;
	}

	private static final class CompiledPathStep {
		final PatternPlan pattern;
		final Term subjTerm;
		final Term objTerm;
		final int subjPos;
		final int objPos;

		CompiledPathStep(PatternPlan pattern, Term subjTerm, Term objTerm, int subjPos, int objPos) {
			this.pattern = pattern;
			this.subjTerm = subjTerm;
			this.objTerm = objTerm;
			this.subjPos = subjPos;
			this.objPos = objPos;
		}
	}

	/**
	 * Joins {@code left} and {@code right}, hoisting an island out of a left inner join above {@code right} when that
	 * is sound; otherwise produces the plain join.
	 */
	private SlotPlan joinWithIslandHoist(SlotPlan left, SlotPlan right) {
		// Rewrites Join(Join(core, island), right) as Join(Join(core, right), island), so that the
		// native parts join first and the island is evaluated on their combined rows. It applies
		// only when the hoist preconditions hold; otherwise the plain join is returned.
		if (islandsEnabled && left instanceof JoinPlan && !(right instanceof GenericEvalPlan)) {
			JoinPlan inner = (JoinPlan) left;
			GenericEvalPlan island = null;
			SlotPlan core = null;
			if (inner.right instanceof GenericEvalPlan) {
				island = (GenericEvalPlan) inner.right;
				core = inner.left;
			} else {
				if (inner.left instanceof GenericEvalPlan) {
					island = (GenericEvalPlan) inner.left;
					core = inner.right;
				}
			}
			if (island != null && hoistableAcross(island, core.producedMask() | right.producedMask())) {
				LmdbNativeAggregateCompiler.ISLAND_HOISTS.incrementAndGet();
				return SlotPlan.join(SlotPlan.join(core, right), island);
			}
		}
		return SlotPlan.join(left, right);
	}

	/**
	 * The hoisting preconditions: the island must be discardable, not mapping-parameterized, and share no variable
	 * with the surrounding produced slots.
	 */
	private boolean hoistableAcross(GenericEvalPlan island, long surroundingMask) {
		// Facts that are unknown, mapping-parameterized or not discardable block hoisting.
		NativeTupleFacts facts = island.descriptor.facts();
		if (facts == null || facts.mappingParameterized() || !facts.discardable()) {
			return false;
		}
		// the island must not reference a variable produced around it
		long remaining = surroundingMask & ~island.producedMask;
		while (remaining != 0L) {
			int slot = Long.numberOfTrailingZeros(remaining);
			remaining &= remaining - 1L;
			if (slot < slotNames.size() && island.varNames.contains(slotNames.get(slot))) {
				return false;
			}
		}
		// ...and must not produce a slot that is also produced around it
		return (surroundingMask & island.producedMask) == 0L;
	}

	/**
	 * Scans quoted triples natively when triple terms are enabled and the source supports the
	 * scan. Constants resolve with masks 1, 2 and 4 for subject, predicate and object, and the
	 * expression variable uses its layout mask. An unknown constant sets constantMiss instead of
	 * declining, and a null variable declines.
	 */
	private SlotPlan compileTripleRef(TripleRef ref) {
		if (!LmdbNativeValueCodec.nativeTripleTermsEnabled() || !source.supportsTripleTermScan()) {
			return null;
		}
		long[] constants = new long[4];
		int[] slots = new int[4];
		Var[] vars = { ref.getSubjectVar(), ref.getPredicateVar(), ref.getObjectVar(), ref.getExprVar() };
		boolean constantMiss = false;
		for (int i = 0; i < vars.length; i++) {
			Var var = vars[i];
			if (var == null) {
				return null;
			}
			if (var.hasValue()) {
				slots[i] = -1;
				long id = idOf(var.getValue(), i < 3 ? 1 << i : layout.positionMask(var.getName()));
				constants[i] = id;
				constantMiss |= id == -1L;
			} else {
				slots[i] = slot(var.getName());
				constants[i] = -1L;
			}
		}
		return new TripleTermScanPlan(slots[0], slots[1], slots[2], slots[3],
				constants[0], constants[1], constants[2], constants[3], constantMiss);
	}

	/**
	 * Compiles LATERAL natively as a LateralPlan that runs the right side per left row with the
	 * input slots in inputMask. Tuple-function groups, a disabled switch and laterals whose
	 * visibility is not exact are declined.
	 */
	private SlotPlan compileLateral(Lateral lateral, boolean duplicateInsensitive) {
		// tuple-function groups are left to the generic evaluator
		if (lateral.getRightArg() instanceof Join
				&& org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.TupleFunctionGroupQueryEvaluationStep
						.isTupleFunctionGroup((Join) lateral.getRightArg())) {
			return null;
		}
		if (!nativeLateralEnabled() || !lateralVisibilityExact(lateral, java.util.Set.of())) {
			return null;
		}
		SlotPlan left = compileTupleOrIsland(lateral.getLeftArg(), duplicateInsensitive);
		if (left == null) {
			return null;
		}
		// the right side sees the enclosing lateral frame inputs plus this lateral's own inputs
		TupleExpr rightArg = lateral.getRightArg();
		// Widens the lateral inputs for the right arm only; the finally block restores the
		// previous set even if compilation throws.
		Set<String> previousLateralFrameInputs = lateralFrameInputNames;
		java.util.LinkedHashSet<String> scopedLateralFrameInputs = new java.util.LinkedHashSet<>(
				previousLateralFrameInputs);
		scopedLateralFrameInputs.addAll(lateral.getRightInputBindingNames());
		lateralFrameInputNames = java.util.Collections.unmodifiableSet(scopedLateralFrameInputs);
		SlotPlan right;
		try {
			String[] frameInputNames = lateralSubqueryFrameInputNames(rightArg, lateralFrameInputNames);
			// a plain fragment compiles inline; a subquery or scope change becomes a native subquery
			right = isSubqueryBoundary(rightArg) || TupleExprs.isVariableScopeChange(rightArg)
					? compileNativeSubquery(rightArg, frameInputNames, lateral.getRightInputBindingNames())
					: compileTupleOrIsland(rightArg, duplicateInsensitive);
		} finally {
			lateralFrameInputNames = previousLateralFrameInputs;
		}
		if (right == null) {
			return null;
		}
		// an empty left side produces no rows
		if (left == EmptyPlan.INSTANCE) {
			return SlotPlan.empty();
		}
		long inputMask = 0L;
		// Only inputs that already have slots contribute; a right input never bound on the left
		// side is left out of the mask.
		for (String inputName : lateral.getRightInputBindingNames()) {
			int inputSlot = existingSlot(inputName);
			if (inputSlot >= 0) {
				inputMask |= 1L << inputSlot;
			}
		}
		return new LateralPlan(left, right, inputMask);
	}

	/**
	 * Skips Slice, Order, Distinct and Reduced wrappers. Without a projection every input is
	 * visible; under a projection only inputs the subquery binds remain, in the input set's order.
	 */
	private static String[] lateralSubqueryFrameInputNames(TupleExpr rightArg, Set<String> rightInputBindingNames) {
		TupleExpr node = rightArg;
		while (node instanceof Slice || node instanceof Order || node instanceof Distinct
				|| node instanceof Reduced) {
			node = ((UnaryTupleOperator) node).getArg();
		}
		if (!(node instanceof Projection)) {
			return rightInputBindingNames.toArray(String[]::new);
		}
		// a projection only sees inputs that it binds
		java.util.LinkedHashSet<String> visibleInputs = new java.util.LinkedHashSet<>(rightInputBindingNames);
		visibleInputs.retainAll(rightArg.getBindingNames());
		return visibleInputs.toArray(String[]::new);
	}

	/**
	 * Sets the lexical root and a binding analysis seeded with an empty binding set and the
	 * inherited frame inputs, compiles the tree, and restores both fields afterwards, so nested
	 * roots see their own analysis.
	 */
	private SlotPlan compileTupleRoot(TupleExpr expr, boolean duplicateInsensitive) {
		TupleExpr previous = lexicalCompileRoot;
		QueryAlgebraBindingAnalysis previousAnalysis = lexicalBindingAnalysis;
		lexicalCompileRoot = expr;
		QueryAlgebraBindingAnalysis input = QueryAlgebraBindingAnalysis.withBindingValues(expr,
				EmptyBindingSet.getInstance());
		lexicalBindingAnalysis = QueryAlgebraBindingAnalysis.withInputContextAndPossibleInputs(expr,
				input.rootContext(), inheritedFrameInputNames);
		try {
			return compileTuple(expr, duplicateInsensitive);
		} finally {
			lexicalCompileRoot = previous;
			lexicalBindingAnalysis = previousAnalysis;
		}
	}

	/**
	 * Dispatches on node type; the order of the checks matters. Demoted islands come first, then
	 * nested scope changes, then the specific node types, and island(expr) is the final fallback.
	 * A null result declines the enclosing plan.
	 */
	@Override
	SlotPlan compileTuple(TupleExpr expr, boolean duplicateInsensitive) {
		// a demoted island hosts its whole visible scope
		java.util.Set<String> demotedVisible = demotedIslands.get(expr);
		if (demotedVisible != null) {
			SlotPlan demoted = island(expr, demotedVisible);
			if (demoted != null) {
				return demoted;
			}
		}
		// The lexical root is excluded, so only scopes nested inside it are treated as subqueries
		// here.
		if (islandScopeChanges && expr != lexicalCompileRoot
				&& TupleExprs.isVariableScopeChange(expr)) {
			// a nested scope change compiles as a native subquery or an island
			SlotPlan nativeScope = compileNativeSubquery(expr);
			if (nativeScope != null) {
				return nativeScope;
			}
			return island(expr);
		}
		if (expr instanceof SingletonSet) {
			return SlotPlan.singleton();
		}
		if (expr instanceof Graph) {
			return compileNativeGraph((Graph) expr);
		}
		if (expr instanceof StatementPattern) {
			PatternPlan plan = compileStatementPattern((StatementPattern) expr);
			// A null pattern plan is compiled as a plan with no rows rather than as a decline.
			if (plan == null) {
				return SlotPlan.empty();
			}
			return plan;
		}
		if (expr instanceof TupleFunctionCall) {
			return compileTupleFunction((TupleFunctionCall) expr);
		}
		// A TripleRef the native scan cannot handle falls through the later checks to the island
		// fallback.
		if (expr instanceof TripleRef) {
			SlotPlan tripleScan = compileTripleRef((TripleRef) expr);
			if (tripleScan != null) {
				return tripleScan;
			}
		}
		if (expr instanceof Lateral) {
			SlotPlan lateral = compileLateral((Lateral) expr, duplicateInsensitive);
			if (lateral != null) {
				return lateral;
			}
		}
		// The fast union-of-predicates path is tried before the general step-body path, and an
		// island is used when both decline.
		if (expr instanceof ArbitraryLengthPath) {
			SlotPlan path = compilePath((ArbitraryLengthPath) expr);
			if (path == null) {
				path = compileGeneralPath((ArbitraryLengthPath) expr, duplicateInsensitive);
			}
			return path != null ? path : island(expr);
		}
		if (expr instanceof Join) {
			Join join = (Join) expr;
			TupleExpr leftArg = join.getLeftArg();
			TupleExpr rightArg = join.getRightArg();
			// Detects GRAPH frames that one side's subqueries take from the other side.
			boolean rightUsesGraph = ScopedLeftJoinIterator.GraphFrameMapping
					.forSubqueries(rightArg, leftArg).length > 0;
			boolean leftUsesGraph = ScopedLeftJoinIterator.GraphFrameMapping
					.forSubqueries(leftArg, rightArg).length > 0;
			// A right subquery that observes the left's bindings but needs no graph frames is
			// compiled as an independent native subquery.
			boolean independentSubqueryRight = !rightUsesGraph && !leftUsesGraph
					&& TupleExprs.subqueryObservesInjectedBindings(rightArg, leftArg.getBindingNames());
			if (independentSubqueryRight && forceInteriorIslands) {
				return island(join);
			}
			// The VALUES-based join rewrites are attempted only for joins with no graph frames or
			// injected subquery bindings.
			if (!rightUsesGraph && !leftUsesGraph && !independentSubqueryRight) {
				SlotPlan optimizerExactValues = compileJoinWithOptimizerExactValues(join, duplicateInsensitive);
				if (optimizerExactValues != null) {
					return optimizerExactValues;
				}
				SlotPlan foldedValuesFilter = compileJoinWithValuesFilter(join, duplicateInsensitive);
				if (foldedValuesFilter != null) {
					return foldedValuesFilter;
				}
				SlotPlan observedBelow = compileJoinWithValuesObservedBelow(join, duplicateInsensitive);
				if (observedBelow != null) {
					return observedBelow;
				}
			} else if (leftUsesGraph && !rightUsesGraph) {
				// compile the graph-using side as the right arm
				leftArg = join.getRightArg();
				rightArg = join.getLeftArg();
			}
			// Names observed across the two arms stay required in both, so neither arm prunes a
			// binding the other reads.
			Set<String> shared = observedAcrossNames(leftArg, rightArg);
			Set<String> previousRequired = requiredAggregateNames;
			SlotPlan left, right;
			try {
				requiredAggregateNames = withRequired(previousRequired, shared);
				left = compileTupleOrIsland(leftArg, duplicateInsensitive);
				// fresh set for the right arm
				requiredAggregateNames = withRequired(previousRequired, shared);
				right = independentSubqueryRight ? compileNativeSubquery(rightArg)
						: forceInteriorIslands
								? islandPreferred(rightArg, duplicateInsensitive)
								: compileTupleOrIsland(rightArg, duplicateInsensitive);
			} finally {
				requiredAggregateNames = previousRequired;
			}
			if (left == null || right == null) {
				// For an independent subquery the whole join falls back to one island; otherwise a
				// null arm declines.
				return independentSubqueryRight ? island(join) : null;
			}
			// The join has no rows, but a left side that cannot be discarded unevaluated is still
			// run through a drain guard.
			if (islandsEnabled && right == EmptyPlan.INSTANCE && left != EmptyPlan.INSTANCE
					&& !canDiscardWithoutEvaluation(leftArg)) {
				// the join is empty, but the left side must still be drained
				return new DrainGuardPlan(SlotPlan.empty(), left, true);
			}
			return joinWithIslandHoist(left, right);
		}
		if (expr instanceof LeftJoin) {
			LeftJoin leftJoin = (LeftJoin) expr;
			// Left joins forced into lexical frames skip pruning and become lexical-frame left
			// joins below.
			boolean lexicalFrame = forcedIslandLeftJoins.contains(leftJoin);
			// a right side whose bindings are never required cannot change duplicate-insensitive results
			if (!lexicalFrame && duplicateInsensitive
					&& Collections.disjoint(rightOnlyBindingNames(leftJoin), requiredAggregateNames)
					&& (!islandsEnabled || canDiscardWithoutEvaluation(leftJoin.getRightArg()))) {
				return compileTuple(leftJoin.getLeftArg(), true);
			}
			Set<String> observed = observedAcrossNames(leftJoin.getLeftArg(), leftJoin.getRightArg());
			if (leftJoin.hasCondition()) {
				// names read by the condition must stay required in both arms
				observed = withRequired(observed, VarNameCollector.process(leftJoin.getCondition()));
			}
			Set<String> previousRequired = requiredAggregateNames;
			SlotPlan left, right;
			try {
				requiredAggregateNames = withRequired(previousRequired, observed);
				left = compileTupleOrIsland(leftJoin.getLeftArg(), duplicateInsensitive);
				// fresh set for the right arm
				requiredAggregateNames = withRequired(previousRequired, observed);
				right = forceInteriorIslands
						? islandPreferred(leftJoin.getRightArg(), duplicateInsensitive)
						: compileTupleOrIsland(leftJoin.getRightArg(), duplicateInsensitive);
			} finally {
				requiredAggregateNames = previousRequired;
			}
			if (left == null || right == null) {
				return null;
			}
			ValueExpr condition = leftJoin.getCondition();
			if (condition != null) {
				// The condition is compiled against the slots that either arm always binds and
				// attached as a filter on the right arm, so unmatched left rows survive.
				NativeBooleanFilter filter = compileBoolean(condition,
						SlotPlan.assuredMask(left) | SlotPlan.assuredMask(right));
				if (filter == null) {
					// an uncompilable condition hosts the whole left join as an island
					return island(leftJoin);
				}
				right = SlotPlan.filter(right, filter, placeableFilterMask(condition));
			}
			if (lexicalFrame) {
				return SlotPlan.lexicalFrameLeftJoin(left, right, optionalProblemSlots(leftJoin));
			}
			TupleExpr rightArg = leftJoin.getRightArg();
			// A right side that contains a subquery or observes the left's bindings is joined by
			// hash on the shared names.
			boolean subqueryHashJoin = TupleExprs.containsSubquery(rightArg)
					|| TupleExprs.subqueryObservesInjectedBindings(rightArg, leftJoin.getLeftArg().getBindingNames());
			// a non-repeatable right side is materialized once instead of re-evaluated per left row
			boolean materializedReplay = !subqueryHashJoin
					&& !QueryEvaluationUtility.usesMappingParameterizedEvaluation(rightArg)
					&& !QueryEvaluationUtility.isRepeatable(rightArg);
			// This path is taken only when the right side takes no frame input from a slot the
			// left produces. The shared binding names become the join key slots.
			if ((subqueryHashJoin || materializedReplay)
					&& (subqueryFrameInputMask(right) & left.producedMask()) == 0L) {
				long sharedMask = 0L;
				for (String name : sharedBindingNames(leftJoin.getLeftArg(), leftJoin.getRightArg())) {
					sharedMask |= 1L << slot(name);
				}
				return SlotPlan.lexicalLeftJoin(left, right, LmdbNativeAggregateCompiler.slotsOf(sharedMask),
						subqueryHashJoin);
			}
			return SlotPlan.leftJoin(left, right);
		}
		if (expr instanceof Union) {
			SlotPlan left = compileTupleOrIsland(((Union) expr).getLeftArg(), duplicateInsensitive);
			SlotPlan right = compileTupleOrIsland(((Union) expr).getRightArg(), duplicateInsensitive);
			// Either arm declining declines the whole union.
			return left != null && right != null ? SlotPlan.union(left, right) : null;
		}
		if (expr instanceof Difference) {
			Difference difference = (Difference) expr;
			// The names MINUS compares on are required in both arms along with the names observed
			// across them.
			Set<String> comparisonNames = MinusQueryEvaluationStep.comparisonBindingNames(difference.getLeftArg(),
					difference.getRightArg());
			Set<String> shared = observedAcrossNames(difference.getLeftArg(), difference.getRightArg());
			shared.addAll(comparisonNames);
			Set<String> previousRequired = requiredAggregateNames;
			SlotPlan left, right;
			try {
				requiredAggregateNames = withRequired(previousRequired, shared);
				left = compileTupleOrIsland(difference.getLeftArg(), duplicateInsensitive);
				requiredAggregateNames = withRequired(previousRequired, shared);
				// The right arm is compiled with duplicate insensitivity off, independent of the
				// caller's setting.
				right = compileTupleOrIsland(difference.getRightArg(), false);
			} finally {
				requiredAggregateNames = previousRequired;
			}
			if (left == null || right == null) {
				return null;
			}
			long comparisonMask = 0L;
			for (String name : comparisonNames) {
				comparisonMask |= 1L << slot(name);
			}
			// With no comparison names, MINUS can remove no row, so only the left plan is kept,
			// provided the right side may be skipped.
			if (comparisonMask == 0L && canDiscardWithoutEvaluation(difference.getRightArg())) {
				// no shared variables: MINUS removes nothing
				return left;
			}
			return SlotPlan.minus(left, right, comparisonMask);
		}
		if (expr instanceof Filter) {
			Filter filter = (Filter) expr;
			// A filter that cannot see every binding compiles its argument with the condition's
			// inputs required and applies a projected condition, with no term-kind filter.
			if (!FilterBindingScope.allowsAllConditionBindings(filter)) {
				Set<String> previousRequired = requiredAggregateNames;
				requiredAggregateNames = withRequired(previousRequired, filterConditionInputNames(filter));
				SlotPlan input;
				try {
					input = compileTupleOrIsland(filter.getArg(), duplicateInsensitive);
				} finally {
					requiredAggregateNames = previousRequired;
				}
				if (input == null) {
					return null;
				}
				NativeBooleanFilter condition = compileProjectedFilter(filter);
				return SlotPlan.filter(input, recordFilterOutcomes(filter, condition),
						projectedFilterMask(filter, condition), null);
			}
			// The remaining rewrites are tried in order and the first non-null plan wins: joined
			// VALUES, a constant domain, a range, pushdown into a pattern, rewriting a left join
			// as an inner join, and a factorized left join. Only then is a general filter
			// compiled.
			SlotPlan joinedValuesSip = compileFilterOverJoinedValues(filter, duplicateInsensitive);
			if (joinedValuesSip != null) {
				return joinedValuesSip;
			}
			// constant-domain pushdown: drive the inner plan once per constant value
			ConstantFilter exactDomain = extractConstantFilter(filter.getCondition());
			// An empty id list is not pushed down, and the filter falls through to the other
			// strategies.
			if (exactDomain != null && exactDomain.ids.length > 0) {
				Set<String> previousRequired = requiredAggregateNames;
				HashSet<String> required = new HashSet<>(previousRequired);
				required.add(exactDomain.variable);
				// The domain variable is required while the inner plan compiles, so it cannot be
				// pruned away.
				requiredAggregateNames = required;
				try {
					SlotPlan domainDriven = compileTupleWithConstantFilter(filter.getArg(), exactDomain.variable, exactDomain.ids,
							exactDomain.values, duplicateInsensitive);
					if (domainDriven != null) {
						LmdbNativeAggregateCompiler.FILTER_INTO_PATTERN_PUSHDOWNS.incrementAndGet();
						return domainDriven;
					}
				} finally {
					requiredAggregateNames = previousRequired;
				}
			}
			// range pushdown into the filtered argument
			Set<String> previousRequiredForRange = requiredAggregateNames;
			HashSet<String> rangeRequired = new HashSet<>(previousRequiredForRange);
			rangeRequired.addAll(VarNameCollector.process(filter.getCondition()));
			requiredAggregateNames = rangeRequired;
			try {
				SlotPlan rangeDriven = compileTupleWithRangeFilter(filter.getArg(), filter.getCondition(),
						duplicateInsensitive);
				if (rangeDriven != null) {
					return rangeDriven;
				}
			} finally {
				requiredAggregateNames = previousRequiredForRange;
			}
			if (filter.getArg() instanceof StatementPattern) {
				SlotPlan pushedIntoPattern = compileFilterIntoStatementPattern((StatementPattern) filter.getArg(),
						filter.getCondition());
				if (pushedIntoPattern != null) {
					return pushedIntoPattern;
				}
			}
			// a filter that rejects unmatched optional rows turns the left join into an inner join
			SlotPlan innerJoined = compileLeftJoinFilterAsInnerJoin(filter, duplicateInsensitive);
			if (innerJoined != null) {
				return innerJoined;
			}
			SlotPlan factorized = compileFactorizedLeftJoinFilter(filter, duplicateInsensitive);
			if (factorized != null) {
				return factorized;
			}
			Set<String> previousRequired = requiredAggregateNames;
			// Inputs of the condition are required while the argument compiles, so the filter can
			// read them.
			HashSet<String> filterRequired = new HashSet<>(previousRequired);
			filterRequired.addAll(filterConditionInputNames(filter));
			requiredAggregateNames = filterRequired;
			SlotPlan arg;
			try {
				arg = filter.getArg() instanceof StatementPattern
						? compileRangeFilterIntoStatementPattern((StatementPattern) filter.getArg(),
								filter.getCondition())
						: null;
				if (arg == null) {
					arg = compileTupleOrIsland(filter.getArg(), duplicateInsensitive);
				}
			} finally {
				requiredAggregateNames = previousRequired;
			}
			if (arg == null) {
				return null;
			}
			// A condition that does not compile against the argument's assured slots hosts the
			// whole filter as an island.
			NativeBooleanFilter condition = compileBoolean(filter.getCondition(), SlotPlan.assuredMask(arg));
			if (condition == null) {
				return island(filter);
			}
			return SlotPlan.filter(arg, recordFilterOutcomes(filter, condition), placeableFilterMask(filter),
					termKindFilter(filter.getCondition()));
		}
		if (expr instanceof Extension) {
			Extension extension = (Extension) expr;
			// Variables read by each BIND expression are required in the argument so the copies
			// have inputs.
			Set<String> previousRequired = requiredAggregateNames;
			HashSet<String> extensionRequired = new HashSet<>(previousRequired);
			for (ExtensionElem elem : extension.getElements()) {
				extensionRequired.addAll(VarNameCollector.process(elem.getExpr()));
			}
			requiredAggregateNames = extensionRequired;
			SlotPlan arg;
			try {
				arg = compileTupleOrIsland(extension.getArg(), duplicateInsensitive);
			} finally {
				requiredAggregateNames = previousRequired;
			}
			if (arg == null) {
				return null;
			}
			CopyBinding[] copies = compileExtensionCopies(extension);
			// An extension whose copies cannot be compiled becomes an island; its argument plan is
			// then not used.
			return copies == null ? island(extension) : SlotPlan.extension(arg, copies);
		}
		if (expr instanceof BindingSetAssignment) {
			SlotPlan values = compileValuesOrIdentity((BindingSetAssignment) expr, duplicateInsensitive);
			return values != null ? values : island(expr);
		}
		if (expr instanceof ZeroLengthPath) {
			SlotPlan zeroLength = compileZeroLengthPath((ZeroLengthPath) expr);
			return zeroLength != null ? zeroLength : island(expr);
		}
		if (isSubqueryBoundary(expr)) {
			SlotPlan subquery = compileNativeSubquery(expr);
			return subquery != null ? subquery : island(expr);
		}
		if (TupleExprs.isVariableScopeChange(expr)) {
			SlotPlan subquery = compileNativeSubquery(expr);
			return subquery != null ? subquery : island(expr);
		}
		// A Distinct reaching this point compiles natively only in the zero-or-one path shape.
		if (expr instanceof Distinct) {
			SlotPlan zeroOrOne = compileZeroOrOnePathShape((Distinct) expr, duplicateInsensitive);
			return zeroOrOne != null ? zeroOrOne : island(expr);
		}
		// an EmptySet binds nothing and emits nothing
		if (expr instanceof org.eclipse.rdf4j.query.algebra.EmptySet) {
			// Without islands an EmptySet declines instead of compiling to an empty plan.
			return islandsEnabled ? SlotPlan.empty() : null;
		}
		return island(expr);
	}

	/**
	 * The frame-input slots consumed by graph and subquery plans anywhere within {@code plan}.
	 */
	static long subqueryFrameInputMask(SlotPlan plan) {
		if (plan instanceof NativeGraphPlan) {
			return ((NativeGraphPlan) plan).frameInputMask();
		}
		if (plan instanceof NativeSubqueryPlan) {
			return ((NativeSubqueryPlan) plan).frameInputMask();
		}
		if (plan instanceof MultiJoinPlan) {
			long mask = 0L;
			for (SlotPlan child : ((MultiJoinPlan) plan).children) {
				mask |= subqueryFrameInputMask(child);
			}
			return mask;
		}
		if (plan instanceof JoinPlan) {
			return subqueryFrameInputMask(((JoinPlan) plan).left) | subqueryFrameInputMask(((JoinPlan) plan).right);
		}
		if (plan instanceof LeftJoinPlan) {
			return subqueryFrameInputMask(((LeftJoinPlan) plan).left)
					| subqueryFrameInputMask(((LeftJoinPlan) plan).right);
		}
		if (plan instanceof UnionPlan) {
			return subqueryFrameInputMask(((UnionPlan) plan).left) | subqueryFrameInputMask(((UnionPlan) plan).right);
		}
		if (plan instanceof OrderedUnionPlan) {
			return subqueryFrameInputMask(((OrderedUnionPlan) plan).left)
					| subqueryFrameInputMask(((OrderedUnionPlan) plan).right);
		}
		if (plan instanceof MinusPlan) {
			return subqueryFrameInputMask(((MinusPlan) plan).left) | subqueryFrameInputMask(((MinusPlan) plan).right);
		}
		if (plan instanceof FilterPlan) {
			return subqueryFrameInputMask(((FilterPlan) plan).arg);
		}
		if (plan instanceof ExtensionPlan) {
			return subqueryFrameInputMask(((ExtensionPlan) plan).arg);
		}
		if (plan instanceof RowDistinctPlan) {
			return subqueryFrameInputMask(((RowDistinctPlan) plan).arg);
		}
		if (plan instanceof DrainGuardPlan) {
			DrainGuardPlan guard = (DrainGuardPlan) plan;
			return subqueryFrameInputMask(guard.delegate) | subqueryFrameInputMask(guard.drained);
		}
		if (plan instanceof EntryBindingCompatibilityPlan) {
			return subqueryFrameInputMask(((EntryBindingCompatibilityPlan) plan).arg);
		}
		return 0L;
	}

	/** The slots of names used by the optional side (or its condition) that the left side does not bind. */
	private int[] optionalProblemSlots(LeftJoin leftJoin) {
		java.util.LinkedHashSet<String> problemNames = new java.util.LinkedHashSet<>(VarNameCollector.process(
				leftJoin.getRightArg()));
		if (leftJoin.hasCondition()) {
			problemNames.addAll(VarNameCollector.process(leftJoin.getCondition()));
		}
		problemNames.removeAll(leftJoin.getLeftArg().getBindingNames());
		long mask = 0L;
		for (String name : problemNames) {
			mask |= 1L << slot(name);
		}
		return LmdbNativeAggregateCompiler.slotsOf(mask);
	}

	/**
	 * Frame inputs are names that may be bound where the subquery sits, appear in its body and
	 * already have slots. Lateral inputs are then added only where the subquery can see them.
	 */
	private SlotPlan compileNativeSubquery(TupleExpr expr) {
		// frame inputs: names that may be bound at this point, are observed by the body and already have slots,
		// excluding lateral inputs, which are added separately below
		java.util.LinkedHashSet<String> frameInputNames = new java.util.LinkedHashSet<>();
		if (lexicalBindingAnalysis != null) {
			java.util.LinkedHashSet<String> bodyInputs = new java.util.LinkedHashSet<>(VarNameCollector.process(expr));
			// Collects every name the body could bind anywhere, including the possible names of
			// VALUES blocks, on top of the variables it reads.
			expr.visit(new org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				protected void meetNode(org.eclipse.rdf4j.query.algebra.QueryModelNode n) {
					if (n instanceof TupleExpr) {
						bodyInputs.addAll(((TupleExpr) n).getBindingNames());
					}
					if (n instanceof org.eclipse.rdf4j.query.algebra.BindingSetAssignment) {
						bodyInputs.addAll(
								((org.eclipse.rdf4j.query.algebra.BindingSetAssignment) n).getPossibleBindingNames());
					}
					super.meetNode(n);
				}
			});
			frameInputNames.addAll(lexicalBindingAnalysis.contextAt(expr).maybeBoundNames());
			frameInputNames.retainAll(bodyInputs);
			frameInputNames.removeAll(lateralFrameInputNames);
			frameInputNames.removeAll(inheritedLateralFrameInputNames);
			// Restricting to existing slots means no slot is allocated for a frame input that
			// nothing outside has bound.
			frameInputNames.retainAll(slots.keySet());
		}
		if (!lateralFrameInputNames.isEmpty()) {
			Collections.addAll(frameInputNames, lateralSubqueryFrameInputNames(expr, lateralFrameInputNames));
		}
		if (!inheritedLateralFrameInputNames.isEmpty()) {
			Collections.addAll(frameInputNames, lateralSubqueryFrameInputNames(expr, inheritedLateralFrameInputNames));
		}
		return compileNativeSubquery(expr, frameInputNames.toArray(String[]::new));
	}

	/**
	 * Compiles GRAPH as a NativeGraphPlan that outputs its binding names and reads substitution
	 * and lateral inputs, restricted to the names it references.
	 */
	private SlotPlan compileNativeGraph(Graph graph) {
		String[] outNames = graph.getBindingNames().toArray(String[]::new);
		int[] outSlots = new int[outNames.length];
		for (int i = 0; i < outSlots.length; i++) {
			outSlots[i] = slot(outNames[i]);
		}
		// substitution and lateral inputs, restricted to names the GRAPH references
		java.util.LinkedHashSet<String> parameterNames = new java.util.LinkedHashSet<>(context
				.getSubstitutionBindingNames());
		parameterNames.addAll(java.util.Arrays.asList(
				lateralSubqueryFrameInputNames(graph, lateralFrameInputNames)));
		parameterNames.addAll(java.util.Arrays.asList(
				lateralSubqueryFrameInputNames(graph, inheritedLateralFrameInputNames)));
		parameterNames.retainAll(VarNameCollector.process(graph));
		String[] frameInputNames = parameterNames.toArray(String[]::new);
		int[] frameInputSlots = new int[frameInputNames.length];
		for (int i = 0; i < frameInputSlots.length; i++) {
			frameInputSlots[i] = slot(frameInputNames[i]);
		}
		if (slotNames.size() > 60) {
			slotBudgetExceeded = true;
			return null;
		}
		java.util.LinkedHashSet<String> lateralNames = new java.util.LinkedHashSet<>(
				inheritedLateralFrameInputNames);
		lateralNames.addAll(lateralFrameInputNames);
		// Evaluating a graph plan requires an execution context.
		requiresExecutionContext = true;
		return new NativeGraphPlan(graph, context, strategy, source, outSlots, outNames,
				frameInputSlots, frameInputNames, inheritedFrameInputNames, lateralNames);
	}

	private SlotPlan compileNativeSubquery(TupleExpr expr, String[] frameInputNames) {
		return compileNativeSubquery(expr, frameInputNames, java.util.Set.of());
	}

	/**
	 * Builds graph frame mappings for the body: the graph frames it declares, plus an identity
	 * mapping for each frame input. Parameters of graph frames inside the body, and any parameter
	 * the boundary projection inherits, are private to it.
	 */
	private SlotPlan compileNativeSubquery(TupleExpr expr, String[] frameInputNames,
			Set<String> declaredLateralInputNames) {
		java.util.LinkedHashSet<ScopedLeftJoinIterator.GraphFrameMapping> mappings = new java.util.LinkedHashSet<>(
				java.util.Arrays.asList(subqueryGraphFrames(expr)));
		java.util.LinkedHashSet<String> privateGraphParameters = new java.util.LinkedHashSet<>();
		// graph parameters introduced within this body are private to it
		for (ScopedLeftJoinIterator.GraphFrameMapping mapping : mappings) {
			privateGraphParameters.add(mapping.parameterName());
		}
		Projection boundary = boundaryProjection(expr);
		if (boundary != null && boundary.getInheritedGraphParameter() != null) {
			privateGraphParameters.add(boundary.getInheritedGraphParameter());
		}
		for (String frameInputName : frameInputNames) {
			mappings.add(new ScopedLeftJoinIterator.GraphFrameMapping(frameInputName, frameInputName));
		}
		ScopedLeftJoinIterator.GraphFrameMapping[] graphFrames = mappings
				.toArray(new ScopedLeftJoinIterator.GraphFrameMapping[0]);
		Set<String> bodyFrameInputNames = inheritedFrameInputNames;
		Set<String> bodyLateralFrameInputNames = inheritedLateralFrameInputNames;
		// Only with frames or private parameters does the body get extended frame-input sets;
		// otherwise it inherits the planner's sets unchanged.
		if (graphFrames.length > 0 || !privateGraphParameters.isEmpty()) {
			java.util.LinkedHashSet<String> frameInputs = new java.util.LinkedHashSet<>(inheritedFrameInputNames);
			frameInputs.addAll(privateGraphParameters);
			for (ScopedLeftJoinIterator.GraphFrameMapping graphFrame : graphFrames) {
				frameInputs.add(graphFrame.parameterName());
			}
			bodyFrameInputNames = java.util.Collections.unmodifiableSet(frameInputs);
			java.util.LinkedHashSet<String> lateralFrames = new java.util.LinkedHashSet<>(
					inheritedLateralFrameInputNames);
			// Frame inputs that come from lateral scopes stay lateral inside the body.
			for (String frameInputName : frameInputNames) {
				if (lateralFrameInputNames.contains(frameInputName)
						|| inheritedLateralFrameInputNames.contains(frameInputName)) {
					lateralFrames.add(frameInputName);
				}
			}
			bodyLateralFrameInputNames = java.util.Collections.unmodifiableSet(lateralFrames);
		}
		NativeSubqueryPlan.BoundExecution prepared = prepareNativeSubquery(expr, context, strategy, source,
				bodyFrameInputNames, bodyLateralFrameInputNames, declaredLateralInputNames);
		if (prepared == null) {
			return null;
		}
		String[] outNames = expr.getBindingNames().toArray(String[]::new);
		int[] outSlots = new int[outNames.length];
		for (int i = 0; i < outSlots.length; i++) {
			outSlots[i] = slot(outNames[i]);
		}
		int[] frameInputSlots = new int[graphFrames.length];
		String[] frameInputSourceNames = new String[graphFrames.length];
		String[] graphParameterNames = new String[graphFrames.length];
		for (int i = 0; i < frameInputSlots.length; i++) {
			frameInputSourceNames[i] = graphFrames[i].sourceName();
			graphParameterNames[i] = graphFrames[i].parameterName();
			frameInputSlots[i] = slot(frameInputSourceNames[i]);
		}
		// The output and frame-input slots are allocated only after the body is prepared, so the
		// budget check comes after them.
		if (slotNames.size() > 60) {
			slotBudgetExceeded = true;
			return null;
		}
		requiresExecutionContext = true;
		NativeSubqueryPlan.WorkerFactory workerFactory = null;
		// Only a repeatable body gets a worker factory; a worker recompiles its own clone against
		// its own source and context.
		if (QueryEvaluationUtility.isRepeatable(expr)) {
			TupleExpr recipe = expr.clone();
			NativeGraphFusion.linkLogicalOrigins(expr, recipe);
			// a parallel worker recompiles its own copy of the repeatable body
			NativeValuePositionAnalysis recipePositions = strategy.copyValuePositions(expr, recipe);
			Set<String> recipeFrameInputNames = java.util.Set.copyOf(bodyFrameInputNames);
			Set<String> recipeLateralFrameInputNames = java.util.Set.copyOf(bodyLateralFrameInputNames);
			Set<String> recipeDeclaredLateralInputs = java.util.Set.copyOf(declaredLateralInputNames);
			workerFactory = worker -> {
				TupleExpr copy = recipe.clone();
				NativeGraphFusion.linkLogicalOrigins(recipe, copy);
				LmdbNativeEvaluationStrategy workerStrategy = strategy.forWorker(worker.source());
				QueryEvaluationContext recipeContext = worker.evaluationContext() == null
						? context : worker.evaluationContext();
				NativeLmdbQuerySource workerSource = worker.source();
				// A worker whose source carries synthetic values gets a generic context derived
				// from that source's execution context; otherwise it reuses the recipe context.
				QueryEvaluationContext workerContext = workerSource instanceof SyntheticValueSource
						? new BindingSetQueryEvaluationContext(
								((SyntheticValueSource) workerSource).executionContext()
										.genericContext(recipeContext, workerStrategy))
						: recipeContext;
				NativeValuePositionAnalysis workerPositions = recipePositions == null
						? null : recipePositions.copySubtree(recipe, copy);
				return workerStrategy.withValuePositions(workerPositions,
						() -> prepareNativeSubquery(copy, workerContext, workerStrategy, worker.source(),
						recipeFrameInputNames, recipeLateralFrameInputNames, recipeDeclaredLateralInputs));
			};
		}
		return new NativeSubqueryPlan(prepared.step(), outSlots, outNames,
				frameInputSlots, frameInputSourceNames, graphParameterNames,
				privateGraphParameters.toArray(String[]::new),
				boundary, prepared.context(), workerFactory, prepared.lateralStepFactory());
	}

	/**
	 * Compiles the semantic subquery once. With declared lateral inputs it also keeps a factory
	 * that re-scopes the right side to the inputs of the actual domain at execution time.
	 */
	private static NativeSubqueryPlan.BoundExecution prepareNativeSubquery(TupleExpr expr,
			QueryEvaluationContext context, LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source, Set<String> frameInputNames, Set<String> lateralFrameInputNames,
			Set<String> declaredLateralInputNames) {
		QueryEvaluationStep step = LmdbNativeAggregateCompiler.tryCompileSemanticSubquery(
				expr, context, strategy, source, frameInputNames, lateralFrameInputNames);
		if (step == null) {
			return null;
		}
		java.util.function.BiFunction<Set<String>, NativeExecutionContext, QueryEvaluationStep> scopedStep = null;
		if (!declaredLateralInputNames.isEmpty()) {
			GenericSubplanDescriptor descriptor = GenericSubplanDescriptor.create(expr, strategy);
			Set<String> declaredInputs = Set.copyOf(declaredLateralInputNames);
			Set<String> prepareFrameInputNames = Set.copyOf(frameInputNames);
			Set<String> prepareLateralFrameInputNames = Set.copyOf(lateralFrameInputNames);
			// re-scope the lateral right side to the declared inputs of the actual domain
			scopedStep = (originalDomain, execution) -> descriptor.prepare(() -> {
				TupleExpr original = (TupleExpr) descriptor.pinnedExpr();
				TupleExpr scoped = LateralQueryEvaluationStep.prepareRightScope(
						original, declaredInputs, originalDomain);
				// When re-scoping leaves the tree unchanged, the step compiled up front is reused.
				if (scoped == original) {
					return step;
				}
				NativeValuePositionAnalysis positions = strategy.copyValuePositions(original, scoped);
				QueryEvaluationContext evaluationContext = new BindingSetQueryEvaluationContext(
						execution.genericContext(context, strategy));
				QueryEvaluationStep nativeStep = strategy.withValuePositions(positions,
						() -> LmdbNativeAggregateCompiler.tryCompileSemanticSubquery(
						scoped, evaluationContext, strategy, source, prepareFrameInputNames,
						prepareLateralFrameInputNames));
				if (nativeStep != null) {
					return nativeStep;
				}
				// When the re-scoped body cannot be compiled natively, the generic fallback is
				// recorded for explain output and a generic precompiled step is returned.
				LmdbNativeExplain.recordExecutionPath(expr, "genericFallback(lateralScope)");
				return GenericSubplanDescriptor.create(scoped, strategy, positions)
						.genericPrecompile(strategy, evaluationContext);
			});
		}
		return new NativeSubqueryPlan.BoundExecution(step, context, scopedStep);
	}

	/**
	 * Graph frames are resolved against both the names with slots and the inherited frame inputs.
	 */
	private ScopedLeftJoinIterator.GraphFrameMapping[] subqueryGraphFrames(TupleExpr expr) {
		java.util.LinkedHashSet<String> contextNames = new java.util.LinkedHashSet<>(slots.keySet());
		contextNames.addAll(inheritedFrameInputNames);
		return ScopedLeftJoinIterator.GraphFrameMapping.forSubqueries(expr, contextNames);
	}

	private static boolean isSubqueryBoundary(TupleExpr expr) {
		Projection projection = boundaryProjection(expr);
		return projection != null && projection.isSubquery();
	}

	/**
	 * Unwraps a QueryRoot and any Slice, Order, Distinct and Reduced layers to reach a projection,
	 * or returns null.
	 */
	private static Projection boundaryProjection(TupleExpr expr) {
		TupleExpr node = expr;
		if (node instanceof QueryRoot) {
			node = ((QueryRoot) node).getArg();
		}
		while (node instanceof Slice || node instanceof Order || node instanceof Distinct
				|| node instanceof Reduced) {
			node = ((UnaryTupleOperator) node).getArg();
		}
		return node instanceof Projection ? (Projection) node : null;
	}

	/**
	 * Compiles a tuple function call against the slot layout; its results are computed values.
	 */
	private SlotPlan compileTupleFunction(TupleFunctionCall call) {
		// An unregistered function URI throws QueryEvaluationException at compile time instead of
		// declining with null.
		TupleFunction function = TupleFunctionRegistry.getInstance()
				.get(call.getURI())
				.orElseThrow(() -> new QueryEvaluationException("Unknown tuple function '" + call.getURI() + "'"));
		QueryValueEvaluationStep[] arguments = new QueryValueEvaluationStep[call.getArgs().size()];
		for (int i = 0; i < arguments.length; i++) {
			arguments[i] = strategy.precompile(call.getArgs().get(i), slotAwareContext());
		}
		int[] resultSlots = new int[call.getResultVars().size()];
		Value[] resultConstants = new Value[resultSlots.length];
		for (int i = 0; i < resultSlots.length; i++) {
			Var result = call.getResultVars().get(i);
			resultSlots[i] = slot(result.getName());
			// A constant result variable keeps its value, presumably so the plan can check
			// produced values against it.
			resultConstants[i] = result.getValue();
		}
		// Tuple-function results are computed values, which makes compileGroup treat its
		// aggregates as serial-only.
		sawComputedValueCopy = true;
		return new TupleFunctionPlan(function, arguments, strategy.valueFactory(), resultSlots, resultConstants);
	}

	/**
	 * Compiles a zero-length path that binds each endpoint to itself in every context it
	 * enumerates. Endpoints or contexts bound through the API decline, as does an unbound context
	 * variable.
	 */
	private SlotPlan compileZeroLengthPath(ZeroLengthPath zeroLength) {
		Var subject = zeroLength.getSubjectVar();
		Var object = zeroLength.getObjectVar();
		// endpoints or contexts bound through the API are declined
		if (subject.hasApiInputOrigin() || object.hasApiInputOrigin()
				|| (zeroLength.getContextVar() != null && zeroLength.getContextVar().hasApiInputOrigin())) {
			return null;
		}
		long[] enumerationContexts = pathEnumerationContexts(zeroLength.getContextVar());
		if (enumerationContexts == DECLINED_CONTEXTS) {
			return null;
		}
		long[] subj = zeroLengthEndpoint(zeroLength.getSubjectVar());
		if (subj == null) {
			return null;
		}
		long[] obj = zeroLengthEndpoint(zeroLength.getObjectVar());
		if (obj == null) {
			return null;
		}
		return new ZeroLengthPathPlan((int) subj[0], subj[1], (int) obj[0], obj[1],
				enumerationContexts,
				subject.isConstant() || object.isConstant(),
				context.getSubstitutionBindingNames().contains(subject.getName()),
				context.getSubstitutionBindingNames().contains(object.getName()));
	}

	/**
	 * A sentinel compared by identity. A fresh empty array instead means there are no contexts to
	 * enumerate.
	 */
	private static final long[] DECLINED_CONTEXTS = new long[0];

	/**
	 * The context ids a path enumerates: the whole dataset constraint without a context variable, the constant
	 * context if it lies within the constraint, {@link #DECLINED_CONTEXTS} for an unbound context variable.
	 */
	private long[] pathEnumerationContexts(Var contextVar) {
		ContextConstraint constraint = compileContextConstraint(
				contextVar != null ? StatementPattern.Scope.NAMED_CONTEXTS : StatementPattern.Scope.DEFAULT_CONTEXTS,
				context.getDataset());
		if (contextVar == null) {
			return constraint.ids;
		}
		if (!contextVar.hasValue()) {
			return DECLINED_CONTEXTS;
		}
		long ctxConst = idOf(contextVar.getValue(), 8);
		return ctxConst != -1L && constraint.contains(ctxConst) ? new long[] { ctxConst } : new long[0];
	}

	/**
	 * Returns {slot, id}. A variable gives {slot, -1}, and an anonymous constant gives slot -1.
	 * Constants resolve with mask 5, which is subject 1 | object 4. An unknown constant is
	 * interned into the plan catalog only when its absence can be proved safely; otherwise the
	 * method returns null.
	 */
	private long[] zeroLengthEndpoint(Var var) {
		if (var.hasValue()) {
			long id = idOf(var.getValue(), 5);
			if (id == -1L) {
				// an unknown constant is interned into the plan catalog when that is safe
				if (!termSafeAbsenceProof(var.getValue())) {
					return null;
				}
				planValueCatalog.internConstant(var.getValue());
				id = planValueCatalog.idOf(var.getValue());
				if (id == -1L) {
					return null;
				}
			}
			return new long[] { var.isAnonymous() ? -1 : slot(var.getName()), id };
		}
		return new long[] { slot(var.getName()), -1L };
	}

	/**
	 * Compiles an arbitrary-length path whose step is any native fragment, copying its endpoints
	 * to private slot names. The fragment must compile without islands; otherwise the method
	 * declines.
	 */
	private SlotPlan compileGeneralPath(ArbitraryLengthPath alp, boolean duplicateInsensitive) {
		if (!GeneralPathPlan.enabled()) {
			return null;
		}
		Var contextVar = alp.getContextVar();
		if (alp.getSubjectVar().hasApiInputOrigin() || alp.getObjectVar().hasApiInputOrigin()
				|| contextVar != null && contextVar.hasApiInputOrigin()) {
			return null;
		}
		boolean termInput = alp.getSubjectVar().isConstant() || alp.getObjectVar().isConstant()
				|| context.getSubstitutionBindingNames().contains(alp.getSubjectVar().getName())
				|| context.getSubstitutionBindingNames().contains(alp.getObjectVar().getName());
		// With a constant or substituted endpoint, a step that may match without an edge is
		// declined.
		if (termInput && pathStepMayBeNullable(alp.getPathExpression())) {
			return null;
		}
		// A constant context that is unknown to the store cannot match, so the path compiles to an
		// empty plan.
		if (contextVar != null && contextVar.hasValue()
				&& idOf(contextVar.getValue(), 8) == -1L) {
			return SlotPlan.empty();
		}
		ContextConstraint contextConstraint = compileContextConstraint(
				contextVar == null ? StatementPattern.Scope.DEFAULT_CONTEXTS
						: StatementPattern.Scope.NAMED_CONTEXTS,
				context.getDataset());
		int contextSlot = -1;
		long contextConst = -1L;
		long[] enumerationContexts;
		if (contextVar == null) {
			enumerationContexts = contextConstraint.ids;
		} else if (contextVar.hasValue()) {
			long contextId = idOf(contextVar.getValue(), 8);
			enumerationContexts = contextConstraint.contains(contextId) ? new long[] { contextId } : new long[0];
			if (!contextVar.isAnonymous()) {
				contextSlot = slot(contextVar.getName());
				contextConst = contextId;
			}
		} else {
			contextSlot = slot(contextVar.getName());
			enumerationContexts = contextConstraint.ids;
		}
		String subjName = alp.getSubjectVar().getName();
		String objName = alp.getObjectVar().getName();
		// A path from a variable back to itself, such as ?x :p* ?x, is declined.
		if (subjName.equals(objName)) {
			return null; // a path from a variable back to itself is declined
		}
		long[] subj = zeroLengthEndpoint(alp.getSubjectVar());
		if (subj == null) {
			return null;
		}
		long[] obj = zeroLengthEndpoint(alp.getObjectVar());
		if (obj == null) {
			return null;
		}
		int pathScope = nextGeneralPathScope++;
		String stepSubjName = "#pathStart" + pathScope;
		String stepObjName = "#pathEnd" + pathScope;
		// private endpoint names keep the copied step body from aliasing surrounding variables
		TupleExpr stepExpr = alp.getPathExpression().clone();
		stepExpr.visit(new org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Var var) {
				if (subjName.equals(var.getName())) {
					var.replaceWith(Var.of(stepSubjName, true));
				} else if (objName.equals(var.getName())) {
					var.replaceWith(Var.of(stepObjName, true));
				}
			}
		});
		int stepSubjSlot = slot(stepSubjName);
		int stepObjSlot = slot(stepObjName);
		// Compiled duplicate-insensitive because a repeated edge adds no new reachable pair.
		SlotPlan step = compileTuple(stepExpr, true); // duplicate edges add no reachable pairs
		if (step == null || step instanceof GenericEvalPlan) {
			return null;
		}
		return new GeneralPathPlan(step, stepSubjSlot, stepObjSlot, (int) subj[0], subj[1],
				(int) obj[0], obj[1], alp.getMinLength(), enumerationContexts, contextSlot, contextConst);
	}

	/**
	 * Answers conservatively whether the step may match without traversing an edge. A join is
	 * nullable only if both sides are, a union if either side is, and any unlisted node counts as
	 * nullable.
	 */
	private static boolean pathStepMayBeNullable(TupleExpr expression) {
		if (expression instanceof StatementPattern || expression instanceof EmptySet) {
			return false;
		}
		if (expression instanceof ZeroLengthPath || expression instanceof SingletonSet) {
			return true;
		}
		if (expression instanceof Join) {
			return pathStepMayBeNullable(((Join) expression).getLeftArg())
					&& pathStepMayBeNullable(((Join) expression).getRightArg());
		}
		if (expression instanceof Union) {
			return pathStepMayBeNullable(((Union) expression).getLeftArg())
					|| pathStepMayBeNullable(((Union) expression).getRightArg());
		}
		if (expression instanceof Projection) {
			return pathStepMayBeNullable(((Projection) expression).getArg());
		}
		if (expression instanceof Distinct) {
			return pathStepMayBeNullable(((Distinct) expression).getArg());
		}
		if (expression instanceof Reduced) {
			return pathStepMayBeNullable(((Reduced) expression).getArg());
		}
		if (expression instanceof ArbitraryLengthPath) {
			return ((ArbitraryLengthPath) expression).getMinLength() == 0
					|| pathStepMayBeNullable(((ArbitraryLengthPath) expression).getPathExpression());
		}
		return true;
	}

	/**
	 * Matches DISTINCT over a projection of a union with a zero-length branch, which is how a
	 * zero-or-one path can appear. Aliases that rename a name decline. The union compiles natively
	 * and is deduplicated on the projected slots.
	 */
	private SlotPlan compileZeroOrOnePathShape(Distinct distinct, boolean duplicateInsensitive) {
		if (!(distinct.getArg() instanceof Projection)) {
			return null;
		}
		Projection projection = (Projection) distinct.getArg();
		if (!(projection.getArg() instanceof Union)) {
			return null;
		}
		Union union = (Union) projection.getArg();
		if (!(union.getLeftArg() instanceof ZeroLengthPath) && !(union.getRightArg() instanceof ZeroLengthPath)) {
			return null;
		}
		java.util.List<ProjectionElem> elems = projection.getProjectionElemList().getElements();
		for (ProjectionElem elem : elems) {
			if (elem.getProjectionAlias().isPresent() && !elem.getProjectionAlias().get().equals(elem.getName())) {
				return null;
			}
		}
		SlotPlan arg = compileTuple(union, duplicateInsensitive);
		if (arg == null || arg instanceof GenericEvalPlan) {
			return null;
		}
		int[] projSlots = new int[elems.size()];
		for (int i = 0; i < projSlots.length; i++) {
			projSlots[i] = slot(elems.get(i).getName());
		}
		return new RowDistinctPlan(arg, projSlots);
	}

}
