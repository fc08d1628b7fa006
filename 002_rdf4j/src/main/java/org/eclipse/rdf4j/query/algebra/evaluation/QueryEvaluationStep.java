package org.eclipse.rdf4j.query.algebra.evaluation;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.DelayedIteration;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * A prepared part of a query plan: given the bindings from outside, it yields the solutions of its part.
 */
@FunctionalInterface
public interface QueryEvaluationStep {

	/**
	 * An iteration without solutions; closing it does nothing, so it can be shared.
	 */
	CloseableIteration<BindingSet> EMPTY_ITERATION = new EmptyIteration<>();

	/**
	 * A step without solutions.
	 */
	QueryEvaluationStep EMPTY = bindings -> EMPTY_ITERATION;

	CloseableIteration<BindingSet> evaluate(BindingSet bindings);

	/**
	 * Evaluates a step on the given bindings when its solutions are first asked for.
	 */
	final class DelayedEvaluationIteration extends DelayedIteration<BindingSet> {
		private final QueryEvaluationStep step;
		private final BindingSet bindings;

		public DelayedEvaluationIteration(QueryEvaluationStep step, BindingSet bindings) {
			this.step = step;
			this.bindings = bindings;
		}

		@Override
		protected CloseableIteration<BindingSet> createIteration() {
			return step.evaluate(bindings);
		}
	}
}
