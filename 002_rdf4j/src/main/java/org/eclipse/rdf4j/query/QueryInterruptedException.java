package org.eclipse.rdf4j.query;

/**
 * Thrown when the evaluation of a query is cancelled or runs past its time limit.
 */
public class QueryInterruptedException extends QueryEvaluationException {

	private static final long serialVersionUID = 1L;

	public QueryInterruptedException(String message) {
		super(message);
	}
}
