package org.eclipse.rdf4j.sail.lmdb.config;

import org.eclipse.rdf4j.sail.lmdb.AdaptiveSlotCache;
import org.eclipse.rdf4j.sail.lmdb.BoundedConcurrentCache;
import org.eclipse.rdf4j.sail.lmdb.CompactSlotCache;
import org.eclipse.rdf4j.sail.lmdb.ConcurrentCache;
import org.eclipse.rdf4j.sail.lmdb.LmdbCache;
import org.eclipse.rdf4j.sail.lmdb.LossyConcurrentCache;
import org.eclipse.rdf4j.sail.lmdb.MemoizingSlotCache;
import org.eclipse.rdf4j.sail.lmdb.SlotCasCache;
import org.eclipse.rdf4j.sail.lmdb.SlotCellCache;
import org.eclipse.rdf4j.sail.lmdb.SlotSnapshotCache;

/**
 * Selects the cache implementation used by a specific LMDB cache region. The capacity requirements differ between the
 * lossy/concurrent family and the slot-based family.
 */
public enum LmdbCacheImplementation {

	/** The lossy-hash cache. Accepts up to \(2^{30}\) entries. */
	LOSSY_CONCURRENT(0, 1073741824),
	/** The direct-mapped concurrent cache. Accepts up to \(2^{30}\) entries. */
	CONCURRENT(0, 1073741824),
	/** The concurrent cache with ageing and size bounds. Accepts up to \(2^{30}\) entries. */
	BOUNDED_CONCURRENT(0, 1073741824),

	/** The promotion-based fixed slot cache. Accepts up to \(2^{25}\) entries. */
	ADAPTIVE_SLOT(1, 33554432),
	/** The thread-local cache layered over the adaptive slot cache. Accepts up to \(2^{25}\) entries. */
	MEMOIZING_SLOT(1, 33554432),
	/** The multi-set-associative compact slot cache. Accepts up to \(2^{25}\) entries. */
	COMPACT_SLOT(1, 33554432),
	/** The copy-on-write slot cache. Accepts up to \(2^{25}\) entries. */
	SLOT_CAS(1, 33554432),
	/** The lock-free slot cache using generations for waitless writes. Accepts up to \(2^{25}\) entries. */
	SLOT_CELL(1, 33554432),
	/** The snapshot-based slot cache. Accepts up to \(2^{25}\) entries. */
	SLOT_SNAPSHOT(1, 33554432);

	/**
	 * Both bounds are inclusive. Slot-based constants use 1 as their minimum, so a capacity of 0
	 * is accepted only by the lossy/concurrent family.
	 */
	private final int minimumCapacity;
	private final int maximumCapacity;

	private LmdbCacheImplementation(int minimumCapacity, int maximumCapacity) {
		this.minimumCapacity = minimumCapacity;
		this.maximumCapacity = maximumCapacity;
	}

	public int getMinimumCapacity() {
		return minimumCapacity;
	}

	public int getMaximumCapacity() {
		return maximumCapacity;
	}

	/**
	 * Throws IllegalArgumentException outside the inclusive range. For example, SLOT_CAS accepts 1
	 * through 33554432 (2^25), while CONCURRENT accepts 0 through 1073741824 (2^30).
	 */
	public void validateCapacity(int capacity) {
		if (capacity < minimumCapacity || capacity > maximumCapacity) {
			throw new IllegalArgumentException(
					name() + " requires capacity between " + minimumCapacity + " and " + maximumCapacity
							+ ", found " + capacity);
		}
	}

	@SuppressWarnings("unchecked")
	public <K, V> LmdbCache<K, V> create(int capacity) {
		// Validated before construction, so no cache constructor receives an out-of-range
		// capacity.
		validateCapacity(capacity);
		// Slot caches are built with Object as the value type, so the result needs an unchecked
		// cast to the caller's V. The switch has no default, so a new constant without a case
		// fails to compile.
		return (LmdbCache<K, V>) switch (this) {
		case LOSSY_CONCURRENT -> new LossyConcurrentCache<>(capacity);
		case CONCURRENT -> new ConcurrentCache<>(capacity);
		case BOUNDED_CONCURRENT -> new BoundedConcurrentCache<>(capacity);
		case ADAPTIVE_SLOT -> new AdaptiveSlotCache<K, Object>(capacity);
		case MEMOIZING_SLOT -> new MemoizingSlotCache<K, Object>(capacity);
		case COMPACT_SLOT -> new CompactSlotCache<K, Object>(capacity);
		case SLOT_CAS -> new SlotCasCache<K, Object>(capacity);
		case SLOT_CELL -> new SlotCellCache<K, Object>(capacity);
		case SLOT_SNAPSHOT -> new SlotSnapshotCache<K, Object>(capacity);
		};
	}
}
