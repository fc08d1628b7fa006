package org.eclipse.rdf4j.sail.lmdb.evaluation;

/**
 * Compares two packed rows at independent offsets.
 */
@FunctionalInterface
interface PackedRowComparator {
	/**
	 * Offsets mark each row's first slot, so rows are compared in place in their packed arrays.
	 */
	int compare(long[] leftRows, int leftOffset, long[] rightRows, int rightOffset);
}
