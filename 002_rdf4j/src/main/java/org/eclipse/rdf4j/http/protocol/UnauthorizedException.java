package org.eclipse.rdf4j.http.protocol;

import org.eclipse.rdf4j.repository.RepositoryException;

/**
 * The server refused the request's credentials (a 401 or 403 answer).
 */
public class UnauthorizedException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public UnauthorizedException(String message) {
		super(message);
	}
}
