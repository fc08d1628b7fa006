package org.eclipse.rdf4j.sail.lmdb;

/**
 * Chooses a compaction plan for an adjacency base and overlay.
 */
interface AdjacencyCompactionPolicy<B, O, G> {

	/**
	 * Returns the plan to run. A plan of type NONE means leave the overlay as is.
	 */
	AdjacencyCompactionPlan select(B base, O overlay, AdjacencyIndexOps<B, O, G> ops);
}
