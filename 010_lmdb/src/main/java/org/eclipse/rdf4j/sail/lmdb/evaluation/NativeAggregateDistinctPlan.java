package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Plan for a native scalar DISTINCT aggregate argument. The plan is specialized when at least one hash channel is
 * eliminated.
 */

@Experimental
final class NativeAggregateDistinctPlan {
	final SlotPlan arg;
	final NativeSlotOrder order;
	final AggregateDistinctChannels channels;
	final int[] groupPrefixSlots;
	final int eliminatedHashChannels;

	NativeAggregateDistinctPlan(SlotPlan arg, NativeSlotOrder order,
			AggregateDistinctChannels channels, int[] groupPrefixSlots,
			int eliminatedHashChannels) {
		this.arg = arg;
		this.order = order;
		this.channels = channels;
		this.groupPrefixSlots = groupPrefixSlots;
		this.eliminatedHashChannels = eliminatedHashChannels;
	}

	/**
	 * A zero count means no hash channel was eliminated, so the general plan is used.
	 */
	boolean specialized() {
		return eliminatedHashChannels > 0;
	}
}
