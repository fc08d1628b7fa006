package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A cursor over flat slot rows. {@link #next()} advances the cursor; the accessors describe the current row.
 *
 * <p>
 * A cursor is {@link AutoCloseable} so an operator can release the resources it holds when the caller is done.
 */
@Experimental
interface FlatRowCursor extends AutoCloseable {

	/**
	 * Advances to the next row, returning {@code false} when exhausted.
	 */
	boolean next() throws IOException;

	/** The multiplicity of the current row (how many times it occurs). */
	long multiplicity();

	/** Number of enum leaves beneath this cursor. */
	int enumCount();

	/** The value slots of the {@code index}th enum leaf. */
	int[] enumValueSlots(int index);

	/** The values of the current row of the {@code index}th enum leaf. */
	long[] enumValues(int index);

	/** Match bits of the current row of the {@code index}th enum leaf. */
	long enumMatches(int index);

	/** Releases the resources backing this row stream. */
	@Override
	void close();
}
