package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Reached through FragmentBinding.escapeToExact. It receives the same three IDs the compiled
 * fragment was given for the row.
 */
@Experimental
public interface ExactFragmentFallback {
	/** Performs the exact single-row test for one ID tuple.
	 * @param term0 value for provider argument zero.
	 * @param term1 value for provider argument one.
	 * @param term2 value for provider argument two.
	 * @return whether the row passes the exact test. */
	boolean testExact(long term0, long term1, long term2);
}
