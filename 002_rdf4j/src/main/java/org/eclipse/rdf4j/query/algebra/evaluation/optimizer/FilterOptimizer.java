package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.VariableScopeChange;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

/**
 * Moves each filter as far down the tree as {@link FilterPlacementRules} allow: into the join argument that binds what
 * the condition reads, into the required side of an OPTIONAL, through extensions, orders and other filters, and into
 * every branch of a union or intersection. A filter keeps the bindings its condition saw where it stood.
 * <p>
 * With {@code simplifyConditions}, conditions are first simplified by {@link FilterConditionSimplifier} (folding
 * constants through the strategy when one is given); a filter that always passes is dropped and one that never passes
 * gives no rows. With {@code orderByCost}, of two filters stacked on the same argument the cheaper one
 * ({@link FilterConditionCostModel}) runs first.
 */
public class FilterOptimizer implements QueryOptimizer {

	private final EvaluationStrategy strategy;
	private final boolean simplifyConditions;
	private final boolean orderByCost;

	public FilterOptimizer(EvaluationStrategy strategy, boolean simplifyConditions, boolean orderByCost) {
		this.strategy = strategy;
		this.simplifyConditions = simplifyConditions;
		this.orderByCost = orderByCost;
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		QueryAlgebraBindingAnalysis analysis = QueryAlgebraBindingAnalysis.withBindingValues(tupleExpr, bindings);
		if (simplifyConditions) {
			for (Filter filter : filters(tupleExpr)) {
				simplify(filter, analysis);
				analysis.invalidate();
			}
		}
		// innermost filters first, so that an outer filter can pass through an inner one that is already placed
		for (Filter filter : filters(tupleExpr)) {
			if (filter.getParentNode() != null) {
				place(filter, analysis);
			}
		}
		if (orderByCost) {
			for (Filter filter : filters(tupleExpr)) {
				orderStack(filter, analysis);
			}
		}
	}

	private static List<Filter> filters(TupleExpr tupleExpr) {
		List<Filter> filters = new ArrayList<>();
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(false) {
			@Override
			public void meet(Filter filter) {
				super.meet(filter);
				filters.add(filter);
			}
		});
		return filters;
	}

	private void simplify(Filter filter, QueryAlgebraBindingAnalysis analysis) {
		if (filter.getParentNode() == null) {
			return;
		}
		FilterConditionSimplifier.Simplification result = new FilterConditionSimplifier(analysis, strategy)
				.simplify(filter.getCondition(), analysis.contextAt(filter.getCondition()));
		switch (result.verdict()) {
		case ALWAYS_TRUE -> remove(filter);
		case ALWAYS_REJECTS -> filter.replaceWith(new EmptySet());
		default -> filter.setCondition(result.condition());
		}
	}

	private void place(Filter filter, QueryAlgebraBindingAnalysis analysis) {
		FilterPlacementRules rules = new FilterPlacementRules(filter, analysis);
		List<TupleExpr> targets = new ArrayList<>();
		collectTargets(filter.getArg(), rules, targets);
		if (targets.size() == 1 && targets.get(0) == filter.getArg()) {
			return;
		}
		Filter.ConditionBindingScope scope = rules.conditionBindingScope();
		remove(filter);
		for (TupleExpr target : targets) {
			QueryModelNode parent = target.getParentNode();
			Filter copy = new Filter(target, filter.getCondition().clone());
			copy.setConditionBindingScope(scope);
			parent.replaceChildNode(target, copy);
		}
		analysis.invalidate();
	}

	/** Replaces the filter by its argument, which takes over the scope the filter opened. */
	private static void remove(Filter filter) {
		TupleExpr arg = filter.getArg();
		if (filter.isVariableScopeChange() && arg instanceof VariableScopeChange scoped) {
			scoped.setVariableScopeChange(true);
		}
		filter.replaceWith(arg);
	}

	/** Adds the nodes that the filter should stand directly over, starting from {@code candidate}. */
	private void collectTargets(TupleExpr candidate, FilterPlacementRules rules, List<TupleExpr> targets) {
		if (TupleExprs.isVariableScopeChange(candidate)) {
			targets.add(rules.scopeBoundaryTarget(candidate));
			return;
		}
		if (candidate instanceof Join join) {
			if (rules.canMoveIntoJoinChild(join.getLeftArg(), join.getRightArg(), true)) {
				collectTargets(join.getLeftArg(), rules, targets);
			} else if (rules.canMoveIntoJoinChild(join.getRightArg(), join.getLeftArg(), false)) {
				collectTargets(join.getRightArg(), rules, targets);
			} else {
				targets.add(join);
			}
		} else if (candidate instanceof LeftJoin leftJoin) {
			if (rules.leftJoinEvaluationIsRepeatable(leftJoin)
					&& rules.canMoveIntoJoinChild(leftJoin.getLeftArg(), leftJoin.getRightArg(), true)) {
				collectTargets(leftJoin.getLeftArg(), rules, targets);
			} else {
				targets.add(leftJoin);
			}
		} else if (candidate instanceof Filter crossed && rules.canMoveThroughFilter(crossed)) {
			collectTargets(crossed.getArg(), rules, targets);
		} else if (candidate instanceof Extension extension && rules.canMoveThroughExtension(extension)) {
			collectTargets(extension.getArg(), rules, targets);
		} else if (candidate instanceof Order order && rules.canMoveThroughOrder(order)) {
			collectTargets(order.getArg(), rules, targets);
		} else if (candidate instanceof Union union && rules.canDistributeAcrossUnion(union)) {
			collectTargets(union.getLeftArg(), rules, targets);
			collectTargets(union.getRightArg(), rules, targets);
		} else if (candidate instanceof Intersection intersection
				&& rules.canDistributeAcrossIntersection(intersection)) {
			collectTargets(intersection.getLeftArg(), rules, targets);
			collectTargets(intersection.getRightArg(), rules, targets);
		} else {
			targets.add(candidate);
		}
	}

	/** Lets the cheaper of a filter and the filter directly below it run first. */
	private static void orderStack(Filter outer, QueryAlgebraBindingAnalysis analysis) {
		if (!(outer.getArg() instanceof Filter inner) || outer.getParentNode() == null
				|| FilterConditionCostModel.conditionCostClass(outer.getCondition()) >= FilterConditionCostModel
						.conditionCostClass(inner.getCondition())
				|| !new FilterPlacementRules(outer, analysis).canMoveThroughFilter(inner)
				|| !new FilterPlacementRules(inner, analysis).canMoveThroughFilter(outer)) {
			return;
		}
		Filter.ConditionBindingScope outerScope = new FilterPlacementRules(outer, analysis).conditionBindingScope();
		Filter.ConditionBindingScope innerScope = new FilterPlacementRules(inner, analysis).conditionBindingScope();
		var outerCondition = outer.getCondition();
		outer.setCondition(inner.getCondition());
		inner.setCondition(outerCondition);
		outer.setConditionBindingScope(innerScope);
		inner.setConditionBindingScope(outerScope);
		analysis.invalidate();
	}
}
