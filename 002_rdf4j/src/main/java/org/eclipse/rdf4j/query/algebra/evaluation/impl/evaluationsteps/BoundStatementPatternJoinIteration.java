/*
 * Joins each left row with a statement pattern step. The step first prepares the row and then
 * counts its fully bound statements. A positive count n emits the prepared row n times, zero drops
 * it, and a negative count evaluates the step on that row instead. Pending repeats and fallback
 * results are returned before the next left row is read.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.CancellationPoints;

final class BoundStatementPatternJoinIteration extends LookAheadIteration<BindingSet> {
	private final CloseableIteration<BindingSet> leftIteration;
	private final StatementPatternQueryEvaluationStep rightStatementPattern;
	private CloseableIteration<BindingSet> fallbackIteration;
	private BindingSet repeatedBindings;
	private long remainingRepeats;

	BoundStatementPatternJoinIteration(CloseableIteration<BindingSet> leftIteration,
			StatementPatternQueryEvaluationStep rightStatementPattern) {
		this.leftIteration = leftIteration;
		this.rightStatementPattern = rightStatementPattern;
	}

	@Override
	protected BindingSet getNextElement() {
		for (;;) {
			if (remainingRepeats > 0) {
				remainingRepeats--;
				return repeatedBindings;
			}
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

			// The prepared row, not the raw left row, is what gets counted, repeated and passed to
			// evaluate.
			BindingSet leftBindings = rightStatementPattern.prepareBindings(leftIteration.next());
			long statementCount = rightStatementPattern.getFullyBoundStatementCount(leftBindings);
			if (statementCount < 0) {
				// A negative count yields no repeat count, so the step's own evaluate supplies the
				// joined rows.
				fallbackIteration = rightStatementPattern.evaluate(leftBindings);
			} else if (statementCount > 0) {
				repeatedBindings = leftBindings;
				// Example: count 2 returns the row now and once more on the next call.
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
