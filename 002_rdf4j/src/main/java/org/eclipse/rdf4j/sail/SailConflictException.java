package org.eclipse.rdf4j.sail;

/**
 * Thrown when a transaction conflicts with another one and cannot go on.
 */
public class SailConflictException extends SailException {

	private static final long serialVersionUID = 1L;

	public SailConflictException(String message) {
		super(message);
	}

	public SailConflictException(String message, Throwable cause) {
		super(message, cause);
	}
}
