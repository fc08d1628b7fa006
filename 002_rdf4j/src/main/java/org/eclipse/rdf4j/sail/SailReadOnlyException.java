package org.eclipse.rdf4j.sail;

/**
 * Thrown when a write is asked of a store that can only be read.
 */
public class SailReadOnlyException extends SailException {

	private static final long serialVersionUID = 1L;

	public SailReadOnlyException(String message) {
		super(message);
	}
}
