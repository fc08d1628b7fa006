package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Evaluates a FILTER against the slot values of the current row.
 */
@Experimental
interface LmdbNativeTruthEvaluator {

	/**
	 * Callers must handle three outcomes, and ERROR is distinct from FALSE.
	 */
	LmdbNativeTruth eval(LmdbNativeSlotReader row);
}
