package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the ARQ list property function namespace.
 */
public final class LIST {

	private LIST() {
	}

	/** http://jena.apache.org/ARQ/list# */
	public static final String NAMESPACE = "http://jena.apache.org/ARQ/list#";

	/** list */
	public static final String PREFIX = "list";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
