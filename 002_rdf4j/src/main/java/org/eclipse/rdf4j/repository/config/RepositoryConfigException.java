package org.eclipse.rdf4j.repository.config;

import org.eclipse.rdf4j.common.exception.RDF4JException;

/**
 * Thrown when a repository configuration is invalid or cannot be read or stored.
 */
public class RepositoryConfigException extends RDF4JException {

	private static final long serialVersionUID = 1L;

	public RepositoryConfigException(String message) {
		super(message);
	}

	public RepositoryConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public RepositoryConfigException(Throwable cause) {
		super(cause);
	}
}
