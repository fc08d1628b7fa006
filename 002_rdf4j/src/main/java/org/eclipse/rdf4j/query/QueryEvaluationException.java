package org.eclipse.rdf4j.query;

import org.eclipse.rdf4j.common.exception.RDF4JException;

/**
 * Thrown when a query fails while it is being evaluated.
 */
public class QueryEvaluationException extends RDF4JException {

	private static final long serialVersionUID = 1L;

	public QueryEvaluationException(String message) {
		super(message);
	}

	public QueryEvaluationException(Throwable cause) {
		super(cause);
	}

	public QueryEvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
