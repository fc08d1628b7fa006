package org.eclipse.rdf4j.model.base;

import org.eclipse.rdf4j.model.IRI;

/**
 * Base of IRI implementations: equality and hash by the IRI string, so that every implementation meets every other.
 */
public abstract class AbstractIRI implements IRI {

	private static final long serialVersionUID = 1L;

	/**
	 * The index where the local name of an IRI string starts: after the last '#', else the last '/', else the last
	 * ':'.
	 */
	protected static int localNameIndex(String iri) {
		int index = iri.lastIndexOf('#');
		if (index < 0) {
			index = iri.lastIndexOf('/');
		}
		if (index < 0) {
			index = iri.lastIndexOf(':');
		}
		if (index < 0) {
			throw new IllegalArgumentException("Not a valid (absolute) IRI: " + iri);
		}
		return index + 1;
	}

	@Override
	public String getNamespace() {
		String iri = stringValue();
		return iri.substring(0, localNameIndex(iri));
	}

	@Override
	public String getLocalName() {
		String iri = stringValue();
		return iri.substring(localNameIndex(iri));
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof IRI iri && stringValue().equals(iri.stringValue());
	}

	@Override
	public int hashCode() {
		return stringValue().hashCode();
	}

	@Override
	public String toString() {
		return stringValue();
	}
}
