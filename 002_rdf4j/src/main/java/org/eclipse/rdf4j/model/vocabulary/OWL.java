/*
 * Holds the namespace string, the prefix "owl" and the descriptor, which is one of those in
 * Namespaces.DEFAULT_RDF4J.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the OWL vocabulary.
 */
public final class OWL {

	/**
	 * A constant holder, never instantiated.
	 */
	private OWL() {
	}

	/** http://www.w3.org/2002/07/owl# */
	public static final String NAMESPACE = "http://www.w3.org/2002/07/owl#";

	/** owl */
	public static final String PREFIX = "owl";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
