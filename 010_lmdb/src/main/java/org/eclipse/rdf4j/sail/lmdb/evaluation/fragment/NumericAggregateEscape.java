package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Exact materialization boundary for primitive generated-code accumulators.
 */
@Experimental
public interface NumericAggregateEscape {

	/** Promotes the primitive sum folded so far for a group; the caller then stops fast updates for it. */
	void promoteScaledLong(int aggregateSite, int groupSlot, long primitiveMeasure, int multiplicityRegister,
			long recordedScans);

	/**
	 * Adds one concrete value to the exact interpreter accumulator after the caller has disabled its fast accumulator.
	 */
	void accumulateExact(int aggregateSite, int groupSlot, long valueId);
}
