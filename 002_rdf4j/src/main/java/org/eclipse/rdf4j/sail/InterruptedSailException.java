package org.eclipse.rdf4j.sail;

/**
 * Thrown when a thread is interrupted while it waits inside a store.
 */
public class InterruptedSailException extends SailException {

	private static final long serialVersionUID = 1L;

	public InterruptedSailException(Throwable cause) {
		super(cause);
	}

	public InterruptedSailException(String message, Throwable cause) {
		super(message, cause);
	}
}
