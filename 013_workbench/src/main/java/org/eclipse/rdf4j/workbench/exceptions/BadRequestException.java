package org.eclipse.rdf4j.workbench.exceptions;

/**
 * A request that the workbench refuses with status 400, such as a missing or malformed parameter.
 */
public class BadRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadRequestException(String message) {
		super(message);
	}

	public BadRequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
