/*
 * Counts occurrences of long keys in an open-addressing table with linear probing, growing it by
 * doubling once an insert would push it past three quarters full. With a budget, every allocation
 * is first reserved from that budget, and used slots are tracked in a bitset instead of a boolean
 * array; a refused reservation makes the try methods return false rather than throw. Entries are
 * never removed, so a lookup can stop at the first unused slot. After close, the arrays are
 * dropped and the reservation is handed back.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Open-addressing map from a packed long key to a non-negative count. Linear probing and an inlined mix keep the hot
 * path free of boxing and per-entry allocation, mirroring {@link LongHashSet}. Counts only ever increase.
 */
@Experimental
final class LongCountMap {

	private static final int INITIAL_CAPACITY = 64;

	/**
	 * Null means unbudgeted: nothing is reserved or released, and slot occupancy lives in used
	 * rather than usedBits.
	 */
	private final FactorizedTail.MemoBudget budget;

	long[] keys;
	long[] counts;
	private long[] usedBits;
	boolean[] used;
	int size;
	/**
	 * Values currently reserved from the budget, counted as physicalCapacity of the table size;
	 * stays 0 when unbudgeted.
	 */
	private long reservedValues;
	private boolean closed;

	LongCountMap() {
		this(null);
	}

	LongCountMap(FactorizedTail.MemoBudget budget) {
		this.budget = budget;
		long initialValues = physicalCapacity(INITIAL_CAPACITY);
		// If the initial 129 values (2 * 64 + 1) are refused, every array stays null, isAllocated
		// is false and each later add returns false.
		if (budget != null && !budget.tryReserve(0, initialValues)) {
			return;
		}
		try {
			long[] initialKeys = new long[INITIAL_CAPACITY];
			long[] initialCounts = new long[INITIAL_CAPACITY];
			long[] initialUsedBits = budget == null ? null : new long[wordCapacity(INITIAL_CAPACITY)];
			boolean[] initialUsed = budget == null ? new boolean[INITIAL_CAPACITY] : null;
			keys = initialKeys;
			counts = initialCounts;
			usedBits = initialUsedBits;
			used = initialUsed;
			reservedValues = budget == null ? 0L : initialValues;
		} catch (RuntimeException | Error problem) {
			if (budget != null) {
				budget.release(0, initialValues);
			}
			throw problem;
		}
	}

	boolean isAllocated() {
		return keys != null;
	}

	/** Increments the count for {@code key}, inserting it at zero if absent. */
	void increment(long key) {
		// Throws IllegalStateException whenever tryAdd reports false, which happens when the table
		// is unallocated, closed or refused growth.
		if (!tryAdd(key, 1L)) {
			throw new IllegalStateException("unbudgeted long count map cannot refuse an increment");
		}
	}

	boolean tryIncrement(long key) {
		return tryAdd(key, 1L);
	}

	/** Adds {@code delta}, inserting {@code key} with that delta if absent. */
	void add(long key, long delta) {
		if (!tryAdd(key, delta)) {
			throw new IllegalStateException("unbudgeted long count map cannot refuse an addition");
		}
	}

	boolean tryAdd(long key, long delta) {
		if (delta < 0L) {
			throw new IllegalArgumentException("counter delta must be non-negative");
		}
		// Checked before the null table test, so a zero delta succeeds even on an unallocated or
		// closed map.
		if (delta == 0L) {
			return true;
		}
		if (keys == null) {
			return false;
		}
		int idx = find(key);
		if (idx >= 0) {
			// Throws ArithmeticException instead of wrapping when a count would pass
			// Long.MAX_VALUE.
			counts[idx] = Math.addExact(counts[idx], delta);
			return true;
		}
		// Grows when the new size would exceed 3/4 of the length. With 64 slots, 48 keys fit, and
		// the 49th gives 49 * 4 = 196 > 192, so the table first doubles to 128.
		if ((size + 1L) * 4L > keys.length * 3L && !grow()) {
			return false;
		}
		int mask = keys.length - 1;
		int i = mix(key) & mask;
		while (isUsed(used, usedBits, i)) {
			i = (i + 1) & mask;
		}
		markUsed(used, usedBits, i);
		keys[i] = key;
		counts[i] = delta;
		size++;
		return true;
	}

	/** Returns the count for {@code key}, or {@code 0} when absent. */
	long get(long key) {
		int idx = find(key);
		return idx < 0 ? 0L : counts[idx];
	}

	private int find(long key) {
		if (keys == null) {
			return -1;
		}
		int mask = keys.length - 1;
		int i = mix(key) & mask;
		while (isUsed(used, usedBits, i)) {
			if (keys[i] == key) {
				return i;
			}
			i = (i + 1) & mask;
		}
		return -1;
	}

	private boolean grow() {
		long[] oldKeys = keys;
		long[] oldCounts = counts;
		long[] oldUsedBits = usedBits;
		boolean[] oldUsed = used;
		// Only the difference from the current reservation is requested. Growing 64 to 128 needs 2
		// * 128 + 2 = 258 values, minus the 129 held, so 129 more.
		int newCapacity = Math.multiplyExact(oldKeys.length, 2);
		long newPhysicalCapacity = physicalCapacity(newCapacity);
		long addedValues = budget == null ? 0L : newPhysicalCapacity - reservedValues;
		if (budget != null && !budget.tryReserve(0, addedValues)) {
			return false;
		}
		try {
			long[] newKeys = new long[newCapacity];
			long[] newCounts = new long[newCapacity];
			long[] newUsedBits = budget == null ? null : new long[wordCapacity(newCapacity)];
			boolean[] newUsed = budget == null ? new boolean[newCapacity] : null;
			int mask = newCapacity - 1;
			// Every old entry is reinserted by probing from its hash under the new mask, because
			// doubling changes which low bits pick the bucket.
			for (int i = 0; i < oldKeys.length; i++) {
				if (isUsed(oldUsed, oldUsedBits, i)) {
					int idx = mix(oldKeys[i]) & mask;
					while (isUsed(newUsed, newUsedBits, idx)) {
						idx = (idx + 1) & mask;
					}
					markUsed(newUsed, newUsedBits, idx);
					newKeys[idx] = oldKeys[i];
					newCounts[idx] = oldCounts[i];
				}
			}
			// The fields are swapped only after the full copy, so an exception above leaves the
			// old table intact.
			keys = newKeys;
			counts = newCounts;
			usedBits = newUsedBits;
			used = newUsed;
			if (budget != null) {
				reservedValues = newPhysicalCapacity;
			}
			return true;
		} catch (RuntimeException | Error problem) {
			if (budget != null) {
				budget.release(0, addedValues);
			}
			throw problem;
		}
	}

	void close() {
		// Repeated calls return at once, so the reservation is released a single time.
		if (closed) {
			return;
		}
		closed = true;
		keys = null;
		counts = null;
		usedBits = null;
		used = null;
		size = 0;
		long releasedValues = reservedValues;
		reservedValues = 0L;
		if (budget != null) {
			budget.release(0, releasedValues);
		}
	}

	private static int wordCapacity(int capacity) {
		// Ceiling of capacity / 64, the number of long words the bitset needs. For 64 slots it is
		// 1.
		return (int) ((capacity + 63L) / 64L);
	}

	private static long physicalCapacity(int capacity) {
		return 2L * capacity + wordCapacity(capacity);
	}

	private static boolean isUsed(boolean[] flags, long[] bits, int index) {
		// Word index >>> 6 holds bit index & 63. For example, slot 70 is bit 6 of word 1.
		return flags != null ? flags[index] : (bits[index >>> 6] & (1L << (index & 63))) != 0L;
	}

	private static void markUsed(boolean[] flags, long[] bits, int index) {
		if (flags != null) {
			flags[index] = true;
		} else {
			bits[index >>> 6] |= 1L << (index & 63);
		}
	}

	/** Murmur3 64-bit finalizer mapping a packed id to a bucket. */
	static int mix(long key) {
		key ^= key >>> 33;
		key *= 0xff51afd7ed558ccdL;
		key ^= key >>> 33;
		key *= 0xc4ceb9fe1a85ec53L;
		key ^= key >>> 33;
		// Only the low 32 bits are kept, and callers mask further down to the table size.
		return (int) key;
	}
}
