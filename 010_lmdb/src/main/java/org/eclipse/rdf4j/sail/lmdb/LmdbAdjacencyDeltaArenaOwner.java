/*
 * Keeps two counters under the object's monitor: `references`, which keeps the arena and charge
 * alive, and `currentReferences`, which counts unmatched `activateCurrent` calls. The first
 * activation moves the charge to the DELTA kind, and the last deactivation moves it back to
 * RETAINED_SNAPSHOT. `close` refuses to drop the final reference while any activation is still
 * open.
 */
package org.eclipse.rdf4j.sail.lmdb;

/**
 * Reference-counted owner of a delta arena and its memory charge. Releasing the final reference closes both.
 */
final class LmdbAdjacencyDeltaArenaOwner implements AutoCloseable {

	private final LmdbAdjacencyArena arena;
	private final LmdbAdjacencyMemoryAccount.Charge charge;
	/**
	 * The creator holds the first reference, so a new owner needs one `close` and no `retain`.
	 */
	private long references = 1;
	private long currentReferences;

	LmdbAdjacencyDeltaArenaOwner(LmdbAdjacencyArena arena, LmdbAdjacencyMemoryAccount.Charge charge) {
		this.arena = arena;
		this.charge = charge;
	}

	LmdbAdjacencyArena arena() {
		return arena;
	}

	long bytes() {
		return charge.bytes();
	}

	synchronized void retain() {
		if (references <= 0 || references == Long.MAX_VALUE) {
			throw new IllegalStateException("delta arena owner cannot be retained");
		}
		references++;
	}

	synchronized void activateCurrent() {
		if (references <= 0 || currentReferences == Long.MAX_VALUE) {
			throw new IllegalStateException("released delta arena owner cannot become current");
		}
		if (currentReferences++ == 0) {
			charge.reclassify(LmdbAdjacencyMemoryAccount.MemoryKind.DELTA);
		}
	}

	synchronized void deactivateCurrent() {
		if (currentReferences <= 0) {
			throw new IllegalStateException("delta arena owner is not current");
		}
		// Reclassification happens only on the transition from one activation to none, and only
		// while a reference is still held.
		if (--currentReferences == 0 && references > 0) {
			charge.reclassify(LmdbAdjacencyMemoryAccount.MemoryKind.RETAINED_SNAPSHOT);
		}
	}

	void reclassify(LmdbAdjacencyMemoryAccount.MemoryKind kind) {
		charge.reclassify(kind);
	}

	@Override
	public synchronized void close() {
		if (references <= 0) {
			throw new IllegalStateException("delta arena owner released more times than retained");
		}
		// Dropping the last reference now would close the arena while it is still counted as
		// current, so this is refused before anything is decremented.
		if (references == 1 && currentReferences != 0) {
			throw new IllegalStateException("current delta arena owner reached its final reference");
		}
		if (--references == 0) {
			arena.close();
			charge.close();
		}
	}
}
