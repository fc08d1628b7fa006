package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.sail.lmdb.factor.FactorEnvironment;

/**
 * Cursor over rows that each carry a {@link FactorEnvironment} and a bag multiplicity.
 */
interface LmdbNativeFactorCursor extends AutoCloseable {
	boolean next() throws IOException;

	default boolean mayHaveFactors() {
		return true;
	}

	/**
	 * multiplicity and factors describe the current row and are meaningful only after next
	 * returned true.
	 */
	long multiplicity();

	FactorEnvironment factors();

	@Override
	void close();
}
