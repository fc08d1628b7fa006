package org.eclipse.rdf4j.sail.lmdb;

/**
 * The sealed payload of one commit, carried by the commit log.
 */
interface AdjacencyDelta {

	/**
	 * The revision of the transaction this delta represents.
	 */
	long revision();

	/**
	 * True when the delta cannot be applied; the log records it as OVERFLOWED.
	 */
	boolean overflowed();

	/**
	 * True when the commit carries no rows; the log records it as EMPTY.
	 */
	boolean empty();

	/**
	 * The pending payload attached to the delta.
	 */
	Object pending();

	/**
	 * Releases the rows held by this delta.
	 */
	void releaseRows();

	/**
	 * The byte size counted in the log's unreleased-bytes gauge.
	 */
	long bytes();
}
