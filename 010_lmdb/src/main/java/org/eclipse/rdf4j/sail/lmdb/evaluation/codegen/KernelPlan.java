package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorEnvironment;

/**
 * A pre-built enumeration of driving rows used by the generated engine.
 */
@Experimental
@InternalUseOnly
public interface KernelPlan extends AutoCloseable {

	/** Opens a cursor over this enumeration's driving rows. */
	Cursor open();

	/** Opens a weighted enumeration; the default keeps every row as a singleton multiplicity. */
	default Cursor openWeighted() {
		// The cursor's default fillWeighted then gives every row a multiplicity of 1.
		return open();
	}

	/**
	 * Opens a factor cursor when the plan has one.
	 *
	 * @return the cursor, or {@code null} when this plan is row-backed ({@link #open()} is authoritative)
	 */
	default FactorCursor openFactors() {
		// Null tells callers to fall back to open().
		return null;
	}

	/**
	 * Opens a factor cursor for the given scalar output columns. The default delegates to {@link #openFactors()}.
	 */
	default FactorCursor openFactors(final int[] scalarOutputColumns) {
		return openFactors();
	}

	/**
	 * Opens a projection cursor over the given output column groups.
	 *
	 * @return the cursor, or {@code null} when this plan offers none
	 */
	default ProjectionCursor openProjections(final int[][] outputColumns, final boolean[] exactWeights) {
		// Null tells callers that no projection cursor exists and another path must be used.
		return null;
	}

	/** Streams projected output columns. */
	@Experimental
	interface ProjectionCursor extends AutoCloseable {

		/**
		 * Permits prefix partitions; the default ignores it.
		 */
		default void permitPrefixPartitions() {
		}

		/** Advances to the next projection batch. */
		boolean nextBatch();

		/**
		 * Returns a bit set of constant columns; none by default.
		 */
		default long constantColumns() {
			return 0L;
		}

		/** Returns the window column of a projection, or {@code -1} when it has none. */
		default int windowColumn(final int projection) {
			return -1;
		}

		/**
		 * Advances the window of a projection.
		 *
		 * @throws UnsupportedOperationException when projection windows are not supported
		 */
		default int nextWindow(final int projection) {
			throw new UnsupportedOperationException("projection windows");
		}

		/** Values of the current window. */
		default long[] windowValues() {
			throw new UnsupportedOperationException("projection windows");
		}

		/** Weights parallel to {@link #windowValues()}. */
		default long[] windowWeights() {
			throw new UnsupportedOperationException("projection windows");
		}

		/** First position of the current window. */
		default int windowStart() {
			return 0;
		}

		/** Whether the prefix changed since the previous window. */
		default boolean windowPrefixChanged() {
			// By default every window is treated as a new prefix.
			return true;
		}

		/** Scale of the current window. */
		default long windowScale() {
			throw new UnsupportedOperationException("projection windows");
		}

		/** Advances one group to its next projected value. */
		boolean next(int group);

		/** Current value of one group after a successful {@link #next(int)}. */
		long value(int group);

		/** Current multiplicity. */
		long multiplicity();

		@Override
		void close();
	}

	/** Scalar cursor over a factor representation. */
	@Experimental
	interface FactorCursor extends AutoCloseable {
		/** Advances to the next row, or returns {@code false} at exhaustion. */
		boolean next();

		/** Current row's slot for {@code column}. */
		int slot(int column);

		/** Current scalar value of {@code column}. */
		long scalar(int column);

		/** Multiplicity of the current row. */
		long multiplicity();

		/** The factor environment backing this cursor. */
		FactorEnvironment factors();

		@Override
		void close();
	}

	/**
	 * Sets a correlated input value; the default does not support correlated inputs.
	 */
	default void setInput(final int index, final long value) {
		throw new UnsupportedOperationException("correlated inputs are not supported");
	}

	/** Returns a correlated input value; the default does not support correlated inputs. */
	default long input(final int index) {
		throw new UnsupportedOperationException("correlated inputs are not supported");
	}

	@Override
	void close();

	/** A streaming enumeration of driving rows. */
	@Experimental
	interface Cursor extends AutoCloseable {

		/**
		 * Fills {@code rowBuffer} with up to {@code maxRows} rows; returns the row count (0 when exhausted).
		 */
		int fill(long[] rowBuffer, int maxRows);

		/** Fills rows and one multiplicity per row; the default gives every row a multiplicity of 1. */
		default int fillWeighted(final long[] rowBuffer, final long[] weights, final int maxRows) {
			// The weight capacity is checked before fill, so a bad call consumes no rows. The
			// capacity of rowBuffer is not checked here.
			if (maxRows < 0 || maxRows > weights.length) {
				throw new IllegalArgumentException("weight buffer capacity");
			}
			final int rows = fill(rowBuffer, maxRows);
			// Only the first rows entries of weights are written. For example, with maxRows 8 and
			// 3 rows filled, weights[0..2] become 1 and the rest keep their old values.
			Arrays.fill(weights, 0, rows, 1L);
			return rows;
		}

		@Override
		void close();
	}
}
