package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the SPARQL service description vocabulary.
 */
public final class SD {

	private SD() {
	}

	/** http://www.w3.org/ns/sparql-service-description# */
	public static final String NAMESPACE = "http://www.w3.org/ns/sparql-service-description#";

	/** sd */
	public static final String PREFIX = "sd";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
