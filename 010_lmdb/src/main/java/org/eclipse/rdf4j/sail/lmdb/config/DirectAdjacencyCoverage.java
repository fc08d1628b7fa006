package org.eclipse.rdf4j.sail.lmdb.config;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Defines which predicates are eligible for direct adjacency caching. The cache is still populated lazily and only
 * contains adjacency states that have actually been computed at runtime.
 */
@Experimental
public enum DirectAdjacencyCoverage {
	/**
	 * Every predicate is eligible for direct adjacency caching.
	 */
	FULL,

	/**
	 * Only predicates selected via
	 * {@link org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig#getDirectAdjacencyPredicateIncludeList()} are eligible.
	 */
	SELECTED
}
