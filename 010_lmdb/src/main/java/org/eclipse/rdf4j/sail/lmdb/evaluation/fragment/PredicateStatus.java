package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Result of testing a predicate fragment: a three-valued truth plus explicit boundary and error outcomes. */
@Experimental
public enum PredicateStatus {
	/** Concrete true for the row. */
	TRUE,
	/** Concrete false for the row. */
	FALSE,
	/** SPARQL error / unbound operand; propagates through {@code And}/{@code Or}. */
	ERROR,
	/**
	 * Boundary the fragment cannot decide. Combines like a proof hole: {@code FALSE AND ESCAPE = FALSE},
	 * {@code TRUE OR ESCAPE = TRUE}, otherwise {@code ESCAPE}; at the filter site {@code ESCAPE} runs the exact
	 * evaluator and returns its boolean result.
	 */
	ESCAPE;

	/** Filter-site contract: only a concrete {@link #TRUE} accepts a row. Resolve {@link #ESCAPE} first. */
	public boolean acceptAtFilterSite() {
		// Throws instead of rejecting, so an unresolved ESCAPE cannot silently drop a row the
		// exact evaluator would have accepted.
		if (this == ESCAPE) {
			throw new IllegalStateException("ESCAPE must be resolved through the exact tier before folding");
		}
		return this == TRUE;
	}
}
