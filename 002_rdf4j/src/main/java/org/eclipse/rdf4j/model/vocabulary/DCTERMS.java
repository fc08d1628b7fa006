package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the Dublin Core terms vocabulary.
 */
public final class DCTERMS {

	private DCTERMS() {
	}

	/** http://purl.org/dc/terms/ */
	public static final String NAMESPACE = "http://purl.org/dc/terms/";

	/** dcterms */
	public static final String PREFIX = "dcterms";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
