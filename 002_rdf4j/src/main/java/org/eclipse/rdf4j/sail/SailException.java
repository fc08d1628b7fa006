package org.eclipse.rdf4j.sail;

import org.eclipse.rdf4j.common.exception.RDF4JException;

/**
 * Thrown when a store fails to do what was asked of it.
 */
public class SailException extends RDF4JException {

	private static final long serialVersionUID = 1L;

	public SailException(String message) {
		super(message);
	}

	public SailException(Throwable cause) {
		super(cause);
	}

	public SailException(String message, Throwable cause) {
		super(message, cause);
	}
}
