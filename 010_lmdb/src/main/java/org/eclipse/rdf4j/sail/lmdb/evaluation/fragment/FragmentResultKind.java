package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Result surfaces for kernel code fragments.
 */
@Experimental
public enum FragmentResultKind {
	/** Predicate fragment: the filter-site three-valued truth surface. */
	PREDICATE,
	/**
	 * FragmentInterpreter.testPredicate rejects every kind except PREDICATE.
	 */
	VALUE,
	SORT_KEY,
	AGG_UPDATE,
	ACCESS
}
