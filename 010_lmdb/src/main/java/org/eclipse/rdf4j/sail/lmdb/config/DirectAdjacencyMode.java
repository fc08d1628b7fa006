package org.eclipse.rdf4j.sail.lmdb.config;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Defines how the Direct Adjacency cache interacts with the regular scan execution paths.
 */
@Experimental
public enum DirectAdjacencyMode {
	/**
	 * Direct adjacency caching is disabled and queries always execute the standard scan plans.
	 */
	DISABLED,

	/**
	 * Direct adjacency caching preserves the existing behaviour. The adjacency vectors are accumulated alongside the
	 * regular execution path but do not influence plan selection. This mode is primarily intended for benchmarking and
	 * diagnostics.
	 */
	SHADOW,

	/**
	 * Direct adjacency caching is preferred whenever a cached adjacency vector exists. When a vector is missing the
	 * query falls back to the non-adjacency scan paths.
	 */
	PREFER
}
