/*
 * Keeps the best rows seen so far, up to a fixed capacity, in a NativeSortBuffer and holds their
 * row indexes in an array-based max-heap whose root is the row that sorts last. tryAdmit appends
 * rows while there is room. Once full, it only takes a row by overwriting the root row's storage
 * when the new row sorts strictly before it, comparing ordinals on ties. Storage grows on demand,
 * reserving memory first from an optional budget and returning it on close; after close, every
 * admit throws.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Fixed-capacity native row retention ordered by the target sort order so its heap root is the worst retained row.
 */
@Experimental
final class NativeTopKBuffer {

	/**
	 * Returned instead of a row index when the row is not kept; BUDGET_REFUSED is returned when
	 * the budget denies growth.
	 */
	static final int REJECTED = -1;
	static final int BUDGET_REFUSED = -2;

	static final AtomicLong REPLACEMENTS = new AtomicLong();

	final NativeSortBuffer buffer;
	final int capacity;
	int[] heap;
	final PackedRowComparator comparator;
	private final FactorizedTail.MemoBudget budget;
	private long reservedHeapValues;
	private boolean closed;
	int heapSize;

	NativeTopKBuffer(final int slotCount, final int capacity, final PackedRowComparator comparator) {
		this(slotCount, capacity, comparator, LmdbNativeAttemptMetrics.direct());
	}

	NativeTopKBuffer(final int slotCount, final int capacity, final PackedRowComparator comparator,
			final LmdbNativeAttemptMetrics metrics) {
		// Row storage and heap both start at no more than 16 rows but at least one, and grow as
		// rows arrive.
		this.capacity = Math.max(0, capacity);
		this.buffer = new NativeSortBuffer(slotCount, Math.max(1, Math.min(16, capacity)), metrics);
		this.heap = new int[Math.max(1, Math.min(16, capacity))];
		this.comparator = comparator;
		this.budget = null;
	}

	NativeTopKBuffer(final int slotCount, final int capacity, final PackedRowComparator comparator,
			final FactorizedTail.MemoBudget budget) {
		this.capacity = Math.max(0, capacity);
		this.buffer = new NativeSortBuffer(slotCount, Math.min(16, this.capacity), budget);
		// With a budget, the heap starts empty, so its whole size is reserved through
		// tryEnsureCapacity.
		this.heap = new int[0];
		this.comparator = comparator;
		this.budget = budget;
	}

	static boolean fitsMemoBudget(final int slotCount, final int capacity) {
		if (slotCount <= 0 || capacity < 0) {
			return false;
		}
		final long indexValues = NativeSortBuffer.intArrayValues(capacity);
		// Counts the row slots, one ordinal per row and three index arrays. For example, 8 slots
		// and 100000 rows already need 900000 values before the index arrays, against a limit of
		// 1048576.
		final long retainedValues = capacity * (slotCount + 1L) + 3L * indexValues;
		return retainedValues <= 1048576L;
	}

	void add(final long[] row, final long ordinal) {
		admit(row, ordinal);
	}

	int admit(final long[] row, final long ordinal) {
		return admit(row, ordinal, buffer.slotCount);
	}

	/**
	 * Only the first copiedSlots values of row are stored; replaceAcceptedSuffix can later fill
	 * the rest of an accepted row at the returned index.
	 */
	int admit(final long[] row, final long ordinal, final int copiedSlots) {
		return tryAdmit(row, ordinal, copiedSlots);
	}

	/**
	 * Returns the buffer row index that now holds the row, or REJECTED, or BUDGET_REFUSED.
	 */
	int tryAdmit(final long[] row, final long ordinal, final int copiedSlots) {
		ensureOpen();
		buffer.recordTopKCandidate();
		if (capacity == 0) {
			return REJECTED;
		}
		if (buffer.size < capacity) {
			if (!tryEnsureCapacity(buffer.size + 1)) {
				return BUDGET_REFUSED;
			}
			final int index = buffer.size;
			buffer.appendAtCurrentCapacity(row, ordinal, copiedSlots);
			heap[heapSize++] = index;
			siftUp(heapSize - 1);
			return index;
		}
		final int worst = heap[0];
		int compared = comparator.compare(row, 0, buffer.rows, worst * buffer.slotCount);
		// Equal sort keys fall back to ordinal order, so among ties the row with the smaller
		// ordinal is kept.
		if (compared == 0) {
			compared = Long.compare(ordinal, buffer.ordinals[worst]);
		}
		// A row that is no better than the current worst leaves a full buffer unchanged.
		if (compared >= 0) {
			return REJECTED;
		}
		// The worst row's storage is reused in place, so the returned index is the one the root
		// held before sifting.
		System.arraycopy(row, 0, buffer.rows, worst * buffer.slotCount, copiedSlots);
		buffer.ordinals[worst] = ordinal;
		siftDown(0);
		buffer.recordTopKReplacement();
		return worst;
	}

	void replaceAcceptedSuffix(final int slot, final long[] row, final int from) {
		System.arraycopy(row, from, buffer.rows, slot * buffer.slotCount + from, buffer.slotCount - from);
	}

	void close() {
		if (closed) {
			return;
		}
		closed = true;
		buffer.close();
		// Row memory is released by the sort buffer's own close; only the heap's reservation is
		// tracked here.
		heap = new int[0];
		heapSize = 0;
		if (budget != null) {
			budget.release(0, reservedHeapValues);
			reservedHeapValues = 0L;
		}
	}

	private boolean tryEnsureCapacity(final int requiredRows) {
		if (requiredRows <= buffer.ordinals.length && requiredRows <= heap.length) {
			return true;
		}
		final int newCapacity = buffer.grownCapacity(requiredRows, capacity);
		final long bufferDelta = buffer.capacityValueDelta(newCapacity);
		final long oldHeapValues = NativeSortBuffer.intArrayValues(heap.length);
		final long newHeapValues = NativeSortBuffer.intArrayValues(newCapacity);
		final long heapDelta = newHeapValues - oldHeapValues;
		final long totalDelta = bufferDelta + heapDelta;
		// Memory is reserved before anything is allocated. If any copy then fails, the reservation
		// is returned and the old arrays stay in use.
		if (budget != null && !budget.tryReserve(0, totalDelta)) {
			return false;
		}
		final long[] newRows;
		final long[] newOrdinals;
		final int[] newHeap;
		try {
			newRows = Arrays.copyOf(buffer.rows, buffer.rowArrayLength(newCapacity));
			newOrdinals = Arrays.copyOf(buffer.ordinals, newCapacity);
			newHeap = Arrays.copyOf(heap, newCapacity);
		} catch (RuntimeException | Error e) {
			if (budget != null) {
				budget.release(0, totalDelta);
			}
			throw e;
		}
		// New arrays are installed only after all three copies succeed, so a failure leaves the
		// rows, ordinals and heap as they were.
		buffer.publishCapacity(newRows, newOrdinals, bufferDelta);
		heap = newHeap;
		if (budget != null) {
			reservedHeapValues += heapDelta;
		}
		return true;
	}

	private void ensureOpen() {
		if (closed) {
			throw new IllegalStateException("Native top-K buffer is closed");
		}
	}

	private void siftUp(int position) {
		while (position > 0) {
			final int parent = (position - 1) >>> 1;
			// A parent that sorts at or after its child stays put, which keeps the last-sorting
			// row at the root.
			if (buffer.compareRows(heap[parent], heap[position], comparator) >= 0) {
				return;
			}
			final int swap = heap[parent];
			heap[parent] = heap[position];
			heap[position] = swap;
			position = parent;
		}
	}

	private void siftDown(int position) {
		for (;;) {
			final int left = position * 2 + 1;
			if (left >= heapSize) {
				return;
			}
			int largest = left;
			final int right = left + 1;
			// Picks the child that sorts later, since that child must move up for the root to
			// remain the worst row.
			if (right < heapSize && buffer.compareRows(heap[right], heap[left], comparator) > 0) {
				largest = right;
			}
			if (buffer.compareRows(heap[position], heap[largest], comparator) >= 0) {
				return;
			}
			final int swap = heap[position];
			heap[position] = heap[largest];
			heap[largest] = swap;
			position = largest;
		}
	}
}
