package org.eclipse.rdf4j.sail.lmdb.estimate;

/**
 * Raw node coordinates within one page.
 */
record LmdbNode(
		int nodeOffset,
		int keyOffset,
		int keySize,
		int valueOffset,
		int valueSize,
		int nodeFlags,
		long branchPgno) {
}
