package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Placement contract of a fragment-backed operator: required columns, multiplicity effect, cascade, escape scope and
 * whether ordering and distinctness are preserved.
 */
@Experimental
public record PlacementContract(
		long requiredColumns,
		MultiplicityEffect multiplicityEffect,
		CascadeContract cascadeContract,
		EscapeScope escapeScope,
		boolean preservesOrdering,
		boolean preservesDistinctness) {

	/** Whether the fragment acts as a selection on the rows. */
	@Experimental
	public enum MultiplicityEffect {
		/**
		 * SELECTION means the fragment only keeps or drops rows; NONE leaves multiplicity
		 * untouched.
		 */
		SELECTION,
		NONE
	}

	/** Whether a {@code FALSE} prunes the remaining subtree. */
	@Experimental
	public enum CascadeContract {
		PRUNE_SUBTREE,
		NONE
	}

	/** Selection-shaped contract with row-scoped escape that preserves ordering and distinctness. */
	public static PlacementContract selection(long requiredColumns) {
		// Required columns come from the caller. A FALSE prunes the subtree, escape is resolved
		// per row, and ordering and distinctness are declared preserved.
		return new PlacementContract(requiredColumns, MultiplicityEffect.SELECTION, CascadeContract.PRUNE_SUBTREE,
				EscapeScope.ROW, true, true);
	}

	@Experimental
	public enum EscapeScope {
		ROW,
		LANE,
		PARTITION,
		GROUP
	}
}
