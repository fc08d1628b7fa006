package org.eclipse.rdf4j.sail.lmdb;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Compact set-associative cache.
 *
 * <p>
 * The low bits of the spread hash select a set of four ways; the bits above them select the first way probed.
 * Admission replaces the value of a matching entry, otherwise fills the first empty way, otherwise overwrites a random
 * way. Reads and writes are lock-free with acquire/release ordering; concurrent admissions may overwrite each other.
 *
 * <p>
 * With {@code isolatedWays}, the ways of a set are spaced 32 slots apart instead of being adjacent.
 */
public final class CompactSlotCache<K, V> implements LmdbCache<K, V> {

	/** Ways per set. */
	private static final int SET_WAYS = 4;
	/** Padding slots before the first set and after the last set. */
	private static final int PREFIX = 32;
	/**
	 * Element access with acquire/release ordering, so a reader sees a fully constructed Cell
	 * published by another thread.
	 */
	private static final VarHandle ELEMENT = MethodHandles
			.arrayElementVarHandle(Cell[].class);

	private final int mask;
	private final int shift;
	/** Slot distance between the ways of one set: 32 when way-isolated, 1 when packed. */
	private final int wayStride;
	/**
	 * Slot distance between consecutive sets: 36 when packed, 128 when way-isolated.
	 */
	private final int setStride;
	private final int length;
	private volatile Cell[] table;

	public CompactSlotCache(final int capacity) {
		this(capacity, false);
	}

	public CompactSlotCache(final int capacity, final boolean isolatedWays) {
		// The upper limit keeps the slot count, after rounding to a power of two, at or below
		// 2^25.
		if (capacity <= 0 | capacity > 33554432) {
			throw new IllegalArgumentException("Capacity must be in [1, 2^25]");
		}
		// Rounds up to a power of two of at least 4 slots, so there is at least one set. For
		// example, capacity 10 gives 16 slots and 4 sets, and capacity 1 gives 4 slots and 1 set.
		final int slots = 1 << 32 - Integer.numberOfLeadingZeros(Math.max(4, capacity) - 1);
		final int sets = slots >>> 2;
		mask = sets - 1;
		// log2 of the set count, so the bits just above the set-index bits pick the first way
		// probed.
		shift = Integer.numberOfTrailingZeros(sets);
		this.wayStride = isolatedWays ? SET_WAYS * 8 : 1;
		this.setStride = isolatedWays ? PREFIX * SET_WAYS : PREFIX + SET_WAYS;
		// PREFIX padding sits on both ends. For example, 4 packed sets take 4 * 36 + 64 = 208
		// slots. toIntExact throws instead of wrapping.
		length = Math.toIntExact((long) sets * setStride + 2L * PREFIX);

		table = new Cell[length];
	}

	private static int spread(final int h) {
		return h ^ h >>> 16;
	}

	private static Cell read(final Cell[] t, final int i) {
		return (Cell) ELEMENT.getAcquire(t, i);
	}

	private static boolean matches(final Cell c, final Object key, final int h) {
		// The hash is compared first, so equals runs only on likely matches.
		return c != null && c.hash == h && (key == c.key || key.equals(c.key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(final Object key) {
		Objects.requireNonNull(key);

		final Cell[] t = table;
		final int h = spread(key.hashCode());
		final int base = PREFIX + (h & mask) * setStride;
		final int p = h >>> shift & 3;
		Cell c = read(t, base + p * wayStride);
		if (matches(c, key, h)) {
			return (V) c.value();
		}

		c = read(t, base + (p + 1 & 3) * wayStride);
		if (matches(c, key, h)) {
			return (V) c.value();
		}

		c = read(t, base + (p + 2 & 3) * wayStride);
		if (matches(c, key, h)) {
			return (V) c.value();
		}

		c = read(t, base + (p + 3 & 3) * wayStride);
		return matches(c, key, h) ? (V) c.value() : null;
	}

	@Override
	public void admit(final K key, final V value) {
		offer(key, value);
	}

	public boolean offer(final K key, final V value) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);

		final Cell[] t = table;
		final int h = spread(key.hashCode());
		final int base = PREFIX + (h & mask) * setStride;
		final int p = h >>> shift & 3;
		int firstEmpty = -1;

		for (int i = 0; i < SET_WAYS; i++) {
			final int index = base + (p + i & 3) * wayStride;
			final Cell c = read(t, index);
			if (c == null) {
				if (firstEmpty < 0) {
					firstEmpty = index;
				}
			} else if (matches(c, key, h)) {
				// An identical value needs no release write.
				if (c.value() == value) {
					return true;
				}
				c.publish(value);
				return true;
			}
		}
		// When all four ways hold other keys, a random one is evicted.
		final int index = firstEmpty >= 0 ? firstEmpty
				: base + ThreadLocalRandom.current().nextInt(SET_WAYS) * wayStride;
		ELEMENT.setRelease(t, index, new Cell(key, value, h));

		return true;
	}

	@Override
	public void clear() {
		// Readers and writers that already captured the old array keep using it, so an offer
		// racing with clear can land in the discarded table.
		table = new Cell[length];
	}

	int sizeForTesting() {
		final Cell[] t = table;
		int n = 0;
		for (int b = PREFIX; b < t.length - PREFIX; b += setStride) {
			for (int w = 0; w < SET_WAYS; w++) {
				if (read(t, b + w * wayStride) != null) {
					n++;
				}
			}
		}
		return n;
	}

	private static class Cell {
		private static final VarHandle VALUE;
		static {
			try {
				VALUE = MethodHandles.lookup().findVarHandle(Cell.class, "value", Object.class);
			} catch (ReflectiveOperationException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		final int hash;
		final Object key;
		private Object value;

		Cell(final Object key, final Object value, final int hash) {
			this.key = key;
			this.value = value;
			this.hash = hash;
		}

		Object value() {
			return (Object) VALUE.getAcquire(this);
		}

		void publish(final Object next) {
			VALUE.setRelease(this, next);
		}
	}
}
