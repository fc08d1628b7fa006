/*
 * Holds one immutable published adjacency state: an epoch, an optional base index, optional
 * overlays, pending commit tables, revision bounds, a serving state and plane statistics. The full
 * constructor replaces null or empty pending input with a shared empty array and rejects tables
 * that are not in strictly ascending revision order. The short constructor takes its minimum
 * snapshot revision and statistics from the base, or uses -1 and empty statistics without one.
 */
package org.eclipse.rdf4j.sail.lmdb;

/**
 * One published adjacency state. {@code base} may be {@code null}; pending tables must be in ascending revision
 * order.
 */
final class LmdbAdjacencyPublishedState {

	enum AdjacencyServingState {
		UNAVAILABLE,
		ROW_EXACT,
		CLOSED
	}

	/**
	 * One shared empty array, so states without pending tables allocate nothing.
	 */
	private static final LmdbDirectAdjacencyCommitDelta.PendingTable[] NO_PENDING = new LmdbDirectAdjacencyCommitDelta.PendingTable[0];

	private final long epoch;
	private final LmdbInMemoryAdjacencyIndex base;
	private final LmdbAdjacencyOverlaySet overlays;
	private final LmdbDirectAdjacencyCommitDelta.PendingTable[] pending;
	private final long appliedRevision;
	private final long gapFromRevision;
	private final AdjacencyServingState servingState;
	private final LmdbAdjacencyPlaneStatistics planeStatistics;
	private final long minSnapshotRevision;

	LmdbAdjacencyPublishedState(long epoch, LmdbInMemoryAdjacencyIndex base, long appliedRevision,
			long gapFromRevision, AdjacencyServingState servingState) {
		this(epoch, base, null, NO_PENDING, appliedRevision, gapFromRevision, servingState,
				base == null ? -1L : base.baseRevision(),
				base == null ? LmdbAdjacencyPlaneStatistics.empty() : base.planeStatistics());
	}

	LmdbAdjacencyPublishedState(long epoch, LmdbInMemoryAdjacencyIndex base,
			LmdbAdjacencyOverlaySet overlays, LmdbDirectAdjacencyCommitDelta.PendingTable[] pending,
			long appliedRevision, long gapFromRevision, AdjacencyServingState servingState,
			long minSnapshotRevision, LmdbAdjacencyPlaneStatistics planeStatistics) {
		this.epoch = epoch;
		this.base = base;
		this.overlays = overlays;
		// Normalised so that pending() and horizonRevision() never see null.
		this.pending = pending == null || pending.length == 0 ? NO_PENDING : pending;
		this.appliedRevision = appliedRevision;
		this.gapFromRevision = gapFromRevision;
		this.servingState = servingState;
		this.minSnapshotRevision = minSnapshotRevision;
		this.planeStatistics = planeStatistics;
		// Strictly ascending, so duplicate revisions are rejected as well.
		for (int index = 1; index < this.pending.length; index++) {
			if (this.pending[index - 1].revision() >= this.pending[index].revision()) {
				throw new IllegalStateException("pending tables must be revision ascending");
			}
		}
	}

	long minSnapshotRevision() {
		return minSnapshotRevision;
	}

	long epoch() {
		return epoch;
	}

	LmdbInMemoryAdjacencyIndex base() {
		return base;
	}

	LmdbAdjacencyOverlaySet overlays() {
		return overlays;
	}

	LmdbDirectAdjacencyCommitDelta.PendingTable[] pending() {
		// Returns the held array itself, not a copy.
		return pending;
	}

	long baseRevision() {
		return base == null ? -1L : base.baseRevision();
	}

	long appliedRevision() {
		return appliedRevision;
	}

	long horizonRevision() {
		// Because pending is ascending, its last entry is the newest. With applied 7 and pending 8
		// and 10 the horizon is 10; with applied 12 it stays 12.
		return pending.length == 0
				? appliedRevision
				: Math.max(appliedRevision, pending[pending.length - 1].revision());
	}

	long gapFromRevision() {
		return gapFromRevision;
	}

	AdjacencyServingState servingState() {
		return servingState;
	}

	LmdbAdjacencyPlaneStatistics planeStatistics() {
		return planeStatistics;
	}

	LmdbAdjacencyContextCatalog contextCatalog() {
		// Overlays take precedence over the base catalog when both exist.
		if (overlays != null) {
			return overlays.contextCatalog();
		}
		return base == null ? null : base.contextCatalog();
	}
}
