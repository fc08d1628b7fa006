/*
 * Holds only the namespace string, the prefix "rdfs" and the descriptor, which is one of those in
 * Namespaces.DEFAULT_RDF4J.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the RDF Schema vocabulary.
 */
public final class RDFS {

	/**
	 * A constant holder, never instantiated.
	 */
	private RDFS() {
	}

	/** http://www.w3.org/2000/01/rdf-schema# */
	public static final String NAMESPACE = "http://www.w3.org/2000/01/rdf-schema#";

	/** rdfs */
	public static final String PREFIX = "rdfs";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
