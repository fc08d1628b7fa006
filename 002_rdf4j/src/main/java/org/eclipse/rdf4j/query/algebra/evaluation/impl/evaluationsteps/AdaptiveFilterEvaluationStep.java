/*
 * Plans and runs adaptive filter placement for query regions made of ordinary inner joins, movable
 * filters and unions. While a query is prepared, a planning context collects its filters, groups
 * their placement envelopes under region roots and records each prepared physical step. prepare
 * then compiles a region into a tree of nodes with a gate at every candidate site. At evaluation a
 * RegionIteration opens that tree: each row of the anchor factor starts a cohort, a placement
 * controller picks one cut per filter for that cohort, and gates apply only the filters whose
 * selected cut includes their site. A thread-local Execution shares the learning budget, the
 * running region and moved-filter output counts across nested regions, and a wrapped triple source
 * charges statement lookups to the open cohort.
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
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.iteration.AbstractCloseableIteration;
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
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.FilterCondition;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.FilterIterator;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.FilterPlacementAnalyzer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.FilterPlacementAnalyzer.Envelope;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis.ValueKind;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * Evaluates a region of ordinary inner joins, movable filters and unions, choosing per drained cohort at which of the
 * legal sites each movable filter is applied.
 *
 * <p>
 * The region is compiled once into a tree of nodes whose potential filter sites carry gates. Rows are forwarded
 * immediately; cohorts begin at each row produced by the anchor factor. Invocations whose bindings do not fit the
 * analysed input frame use the standard plan.
 */
public final class AdaptiveFilterEvaluationStep implements QueryEvaluationStep {

	/**
	 * Wraps the context so that preparation can record adaptive filter regions; an existing planning context is
	 * returned as is.
	 */
	public static QueryEvaluationContext planningContext(TupleExpr root, QueryEvaluationContext context) {
		// An existing planning context is returned unchanged, because wrapping it again would
		// rescan the tree and start empty filter, region and step tables, so anything recorded in
		// the outer one would be lost.
		return context instanceof PlanningContext ? context : new PlanningContext(root, context);
	}

	/** Tells whether the context was created by {@link #planningContext}. */
	public static boolean isPlanningContext(QueryEvaluationContext context) {
		return context instanceof PlanningContext;
	}

	/**
	 * Always builds a fresh planning context over the innermost non-planning delegate, so its
	 * recorded filters, regions and steps stay apart from any enclosing planning context.
	 */
	static QueryEvaluationContext detachedPlanningContext(TupleExpr root, QueryEvaluationContext context) {
		// unwrap nested planning contexts down to the original delegate
		for (; context instanceof PlanningContext planning; context = planning.delegate) {
		}
		return new PlanningContext(root, context);
	}

	/**
	 * Wraps a prepared JOIN or UNION step together with the function that rebuilds it over other child steps, when the
	 * query contains filters.
	 */
	public static QueryEvaluationStep binary(QueryEvaluationContext context, TupleExpr expression,
			QueryEvaluationStep unordered,
			BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> rebinding) {
		// Without filters there is nothing to move, so the plain step is returned with no wrapper
		// layer.
		if (context instanceof PlanningContext planning && !planning.filters.isEmpty()) {
			final Kind kind;
			if (expression instanceof Join) {
				kind = Kind.JOIN;
			} else if (expression instanceof Union) {
				kind = Kind.UNION;
			} else {
				// Only these two operator kinds have a two-child rebinding that the region
				// compiler can use.
				throw new IllegalArgumentException("Only ordinary JOIN and UNION can supply binary rebinding");
			}
			// The wrapper evaluates exactly like the plain step; the compiler later reads its kind
			// and rebinding to rebuild the operator over compiled children.
			return new PhysicalOperator(kind, unordered, rebinding);
		}
		return unordered;
	}

	/** Marks a prepared FILTER step as a physical filter operator when the query contains filters. */
	public static QueryEvaluationStep filter(QueryEvaluationContext context, QueryEvaluationStep unordered) {
		// A filter wrapper carries no rebinding, because the compiler rebuilds filters itself from
		// their condition.
		return context instanceof PlanningContext planning && !planning.filters.isEmpty()
				? new PhysicalOperator(Kind.FILTER, unordered, null)
				: unordered;
	}

	/** Records the step prepared for an expression so that the region compiler can reuse it. */
	public static void recordPrepared(QueryEvaluationContext context, TupleExpr expression,
			QueryEvaluationStep unordered) {
		if (context instanceof PlanningContext planning && !planning.filters.isEmpty()) {
			// Keyed by node identity; the compiler copies this table and reuses these steps for
			// factors it does not rebuild.
			planning.physicalSteps.put(expression, unordered);
		}
	}

	/**
	 * Applies a decorator to a prepared step while keeping its physical operator kind and rebinding.
	 */
	public static QueryEvaluationStep decorate(QueryEvaluationStep unordered,
			Function<QueryEvaluationStep, QueryEvaluationStep> decorate) {
		if (unordered instanceof PhysicalOperator physical) {
			// The decorator wraps the plain step and every step the tracked rebinding builds,
			// while the untracked rebinding is kept undecorated, so a rebuild at a region root
			// skips the decoration.
			return new PhysicalOperator(physical.kind, decorate.apply(physical.step),
					physical.rebind == null ? null
							: (left, right) -> decorate.apply(physical.rebind.apply(left, right)),
					physical.untrackedRebind);
		}
		// A plain step has no kind or rebinding to keep, so it is just decorated.
		return decorate.apply(unordered);
	}

	/** Returns the ordinary step underneath a physical operator wrapper. */
	public static QueryEvaluationStep standardPrepared(QueryEvaluationStep unordered) {
		// Removes one wrapper level; plain steps come back as they are.
		return unordered instanceof PhysicalOperator physical ? physical.step : unordered;
	}

	/**
	 * Which operator a physical wrapper stands for; the compiler rebuilds a node only when the
	 * recorded kind matches the node's type.
	 */
	private enum Kind {
		JOIN, UNION, FILTER
	}

	/**
	 * Keeps a prepared step together with the functions that rebuild it over other child steps.
	 */
	private static final class PhysicalOperator implements QueryEvaluationStep {
		private final Kind kind;
		private final QueryEvaluationStep step;
		/**
		 * Builds the operator again over two given child steps; null for filters.
		 */
		private final BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> rebind;
		/**
		 * Used when the operator is the region root; same as rebind unless decorate made them
		 * differ.
		 */
		private final BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> untrackedRebind;

		PhysicalOperator(Kind kind, QueryEvaluationStep step,
				BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> rebind) {
			// Without decoration, both rebuilds use the same function.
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
			// Evaluation is passed straight to the wrapped step; the extra fields matter only to
			// the compiler.
			return step.evaluate(bindings);
		}
	}

	/**
	 * Once a region has been compiled, gives each evaluation of the step its own execution state, installed as current
	 * while the resulting iteration is used.
	 */
	public static QueryEvaluationStep scope(QueryEvaluationStep step, QueryEvaluationContext context) {
		// Per-evaluation state is added only after some region of this query was compiled;
		// otherwise the step stays as it is.
		if (context instanceof PlanningContext planning && planning.compiledRegion) {
			return bindings -> {
				// A new Execution per call keeps the learning budget and original-output counts of
				// separate evaluations apart.
				Execution execution = new Execution();
				// step.evaluate runs with this execution installed as current, so regions opened
				// inside it join the same execution; ScopedIteration installs it again for every
				// later hasNext, next and close.
				return execution.call(() -> new ScopedIteration(step.evaluate(bindings), execution));
			};
		}
		return step;
	}

	/**
	 * Compiles the adaptive region rooted at the expression. Returns null when the expression roots no region, and the
	 * standard step when no filter keeps more than one placement or a condition cannot be prepared.
	 */
	public static QueryEvaluationStep prepare(TupleExpr expression, DefaultEvaluationStrategy strategy,
			QueryEvaluationContext context, EvaluationStatistics statistics, Supplier<QueryEvaluationStep> standard) {
		// Callers must pass a planning context; any other context fails this cast.
		PlanningContext planning = (PlanningContext) context;
		// While the standard plan for this expression is being prepared, a re-entrant call for it
		// must get null so it is prepared the ordinary way instead of recursing back here.
		if (planning.preparingStandard.contains(expression)) {
			return null;
		}
		// Only expressions recorded as region roots by the planning context are compiled.
		List<Envelope> envelopes = planning.regions.get(expression);
		if (envelopes == null) {
			return null;
		}
		// Prepare the standard plan; re-entrant calls for this expression return null meanwhile.
		planning.preparingStandard.add(expression);
		final QueryEvaluationStep fallback;
		try {
			// The standard plan is both the fallback result and the source of the physical steps
			// recorded for the region's nodes.
			fallback = standard.get();
		} finally {
			planning.preparingStandard.remove(expression);
		}
		// From here on, ordinary, union and movable also demand that the node's recorded physical
		// step has the matching kind, since the standard preparation has now filled that table.
		planning.physicalReady = true;
		// The leftmost factor becomes the anchor whose rows start cohorts; partitionPrefix
		// registers the subtrees that hang directly under it as regions of their own.
		TupleExpr anchor = firstFactor(expression, planning);
		planning.partitionPrefix(envelopes, anchor);
		// When no ordinary join or movable filter sits above it, the whole expression is its own
		// anchor and there is nothing to gate.
		if (anchor == expression) {
			return preparedPrefix(expression, planning, strategy, context, fallback);
		}
		// Members are the region's nodes down to the anchor, plus the non-region factors hanging
		// off them; only placements inside this set are usable.
		Map<TupleExpr, Boolean> members = new IdentityHashMap<>();
		collectMembers(expression, anchor, planning, members);
		Map<Filter, PlacementSource> positions = new IdentityHashMap<>();
		for (Envelope envelope : envelopes) {
			// An envelope counts only if it may be applied repeatedly and both the filter and its
			// original site lie inside the region.
			if (!envelope.repeatable() || !members.containsKey(envelope.filter())
					|| !members.containsKey(envelope.originalSite().argument())) {
				continue;
			}
			// The first alternative is taken as the original placement; a filter with only that
			// one has nowhere to move.
			var alternatives = envelope.alternatives(members::containsKey);
			var iterator = alternatives.iterator();
			if (iterator.hasNext()) {
				var original = iterator.next();
				if (iterator.hasNext()) {
					// For example alternatives [original, above join] give a PlacementSource,
					// while [original] alone is skipped.
					positions.put(envelope.filter(),
							new PlacementSource(alternatives, original,
									envelope.earliestCompleteCut(members::containsKey).orElse(null),
									envelope.potentialSites(members::containsKey)));
				}
			}
		}
		// No filter has a second legal placement here, so adaptive execution would only add cost.
		if (positions.isEmpty()) {
			return fallback;
		}
		// Every site any filter might use; the anchor search below looks for the first factor at
		// or before these sites.
		Set<TupleExpr> gateSites = Collections.newSetFromMap(new IdentityHashMap<>());
		for (PlacementSource placements : positions.values()) {
			gateSites.addAll(placements.sites);
		}
		// The cache map remembers containsSite results during this search. For Join(A, Join(B, C))
		// with sites {B}, A holds no site, so the search enters the right side and returns B as
		// the new anchor.
		TupleExpr firstGate = firstGateFactor(expression, planning, gateSites, new IdentityHashMap<>());
		// A moved anchor changes the region's extent, so the prefix partition, the members and
		// every filter's alternatives are worked out again.
		if (firstGate != null && firstGate != anchor) {
			anchor = firstGate;
			planning.partitionPrefix(envelopes, anchor);
			members.clear();
			collectMembers(expression, anchor, planning, members);
			for (Envelope envelope : envelopes) {
				if (!positions.containsKey(envelope.filter())) {
					continue;
				}
				// A filter that left the region, or kept only its original placement, loses its
				// movable status.
				if (members.containsKey(envelope.filter())
						&& members.containsKey(envelope.originalSite().argument())) {
					var alternatives = envelope.alternatives(members::containsKey);
					var iterator = alternatives.iterator();
					var original = iterator.next();
					if (iterator.hasNext()) {
						positions.put(envelope.filter(),
								new PlacementSource(alternatives, original,
										envelope.earliestCompleteCut(members::containsKey).orElse(null),
										envelope.potentialSites(members::containsKey)));
					} else {
						positions.remove(envelope.filter());
					}
				} else {
					positions.remove(envelope.filter());
				}
			}
			// The narrower region may have left no movable filter at all.
			if (positions.isEmpty()) {
				return fallback;
			}
		}
		final Compiler compiler;
		try {
			// The compiler prepares each movable filter's condition; if one cannot be prepared,
			// the region keeps the standard plan.
			compiler = new AdaptiveFilterEvaluationStep.Compiler(strategy, planning, statistics, expression, anchor,
					positions, members);
		} catch (QueryEvaluationException unavailableCondition) {
			// a filter condition could not be prepared; keep the standard plan
			return fallback;
		}
		// Marking the region compiled makes scope give each evaluation its own Execution.
		Node body = compiler.compile(expression);
		planning.compiledRegion = true;
		// The analysed binding context at the root becomes the input frame that each invocation is
		// checked against.
		return new AdaptiveFilterEvaluationStep(expression, body, compiler.filters,
				planning.analysis.contextAt(expression), fallback);
	}

	/**
	 * Prepares the anchor. A union usable in a region is rebuilt by its recorded rebinding over
	 * freshly precompiled children; any other expression uses the given step, or is precompiled
	 * when none was given.
	 */
	private static QueryEvaluationStep preparedPrefix(TupleExpr expression, PlanningContext planning,
			DefaultEvaluationStrategy strategy, QueryEvaluationContext context, QueryEvaluationStep fallback) {
		// The recorded step of such a union is a physical UNION wrapper, since union() has
		// confirmed that kind once physicalReady is set.
		if (expression instanceof Union union && planning.union(union)) {
			PhysicalOperator operator = (PhysicalOperator) planning.physicalSteps.get(expression);
			return operator.rebind.apply(strategy.precompile(union.getLeftArg(), context),
					strategy.precompile(union.getRightArg(), context));
		}
		return fallback == null ? strategy.precompile(expression, context) : fallback;
	}

	/**
	 * Turns a region into a tree of nodes: joins, unions and filters inside the region are rebuilt over compiled
	 * children, other expressions keep their prepared steps, and every potential site of a movable filter gets a gate.
	 */
	private static final class Compiler {
		private final DefaultEvaluationStrategy strategy;
		private final PlanningContext context;
		private final EvaluationStatistics statistics;
		private final TupleExpr regionRoot;
		private final TupleExpr anchor;
		private final Map<Filter, PlacementSource> positions;
		/**
		 * A copy of the recorded physical steps, taken when the compiler is built.
		 */
		private final Map<TupleExpr, QueryEvaluationStep> physical;
		private final Map<TupleExpr, Boolean> members;
		/**
		 * One plan per movable filter; its index is the filter id used by gates, the candidate
		 * catalog and the controller.
		 */
		private final FilterPlan[] filters;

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
			// Ids follow the order in which the planning context found the filters, skipping those
			// that cannot move, so the ids run 0 to positions.size() minus one.
			this.filters = new FilterPlan[positions.size()];
			int id = 0;
			for (Filter filter : context.filters) {
				PlacementSource placements = positions.get(filter);
				if (placements == null) {
					continue;
				}
				// May throw QueryEvaluationException, which prepare turns into a fallback to the
				// standard plan.
				QueryValueEvaluationStep condition = strategy.precompile(filter.getCondition(), context);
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

		/**
		 * Builds the node for one expression; children are compiled first, then layers are added
		 * outside in a fixed order: anchor cohort marking, step tracking, original-output counting
		 * and finally the gates.
		 */
		Node compile(TupleExpr expression) {
			boolean rebuilt = false;
			Node raw;
			// A join is rebuilt only when its recorded step is a JOIN wrapper and all its children
			// are members; the anchor is never rebuilt, because it is the cohort source.
			if (expression instanceof Join join && expression != anchor && capable(expression, Kind.JOIN)) {
				Node left = compile(join.getLeftArg());
				Node right = compile(join.getRightArg());
				PhysicalOperator operator = (PhysicalOperator) physical.get(expression);
				// The region root uses the untracked rebinding, inner joins the tracked one.
				BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> rebind = expression == regionRoot
						? operator.untrackedRebind
						: operator.rebind;
				// The child steps open the compiled child nodes with the same execution, so every
				// node shares one region's counters and gates; the operator is rebuilt on each
				// open.
				raw = (bindings, execution) -> rebind.apply(input -> left.open(input, execution),
						input -> right.open(input, execution)).evaluate(bindings);
			} else if (expression instanceof Union union && expression != anchor && capable(expression, Kind.UNION)) {
				// Unions are rebuilt the same way as joins, under the same membership and kind
				// checks.
				Node left = compile(union.getLeftArg());
				Node right = compile(union.getRightArg());
				PhysicalOperator operator = (PhysicalOperator) physical.get(expression);
				BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> rebind = expression == regionRoot
						? operator.untrackedRebind
						: operator.rebind;
				raw = (bindings, execution) -> rebind.apply(input -> left.open(input, execution),
						input -> right.open(input, execution)).evaluate(bindings);
			} else if (expression instanceof Filter filter && expression != anchor
					&& capable(expression, Kind.FILTER)) {
				// Filters are rebuilt over their compiled child whether or not they move.
				Node child = compile(filter.getArg());
				if (positions.containsKey(filter)) {
					// movable filters are applied only by their gates
					raw = child;
				} else {
					// A filter that stays put keeps its ordinary filtering over the compiled
					// child.
					QueryValueEvaluationStep condition = strategy.precompile(filter.getCondition(), context);
					raw = (bindings, execution) -> new FilterIterator(filter, child.open(bindings, execution),
							condition, strategy, statistics);
				}
				rebuilt = true;
			} else {
				// Factors and the anchor keep their prepared steps; a node with none recorded is
				// precompiled now.
				QueryEvaluationStep prepared = physical.get(expression);
				if (expression == anchor) {
					prepared = AdaptiveFilterEvaluationStep.preparedPrefix(expression, context, strategy, context,
							prepared);
				} else if (prepared == null) {
					prepared = strategy.precompile(expression, context);
				}
				QueryEvaluationStep factor = prepared;
				raw = (bindings, execution) -> {
					// Without telemetry the factor is used without a wrapper.
					if (!execution.telemetry) {
						return factor.evaluate(bindings);
					}
					// Counts each factor open and wraps the rows so the region can count them too.
					execution.factorOpens += 1L;
					return new WorkIteration<>(factor.evaluate(bindings), execution);
				};
			}
			// Wrapping the anchor's output makes its rows start and end cohorts; the gates added
			// later wrap outside this, so a gate at the anchor tests each anchor row inside its
			// new cohort.
			if (expression == anchor) {
				Node factor = raw;
				raw = (bindings, execution) -> new CohortBoundaryIteration(factor.open(bindings, execution),
						execution);
			}
			// Only rebuilt filters set rebuilt; a rebuilt non-movable filter below the root gets
			// the strategy's step tracking around its compiled node.
			if (rebuilt && expression != regionRoot
					&& (!(expression instanceof Filter filter) || !positions.containsKey(filter))) {
				Node untracked = raw;
				raw = (bindings, execution) -> strategy
						.trackPreparedStep(expression, input -> untracked.open(input, execution))
						.evaluate(bindings);
			}
			// When result sizes are tracked, rows leaving a movable filter's node are counted as
			// its original-site output through a counter kept per filter in the execution.
			if (expression instanceof Filter movedFilter && positions.containsKey(movedFilter)
					&& expression != regionRoot && strategy.isTrackResultSize()) {
				Node output = raw;
				raw = (bindings, execution) -> {
					OriginalOutput count = execution.query.originalOutput(movedFilter);
					return new OriginalOutputIteration(output.open(bindings, execution), count);
				};
			}
			// Each filter whose candidate sites include this expression gets a gate here; which of
			// them actually test rows depends on the cut selected at run time.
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
			Node source = raw;
			// Gates wrap the fully built node, so they see this expression's final output.
			return (bindings, execution) -> {
				CloseableIteration<BindingSet> opened = source.open(bindings, execution);
				return new GateIteration(opened, expression, gateArray, execution);
			};
		}

		/**
		 * Besides the kind check, all children must be members, so a rebuilt operator never has a
		 * child outside the compiled tree.
		 */
		private boolean capable(TupleExpr expression, Kind kind) {
			return physical.get(expression) instanceof PhysicalOperator operator && operator.kind == kind
					&& TupleExprs.getChildren(expression).stream().allMatch(members::containsKey);
		}
	}

	/**
	 * Alternatives list the original first; firstProposal is the earliest complete cut, or null
	 * when there is none; sites holds every place a gate may be needed.
	 */
	private record PlacementSource(Iterable<FilterPlacementAnalyzer.Alternative> alternatives,
			FilterPlacementAnalyzer.Alternative original, FilterPlacementAnalyzer.Alternative firstProposal,
			Set<TupleExpr> sites) {
	}

	/**
	 * trackOriginalOutput tells whether rows at the filter's original site are counted for its
	 * result size.
	 */
	private record FilterPlan(Filter filter, QueryValueEvaluationStep condition, PlacementSource placements,
			QueryEvaluationContext context, EvaluationStatistics statistics, DefaultEvaluationStrategy strategy,
			boolean trackOriginalOutput) {
	}

	/**
	 * Placement candidates of each filter, discovered lazily: the original cut first, then the earliest complete cut,
	 * then the remaining alternatives; once all are known, candidates are cycled.
	 */
	private static final class CandidateCatalog implements AdaptiveFilterPlacementController.Candidates {
		/**
		 * Cut indexes are assigned as cuts are discovered; index 0 is always the original cut,
		 * added first.
		 */
		private final FilterPlan[] filters;
		private final List<Iterator<FilterPlacementAnalyzer.Alternative>> remaining = new ArrayList<>();
		/**
		 * Per filter, one map per known cut from site to the function that shapes a row before the
		 * condition is tested there.
		 */
		private final List<List<Map<TupleExpr, Function<BindingSet, BindingSet>>>> cuts = new ArrayList<>();
		/**
		 * Per-filter counters used to walk round the known cuts once discovery is over.
		 */
		private final int[] cycling;
		private final FilterPlacementAnalyzer.Alternative[] firstProposals;
		/**
		 * One condition evaluator per filter, which also keeps the error count that telemetry
		 * reports.
		 */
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
				FilterPlacementAnalyzer.Alternative proposal = filter.placements.firstProposal;
				// The earliest complete cut is proposed first only when it differs from the
				// original.
				if (proposal != null && known(id, proposal) < 0) {
					firstProposals[id] = proposal;
				}
				outcomes[id] = new FilterCondition(filter.filter, filter.statistics);
			}
		}

		@Override
		public int next(int filter, int selected) {
			FilterPlacementAnalyzer.Alternative first = firstProposals[filter];
			if (first != null) {
				firstProposals[filter] = null;
				add(filter, first);
				// The newly added cut is always the last one, so its index is the list size minus
				// one.
				return cuts.get(filter).size() - 1;
			}
			Iterator<FilterPlacementAnalyzer.Alternative> iterator = remaining.get(filter);
			if (iterator == null) {
				iterator = filters[filter].placements.alternatives.iterator();
				remaining.set(filter, iterator);
			}
			// Alternatives equal to a known cut, such as the original met again, are skipped.
			while (iterator.hasNext()) {
				FilterPlacementAnalyzer.Alternative alternative = iterator.next();
				if (known(filter, alternative) < 0) {
					add(filter, alternative);
					return cuts.get(filter).size() - 1;
				}
			}
			int count = cuts.get(filter).size();
			if (count < 2) {
				return -1;
			}
			// With three cuts, a counter at 0 and selected 1: the counter goes to 1, which equals
			// selected, so it goes to 2 and cut 2 is returned. Skipping once is enough, since at
			// least two cuts exist.
			int candidate = ++cycling[filter] % count;
			if (candidate == selected) {
				candidate = ++cycling[filter] % count;
			}
			return candidate;
		}

		/**
		 * Two cuts match when they hold the same number of sites and every site node of the
		 * alternative is a key of the known cut; the index of the match, or -1.
		 */
		private int known(int filter, FilterPlacementAnalyzer.Alternative alternative) {
			List<Map<TupleExpr, Function<BindingSet, BindingSet>>> found = cuts.get(filter);
			for (int id = 0; id < found.size(); id++) {
				Map<TupleExpr, Function<BindingSet, BindingSet>> cut = found.get(id);
				if (cut.size() == alternative.cut().size()
						&& alternative.cut().stream().allMatch(site -> cut.containsKey(site.argument()))) {
					return id;
				}
			}
			return -1;
		}

		private void add(int filter, FilterPlacementAnalyzer.Alternative alternative) {
			Map<TupleExpr, Function<BindingSet, BindingSet>> sites = new IdentityHashMap<>();
			for (FilterPlacementAnalyzer.Site site : alternative.cut()) {
				// Sites that keep all bindings use the identity; others reduce the row to the
				// retained names before the condition sees it.
				sites.put(site.argument(),
						site.retainsAllBindings() ? Function.identity()
								: FilterIterator.retainBindings(site.retainedBindingNames(), filters[filter].context));
			}
			cuts.get(filter).add(sites);
		}

		/**
		 * Null means the site is not part of the selected cut, which activeGates reads as an
		 * inactive gate.
		 */
		Function<BindingSet, BindingSet> retain(int filter, int selected, TupleExpr site) {
			return cuts.get(filter).get(selected).get(site);
		}

		void close() {
			// Closes the condition evaluator of every filter when the region ends.
			for (FilterCondition condition : outcomes) {
				condition.close();
			}
		}
	}

	/** One node of the compiled region tree. */
	@FunctionalInterface
	private interface Node {
		/**
		 * Every node receives the region's execution, so all gates and counters of one evaluation
		 * share state.
		 */
		CloseableIteration<BindingSet> open(BindingSet bindings, RegionIteration execution);
	}

	/**
	 * A potential placement: filter id and the node whose output it would test.
	 */
	private record Gate(int filter, TupleExpr site) {
	}

	/**
	 * A gate whose filter currently sits at this site, with the row shaping function of the
	 * selected cut.
	 */
	private record ActiveGate(int filter, Function<BindingSet, BindingSet> retain) {

		boolean accept(BindingSet row, RegionIteration execution) {
			// Every test is counted, whatever telemetry says; only publishing the count depends on
			// telemetry.
			execution.predicateEvaluations += 1;
			FilterPlan plan = execution.candidates.filters[filter];
			// The flag tells the evaluator whether the controller is currently at the original
			// placement.
			return execution.candidates.outcomes[filter].evaluate(plan.condition, plan.strategy, retain, row,
					execution.controller.atOriginalPlacement());
		}
	}

	/** Applies the filters currently placed at this site to each row of the source. */
	private static final class GateIteration extends LookAheadIteration<BindingSet> {
		private final CloseableIteration<BindingSet> source;
		private final TupleExpr site;
		private final Gate[] gates;
		private final RegionIteration execution;

		@Override
		protected boolean forwardCancellation() {
			return CooperativeCancellation.forward(source);
		}

		GateIteration(CloseableIteration<BindingSet> source, TupleExpr site, Gate[] gates,
				RegionIteration execution) {
			this.source = source;
			this.site = site;
			this.gates = gates;
			this.execution = execution;
		}

		@Override
		protected BindingSet getNextElement() {
			while (source.hasNext()) {
				BindingSet row = source.next();
				// Looked up per row, because a cohort boundary may change the selected cuts
				// between rows; activeGates caches the answer per controller generation.
				ActiveGate[] active = execution.activeGates(site, gates);
				if (execution.telemetry) {
					// Counts every potential gate here, active or not.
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
	 * Marks cohort boundaries: each row of the anchor factor begins a cohort, which completes at the next call to
	 * {@link #hasNext()}.
	 */
	private static final class CohortBoundaryIteration extends AbstractCloseableIteration<BindingSet>
			implements CooperativeCancellation {
		private final CloseableIteration<BindingSet> source;
		private final RegionIteration execution;

		@Override
		public boolean requestCancellation() {
			// Cancellation is forwarded only while this iteration is open.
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
			// Asking for the next anchor row means all work for the previous row is done, so its
			// cohort completes before the source is asked.
			execution.completeCohort();
			boolean available = source.hasNext();
			return available;
		}

		@Override
		public BindingSet next() {
			BindingSet row = source.next();
			// The cohort begins only after the row has been fetched, and before any downstream
			// gate sees it.
			execution.beginCohort();
			return row;
		}

		@Override
		protected void handleClose() {
			source.close();
		}
	}

	/**
	 * Executes one compiled region: measures the active time of each cohort for the placement controller and publishes
	 * telemetry metrics on close.
	 */
	private static final class RegionIteration extends LookAheadIteration<BindingSet> {
		private final AdaptiveFilterPlacementController controller;
		private final CandidateCatalog candidates;
		/**
		 * The shared execution; the region installs itself there as current while it runs.
		 */
		private final Execution query;
		private final TupleExpr root;
		private final boolean telemetry;
		private final boolean trackOriginalOutputs;
		/**
		 * Active gates per site for the current controller generation; bundleGeneration of -1
		 * forces a rebuild on first use.
		 */
		private final Map<TupleExpr, ActiveGate[]> bundles = new IdentityHashMap<>();
		private long bundleGeneration = -1;
		private CloseableIteration<BindingSet> body;
		private boolean cohortOpen;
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

		RegionIteration(AdaptiveFilterPlacementController controller, CandidateCatalog candidates, Execution query,
				TupleExpr root) {
			this.controller = controller;
			this.candidates = candidates;
			this.query = query;
			this.root = root;
			telemetry = root.isRuntimeTelemetryEnabled();
			boolean requested = false;
			for (FilterPlan filter : candidates.filters) {
				requested |= filter.trackOriginalOutput;
			}
			trackOriginalOutputs = requested;
		}

		/**
		 * Opening runs with this region installed as current, so statement lookups made while
		 * opening are attributed to it; the previous region is restored for nested use.
		 */
		void open(Node preparedBody, BindingSet bindings) {
			RegionIteration previous = query.region;
			query.region = this;
			// Measurement only adds time while a cohort is open, so starting the clock here is
			// harmless when none is.
			segmentStarted = System.nanoTime();
			try {
				body = preparedBody.open(bindings, this);
			} finally {
				pauseMeasurement();
				query.region = previous;
			}
		}

		void beginCohort() {
			controller.beginCohort();
			// While the controller is away from the original placement, each tracked filter whose
			// selected cut is not cut 0 has its original-site count marked unknown.
			if (trackOriginalOutputs && !controller.atOriginalPlacement()) {
				for (int id = 0; id < candidates.filters.length; id++) {
					Filter filter = candidates.filters[id].filter;
					if (candidates.filters[id].trackOriginalOutput && controller.selected(id) != 0) {
						query.invalidateOriginalOutput(filter);
					}
				}
			}
			// Cohort time restarts at zero from the moment the anchor row is returned.
			cohortOpen = true;
			activeNanos = 0L;
			segmentStarted = System.nanoTime();
		}

		void completeCohort() {
			// Completes at most once per cohort; the first hasNext after the last anchor row finds
			// no open cohort.
			if (cohortOpen) {
				pauseMeasurement();
				cohortOpen = false;
				controller.completeCohort(activeNanos);
			}
		}

		private void pauseMeasurement() {
			if (cohortOpen) {
				activeNanos += System.nanoTime() - segmentStarted;
			}
		}

		ActiveGate[] activeGates(TupleExpr expression, Gate[] gates) {
			// A new controller generation means cuts may have changed, so all cached bundles are
			// dropped.
			if (bundleGeneration != controller.generation()) {
				bundles.clear();
				bundleGeneration = controller.generation();
			}
			ActiveGate[] cached = bundles.get(expression);
			if (cached != null) {
				return cached;
			}
			List<ActiveGate> active = new ArrayList<>();
			for (Gate gate : gates) {
				Function<BindingSet, BindingSet> retain = candidates.retain(gate.filter, controller.selected(gate.filter),
						gate.site);
				// A filter whose selected cut does not use this site is left out.
				if (retain != null) {
					active.add(new ActiveGate(gate.filter, retain));
				}
			}
			ActiveGate[] bundle = active.toArray(ActiveGate[]::new);
			bundles.put(expression, bundle);
			return bundle;
		}

		@Override
		protected BindingSet getNextElement() {
			RegionIteration previous = query.region;
			query.region = this;
			segmentStarted = System.nanoTime();
			try {
				// Runs with this region current and the clock started; a cohort that began or
				// ended inside this call is measured through beginCohort and completeCohort.
				if (body.hasNext()) {
					BindingSet row = body.next();
					return row;
				}
				return null;
			} catch (RuntimeException | Error failure) {
				// On failure the controller is aborted and the region closed before rethrowing; a
				// cleanup failure is added as suppressed, so the original failure is the one seen.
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

		@Override
		protected void handleClose() {
			// The controller is closed before the body, and the candidates are closed even if
			// closing the body fails.
			controller.close();
			try {
				if (body != null) {
					// Clearing the field first means a second close does not close the body again.
					CloseableIteration<BindingSet> remaining = body;
					body = null;
					remaining.close();
				}
			} finally {
				candidates.close();
			}
			// Metrics are published only with telemetry enabled and add to any values already on
			// the root.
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

		private void addMetric(String name, long value) {
			// Negative or unset values count as 0, so the first evaluation starts the sum from
			// zero.
			root.setLongMetricActual(name, Math.max(0L, root.getLongMetricActual(name)) + value);
		}
	}

	/** Counts the rows a factor delivers to the region. */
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
			// Reports no rows once closed, even if the source still has some.
			return !isClosed() && source.hasNext();
		}

		@Override
		public E next() {
			E row = source.next();
			// Counts rows delivered, not rows the factor scanned.
			execution.factorRows += 1;
			return row;
		}

		@Override
		protected void handleClose() {
			source.close();
		}
	}

	/**
	 * State shared by the regions of one scoped evaluation: the learning budget, the region currently running and the
	 * output counts of moved filters.
	 */
	private static final class Execution {
		/**
		 * One budget per scoped evaluation, shared by every region opened under it.
		 */
		private final AdaptiveFilterPlacementController.LearningBudget budget = new AdaptiveFilterPlacementController.LearningBudget();
		private RegionIteration region;
		/**
		 * Created on first use and keyed by filter identity, so every region of this execution
		 * counts into the same counter per filter.
		 */
		private Map<Filter, OriginalOutput> originalOutputs;
		private boolean unknownOriginalOutputs;

		OriginalOutput originalOutput(Filter filter) {
			if (originalOutputs == null) {
				originalOutputs = new IdentityHashMap<>();
			}
			// For a filter seen for the first time, the counter's constructor also normalises its
			// result size to at least 0.
			return originalOutputs.computeIfAbsent(filter, OriginalOutput::new);
		}

		void invalidateOriginalOutput(Filter filter) {
			unknownOriginalOutputs = true;
			originalOutput(filter).invalidate();
		}

		/**
		 * Writes -1 again to every invalidated filter after each scoped call, whatever its result
		 * size became during the call.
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
			// The previous execution is saved and restored, so nested scoped evaluations on one
			// thread leave the outer one current.
			Execution previous = CURRENT.get();
			CURRENT.set(this);
			try {
				return work.get();
			} finally {
				try {
					// Runs even when the work throws, and restoring the previous execution runs
					// even when publishing throws.
					publishUnknownOutputs();
				} finally {
					CURRENT.set(previous);
				}
			}
		}
	}

	/**
	 * Counts the rows passing a movable filter's original site; once the filter is placed elsewhere the count becomes
	 * unknown (-1).
	 */
	private static final class OriginalOutput {
		private final Filter filter;
		private boolean invalidated;

		OriginalOutput(Filter filter) {
			this.filter = filter;
			// An unset or negative result size is raised to 0 so counting starts from a valid
			// value.
			filter.setResultSizeActual(Math.max(0L, filter.getResultSizeActual()));
		}

		void consumed() {
			if (!invalidated) {
				// For example a result size of 4 becomes 5; once invalidated the value stays -1.
				filter.setResultSizeActual(Math.max(0L, filter.getResultSizeActual()) + 1L);
			}
		}

		void invalidate() {
			invalidated = true;
			// From here the count cannot rise again for this filter in this execution.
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
			// Counted when a row is taken, so rows never requested are not counted.
			output.consumed();
			return row;
		}
	}

	/** Runs every call on the source with its execution installed as the current one. */
	private static final class ScopedIteration extends AbstractCloseableIteration<BindingSet> {
		private final CloseableIteration<BindingSet> source;
		private final Execution execution;

		ScopedIteration(CloseableIteration<BindingSet> source, Execution execution) {
			this.source = source;
			this.execution = execution;
		}

		@Override
		public boolean hasNext() {
			// Reports false once closed without calling into the source.
			return !isClosed() && execution.call(source::hasNext);
		}

		@Override
		public BindingSet next() {
			return execution.call(source::next);
		}

		@Override
		protected void handleClose() {
			// Closing also runs under the execution, so unknown outputs are published as it ends.
			execution.call(() -> {
				source.close();
				return null;
			});
		}
	}

	/**
	 * When the query has adaptive regions, wraps the source so that statement lookups made during an open cohort are
	 * counted if telemetry is enabled; otherwise returns the source itself.
	 */
	public static TripleSource workSource(TripleSource source, QueryEvaluationContext context) {
		// Without adaptive regions no lookup could be attributed, so the source is returned
		// unwrapped.
		if (context instanceof PlanningContext planning && !planning.regions.isEmpty()) {
			return new TripleSource() {
				private CloseableIteration<? extends Statement> record(
						Supplier<CloseableIteration<? extends Statement>> open) {
					// Lookups are counted only when the current execution's region has an open
					// cohort and telemetry; other lookups return the source's iteration as is.
					Execution execution = CURRENT.get();
					RegionIteration region = execution == null ? null : execution.region;
					if (region != null && region.cohortOpen && region.telemetry) {
						region.sourceOpens += 1L;
						CloseableIteration<? extends Statement> statements = open.get();
						return new SourceWorkIteration(statements, region);
					}
					return open.get();
				}

				@Override
				public CloseableIteration<? extends Statement> getStatements(Resource subject, IRI predicate,
						Value object, Resource... contexts) {
					return record(() -> source.getStatements(subject, predicate, object, contexts));
				}

				@Override
				public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subject,
						IRI predicate, Value object, Resource... contexts) {
					return record(() -> source.getStatements(order, subject, predicate, object, contexts));
				}

				@Override
				public long getStatementCount(Resource subject, IRI predicate, Value object, Resource... contexts) {
					// A count request is charged as one source open but yields no rows to count.
					Execution execution = CURRENT.get();
					if (execution != null && execution.region != null && execution.region.cohortOpen
							&& execution.region.telemetry) {
						execution.region.sourceOpens += 1L;
					}
					return source.getStatementCount(subject, predicate, object, contexts);
				}

				@Override
				public Set<StatementOrder> getSupportedOrders(Resource subject, IRI predicate, Value object,
						Resource... contexts) {
					// Metadata calls do not touch the work counters.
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
			// Counts statements actually taken from the source for the current region.
			region.sourceRows += 1L;
			return row;
		}

		@Override
		protected void handleClose() {
			source.close();
		}

		@Override
		public String getIndexName() {
			// Index reporting is passed through; sources that do not report give null or -1.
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
	 * Context used while preparing a query: collects its filters, the regions owning their envelopes and the prepared
	 * physical steps, and delegates everything else.
	 */
	private static final class PlanningContext implements QueryEvaluationContext {
		private final QueryEvaluationContext delegate;
		/**
		 * Filled once from the tree, in the visitor's order, which also fixes the filter ids used
		 * by the compiler.
		 */
		private final List<Filter> filters = new ArrayList<>();
		/**
		 * Region root node to the envelopes it owns; several filters may share one region.
		 */
		private final Map<TupleExpr, List<Envelope>> regions = new IdentityHashMap<>();
		private final Map<TupleExpr, QueryEvaluationStep> physicalSteps = new IdentityHashMap<>();
		/**
		 * Filter to the snapshot root its envelope was analysed under, bounding how far
		 * partitionPrefix may climb.
		 */
		private final Map<Filter, TupleExpr> islandRoots;
		private final QueryAlgebraBindingAnalysis analysis;
		/**
		 * Set once a region is compiled; scope checks it before adding per-evaluation state.
		 */
		private boolean compiledRegion;
		/**
		 * Set by prepare after the standard plan is ready; from then on the operator tests also
		 * demand matching physical steps.
		 */
		private boolean physicalReady;
		/**
		 * Expressions whose standard plan is being prepared right now; prepare returns null for
		 * them.
		 */
		private final Set<TupleExpr> preparingStandard = Collections.newSetFromMap(new IdentityHashMap<>());

		PlanningContext(TupleExpr root, QueryEvaluationContext delegate) {
			this.delegate = delegate;
			root.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(Filter filter) {
					filters.add(filter);
					super.meet(filter);
				}
			});
			// Without filters there is nothing to analyse: the tables stay empty and analysis is
			// null.
			this.islandRoots = filters.isEmpty() ? Map.of() : new IdentityHashMap<>();
			if (filters.isEmpty()) {
				this.analysis = null;
				return;
			}
			// The binding analysis is made over an empty input, so it describes what the tree
			// itself binds.
			this.analysis = QueryAlgebraBindingAnalysis.withBindingValues(root, EmptyBindingSet.getInstance());
			for (TupleExpr islandRoot : FilterPlacementAnalyzer.snapshotRoots(root)) {
				FilterPlacementAnalyzer analyzer = new FilterPlacementAnalyzer(islandRoot, analysis);
				for (Envelope envelope : analyzer.analyzeAll()) {
					Filter filter = envelope.filter();
					// A filter joins a region only if its envelope may be applied repeatedly and
					// offers at least two single placements.
					if (!envelope.repeatable() || envelope.singletonAlternatives().size() < 2) {
						continue;
					}
					islandRoots.put(filter, islandRoot);
					TupleExpr region = filter;
					QueryModelNode parent = region.getParentNode();
					// Climbs from the filter through transparent filters, ordinary joins and
					// unions that do not change variable scope, stopping at the snapshot root; the
					// highest node reached becomes the region key.
					while (region != islandRoot && (
							(parent instanceof Filter candidate && transparent(candidate))
									|| (parent instanceof Join join && ordinary(join))
									|| (parent instanceof Union union && !TupleExprs.isVariableScopeChange(union)))) {
						region = (TupleExpr) parent;
						parent = region.getParentNode();
					}
					regions.computeIfAbsent(region, ignored -> new ArrayList<>()).add(envelope);
				}
			}
		}

		/**
		 * Optional lets a join with no boundary reason be cached too, since computeIfAbsent does
		 * not store a null result.
		 */
		private final Map<Join, Optional<String>> boundaryReasons = new IdentityHashMap<>();

		boolean ordinary(Join join) {
			// The analysed boundary reason is computed once per join; the physical capability
			// check is redone on every call.
			String reason = boundaryReasons.computeIfAbsent(join,
					ignored -> Optional.ofNullable(
							JoinQueryEvaluationStep.adaptiveBoundaryReason(join, delegate, analysis))).orElse(null);
			if (reason == null && physicalReady && !capable(join, Kind.JOIN)) {
				reason = "Selected join has no drained child-rebinding contract";
			}
			return reason == null;
		}

		boolean union(Union union) {
			// A union that changes variable scope is never part of a region.
			if (TupleExprs.isVariableScopeChange(union)) {
				return false;
			}
			if (physicalReady && !capable(union, Kind.UNION)) {
				return false;
			}
			return true;
		}

		boolean movable(Filter filter) {
			// A filter must be transparent and, once physical steps exist, have a FILTER step
			// recorded to be movable.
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
		 * Climbs from each filter through region operators but stops below the prefix; when the
		 * node reached is a direct child of the prefix, it is registered as a region root owning
		 * the envelope. For example, with a union as anchor, a filter inside its left arm makes
		 * the top region operator of that arm a region.
		 */
		void partitionPrefix(List<Envelope> envelopes, TupleExpr prefix) {
			for (Envelope envelope : envelopes) {
				TupleExpr region = envelope.filter();
				QueryModelNode parent = region.getParentNode();
				while (region != islandRoots.get(envelope.filter()) && parent != prefix
						&& ((parent instanceof Filter candidate && movable(candidate))
								|| (parent instanceof Join join && ordinary(join))
								|| (parent instanceof Union union && union(union)))) {
					region = (TupleExpr) parent;
					parent = region.getParentNode();
				}
				if (parent == prefix && region != prefix) {
					List<Envelope> owned = regions.computeIfAbsent(region, ignored -> new ArrayList<>());
					// Duplicates are skipped, since prepare may call this twice with the same
					// envelopes.
					if (!owned.contains(envelope)) {
						owned.add(envelope);
					}
				}
			}
		}

		@Override
		public Literal getNow() {
			// Every other context call is passed to the delegate unchanged.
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
		public boolean hasEnclosingProjection() {
			return delegate.hasEnclosingProjection();
		}

		@Override
		public Comparator<Value> getComparator() {
			return delegate.getComparator();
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

	/**
	 * Marks the expression and descends through ordinary joins, movable filters and usable unions;
	 * any other node, and the anchor, is marked as a factor but not entered.
	 */
	private static void collectMembers(TupleExpr expression, TupleExpr anchor, PlanningContext planning,
			Map<TupleExpr, Boolean> members) {
		members.put(expression, Boolean.TRUE);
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

	/** Returns the leftmost factor reached through ordinary joins and movable filters. */
	private static TupleExpr firstFactor(TupleExpr expression, PlanningContext planning) {
		// Unions are not entered, so a union on the left path becomes the factor itself.
		if (expression instanceof Join join && planning.ordinary(join)) {
			return firstFactor(join.getLeftArg(), planning);
		}
		if (expression instanceof Filter filter && planning.movable(filter)) {
			return firstFactor(filter.getArg(), planning);
		}
		return expression;
	}

	/**
	 * Returns the anchor to use given the gate sites: it follows the left side while it holds a
	 * site, otherwise searches the right side and falls back to the left side's first factor. A
	 * union holding a site returns null, which makes the caller above fall back.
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
		if (expression instanceof Union union && planning.union(union)
				&& (containsSite(union.getLeftArg(), planning, sites, contains)
						|| containsSite(union.getRightArg(), planning, sites, contains))) {
			return null;
		}
		return expression;
	}

	private static boolean containsSite(TupleExpr expression, PlanningContext planning, Set<TupleExpr> sites,
			Map<TupleExpr, Boolean> contains) {
		// Results are cached per node, so nodes shared along the search are examined once.
		Boolean known = contains.get(expression);
		if (known != null) {
			return known;
		}
		boolean found = containsSiteUncached(expression, planning, sites, contains);
		contains.put(expression, found);
		return found;
	}

	private static boolean containsSiteUncached(TupleExpr expression, PlanningContext planning, Set<TupleExpr> sites,
			Map<TupleExpr, Boolean> contains) {
		// A node that is itself a site counts even if it is not a region operator.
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

	private static boolean transparent(Filter filter) {
		// Filters that change variable scope stay where they are.
		if (TupleExprs.isVariableScopeChange(filter)) {
			return false;
		}
		// A filter over a join whose right side is a binding set assignment counts as transparent
		// only when its condition holds a subquery value operator.
		if (filter.getArg() instanceof Join join && join.getRightArg() instanceof BindingSetAssignment) {
			boolean[] subquery = { false };
			filter.getCondition().visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
				@Override
				protected void meetSubQueryValueOperator(SubQueryValueOperator node) {
					subquery[0] = true;
				}
			});
			return subquery[0];
		}
		return true;
	}

	/**
	 * The execution running on this thread, set by Execution.call and read by evaluate and by the
	 * work source.
	 */
	private static final ThreadLocal<Execution> CURRENT = new ThreadLocal<>();

	private final TupleExpr root;
	private final Node body;
	private final FilterPlan[] filters;
	/**
	 * Analysed binding context at the region root; invocations must fit it to use the compiled
	 * tree.
	 */
	private final QueryAlgebraBindingAnalysis.ReadOnlyContext expectedInput;
	private final QueryEvaluationStep fallback;

	private AdaptiveFilterEvaluationStep(TupleExpr root, Node body, FilterPlan[] filters,
			QueryAlgebraBindingAnalysis.ReadOnlyContext expectedInput, QueryEvaluationStep fallback) {
		this.root = root;
		this.body = body;
		this.filters = filters;
		this.expectedInput = expectedInput;
		this.fallback = fallback;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// Bindings outside the analysed frame could make the gated placements differ from the
		// standard plan, so such calls use the fallback and record why when telemetry is on.
		if (!matchesInput(bindings, expectedInput)) {
			if (root.isRuntimeTelemetryEnabled()) {
				root.setStringMetricActual("adaptiveFilterBoundaryActual",
						"Invocation differs from the proven input frame");
			}
			return fallback.evaluate(bindings);
		}
		// Outside a scoped evaluation the region gets its own execution and budget; inside one it
		// shares the current execution.
		Execution execution = CURRENT.get();
		if (execution == null) {
			execution = new Execution();
		}
		// Catalog and controller are new for each invocation, so cut discovery and cohort learning
		// start over each time.
		CandidateCatalog candidates = new CandidateCatalog(filters);
		AdaptiveFilterPlacementController controller = new AdaptiveFilterPlacementController(candidates, filters.length,
				execution.budget);
		try {
			RegionIteration region = new RegionIteration(controller, candidates, execution, root);
			// Opening may run the anchor's first work; on failure the controller is aborted before
			// the exception propagates.
			region.open(body, bindings);
			return region;
		} catch (RuntimeException | Error failure) {
			controller.abort();
			throw failure;
		}
	}

	/** Checks that the input bindings fit the binding context analysed for the region root. */
	private static boolean matchesInput(BindingSet bindings, QueryAlgebraBindingAnalysis.ReadOnlyContext expected) {
		// The binding domain must be known and every incoming name must be one the analysis
		// allows.
		if (!expected.bindingDomainKnown() || !expected.maybeBoundNames().containsAll(bindings.getBindingNames())) {
			return false;
		}
		for (String name : expected.guaranteedNames()) {
			// Each name the analysis guarantees must be present in the input.
			if (bindings.getValue(name) == null) {
				return false;
			}
		}
		for (Binding binding : bindings) {
			Value value = binding.getValue();
			Value fixed = expected.fixedValues().get(binding.getName());
			// A binding with a fixed expected value must equal it; for example a fixed IRI for ?p
			// rejects any other ?p value.
			if (value == null || (fixed != null && !fixed.equals(value))) {
				return false;
			}
			Set<ValueKind> kinds = expected.valueKinds().getOrDefault(binding.getName(), Set.of());
			ValueKind actual = value instanceof IRI ? ValueKind.IRI
					: value instanceof BNode ? ValueKind.BNODE
							: value instanceof Literal ? ValueKind.LITERAL
									: (value instanceof TripleTerm ? ValueKind.TRIPLE : ValueKind.UNKNOWN);
			// The value's kind must be one the analysis allows for that name; an empty set allows
			// any kind, and a value of unknown kind is always rejected.
			if (actual == ValueKind.UNKNOWN || (!kinds.isEmpty() && !kinds.contains(actual))) {
				return false;
			}
		}
		return true;
	}

}
