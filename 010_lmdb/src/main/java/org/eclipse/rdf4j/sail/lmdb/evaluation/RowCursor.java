package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Pull-based cursor over rows; {@link #next()} advances to the next row.
 */
@Experimental
interface RowCursor extends AutoCloseable {
	/**
	 * Returns false once no rows remain.
	 */
	boolean next() throws IOException;

	/**
	 * The expression input for this cursor's rows, or {@code null} when there is none.
	 */
	default NativeExpressionDomainPolicy.Input expressionInput() {
		return null;
	}

	/**
	 * Narrows AutoCloseable.close to throw no checked exception, so try-with-resources needs no
	 * catch for Exception.
	 */
	@Override
	void close();
}
