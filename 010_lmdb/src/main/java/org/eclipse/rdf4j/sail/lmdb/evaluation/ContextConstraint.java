package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Context ids a query element may match. With {@link #ids} present, only those context ids qualify; an empty array
 * means no context qualifies. {@link #UNRESTRICTED} (no ids) means every context qualifies.
 */
@Experimental
final class ContextConstraint {
	/** A constraint no context can satisfy. */
	static final ContextConstraint EMPTY = new ContextConstraint(new long[0]);
	/** The identity constraint: every context qualifies. */
	static final ContextConstraint UNRESTRICTED = new ContextConstraint(null);

	final long[] ids;

	ContextConstraint(long[] ids) {
		this.ids = ids;
	}

	/**
	 * True for EMPTY and for any explicit id list; false only when ids is null.
	 */
	boolean isFixed() {
		return ids != null;
	}

	boolean isEmpty() {
		return ids != null && ids.length == 0;
	}

	boolean contains(long id) {
		if (ids == null) {
			return true;
		}
		// Linear scan; duplicate ids are harmless.
		for (long candidate : ids) {
			if (candidate == id) {
				return true;
			}
		}
		return false;
	}
}
