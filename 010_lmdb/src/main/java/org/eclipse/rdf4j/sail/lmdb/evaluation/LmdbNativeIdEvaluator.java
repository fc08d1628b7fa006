package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * An expression evaluator whose value is computed as a bare id from the slots it reads.
 */
@Experimental
interface LmdbNativeIdEvaluator {
	/**
	 * Evaluates this expression to an RDF value id.
	 */
	long eval(LmdbNativeSlotReader slots);
}
