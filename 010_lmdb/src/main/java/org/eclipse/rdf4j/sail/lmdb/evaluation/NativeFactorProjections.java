package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

/**
 * Streams the marginals of a factorized input, one projection per group of output slots: each batch binds the
 * input's next factors, and {@link #next(int)} expands one projection's demanded slots over them. A projection may
 * also be read in windows of one slot's values with their weights, when {@link #windowColumn(int)} names that
 * slot.
 */
interface NativeFactorProjections extends AutoCloseable {

	/** Allows windows of one prefix to be split across partitions; ignored by default. */
	default void permitPrefixPartitions() {
	}

	/** Binds the next factors of the input; false once it is exhausted. */
	boolean nextBatch() throws IOException;

	/** Advances a projection to its next expanded row within the current batch. */
	boolean next(int projection) throws IOException;

	/** The slot a projection is windowed over, or -1 when it is read row by row. */
	default int windowColumn(int projection) {
		return -1;
	}

	/** Fills the next window of a projection and returns its size, 0 at the end of the batch. */
	default int nextWindow(int projection) throws IOException {
		throw new UnsupportedOperationException("projection windows");
	}

	default long[] windowValues() {
		throw new UnsupportedOperationException("projection windows");
	}

	default long[] windowWeights() {
		throw new UnsupportedOperationException("projection windows");
	}

	default int windowStart() {
		return 0;
	}

	/** Whether the window's other slots changed since the previous window. */
	default boolean windowPrefixChanged() {
		return true;
	}

	/** The multiplicity that every weight of the current window is scaled by. */
	default long windowScale() {
		throw new UnsupportedOperationException("projection windows");
	}

	/** The current value of a slot after a successful {@link #next(int)}. */
	long value(int slot);

	/** The multiplicity of the current row. */
	long multiplicity();

	@Override
	void close();
}
