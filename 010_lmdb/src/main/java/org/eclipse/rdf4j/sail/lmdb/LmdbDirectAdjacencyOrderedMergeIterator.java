/*
 * Merges the per-predicate slices of one view into a single stream sorted by subject or by object.
 * The constructor opens a complete slice for each predicate in the view's predicate domain and
 * reads its first row. Non-empty slices keep their current row in heads, and their ordinal goes
 * into a binary min-heap. next pops the smallest head into a reused output array and leaves that
 * slice marked pending. The pending slice is advanced and pushed back only on the following call.
 * Any failure, or running out of rows, closes every slice that is still open.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.common.order.StatementOrder;

final class LmdbDirectAdjacencyOrderedMergeIterator implements RecordIterator {
	private final RecordIterator[] iterators;
	/**
	 * Four longs per predicate ordinal, holding the current row of that ordinal's slice.
	 */
	private final long[] heads;
	private final int[] heap;
	private final StatementOrder order;
	/**
	 * Reused for every result, so a caller must copy the returned row before calling next again.
	 */
	private final long[] output = new long[4];

	private int heapSize;
	/**
	 * Ordinal whose row was last returned and whose slice has not yet been advanced. -1 means
	 * none.
	 */
	private int pending = -1;
	private boolean closed;

	LmdbDirectAdjacencyOrderedMergeIterator(LmdbDirectAdjacencyStore store, LmdbAdjacencyReadView view,
			long subject, long object, long context, boolean explicit, StatementOrder order) {
		if (order != StatementOrder.S && order != StatementOrder.O) {
			throw new IllegalArgumentException("ordered adjacency merge requires S or O order");
		}
		this.order = order;
		LmdbAdjacencyPlaneStatistics.PredicateDomain predicates = view.state().planeStatistics().predicateDomain();
		iterators = new RecordIterator[predicates.size()];
		heads = new long[Math.multiplyExact(predicates.size(), 4)];
		heap = new int[predicates.size()];
		try {
			for (int ordinal = 0; ordinal < predicates.size(); ordinal++) {
				RecordIterator iterator = store.openCompletePredicateSlice(view, subject,
						predicates.predicateAt(ordinal), object, context, explicit, order);
				long[] row = iterator.next();
				// Empty slices are closed at once and never enter the heap. Their iterators slot
				// stays null.
				if (row == null) {
					iterator.close();
					continue;
				}
				iterators[ordinal] = iterator;
				System.arraycopy(row, 0, heads, ordinal * 4, 4);
				heap[heapSize] = ordinal;
				siftUp(heapSize++);
			}
		} catch (RuntimeException | Error failure) {
			closePreserving(failure);
			throw failure;
		}
	}

	@Override
	public String getIndexName() {
		return order == StatementOrder.S ? "direct-spoc" : "direct-ospc";
	}

	@Override
	public long[] next() {
		if (closed) {
			return null;
		}
		try {
			// The previous winner must be refilled first, otherwise its next row would be missing
			// from the heap when the minimum is chosen.
			advancePending();
			if (heapSize == 0) {
				// Exhaustion releases every slice. Later calls return null via the closed check.
				close();
				return null;
			}
			int ordinal = removeHead();
			System.arraycopy(heads, ordinal * 4, output, 0, 4);
			pending = ordinal;
			return output;
		} catch (RuntimeException | Error failure) {
			closePreserving(failure);
			throw failure;
		}
	}

	private void advancePending() {
		if (pending < 0) {
			return;
		}
		int ordinal = pending;
		pending = -1;
		RecordIterator iterator = iterators[ordinal];
		long[] row = iterator.next();
		if (row == null) {
			iterator.close();
			iterators[ordinal] = null;
			return;
		}
		System.arraycopy(row, 0, heads, ordinal * 4, 4);
		heap[heapSize] = ordinal;
		siftUp(heapSize++);
	}

	private int removeHead() {
		int result = heap[0];
		int last = heap[--heapSize];
		if (heapSize > 0) {
			heap[0] = last;
			siftDown(0);
		}
		return result;
	}

	private void siftUp(int position) {
		for (int child = position; child > 0;) {
			int parent = (child - 1) >>> 1;
			if (compare(heap[parent], heap[child]) <= 0) {
				return;
			}
			int swap = heap[parent];
			heap[parent] = heap[child];
			heap[child] = swap;
			child = parent;
		}
	}

	private void siftDown(int position) {
		for (int parent = position;;) {
			int left = (parent << 1) + 1;
			if (left >= heapSize) {
				return;
			}
			int right = left + 1;
			// Picks the smaller child, and the left one on a tie.
			int smallest = right < heapSize && compare(heap[right], heap[left]) < 0 ? right : left;
			if (compare(heap[parent], heap[smallest]) <= 0) {
				return;
			}
			int swap = heap[parent];
			heap[parent] = heap[smallest];
			heap[smallest] = swap;
			parent = smallest;
		}
	}

	private int compare(int leftOrdinal, int rightOrdinal) {
		int left = leftOrdinal * 4;
		int right = rightOrdinal * 4;
		final int comparison;
		if (order == StatementOrder.S) {
			// S order compares components 0, 1, 2, and O order compares 2, 1, 0. Both then compare
			// component 3, and finally the ordinal, so no two entries ever compare equal.
			comparison = compareComponent(left, right, 0) != 0 ? compareComponent(left, right, 0)
					: compareComponent(left, right, 1) != 0 ? compareComponent(left, right, 1)
							: compareComponent(left, right, 2);
		} else {
			comparison = compareComponent(left, right, 2) != 0 ? compareComponent(left, right, 2)
					: compareComponent(left, right, 1) != 0 ? compareComponent(left, right, 1)
							: compareComponent(left, right, 0);
		}
		if (comparison != 0) {
			return comparison;
		}
		int context = compareComponent(left, right, 3);
		return context != 0 ? context : Integer.compare(leftOrdinal, rightOrdinal);
	}

	private int compareComponent(int left, int right, int component) {
		// Unsigned, so ids with the high bit set sort after all others rather than first.
		return Long.compareUnsigned(heads[left + component], heads[right + component]);
	}

	@Override
	public void close() {
		Throwable failure = closeOwned(null);
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure != null) {
			// The cast holds because closeOwned only collects RuntimeException or Error, and close
			// passes no primary.
			throw (RuntimeException) failure;
		}
	}

	private void closePreserving(Throwable primary) {
		closeOwned(primary);
	}

	/**
	 * Idempotent. Each slot is nulled before it is closed, so no slice is closed twice. The first
	 * failure is kept, later ones are added as suppressed, and the result is returned to the
	 * caller.
	 */
	private Throwable closeOwned(Throwable primary) {
		if (closed) {
			return primary;
		}
		closed = true;
		Throwable failure = primary;
		for (int ordinal = 0; ordinal < iterators.length; ordinal++) {
			RecordIterator iterator = iterators[ordinal];
			iterators[ordinal] = null;
			if (iterator != null) {
				try {
					iterator.close();
				} catch (RuntimeException | Error closeFailure) {
					if (failure == null) {
						failure = closeFailure;
					} else if (failure != closeFailure) {
						failure.addSuppressed(closeFailure);
					}
				}
			}
		}
		heapSize = 0;
		pending = -1;
		return failure;
	}
}
