package org.eclipse.rdf4j.http.protocol;

/**
 * A strategy that a server's LMDB store can be forced to use for its queries, as the protocol lists them.
 */
public record LmdbForceableStrategy(String name, String description) {
}
