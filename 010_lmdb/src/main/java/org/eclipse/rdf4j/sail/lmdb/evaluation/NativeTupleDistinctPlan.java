/*
 * Holds the argument plan, the distinct strategy and the slot index arrays that name the key,
 * partition and residual columns of packed rows.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Resolved plan for a distinct tuple projection over packed rows.
 */
@Experimental
final class NativeTupleDistinctPlan {
	final SlotPlan arg;
	final NativeDistinctStrategy strategy;
	final int[] keySlots;
	final int[] partitionSlots;
	final int[] residualSlots;

	NativeTupleDistinctPlan(final SlotPlan arg, final NativeDistinctStrategy strategy, final int[] keySlots,
			final int[] partitionSlots, final int[] residualSlots) {
		this.arg = arg;
		this.strategy = strategy;
		this.keySlots = keySlots;
		this.partitionSlots = partitionSlots;
		this.residualSlots = residualSlots;
	}

	static NativeTupleDistinctPlan global(final SlotPlan arg, final int[] keySlots) {
		// A global plan uses hash distinct with no partition slots, so every key slot is residual;
		// keySlots and residualSlots are the same array.
		return new NativeTupleDistinctPlan(arg, NativeDistinctStrategy.GLOBAL_HASH, keySlots, new int[0], keySlots);
	}
}
