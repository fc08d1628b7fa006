package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Three-valued FILTER result.
 */
@Experimental
enum LmdbNativeTruth {
	/**
	 * The expression effective boolean value is true.
	 */
	TRUE,
	/**
	 * The expression effective boolean value is false.
	 */
	FALSE,
	/**
	 * Evaluation raised an error.
	 */
	ERROR
}
