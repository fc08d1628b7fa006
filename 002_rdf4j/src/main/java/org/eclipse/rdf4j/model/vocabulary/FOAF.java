package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the Friend of a Friend vocabulary.
 */
public final class FOAF {

	private FOAF() {
	}

	/** http://xmlns.com/foaf/0.1/ */
	public static final String NAMESPACE = "http://xmlns.com/foaf/0.1/";

	/** foaf */
	public static final String PREFIX = "foaf";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
