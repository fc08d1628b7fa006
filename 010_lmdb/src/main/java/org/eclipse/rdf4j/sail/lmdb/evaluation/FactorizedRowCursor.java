package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A row cursor whose current solution may stand for several equivalent logical solutions.
 *
 * <p>{@linkplain #multiplicity()} is the number of logical solutions the current row represents.
 */
@Experimental
interface FactorizedRowCursor extends RowCursor {
	/**
	 * Callers weight the current row by this count; non-factorized cursors count as 1.
	 */
	long multiplicity();
}
