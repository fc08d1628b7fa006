package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.model.Value;

/**
 * A direct-mapped cache from value objects, by identity, to non-zero ints; 0 means absent. A slot is computed once and
 * used for the lookup and the following put.
 */
final class IdentityValueIntCache {

	private static final int SIZE = 1 << 12;

	private final Value[] keys = new Value[SIZE];
	private final int[] values = new int[SIZE];

	int slot(Value value) {
		int h = System.identityHashCode(value);
		return (h ^ (h >>> 16)) & (SIZE - 1);
	}

	int get(Value value, int slot) {
		return keys[slot] == value ? values[slot] : 0;
	}

	void put(Value value, int id, int slot) {
		keys[slot] = value;
		values[slot] = id;
	}
}
