package org.eclipse.rdf4j.sail.lmdb.evaluation;

/**
 * Stable portion of the regime key: maintenance phase, adjacency epoch, kernel readiness and data
 * generation.
 */
record LmdbNativeRegimeKey(LmdbNativeRegimeKey.Phase phase, long adjacencyEpoch, boolean kernelReady,
		long dataGeneration) {
	enum Phase {
		BUILDING, TRANSITIONAL_COLD, WARM_STABLE
	}

	static final LmdbNativeRegimeKey STEADY = new LmdbNativeRegimeKey(
			Phase.WARM_STABLE, 0L, true, 0L);

	@Override
	public String toString() {
		// The scheduler snapshot sorts on this string. STEADY renders as WARM_STABLE:0:K:0.
		return phase + ":" + adjacencyEpoch + ":" + (kernelReady ? "K" : "k") + ":"
				+ dataGeneration;
	}
}
