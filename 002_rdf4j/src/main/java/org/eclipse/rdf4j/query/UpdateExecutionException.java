package org.eclipse.rdf4j.query;

import org.eclipse.rdf4j.common.exception.RDF4JException;

/**
 * Thrown when an update request fails while it is being executed.
 */
public class UpdateExecutionException extends RDF4JException {

	private static final long serialVersionUID = 1L;

	public UpdateExecutionException(String message) {
		super(message);
	}

	public UpdateExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
