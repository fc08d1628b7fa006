/*
 * Evaluates a join whose left side is a statement pattern, for one input binding set, and decides
 * lazily on the first request. The bindings are prepared, and the left pattern's fully bound
 * statement count picks the path. Zero yields nothing, one evaluates only the right step on the
 * prepared bindings, and any other count, negative ones included, uses a JoinIterator over both
 * steps.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.JoinIterator;

final class BoundStatementPatternLeftJoinIteration extends LookAheadIteration<BindingSet> {
	private final StatementPatternQueryEvaluationStep leftStatementPattern;
	private final QueryEvaluationStep rightPrepared;
	private BindingSet bindings;
	private CloseableIteration<BindingSet> resultIteration;
	private boolean initialized;

	BoundStatementPatternLeftJoinIteration(StatementPatternQueryEvaluationStep leftStatementPattern,
			QueryEvaluationStep rightPrepared, BindingSet bindings) {
		this.leftStatementPattern = leftStatementPattern;
		this.rightPrepared = rightPrepared;
		this.bindings = bindings;
	}

	@Override
	protected BindingSet getNextElement() {
		if (!initialized) {
			// Set first so the setup runs once; later calls only drain resultIteration.
			initialized = true;
			bindings = leftStatementPattern.prepareBindings(bindings);
			long statementCount = leftStatementPattern.getFullyBoundStatementCount(bindings);
			if (statementCount == 0) {
				return null;
			}
			// With exactly one left match, each right result pairs with that single match, so the
			// right step runs directly on the prepared bindings.
			if (statementCount == 1) {
				resultIteration = rightPrepared.evaluate(bindings);
			} else {
				resultIteration = JoinIterator.getInstance(leftStatementPattern, rightPrepared, bindings);
			}
		}
		// Stays null after a zero count, so every later call returns null.
		if (resultIteration != null && resultIteration.hasNext()) {
			return resultIteration.next();
		}
		return null;
	}

	@Override
	protected void handleClose() {
		if (resultIteration != null) {
			resultIteration.close();
		}
	}

	@Override
	protected boolean forwardCancellation() {
		// Before the first element is requested, resultIteration is still null.
		return CooperativeCancellation.forward(resultIteration);
	}
}
