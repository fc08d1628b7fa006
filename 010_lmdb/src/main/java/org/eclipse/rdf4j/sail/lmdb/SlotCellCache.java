package org.eclipse.rdf4j.sail.lmdb;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Bounded, lock-free, direct-mapped LMDB cache. Each slot holds one immutable cell; a write is a single store, never
 * waiting, and a cell counts only while it carries the current generation, so {@link #clear()} just starts a new
 * generation.
 */
public final class SlotCellCache<K, V> implements LmdbCache<K, V> {

	private record Cell(Object key, Object value, int hash, long generation) {
	}

	private final AtomicReferenceArray<Cell> cells;
	private final int mask;
	private volatile long generation;

	public SlotCellCache(int capacity) {
		if (capacity <= 0 || capacity > (1 << 25)) {
			throw new IllegalArgumentException("Capacity must be in [1, 2^25]");
		}
		int slots = Integer.highestOneBit(Math.max(1, capacity - 1)) << 1;
		cells = new AtomicReferenceArray<>(slots);
		mask = slots - 1;
	}

	private static int spread(int h) {
		return h ^ (h >>> 16);
	}

	@Override
	@SuppressWarnings("unchecked")
	public V get(Object key) {
		Objects.requireNonNull(key);
		int h = spread(key.hashCode());
		Cell cell = cells.getAcquire(h & mask);
		return cell != null && cell.generation == generation && cell.hash == h
				&& (cell.key == key || cell.key.equals(key)) ? (V) cell.value : null;
	}

	@Override
	public void admit(K key, V value) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);
		int h = spread(key.hashCode());
		cells.setRelease(h & mask, new Cell(key, value, h, generation));
	}

	@Override
	public void clear() {
		generation++;
	}
}
