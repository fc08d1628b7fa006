package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;

/**
 * OPTIONAL: each left row joined with the right rows that are compatible with it and pass the condition, or the left
 * row alone when none does.
 */
public class LeftJoinIterator extends JoinIterator {

	public LeftJoinIterator(CloseableIteration<BindingSet> left, QueryEvaluationStep right,
			QueryValueEvaluationStep condition, QueryEvaluationContext context) {
		super(left, right, context, true, condition);
	}

	/**
	 * The optional join of the left step, given the bindings, with the right step.
	 */
	public static CloseableIteration<BindingSet> getInstance(QueryEvaluationStep left, BindingSet bindings,
			QueryEvaluationStep right) {
		return new LeftJoinIterator(left.evaluate(bindings), right, null, null);
	}
}
