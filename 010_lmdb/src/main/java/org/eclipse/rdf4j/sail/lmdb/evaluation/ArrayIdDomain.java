/*
 * Walks a fixed array of ids as a domain in which each id has multiplicity 1. advance steps
 * forward from before the first element. seekAtLeast binary-searches with unsigned comparison, so
 * it needs ids sorted ascending as unsigned values. close and exhaustion both park the index at
 * the array length.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

final class ArrayIdDomain implements LmdbNativeIdDomain {

	private final long[] ids;
	/**
	 * -1 means not yet positioned; current() throws until advance or seek moves it.
	 */
	private int index = -1;
	private boolean closed;

	ArrayIdDomain(long[] ids) {
		this.ids = ids;
	}

	@Override
	public long cardinalityUpperBound() {
		return ids.length;
	}

	@Override
	public boolean advance() {
		if (closed || index + 1 >= ids.length) {
			index = ids.length;
			return false;
		}
		index++;
		return true;
	}

	@Override
	public boolean seekAtLeast(long id) {
		if (closed) {
			return false;
		}
		int low = 0;
		int high = ids.length;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (Long.compareUnsigned(ids[mid], id) < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		// Lands on the first id not less than the target; the array length means none was found.
		index = low;
		return index < ids.length;
	}

	@Override
	public long current() {
		if (closed || index < 0 || index >= ids.length) {
			throw new IllegalStateException("id domain is not positioned");
		}
		return ids[index];
	}

	@Override
	public long multiplicity() {
		return 1L;
	}

	@Override
	public void close() {
		closed = true;
		index = ids.length;
	}
}
