/*
 * Maps keys to memoized values in one fixed array of cells. The spread hash's low bits pick a set,
 * and the two bits above them pick the way where probing starts. get, remember and getOrLoad each
 * probe the four ways in rotating order. A write is one release store of a new cell, so a racing
 * write simply replaces a cell. clear swaps in an empty array, and getOrLoad does not store a
 * value loaded while the array was being replaced.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

/**
 * A bounded lock-free four-way set-associative cache.
 *
 * <p>
 * Each entry is an immutable cell holding key, value and hash, published through a release store and read through
 * an acquire load. Probing starts at a hash-derived way within the set. When all four ways of a set are occupied, a
 * random way is overwritten. Capacity is rounded up to a power of two and allocated once.
 */
public final class MemoizingSlotCache<K, V> implements LmdbCache<K, V> {
	/**
	 * Index of the first set. The constructor adds 64 cells, so at least 32 unused cells also
	 * follow the last set.
	 */
	private static final int PREFIX = 32;
	private static final VarHandle ELEMENT = MethodHandles.arrayElementVarHandle(Cell[].class);
	private final int mask;
	private final int shift;
	private final int setStride;
	private final int wayStride;
	private final int length;
	private volatile Cell[] table;

	public MemoizingSlotCache(int capacity) {
		this(capacity, false);
	}

	public MemoizingSlotCache(int capacity, boolean isolatedWays) {
		if (capacity <= 0 || capacity > (1 << 25)) {
			throw new IllegalArgumentException("Capacity must be in [1, 2^25]");
		}
		// Rounds max(4, capacity) up to a power of two. Capacity 100 gives 128 slots, 32 sets,
		// mask 31 and shift 5. Capacity 1 gives one set with mask 0 and shift 0.
		int slots = 1 << (Integer.SIZE - Integer.numberOfLeadingZeros(Math.max(4, capacity) - 1));
		int sets = slots >>> 2;
		this.mask = sets - 1;
		this.shift = Integer.numberOfTrailingZeros(sets);
		// Isolated ways sit 32 cells apart in a 128-cell set. Otherwise the four ways are adjacent
		// inside a 36-cell stride.
		this.wayStride = isolatedWays ? 32 : 1;
		this.setStride = isolatedWays ? 128 : 36;
		this.length = Math.toIntExact((long) sets * setStride + 64);
		this.table = new Cell[length];
	}

	private static int spread(int h) {
		return h ^ (h >>> 16);
	}

	private static Cell read(Cell[] t, int i) {
		return (Cell) ELEMENT.getAcquire(t, i);
	}

	private static boolean matches(Cell c, Object key, int h) {
		// The stored hash is compared first as a cheap rejection, and identity is tried before
		// equals.
		return c != null && c.hash == h && (key == c.key || key.equals(c.key));
	}

	@Override
	public V get(Object key) {
		Objects.requireNonNull(key);
		// The table is read once, so every probe and the store use the same array even if clear
		// runs at the same time.
		Cell[] t = table;
		int h = spread(key.hashCode());
		int base = PREFIX + (h & mask) * setStride;
		// These two bits lie just above the bits used by mask, so keys in one set spread their
		// starting ways.
		int p = (h >>> shift) & 3;

		Cell c = read(t, base + p * wayStride);
		if (matches(c, key, h)) return (V) c.value();
		c = read(t, base + ((p + 1) & 3) * wayStride);
		if (matches(c, key, h)) return (V) c.value();
		c = read(t, base + ((p + 2) & 3) * wayStride);
		if (matches(c, key, h)) return (V) c.value();
		c = read(t, base + ((p + 3) & 3) * wayStride);
		return matches(c, key, h) ? (V) c.value() : null;
	}

	@Override
	public void admit(K key, V value) {
		remember(key, value);
	}

	public void remember(K key, V value) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);
		Cell[] t = table;
		int h = spread(key.hashCode());
		int base = PREFIX + (h & mask) * setStride;
		int p = (h >>> shift) & 3;
		int firstEmpty = -1;

		for (int i = 0; i < 4; ++i) {
			int index = base + ((p + i) & 3) * wayStride;
			Cell c = read(t, index);
			if (c == null) {
				if (firstEmpty < 0) {
					firstEmpty = index;
				}
			} else if (matches(c, key, h)) {
				return;
			}
		}
		// A full set loses a randomly chosen way.
		int index = firstEmpty >= 0 ? firstEmpty : base + ThreadLocalRandom.current().nextInt(4) * wayStride;
		ELEMENT.setRelease(t, index, new Cell(key, value, h));
	}

	public V getOrLoad(K key, Function<? super K, ? extends V> loader) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(loader);
		Cell[] t = table;
		int h = spread(key.hashCode());
		int base = PREFIX + (h & mask) * setStride;
		int p = (h >>> shift) & 3;
		int firstEmpty = -1;

		for (int i = 0; i < 4; ++i) {
			int index = base + ((p + i) & 3) * wayStride;
			Cell c = read(t, index);
			if (c == null) {
				if (firstEmpty < 0) {
					firstEmpty = index;
				}
			} else if (matches(c, key, h)) {
				return (V) c.value();
			}
		}
		// The loader runs without any lock, so concurrent misses on one key may each call it.
		V loaded = loader.apply(key);
		// A null result is returned but not cached. A result is also dropped if clear replaced the
		// table while the loader ran.
		if (loaded != null && table == t) {
			int index = firstEmpty >= 0 ? firstEmpty : base + ThreadLocalRandom.current().nextInt(4) * wayStride;
			ELEMENT.setRelease(t, index, new Cell(key, loaded, h));
		}
		return loaded;
	}

	@Override
	public void clear() {
		this.table = new Cell[length];
	}

	int sizeForTesting() {
		Cell[] t = table;
		int n = 0;
		// The loop runs from PREFIX to t.length − PREFIX in setStride steps, which visits exactly
		// one base per set.
		for (int b = PREFIX; b < t.length - PREFIX; b += setStride) {
			for (int w = 0; w < 4; ++w) {
				if (read(t, b + w * wayStride) != null) {
					++n;
				}
			}
		}
		return n;
	}

	private static final class Cell {
		final Object key;
		private final Object initialValue;
		final int hash;

		Cell(Object key, Object value, int hash) {
			this.key = key;
			this.initialValue = value;
			this.hash = hash;
		}

		Object value() { return initialValue; }
	}
}
