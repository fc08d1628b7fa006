package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;

/**
 * The older name of {@link XSD}; its constants are those of {@link XSD}.
 */
public final class XMLSchema {

	private XMLSchema() {
	}

	public static final IRI STRING = XSD.STRING;
}
