package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the store's SHACL extensions namespace.
 */
public final class RSX {

	private RSX() {
	}

	/** http://rdf4j.org/shacl-extensions# */
	public static final String NAMESPACE = "http://rdf4j.org/shacl-extensions#";

	/** rsx */
	public static final String PREFIX = "rsx";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
