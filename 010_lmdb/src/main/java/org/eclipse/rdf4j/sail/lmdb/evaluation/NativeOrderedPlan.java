/*
 * Pairs a SlotPlan with the NativeSlotOrder given for its rows.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class NativeOrderedPlan {
	final SlotPlan plan;
	final NativeSlotOrder order;

	NativeOrderedPlan(SlotPlan plan, NativeSlotOrder order) {
		this.plan = plan;
		this.order = order;
	}
}
