/*
 * A batch cursor that clears the given batch and reports zero rows on every fill.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class EmptyBatchCursor implements BatchCursor {
	static final EmptyBatchCursor INSTANCE = new EmptyBatchCursor();

	@Override
	public int fill(NativeBatch batch) {
		batch.clear();
		return 0;
	}

	@Override
	public void close() {
	}
}
