package org.eclipse.rdf4j.sail.lmdb;

/**
 * Signals that a memory account refused an allocation.
 */
class LmdbAdjacencyMemoryRefusedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so a refusal can propagate without throws declarations.
	 */
	LmdbAdjacencyMemoryRefusedException(String message) {
		super(message);
	}
}
