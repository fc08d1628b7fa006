package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class BranchResult {
	/**
	 * Only the first count entries of each values array hold data; arrays may be longer.
	 */
	final long count;
	/** Collected values, one array per value position, or null when no values are collected. */
	final long[][] values;

	BranchResult(long count, long[][] values) {
		this.count = count;
		this.values = values;
	}
}
