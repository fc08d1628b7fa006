/*
 * Maps the enable and incoming flags to three fixed plane masks, where bit p stores plane p.
 * DISABLED stores none, OUTGOING planes 0 and 2 (0x5), and ALL_PLANES all four (0xF).
 */
package org.eclipse.rdf4j.sail.lmdb;

/**
 * Resolved node-first predicate lookup contract: which of the four adjacency planes the projection stores.
 */
enum LmdbNodePredicateOptions {
	DISABLED(0),
	OUTGOING(planeBit(0) | planeBit(2)),
	ALL_PLANES(planeBit(0) | planeBit(2) | planeBit(1) | planeBit(3));

	private final int planeMask;

	LmdbNodePredicateOptions(int planeMask) {
		this.planeMask = planeMask;
	}

	private static int planeBit(int plane) {
		return 1 << plane;
	}

	static LmdbNodePredicateOptions of(boolean enabled, boolean includeIncoming) {
		if (!enabled) {
			return DISABLED;
		}
		return includeIncoming ? ALL_PLANES : OUTGOING;
	}

	int planeMask() {
		return planeMask;
	}

	boolean enabled() {
		return planeMask != 0;
	}

	boolean incoming() {
		return this == ALL_PLANES;
	}

	/**
	 * Planes outside 0–3 are rejected before the bit test, since a shift by such a value would not
	 * give a meaningful bit.
	 */
	static boolean maskSupportsPlane(int planeMask, int plane) {
		return plane >= 0 && plane < 4 && (planeMask & planeBit(plane)) != 0;
	}
}
