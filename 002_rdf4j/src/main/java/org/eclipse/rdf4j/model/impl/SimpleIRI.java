/*
 * Stores the IRI string as given and returns it from stringValue; the constructor first passes the
 * string to localNameIndex.
 */
package org.eclipse.rdf4j.model.impl;

import org.eclipse.rdf4j.model.base.AbstractIRI;

/**
 * An IRI held as its string.
 */
public class SimpleIRI extends AbstractIRI {

	private static final long serialVersionUID = 1L;

	private final String iri;

	protected SimpleIRI(String iri) {
		localNameIndex(iri);
		this.iri = iri;
	}

	@Override
	public String stringValue() {
		return iri;
	}
}
