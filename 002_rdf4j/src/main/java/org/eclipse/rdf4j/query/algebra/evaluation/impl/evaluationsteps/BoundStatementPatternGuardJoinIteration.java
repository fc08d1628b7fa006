/*
 * Joins each left row through a counter. A positive count n emits the left row itself n times,
 * zero drops the row, and a negative count hands the row to the prepared fallback step and streams
 * its results. Pending repeats and fallback results are drained before the next left row is read,
 * and cancellation is checked once per left row.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.CancellationPoints;

final class BoundStatementPatternGuardJoinIteration extends LookAheadIteration<BindingSet> {
	@FunctionalInterface
	interface GuardCounter {
		long count(BindingSet bindings);
	}

	private final CloseableIteration<BindingSet> leftIteration;
	private final GuardCounter guardCounter;
	private final QueryEvaluationStep fallbackRightPrepared;
	private CloseableIteration<BindingSet> fallbackIteration;
	private BindingSet repeatedBindings;
	private long remainingRepeats;

	BoundStatementPatternGuardJoinIteration(CloseableIteration<BindingSet> leftIteration, GuardCounter guardCounter,
			QueryEvaluationStep fallbackRightPrepared) {
		this.leftIteration = leftIteration;
		this.guardCounter = guardCounter;
		this.fallbackRightPrepared = fallbackRightPrepared;
	}

	@Override
	protected BindingSet getNextElement() {
		for (;;) {
			if (remainingRepeats > 0) {
				remainingRepeats--;
				return repeatedBindings;
			}
			// Released once the repeats are used up, so the row is not held longer.
			repeatedBindings = null;
			if (fallbackIteration != null) {
				if (fallbackIteration.hasNext()) {
					return fallbackIteration.next();
				}
				fallbackIteration.close();
				fallbackIteration = null;
			}

			CancellationPoints.check(isCancellationRequested());
			if (!leftIteration.hasNext()) {
				return null;
			}

			BindingSet leftBindings = leftIteration.next();
			long statementCount = guardCounter.count(leftBindings);
			if (statementCount < 0) {
				fallbackIteration = fallbackRightPrepared.evaluate(leftBindings);
			} else if (statementCount > 0) {
				repeatedBindings = leftBindings;
				// Example: count 3 returns the row now and sets two more repeats for the following
				// calls.
				remainingRepeats = statementCount - 1;
				return leftBindings;
			}
		}
	}

	@Override
	protected void handleClose() {
		try {
			if (fallbackIteration != null) {
				fallbackIteration.close();
			}
		} finally {
			// Runs even if closing the fallback iteration throws.
			leftIteration.close();
		}
	}

	@Override
	protected boolean forwardCancellation() {
		// The non-short-circuit OR still forwards cancellation to both iterations, yet always
		// reports true.
		return CooperativeCancellation.forwardAll(leftIteration, fallbackIteration) | true;
	}
}
