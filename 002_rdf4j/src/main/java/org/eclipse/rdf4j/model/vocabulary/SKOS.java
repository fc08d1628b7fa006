/*
 * Holds only the namespace string, the prefix "skos" and the descriptor, which belongs to
 * Namespaces.DEFAULT_RDF4J.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the SKOS vocabulary.
 */
public final class SKOS {

	/**
	 * A constant holder, never instantiated.
	 */
	private SKOS() {
	}

	/** http://www.w3.org/2004/02/skos/core# */
	public static final String NAMESPACE = "http://www.w3.org/2004/02/skos/core#";

	/** skos */
	public static final String PREFIX = "skos";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
