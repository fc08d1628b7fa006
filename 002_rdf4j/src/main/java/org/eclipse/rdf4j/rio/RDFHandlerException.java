/*
 * Carries a handler failure out of parsing or writing; the constructors take a message, a cause,
 * or both.
 */
package org.eclipse.rdf4j.rio;

import org.eclipse.rdf4j.common.exception.RDF4JException;

/**
 * An {@link RDFHandler} could not handle an event.
 */
public class RDFHandlerException extends RDF4JException {

	private static final long serialVersionUID = 1L;

	public RDFHandlerException(String message) {
		super(message);
	}

	public RDFHandlerException(String message, Throwable cause) {
		super(message, cause);
	}

	public RDFHandlerException(Throwable cause) {
		super(cause);
	}
}
