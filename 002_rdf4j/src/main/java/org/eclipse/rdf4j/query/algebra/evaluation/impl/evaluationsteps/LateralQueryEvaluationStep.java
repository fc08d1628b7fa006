package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.JoinIterator;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;

/**
 * LATERAL: the right side is evaluated with each left row. A right side made of tuple functions only (the magic
 * properties) runs as one group that calls each function once its arguments are bound.
 */
public class LateralQueryEvaluationStep implements QueryEvaluationStep {

	private static final String LOCAL_SUFFIX = "-lateral-local";

	private final QueryEvaluationStep left;
	private final QueryEvaluationStep right;
	private final QueryEvaluationContext context;

	public LateralQueryEvaluationStep(Lateral lateral, QueryEvaluationStep left, EvaluationStrategy strategy,
			QueryEvaluationContext context) {
		QueryEvaluationStep group = TupleFunctionGroupQueryEvaluationStep.tryPrepare(lateral.getRightArg(), strategy,
				context);
		this.left = left;
		this.right = group != null ? group : strategy.precompile(lateral.getRightArg(), context);
		this.context = context;
	}

	/**
	 * The right side as seen from rows that bind the given names: a declared input that such rows leave unbound and
	 * that the right side does not give out is local to the right side, so it is renamed apart from the left's
	 * variable. The right side itself where there is no such input.
	 */
	public static TupleExpr prepareRightScope(TupleExpr right, Set<String> declaredInputs, Set<String> domain) {
		Set<String> local = new HashSet<>(declaredInputs);
		local.removeAll(domain);
		local.removeAll(right.getBindingNames());
		if (local.isEmpty()) {
			return right;
		}
		TupleExpr scoped = right.clone();
		scoped.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Var var) {
				if (!var.hasValue() && local.contains(var.getName())) {
					var.replaceWith(Var.of(var.getName() + LOCAL_SUFFIX, var.isAnonymous()));
				}
			}

			@Override
			public void meet(ProjectionElem element) {
				if (local.contains(element.getName())) {
					element.setName(element.getName() + LOCAL_SUFFIX);
				}
				element.getProjectionAlias()
						.filter(local::contains)
						.ifPresent(alias -> element.setProjectionAlias(alias + LOCAL_SUFFIX));
			}
		});
		return scoped;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return JoinIterator.getInstance(left.evaluate(bindings), right, context);
	}
}
