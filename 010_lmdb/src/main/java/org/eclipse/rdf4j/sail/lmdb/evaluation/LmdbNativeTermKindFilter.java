package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Immutable slot-term-kind predicate. A term kind is accepted when its bit is set in acceptedKinds.
 */
@Experimental
final class LmdbNativeTermKindFilter {

	final int slot;
	final int acceptedKinds;

	LmdbNativeTermKindFilter(final int slot, final int acceptedKinds) {
		this.slot = slot;
		this.acceptedKinds = acceptedKinds;
	}

	boolean accepts(final int termKind) {
		// Kinds outside 0..31 are rejected, since Java masks the shift count and 1 << 32 would
		// equal 1. For example, acceptedKinds 0b101 accepts kinds 0 and 2.
		return termKind >= 0 && termKind < 32 && (acceptedKinds & (1 << termKind)) != 0;
	}
}
