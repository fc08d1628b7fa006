package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.JoinIterator;

/**
 * LATERAL: the right side is evaluated with each left row. A right side made of tuple functions only (the magic
 * properties) runs as one group that calls each function once its arguments are bound.
 */
public class LateralQueryEvaluationStep implements QueryEvaluationStep {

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

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return JoinIterator.getInstance(left.evaluate(bindings), right, context);
	}
}
