/*
 * Pairs a prepared step with the argument steps it was built from and a function that rebuilds it,
 * so callers can produce the same kind of step over other arguments. unary and union create the
 * wrappers, and from recovers one only for its owning expression. attachRestriction and decorate
 * return new wrappers that keep the same arguments; decorate also applies the decorator to every
 * later rebuild. evaluate normally delegates to the prepared step, except for a Union that has a
 * current ScopedUnionInput scope, where it rebuilds the union over branches that restrict the
 * bindings first.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.PreparedRestrictionPlan;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionCompiler;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionPlanProvider;

/**
 * A prepared step that can be rebuilt around replacement argument steps.
 */
@InternalUseOnly
public final class RebindableQueryEvaluationStep implements RestrictionCompiler.AttachableStep {

	private final TupleExpr owner;
	private final QueryEvaluationStep step;
	private final QueryEvaluationStep left;
	private final QueryEvaluationStep right;
	private final BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> rebind;

	private RebindableQueryEvaluationStep(
			TupleExpr owner,
			QueryEvaluationStep step,
			QueryEvaluationStep left,
			QueryEvaluationStep right,
			BiFunction<QueryEvaluationStep, QueryEvaluationStep, QueryEvaluationStep> rebind) {
		this.owner = owner;
		this.step = step;
		this.left = left;
		this.right = right;
		this.rebind = rebind;
	}

	public static QueryEvaluationStep unary(
			TupleExpr owner,
			QueryEvaluationStep arg,
			UnaryOperator<QueryEvaluationStep> wrapper) {
		// The rebuild function ignores its second argument, so a unary step only ever uses the
		// first.
		return new RebindableQueryEvaluationStep(owner, wrapper.apply(arg), arg, null,
				(left, right) -> wrapper.apply(left));
	}

	public static QueryEvaluationStep union(Union owner, QueryEvaluationStep left, QueryEvaluationStep right) {
		return new RebindableQueryEvaluationStep(owner, new UnionQueryEvaluationStep(left, right), left, right,
				UnionQueryEvaluationStep::new);
	}

	/**
	 * Looks through the step standardPrepared returns, and yields the wrapper only when it belongs
	 * to this exact expression instance.
	 */
	static RebindableQueryEvaluationStep from(TupleExpr owner, QueryEvaluationStep step) {
		return AdaptiveFilterEvaluationStep.standardPrepared(step) instanceof RebindableQueryEvaluationStep candidate
				&& candidate.owner == owner
						? candidate
						: null;
	}

	QueryEvaluationStep left() {
		return left;
	}

	QueryEvaluationStep right() {
		return right;
	}

	QueryEvaluationStep withArgument(QueryEvaluationStep argument) {
		// Supplies EMPTY as the second argument, which unary rebuilds ignore; a union rebuilt this
		// way gets EMPTY as its right branch.
		return rebind.apply(argument, QueryEvaluationStep.EMPTY);
	}

	@Override
	public QueryEvaluationStep attachRestriction(PreparedRestrictionPlan plan) {
		return new RebindableQueryEvaluationStep(owner, RestrictionCompiler.attach(step, plan), left, right, rebind);
	}

	@Override
	public PreparedRestrictionPlan restrictionPlan() {
		return RestrictionPlanProvider.find(step);
	}

	QueryEvaluationStep decorate(Function<QueryEvaluationStep, QueryEvaluationStep> decorator) {
		// Composing the decorator into the rebuild function means steps made later by withArgument
		// or evaluate are decorated too.
		return new RebindableQueryEvaluationStep(owner, RestrictionCompiler.decorate(step, decorator), left, right,
				(a, b) -> decorator.apply(rebind.apply(a, b)));
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		if (owner instanceof Union union) {
			ScopedUnionInput input = ScopedUnionInput.current();
			ScopedUnionInput.Scope scope = input == null ? null : input.scope(union);
			// With a scope, each branch step ignores its own input and evaluates its argument on
			// the outer bindings restricted to the scope parameters and that branch's part, and
			// the union is rebuilt around those branches for this call.
			if (scope != null) {
				QueryEvaluationStep leftStep = ignored -> left.evaluate(
						input.restrict(bindings, scope.parameters(), scope.left()));
				QueryEvaluationStep rightStep = ignored -> right.evaluate(
						input.restrict(bindings, scope.parameters(), scope.right()));
				return rebind.apply(leftStep, rightStep).evaluate(bindings);
			}
		}
		return step.evaluate(bindings);
	}
}
