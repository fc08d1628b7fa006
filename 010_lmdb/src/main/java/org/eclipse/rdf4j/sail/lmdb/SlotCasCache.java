/*
 * Caches values by key in a fixed-size array of Cell objects grouped into sets of four ways,
 * without locks. get and offer both take the set from the low bits of a spread hash and a starting
 * way from the two bits just above them, then probe the four ways in rotation. offer writes with a
 * single compare-and-set on one array element and can return false when another thread changed
 * that element first. A key whose value changes is moved into a hot cell whose value field is then
 * updated in place. clear swaps in an empty array, so threads already holding the old one finish
 * against it.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Bounded, lock-free, 4-way set-associative LMDB cache backed by a guarded array of cells.
 *
 * <p>
 * Readers use acquire reads and reference equality before {@code equals}. Replacement is one compare-and-swap on the
 * exact observed cell. A duplicate with the identical value never publishes a replacement; an updated value of a
 * resident key is published into a padded hot cell.
 * </p>
 */
public final class SlotCasCache<K, V> implements LmdbCache<K, V> {

	/**
	 * 32 unused elements before the first set and after the last one, which is why length adds 2 *
	 * PREFIX.
	 */
	private static final int PREFIX = 1 << 5;
	/**
	 * Gives acquire reads and compare-and-set on single elements of any Cell[].
	 */
	private static final VarHandle ELEMENT = MethodHandles.arrayElementVarHandle(Cell[].class);

	private final int mask;
	private final int shift;
	private final int setStride;
	private final int wayStride;
	private final int length;
	/**
	 * Replaced wholesale by clear; each operation reads it once into a local so that all its
	 * probes hit the same array.
	 */
	private volatile Cell[] table;

	public SlotCasCache(int capacity) {
		this(capacity, false);
	}

	public SlotCasCache(int capacity, boolean isolatedWays) {
		if (capacity <= 0 || capacity > (1 << 25))
			throw new IllegalArgumentException("Capacity must be in [1, 2^25]");
		// Capacity 100 rounds up to 128 slots, giving 32 sets, mask 31 and shift 5.
		int slots = 1 << (32 - Integer.numberOfLeadingZeros(Math.max(4, capacity) - 1));
		int sets = slots >>> 2;
		mask = sets - 1;
		shift = Integer.numberOfTrailingZeros(sets);
		// With isolated ways the four ways sit 32 elements apart in a 128-element set; otherwise
		// they are adjacent and each set spans 36 elements, four used and 32 unused. For 32 sets
		// that makes 4160 or 1216 elements, both prefixes included.
		wayStride = isolatedWays ? 32 : 1;
		setStride = isolatedWays ? 128 : 36;
		length = Math.toIntExact((long) sets * setStride + 2L * PREFIX);
		table = new Cell[length];
	}

	/**
	 * Mixes the high hash bits into the low ones that choose the set; cells store this spread
	 * value, so matching compares it directly.
	 */
	private static int spread(int h) {
		return h ^ (h >>> 16);
	}

	private static Cell read(Cell[] t, int i) {
		return (Cell) ELEMENT.getAcquire(t, i);
	}

	/**
	 * Checks the stored hash first to reject most mismatches cheaply, and reference identity
	 * before equals so an identical key object skips the equals call.
	 */
	private static boolean matches(Cell c, Object key, int h) {
		return c != null
				&& c.hash == h
				&& (key == c.key || key.equals(c.key));
	}

	@Override
	public V get(Object key) {
		Objects.requireNonNull(key);
		Cell[] t = table;
		int h = spread(key.hashCode());
		// Example with 32 sets and a spread hash of 71: set 71 & 31 = 7, base 32 + 7 * 36 = 284,
		// starting way (71 >>> 5) & 3 = 2, so adjacent-way probes visit 286, 287, 284, 285.
		int base = PREFIX + (h & mask) * setStride;
		int p = (h >>> shift) & 3;
		Cell c = read(t, base + p * wayStride);
		if (matches(c, key, h))
			return (V) c.value();
		c = read(t, base + ((p + 1) & 3) * wayStride);
		if (matches(c, key, h))
			return (V) c.value();
		c = read(t, base + ((p + 2) & 3) * wayStride);
		if (matches(c, key, h))
			return (V) c.value();
		c = read(t, base + ((p + 3) & 3) * wayStride);
		return matches(c, key, h) ? (V) c.value() : null;
	}

	@Override
	public void admit(K key, V value) {
		offer(key, value);
	}

	/**
	 * Returns true when the value is stored or already present, and false when a compare-and-set
	 * loses a race; admit discards this result.
	 */
	public boolean offer(K key, V value) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);
		Cell[] t = table;
		int h = spread(key.hashCode());
		int base = PREFIX + (h & mask) * setStride;
		int p = (h >>> shift) & 3;
		int firstEmpty = -1;
		// Scans all four ways even after finding an empty one, so an existing entry for the key is
		// updated instead of duplicated.
		for (int i = 0; i < 4; i++) {
			int index = base + ((p + i) & 3) * wayStride;
			Cell c = read(t, index);
			if (c == null) {
				if (firstEmpty < 0)
					firstEmpty = index;
			} else if (matches(c, key, h)) {
				// The same value object is already cached, so nothing is written.
				if (c.value() == value)
					return true;
				// A hot cell takes the new value by release store without replacing the cell.
				if (c instanceof HotCell hot) {
					hot.publish(value);
					return true;
				}
				// A plain cell is swapped for an IsolatedHotCell holding the new value, so later
				// updates of this key go through publish; the result is false if the element
				// changed since it was read.
				return (boolean) ELEMENT.compareAndSet(t, index, c,
						new IsolatedHotCell(c.key, value, h));
			}
		}
		// No match: fill the first empty way, or else evict a random one of the four.
		int index = firstEmpty >= 0
				? firstEmpty
				: base + ThreadLocalRandom.current().nextInt(4) * wayStride;
		// The element is re-read and swapped against its current content, so whatever occupies it
		// now is replaced; the swap fails only if it changes between this read and the
		// compare-and-set.
		Cell expected = read(t, index);
		return (boolean) ELEMENT.compareAndSet(t, index, expected, new Cell(key, value, h));
	}

	@Override
	public void clear() {
		// Entries in the old array are dropped, and an offer still holding the old array writes
		// into it with no effect here.
		table = new Cell[length];
	}

	/**
	 * Counts non-null ways in every set, stepping by setStride from the first set's base and
	 * stopping before the trailing prefix.
	 */
	int sizeForTesting() {
		Cell[] t = table;
		int n = 0;
		for (int b = PREFIX; b < t.length - PREFIX; b += setStride)
			for (int w = 0; w < 4; w++)
				if (read(t, b + w * wayStride) != null)
					n++;
		return n;
	}

	/**
	 * Holds key, spread hash and value, none of which change; hot cells override value() and keep
	 * their value in a field of their own.
	 */
	private static class Cell {
		final int hash;
		final Object key;
		private final Object initialValue;

		@SuppressWarnings("unused")
		Cell(
			Object key, Object value, int hash
		)
		{
			this.key = key;
			this.initialValue = value;
			this.hash = hash;
		}

		Object value() {
			return initialValue;
		}
	}

	/**
	 * Adds 128 byte fields that are never read, serving only to pad the size of hot cells.
	 */
	private static class LeftGuard extends Cell {
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p000, p001, p002, p003, p004, p005, p006, p007;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p008, p009, p010, p011, p012, p013, p014, p015;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p016, p017, p018, p019, p020, p021, p022, p023;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p024, p025, p026, p027, p028, p029, p030, p031;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p032, p033, p034, p035, p036, p037, p038, p039;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p040, p041, p042, p043, p044, p045, p046, p047;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p048, p049, p050, p051, p052, p053, p054, p055;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p056, p057, p058, p059, p060, p061, p062, p063;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p064, p065, p066, p067, p068, p069, p070, p071;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p072, p073, p074, p075, p076, p077, p078, p079;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p080, p081, p082, p083, p084, p085, p086, p087;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p088, p089, p090, p091, p092, p093, p094, p095;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p096, p097, p098, p099, p100, p101, p102, p103;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p104, p105, p106, p107, p108, p109, p110, p111;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p112, p113, p114, p115, p116, p117, p118, p119;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p120, p121, p122, p123, p124, p125, p126, p127;

		@SuppressWarnings("unused")
		LeftGuard(
			Object key, Object value, int hash
		)
		{
			super(key, value, hash);
		}
	}

	/**
	 * A cell whose value can change after it is published: value() reads with acquire and publish
	 * writes with release, so a reader that sees a new value also sees the writes made before it
	 * was published.
	 */
	private static class HotCell extends LeftGuard {
		private static final VarHandle VALUE;

		static {
			// If the value field cannot be found, class initialization fails.
			try {
				VALUE = MethodHandles.lookup().findVarHandle(HotCell.class, "value", Object.class);
			} catch (ReflectiveOperationException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		private Object value;

		@SuppressWarnings("unused")
		HotCell(
			Object key, Object value, int hash
		)
		{
			// initialValue stays null because value() reads this class's own field; the plain
			// write here becomes visible along with the cell when a compare-and-set publishes it.
			super(key, null, hash);
			this.value = value;
		}

		@Override
		Object value() {
			return VALUE.getAcquire(this);
		}

		void publish(Object next) {
			VALUE.setRelease(this, next);
		}
	}

	/**
	 * A hot cell with another 128 unused byte fields; offer creates hot cells only as this type.
	 */
	private static final class IsolatedHotCell extends HotCell {
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p000, p001, p002, p003, p004, p005, p006, p007;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p008, p009, p010, p011, p012, p013, p014, p015;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p016, p017, p018, p019, p020, p021, p022, p023;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p024, p025, p026, p027, p028, p029, p030, p031;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p032, p033, p034, p035, p036, p037, p038, p039;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p040, p041, p042, p043, p044, p045, p046, p047;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p048, p049, p050, p051, p052, p053, p054, p055;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p056, p057, p058, p059, p060, p061, p062, p063;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p064, p065, p066, p067, p068, p069, p070, p071;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p072, p073, p074, p075, p076, p077, p078, p079;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p080, p081, p082, p083, p084, p085, p086, p087;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p088, p089, p090, p091, p092, p093, p094, p095;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p096, p097, p098, p099, p100, p101, p102, p103;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p104, p105, p106, p107, p108, p109, p110, p111;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p112, p113, p114, p115, p116, p117, p118, p119;
		@SuppressWarnings({"FieldCanBeLocal", "unused"})
		private byte p120, p121, p122, p123, p124, p125, p126, p127;

		@SuppressWarnings("unused")
		IsolatedHotCell(
			Object key, Object value, int hash
		)
		{
			super(key, value, hash);
		}
	}
}
