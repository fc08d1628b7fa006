/*
 * Holds only the namespace string, the prefix "org" and the Namespace descriptor built from them.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the organization ontology.
 */
public final class ORG {

	/**
	 * Private, so this constant holder is never instantiated.
	 */
	private ORG() {
	}

	/** http://www.w3.org/ns/org# */
	public static final String NAMESPACE = "http://www.w3.org/ns/org#";

	/** org */
	public static final String PREFIX = "org";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
