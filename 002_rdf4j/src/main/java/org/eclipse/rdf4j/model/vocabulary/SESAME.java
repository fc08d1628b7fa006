/*
 * Legacy namespace constants with one IRI, NIL, which is NAMESPACE + "nil". The descriptor is
 * still one of those in Namespaces.DEFAULT_RDF4J.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the legacy store schema namespace.
 */
public final class SESAME {

	/**
	 * A constant holder, never instantiated.
	 */
	private SESAME() {
	}

	/** http://www.openrdf.org/schema/sesame# */
	public static final String NAMESPACE = "http://www.openrdf.org/schema/sesame#";

	/** sesame */
	public static final String PREFIX = "sesame";

	/**
	 * Its prefix "sesame" matches the class name.
	 */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	/** sesame:nil */
	public static final IRI NIL = Vocabularies.createIRI(NAMESPACE, "nil");
}
