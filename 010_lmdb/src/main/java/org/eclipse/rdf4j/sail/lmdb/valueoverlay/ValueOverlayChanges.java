/*
 * Tracks a bounded set of long ids in a linear-probing hash table whose array is charged against a
 * memory budget reservation. add refuses new ids once limit is reached, sorted returns them in
 * unsigned order, and close releases the reservation.
 */
package org.eclipse.rdf4j.sail.lmdb.valueoverlay;

import java.util.Arrays;

/**
 * Open-addressed membership set for changed ids, bounded by a size limit.
 */
final class ValueOverlayChanges implements AutoCloseable {

	private static final int INITIAL_CAPACITY = 32;
	private final int limit;
	private final OverlayMemoryBudget.Reservation memory;
	private long[] keys;
	/**
	 * Zero marks an empty slot in keys, so id 0 is tracked by this flag instead.
	 */
	private boolean zero;
	private int size;

	ValueOverlayChanges(int limit) {
		this(limit, OverlayMemoryBudget.unbounded());
	}

	ValueOverlayChanges(int limit, OverlayMemoryBudget budget) {
		this.limit = limit;
		memory = budget.reserve(OverlayMemoryBudget.Kind.WORKSPACE,
				OverlayMemoryBudget.arrayBytes(INITIAL_CAPACITY, Long.BYTES));
		try {
			keys = new long[INITIAL_CAPACITY];
		} catch (RuntimeException | Error t) {
			memory.close();
			throw t;
		}
	}

	@Override
	public void close() {
		keys = null;
		memory.close();
	}

	int size() {
		return size;
	}

	boolean add(long id) {
		if (id == 0L) {
			if (zero) {
				return true;
			}
			if (size == limit) {
				return false;
			}
			zero = true;
			size++;
			return true;
		}
		// Capacity starts at 32 and only doubles, so masking with length minus one wraps probes.
		int slot = slot(id, keys.length - 1);
		while (keys[slot] != 0L) {
			if (keys[slot] == id) {
				return true;
			}
			slot = (slot + 1) & (keys.length - 1);
		}
		// Reached only for an absent id, so re-adding an existing id succeeds even at the limit.
		if (size == limit) {
			return false;
		}
		// Keeps the table at most half full: with 32 slots, adding the 17th id doubles it to 64.
		if (((long) size + 1L) * 2L > keys.length) {
			long[] old = keys;
			int capacity = Math.multiplyExact(old.length, 2);
			long bytes = OverlayMemoryBudget.arrayBytes(capacity, Long.BYTES);
			// Reserve before allocating and undo on failure so the budget matches the live arrays.
			memory.grow(bytes);
			try {
				keys = new long[capacity];
			} catch (RuntimeException | Error t) {
				memory.shrink(bytes);
				throw t;
			}
			for (long key : old) {
				if (key == 0L) {
					continue;
				}
				int target = slot(key, keys.length - 1);
				while (keys[target] != 0L) {
					target = (target + 1) & (keys.length - 1);
				}
				keys[target] = key;
			}
			memory.shrink(OverlayMemoryBudget.arrayBytes(old.length, Long.BYTES));
			// The earlier slot indexed the old table, so probe again in the new one.
			slot = slot(id, keys.length - 1);
			while (keys[slot] != 0L) {
				slot = (slot + 1) & (keys.length - 1);
			}
		}
		keys[slot] = id;
		size++;
		return true;
	}

	/*
	 * Returns the ids in unsigned order: flipping the sign bit makes a signed sort order them as unsigned.
	 */
	long[] sorted() {
		long[] result = new long[size];
		int out = 0;
		if (zero) {
			result[out++] = Long.MIN_VALUE;
		}
		for (long key : keys) {
			if (key != 0L) {
				result[out++] = key ^ Long.MIN_VALUE;
			}
		}
		Arrays.sort(result);
		for (int i = 0; i < result.length; i++) {
			result[i] ^= Long.MIN_VALUE;
		}
		return result;
	}

	/**
	 * Mixes high bits into low bits so masking still yields a spread index.
	 */
	private static int slot(long key, int mask) {
		key ^= key >>> 33;
		key *= 0xff51afd7ed558ccdL;
		key ^= key >>> 33;
		key *= 0xc4ceb9fe1a85ec53L;
		key ^= key >>> 33;
		return (int) key & mask;
	}
}
