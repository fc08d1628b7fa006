/*
 * Unchecked exception with only a message constructor, package-private so only code in this
 * package can throw it.
 */
package org.eclipse.rdf4j.sail.lmdb;

/**
 * Signals inconsistent node-predicate adjacency data.
 */
final class LmdbNodePredicateInconsistencyException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    LmdbNodePredicateInconsistencyException(String message) {
        super(message);
    }
}
