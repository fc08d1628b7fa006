/*
 * ServletException raised when the Workbench policy cannot be loaded; it keeps a short problem
 * text taken from the cause, for both its message and callers such as the 503 page.
 */
package org.eclipse.rdf4j.workbench.proxy.config;

import jakarta.servlet.ServletException;

public final class InvalidWorkbenchPolicyException extends ServletException {

	private static final long serialVersionUID = 1L;

	private final String problem;

	InvalidWorkbenchPolicyException(Throwable cause) {
		super("Unable to load valid Workbench policy (workbench.properties): " + problemOf(cause), cause);
		problem = problemOf(cause);
	}

	public String getProblem() {
		return problem;
	}

	/**
	 * Prefers the cause's message, falling back to its simple class name when the message is null
	 * or blank; e.g. an IOException with no message yields "IOException".
	 */
	private static String problemOf(Throwable cause) {
		var message = cause.getMessage();
		return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
	}
}
