package org.eclipse.rdf4j.sail.lmdb;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Immutable publication state of one adjacency index family.
 *
 * <p>
 * {@code B} is the base representation and {@code O} the overlay-list representation. States are reference-counted.
 * The initial publication owns one reference; further references are taken with {@link #tryRetain()} and given back
 * with {@link #release()}. The final release closes the state permanently and calls its finalizer.
 */
final class AdjacencyState<B, O> {

	/** Sign bit marking that the final state reference has been released and retention is permanently closed. */
	private static final long CLOSE_BIT = 0x8000000000000000L;

	enum Status {

		/**
		 * {@link #base()} is valid.
		 */
		SERVING,

		/**
		 * The base cannot be used; callers must use their fallback.
		 */
		UNAVAILABLE,

		/**
		 * Permanently closed.
		 */
		CLOSED
	}

	enum Phase {
		/**
		 * No state has been published.
		 */
		EMPTY,

		/**
		 * Building has started but no serving base has been published yet.
		 */
		BUILDING,

		/**
		 * A base is serving.
		 */
		ACTIVE,

		/**
		 * A base is serving while compaction runs.
		 */
		CONSOLIDATING,

		/**
		 * A revision gap makes the index unavailable.
		 */
		DEGRADED_GAP,

		/**
		 * A memory bound refused the index.
		 */
		MEMORY_REFUSED,

		/**
		 * Building or applying failed.
		 */
		FAILED,

		/**
		 * Building was deferred.
		 */
		DEFERRED,

		/**
		 * Permanently closed.
		 */
		CLOSED
	}

	private final long epoch;
	private final B base;
	private final O overlays;

	/**
	 * Largest revision fully applied to this state.
	 */
	private final long appliedRevision;

	/**
	 * Smallest revision that may be missing from this state, or {@link Long#MAX_VALUE} when there is no gap.
	 */
	private final long gapFromRevision;

	/**
	 * Lower bound for snapshots served through this state.
	 */
	private final long minSnapshotRevision;
	private final Status status;
	private final Phase phase;
	private final String reason;
	private final Consumer<AdjacencyState<B, O>> onFullyReleased;

	/** Reference count; the close bit is the sign bit. */
	private final AtomicLong references = new AtomicLong(1);

	AdjacencyState(final long epoch, final B base, final O overlays, final long appliedRevision,
			final long gapFromRevision, final long minSnapshotRevision, final Status status, final Phase phase,
			final String reason, final Consumer<AdjacencyState<B, O>> onFullyReleased) {
		// Only a SERVING state must carry a base; other statuses may have a null base.
		if (status == Status.SERVING && base == null) {
			throw new IllegalArgumentException("a serving state needs a base");
		}
		this.epoch = epoch;
		this.base = base;
		this.overlays = overlays;
		this.appliedRevision = appliedRevision;
		this.gapFromRevision = gapFromRevision;
		this.minSnapshotRevision = minSnapshotRevision;
		this.status = status;
		this.phase = phase;
		this.reason = reason;
		this.onFullyReleased = onFullyReleased;
	}

	/** Identity of this state lineage. */
	long epoch() {
		return epoch;
	}

	/** The immutable base, or null when none is published. */
	B base() {
		return base;
	}

	/** The immutable overlay-list snapshot. */
	O overlays() {
		return overlays;
	}

	/**
	 * Largest revision this state fully covers.
	 */
	long appliedRevision() {
		return appliedRevision;
	}

	/**
	 * Smallest revision that may be missing, or {@link Long#MAX_VALUE} when the state is contiguous.
	 */
	long gapFromRevision() {
		return gapFromRevision;
	}

	/**
	 * Oldest snapshot revision served by this state.
	 */
	long minSnapshotRevision() {
		return minSnapshotRevision;
	}

	Status status() {
		return status;
	}

	Phase phase() {
		return phase;
	}

	String reason() {
		return reason;
	}

	/**
	 * Attempts to take an additional state reference without resurrecting a fully released state.
	 */
	boolean tryRetain() {
		for (;;) {
			final long current = references.get();
			// A set close bit or a zero count means no live owner is left, so retaining must fail
			// instead of reviving the state.
			if ((current & CLOSE_BIT) != 0 || current == 0) {
				return false;
			}
			// Retry when a concurrent retain or release changed the count between the read and the
			// CAS.
			if (references.compareAndSet(current, current + 1)) {
				return true;
			}
		}
	}

	/**
	 * Releases one state reference. The final release closes the state permanently and calls its finalizer.
	 */
	void release() {
		for (;;) {
			final long current = references.get();
			// After close the masked count is 0, so an extra release throws instead of
			// underflowing.
			final long count = current & ~CLOSE_BIT;
			if (count <= 0) {
				throw new IllegalStateException("released more references than were retained: " + this);
			}
			// The last release stores the close bit alone, so 1 becomes closed and 3 becomes 2.
			// After that every tryRetain fails.
			final long next = count == 1 ? CLOSE_BIT : current - 1;
			if (references.compareAndSet(current, next)) {
				// Only the thread whose CAS took the final reference runs the finalizer, so it
				// runs at most once.
				if (count == 1 && onFullyReleased != null) {
					onFullyReleased.accept(this);
				}
				return;
			}
		}
	}

	/**
	 * Number of active references, or zero after close.
	 */
	long referenceCount() {
		final long current = references.get();
		// Reports 0 after close rather than the negative raw value.
		return (current & CLOSE_BIT) != 0 ? 0 : current;
	}

	@Override
	public String toString() {
		return "AdjacencyState[epoch=" + epoch + ", status=" + status + ", phase=" + phase + ", applied="
				+ appliedRevision + ", gapFrom=" + (gapFromRevision == Long.MAX_VALUE ? "none" : gapFromRevision)
				+ ", minSnapshot=" + minSnapshotRevision + ", base=" + (base != null) + ", refs=" + referenceCount()
				+ (reason == null ? "" : ", reason=" + reason) + "]";
	}
}
