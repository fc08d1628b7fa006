/*
 * Shares one memory charge among several holders through a count that starts at one for the
 * creator. retain adds a holder by compare-and-set, failing once the count has reached zero or
 * would overflow. Each close removes one holder, and only the close that takes the count from one
 * to zero closes the charge; any close after that throws.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/** Reference-counted owner of a shared memory charge; the last close releases the charge. */
final class LmdbAdjacencySharedCharge implements AutoCloseable {
	private final LmdbAdjacencyMemoryAccount.Charge charge;
	private final AtomicLong references = new AtomicLong(1L);

	LmdbAdjacencySharedCharge(LmdbAdjacencyMemoryAccount.Charge charge) {
		this.charge = Objects.requireNonNull(charge, "charge");
	}

	long bytes() {
		return charge.bytes();
	}

	void retain() {
		long current;
		do {
			current = references.get();
			if (current <= 0L) {
				throw new IllegalStateException("shared memory charge already released");
			}
			if (current == Long.MAX_VALUE) {
				throw new IllegalStateException("shared memory charge reference count overflow");
			}
		} while (!references.compareAndSet(current, current + 1L));
	}

	@Override
	public void close() {
		long current;
		do {
			current = references.get();
			if (current <= 0L) {
				throw new IllegalStateException("shared memory charge released more times than retained");
			}
		} while (!references.compareAndSet(current, current - 1L));
		// current is the count before the decrement, so 1 means this call released the last
		// holder.
		if (current == 1L) {
			charge.close();
		}
	}
}
