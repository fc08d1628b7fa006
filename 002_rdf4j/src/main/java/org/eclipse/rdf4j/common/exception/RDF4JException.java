/*
 * Unchecked exception whose constructors hand the message and cause straight to RuntimeException;
 * it keeps no state of its own.
 */
package org.eclipse.rdf4j.common.exception;

/**
 * The unchecked base exception of the program.
 */
public class RDF4JException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RDF4JException() {
		super();
	}

	public RDF4JException(String message) {
		super(message);
	}

	public RDF4JException(String message, Throwable cause) {
		super(message, cause);
	}

	public RDF4JException(Throwable cause) {
		super(cause);
	}
}
