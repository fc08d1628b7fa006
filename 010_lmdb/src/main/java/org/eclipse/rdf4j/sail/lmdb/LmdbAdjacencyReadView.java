package org.eclipse.rdf4j.sail.lmdb;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A row-adjacency access result: either an exact view over a published state or a fallback carrying its reason.
 *
 * <p>
 * The view is reference counted; the final release closes the acquisition, if any, and runs the release hook.
 */
final class LmdbAdjacencyReadView implements AutoCloseable {
	/**
	 * Ids start at 1. A requested id of zero or less asks the constructor for a fresh one.
	 */
	private static final AtomicLong NEXT_LIFETIME_ID = new AtomicLong();

	private final long lifetimeId;
	private final long snapshotRevision;
	private final AdjacencyAcquisition<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> acquisition;
	private final LmdbAdjacencyPublishedState state;
	private final LmdbAdjacencyMetrics.FallbackReason fallbackReason;
	private final Runnable onFullyReleased;
	/**
	 * Starts at one for the creator. close() releases that lease.
	 */
	private final AtomicLong leases = new AtomicLong(1L);

	private LmdbAdjacencyReadView(long snapshotRevision,
			AdjacencyAcquisition<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> acquisition,
			LmdbAdjacencyPublishedState state, LmdbAdjacencyMetrics.FallbackReason fallbackReason,
			Runnable onFullyReleased, long lifetimeId) {
		this.lifetimeId = lifetimeId > 0L ? lifetimeId : nextLifetimeId();
		this.snapshotRevision = snapshotRevision;
		this.acquisition = acquisition;
		this.state = state;
		this.fallbackReason = fallbackReason;
		this.onFullyReleased = onFullyReleased;
	}

	/**
	 * Creates an exact view that owns the given acquisition and closes it on the final release.
	 */
	static LmdbAdjacencyReadView exact(long snapshotRevision,
			AdjacencyAcquisition<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> acquisition,
			LmdbAdjacencyPublishedState state, Runnable onFullyReleased, long lifetimeId) {
		return new LmdbAdjacencyReadView(snapshotRevision, acquisition, state, null, onFullyReleased, lifetimeId);
	}

	/**
	 * Creates an exact view without an acquisition; the final release only runs the release hook.
	 */
	static LmdbAdjacencyReadView exact(long snapshotRevision, LmdbAdjacencyPublishedState state,
			Runnable onFullyReleased) {
		return new LmdbAdjacencyReadView(snapshotRevision, null, state, null, onFullyReleased, 0L);
	}

	/**
	 * A fallback has no state or hook, so isExact() is false.
	 */
	static LmdbAdjacencyReadView fallback(long snapshotRevision, LmdbAdjacencyMetrics.FallbackReason reason) {
		return fallback(snapshotRevision, reason, 0L);
	}

	static LmdbAdjacencyReadView fallback(long snapshotRevision, LmdbAdjacencyMetrics.FallbackReason reason,
			long lifetimeId) {
		return new LmdbAdjacencyReadView(snapshotRevision, null, null, reason, null, lifetimeId);
	}

	long lifetimeId() {
		return lifetimeId;
	}

	long snapshotRevision() {
		return snapshotRevision;
	}

	boolean isExact() {
		return state != null;
	}

	LmdbAdjacencyMetrics.FallbackReason fallbackReason() {
		return fallbackReason;
	}

	LmdbAdjacencyPublishedState state() {
		return state;
	}

	LmdbInMemoryAdjacencyIndex base() {
		return state == null ? null : state.base();
	}

	/** Whether this view is row-exact and its published state covers the snapshot revision. */
	boolean servesSnapshot() {
		// The gap bound is exclusive. With min 10, horizon 15 and gap 14, only snapshots 10 to 13
		// are served.
		return state != null
				&& state.servingState() == LmdbAdjacencyPublishedState.AdjacencyServingState.ROW_EXACT
				&& state.base() != null
				&& snapshotRevision >= state.minSnapshotRevision()
				&& snapshotRevision <= state.horizonRevision()
				&& state.gapFromRevision() > snapshotRevision;
	}

	/** Increments the number of close calls required before fully released state is retired. */
	void retainLease() {
		long current = leases.get();
		for (;;) {
			// Once the count reaches zero the view is retired and cannot be revived.
			if (current <= 0L) {
				throw new IllegalStateException("read view lease retained after close");
			}
			if (current == Long.MAX_VALUE) {
				throw new IllegalStateException("read view lease count overflow");
			}
			if (leases.compareAndSet(current, current + 1L)) {
				return;
			}
			current = leases.get();
		}
	}

	/** Releases one retained lease; the final release closes the acquisition and runs its completion hook once. */
	void releaseLease() {
		long current = leases.get();
		for (;;) {
			if (current <= 0L) {
				throw new IllegalStateException("read view lease released more times than retained");
			}
			long next = current - 1L;
			// Only the thread whose swap reaches zero runs the cleanup. The acquisition is closed
			// and the hook runs exactly once, with the acquisition closed first.
			if (leases.compareAndSet(current, next)) {
				if (next == 0L) {
					if (acquisition != null) {
						acquisition.close();
					}
					if (onFullyReleased != null) {
						onFullyReleased.run();
					}
				}
				return;
			}
			current = leases.get();
		}
	}

	private static long nextLifetimeId() {
		long id = NEXT_LIFETIME_ID.incrementAndGet();
		// Skips zero after wraparound because zero requests a fresh id.
		if (id == 0L) {
			id = NEXT_LIFETIME_ID.incrementAndGet();
		}
		return id;
	}

	@Override
	public void close() {
		// A view retained n times needs n + 1 closes.
		releaseLease();
	}
}
