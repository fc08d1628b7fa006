/*
 * Signals that a QueryResultHandler failed on an event. TupleQueryResultHandlerException extends
 * it, and each constructor passes its message, its cause or both straight to RDF4JException.
 */
package org.eclipse.rdf4j.query;

import org.eclipse.rdf4j.common.exception.RDF4JException;

/**
 * A {@link QueryResultHandler} could not handle an event.
 */
public class QueryResultHandlerException extends RDF4JException {

	private static final long serialVersionUID = 1L;

	public QueryResultHandlerException(String message) {
		super(message);
	}

	public QueryResultHandlerException(String message, Throwable cause) {
		super(message, cause);
	}

	public QueryResultHandlerException(Throwable cause) {
		super(cause);
	}
}
