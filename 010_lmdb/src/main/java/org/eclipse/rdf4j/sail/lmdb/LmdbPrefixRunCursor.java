package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Experimental internal interface over one sorted prefix run in an LMDB index.
 */
@Experimental
@InternalUseOnly
public interface LmdbPrefixRunCursor extends AutoCloseable {

	/** Cursor that yields no rows. */
	LmdbPrefixRunCursor EMPTY = new LmdbPrefixRunCursor() {
		@Override
		public boolean next() {
			return false;
		}

		@Override
		public boolean seekTo(long value) {
			return false;
		}

		@Override
		public boolean seekTo(long[] prefixValues) {
			return false;
		}

		@Override
		public void stopBefore(long[] prefixValues) {
		}

		@Override
		public long[] quad() {
			// There is never a current row, so prefixValue on this cursor throws.
			return null;
		}

		@Override
		public long runRowCount() {
			return 0L;
		}

		@Override
		public long getSourceRowsScannedActual() {
			return 0L;
		}

		@Override
		public long getSourceRowsMatchedActual() {
			return 0L;
		}

		@Override
		public long getSourceRowsFilteredActual() {
			return 0L;
		}

		@Override
		public String getIndexName() {
			return "empty";
		}

		@Override
		public void close() {
		}
	};

	/**
	 * Returns false once the run, or the bound set by stopBefore, is exhausted.
	 */
	boolean next() throws IOException;

	/** Seeks to the given value. */
	boolean seekTo(long value) throws IOException;

	/** Seeks to the given prefix. */
	boolean seekTo(long[] prefixValues) throws IOException;

	/** Restricts later {@link #next()} calls to rows before the given prefix. */
	void stopBefore(long[] prefixValues);

	/** Returns the current row. */
	long[] quad();

	/**
	 * Valid only while a current row exists, since it indexes into quad().
	 */
	default long prefixValue(int field) {
		return quad()[field];
	}

	/** Number of rows in the run. */
	long runRowCount();

	/** Number of distinct neighbor labels, or -1 when unavailable. */
	default long distinctNeighborCount() {
		return -1L;
	}

	/** Scan/match/filter counters. */
	long getSourceRowsScannedActual();

	long getSourceRowsMatchedActual();

	long getSourceRowsFilteredActual();

	/**
	 * EMPTY reports the name "empty".
	 */
	String getIndexName();

	@Override
	void close();
}
