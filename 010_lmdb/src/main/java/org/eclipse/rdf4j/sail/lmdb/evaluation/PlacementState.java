package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * One atomic view of exclusive-range placement state. The depth is meaningful only
 * with the generation from which it was read.
 */
@Experimental
record PlacementState(long generation, int activeDepth) {
}
