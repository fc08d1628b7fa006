/*
 * Wraps a `RecordIterator` and hands on only the rows that the range's `includes` accepts. Every
 * row pulled from the delegate counts as scanned, each returned row as matched, and the filtered
 * count is their difference. After `close`, `next` returns null and `seekForward` returns false.
 */
package org.eclipse.rdf4j.sail.lmdb;

/**
 * Passes on only the delegate's rows that lie within an {@link LmdbKeyRange}, counting scanned and matched rows.
 */
final class LmdbKeyRangeFilteringIterator implements RecordIterator {

	private RecordIterator delegate;
	private final LmdbKeyRange range;
	private long scanned;
	private long matched;

	LmdbKeyRangeFilteringIterator(RecordIterator delegate, LmdbKeyRange range) {
		this.delegate = delegate;
		this.range = range;
	}

	@Override
	public long[] next() {
		if (delegate == null) {
			return null;
		}
		long[] row;
		// Rejected rows are skipped in a loop; a null from the delegate ends the scan.
		while ((row = delegate.next()) != null) {
			scanned++;
			if (range.includes(row)) {
				matched++;
				return row;
			}
		}
		return null;
	}

	@Override
	public boolean seekForward(long subj, long pred, long obj, long context) {
		// The seek is passed through unfiltered; the next call to `next` still applies the range.
		return delegate != null && delegate.seekForward(subj, pred, obj, context);
	}

	@Override
	public String getIndexName() {
		return range.indexFieldSeq();
	}

	@Override
	public long getSourceRowsScannedActual() {
		return scanned;
	}

	@Override
	public long getSourceRowsMatchedActual() {
		return matched;
	}

	@Override
	public long getSourceRowsFilteredActual() {
		return scanned - matched;
	}

	@Override
	public void close() {
		// The delegate is nulled before closing, so a second `close` does nothing.
		RecordIterator owned = delegate;
		delegate = null;
		if (owned != null) {
			owned.close();
		}
	}
}
