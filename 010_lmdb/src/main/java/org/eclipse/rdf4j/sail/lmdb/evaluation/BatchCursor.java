/*
 * Fills NativeBatch instances, and its close() drops the checked exception that AutoCloseable
 * declares.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Cursor that fills {@link NativeBatch} instances.
 */
@Experimental
interface BatchCursor extends AutoCloseable {

	int fill(NativeBatch output) throws IOException;

	@Override
	void close();
}
