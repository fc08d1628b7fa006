package org.eclipse.rdf4j.sail.lmdb;

/**
 * A record iterator without records, for patterns that no statement can match.
 */
final class EmptyRecordIterator implements RecordIterator {

	static final EmptyRecordIterator INSTANCE = new EmptyRecordIterator();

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
