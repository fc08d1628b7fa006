package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the ISA location core vocabulary.
 */
public final class LOCN {

	private LOCN() {
	}

	/** http://www.w3.org/ns/locn# */
	public static final String NAMESPACE = "http://www.w3.org/ns/locn#";

	/** locn */
	public static final String PREFIX = "locn";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
