/*
 * Unchecked exception carrying only a message; as a RuntimeException it needs no throws clause.
 */
package org.eclipse.rdf4j.sail.lmdb.valueoverlay;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
public final class OverlayCapacityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OverlayCapacityException(String message) {
		super(message);
	}
}
