package org.eclipse.rdf4j.sail.lmdb;

/**
 * A record iterator without records, for patterns that no statement can match.
 */
public final class EmptyRecordIterator implements RecordIterator {

	public static final EmptyRecordIterator INSTANCE = new EmptyRecordIterator();

	private EmptyRecordIterator() {
	}

	@Override
	public long[] next() {
		return null;
	}

	@Override
	public void close() {
	}
}
