/*
 * Namespace constants for the rdf4j prefix, plus NIL and TRUNCATED, which are NAMESPACE + "nil"
 * and NAMESPACE + "truncated". The descriptor is in Namespaces.DEFAULT_RDF4J.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the store's own schema namespace.
 */
public final class RDF4J {

	/**
	 * A constant holder, never instantiated.
	 */
	private RDF4J() {
	}

	/** http://rdf4j.org/schema/rdf4j# */
	public static final String NAMESPACE = "http://rdf4j.org/schema/rdf4j#";

	/** rdf4j */
	public static final String PREFIX = "rdf4j";

	/**
	 * The NIL below differs from RDF.NIL and SESAME.NIL: same local name, different namespace.
	 */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	/** rdf4j:nil */
	public static final IRI NIL = Vocabularies.createIRI(NAMESPACE, "nil");

	/** rdf4j:truncated */
	public static final IRI TRUNCATED = Vocabularies.createIRI(NAMESPACE, "truncated");
}
