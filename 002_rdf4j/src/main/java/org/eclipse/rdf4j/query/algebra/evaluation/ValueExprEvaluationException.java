package org.eclipse.rdf4j.query.algebra.evaluation;

import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * Raised when a value expression cannot be evaluated, for example when a function gets the wrong number or type of
 * arguments. The expression then has no value; the enclosing evaluation decides what that means (a filter drops
 * the solution, a BIND leaves the variable unbound).
 */
public class ValueExprEvaluationException extends QueryEvaluationException {

	private static final long serialVersionUID = 1L;

	public ValueExprEvaluationException(String message) {
		super(message);
	}

	public ValueExprEvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
