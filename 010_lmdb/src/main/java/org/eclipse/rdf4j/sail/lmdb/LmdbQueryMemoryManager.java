package org.eclipse.rdf4j.sail.lmdb;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Process-wide accounting for resources reserved by LMDB query execution.
 *
 * <p>
 * The global limit accounts for query-owned reservations only. A reclaimable reservation of <b>any</b> query may be
 * reclaimed if an admission needs to recover global budget, even when the current query is under its own per-query
 * limit. When the per-query limit is exceeded, only reservations of the requesting query are reclaimed.
 */
@Experimental
public final class LmdbQueryMemoryManager {
	/**
	 * Process-scoped cap applied to query-owned reservations.
	 */
	public static final String GLOBAL_MAX_BYTES_PROPERTY = "rdf4j.lmdb.queryMemory.maxBytes";

	/**
	 * Per-query cap applied before any reservation is admitted.
	 */
	public static final String PER_QUERY_MAX_BYTES_PROPERTY = "rdf4j.lmdb.queryMemory.perQueryMaxBytes";

	/**
	 * Floor for the default global cap, so small heaps still get at least this much query budget.
	 */
	private static final long ONE_GIBIBYTE = 1024L * 1024L * 1024L;

	/**
	 * Reservation owners implement the appropriate reclamation behavior. Spilling is tried first; if it does not
	 * succeed the owner is asked to shed.
	 */
	@Experimental
	public interface Reclaimable {
		/**
		 * Try to move this reservation's state out of memory. Return {@code true} if the spill succeeded, after which
		 * the reservation is released; {@code false} lets the manager try {@link #shed()} instead.
		 *
		 * @return whether the owner completed a spill
		 */
		default boolean spill() {
			return false;
		}

		/**
		 * Cancel this reservation's owner. Returning {@code true} releases the reservation. If both this method and
		 * {@link #spill()} return {@code false}, the reservation can no longer be selected as a reclamation victim.
		 *
		 * @return whether the owner was shed
		 */
		default boolean shed() {
			return false;
		}
	}

	/**
	 * Handle held by a single query.
	 */
	@Experimental
	public final class QueryLedger implements AutoCloseable {
		/**
		 * Insertion-ordered so close() releases reservations in the order they were made.
		 */
		private final Set<Reservation> reservations = new LinkedHashSet<>();
		private long usedBytes;
		private boolean closed;

		/**
		 * Reserve {@code bytes} for this query, immediately reclaiming older reservations when necessary.
		 */
		public Reservation reserve(final long bytes, final Reclaimable reclaimable) {
			if (bytes < 0) {
				throw new IllegalArgumentException("Reservation size must not be negative");
			}
			synchronized (LmdbQueryMemoryManager.this) {
				// A closed ledger or an unsatisfiable request returns null rather than throwing,
				// so callers must check the result.
				if (closed || !makeRoom(this, bytes, null)) {
					return null;
				}
				final Reservation reservation = new Reservation(this, bytes, reclaimable);
				reservations.add(reservation);
				account(this, bytes);
				touch(reservation);
				return reservation;
			}
		}

		public long usedBytes() {
			synchronized (LmdbQueryMemoryManager.this) {
				return usedBytes;
			}
		}

		public long maxBytes() {
			return perQueryMaxBytes;
		}

		@Override
		public void close() {
			synchronized (LmdbQueryMemoryManager.this) {
				if (closed) {
					return;
				}
				closed = true;
				// Iterate over a copy, because releaseAll() removes each reservation from this
				// set.
				for (final Reservation reservation : reservations.toArray(Reservation[]::new)) {
					reservation.releaseAll();
				}
			}
		}
	}

	/**
	 * Handle held by a single consumer.
	 */
	@Experimental
	public final class Reservation implements AutoCloseable {
		private final QueryLedger owner;
		private Reclaimable reclaimable;
		private long bytes;
		private boolean closed;

		private Reservation(final QueryLedger owner, final long bytes, final Reclaimable reclaimable) {
			this.owner = owner;
			this.bytes = bytes;
			this.reclaimable = reclaimable;
		}

		public boolean tryGrow(final long additionalBytes) {
			if (additionalBytes < 0) {
				throw new IllegalArgumentException("Growth size must not be negative");
			}
			synchronized (LmdbQueryMemoryManager.this) {
				// The growing reservation is excluded so it is never chosen to spill or shed
				// itself to make room for its own growth.
				if (closed || owner.closed || !makeRoom(owner, additionalBytes, this)) {
					return false;
				}
				bytes += additionalBytes;
				account(owner, additionalBytes);
				touch(this);
				return true;
			}
		}

		public void release(final long releasedBytes) {
			if (releasedBytes < 0) {
				throw new IllegalArgumentException("Released size must not be negative");
			}
			synchronized (LmdbQueryMemoryManager.this) {
				// Checked under the monitor because a concurrent reclaim may have shrunk or closed
				// this reservation.
				if (releasedBytes > bytes) {
					throw new IllegalArgumentException("Cannot release more bytes than reserved");
				}
				releaseBytes(releasedBytes);
			}
		}

		public long bytes() {
			synchronized (LmdbQueryMemoryManager.this) {
				return bytes;
			}
		}

		@Override
		public void close() {
			synchronized (LmdbQueryMemoryManager.this) {
				releaseAll();
			}
		}

		private boolean reclaim() {
			// Spill is always tried before shed. A reservation with no reclaimer never frees
			// memory for others.
			return reclaimable != null && (reclaimable.spill() || reclaimable.shed());
		}

		private void disableReclamation() {
			reclaimable = null;
			reclaimableLru.remove(this);
		}

		private void releaseAll() {
			releaseBytes(bytes);
		}

		private void releaseBytes(final long releasedBytes) {
			// Makes repeated close() and release(0) on a non-empty reservation no-ops. A zero
			// release does not refresh LRU position.
			if (closed || (releasedBytes == 0 && bytes != 0)) {
				return;
			}
			bytes -= releasedBytes;
			owner.usedBytes -= releasedBytes;
			usedBytes -= releasedBytes;
			// Reaching zero closes the reservation for good, so later tryGrow() calls return
			// false.
			if (bytes == 0) {
				closed = true;
				reclaimable = null;
				reclaimableLru.remove(this);
				owner.reservations.remove(this);
			} else {
				// A partial release counts as use and moves the reservation to the most recently
				// used end.
				touch(this);
			}
		}
	}

	/**
	 * Holder class, so the system properties are read only on the first process() call.
	 */
	private static final class ProcessHolder {
		/**
		 * For example, a 4 GiB max heap gives a 2 GiB global cap and a 512 MiB per-query cap; a 1
		 * GiB heap still gets the 1 GiB floor.
		 */
		private static final long DEFAULT_GLOBAL_BYTES = Math.max(ONE_GIBIBYTE, Runtime.getRuntime().maxMemory() / 2);
		private static final long GLOBAL_BYTES = positiveProperty(GLOBAL_MAX_BYTES_PROPERTY, DEFAULT_GLOBAL_BYTES);
		private static final long PER_QUERY_BYTES = positiveProperty(PER_QUERY_MAX_BYTES_PROPERTY,
				Math.max(1L, GLOBAL_BYTES / 4L));
		private static final LmdbQueryMemoryManager INSTANCE = new LmdbQueryMemoryManager(GLOBAL_BYTES,
				PER_QUERY_BYTES);
	}

	private final long maxBytes;
	private final long perQueryMaxBytes;
	// Reclaimable reservations in least-recently-used order; only mutated under the manager monitor.
	private final Set<Reservation> reclaimableLru = new LinkedHashSet<>();
	private long usedBytes;
	private long peakUsedBytes;

	LmdbQueryMemoryManager(final long maxBytes, final long perQueryMaxBytes) {
		if (maxBytes <= 0) {
			throw new IllegalArgumentException("Global query-memory limit must be positive");
		}
		if (perQueryMaxBytes <= 0) {
			throw new IllegalArgumentException("Per-query memory limit must be positive");
		}
		this.maxBytes = maxBytes;
		// The per-query cap is clamped to the global cap, so one query can never be allowed more
		// than the process total.
		this.perQueryMaxBytes = Math.min(maxBytes, perQueryMaxBytes);
	}

	public static LmdbQueryMemoryManager process() {
		return ProcessHolder.INSTANCE;
	}

	public static LmdbQueryMemoryManager createForTesting(final long maxBytes, final long perQueryMaxBytes) {
		return new LmdbQueryMemoryManager(maxBytes, perQueryMaxBytes);
	}

	public QueryLedger openQuery() {
		return new QueryLedger();
	}

	public long maxBytes() {
		return maxBytes;
	}

	public long perQueryMaxBytes() {
		return perQueryMaxBytes;
	}

	public synchronized long usedBytes() {
		return usedBytes;
	}

	public synchronized long peakUsedBytes() {
		return peakUsedBytes;
	}

	private boolean makeRoom(final QueryLedger query, final long additionalBytes, final Reservation excluded) {
		// A request larger than either cap can never fit, so fail before reclaiming anything.
		if (additionalBytes > perQueryMaxBytes || additionalBytes > maxBytes) {
			return false;
		}
		// Terminates because every pass removes the candidate from the LRU set, either by
		// releasing it or by disabling its reclamation.
		while (!fits(query, additionalBytes)) {
			// When the per-query limit is the one being exceeded, victims come only from this
			// query, even if the global limit is also short.
			final boolean queryLimitExceeded = additionalBytes > perQueryMaxBytes - query.usedBytes;
			final Reservation candidate = oldestReclaimable(queryLimitExceeded ? query : null, excluded);
			if (candidate == null) {
				return false;
			}
			if (candidate.reclaim()) {
				candidate.releaseAll();
			} else {
				candidate.disableReclamation();
			}
		}
		return true;
	}

	private boolean fits(final QueryLedger query, final long additionalBytes) {
		// Written as subtraction so large requests cannot overflow; both differences stay
		// non-negative while usage is within the caps.
		return additionalBytes <= maxBytes - usedBytes
				&& additionalBytes <= perQueryMaxBytes - query.usedBytes;
	}

	private Reservation oldestReclaimable(final QueryLedger requiredOwner, final Reservation excluded) {
		for (final Reservation candidate : reclaimableLru) {
			if (candidate != excluded && (requiredOwner == null || candidate.owner == requiredOwner)) {
				return candidate;
			}
		}
		return null;
	}

	private void account(final QueryLedger query, final long bytes) {
		usedBytes += bytes;
		query.usedBytes += bytes;
		peakUsedBytes = Math.max(peakUsedBytes, usedBytes);
	}

	private void touch(final Reservation reservation) {
		reclaimableLru.remove(reservation);
		// Only reservations with a reclaimer and a positive size are reclamation candidates.
		if (reservation.reclaimable != null && reservation.bytes > 0) {
			reclaimableLru.add(reservation);
		}
	}

	private static long positiveProperty(final String property, final long defaultValue) {
		final Long configured = Long.getLong(property);
		// Unset, unparsable, zero or negative values fall back to the default.
		return configured != null && configured > 0 ? configured : defaultValue;
	}
}
