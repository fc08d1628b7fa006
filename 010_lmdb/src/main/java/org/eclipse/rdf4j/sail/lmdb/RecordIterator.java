package org.eclipse.rdf4j.sail.lmdb;

import java.io.Closeable;

/**
 * Iterator over data records.
 */
public interface RecordIterator extends Closeable {

	/**
	 * Returns the next data record or <tt>null</tt> if there are no more records.
	 */
	long[] next();

	/**
	 * Copies up to {@code maxRows} records, four longs each, into {@code buffer}; fewer than {@code maxRows} means
	 * the records are exhausted.
	 */
	default int fill(long[] buffer, int maxRows) {
		int rows = 0;
		long[] record;
		while (rows < maxRows && (record = next()) != null) {
			System.arraycopy(record, 0, buffer, rows * 4, 4);
			rows++;
		}
		return rows;
	}

	/**
	 * Moves forward to the first record at or after the given quad in this iterator's order; false when the iterator
	 * cannot seek.
	 */
	default boolean seekForward(long subj, long pred, long obj, long context) {
		return false;
	}

	/**
	 * @return the LMDB index name backing this iterator, if applicable.
	 */
	default String getIndexName() {
		return "";
	}

	/**
	 * @return the actual number of source rows scanned before source-local filters, or a negative value if unknown.
	 */
	default long getSourceRowsScannedActual() {
		// -1 marks a count as unknown. Iterators that track these counts override the defaults.
		return -1L;
	}

	/**
	 * @return the actual number of source rows matched before source-local filters, or a negative value if unknown.
	 */
	default long getSourceRowsMatchedActual() {
		return -1L;
	}

	/**
	 * @return the actual number of source rows filtered by source-local filters, or a negative value if unknown.
	 */
	default long getSourceRowsFilteredActual() {
		return -1L;
	}

	/**
	 * Closes this iterator, freeing any resources that it may have kept. Calling the {@link #next()} method after
	 * calling close may result in undefined behaviour.
	 */
	@Override
	void close();

}
