package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the GeoSPARQL functions namespace.
 */
public final class GEOF {

	private GEOF() {
	}

	/** http://www.opengis.net/def/function/geosparql/ */
	public static final String NAMESPACE = "http://www.opengis.net/def/function/geosparql/";

	/** geof */
	public static final String PREFIX = "geof";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	/** The namespace of the OGC units of measure. */
	public static final String UOM = "http://www.opengis.net/def/uom/OGC/1.0/";

	public static final IRI UOM_METRE = Vocabularies.createIRI(UOM, "metre");

	public static final IRI UOM_DEGREE = Vocabularies.createIRI(UOM, "degree");

	public static final IRI UOM_UNITY = Vocabularies.createIRI(UOM, "unity");
}
