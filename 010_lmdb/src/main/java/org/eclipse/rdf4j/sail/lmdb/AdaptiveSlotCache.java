package org.eclipse.rdf4j.sail.lmdb;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

/**
 * A fixed-capacity, lossy, set-associative cache of (key, value) pairs.
 *
 * <p>
 * Each key hashes to one set of four ways; lookups probe the four ways starting at a per-key home way
 * {@code (hash >>> shift) & 3} and continue with its three circular successors. A new key takes the first empty way
 * of its set, or overwrites a randomly chosen way when the set is full. A resident key's value is replaced in place
 * through a release store; occasionally such a rewritten entry is swapped for a cache-line padded cell.
 *
 * <p>
 * Sets are indexed {@code (hash & mask) * setStride}: 36 slots per set with adjacent ways, or 128 slots per set with
 * each way 32 slots apart when ways are isolated. The table carries {@code PREFIX} padding slots at each end.
 *
 * <p>
 * {@link #admit} is an alias of {@link #offer}. {@link #getOrLoad} uses the cache as a read-through around a loader.
 */
public final class AdaptiveSlotCache<K, V> implements LmdbCache<K, V> {

	/** Padding slots before the first set and after the last one. */
	private static final int PREFIX = 32;

	/**
	 * Element handle for the table, so reads use acquire and writes use release or CAS, never
	 * plain array access.
	 */
	private static final VarHandle ELEMENT = MethodHandles.arrayElementVarHandle(Cell[].class);

	private final int mask;
	private final int shift;
	private final int setStride;
	private final int wayStride;
	private final int length;

	private volatile Cell[] table;

	/**
	 * @param capacity total number of entries, rounded up to a power of two (at least 4); must be in
	 *                 {@code [1, 2^25]}.
	 */
	public AdaptiveSlotCache(int capacity) {
		this(capacity, false);
	}

	public AdaptiveSlotCache(int capacity, boolean isolatedWays) {
		if (capacity <= 0 || capacity > (1 << 25)) {
			throw new IllegalArgumentException("Capacity must be in [1, 2^25]");
		}
		// Rounds up to a power of two, at least 4. For example, capacity 1 gives 4 slots, capacity
		// 5 gives 8, and 2^25 stays 2^25.
		var slots = 1 << (32 - Integer.numberOfLeadingZeros(Math.max(4, capacity) - 1));
		var sets = slots >>> 2; // 4 ways

		this.mask = sets - 1;
		// The home way uses the hash bits just above the set-index bits. For example, 8 sets give
		// mask 7 and shift 3, so bits 3 and 4 choose the home way.
		this.shift = Integer.numberOfTrailingZeros(sets);
		this.wayStride = isolatedWays ? 32 : 1; // 32 = one way per 128-byte stride of references
		// With adjacent ways a set uses 4 slots followed by 32 unused ones. Isolated, the four
		// ways sit at offsets 0, 32, 64 and 96.
		this.setStride = isolatedWays ? 128 : 36;
		// The largest set count, 2^23, times 128 plus 64 still fits an int. toIntExact throws if
		// the product would not.
		this.length = Math.toIntExact((long) sets * setStride + 2L * PREFIX);
		this.table = new Cell[this.length];
	}

	private static int spread(int h) {
		// Folds the high half into the low bits, which the mask and shift otherwise ignore.
		return h ^ (h >>> 16);
	}

	private static Cell read(Cell[] t, int i) {
		return (Cell) ELEMENT.getAcquire(t, i);
	}

	private static boolean matches(Cell c, Object key, int h) {
		// The hash is compared first, so equals runs only on a hash hit.
		return c != null && c.hash == h && (key == c.key || key.equals(c.key));
	}

	/**
	 * Returns the cached value for {@code key}, or {@code null}.
	 */
	@Override
	public V get(Object key) {
		Objects.requireNonNull(key);

		// Read the table once so a concurrent clear() cannot mix two tables within one probe.
		var t = this.table;
		int h = spread(key.hashCode());
		int base = PREFIX + (h & this.mask) * this.setStride;
		int p = (h >>> this.shift) & 3;

		// Probe order is home way, then p+1, p+2, p+3 (mod 4). The first matching way wins if a
		// key is present twice.
		var c = read(t, base + p * this.wayStride);
		if (matches(c, key, h)) {
			return (V) c.value();
		}
		c = read(t, base + ((p + 1) & 3) * this.wayStride);
		if (matches(c, key, h)) {
			return (V) c.value();
		}
		c = read(t, base + ((p + 2) & 3) * this.wayStride);
		if (matches(c, key, h)) {
			return (V) c.value();
		}
		c = read(t, base + ((p + 3) & 3) * this.wayStride);
		if (matches(c, key, h)) {
			return (V) c.value();
		}
		return null;
	}

	/**
	 * Offers a (key, value) pair; see {@link #offer}.
	 */
	@Override
	public void admit(K key, V value) {
		offer(key, value);
	}

	/**
	 * Offers a (key, value) pair. A resident key with an identical value is left as is; a resident key with another
	 * value gets the new value in place. Otherwise the first empty way is filled, or a random way of a full set is
	 * overwritten.
	 *
	 * @return {@code false} only when a concurrent writer replaced the cell during a hot-cell upgrade
	 */
	public boolean offer(K key, V value) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);

		var t = this.table;
		int h = spread(key.hashCode());
		int base = PREFIX + (h & this.mask) * this.setStride;
		int p = (h >>> this.shift) & 3;

		// All four ways are scanned before filling the empty one, so a resident key is updated
		// rather than inserted a second time.
		int firstEmpty = -1;
		for (int i = 0; i < 4; i++) {
			int index = base + ((p + i) & 3) * this.wayStride;
			var c = read(t, index);
			if (c == null) {
				if (firstEmpty < 0) {
					firstEmpty = index;
				}
			} else if (matches(c, key, h)) {
				// Identity comparison: an equal but distinct value object is still published.
				if (c.value() == value) {
					// same value already resident
					return true;
				}
				// on roughly one in 64 rewrites, a plain cell is replaced by a padded hot cell via CAS
				if (!(c instanceof IsolatedHotCell)
						&& ThreadLocalRandom.current().nextInt(64) == 0) {
					// Copies the key into a padded cell. If another writer swapped the cell first,
					// the CAS fails, the value is dropped and the call returns false.
					return ELEMENT.compareAndSet(t, index, c, new IsolatedHotCell(c.key, value, h));
				}
				// The release store pairs with the acquire read in value(), so readers see the
				// value fully published.
				c.publish(value);
				return true;
			}
		}
		// When the set is full, a uniformly random way is evicted. It is not relative to the home
		// way.
		int index = firstEmpty >= 0 ? firstEmpty : base + ThreadLocalRandom.current().nextInt(4) * this.wayStride;
		// Publishes the new cell with release semantics, so a reader that sees it also sees its
		// value field.
		ELEMENT.setRelease(t, index, new Cell(key, value, h));
		return true;
	}

	/**
	 * Read-through get: returns the cached value, or loads via {@code loader}, stores the result, and returns it. A
	 * null load result is not cached, and nothing is stored when the table was cleared during the load.
	 */
	public V getOrLoad(K key, Function<? super K, ? extends V> loader) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(loader);

		// get() inlined (no second hash)
		var t = this.table;
		int h = spread(key.hashCode());
		int base = PREFIX + (h & this.mask) * this.setStride;
		int p = (h >>> this.shift) & 3;

		int firstEmpty = -1;
		for (int i = 0; i < 4; i++) {
			int index = base + ((p + i) & 3) * this.wayStride;
			var c = read(t, index);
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
		// Skip the store if clear() swapped the table during the load, so results from before the
		// clear do not repopulate the new table.
		if (loaded != null && this.table == t) {
			// the probed table is still current; store inlined, no second hash
			int index = firstEmpty >= 0 ? firstEmpty : base + ThreadLocalRandom.current().nextInt(4) * this.wayStride;
			ELEMENT.setRelease(t, index, new Cell(key, loaded, h));
		}
		return loaded;
	}

	/**
	 * Resets to a fresh empty table.
	 */
	@Override
	public void clear() {
		// Writers still holding the old array write into it, and those entries are lost.
		this.table = new Cell[this.length];
	}

	int sizeForTesting() {
		var t = this.table;
		int n = 0;
		// Walks only the set bases between the two padding regions.
		for (int b = PREFIX; b < t.length - PREFIX; b += this.setStride) {
			for (int w = 0; w < 4; w++) {
				if (read(t, b + w * this.wayStride) != null) {
					++n;
				}
			}
		}
		return n;
	}

	private static class Cell {

		private final static VarHandle VALUE;

		static {
			try {
				// Handle on Cell.value only. HotCell declares its own field and handle.
				VALUE = MethodHandles.lookup().findVarHandle(Cell.class, "value", Object.class);
			} catch (ReflectiveOperationException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		final int hash;
		final Object key;

		private Object value;

		Cell(Object key, Object value, int hash) {
			this.key = key;
			this.value = value;
			this.hash = hash;
		}

		Object value() {
			return VALUE.getAcquire(this);
		}

		void publish(Object next) {
			VALUE.setRelease(this, next);
		}
	}

	/**
	 * Padding placed before the value field of {@link HotCell}, keeping it away from the fields of the base cell.
	 */
	private static class LeftGuard extends Cell {
	// @formatter:off
		private byte p000, p001, p002, p003, p004, p005, p006, p007, p008, p009, p010, p011, p012, p013, p014, p015, p016, p017, p018, p019, p020, p021, p022, p023, p024, p025, p026, p027, p028, p029, p030, p031;
		private byte p032, p033, p034, p035, p036, p037, p038, p039, p040, p041, p042, p043, p044, p045, p046, p047, p048, p049, p050, p051, p052, p053, p054, p055, p056, p057, p058, p059, p060, p061, p062, p063;
		private byte p064, p065, p066, p067, p068, p069, p070, p071, p072, p073, p074, p075, p076, p077, p078, p079, p080, p081, p082, p083, p084, p085, p086, p087, p088, p089, p090, p091, p092, p093, p094, p095;
		private byte p096, p097, p098, p099, p100, p101, p102, p103, p104, p105, p106, p107, p108, p109, p110, p111, p112, p113, p114, p115, p116, p117, p118, p119, p120, p121, p122, p123, p124, p125, p126, p127;
		// @formatter:on

		LeftGuard(Object key, Object value, int hash) {
			super(key, value, hash);
		}
	}

	/**
	 * A {@link Cell} variant that keeps its value in its own field behind the {@link LeftGuard} padding, read with
	 * acquire and written with release semantics through its own {@code VarHandle}. The inherited value field stays
	 * null.
	 */
	private static class HotCell extends LeftGuard {

		private final static VarHandle VALUE;

		static {
			try {
				VALUE = MethodHandles.lookup().findVarHandle(HotCell.class, "value", Object.class);
			} catch (ReflectiveOperationException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		private Object value;

		HotCell(Object key, Object value, int hash) {
			// The inherited value stays null; the value lives in this class's own field.
			super(key, null, hash);
			this.value = value;
		}

		@Override
		Object value() {
			return VALUE.getAcquire(this);
		}

		@Override
		void publish(Object next) {
			VALUE.setRelease(this, next);
		}
	}

	/**
	 * A {@link HotCell} with trailing padding as well, so its value field shares no cache line with neighbouring
	 * objects.
	 */
	private static final class IsolatedHotCell extends HotCell {
	//@formatter:off
		private byte p000, p001, p002, p003, p004, p005, p006, p007, p008, p009, p010, p011, p012, p013, p014, p015, p016, p017, p018, p019, p020, p021, p022, p023, p024, p025, p026, p027, p028, p029, p030, p031;
		private byte p032, p033, p034, p035, p036, p037, p038, p039, p040, p041, p042, p043, p044, p045, p046, p047, p048, p049, p050, p051, p052, p053, p054, p055, p056, p057, p058, p059, p060, p061, p062, p063;
		private byte p064, p065, p066, p067, p068, p069, p070, p071, p072, p073, p074, p075, p076, p077, p078, p079, p080, p081, p082, p083, p084, p085, p086, p087, p088, p089, p090, p091, p092, p093, p094, p095;
		private byte p096, p097, p098, p099, p100, p101, p102, p103, p104, p105, p106, p107, p108, p109, p110, p111, p112, p113, p114, p115, p116, p117, p118, p119, p120, p121, p122, p123, p124, p125, p126, p127;
	//@formatter:on

		IsolatedHotCell(Object key, Object value, int hash) {
			super(key, value, hash);
		}
	}
}
