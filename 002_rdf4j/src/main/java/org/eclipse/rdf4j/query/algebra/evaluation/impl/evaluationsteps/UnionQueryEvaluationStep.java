/*
 * Joins two steps end to end for a single input row. The left iteration is opened as soon as
 * evaluate builds the iteration. The right iteration is opened only after the left one is
 * exhausted and closed. At most one of the two is open at a time, and handleClose closes whichever
 * one is current.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.CancellationPoints;

/**
 * UNION: the rows of the left step, then those of the right step; the right step starts when the left one ends.
 */
public class UnionQueryEvaluationStep implements QueryEvaluationStep {

	private final QueryEvaluationStep left;
	private final QueryEvaluationStep right;

	public UnionQueryEvaluationStep(QueryEvaluationStep left, QueryEvaluationStep right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return new LookAheadIteration<>() {
			// A field initialiser, so the left side is evaluated here, before any row is
			// requested.
			private CloseableIteration<BindingSet> current = left.evaluate(bindings);
			private boolean rightStarted;

			@Override
			protected BindingSet getNextElement() {
				while (true) {
					// This runs on every pass, including the pass that switches to the right side.
					CancellationPoints.check(isCancellationRequested());
					if (current.hasNext()) {
						return current.next();
					}
					current.close();
					// The flag ensures the right side is evaluated once. For example, with left
					// rows L1, L2 and right row R1, the output is L1, L2, R1, and the second
					// exhaustion returns null.
					if (rightStarted) {
						return null;
					}
					rightStarted = true;
					current = right.evaluate(bindings);
				}
			}

			@Override
			protected void handleClose() {
				current.close();
			}
		};
	}
}
