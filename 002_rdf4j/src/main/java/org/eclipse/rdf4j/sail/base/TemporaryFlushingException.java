package org.eclipse.rdf4j.sail.base;

import org.eclipse.rdf4j.sail.SailException;

/**
 * Thrown when flushing changes failed for a passing reason, such as storage that must grow first: the flush may be
 * tried again.
 */
public class TemporaryFlushingException extends SailException {

	private static final long serialVersionUID = 1L;

	public TemporaryFlushingException(String message, Throwable cause) {
		super(message, cause);
	}
}
