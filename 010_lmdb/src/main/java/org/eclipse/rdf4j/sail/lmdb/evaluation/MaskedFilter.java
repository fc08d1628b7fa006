package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A {@link NativeBooleanFilter} bound to the node-local bit mask marking the row slots it reads. A node applies a
 * filter once its own mask covers these bits. Carrying the mask with the filter keeps the scheduler and the planner
 * free of the filter expression internals.
 */
@Experimental
final class MaskedFilter {

	/**
	 * -1 marks a filter with no planned depth, and withDepthOffset leaves it unshifted.
	 */
	final static int UNPLANNED_DEPTH = -1;

	final NativeBooleanFilter filter;
	final long mask;
	final AdaptiveFilterMetadata adaptive;
	final int plannedDepth;

	MaskedFilter(NativeBooleanFilter filter, long mask) {
		this(filter, mask, AdaptiveFilterMetadata.missing(), UNPLANNED_DEPTH);
	}

	MaskedFilter(NativeBooleanFilter filter, long mask, AdaptiveFilterMetadata adaptive) {
		this(filter, mask, adaptive, UNPLANNED_DEPTH);
	}

	MaskedFilter(NativeBooleanFilter filter, long mask, int plannedDepth) {
		this(filter, mask, AdaptiveFilterMetadata.missing(), plannedDepth);
	}

	MaskedFilter(NativeBooleanFilter filter, long mask, AdaptiveFilterMetadata adaptive, int plannedDepth) {
		this.filter = filter;
		this.mask = mask;
		// The adaptive metadata always carries this filter's mask as its required mask.
		this.adaptive = adaptive.withRequiredMask(mask);
		this.plannedDepth = plannedDepth;
	}

	MaskedFilter withDepthOffset(int offset) {
		// Unplanned filters and zero offsets return this instance. Depth 2 with offset 3 gives 5,
		// and overflow throws.
		return plannedDepth < 0 || offset == 0 ? this
				: new MaskedFilter(filter, mask, adaptive, Math.addExact(plannedDepth, offset));
	}
}
