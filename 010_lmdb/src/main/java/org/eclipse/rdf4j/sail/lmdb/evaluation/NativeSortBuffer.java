/*
 * Stores rows of slotCount longs packed end to end in one array, with a parallel array of append
 * ordinals, and returns permutations of row indexes sorted by a comparator with the ordinal as
 * tie-break. Appends go through tryEnsureCapacity, which grows both arrays by doubling and, when a
 * budget is present, reserves the added values first and gives them back if copying fails. Sorting
 * first checks whether the rows are already ascending or strictly descending and returns plain or
 * reversed indexes; otherwise a bottom-up merge sort alternates between two int arrays. Budgeted
 * sorts keep their orders charged until close, which releases every charge at once, and long loops
 * poll for cancellation every 1024 steps.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Packed row arena. Rows are stored in primitive arrays and sorted by a comparator with append-ordinal tie-breaks,
 * so equivalent rows keep a stable order.
 *
 * <p>When a {@link FactorizedTail.MemoBudget} is supplied, grown capacity and retained sort orders are charged
 * against it. Without a budget the arena grows freely up to its maximum row count.
 */
@Experimental
final class NativeSortBuffer {
	/**
	 * Upper bound both for any array length and for row count times slotCount.
	 */
	private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;
	private static final long[] EMPTY_LONGS = new long[0];

	static final AtomicLong PACKED_ROWS = new AtomicLong();
	static final AtomicLong PACKED_VALUES = new AtomicLong();
	static final AtomicLong SORTS = new AtomicLong();
	static final AtomicLong TOP_K_CANDIDATES = new AtomicLong();

	final int slotCount;
	/**
	 * Row r occupies positions r * slotCount up to r * slotCount + slotCount - 1; the length is
	 * capacity times slotCount.
	 */
	long[] rows;
	/**
	 * Indexed by row; its length is the current row capacity, which growth reads instead of
	 * rows.length.
	 */
	long[] ordinals;
	int size;

	private final int initialCapacity;
	private final int maximumRows;
	private final FactorizedTail.MemoBudget budget;
	private final LmdbNativeAttemptMetrics metrics;
	private List<int[]> retainedOrders;
	/**
	 * Long values charged for grown capacity, slotCount + 1 per row; returned to the budget only
	 * by close.
	 */
	private long reservedValues;
	/**
	 * Charge for retained orders, counted in long-equivalents of the int arrays.
	 */
	private long retainedOrderValues;
	private boolean closed;

	final NativeCancellationToken diagnosticCancellation = new NativeCancellationToken();
	/**
	 * Defaults to this buffer's own token and can be replaced through cancellationPoll(Runnable).
	 */
	private Runnable cancellationPoll = diagnosticCancellation::check;
	private int cancellationTick;

	NativeSortBuffer(int slotCount, int expectedRows) {
		this(slotCount, expectedRows, LmdbNativeAttemptMetrics.direct());
	}

	NativeSortBuffer(int slotCount, int expectedRows, LmdbNativeAttemptMetrics metrics) {
		this(slotCount, expectedRows, metrics, MAX_ARRAY_SIZE);
	}

	NativeSortBuffer(int slotCount, int expectedRows, LmdbNativeAttemptMetrics metrics, int maximumRows) {
		if (slotCount < 0 || maximumRows < 1) {
			throw new IllegalArgumentException("Invalid sort arena dimensions");
		}
		this.slotCount = slotCount;
		// Caps rows so rows times slotCount stays under MAX_ARRAY_SIZE, e.g. slotCount 4 allows at
		// most MAX_ARRAY_SIZE / 4 rows; Math.max guards slotCount 0 from division by zero.
		this.maximumRows = Math.min(maximumRows, MAX_ARRAY_SIZE / Math.max(1, slotCount));
		// At least one row, so expectedRows 0 still allocates capacity 1.
		int capacity = Math.min(this.maximumRows, Math.max(1, expectedRows));
		this.initialCapacity = capacity;
		this.budget = null;
		this.metrics = metrics;
		this.rows = new long[capacity * slotCount];
		this.ordinals = new long[capacity];
	}

	/**
	 * Allocates nothing up front, so the first growth is charged to the budget; initialCapacity is
	 * capped at 16 here, and budget must be non-null because its metrics are read.
	 */
	NativeSortBuffer(final int slotCount, final int expectedRows, final FactorizedTail.MemoBudget budget) {
		this.slotCount = slotCount;
		this.maximumRows = MAX_ARRAY_SIZE / Math.max(1, slotCount);
		this.initialCapacity = Math.min(16, Math.max(1, expectedRows));
		this.budget = budget;
		this.metrics = budget.metrics;
		this.rows = EMPTY_LONGS;
		this.ordinals = EMPTY_LONGS;
	}

	void append(long[] row, long ordinal) {
		append(row, ordinal, slotCount);
	}

	/**
	 * Copies only the first copiedSlots values; later slots of the row stay zero, since storage
	 * past size is never written before being reached.
	 */
	void append(long[] row, long ordinal, int copiedSlots) {
		// tryAppend only returns false when a budget refuses growth; past the row limit
		// grownCapacity throws OutOfMemoryError instead.
		if (!tryAppend(row, ordinal, copiedSlots)) {
			throw new IllegalStateException("Native sort buffer physical-memory budget exhausted");
		}
	}

	boolean tryAppend(long[] row, long ordinal) {
		return tryAppend(row, ordinal, slotCount);
	}

	boolean tryAppend(long[] row, long ordinal, int copiedSlots) {
		ensureOpen();
		if (!tryEnsureCapacity(size + 1)) {
			return false;
		}
		appendAtCurrentCapacity(row, ordinal, copiedSlots);
		return true;
	}

	long id(int row, int slot) {
		return rows[row * slotCount + slot];
	}

	void copyRow(int row, long[] target) {
		System.arraycopy(rows, row * slotCount, target, 0, slotCount);
	}

	/** Return source row indexes sorted by comparator plus append ordinal. */
	int[] sortedOrder(PackedRowComparator comparator) {
		// The final poll runs unconditionally, unlike the throttled polls inside the sort loops.
		try (NativeExecutionPhaseEvent.Span phase =
				NativeExecutionPhaseEvent.startNested(
						"sort", diagnosticCancellation)) {
			int[] order = sortedOrderUnmeasured(comparator);
			cancellationPoll.run();
			phase.complete();
			return order;
		}
	}

	private int[] sortedOrderUnmeasured(PackedRowComparator comparator) {
		pollCancellation();
		// The budgeted path turns a refused reservation into an exception.
		if (budget != null) {
			int[] order = trySortedOrder(comparator);
			if (order == null) {
				throw new IllegalStateException("Native sort buffer physical-memory budget exhausted");
			}
			return order;
		}

		ensureOpen();
		metrics.recordNativeSort();
		int direction = orderedRun(comparator);
		if (direction != 0) {
			return orderedIndices(direction);
		}
		// Unbudgeted orders are neither charged nor retained.
		int[] order = new int[size];
		int[] scratch = new int[size];
		return sort(order, scratch, comparator);
	}

	/** @return a charged retained order, or null if the budget is exhausted */
	int[] trySortedOrder(PackedRowComparator comparator) {
		pollCancellation();
		ensureOpen();
		if (budget == null) {
			return sortedOrder(comparator);
		}
		// Example: 5 rows give 3 long-equivalents, so 6 are reserved for order plus scratch; after
		// success 3 are released and 3 stay charged as retained.
		long arrayValues = intArrayValues(size);
		long attemptValues = arrayValues * 2L;
		if (!budget.tryReserve(0, attemptValues)) {
			return null;
		}
		int[] order;
		try {
			int direction = orderedRun(comparator);
			if (direction != 0) {
				order = orderedIndices(direction);
			} else {
				order = new int[size];
				int[] scratch = new int[size];
				order = sort(order, scratch, comparator);
			}
			if (retainedOrders == null) {
				retainedOrders = new ArrayList<>();
			}
			retainedOrders.add(order);
		} catch (RuntimeException | Error e) {
			budget.release(0, attemptValues);
			throw e;
		}
		metrics.recordNativeSort();
		retainedOrderValues += arrayValues;
		budget.release(0, arrayValues);
		return order;
	}

	/**
	 * Returns 1 when adjacent rows never decrease (including size 0 or 1), -1 when every adjacent
	 * pair strictly decreases, else 0; e.g. keys 3,2,1 give -1 and 3,1,2 give 0.
	 */
	private int orderedRun(PackedRowComparator comparator) {
		pollCancellation();
		if (size < 2) {
			return 1;
		}
		// The first pair decides which direction the remaining pairs must follow.
		if (compareRows(0, 1, comparator) <= 0) {
			for (int i = 2; i < size; i++) {
				pollCancellation();
				if (compareRows(i - 1, i, comparator) > 0) {
					return 0;
				}
			}
			return 1;
		}
		for (int i = 2; i < size; i++) {
			pollCancellation();
			if (compareRows(i - 1, i, comparator) <= 0) {
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Direction 1 yields 0..size-1; -1 yields the reverse, e.g. [2,1,0] for three rows.
	 */
	private int[] orderedIndices(int direction) {
		int[] order = new int[size];
		if (direction > 0) {
			for (int i = 0; i < size; i++) {
				pollCancellation();
				order[i] = i;
			}
		} else {
			for (int i = 0; i < size; i++) {
				pollCancellation();
				order[i] = size - 1 - i;
			}
		}
		return order;
	}

	/**
	 * Each pass merges adjacent runs of width from one array into the other, then swaps them so
	 * the merged result is the next source; the returned array is whichever received the last
	 * pass.
	 */
	private int[] sort(int[] order, int[] scratch, PackedRowComparator comparator) {
		for (int i = 0; i < size; i++) {
			pollCancellation();
			order[i] = i;
		}
		for (int width = 1; width < size; width *= 2) {
			int to;
			for (int from = 0; from < size; from = to) {
				// Long arithmetic keeps from + width from overflowing int near the size limit.
				int middle = (int) Math.min((long) from + width, (long) size);
				to = (int) Math.min((long) from + 2L * width, (long) size);
				// Left wins ties, though compareRows ties only on equal ordinals.
				merge(order, scratch, from, middle, to, comparator);
			}
			int[] swap = order;
			order = scratch;
			scratch = swap;
			// After this pass one run covers every row, so stopping keeps width from doubling past
			// int range; e.g. size 5 passes widths 1, 2, 4 and breaks at 4 since 4 >= 3.
			if (width >= (size + 1L) / 2L) {
				break;
			}
		}
		return order;
	}

	NativeSortedRows sortedRows(PackedRowComparator comparator) {
		return new InMemorySortedRows(this, sortedOrder(comparator));
	}

	int compareRows(int left, int right, PackedRowComparator comparator) {
		// The comparator receives the start offset of each row; equal keys fall back to append
		// ordinal, giving stable output.
		int compared = comparator.compare(rows, left * slotCount, rows, right * slotCount);
		return compared != 0 ? compared : Long.compare(ordinals[left], ordinals[right]);
	}

	private void merge(int[] source, int[] target, int from, int middle, int to,
			PackedRowComparator comparator) {
		int left = from;
		int right = middle;
		int out = from;
		while (left < middle && right < to) {
			pollCancellation();
			if (compareRows(source[left], source[right], comparator) <= 0) {
				target[out++] = source[left++];
			} else {
				target[out++] = source[right++];
			}
		}
		while (left < middle) {
			pollCancellation();
			target[out++] = source[left++];
		}
		while (right < to) {
			pollCancellation();
			target[out++] = source[right++];
		}
	}

	/**
	 * A null poll leaves the current one in place.
	 */
	void cancellationPoll(Runnable poll) {
		if (poll != null) {
			cancellationPoll = poll;
		}
	}

	private void pollCancellation() {
		// Fires on the first call and on every 1024th call after it.
		if ((cancellationTick++ & 1023) == 0) {
			cancellationPoll.run();
		}
	}

	/**
	 * Repeated calls do nothing; growth and retained-order charges are released together.
	 */
	void close() {
		if (closed) {
			return;
		}
		closed = true;
		rows = EMPTY_LONGS;
		ordinals = EMPTY_LONGS;
		size = 0;
		if (retainedOrders != null) {
			retainedOrders.clear();
			retainedOrders = null;
		}
		if (budget != null) {
			budget.release(0, reservedValues + retainedOrderValues);
			reservedValues = 0;
			retainedOrderValues = 0;
		}
	}

	/**
	 * Example: capacity 16 and 17 required gives 32; from empty it returns max(required,
	 * initialCapacity), capped at the smaller of the given limit and the array-size limit.
	 */
	int grownCapacity(int requiredRows, int maximumRows) {
		int current = ordinals.length;
		if (requiredRows <= current) {
			return current;
		}
		int arrayMaximumRows = slotCount == 0 ? MAX_ARRAY_SIZE : MAX_ARRAY_SIZE / slotCount;
		int maximum = Math.min(MAX_ARRAY_SIZE, Math.min(maximumRows, arrayMaximumRows));
		// Throws even for budgeted buffers, rather than reporting refusal through tryAppend.
		if (requiredRows > maximum) {
			throw new OutOfMemoryError("Required native sort capacity exceeds the maximum array size");
		}
		if (current == 0) {
			return Math.min(maximum, Math.max(requiredRows, initialCapacity));
		}
		long doubled = current * 2L;
		return (int) Math.min(maximum, Math.max(requiredRows, doubled));
	}

	/**
	 * Each added row costs slotCount values plus one ordinal, e.g. growing 16 to 32 rows with 3
	 * slots costs 64.
	 */
	long capacityValueDelta(int newCapacity) {
		int oldCapacity = ordinals.length;
		return ((newCapacity - oldCapacity) * (slotCount + 1L));
	}

	int rowArrayLength(int capacity) {
		// Throws ArithmeticException if the packed length exceeds int.
		return Math.toIntExact((long) capacity * slotCount);
	}

	/**
	 * Only budgeted buffers track reservedValues, since only they reserved it.
	 */
	void publishCapacity(long[] newRows, long[] newOrdinals, long valueDelta) {
		rows = newRows;
		ordinals = newOrdinals;
		if (budget != null) {
			reservedValues += valueDelta;
		}
	}

	/**
	 * No capacity check here; callers must have ensured room for one more row.
	 */
	void appendAtCurrentCapacity(long[] row, long ordinal, int copiedSlots) {
		System.arraycopy(row, 0, rows, size * slotCount, copiedSlots);
		ordinals[size] = ordinal;
		size++;
		metrics.recordNativeSortPackedRow(copiedSlots);
	}

	void recordTopKCandidate() {
		metrics.recordNativeTopKCandidate();
	}

	void recordTopKReplacement() {
		metrics.recordNativeTopKReplacement();
	}

	private boolean tryEnsureCapacity(int requiredRows) {
		if (requiredRows <= ordinals.length) {
			return true;
		}
		int capacity = grownCapacity(requiredRows, maximumRows);
		long valueDelta = capacityValueDelta(capacity);
		// Reserve before allocating; on refusal the arrays stay unchanged.
		if (budget != null && !budget.tryReserve(0, valueDelta)) {
			return false;
		}
		long[] newRows;
		long[] newOrdinals;
		try {
			newRows = Arrays.copyOf(rows, rowArrayLength(capacity));
			newOrdinals = Arrays.copyOf(ordinals, capacity);
		} catch (RuntimeException | Error e) {
			if (budget != null) {
				budget.release(0, valueDelta);
			}
			throw e;
		}
		publishCapacity(newRows, newOrdinals, valueDelta);
		return true;
	}

	private void ensureOpen() {
		if (closed) {
			throw new IllegalStateException("Native sort buffer is closed");
		}
	}

	/**
	 * Two ints per long, rounded up.
	 */
	static long intArrayValues(int length) {
		return (length + 1L) / 2L;
	}
}
