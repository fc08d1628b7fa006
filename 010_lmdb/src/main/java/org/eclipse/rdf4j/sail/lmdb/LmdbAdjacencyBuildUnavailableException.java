package org.eclipse.rdf4j.sail.lmdb;

/**
 * Signals that an adjacency build is unavailable.
 */
final class LmdbAdjacencyBuildUnavailableException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, and any handler for IllegalStateException also catches it.
     */
    LmdbAdjacencyBuildUnavailableException(String message) {
        super(message);
    }
}
