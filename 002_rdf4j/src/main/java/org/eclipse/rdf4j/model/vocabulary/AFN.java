package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the ARQ function library namespace.
 */
public final class AFN {

	private AFN() {
	}

	/** http://jena.apache.org/ARQ/function# */
	public static final String NAMESPACE = "http://jena.apache.org/ARQ/function#";

	/** afn */
	public static final String PREFIX = "afn";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
