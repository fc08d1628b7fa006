/*
 * GeoSPARQL namespace constants plus one IRI, WKT_LITERAL, which is NAMESPACE + "wktLiteral".
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the GeoSPARQL ontology.
 */
public final class GEO {

	/**
	 * A constant holder, never instantiated.
	 */
	private GEO() {
	}

	/** http://www.opengis.net/ont/geosparql# */
	public static final String NAMESPACE = "http://www.opengis.net/ont/geosparql#";

	/** geo */
	public static final String PREFIX = "geo";

	/**
	 * The descriptor pairing the prefix "geo" with NAMESPACE.
	 */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	/** geo:wktLiteral */
	public static final IRI WKT_LITERAL = Vocabularies.createIRI(NAMESPACE, "wktLiteral");
}
