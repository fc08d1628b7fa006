package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Evaluates a planned string expression against the slot values of the current row.
 */
@Experimental
interface LmdbNativeStringEvaluator {

	/**
	 * The reader supplies the slot values of the row being evaluated at the time of the call.
	 */
	String eval(LmdbNativeSlotReader row);
}
