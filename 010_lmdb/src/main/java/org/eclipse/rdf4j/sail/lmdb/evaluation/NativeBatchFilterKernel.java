package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Applies a compiled boolean filter to the rows of a batch.
 */
@Experimental
interface NativeBatchFilterKernel {

	/**
	 * Rows of input are tested against filter, with scratch as the working row state.
	 */
	int apply(NativeBatch input, RowState scratch, NativeBooleanFilter filter);
}
