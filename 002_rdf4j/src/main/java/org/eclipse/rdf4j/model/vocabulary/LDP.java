package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the Linked Data Platform vocabulary.
 */
public final class LDP {

	private LDP() {
	}

	/** http://www.w3.org/ns/ldp# */
	public static final String NAMESPACE = "http://www.w3.org/ns/ldp#";

	/** ldp */
	public static final String PREFIX = "ldp";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
