/*
 * A row cursor that has no rows: next always returns false and close does nothing.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class EmptyCursor implements RowCursor {
	static final EmptyCursor INSTANCE = new EmptyCursor();

	@Override
	public boolean next() {
		return false;
	}

	@Override
	public void close() {
	}
}
