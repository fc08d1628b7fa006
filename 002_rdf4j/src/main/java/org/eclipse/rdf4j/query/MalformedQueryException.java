package org.eclipse.rdf4j.query;

import org.eclipse.rdf4j.common.exception.RDF4JException;

/**
 * Thrown when a query or an update is not well formed.
 */
public class MalformedQueryException extends RDF4JException {

	private static final long serialVersionUID = 1L;

	public MalformedQueryException(String message) {
		super(message);
	}

	public MalformedQueryException(String message, Throwable cause) {
		super(message, cause);
	}
}
