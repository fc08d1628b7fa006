/*
 * Exception type for an operation that timed out, built as a BadRequestException with a message
 * and, optionally, a root cause.
 */
package org.eclipse.rdf4j.workbench.exceptions;

public class OperationTimedOutException extends BadRequestException {

	private static final long serialVersionUID = 4517719325003615290L;

	public OperationTimedOutException(String message) {
		super(message);
	}

	public OperationTimedOutException(String message, Throwable rootCause) {
		super(message, rootCause);
	}
}
