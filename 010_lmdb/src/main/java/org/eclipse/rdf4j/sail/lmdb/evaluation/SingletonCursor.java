/*
 * Cursor that reports exactly one row and then ends; closing it first makes it report none.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class SingletonCursor implements RowCursor {

	boolean done;

	@Override
	public boolean next() {
		if (done) {
			return false;
		}
		done = true;
		return true;
	}

	@Override
	public void close() {
		done = true;
	}
}
