package org.eclipse.rdf4j.sail.config;

import org.eclipse.rdf4j.common.exception.RDF4JException;

/**
 * Thrown when a store configuration is invalid or names a store type that is not known.
 */
public class SailConfigException extends RDF4JException {

	private static final long serialVersionUID = 1L;

	public SailConfigException(String message) {
		super(message);
	}

	public SailConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public SailConfigException(Throwable cause) {
		super(cause);
	}
}
