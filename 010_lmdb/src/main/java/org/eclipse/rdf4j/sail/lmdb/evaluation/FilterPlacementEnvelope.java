/*
 * Holds one filter's candidate inline depths and takes the earliest and deepest legal depths from
 * the first and last array entries. The two-argument constructor plans at the deepest candidate
 * and counts every candidate as legal; e.g. {1, 3, 4} gives planned 4, count 3 and earliest 1. An
 * empty array throws ArrayIndexOutOfBoundsException.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Legal inline-filter depths for one filter.
 */
@Experimental
final class FilterPlacementEnvelope {

	static final int MAX_CANDIDATES = 8;

	final int filterId;
	final int plannedDepth;
	final int legalDepthCount;
	final int earliestLegalDepth;
	final int deepestLegalDepth;
	// Expected in ascending order: the first entry is the earliest depth, the last the deepest.
	final int[] candidateDepths;

	FilterPlacementEnvelope(int filterId, int[] candidateDepths) {
		this(filterId, candidateDepths[candidateDepths.length - 1], candidateDepths.length, candidateDepths);
	}

	FilterPlacementEnvelope(int filterId, int plannedDepth, int legalDepthCount, int[] candidateDepths) {
		this.filterId = filterId;
		this.plannedDepth = plannedDepth;
		// The count is taken as given and not checked against the array length.
		this.legalDepthCount = legalDepthCount;
		this.candidateDepths = candidateDepths;
		earliestLegalDepth = candidateDepths[0];
		deepestLegalDepth = candidateDepths[candidateDepths.length - 1];
	}

	@Override
	public String toString() {
		return "FilterPlacementEnvelope{filterId=" + filterId + ", candidateDepths=" +
				Arrays.toString(candidateDepths) + "}";
	}
}
