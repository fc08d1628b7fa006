package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

/**
 * Lists, for each filter of one island of a query tree (a part that no variable scope divides), every placement the
 * {@link FilterPlacementRules} allow: its envelope. A placement is a cut, the set of sites over which copies of the
 * filter stand so that every row of its argument meets exactly one copy; the first is where the filter stands now.
 * The adaptive filter evaluation tries the placements while the query runs.
 */
public final class FilterPlacementAnalyzer {

	/** Where one copy of a filter stands: over {@link #argument()}, reading the given bindings. */
	public record Site(TupleExpr argument, boolean retainsAllBindings, Set<String> retainedBindingNames) {
	}

	/** One placement of a filter: the sites of its copies. */
	public record Alternative(List<Site> cut) {
	}

	/** The placements of one filter. */
	public static final class Envelope {

		private final Filter filter;
		private final List<Alternative> alternatives;
		private final boolean repeatable;

		private Envelope(Filter filter, List<Alternative> alternatives, boolean repeatable) {
			this.filter = filter;
			this.alternatives = alternatives;
			this.repeatable = repeatable;
		}

		public Filter filter() {
			return filter;
		}

		public Site originalSite() {
			return alternatives.get(0).cut().get(0);
		}

		/** Whether the condition gives the same answer each time, so that moving it cannot change results. */
		public boolean repeatable() {
			return repeatable;
		}

		/** The placements whose sites are all admitted, the current one first. */
		public Iterable<Alternative> alternatives(Predicate<TupleExpr> admitted) {
			List<Alternative> result = new ArrayList<>();
			for (Alternative alternative : alternatives) {
				if (alternative.cut().stream().allMatch(site -> admitted.test(site.argument()))) {
					result.add(alternative);
				}
			}
			return result;
		}

		/** The placements with a single site. */
		public List<Alternative> singletonAlternatives() {
			List<Alternative> result = new ArrayList<>();
			for (Alternative alternative : alternatives) {
				if (alternative.cut().size() == 1) {
					result.add(alternative);
				}
			}
			return result;
		}

		/**
		 * Of the admitted placements, the one whose copies stand deepest, and so run earliest; empty when only the
		 * current one is admitted.
		 */
		public Optional<Alternative> earliestCompleteCut(Predicate<TupleExpr> admitted) {
			Alternative earliest = null;
			int deepest = 0;
			for (Alternative alternative : alternatives(admitted)) {
				int depth = 0;
				for (Site site : alternative.cut()) {
					depth += depth(site.argument());
				}
				if (earliest == null || depth > deepest) {
					earliest = alternative;
					deepest = depth;
				}
			}
			return earliest == null || earliest == alternatives.get(0) ? Optional.empty() : Optional.of(earliest);
		}

		/** Every site of an admitted placement. */
		public Set<TupleExpr> potentialSites(Predicate<TupleExpr> admitted) {
			Set<TupleExpr> sites = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Alternative alternative : alternatives(admitted)) {
				alternative.cut().forEach(site -> sites.add(site.argument()));
			}
			return sites;
		}

		private static int depth(QueryModelNode node) {
			int depth = 0;
			for (QueryModelNode current = node; current != null; current = current.getParentNode()) {
				depth++;
			}
			return depth;
		}
	}

	private static final int MAX_CUTS = 64;

	private final TupleExpr islandRoot;
	private final QueryAlgebraBindingAnalysis analysis;

	public FilterPlacementAnalyzer(TupleExpr islandRoot, QueryAlgebraBindingAnalysis analysis) {
		this.islandRoot = islandRoot;
		this.analysis = analysis;
	}

	/**
	 * The roots of the islands of the tree, as they are now: the tree's root, every node that opens a variable scope
	 * and the sub-query of every EXISTS, IN or comparison with a sub-query.
	 */
	public static List<TupleExpr> snapshotRoots(TupleExpr root) {
		List<TupleExpr> roots = new ArrayList<>();
		roots.add(root);
		root.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				if (node != root && node instanceof TupleExpr tuple && TupleExprs.isVariableScopeChange(tuple)) {
					roots.add(tuple);
				}
				super.meetNode(node);
			}

			@Override
			protected void meetSubQueryValueOperator(SubQueryValueOperator node) {
				roots.add(node.getSubQuery());
				super.meetSubQueryValueOperator(node);
			}
		});
		return roots;
	}

	/** The envelopes of the filters of the island, outside the islands nested in it. */
	public List<Envelope> analyzeAll() {
		List<Filter> filters = new ArrayList<>();
		collectFilters(islandRoot, filters);
		List<Envelope> envelopes = new ArrayList<>();
		for (Filter filter : filters) {
			FilterPlacementRules rules = new FilterPlacementRules(filter, analysis);
			Filter.ConditionBindingScope scope = rules.conditionBindingScope();
			List<List<TupleExpr>> cuts = new ArrayList<>();
			cuts.add(List.of(filter.getArg()));
			cuts.addAll(movedCuts(filter.getArg(), rules));
			List<Alternative> alternatives = new ArrayList<>();
			for (List<TupleExpr> cut : cuts) {
				List<Site> sites = new ArrayList<>();
				for (TupleExpr argument : cut) {
					sites.add(new Site(argument, scope.retainsAllBindings(), scope.bindingNames()));
				}
				alternatives.add(new Alternative(List.copyOf(sites)));
			}
			envelopes.add(new Envelope(filter, List.copyOf(alternatives),
					AlgebraEvaluationSafety.isRepeatable(filter.getCondition())));
		}
		return envelopes;
	}

	private void collectFilters(TupleExpr node, List<Filter> filters) {
		if (node instanceof Filter filter) {
			filters.add(filter);
		}
		for (TupleExpr child : TupleExprs.getChildren(node)) {
			if (!TupleExprs.isVariableScopeChange(child)) {
				collectFilters(child, filters);
			}
		}
	}

	/** The cuts below {@code candidate} that the filter may move to, each site at or below it. */
	private List<List<TupleExpr>> movedCuts(TupleExpr candidate, FilterPlacementRules rules) {
		List<List<TupleExpr>> cuts = new ArrayList<>();
		if (TupleExprs.isVariableScopeChange(candidate)) {
			return cuts;
		}
		if (candidate instanceof Join join) {
			if (rules.canMoveIntoJoinChild(join.getLeftArg(), join.getRightArg(), true)) {
				cuts.addAll(cutsAt(join.getLeftArg(), rules));
			}
			if (rules.canMoveIntoJoinChild(join.getRightArg(), join.getLeftArg(), false)) {
				cuts.addAll(cutsAt(join.getRightArg(), rules));
			}
		} else if (candidate instanceof LeftJoin leftJoin) {
			if (rules.leftJoinEvaluationIsRepeatable(leftJoin)
					&& rules.canMoveIntoJoinChild(leftJoin.getLeftArg(), leftJoin.getRightArg(), true)) {
				cuts.addAll(cutsAt(leftJoin.getLeftArg(), rules));
			}
		} else if (candidate instanceof Filter crossed && rules.canMoveThroughFilter(crossed)) {
			cuts.addAll(cutsAt(crossed.getArg(), rules));
		} else if (candidate instanceof Extension extension && rules.canMoveThroughExtension(extension)) {
			cuts.addAll(cutsAt(extension.getArg(), rules));
		} else if (candidate instanceof Order order && rules.canMoveThroughOrder(order)) {
			cuts.addAll(cutsAt(order.getArg(), rules));
		} else if (candidate instanceof Union union && rules.canDistributeAcrossUnion(union)) {
			cuts.addAll(product(cutsAt(union.getLeftArg(), rules), cutsAt(union.getRightArg(), rules)));
		} else if (candidate instanceof Intersection intersection
				&& rules.canDistributeAcrossIntersection(intersection)) {
			cuts.addAll(product(cutsAt(intersection.getLeftArg(), rules),
					cutsAt(intersection.getRightArg(), rules)));
		}
		return cuts;
	}

	/** The cuts that stand at {@code node} itself or move on below it. */
	private List<List<TupleExpr>> cutsAt(TupleExpr node, FilterPlacementRules rules) {
		List<List<TupleExpr>> cuts = new ArrayList<>();
		// a scoped group on the right of a join is reached through the join, where the filter already stands
		if (TupleExprs.isVariableScopeChange(node) && rules.scopeBoundaryTarget(node) != node) {
			return cuts;
		}
		cuts.add(List.of(node));
		cuts.addAll(movedCuts(node, rules));
		return cuts;
	}

	/**
	 * Every combination of one cut of each branch, as one cut; at most {@link #MAX_CUTS}, as nested unions multiply
	 * them.
	 */
	private static List<List<TupleExpr>> product(List<List<TupleExpr>> left, List<List<TupleExpr>> right) {
		List<List<TupleExpr>> cuts = new ArrayList<>();
		for (List<TupleExpr> leftCut : left) {
			for (List<TupleExpr> rightCut : right) {
				if (cuts.size() == MAX_CUTS) {
					return cuts;
				}
				List<TupleExpr> cut = new ArrayList<>(leftCut);
				cut.addAll(rightCut);
				cuts.add(List.copyOf(cut));
			}
		}
		return cuts;
	}
}
