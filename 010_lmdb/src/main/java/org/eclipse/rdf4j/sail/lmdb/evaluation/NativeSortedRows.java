package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

/** Source-compatible rows in final output order. */
interface NativeSortedRows extends AutoCloseable {
	boolean next(long[] sourceRow) throws IOException;

	/**
	 * Narrows AutoCloseable.close so callers need not handle a checked exception.
	 */
	@Override
	void close();
}
