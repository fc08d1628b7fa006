package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Evaluates a numeric expression over slot values. */
@Experimental
interface LmdbNativeNumericEvaluator {
	LmdbNativeNumericValue eval(LmdbNativeSlotReader reader);
}
