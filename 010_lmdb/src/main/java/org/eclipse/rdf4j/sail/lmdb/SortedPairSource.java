package org.eclipse.rdf4j.sail.lmdb;

/**
 * (neighbor, context) pairs of one adjacency run in sorted order, read one pair at a time by the run encoder.
 */
interface SortedPairSource {

	/** Moves to the next pair; false after the last one. */
	boolean next();

	long neighbor();

	long context();
}
