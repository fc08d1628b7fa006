/*
 * Runs a region of joins, unions and movable filters in which some filters have more than one
 * legal position, and picks each filter's position at runtime, one cohort at a time. Planning
 * wraps the evaluation context in a PlanningContext that finds such regions; the preparation hooks
 * wrap operator steps in PhysicalOperator so their children can be rebound later. prepare compiles
 * the region into a tree of Node closures with gate iterators at the candidate sites. At
 * evaluation, every row of the anchor factor opens a cohort: the controller picks cuts, gates
 * apply the selected filters, and timing and work counters feed the controller. Execution is kept
 * per thread so nested regions in one scoped call share a learning budget, and workSource counts
 * storage work for the open region.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.iteration.AbstractCloseableIteration;
import org.eclipse.rdf4j.common.iteration.BufferedIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.IndexReportingIterator;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.BlankNodeEffects;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.evaluation.ArrayBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.PreparedRestrictionPlan;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionCompiler;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionPlanProvider;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.FilterCondition;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.FilterIterator;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.PathVariableScope;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.FilterPlacementAnalyzer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * Holds a compiled region body, the plans of its movable filters, the binding frame proven at the
 * region root and the standard step. Restriction plans are looked up on that standard step.
 */
public final class AdaptiveFilterEvaluationStep implements QueryEvaluationStep, RestrictionPlanProvider {
	// Per-thread slot holding the execution of the currently scoped call, if any.
	private static final ThreadLocal<Execution[]> CURRENT = ThreadLocal.withInitial(() -> new Execution[1]);

	private final TupleExpr root;
	private final Node body;
	private final FilterPlan[] filters;
	/**
	 * Binding context proven at the region root; evaluate checks each invocation against it before
	 * using the adaptive body.
	 */
	private final QueryAlgebraBindingAnalysis.ReadOnlyContext expectedInput;
	/**
	 * Standard prepared plan for the same expression. It is used when the input frame differs or
	 * when the scoped union input has row scopes.
	 */
	private final QueryEvaluationStep fallback;

	private AdaptiveFilterEvaluationStep(TupleExpr root, Node body, FilterPlan[] filters,
			QueryAlgebraBindingAnalysis.ReadOnlyContext expectedInput, QueryEvaluationStep fallback) {
		this.root = root;
		this.body = body;
		this.filters = filters;
		this.expectedInput = expectedInput;
		this.fallback = fallback;
	}

	/**
	 * Wraps at most once: an existing PlanningContext is returned as it is, so nested preparation
	 * shares one set of regions and recorded physical steps.
	 */
	public static QueryEvaluationContext planningContext(TupleExpr root, QueryEvaluationContext context) {
		return context instanceof PlanningContext ? context : new PlanningContext(root, context);
	}

	public static boolean isPlanningContext(QueryEvaluationContext context) {
		return context instanceof PlanningContext;
	}

	/**
	 * Plain contexts always report true. A planning context reports true only if its delegate had
	 * an active graph or the tree contains a Graph node.
	 */
	public static boolean includesGraphRestrictionRegion(QueryEvaluationContext context) {
		return !(context instanceof PlanningContext planning) || planning.includesGraph;
	}

	/**
	 * Planning contexts hand out one lazily prepared scope for their root; other contexts prepare
	 * a new scope for the given expression on every call.
	 */
	public static PathVariableScope pathVariableScope(TupleExpr expression, QueryEvaluationContext context) {
		return context instanceof PlanningContext planning ? planning.pathVariableScope()
				: PathVariableScope.prepare(expression);
	}

	/**
	 * Unwraps any chain of planning contexts down to the innermost delegate, so the new context
	 * starts with its own regions and flags and none of the outer ones.
	 */
	static QueryEvaluationContext detachedPlanningContext(TupleExpr root, QueryEvaluationContext context) {
		while (context instanceof PlanningContext planning) {
			context = planning.delegate;
		}
		return new PlanningContext(root, context);
	}

	/**
	 * With filters present, a prepared Join or Union is wrapped with its rebind function, which
	 * the Compiler later uses to rebuild the operator over compiled child nodes. Any other
	 * expression type throws here. Without a planning context, or with no filters, the step is
	 * returned unchanged.
	 */
	public static QueryEvaluationStep binary(QueryEvaluationContext context, TupleExpr expression,
			QueryEvaluationStep prepared,
			BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> rebind) {
		if (context instanceof PlanningContext planning && !planning.filters.isEmpty()) {
			Kind kind;
			if (expression instanceof Join) {
				kind = Kind.JOIN;
			} else if (expression instanceof Union) {
				kind = Kind.UNION;
			} else {
				throw new IllegalArgumentException("Only ordinary JOIN and UNION can supply binary rebinding");
			}
			return new PhysicalOperator(kind, prepared, rebind);
		}
		return prepared;
	}

	/**
	 * Filters get a PhysicalOperator with no rebind function, because the Compiler rebuilds filter
	 * nodes itself with FilterIterator.
	 */
	public static QueryEvaluationStep filter(QueryEvaluationContext context, QueryEvaluationStep prepared) {
		return context instanceof PlanningContext planning && !planning.filters.isEmpty()
				? new PhysicalOperator(Kind.FILTER, prepared, null)
				: prepared;
	}

	/**
	 * Only a planning context with a binding analysis (one whose tree has filters) records steps.
	 * They are keyed by identity, and capable() and the Compiler read them back.
	 */
	public static void recordPrepared(QueryEvaluationContext context, TupleExpr expression,
			QueryEvaluationStep actual) {
		if (context instanceof PlanningContext planning && planning.analysis != null) {
			planning.physicalSteps.put(expression, actual);
		}
	}

	/**
	 * The decorator reaches the wrapped step and is also applied to every operator built by the
	 * tracked rebind. The untracked rebind, used at a region root, is passed on undecorated.
	 */
	public static QueryEvaluationStep decorate(QueryEvaluationStep step,
			Function<QueryEvaluationStep, QueryEvaluationStep> decorator) {
		if (step instanceof PhysicalOperator physical) {
			return new PhysicalOperator(physical.kind, decorate(physical.step, decorator),
					physical.rebind == null ? null
							: (left, right) -> decorate(physical.rebind.apply(left, right), decorator),
					physical.untrackedRebind);
		}
		if (step instanceof RebindableQueryEvaluationStep rebindable) {
			return rebindable.decorate(decorator);
		}
		return RestrictionCompiler.decorate(step, decorator);
	}

	/**
	 * Strips one PhysicalOperator wrapper to give the step the standard evaluation would use.
	 */
	public static QueryEvaluationStep standardPrepared(QueryEvaluationStep step) {
		return step instanceof PhysicalOperator physical ? physical.step : step;
	}

	/**
	 * Operator type of a PhysicalOperator; capable() requires it to match the expression being
	 * rebuilt.
	 */
	private enum Kind {
		JOIN,
		UNION,
		FILTER
	}

	/**
	 * Evaluates exactly like the wrapped step. Restriction plans are looked up on and attached to
	 * the wrapped step, and the kind and both rebind functions are carried over to the new
	 * wrapper.
	 */
	private static final class PhysicalOperator implements RestrictionCompiler.AttachableStep {
		private final Kind kind;
		private final QueryEvaluationStep step;
		/**
		 * Builds the operator over two child steps. The Compiler uses untrackedRebind instead when
		 * the operator is the region root; the three-argument constructor makes both the same
		 * function.
		 */
		private final BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> rebind;
		private final BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> untrackedRebind;

		PhysicalOperator(Kind kind, QueryEvaluationStep step,
				BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> rebind) {
			this(kind, step, rebind, rebind);
		}

		PhysicalOperator(Kind kind, QueryEvaluationStep step,
				BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> rebind,
				BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> untrackedRebind) {
			this.kind = kind;
			this.step = step;
			this.rebind = rebind;
			this.untrackedRebind = untrackedRebind;
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			return step.evaluate(bindings);
		}

		@Override
		public PreparedRestrictionPlan restrictionPlan() {
			return RestrictionPlanProvider.find(step);
		}

		@Override
		public QueryEvaluationStep attachRestriction(PreparedRestrictionPlan plan) {
			return new PhysicalOperator(kind, RestrictionCompiler.attach(step, plan), rebind, untrackedRebind);
		}
	}

	/**
	 * Applies only once a region has been compiled in this planning context. Each evaluation then
	 * gets a new Execution, runs inside Execution.call so CURRENT points to it, and returns a
	 * ScopedIteration so later hasNext, next and close run under the same execution.
	 */
	public static QueryEvaluationStep scope(QueryEvaluationStep step,
			QueryEvaluationContext context) {
		if (context instanceof PlanningContext planning && planning.compiledRegion) {
			return RestrictionCompiler.decorate(step,
					scoped -> bindings -> {
						Execution execution = new Execution();
						return execution.call(() -> new ScopedIteration(scoped.evaluate(bindings), execution));
					});
		}
		return step;
	}

	@Override
	public PreparedRestrictionPlan restrictionPlan() {
		return RestrictionPlanProvider.find(fallback);
	}

	/**
	 * Returns null, meaning the caller should prepare normally, when the tree had no filters, when
	 * this expression is already being prepared as standard, or when no region is rooted here. The
	 * context must be a PlanningContext, or the cast fails.
	 */
	public static QueryEvaluationStep prepare(TupleExpr expression, DefaultEvaluationStrategy strategy,
			QueryEvaluationContext context, EvaluationStatistics statistics, Supplier<QueryEvaluationStep> fallback) {
		PlanningContext planning = (PlanningContext) context;
		if (planning.analysis == null || planning.preparingStandard.contains(expression)) {
			return null;
		}
		List<FilterPlacementAnalyzer.Envelope> envelopes = planning.regions.get(expression);
		if (envelopes == null) {
			return null;
		}
		// fallback.get() can re-enter prepare for this same expression; the guard makes that inner
		// call return null so the standard plan is built. It is removed in finally so a failure
		// does not leave it set.
		planning.preparingStandard.add(expression);
		QueryEvaluationStep standard;
		try {
			standard = fallback.get();
		} finally {
			planning.preparingStandard.remove(expression);
		}
		// From here on, ordinary, union and movable also require a recorded PhysicalOperator of
		// the matching kind, so the region only extends over operators whose children can be
		// rebound.
		planning.physicalReady = true;
		// The anchor is the first factor on the left path through ordinary joins and movable
		// filters; each of its rows starts a cohort.
		TupleExpr anchor = firstFactor(expression, planning);
		// Envelopes of filters inside the anchor's subtree are registered as separate regions
		// rooted just below the anchor, so preparing the anchor can compile them on their own.
		planning.partitionPrefix(envelopes, anchor);
		if (anchor == expression) {
			return preparedPrefix(expression, planning, strategy, context, standard);
		}
		// Identity set of every expression from the region root down to the anchor. Non-rebindable
		// operators are members but their children are not.
		Map<TupleExpr, Boolean> members = new IdentityHashMap<>();
		collectMembers(expression, anchor, planning, members);
		Map<Filter, PlacementSource> positions = new IdentityHashMap<>();
		for (var envelope : envelopes) {
			// A filter can move only if it is repeatable and both the filter and the argument of
			// its original site lie inside the members.
			if (!envelope.repeatable() || !members.containsKey(envelope.filter())
					|| !members.containsKey(envelope.originalSite().argument())) {
				continue;
			}
			// The first admitted alternative is the original placement. A filter with just one
			// admitted alternative has nothing to choose between and stays where it is, outside
			// positions.
			Iterable<FilterPlacementAnalyzer.Alternative> admitted = envelope.alternatives(members::containsKey);
			var alternatives = admitted.iterator();
			if (alternatives.hasNext()) {
				var original = alternatives.next();
				if (alternatives.hasNext()) {
					positions.put(envelope.filter(), new PlacementSource(admitted, original,
							envelope.earliestCompleteCut(members::containsKey).orElse(null),
							envelope.potentialSites(members::containsKey)));
				}
			}
		}
		// No filter has a real choice, so the standard plan is used as it is.
		if (positions.isEmpty()) {
			return standard;
		}
		Set<TupleExpr> gateSites = Collections.newSetFromMap(new IdentityHashMap<>());
		for (PlacementSource placements : positions.values()) {
			gateSites.addAll(placements.sites);
		}
		// Moves the anchor toward the first factor that holds a gate site. When the left path
		// reaches a union that holds a site, this returns null and the first anchor is kept.
		TupleExpr firstGate = firstGateFactor(expression, planning, gateSites, new IdentityHashMap<>());
		// The anchor changed, so members and positions are recomputed. Filters whose filter or
		// original site dropped out of the members, or which are left with one alternative, are no
		// longer movable.
		if (firstGate != null && firstGate != anchor) {
			anchor = firstGate;
			planning.partitionPrefix(envelopes, anchor);
			members.clear();
			collectMembers(expression, anchor, planning, members);
			for (var envelope : envelopes) {
				if (!positions.containsKey(envelope.filter())) {
					continue;
				}
				if (!members.containsKey(envelope.filter())
						|| !members.containsKey(envelope.originalSite().argument())) {
					positions.remove(envelope.filter());
					continue;
				}
				Iterable<FilterPlacementAnalyzer.Alternative> admitted = envelope.alternatives(members::containsKey);
				var alternatives = admitted.iterator();
				var original = alternatives.next();
				if (alternatives.hasNext()) {
					positions.put(envelope.filter(),
							new PlacementSource(admitted, original,
									envelope.earliestCompleteCut(members::containsKey).orElse(null),
									envelope.potentialSites(members::containsKey)));
				} else {
					positions.remove(envelope.filter());
				}
			}
			if (positions.isEmpty()) {
				return standard;
			}
		}
		Compiler compiler;
		// The Compiler precompiles every movable condition; if one cannot be prepared, the whole
		// region falls back to the standard plan.
		try {
			compiler = new Compiler(strategy, planning, statistics, expression, anchor, positions, members);
		} catch (QueryEvaluationException unavailableCondition) {
			return standard;
		}
		Node body = compiler.compile(expression);
		// Turns on scope() for this planning context, so later scoped calls get their own
		// Execution.
		planning.compiledRegion = true;
		return new AdaptiveFilterEvaluationStep(expression, body, compiler.filters,
				planning.analysis.contextAt(expression), standard);
	}

	/**
	 * A rebindable union is rebuilt over children precompiled with admitted inputs, so each branch
	 * can again be prepared as a region of its own. Otherwise the given step is used, or a new
	 * precompile when it is null.
	 */
	private static QueryEvaluationStep preparedPrefix(TupleExpr expression, PlanningContext planning,
			DefaultEvaluationStrategy strategy, QueryEvaluationContext context, QueryEvaluationStep standard) {
		if (expression instanceof Union union && planning.union(union)) {
			PhysicalOperator operator = (PhysicalOperator) planning.physicalSteps.get(expression);
			return operator.rebind.apply(DefaultEvaluationStrategy.precompileWithAdmittedInputs(strategy,
					union.getLeftArg(), context),
					DefaultEvaluationStrategy.precompileWithAdmittedInputs(strategy, union.getRightArg(), context));
		}
		return standard == null
				? DefaultEvaluationStrategy.precompileWithAdmittedInputs(strategy, expression, context)
				: standard;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// When the current scoped union input reports row scopes, the adaptive body is bypassed.
		var scoped = ScopedUnionInput.current();
		if (scoped != null && scoped.hasRowScopes()) {
			return fallback.evaluate(bindings);
		}
		// Gates and cuts were planned for the proven frame; any other input shape goes to the
		// standard plan, and telemetry records why.
		if (!matchesInput(bindings, expectedInput)) {
			if (root.isRuntimeTelemetryEnabled()) {
				root.setStringMetricActual("adaptiveFilterBoundaryActual",
						"Invocation differs from the proven input frame");
			}
			return fallback.evaluate(bindings);
		}
		// Reuses the execution that scope() made current on this thread, so every region evaluated
		// within one scoped call draws on one learning budget. Outside such a call, each
		// evaluation gets its own.
		Execution execution = CURRENT.get()[0];
		if (execution == null) {
			execution = new Execution();
		}
		// Each invocation gets a new catalog and controller, so placement learning starts over per
		// evaluate call.
		var candidates = new CandidateCatalog(filters);
		AdaptiveFilterPlacementController controller = new AdaptiveFilterPlacementController(candidates,
				filters.length, execution.budget);
		try {
			RegionIteration region = new RegionIteration(controller, candidates, execution, root);
			region.open(body, bindings);
			return region;
		} catch (RuntimeException | Error failure) {
			controller.abort();
			throw failure;
		}
	}

	/**
	 * Accepts only when the domain is known, every bound name may be bound, every guaranteed name
	 * has a value, each value equals its fixed value if there is one, and each value's kind is
	 * allowed. An empty kind set allows any known kind. For example, with kinds s to {IRI}, a row
	 * binding s to a blank node maps to BNODE and is rejected; any value of none of the four types
	 * maps to UNKNOWN and is always rejected.
	 */
	private static boolean matchesInput(BindingSet bindings,
			QueryAlgebraBindingAnalysis.ReadOnlyContext expected) {
		if (!expected.bindingDomainKnown() || !expected.maybeBoundNames().containsAll(bindings.getBindingNames())) {
			return false;
		}
		for (String name : expected.guaranteedNames()) {
			if (bindings.getValue(name) == null) {
				return false;
			}
		}
		for (var binding : bindings) {
			Value value = binding.getValue();
			Value fixed = expected.fixedValues().get(binding.getName());
			if (value == null || fixed != null && !fixed.equals(value)) {
				return false;
			}
			Set<QueryAlgebraBindingAnalysis.ValueKind> kinds = expected.valueKinds()
					.getOrDefault(binding.getName(), Set.of());
			QueryAlgebraBindingAnalysis.ValueKind actual = value instanceof IRI
					? QueryAlgebraBindingAnalysis.ValueKind.IRI
					: value instanceof BNode ? QueryAlgebraBindingAnalysis.ValueKind.BNODE
							: value instanceof Literal ? QueryAlgebraBindingAnalysis.ValueKind.LITERAL
									: value instanceof TripleTerm ? QueryAlgebraBindingAnalysis.ValueKind.TRIPLE
											: QueryAlgebraBindingAnalysis.ValueKind.UNKNOWN;
			if (actual == QueryAlgebraBindingAnalysis.ValueKind.UNKNOWN
					|| !kinds.isEmpty() && !kinds.contains(actual)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The recursion stops at the anchor and at operators that are not ordinary joins, movable
	 * filters or rebindable unions; those are added but their children are not.
	 */
	private static void collectMembers(TupleExpr expression, TupleExpr anchor, PlanningContext planning,
			Map<TupleExpr, Boolean> members) {
		members.put(expression, true);
		if (expression == anchor) {
			return;
		}
		if (expression instanceof Join join && planning.ordinary(join)) {
			collectMembers(join.getLeftArg(), anchor, planning, members);
			collectMembers(join.getRightArg(), anchor, planning, members);
		} else if (expression instanceof Filter filter && planning.movable(filter)) {
			collectMembers(filter.getArg(), anchor, planning, members);
		} else if (expression instanceof Union union && planning.union(union)) {
			collectMembers(union.getLeftArg(), anchor, planning, members);
			collectMembers(union.getRightArg(), anchor, planning, members);
		}
	}

	/**
	 * Follows left arguments through ordinary joins and movable filters, so Join(Filter(Join(A,
	 * B)), C) gives A. A union or any other expression is returned as it is.
	 */
	private static TupleExpr firstFactor(TupleExpr expression, PlanningContext planning) {
		if (expression instanceof Join join && planning.ordinary(join)) {
			return firstFactor(join.getLeftArg(), planning);
		}
		if (expression instanceof Filter filter && planning.movable(filter)) {
			return firstFactor(filter.getArg(), planning);
		}
		return expression;
	}

	/**
	 * At a join, goes left if the left side holds a site, otherwise right. When the right side
	 * returns null (a union holding a site), the left side's first factor is used.
	 */
	private static TupleExpr firstGateFactor(TupleExpr expression, PlanningContext planning, Set<TupleExpr> sites,
			Map<TupleExpr, Boolean> contains) {
		if (expression instanceof Filter filter && planning.movable(filter)) {
			return firstGateFactor(filter.getArg(), planning, sites, contains);
		}
		if (expression instanceof Join join && planning.ordinary(join)) {
			if (containsSite(join.getLeftArg(), planning, sites, contains)) {
				return firstGateFactor(join.getLeftArg(), planning, sites, contains);
			}
			TupleExpr right = firstGateFactor(join.getRightArg(), planning, sites, contains);
			return right == null ? firstFactor(join.getLeftArg(), planning) : right;
		}
		// A union holding a site cannot contain the anchor, so null tells the caller to keep the
		// anchor above it.
		if (expression instanceof Union union && planning.union(union)
				&& (containsSite(union.getLeftArg(), planning, sites, contains)
						|| containsSite(union.getRightArg(), planning, sites, contains))) {
			return null;
		}
		return expression;
	}

	/**
	 * Memoized by identity per call, since the join walk in firstGateFactor asks about the same
	 * subtrees again.
	 */
	private static boolean containsSite(TupleExpr expression, PlanningContext planning, Set<TupleExpr> sites,
			Map<TupleExpr, Boolean> contains) {
		Boolean known = contains.get(expression);
		if (known != null) {
			return known;
		}
		boolean found = containsSiteUncached(expression, planning, sites, contains);
		contains.put(expression, found);
		return found;
	}

	/**
	 * True if the expression is a site, or if any descendant reached through movable filters,
	 * ordinary joins or unions is a site.
	 */
	private static boolean containsSiteUncached(TupleExpr expression, PlanningContext planning, Set<TupleExpr> sites,
			Map<TupleExpr, Boolean> contains) {
		if (sites.contains(expression)) {
			return true;
		}
		if (expression instanceof Filter filter && planning.movable(filter)) {
			return containsSite(filter.getArg(), planning, sites, contains);
		}
		if (expression instanceof Join join && planning.ordinary(join)) {
			return containsSite(join.getLeftArg(), planning, sites, contains)
					|| containsSite(join.getRightArg(), planning, sites, contains);
		}
		if (expression instanceof Union union && planning.union(union)) {
			return containsSite(union.getLeftArg(), planning, sites, contains)
					|| containsSite(union.getRightArg(), planning, sites, contains);
		}
		return false;
	}

	/**
	 * A filter that changes variable scope is never transparent. A filter over a join whose right
	 * argument is a BindingSetAssignment counts as transparent only if its condition holds a
	 * subquery value operator. Any other filter is transparent.
	 */
	private static boolean transparent(Filter filter) {
		if (TupleExprs.isVariableScopeChange(filter)) {
			return false;
		}
		if (!(filter.getArg() instanceof Join join)
				|| !(join.getRightArg() instanceof BindingSetAssignment)) {
			return true;
		}
		boolean[] subquery = { false };
		filter.getCondition().visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetSubQueryValueOperator(SubQueryValueOperator node) {
				subquery[0] = true;
			}
		});
		return subquery[0];
	}

	/**
	 * Turns the region into a tree of Node closures. A join, union or filter becomes an inner node
	 * only if its recorded step is a PhysicalOperator of the matching kind and all its children
	 * are members; anything else is a leaf run by its prepared step.
	 */
	private static final class Compiler {
		private final DefaultEvaluationStrategy strategy;
		private final PlanningContext context;
		private final EvaluationStatistics statistics;
		private final TupleExpr regionRoot;
		private final TupleExpr anchor;
		private final Map<Filter, PlacementSource> positions;
		/**
		 * Copy of the recorded physical steps taken when the Compiler is created.
		 */
		private final Map<TupleExpr, QueryEvaluationStep> physical;
		private final Map<TupleExpr, Boolean> members;
		private final FilterPlan[] filters;
		/**
		 * The anchor and its ancestors up to the region root. Sites on this path always get a
		 * GateIteration; sites off it may skip one while no gate is active.
		 */
		private final Set<TupleExpr> spine = Collections.newSetFromMap(new IdentityHashMap<>());

		Compiler(DefaultEvaluationStrategy strategy, PlanningContext context, EvaluationStatistics statistics,
				TupleExpr regionRoot, TupleExpr anchor, Map<Filter, PlacementSource> positions,
				Map<TupleExpr, Boolean> members) {
			this.strategy = strategy;
			this.context = context;
			this.statistics = statistics;
			this.regionRoot = regionRoot;
			this.anchor = anchor;
			this.positions = positions;
			this.physical = new IdentityHashMap<>(context.physicalSteps);
			this.members = new IdentityHashMap<>(members);
			for (QueryModelNode node = anchor; node instanceof TupleExpr expression; node = node.getParentNode()) {
				spine.add(expression);
				if (node == regionRoot) {
					break;
				}
			}
			// Filter ids follow the tree visit order of context.filters and skip filters with no
			// positions. Each id indexes this array and the catalog's arrays.
			filters = new FilterPlan[positions.size()];
			int id = 0;
			for (Filter filter : context.filters) {
				var placements = positions.get(filter);
				if (placements == null) {
					continue;
				}
				var condition = strategy.precompile(filter.getCondition(), context);
				// Original-site output is tracked only when result sizes are tracked and the
				// filter is not the region root, whose output is the region's output.
				filters[id] = new FilterPlan(filter, condition, placements, context, statistics, strategy,
						strategy.isTrackResultSize() && filter != regionRoot);
				filter.setStringMetricPlanned("adaptiveFilterPlacementPlanned",
						"Complete legal cuts, selected per drained cohort");
				if (filter != regionRoot) {
					filter.setStringMetricPlanned("adaptiveFilterTrackingPlanned",
							"Condition telemetry aggregates active gates; original-site outputs become unknown after movement; final outputs belong to the region root");
				}
				id++;
			}
		}

		Node compile(TupleExpr expression) {
			Node raw;
			boolean rebuilt = false;
			if (expression instanceof Join join && expression != anchor && capable(expression, Kind.JOIN)) {
				Node left = compile(join.getLeftArg());
				Node right = compile(join.getRightArg());
				var operator = (PhysicalOperator) physical.get(expression);
				// At the region root the untracked rebind is used, which decorate leaves without
				// the decorator.
				var rebind = expression == regionRoot ? operator.untrackedRebind : operator.rebind;
				// The rebound operator gets child steps that open the compiled child nodes with
				// the same RegionIteration, so rows pass through the gates and counters below.
				raw = (bindings, execution) -> rebind.apply(input -> left.open(input, execution),
						input -> right.open(input, execution)).evaluate(bindings);
			} else if (expression instanceof Union union && expression != anchor && capable(expression, Kind.UNION)) {
				Node left = compile(union.getLeftArg());
				Node right = compile(union.getRightArg());
				var operator = (PhysicalOperator) physical.get(expression);
				var rebind = expression == regionRoot ? operator.untrackedRebind : operator.rebind;
				raw = (bindings, execution) -> rebind.apply(input -> left.open(input, execution),
						input -> right.open(input, execution)).evaluate(bindings);
			} else if (expression instanceof Filter filter && expression != anchor && capable(expression, Kind.FILTER)) {
				Node child = compile(filter.getArg());
				// A movable filter loses its own FilterIterator: its condition runs only at the
				// gates its selected cut makes active.
				if (positions.containsKey(filter)) {
					raw = child;
				} else {
					var condition = strategy.precompile(filter.getCondition(), context);
					raw = (bindings, execution) -> new FilterIterator(filter, child.open(bindings, execution),
							condition, strategy, statistics);
				}
				rebuilt = true;
			} else {
				// For a leaf, the anchor goes through preparedPrefix, and an expression with no
				// recorded step is precompiled here.
				var prepared = physical.get(expression);
				if (expression == anchor) {
					prepared = preparedPrefix(expression, context, strategy, context, prepared);
				} else if (prepared == null) {
					prepared = DefaultEvaluationStrategy.precompileWithAdmittedInputs(strategy, expression, context);
				}
				var factor = prepared;
				// With telemetry on, each open and each produced row of the factor is counted for
				// the region.
				raw = (bindings, execution) -> {
					if (!execution.telemetry) {
						return factor.evaluate(bindings);
					}
					execution.factorOpens += 1L;
					return new WorkIteration<>(factor.evaluate(bindings), execution);
				};
			}
			// The anchor's rows define cohorts: fetching a row opens one, and the next hasNext
			// closes it.
			if (expression == anchor) {
				var factor = raw;
				raw = (bindings, execution) -> new CohortBoundaryIteration(factor.open(bindings, execution), execution);
			}
			// A rebuilt filter that keeps its condition and is not the root still gets result-size
			// tracking, as its standard step would.
			if (rebuilt && expression != regionRoot && (!(expression instanceof Filter trackedFilter)
					|| !positions.containsKey(trackedFilter))) {
				var untracked = raw;
				raw = (bindings, execution) -> strategy.trackPreparedStep(expression,
						input -> untracked.open(input, execution)).evaluate(bindings);
			}
			// Counts rows leaving the original site of a moved filter; once the filter runs
			// elsewhere the count is invalidated to -1.
			if (expression instanceof Filter filter && positions.containsKey(filter)
					&& expression != regionRoot && strategy.isTrackResultSize()) {
				var output = raw;
				raw = (bindings, execution) -> {
					OriginalOutput count = execution.query.originalOutput(filter);
					return new OriginalOutputIteration(output.open(bindings, execution), count);
				};
			}
			// One gate per filter whose potential sites include this expression.
			List<Gate> possible = new ArrayList<>();
			for (int id = 0; id < filters.length; id++) {
				if (filters[id].placements.sites.contains(expression)) {
					possible.add(new Gate(id, expression));
				}
			}
			if (possible.isEmpty()) {
				return raw;
			}
			Gate[] gateArray = possible.toArray(Gate[]::new);
			var source = raw;
			boolean withinCohort = !spine.contains(expression);
			return (bindings, execution) -> {
				CloseableIteration<BindingSet> opened = source.open(bindings, execution);
				// Decided once, when the node is opened: inside an open cohort with telemetry off
				// and no active gate here, the bare iteration is returned.
				if (withinCohort && execution.passesUngated(expression, gateArray)) {
					return opened;
				}
				return new GateIteration(opened, expression, gateArray, execution);
			};
		}

		/**
		 * capable() here also requires every child to be a member, unlike PlanningContext.capable.
		 */
		private boolean capable(TupleExpr expression, Kind kind) {
			return physical.get(expression) instanceof PhysicalOperator operator
					&& operator.kind == kind
					&& TupleExprs.getChildren(expression).stream().allMatch(members::containsKey);
		}
	}

	/**
	 * Admitted alternatives, the original one, the earliest complete cut or null, and the union of
	 * all potential sites of a filter.
	 */
	private record PlacementSource(Iterable<FilterPlacementAnalyzer.Alternative> alternatives,
			FilterPlacementAnalyzer.Alternative original,
			FilterPlacementAnalyzer.Alternative firstProposal, Set<TupleExpr> sites) {
	}

	/**
	 * Lists the cuts found so far for each filter as site-to-retain maps. Index 0 is always the
	 * original cut, and the controller asks next() for new indices.
	 */
	private static final class CandidateCatalog implements AdaptiveFilterPlacementController.Candidates {
		private final FilterPlan[] filters;
		private final List<Iterator<FilterPlacementAnalyzer.Alternative>> remaining = new ArrayList<>();
		private final List<List<Map<TupleExpr, Function<BindingSet, BindingSet>>>> cuts = new ArrayList<>();
		private final int[] cycling;
		private final FilterPlacementAnalyzer.Alternative[] firstProposals;
		private final FilterCondition[] outcomes;

		CandidateCatalog(FilterPlan[] filters) {
			this.filters = filters;
			this.cycling = new int[filters.length];
			this.firstProposals = new FilterPlacementAnalyzer.Alternative[filters.length];
			this.outcomes = new FilterCondition[filters.length];
			for (int id = 0; id < filters.length; id++) {
				FilterPlan filter = filters[id];
				remaining.add(null);
				cuts.add(new ArrayList<>());
				add(id, filter.placements.original);
				var proposal = filter.placements.firstProposal;
				// The first proposal is kept only if it is not a cut that is already known, such
				// as the original.
				if (proposal != null && known(id, proposal) < 0) {
					firstProposals[id] = proposal;
				}
				outcomes[id] = new FilterCondition(filter.filter, filter.statistics);
			}
		}

		/**
		 * Offers the first proposal once, then unseen alternatives one at a time, then cycles
		 * through known cuts, skipping the selected one. It returns -1 when fewer than two cuts
		 * exist. For example, with three cuts, cycling at 0 and selected 1: ++cycling gives 1,
		 * equal to selected, so ++cycling gives 2 and 2 is returned.
		 */
		@Override
		public int next(int filter, int selected) {
			var first = firstProposals[filter];
			if (first != null) {
				firstProposals[filter] = null;
				add(filter, first);
				return cuts.get(filter).size() - 1;
			}
			var iterator = remaining.get(filter);
			if (iterator == null) {
				iterator = filters[filter].placements.alternatives.iterator();
				remaining.set(filter, iterator);
			}
			while (iterator.hasNext()) {
				var alternative = iterator.next();
				if (known(filter, alternative) < 0) {
					add(filter, alternative);
					return cuts.get(filter).size() - 1;
				}
			}
			int count = cuts.get(filter).size();
			if (count < 2) {
				return -1;
			}
			int candidate = ++cycling[filter] % count;
			return candidate == selected ? ++cycling[filter] % count : candidate;
		}

		/**
		 * Cuts are compared by size and by which site arguments they hold; the retain functions
		 * are not compared.
		 */
		private int known(int filter, FilterPlacementAnalyzer.Alternative alternative) {
			List<Map<TupleExpr, Function<BindingSet, BindingSet>>> found = cuts.get(filter);
			for (int id = 0; id < found.size(); id++) {
				var cut = found.get(id);
				if (cut.size() == alternative.cut().size() && alternative.cut().stream()
						.allMatch(site -> cut.containsKey(site.argument()))) {
					return id;
				}
			}
			return -1;
		}

		/**
		 * Rows pass unchanged where a site keeps all bindings; elsewhere they are projected to the
		 * retained names before the condition runs.
		 */
		private void add(int filter, FilterPlacementAnalyzer.Alternative alternative) {
			Map<TupleExpr, Function<BindingSet, BindingSet>> sites = new IdentityHashMap<>();
			for (var site : alternative.cut()) {
				sites.put(site.argument(),
						site.retainsAllBindings() ? Function.identity()
								: FilterIterator.retainBindings(site.retainedBindingNames(), filters[filter].context));
			}
			cuts.get(filter).add(sites);
		}

		/**
		 * Null means the selected cut has no site here, so that filter's gate is inactive at this
		 * site.
		 */
		Function<BindingSet, BindingSet> retain(int filter, int selected, TupleExpr site) {
			return cuts.get(filter).get(selected).get(site);
		}

		void close() {
			for (FilterCondition condition : outcomes) {
				condition.close();
			}
		}
	}

	/**
	 * State for one scoped call: the learning budget shared by its regions, the region currently
	 * running (read by workSource), and the original-output counters.
	 */
	private static final class Execution {
		private final AdaptiveFilterPlacementController.LearningBudget budget = new AdaptiveFilterPlacementController.LearningBudget();
		private RegionIteration region;
		private Map<Filter, OriginalOutput> originalOutputs;
		private boolean unknownOriginalOutputs;

		OriginalOutput originalOutput(Filter filter) {
			if (originalOutputs == null) {
				originalOutputs = new IdentityHashMap<>();
			}
			return originalOutputs.computeIfAbsent(filter, OriginalOutput::new);
		}

		void invalidateOriginalOutput(Filter filter) {
			unknownOriginalOutputs = true;
			originalOutput(filter).invalidate();
		}

		/**
		 * Runs after every scoped call and writes -1 again for each invalidated filter.
		 * originalOutputs cannot be null here, because invalidation creates it.
		 */
		private void publishUnknownOutputs() {
			if (unknownOriginalOutputs) {
				for (OriginalOutput output : originalOutputs.values()) {
					if (output.invalidated) {
						output.filter.setResultSizeActual(-1L);
					}
				}
			}
		}

		<T> T call(Supplier<T> work) {
			// The previous execution is restored in finally, so nested calls on one thread unwind
			// like a stack, even if publishing fails.
			var slot = CURRENT.get();
			var previous = slot[0];
			slot[0] = this;
			try {
				return work.get();
			} finally {
				try {
					publishUnknownOutputs();
				} finally {
					slot[0] = previous;
				}
			}
		}
	}

	/**
	 * The constructor turns an unset (negative) actual size into 0, so counting starts from a
	 * valid base.
	 */
	private static final class OriginalOutput {
		private final Filter filter;
		private boolean invalidated;

		OriginalOutput(Filter filter) {
			this.filter = filter;
			filter.setResultSizeActual(Math.max(0L, filter.getResultSizeActual()));
		}

		/**
		 * Once invalidated, rows are no longer counted and the size stays -1.
		 */
		void consumed() {
			if (!invalidated) {
				filter.setResultSizeActual(Math.max(0L, filter.getResultSizeActual()) + 1L);
			}
		}

		void invalidate() {
			invalidated = true;
			filter.setResultSizeActual(-1L);
		}
	}

	private static final class OriginalOutputIteration extends IterationWrapper<BindingSet> {
		private final OriginalOutput output;

		OriginalOutputIteration(CloseableIteration<BindingSet> source, OriginalOutput output) {
			super(source);
			this.output = output;
		}

		@Override
		public BindingSet next() {
			BindingSet row = super.next();
			output.consumed();
			return row;
		}
	}

	/**
	 * Runs every hasNext, next and close on the source inside execution.call, so code reached
	 * through the source sees this execution as current.
	 */
	private static final class ScopedIteration extends AbstractCloseableIteration<BindingSet>
			implements BufferedIteration {
		private final CloseableIteration<BindingSet> source;
		private final Execution execution;

		@Override
		public IntSupplier bufferedRowsSource() {
			return BufferedIteration.bufferedRowsSource(source);
		}

		ScopedIteration(CloseableIteration<BindingSet> source, Execution execution) {
			this.source = source;
			this.execution = execution;
		}

		@Override
		public boolean hasNext() {
			// Once closed, false is returned without touching the source.
			return !isClosed() && execution.call(source::hasNext);
		}

		@Override
		public BindingSet next() {
			return execution.call(source::next);
		}

		@Override
		protected void handleClose() {
			execution.call(() -> {
				source.close();
				return null;
			});
		}
	}

	/**
	 * Wraps the source only for a planning context with regions. Opens and rows are counted only
	 * while the current execution has a region with an open cohort and telemetry on; otherwise
	 * calls go straight through.
	 */
	public static TripleSource workSource(TripleSource source, QueryEvaluationContext context) {
		if (context instanceof PlanningContext planning && !planning.regions.isEmpty()) {
			return new TripleSource() {
				private CloseableIteration<? extends Statement> record(
						Supplier<CloseableIteration<? extends Statement>> open) {
					Execution execution = CURRENT.get()[0];
					RegionIteration region = execution == null ? null : execution.region;
					if (region == null || !region.cohortOpen || !region.telemetry) {
						return open.get();
					}
					region.sourceOpens += 1L;
					var statements = open.get();
					return new SourceWorkIteration(statements, region);
				}

				@Override
				public CloseableIteration<? extends Statement> getStatements(Resource subject, IRI predicate,
						Value object, Resource... contexts) {
					return record(() -> source.getStatements(subject, predicate, object, contexts));
				}

				@Override
				public CloseableIteration<? extends Statement> getStatementsForEvaluation(
						StatementFieldSelection.Demand demand, Resource subject, IRI predicate, Value object,
						Resource... contexts) {
					return record(
							() -> source.getStatementsForEvaluation(demand, subject, predicate, object, contexts));
				}

				@Override
				public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subject,
						IRI predicate, Value object, Resource... contexts) {
					return record(() -> source.getStatements(order, subject, predicate, object, contexts));
				}

				// Counting statements adds to the open count but produces no rows to count.
				@Override
				public long getStatementCount(Resource subject, IRI predicate, Value object, Resource... contexts) {
					Execution execution = CURRENT.get()[0];
					if (execution != null && execution.region != null && execution.region.cohortOpen
							&& execution.region.telemetry) {
						execution.region.sourceOpens += 1L;
					}
					return source.getStatementCount(subject, predicate, object, contexts);
				}

				@Override
				public Set<StatementOrder> getSupportedOrders(Resource subject, IRI predicate, Value object,
						Resource... contexts) {
					return source.getSupportedOrders(subject, predicate, object, contexts);
				}

				@Override
				public Comparator<Value> getComparator() {
					return source.getComparator();
				}

				@Override
				public ValueFactory getValueFactory() {
					return source.getValueFactory();
				}

				@Override
				public Function<Value, Value> getValuePreparer() {
					return source.getValuePreparer();
				}

				@Override
				public Function<Value, Value> getValueCapturer() {
					return source.getValueCapturer();
				}
			};
		}
		return source;
	}

	private record FilterPlan(Filter filter, QueryValueEvaluationStep condition, PlacementSource placements,
			QueryEvaluationContext context,
			EvaluationStatistics statistics, DefaultEvaluationStrategy strategy, boolean trackOriginalOutput) {
	}

	/**
	 * Each call counts one predicate evaluation. The filter's shared FilterCondition evaluates the
	 * condition on the retained row, and is told whether the controller is at the original
	 * placement.
	 */
	private record ActiveGate(int filter, Function<BindingSet, BindingSet> retain) {
		boolean accept(BindingSet row, RegionIteration execution) {
			execution.predicateEvaluations += 1L;
			FilterPlan plan = execution.candidates.filters[filter];
			return execution.candidates.outcomes[filter].evaluate(plan.condition, plan.strategy, retain, row,
					execution.controller.atOriginalPlacement());
		}
	}

	/**
	 * A possible gate: filter id and the site it may guard; whether it is active depends on the
	 * selected cut.
	 */
	private record Gate(int filter, TupleExpr site) {
	}

	/**
	 * A compiled region node: opens an iteration for the given input, with counters and cohort
	 * state kept in the region.
	 */
	@FunctionalInterface
	private interface Node {
		CloseableIteration<BindingSet> open(BindingSet bindings, RegionIteration execution);
	}

	/**
	 * The iteration evaluate returns. It owns the body, controller and catalog, marks itself as
	 * the current region while opening or pulling rows, times cohorts for the controller, and adds
	 * telemetry to the root when closed.
	 */
	private static final class RegionIteration extends LookAheadIteration<BindingSet> implements BufferedIteration {
		private IntSupplier bodyBufferedRows;
		private CloseableIteration<BindingSet> bodyBufferedRowsOwner;
		private final AdaptiveFilterPlacementController controller;
		private final CandidateCatalog candidates;
		private final Execution query;
		private final TupleExpr root;
		private final boolean telemetry;
		private final boolean trackOriginalOutputs;

		/**
		 * The buffered-rows supplier is looked up again only when the body instance changes.
		 */
		private int bufferedRows() {
			var current = body;
			if (current == null || isClosed()) {
				return 0;
			}
			if (current != bodyBufferedRowsOwner) {
				bodyBufferedRowsOwner = current;
				bodyBufferedRows = BufferedIteration.bufferedRowsSource(current);
			}
			var rows = bodyBufferedRows;
			return rows == null ? 0 : rows.getAsInt();
		}

		@Override
		public IntSupplier bufferedRowsSource() {
			return this::bufferedRows;
		}

		/**
		 * Active gate bundles per site, valid for one controller generation.
		 */
		private final Map<TupleExpr, ActiveGate[]> bundles = new IdentityHashMap<>();
		private long bundleGeneration = -1L;
		private CloseableIteration<BindingSet> body;
		private boolean cohortOpen;
		private boolean cohortTimed;
		private long segmentStarted;
		private long activeNanos;
		private long arrivals;
		private long predicateEvaluations;
		private long factorOpens;
		private long factorRows;
		private long sourceOpens;
		private long sourceRows;

		@Override
		protected boolean forwardCancellation() {
			return CooperativeCancellation.forward(body);
		}

		RegionIteration(AdaptiveFilterPlacementController controller, CandidateCatalog candidates,
				Execution query, TupleExpr root) {
			this.controller = controller;
			this.candidates = candidates;
			this.query = query;
			this.root = root;
			this.telemetry = root.isRuntimeTelemetryEnabled();
			boolean requested = false;
			for (FilterPlan filter : candidates.filters) {
				requested |= filter.trackOriginalOutput;
			}
			this.trackOriginalOutputs = requested;
		}

		/**
		 * Time spent opening the body counts toward the cohort measurement; the previous region is
		 * restored even if opening fails.
		 */
		void open(Node preparedBody, BindingSet bindings) {
			RegionIteration previous = query.region;
			query.region = this;
			segmentStarted = System.nanoTime();
			try {
				body = preparedBody.open(bindings, this);
			} finally {
				pauseMeasurement();
				query.region = previous;
			}
		}

		/**
		 * Entering a cohort lets the controller switch cuts. Away from the original placement,
		 * every tracked filter whose selected cut is not index 0 has its original-site count
		 * invalidated.
		 */
		void beginCohort() {
			controller.beginCohort();
			if (trackOriginalOutputs && !controller.atOriginalPlacement()) {
				for (int id = 0; id < candidates.filters.length; id++) {
					Filter filter = candidates.filters[id].filter;
					if (candidates.filters[id].trackOriginalOutput && controller.selected(id) != 0) {
						query.invalidateOriginalOutput(filter);
					}
				}
			}
			cohortOpen = true;
			activeNanos = 0L;
			cohortTimed = controller.measuresCohort();
			if (cohortTimed) {
				segmentStarted = System.nanoTime();
			}
		}

		/**
		 * Safe to call repeatedly; only an open cohort is measured and reported.
		 */
		void completeCohort() {
			if (cohortOpen) {
				pauseMeasurement();
				cohortOpen = false;
				controller.completeCohort(activeNanos);
			}
		}

		/**
		 * Adds the nanoseconds since the segment began, and only while a timed cohort is open.
		 */
		private void pauseMeasurement() {
			if (cohortOpen && cohortTimed) {
				activeNanos += System.nanoTime() - segmentStarted;
			}
		}

		boolean passesUngated(TupleExpr expression, Gate[] gates) {
			return cohortOpen && !telemetry && activeGates(expression, gates).length == 0;
		}

		/**
		 * The cache is cleared whenever the controller's generation changes, so a new selection
		 * gives new bundles. For example, a site with gates for filters 0 and 2, where only filter
		 * 2's selected cut holds the site, gives a one-gate bundle.
		 */
		ActiveGate[] activeGates(TupleExpr expression, Gate[] gates) {
			if (bundleGeneration != controller.generation()) {
				bundles.clear();
				bundleGeneration = controller.generation();
			}
			var cached = bundles.get(expression);
			if (cached != null) {
				return cached;
			}
			List<ActiveGate> active = new ArrayList<>();
			for (Gate gate : gates) {
				var retain = candidates.retain(gate.filter, controller.selected(gate.filter), gate.site);
				if (retain != null) {
					active.add(new ActiveGate(gate.filter, retain));
				}
			}
			ActiveGate[] bundle = active.toArray(ActiveGate[]::new);
			bundles.put(expression, bundle);
			return bundle;
		}

		/**
		 * Restarts the timing segment for each row pull. On failure the controller is aborted and
		 * the iteration closed before rethrowing, with any cleanup failure added as suppressed.
		 */
		@Override
		protected BindingSet getNextElement() {
			RegionIteration previous = query.region;
			query.region = this;
			if (cohortOpen && cohortTimed) {
				segmentStarted = System.nanoTime();
			}
			try {
				return body.hasNext() ? body.next() : null;
			} catch (RuntimeException | Error failure) {
				controller.abort();
				try {
					close();
				} catch (RuntimeException | Error cleanupFailure) {
					failure.addSuppressed(cleanupFailure);
				}
				throw failure;
			} finally {
				pauseMeasurement();
				query.region = previous;
			}
		}

		/**
		 * The controller is closed first, then the body, and the catalog is closed in finally even
		 * if closing the body fails. Metrics are added to the root's running totals.
		 */
		@Override
		protected void handleClose() {
			controller.close();
			try {
				if (body != null) {
					var remaining = body;
					body = null;
					remaining.close();
				}
			} finally {
				candidates.close();
			}
			if (root.isRuntimeTelemetryEnabled()) {
				addMetric("adaptiveFilterCohortsActual", controller.completedCohorts());
				addMetric("adaptiveFilterTrialsActual", controller.trials());
				addMetric("adaptiveFilterCommitsActual", controller.commits());
				addMetric("adaptiveFilterRejectedTrialsActual", controller.rejectedTrials());
				addMetric("adaptiveFilterPredicateEvaluationsActual", predicateEvaluations);
				addMetric("adaptiveFilterArrivalsActual", arrivals);
				long expressionErrors = 0L;
				for (FilterCondition condition : candidates.outcomes) {
					expressionErrors += condition.errors();
				}
				addMetric("adaptiveFilterExpressionErrorsActual", expressionErrors);
				addMetric("adaptiveFilterFactorOpensActual", factorOpens);
				addMetric("adaptiveFilterFactorRowsActual", factorRows);
				addMetric("adaptiveFilterSourceOpensActual", sourceOpens);
				addMetric("adaptiveFilterSourceRowsActual", sourceRows);
			}
		}

		/**
		 * An unset (negative) metric counts as 0 before the value is added, so totals build up
		 * across evaluations.
		 */
		private void addMetric(String name, long value) {
			root.setLongMetricActual(name, Math.max(0L, root.getLongMetricActual(name)) + value);
		}
	}

	/**
	 * Passes only the source rows that every active gate at this site accepts; the bundle is
	 * looked up again when the controller's generation changes.
	 */
	private static final class GateIteration extends LookAheadIteration<BindingSet> implements BufferedIteration {
		private final CloseableIteration<BindingSet> source;
		private IntSupplier sourceBufferedRows;
		private boolean sourceBufferedRowsResolved;

		// Buffered source rows are only reported while no gate is active at this site.
		private int bufferedRows() {
			if (isClosed()) {
				return 0;
			}
			if (!sourceBufferedRowsResolved) {
				sourceBufferedRows = BufferedIteration.bufferedRowsSource(source);
				sourceBufferedRowsResolved = true;
			}
			var rows = sourceBufferedRows;
			return rows != null && activeGates().length == 0 ? rows.getAsInt() : 0;
		}

		private ActiveGate[] activeGates;
		private long activeGatesGeneration;

		private ActiveGate[] activeGates() {
			long generation = execution.controller.generation();
			ActiveGate[] active = activeGates;
			if (active == null || generation != activeGatesGeneration) {
				activeGates = active = execution.activeGates(site, gates);
				activeGatesGeneration = generation;
			}
			return active;
		}

		@Override
		public IntSupplier bufferedRowsSource() {
			return this::bufferedRows;
		}

		@Override
		protected boolean forwardCancellation() {
			return CooperativeCancellation.forward(source);
		}

		private final TupleExpr site;
		private final Gate[] gates;
		private final RegionIteration execution;

		GateIteration(CloseableIteration<BindingSet> source, TupleExpr site, Gate[] gates, RegionIteration execution) {
			this.source = source;
			this.site = site;
			this.gates = gates;
			this.execution = execution;
		}

		/**
		 * Stops at the first gate that rejects a row. Arrivals count every potential gate at the
		 * site, even ones that are not active.
		 */
		@Override
		protected BindingSet getNextElement() {
			while (source.hasNext()) {
				BindingSet row = source.next();
				ActiveGate[] active = activeGates();
				if (execution.telemetry) {
					execution.arrivals += gates.length;
				}
				boolean accepted = true;
				for (ActiveGate gate : active) {
					if (!gate.accept(row, execution)) {
						accepted = false;
						break;
					}
				}
				if (accepted) {
					return row;
				}
			}
			return null;
		}

		@Override
		protected void handleClose() {
			source.close();
		}
	}

	/**
	 * hasNext closes the current cohort before asking the source, and next opens a new cohort
	 * after taking a row. A cohort therefore covers the work derived from one anchor row.
	 */
	private static final class CohortBoundaryIteration extends AbstractCloseableIteration<BindingSet>
			implements CooperativeCancellation {
		private final CloseableIteration<BindingSet> source;
		private final RegionIteration execution;

		@Override
		public boolean requestCancellation() {
			return !isClosed() && CooperativeCancellation.forward(source);
		}

		CohortBoundaryIteration(CloseableIteration<BindingSet> source, RegionIteration execution) {
			this.source = source;
			this.execution = execution;
		}

		@Override
		public boolean hasNext() {
			if (isClosed()) {
				return false;
			}
			execution.completeCohort();
			return source.hasNext();
		}

		@Override
		public BindingSet next() {
			BindingSet row = source.next();
			execution.beginCohort();
			return row;
		}

		@Override
		protected void handleClose() {
			source.close();
		}
	}

	/**
	 * Counts rows taken from a factor toward the region's factor-row metric.
	 */
	private static final class WorkIteration<E> extends AbstractCloseableIteration<E>
			implements CooperativeCancellation {
		private final CloseableIteration<? extends E> source;
		private final RegionIteration execution;

		@Override
		public boolean requestCancellation() {
			return !isClosed() && CooperativeCancellation.forward(source);
		}

		WorkIteration(CloseableIteration<? extends E> source, RegionIteration execution) {
			this.source = source;
			this.execution = execution;
		}

		@Override
		public boolean hasNext() {
			return !isClosed() && source.hasNext();
		}

		@Override
		public E next() {
			E row = source.next();
			execution.factorRows += 1L;
			return row;
		}

		@Override
		protected void handleClose() {
			source.close();
		}
	}

	/**
	 * Counts statements read while a cohort is open. Index reporting is passed on, with null or -1
	 * when the source reports nothing.
	 */
	private static final class SourceWorkIteration extends AbstractCloseableIteration<Statement>
			implements IndexReportingIterator {
		private final CloseableIteration<? extends Statement> source;
		private final RegionIteration region;

		SourceWorkIteration(CloseableIteration<? extends Statement> source, RegionIteration region) {
			this.source = source;
			this.region = region;
		}

		@Override
		public boolean hasNext() {
			return !isClosed() && source.hasNext();
		}

		@Override
		public Statement next() {
			Statement row = source.next();
			region.sourceRows += 1L;
			return row;
		}

		@Override
		protected void handleClose() {
			source.close();
		}

		@Override
		public String getIndexName() {
			return source instanceof IndexReportingIterator indexed ? indexed.getIndexName() : null;
		}

		@Override
		public long getSourceRowsScannedActual() {
			return source instanceof IndexReportingIterator indexed ? indexed.getSourceRowsScannedActual() : -1L;
		}

		@Override
		public long getSourceRowsMatchedActual() {
			return source instanceof IndexReportingIterator indexed ? indexed.getSourceRowsMatchedActual() : -1L;
		}

		@Override
		public long getSourceRowsFilteredActual() {
			return source instanceof IndexReportingIterator indexed ? indexed.getSourceRowsFilteredActual() : -1L;
		}
	}

	/**
	 * Wraps the delegate during preparation. The constructor collects filters in visit order and
	 * notes graph use. With no filters, every map is empty and analysis is null, which turns off
	 * prepare and recordPrepared.
	 */
	private static final class PlanningContext implements QueryEvaluationContext {
		private final TupleExpr root;
		private final QueryEvaluationContext delegate;
		private final List<Filter> filters = new ArrayList<>();
		private final Map<TupleExpr, List<FilterPlacementAnalyzer.Envelope>> regions;
		private final Map<TupleExpr, QueryEvaluationStep> physicalSteps;
		private final Map<Filter, TupleExpr> islandRoots;
		private final QueryAlgebraBindingAnalysis analysis;
		private PathVariableScope pathVariableScope;
		private boolean includesGraph;
		private boolean compiledRegion;
		private boolean physicalReady;
		private final Set<TupleExpr> preparingStandard;
		private final Map<Join, Optional<String>> boundaryReasons;

		PlanningContext(TupleExpr root, QueryEvaluationContext delegate) {
			this.root = root;
			this.delegate = delegate;
			this.includesGraph = delegate.getActiveGraph() != null;
			root.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(Filter filter) {
					filters.add(filter);
					super.meet(filter);
				}

				@Override
				public void meet(Graph graph) {
					includesGraph = true;
					super.meet(graph);
				}
			});
			if (filters.isEmpty()) {
				regions = Collections.emptyMap();
				physicalSteps = Collections.emptyMap();
				islandRoots = Collections.emptyMap();
				preparingStandard = Collections.emptySet();
				boundaryReasons = Collections.emptyMap();
				this.analysis = null;
				return;
			}
			regions = new IdentityHashMap<>();
			physicalSteps = new IdentityHashMap<>();
			islandRoots = new IdentityHashMap<>();
			preparingStandard = Collections.newSetFromMap(new IdentityHashMap<>());
			boundaryReasons = new IdentityHashMap<>();
			this.analysis = QueryAlgebraBindingAnalysis.withBindingValues(root,
					EmptyBindingSet.getInstance());
			for (TupleExpr islandRoot : FilterPlacementAnalyzer.snapshotRoots(root)) {
				FilterPlacementAnalyzer analyzer = new FilterPlacementAnalyzer(islandRoot, analysis);
				for (FilterPlacementAnalyzer.Envelope envelope : analyzer.analyzeAll()) {
					Filter filter = envelope.filter();
					// Only repeatable filters with at least two single-site alternatives have a
					// choice worth planning.
					if (!envelope.repeatable() || envelope.singletonAlternatives().size() < 2) {
						continue;
					}
					islandRoots.put(filter, islandRoot);
					TupleExpr region = filter;
					QueryModelNode parent = region.getParentNode();
					// Grows the region upward through transparent filters, ordinary joins and
					// unions that do not change variable scope, stopping at the island root;
					// envelopes are grouped by the region root reached.
					while (region != islandRoot && (parent instanceof Filter candidate
							&& transparent(candidate) || parent instanceof Join join
							&& ordinary(join) || parent instanceof Union union
							&& !TupleExprs.isVariableScopeChange(union))) {
						region = (TupleExpr) parent;
						parent = region.getParentNode();
					}
					regions.computeIfAbsent(region, ignored -> new ArrayList<>()).add(envelope);
				}
			}
		}

		/**
		 * Synchronized so concurrent callers share one lazily prepared scope.
		 */
		private synchronized PathVariableScope pathVariableScope() {
			if (pathVariableScope == null) {
				pathVariableScope = PathVariableScope.prepare(root);
			}
			return pathVariableScope;
		}

		/**
		 * The boundary reason is cached per join. After physicalReady, a join without a recorded
		 * JOIN operator is also not ordinary; the reason is used only to decide the result.
		 */
		boolean ordinary(Join join) {
			String reason = boundaryReasons.computeIfAbsent(join,
					ignored -> Optional.ofNullable(
							JoinQueryEvaluationStep.adaptiveBoundaryReason(join, delegate, analysis))).orElse(null);
			if (reason == null && physicalReady && !capable(join, Kind.JOIN)) {
				reason = "Selected join has no drained child-rebinding contract";
			}
			return reason == null;
		}

		boolean union(Union union) {
			if (TupleExprs.isVariableScopeChange(union)) {
				return false;
			}
			if (physicalReady && !capable(union, Kind.UNION)) {
				return false;
			}
			return true;
		}

		boolean movable(Filter filter) {
			if (!transparent(filter)) {
				return false;
			}
			if (physicalReady && !capable(filter, Kind.FILTER)) {
				return false;
			}
			return true;
		}

		private boolean capable(TupleExpr expression, Kind kind) {
			return physicalSteps.get(expression) instanceof PhysicalOperator operator && operator.kind == kind;
		}

		/**
		 * Climbs from each filter toward the prefix through movable filters, ordinary joins and
		 * unions. When the climb ends just below the prefix, that child becomes a region that owns
		 * the envelope, with no duplicates added.
		 */
		void partitionPrefix(List<FilterPlacementAnalyzer.Envelope> envelopes, TupleExpr prefix) {
			for (var envelope : envelopes) {
				TupleExpr region = envelope.filter();
				QueryModelNode parent = region.getParentNode();
				while (region != islandRoots.get(envelope.filter()) && parent != prefix
						&& (parent instanceof Filter candidate && movable(candidate)
								|| parent instanceof Join join && ordinary(join)
								|| parent instanceof Union union && union(union))) {
					region = (TupleExpr) parent;
					parent = region.getParentNode();
				}
				if (parent == prefix && region != prefix) {
					var owned = regions.computeIfAbsent(region, ignored -> new ArrayList<>());
					if (!owned.contains(envelope)) {
						owned.add(envelope);
					}
				}
			}
		}

		/**
		 * This and the remaining overrides forward to the delegate unchanged.
		 */
		@Override
		public Literal getNow() {
			return delegate.getNow();
		}

		@Override
		public Value captureConstant(Value value, Function<Value, Value> capturer) {
			return delegate.captureConstant(value, capturer);
		}

		@Override
		public Dataset getDataset() {
			return delegate.getDataset();
		}

		@Override
		public ActiveGraph getActiveGraph() {
			return delegate.getActiveGraph();
		}

		@Override
		public Set<String> getSubstitutionBindingNames() {
			return delegate.getSubstitutionBindingNames();
		}

		@Override
		public Set<String> getCorrelatedPathBindingNames() {
			return delegate.getCorrelatedPathBindingNames();
		}

		@Override
		public boolean hasEnclosingProjection() {
			return delegate.hasEnclosingProjection();
		}

		@Override
		public Comparator<Value> getComparator() {
			return delegate.getComparator();
		}

		@Override
		public Object getExecutionIdentity() {
			return delegate.getExecutionIdentity();
		}

		@Override
		public boolean allowsDirectVariableReads() {
			return delegate.allowsDirectVariableReads();
		}

		@Override
		public boolean allowsPathStepReuse() {
			return delegate.allowsPathStepReuse();
		}

		@Override
		public BlankNodeAllocationScope getBlankNodeAllocationScope() {
			return delegate.getBlankNodeAllocationScope();
		}

		@Override
		public BNode getOrCreateBNode(String label, BindingSet row, ValueFactory factory) {
			return delegate.getOrCreateBNode(label, row, factory);
		}

		@Override
		public MutableBindingSet createBindingSet() {
			return delegate.createBindingSet();
		}

		@Override
		public boolean canOmitUnusedStatementBindings() {
			return delegate.canOmitUnusedStatementBindings();
		}

		@Override
		public ArrayBindingSet.IndexedLayout indexedBindingLayout() {
			return delegate.indexedBindingLayout();
		}

		@Override
		public MutableBindingSet createBindingSet(BindingSet bindings) {
			return delegate.createBindingSet(bindings);
		}

		@Override
		public Predicate<BindingSet> hasBinding(String name) {
			return delegate.hasBinding(name);
		}

		@Override
		public Function<BindingSet, Binding> getBinding(String name) {
			return delegate.getBinding(name);
		}

		@Override
		public Function<BindingSet, Value> getValue(String name) {
			return delegate.getValue(name);
		}

		@Override
		public QueryValueEvaluationStep prepareValueAccessor(String name, ValueFactory factory) {
			return delegate.prepareValueAccessor(name, factory);
		}

		@Override
		public ValueFactory blankNodeValueFactory(ValueFactory factory, BlankNodeEffects effects) {
			return delegate.blankNodeValueFactory(factory, effects);
		}

		@Override
		public BiConsumer<Value, MutableBindingSet> setBinding(String name) {
			return delegate.setBinding(name);
		}

		@Override
		public BiConsumer<Value, MutableBindingSet> addBinding(String name) {
			return delegate.addBinding(name);
		}

		@Override
		public Consumer<MutableBindingSet> removeBinding(String name) {
			return delegate.removeBinding(name);
		}
	}
}
