/*
 * Holds one path step's constant predicate id, its static estimate, and the triple positions of
 * its two endpoints; nearPos and farPos swap those positions when the traversal runs backward from
 * the object.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Immutable endpoint orientation for one constant-predicate path step. */
@Experimental
final class PathStep {

	final long predicate;
	final int subjPos;
	final int objPos;
	final double staticEstimate;

	PathStep(final PatternPlan pattern, final int subjPos, final int objPos) {
		this.predicate = pattern.p.constant;
		this.subjPos = subjPos;
		this.objPos = objPos;
		this.staticEstimate = pattern.staticEstimate;
	}

	int nearPos(final boolean backward) {
		return backward ? objPos : subjPos;
	}

	int farPos(final boolean backward) {
		return backward ? subjPos : objPos;
	}
}
