/*
 * Holds only the namespace string, the prefix "prov" and the Namespace descriptor combining them.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the provenance ontology.
 */
public final class PROV {

	/**
	 * A constant holder, never instantiated.
	 */
	private PROV() {
	}

	/** http://www.w3.org/ns/prov# */
	public static final String NAMESPACE = "http://www.w3.org/ns/prov#";

	/** prov */
	public static final String PREFIX = "prov";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
