/*
 * Numbers the four adjacency planes as the combinations of direction (outgoing or incoming) and
 * origin (explicit or inferred). The checked predicates reject any plane outside 0 to PLANE_COUNT
 * - 1.
 */
package org.eclipse.rdf4j.sail.lmdb;

final class LmdbAdjacencyPlane {

	static final int PLANE_OUTGOING_EXPLICIT = 0;
	static final int PLANE_INCOMING_EXPLICIT = 1;
	static final int PLANE_OUTGOING_INFERRED = 2;
	static final int PLANE_INCOMING_INFERRED = 3;
	static final int PLANE_COUNT = 4;

	private LmdbAdjacencyPlane() {
	}

	static void requireValid(int plane) {
		if (plane < 0 || plane >= PLANE_COUNT) {
			throw new IllegalArgumentException("plane out of range: " + plane);
		}
	}

	static boolean isOutgoing(int plane) {
		requireValid(plane);
		return plane == PLANE_OUTGOING_EXPLICIT || plane == PLANE_OUTGOING_INFERRED;
	}

	static boolean isExplicit(int plane) {
		requireValid(plane);
		return plane == PLANE_OUTGOING_EXPLICIT || plane == PLANE_INCOMING_EXPLICIT;
	}

	/**
	 * Inverse of isOutgoing and isExplicit. Example: of(false, true) returns
	 * PLANE_INCOMING_EXPLICIT, which is 1.
	 */
	static int of(boolean outgoing, boolean explicit) {
		if (outgoing) {
			return explicit ? PLANE_OUTGOING_EXPLICIT : PLANE_OUTGOING_INFERRED;
		}
		return explicit ? PLANE_INCOMING_EXPLICIT : PLANE_INCOMING_INFERRED;
	}
}
