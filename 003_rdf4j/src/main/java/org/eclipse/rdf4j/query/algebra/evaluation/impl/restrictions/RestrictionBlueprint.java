package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.List;
import java.util.Objects;

/**
 * Describes a realization: its certificate, how it may be re-executed, its demand, and the slot transfers into its
 * children.
 */
public record RestrictionBlueprint(
		String certificate,
		RestrictionBlueprint.Realization realization,
		RestrictionBlueprint.Demand demand,
		List<List<Integer>> childSlotTransfers) {
	public enum Realization {
		STABLE, REPLAY
	}

	public enum Demand {
		DISCARDABLE
	}

	/**
	 * certificate, realization and demand must be non-null, and so must the list of transfers.
	 * Each inner transfer list is copied, so later changes to the caller's lists do not show
	 * through.
	 */
	public RestrictionBlueprint {
		Objects.requireNonNull(certificate);
		Objects.requireNonNull(realization);
		Objects.requireNonNull(demand);
		childSlotTransfers = childSlotTransfers
				.stream()
				.map(List::copyOf)
				.toList();
	}

	/**
	 * Defaults to a DISCARDABLE demand with no child slot transfers.
	 */
	public RestrictionBlueprint(String certificate, Realization realization) {
		this(certificate, realization, Demand.DISCARDABLE, List.of());
	}
}
