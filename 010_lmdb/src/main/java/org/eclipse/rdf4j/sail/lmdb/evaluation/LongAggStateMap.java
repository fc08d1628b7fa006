/*
 * Stores aggregation state per packed long key using linear probing over power-of-two arrays. A
 * null value marks an empty slot. get probes forward from the mixed hash until it finds the key or
 * an empty slot. put claims a new slot without checking whether the key is already present, and
 * there is no removal.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Open-addressed hash map from a packed long key to AggState, without boxing the key. */
@Experimental
final class LongAggStateMap {
	long[] keys = new long[32];
	AggState[] values = new AggState[32];
	int size;

	AggState get(long key) {
		int mask = keys.length - 1;
		int idx = mix(key) & mask;
		while (values[idx] != null) {
			if (keys[idx] == key) {
				return values[idx];
			}
			idx = (idx + 1) & mask;
		}
		return null;
	}

	void put(long key, AggState value) {
		// Grows before the load exceeds 3/4. With 32 slots, the put made when size is already 24
		// doubles the table to 64 first.
		if ((size + 1) * 4 > keys.length * 3) {
			grow();
		}
		insert(keys, values, key, value);
		size++;
	}

	static void insert(long[] keys, AggState[] values, long key, AggState value) {
		int mask = keys.length - 1;
		int idx = mix(key) & mask;
		while (values[idx] != null) {
			idx = (idx + 1) & mask;
		}
		keys[idx] = key;
		values[idx] = value;
	}

	void grow() {
		// Doubling keeps the length a power of two, which the index & mask probing depends on.
		long[] newKeys = new long[keys.length * 2];
		AggState[] newValues = new AggState[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				insert(newKeys, newValues, keys[i], values[i]);
			}
		}
		keys = newKeys;
		values = newValues;
	}

	/** 64-bit finalizer; spreads the key bits across the table. */
	static int mix(long h) {
		h ^= h >>> 33;
		h *= 0xff51afd7ed558ccdL;
		h ^= h >>> 33;
		h *= 0xc4ceb9fe1a85ec53L;
		h ^= h >>> 33;
		return (int) h;
	}
}
