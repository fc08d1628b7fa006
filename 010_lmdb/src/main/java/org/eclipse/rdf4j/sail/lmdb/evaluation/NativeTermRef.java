package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;
import java.util.OptionalLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;

/**
 * Authority-scoped reference to an RDF term, carrying an id and its value.
 */
@Experimental
final class NativeTermRef {
	private final Object authorityToken;
	private final long id;
	private final boolean canonicalId;
	private final Value value;

	private NativeTermRef(Object authorityToken, long id, boolean canonicalId, Value value) {
		this.authorityToken = Objects.requireNonNull(authorityToken, "authorityToken");
		this.id = id;
		this.canonicalId = canonicalId;
		this.value = Objects.requireNonNull(value, "value");
	}

	static NativeTermRef canonical(Object authorityToken, long id, Value value) {
		return new NativeTermRef(authorityToken, id, true, value);
	}

	static NativeTermRef authoritative(Object authorityToken, long id, Value value) {
		return new NativeTermRef(authorityToken, id, false, value);
	}

	OptionalLong canonicalId() {
		return canonicalId ? OptionalLong.of(id) : OptionalLong.empty();
	}

	Value value() {
		return value;
	}

	/**
	 * Under the same authority, equal ids mean the same term and differing canonical ids mean different terms;
	 * otherwise the values are compared.
	 */
	boolean sameRdfTerm(NativeTermRef other) {
		Objects.requireNonNull(other, "other");
		// Authorities are compared by identity, not equals.
		if (authorityToken == other.authorityToken) {
			if (id == other.id) {
				return true;
			}
			// Only two canonical ids can prove two terms differ; an authoritative id needs the
			// value comparison.
			if (canonicalId && other.canonicalId) {
				return false;
			}
		}
		return value.equals(other.value);
	}

	/**
	 * The hash depends only on the value, not on the authority or id.
	 */
	long rdfTermHash() {
		return value.hashCode();
	}
}
