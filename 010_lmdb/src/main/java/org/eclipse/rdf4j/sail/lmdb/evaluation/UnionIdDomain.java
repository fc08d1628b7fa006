/*
 * Merges several id domains, each expected to yield ids in ascending unsigned order, into one
 * ascending sequence in which each distinct id appears once. A binary min-heap of member indexes,
 * ordered by each member's cached head id, finds the smallest id. Every member on that id is
 * advanced past it and its multiplicity added in. advance fills the heap on its first call;
 * seekAtLeast rebuilds it from scratch. Sums of bounds and multiplicities saturate at
 * Long.MAX_VALUE.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;

final class UnionIdDomain implements LmdbNativeIdDomain {
	private final LmdbNativeIdDomain[] domains;
	/**
	 * heads[i] caches member i's current id, so heap comparisons do not call current().
	 */
	private final long[] heads;
	/**
	 * The first heapSize entries hold indexes of members that are not exhausted.
	 */
	private final int[] heap;
	private int heapSize;
	private final long cardinalityUpperBound;

	private long current;
	private long multiplicity;
	private boolean initialized;
	private boolean positioned;
	private boolean closed;

	UnionIdDomain(LmdbNativeIdDomain[] domains) {
		this.domains = domains;
		this.heads = new long[domains.length];
		this.heap = new int[domains.length];
		long upperBound = 0L;
		for (int i = 0; i < domains.length; i++) {
			LmdbNativeIdDomain domain = Objects.requireNonNull(domains[i], "domains[" + i + "]");
			long memberBound = domain.cardinalityUpperBound();
			// Saturating add: once the sum would pass Long.MAX_VALUE, the bound stays at that
			// value.
			upperBound = Long.MAX_VALUE - upperBound < memberBound
					? Long.MAX_VALUE
					: upperBound + memberBound;
		}
		this.cardinalityUpperBound = upperBound;
	}

	@Override
	public long cardinalityUpperBound() {
		return cardinalityUpperBound;
	}

	@Override
	public boolean advance() {
		if (closed) {
			return false;
		}
		if (!initialized) {
			// On the first call each member moves onto its first id; a member that is empty from
			// the start never enters the heap.
			for (int i = 0; i < domains.length; i++) {
				if (domains[i].advance()) {
					addHead(i);
				}
			}
			initialized = true;
		}
		return selectCurrent();
	}

	@Override
	public boolean seekAtLeast(long id) {
		if (closed) {
			return false;
		}
		// The heap is emptied and every member is re-seeked, including members that were exhausted
		// before.
		heapSize = 0;
		for (int i = 0; i < domains.length; i++) {
			if (domains[i].seekAtLeast(id)) {
				addHead(i);
			}
		}
		initialized = true;
		return selectCurrent();
	}

	/**
	 * Takes the smallest head as current and drains every member sitting on it. Example: members
	 * at 5 with multiplicity 2, at 5 with multiplicity 1, and at 9 give current 5 and multiplicity
	 * 3. The two drained members then sit on their next ids, so the next call continues from
	 * there.
	 */
	private boolean selectCurrent() {
		positioned = false;
		if (heapSize == 0) {
			multiplicity = 0L;
			return false;
		}
		current = heads[heap[0]];
		multiplicity = 0L;
		do {
			int member = heap[0];
			long memberMultiplicity = domains[member].multiplicity();
			multiplicity = Long.MAX_VALUE - multiplicity < memberMultiplicity
					? Long.MAX_VALUE
					: multiplicity + memberMultiplicity;
			if (domains[member].advance()) {
				heads[member] = domains[member].current();
			} else {
				// An exhausted member is removed by moving the last heap entry to the root, which
				// siftDown then places.
				heap[0] = heap[--heapSize];
			}
			siftDown();
		} while (heapSize != 0 && heads[heap[0]] == current);
		positioned = true;
		return true;
	}

	/**
	 * Sift-up insertion using unsigned comparison of head ids.
	 */
	private void addHead(int member) {
		long head = domains[member].current();
		heads[member] = head;
		int index = heapSize++;
		while (index > 0) {
			int parent = (index - 1) >>> 1;
			if (Long.compareUnsigned(heads[heap[parent]], head) <= 0) {
				break;
			}
			heap[index] = heap[parent];
			index = parent;
		}
		heap[index] = member;
	}

	/**
	 * Restores heap order after the root's head changed or the root was replaced.
	 */
	private void siftDown() {
		if (heapSize == 0) {
			return;
		}
		int member = heap[0];
		long head = heads[member];
		int index = 0;
		// Only indexes below half have a child.
		int half = heapSize >>> 1;
		while (index < half) {
			int child = (index << 1) + 1;
			int right = child + 1;
			if (right < heapSize && Long.compareUnsigned(heads[heap[right]], heads[heap[child]]) < 0) {
				child = right;
			}
			if (Long.compareUnsigned(head, heads[heap[child]]) <= 0) {
				break;
			}
			heap[index] = heap[child];
			index = child;
		}
		heap[index] = member;
	}

	@Override
	public long current() {
		if (!positioned || closed) {
			throw new IllegalStateException("id domain is not positioned");
		}
		return current;
	}

	@Override
	public long multiplicity() {
		if (!positioned || closed) {
			throw new IllegalStateException("id domain is not positioned");
		}
		return multiplicity;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		positioned = false;
		Throwable failure = null;
		// Every member is closed even if some fail; the first failure is thrown with later ones
		// suppressed.
		for (LmdbNativeIdDomain domain : domains) {
			try {
				domain.close();
			} catch (RuntimeException | Error closeFailure) {
				if (failure == null) {
					failure = closeFailure;
				} else if (failure != closeFailure) {
					failure.addSuppressed(closeFailure);
				}
			}
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure != null) {
			throw (Error) failure;
		}
	}
}
