package org.eclipse.rdf4j.sail.lmdb;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Bounded, 2-way set-associative LMDB cache over a table that readers take as one snapshot: a lookup reads the table
 * reference once, and {@link #clear()} publishes a fresh table, so no lookup mixes entries of two tables.
 */
public final class SlotSnapshotCache<K, V> implements LmdbCache<K, V> {

	private record Entry(Object key, Object value, int hash) {
	}

	private final int mask;
	private volatile AtomicReferenceArray<Entry> table;

	public SlotSnapshotCache(int capacity) {
		if (capacity <= 0 || capacity > (1 << 25)) {
			throw new IllegalArgumentException("Capacity must be in [1, 2^25]");
		}
		int slots = Integer.highestOneBit(Math.max(2, capacity - 1)) << 1;
		mask = (slots >>> 1) - 1;
		table = new AtomicReferenceArray<>(slots);
	}

	private static int spread(int h) {
		return h ^ (h >>> 16);
	}

	@Override
	@SuppressWarnings("unchecked")
	public V get(Object key) {
		Objects.requireNonNull(key);
		AtomicReferenceArray<Entry> snapshot = table;
		int h = spread(key.hashCode());
		int set = (h & mask) << 1;
		for (int way = 0; way < 2; way++) {
			Entry entry = snapshot.getAcquire(set + way);
			if (entry != null && entry.hash == h && (entry.key == key || entry.key.equals(key))) {
				return (V) entry.value;
			}
		}
		return null;
	}

	@Override
	public void admit(K key, V value) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);
		AtomicReferenceArray<Entry> snapshot = table;
		int h = spread(key.hashCode());
		int set = (h & mask) << 1;
		Entry first = snapshot.getAcquire(set);
		// a resident key is updated in its way; else the first way is taken and its entry moves to the second
		if (first == null || first.hash == h && first.key.equals(key)) {
			snapshot.setRelease(set, new Entry(key, value, h));
			return;
		}
		Entry second = snapshot.getAcquire(set + 1);
		if (second == null || second.hash == h && second.key.equals(key)) {
			snapshot.setRelease(set + 1, new Entry(key, value, h));
			return;
		}
		snapshot.setRelease(set + 1, first);
		snapshot.setRelease(set, new Entry(key, value, h));
	}

	@Override
	public void clear() {
		table = new AtomicReferenceArray<>(table.length());
	}
}
