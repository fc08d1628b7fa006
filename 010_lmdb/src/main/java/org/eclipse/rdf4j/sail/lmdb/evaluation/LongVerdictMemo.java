package org.eclipse.rdf4j.sail.lmdb.evaluation;

/**
 * Boolean verdicts keyed by the packed-id values read from a fixed list of row slots.
 *
 * The key layout is fixed at construction (one id per slot, in slot order), so the probe hashes a few long words
 * and allocates nothing per row. Entries are inserted once and never removed, which lets probing stop at the
 * first empty slot and resize by plain re-insertion.
 */
final class LongVerdictMemo {

	/** The verdict is not yet computed for these values. */
	static final int ABSENT = -1;

	private static final byte EMPTY = 0, FALSE = 1, TRUE = 2;
	private static final long MIX = 0x9E3779B97F4A7C15L;

	private final int arity;
	private long[] keys;
	private byte[] states;
	private int mask;
	private int size;
	private int growAt;

	LongVerdictMemo(int arity) {
		this(arity, 1024);
	}

	LongVerdictMemo(int arity, int initialCapacity) {
		if (arity < 1) {
			throw new IllegalArgumentException("memo arity must be positive: " + arity);
		}
		this.arity = arity;
		// Capacity is a power of two above max(16, initialCapacity - 1). 1024 stays 1024, and
		// anything up to 17 becomes 32.
		int capacity = Integer.highestOneBit(Math.max(16, initialCapacity - 1)) << 1;
		this.keys = new long[Math.multiplyExact(capacity, arity)];
		this.states = new byte[capacity];
		this.mask = capacity - 1;
		// Growth triggers at 3/4 load, so 1024 slots grow on the 768th entry.
		this.growAt = capacity - (capacity >>> 2);
	}

	/** @return {@link #ABSENT}, 0 for a rejection, or 1 for an acceptance. */
	int get(long[] row, int[] slots) {
		int idx = slotOf(row, slots);
		byte state = states[idx];
		if (state == EMPTY) {
			return ABSENT;
		}
		return state == TRUE ? 1 : 0;
	}

	void put(long[] row, int[] slots, boolean verdict) {
		int idx = slotOf(row, slots);
		// A new entry copies its key words. An existing entry only has its verdict overwritten.
		if (states[idx] == EMPTY) {
			int at = idx * arity;
			for (int i = 0; i < arity; i++) {
				keys[at + i] = row[slots[i]];
			}
			states[idx] = verdict ? TRUE : FALSE;
			// Growing right after an insert always leaves empty slots, which slotOf needs to
			// terminate.
			if (++size >= growAt) {
				grow();
			}
		} else {
			states[idx] = verdict ? TRUE : FALSE;
		}
	}

	int size() {
		return size;
	}

	/** The slot holding these values, or the first empty slot of their probe when absent. */
	private int slotOf(long[] row, int[] slots) {
		int idx = hash(row, slots) & mask;
		while (states[idx] != EMPTY && !matches(idx, row, slots)) {
			idx = (idx + 1) & mask;
		}
		return idx;
	}

	private boolean matches(int idx, long[] row, int[] slots) {
		int at = idx * arity;
		for (int i = 0; i < arity; i++) {
			if (keys[at + i] != row[slots[i]]) {
				return false;
			}
		}
		return true;
	}

	private void grow() {
		long[] oldKeys = keys;
		byte[] oldStates = states;
		int capacity = oldStates.length << 1;
		// Doubling past 2^30 wraps to a non-positive value.
		if (capacity <= 0) {
			throw new IllegalStateException("verdict memo exceeded the addressable table size");
		}
		keys = new long[Math.multiplyExact(capacity, arity)];
		states = new byte[capacity];
		mask = capacity - 1;
		growAt = capacity - (capacity >>> 2);
		for (int old = 0; old < oldStates.length; old++) {
			if (oldStates[old] == EMPTY) {
				continue;
			}
			int from = old * arity;
			// hashStored must mix the same words in the same order as hash. Otherwise reinserted
			// entries land in probe runs where get cannot find them.
			int idx = hashStored(oldKeys, from) & mask;
			while (states[idx] != EMPTY) {
				idx = (idx + 1) & mask;
			}
			System.arraycopy(oldKeys, from, keys, idx * arity, arity);
			states[idx] = oldStates[old];
		}
	}

	private int hash(long[] row, int[] slots) {
		long mixed = 0;
		for (int i = 0; i < arity; i++) {
			mixed = (mixed ^ row[slots[i]]) * MIX;
			mixed ^= mixed >>> 29;
		}
		return (int) (mixed ^ (mixed >>> 32));
	}

	private int hashStored(long[] source, int at) {
		long mixed = 0;
		for (int i = 0; i < arity; i++) {
			mixed = (mixed ^ source[at + i]) * MIX;
			mixed ^= mixed >>> 29;
		}
		return (int) (mixed ^ (mixed >>> 32));
	}
}
