package org.eclipse.rdf4j.repository;

import org.eclipse.rdf4j.common.exception.RDF4JException;

/**
 * Thrown when a repository or one of its connections fails.
 */
public class RepositoryException extends RDF4JException {

	private static final long serialVersionUID = 1L;

	public RepositoryException(String message) {
		super(message);
	}

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public RepositoryException(Throwable cause) {
		super(cause);
	}
}
