/*
 * Holds scratch state for adjacency lookups: one memoized predicate ordinal keyed by owner
 * identity and raw predicate id, and one lazily created CSF lookup cursor that close() releases.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;

final class LmdbAdjacencyLookupContext implements AutoCloseable {

	private Object boundPredicateOwner;
	private long boundRawPredicate;
	private long boundPredicateOrdinal;
	private ImmutablePagedQuadCsfIndex.LookupCursor csfCursor;

	long memoizedPredicateOrdinal(Object owner, long rawPredicateId) {
		// Owner is matched by reference; Long.MIN_VALUE signals a miss.
		return boundPredicateOwner == owner && boundRawPredicate == rawPredicateId
				? boundPredicateOrdinal
				: Long.MIN_VALUE;
	}

	void memoizePredicateOrdinal(Object owner, long rawPredicateId, long rawPredicateOrdinal) {
		boundPredicateOwner = owner;
		boundRawPredicate = rawPredicateId;
		boundPredicateOrdinal = rawPredicateOrdinal;
	}

	ImmutablePagedQuadCsfIndex.LookupCursor csfCursor() {
		if (csfCursor == null) {
			csfCursor = new ImmutablePagedQuadCsfIndex.LookupCursor();
		}
		return csfCursor;
	}

	@Override
	public void close() {
		ImmutablePagedQuadCsfIndex.LookupCursor cursor = csfCursor;
		// Cleared before closing so a later csfCursor() builds a fresh cursor instead of returning
		// a closed one.
		csfCursor = null;
		if (cursor != null) {
			cursor.close();
		}
		// Invalidates the memoized ordinal for any non-null owner.
		boundPredicateOwner = null;
	}
}
