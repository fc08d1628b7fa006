/*
 * Caches key-value pairs in a fixed number of slots that never grows. Each key hashes to one
 * four-slot set. Lookups scan that set with volatile loads and no lock, while writes to a set take
 * one of at most 64 striped locks. When a set is full, a per-set cursor picks the slot to
 * overwrite in round-robin order, so an entry can be evicted while other sets still have room.
 * Clearing swaps in a fresh table instead of emptying slots.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A small lock-free reader, set-local admission cache.
 *
 * <p>
 * Keys are distributed over four-way sets guarded by striped locks. Replacement uses a per-set rotating victim
 * cursor. Entries are read with volatile-load semantics, making concurrent {@link #get} calls safe while admissions
 * exclude one another per lock stripe.
 */
public class BoundedConcurrentCache<K, V> implements LmdbCache<K, V> {

	private static final int WAYS = 4;
	private static final int WAY_MASK = WAYS - 1;
	private static final int MAX_STRIPES = 64;
	private static final int MAX_CAPACITY = 1 << 30;
	private static final VarHandle ELEMENT = MethodHandles.arrayElementVarHandle(Entry[].class);

	private final int slotCount;
	private final int setMask;
	private final int setShift;
	private volatile Table<K, V> table;

	public BoundedConcurrentCache(final int capacity) {
		if (capacity < 0 || capacity > MAX_CAPACITY) {
			throw new IllegalArgumentException("Capacity must be between 0 and " + MAX_CAPACITY);
		}
		// Rounds up to a power of two of at least WAYS. For capacity 10, 9 has 28 leading zeros,
		// so 1 << 4 gives 16 slots, 4 sets, setMask 3 and setShift 2. A capacity of zero stays
		// zero, and get and put then return null at once.
		this.slotCount = capacity == 0 ? 0 : 1 << (Integer.SIZE - Integer.numberOfLeadingZeros(
				Math.max(WAYS, capacity) - 1));
		final int sets = slotCount / WAYS;
		this.setMask = sets == 0 ? 0 : sets - 1;
		this.setShift = sets == 0 ? 0 : Integer.numberOfTrailingZeros(sets);
		this.table = new Table<>(slotCount);
	}

	@Override
	public V get(final Object key) {
		Objects.requireNonNull(key);
		final Table<K, V> current = table;
		if (slotCount == 0) {
			return null;
		}

		final int hash = spread(key.hashCode());
		final int base = (hash & setMask) * WAYS;
		// Bits above the set index pick the way where probing starts, so keys sharing a set tend
		// to begin at different slots.
		final int preferred = (hash >>> setShift) & WAY_MASK;
		for (int i = 0; i < WAYS; i++) {
			final Entry<K, V> entry = entryAt(current.entries, base + ((preferred + i) & WAY_MASK));
			// The stored hash is compared first so equals runs only on likely matches.
			if (entry != null && entry.hash == hash && (key == entry.key || key.equals(entry.key))) {
				return entry.value;
			}
		}
		return null;
	}

	@Override
	public void admit(final K key, final V value) {
		put(key, value);
	}

	public V put(final K key, final V value) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);
		final Table<K, V> current = table;
		if (slotCount == 0) {
			return null;
		}

		final int hash = spread(key.hashCode());
		final int set = hash & setMask;
		// The lock count is a power of two no larger than the set count, so several sets may share
		// a stripe, but a given set always maps to the same lock.
		final ReentrantLock lock = current.locks[set & (current.locks.length - 1)];
		lock.lock();
		try {
			final int base = set * WAYS;
			final int preferred = (hash >>> setShift) & WAY_MASK;
			int empty = -1;
			for (int i = 0; i < WAYS; i++) {
				final int slot = base + ((preferred + i) & WAY_MASK);
				// A plain read is enough here because every write to this set happens under the
				// lock held now.
				final Entry<K, V> entry = current.entries[slot];
				if (entry == null) {
					if (empty < 0) {
						empty = slot;
					}
					continue;
				}
				if (entry.hash == hash && (key == entry.key || key.equals(entry.key))) {
					final V previous = entry.value;
					// If the same value instance is already stored, the write is skipped.
					// Otherwise a new Entry replaces the old one whole, so a reader sees the key
					// and value together.
					if (previous != value) {
						ELEMENT.setVolatile(current.entries, slot, new Entry<>(entry.key, value, hash));
					}
					return previous;
				}
			}

			if (empty >= 0) {
				ELEMENT.setVolatile(current.entries, empty, new Entry<>(key, value, hash));
			} else {
				// The cursor counts from the set's first slot, not from the preferred way. For
				// example, cursor 3 evicts the fourth slot and wraps to 0.
				final int victim = current.nextVictim[set] & WAY_MASK;
				ELEMENT.setVolatile(current.entries, base + victim, new Entry<>(key, value, hash));
				current.nextVictim[set] = (byte) ((victim + 1) & WAY_MASK);
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void clear() {
		if (slotCount != 0) {
			// Callers that already loaded the old table keep working on it until their next call
			// reads the field again.
			table = new Table<>(slotCount);
		}
	}

	/**
	 * Approximate (lock-free) occupancy; test and diagnostic use only.
	 */
	int sizeForTesting() {
		final Table<K, V> current = table;
		int size = 0;
		for (int i = 0; i < current.entries.length; i++) {
			if (entryAt(current.entries, i) != null) {
				size++;
			}
		}
		return size;
	}

	@SuppressWarnings("unchecked")
	private static <K, V> Entry<K, V> entryAt(final Entry<K, V>[] entries, final int slot) {
		return (Entry<K, V>) ELEMENT.getVolatile(entries, slot);
	}

	private static int spread(final int hash) {
		// Folds the high bits into the low ones, since the set index uses only the low bits.
		return hash ^ (hash >>> 16);
	}

	private static final class Table<K, V> {
		final Entry<K, V>[] entries;
		final byte[] nextVictim;
		final ReentrantLock[] locks;

		Table(final int slots) {
			@SuppressWarnings("unchecked")
			final Entry<K, V>[] slotArray = new Entry[slots];
			this.entries = slotArray;
			final int sets = slots / WAYS;
			this.nextVictim = new byte[sets];
			this.locks = new ReentrantLock[Math.min(MAX_STRIPES, sets)];
			for (int i = 0; i < locks.length; i++) {
				locks[i] = new ReentrantLock();
			}
		}
	}

	private record Entry<K, V>(K key, V value, int hash) {
	}
}
