package org.eclipse.rdf4j.model;

import java.io.Serializable;

/**
 * An RDF value: an IRI, a blank node, a literal or a triple term.
 */
public interface Value extends Serializable {

	/**
	 * The four kinds of RDF value.
	 */
	enum Type {
		IRI,
		BNode,
		Literal,
		TripleTerm
	}

	/**
	 * The string form of the value: the IRI string, the blank node id or the literal label.
	 */
	String stringValue();

	/**
	 * The kind of this value.
	 */
	default Type getType() {
		if (isIRI()) {
			return Type.IRI;
		}
		if (isBNode()) {
			return Type.BNode;
		}
		if (isLiteral()) {
			return Type.Literal;
		}
		return Type.TripleTerm;
	}

	default boolean isIRI() {
		return false;
	}

	default boolean isBNode() {
		return false;
	}

	default boolean isLiteral() {
		return false;
	}

	default boolean isResource() {
		return false;
	}

	default boolean isTripleTerm() {
		return false;
	}
}
