/*
 * Holds the namespace string, the one-letter prefix "q" and the descriptor. Unlike SESAME, this
 * descriptor is not in Namespaces.DEFAULT_RDF4J.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the legacy qname namespace.
 */
public final class SESAMEQNAME {

	/**
	 * A constant holder, never instantiated.
	 */
	private SESAMEQNAME() {
	}

	/** http://www.openrdf.org/schema/qname# */
	public static final String NAMESPACE = "http://www.openrdf.org/schema/qname#";

	/** q */
	public static final String PREFIX = "q";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
