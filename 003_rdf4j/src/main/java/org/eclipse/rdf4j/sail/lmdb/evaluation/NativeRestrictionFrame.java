package org.eclipse.rdf4j.sail.lmdb.evaluation;

/**
 * Immutable effective access restrictions in the native runtime's dense slot domain.
 *
 * <p>
 * {@code ids} holds the store id of each restricted native variable, or -1 where the variable is free;
 * {@code restrictedMask} is the bitset of native variables with fixed values.
 */
final class NativeRestrictionFrame {

	/**
	 * These three constants hold identical contents and differ only by identity, so compare them
	 * with ==. Their ids array is null, so idFor must not reach them with a slotted term.
	 */
	static final NativeRestrictionFrame EMPTY = new NativeRestrictionFrame(null, 0);

	/** The exact scope contains a concrete value missing from this snapshot, so no current-store row can match. */
	static final NativeRestrictionFrame DICTIONARY_MISS = new NativeRestrictionFrame(null, 0);

	/** The restriction contains a value that has no store id representation. */
	static final NativeRestrictionFrame UNSUPPORTED = new NativeRestrictionFrame(null, 0);

	private final long[] ids;
	final long restrictedMask;

	NativeRestrictionFrame(long[] ids, long restrictedMask) {
		this.ids = ids;
		this.restrictedMask = restrictedMask;
	}

	/**
	 * Returns -1 for terms without a slot and for free variables.
	 */
	long idFor(Term term) {
		// The slot must lie within the ids array.
		return term.hasSlot() ? ids[term.slot] : -1;
	}

	/** Raw -1 means no id; differing ids only conflict if they denote different RDF terms. */
	static boolean conflicts(long original, long restricted, NativeTermAuthority terms) {
		// For example, ids 5 and 9 conflict only when the authority reports that they denote
		// different RDF terms.
		return original != -1 && restricted != -1 && original != restricted
				&& !terms.sameRdfTerm(original, restricted);
	}
}
