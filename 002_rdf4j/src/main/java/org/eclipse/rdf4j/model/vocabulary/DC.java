package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the Dublin Core elements vocabulary.
 */
public final class DC {

	private DC() {
	}

	/** http://purl.org/dc/elements/1.1/ */
	public static final String NAMESPACE = "http://purl.org/dc/elements/1.1/";

	/** dc */
	public static final String PREFIX = "dc";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
