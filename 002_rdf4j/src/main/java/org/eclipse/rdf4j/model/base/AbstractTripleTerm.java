package org.eclipse.rdf4j.model.base;

import java.util.Objects;

import org.eclipse.rdf4j.model.TripleTerm;

/**
 * Base of triple term implementations: equality and hash by subject, predicate and object.
 */
public abstract class AbstractTripleTerm implements TripleTerm {

	private static final long serialVersionUID = 1L;

	@Override
	public String stringValue() {
		return "<<( " + getSubject() + " " + getPredicate() + " " + getObject() + " )>>";
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof TripleTerm triple && getObject().equals(triple.getObject())
				&& getSubject().equals(triple.getSubject()) && getPredicate().equals(triple.getPredicate());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getSubject(), getPredicate(), getObject());
	}

	@Override
	public String toString() {
		return stringValue();
	}
}
