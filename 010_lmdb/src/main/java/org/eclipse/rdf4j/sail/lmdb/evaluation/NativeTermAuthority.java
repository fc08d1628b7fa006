package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;

/**
 * Term authority mapping between opaque machine term ids and RDF values.
 */
@Experimental
interface NativeTermAuthority {

	/** Identity token of this authority. */
	Object token();

	/** Classifies an opaque machine term id. */
	NativeIdKind kind(long id);

	/** Returns the id of a value, interning it when needed. */
	long idOfOrIntern(Value value);

	/** Resolves an id to its RDF value. */
	Value valueOf(long id);

	/**
	 * Resolves an id to a term reference.
	 *
	 * @param id opaque machine term word
	 * @return term reference for the id
	 */
	NativeTermRef termRef(long id);

	/**
	 * Whether both ids denote the same RDF term.
	 */
	boolean sameRdfTerm(long id, long otherId);

	/** RDF term hash of an id. */
	long rdfTermHash(long id);

	/**
	 * Whether this authority can provide one word whose equality exactly matches RDF4J term identity.
	 */
	default boolean supportsCanonicalTermKeys() {
		// Authorities without canonical keys fall back to rdfTermHash in termHashKey.
		return false;
	}

	/** Canonical opaque RDF-identity word. Valid only when {@link #supportsCanonicalTermKeys()} is true. */
	default long canonicalTermKey(long id) {
		// Callers must check supportsCanonicalTermKeys first.
		throw new UnsupportedOperationException("canonical term keys are not supported by this authority");
	}

	/**
	 * Identity hash key of a term: the canonical term key when supported, otherwise the RDF term hash.
	 */
	default long termHashKey(long id) {
		// Usable without checking support. With canonical keys, equal keys mean the same term.
		// With the hash fallback, equal keys need not, and sameRdfTerm decides.
		return supportsCanonicalTermKeys() ? canonicalTermKey(id) : rdfTermHash(id);
	}

	/** Probe disposition of an id. */
	TermProbeDisposition probeDisposition(long sourceId);

	/** Imports an id from another authority. */
	long importId(NativeTermAuthority source, long sourceId);
}
