package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A batch producer whose output rows carry independent multiplicities.
 */
@Experimental
interface WeightedBatchCursor extends BatchCursor {

	/**
	 * Returns the multiplicity of the output row at activeIndex, so one batch row can stand for
	 * several results.
	 */
	long weight(int activeIndex);
}
