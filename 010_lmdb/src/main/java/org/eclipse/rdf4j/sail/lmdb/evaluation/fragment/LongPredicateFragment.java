package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Predicate fragment over up to three positional id arguments.
 */
@Experimental
public interface LongPredicateFragment {

	/**
	 * Tests one row; {@code -1} marks an unbound column.
	 *
	 * @return {@link PredicateStatus#ESCAPE} when the fragment cannot decide — the filter site then runs the exact
	 *         evaluator instead.
	 */
	PredicateStatus test(long col0, long col1, long col2, FragmentBinding binding);

	/** Filter-site convenience resolving an {@code ESCAPE} through the shared exact-escape contract. */
	default boolean testAtFilterSite(long col0, long col1, long col2, FragmentBinding binding) {
		// Same contract as FragmentInterpreter.testAtFilterSite: ESCAPE goes to the exact
		// evaluator, and only TRUE accepts, so ERROR rejects like FALSE.
		PredicateStatus status = test(col0, col1, col2, binding);
		if (status == PredicateStatus.ESCAPE) {
			return binding.escapeToExact(col0, col1, col2);
		}
		return status == PredicateStatus.TRUE;
	}
}
