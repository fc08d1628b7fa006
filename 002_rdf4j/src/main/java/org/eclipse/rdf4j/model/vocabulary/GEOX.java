package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Vocabulary constants for the RDF4J geo function namespace.
 *
 */
public final class GEOX {

	/**
	 * Not instantiable; the class only holds constants.
	 */
	private GEOX() {
	}

	/** http://rdf4j.org/function/geo# */
	public static final String NAMESPACE = "http://rdf4j.org/function/geo#";

	/** geox */
	public static final String PREFIX = "geox";

	/** http://rdf4j.org/function/geo# */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	private static IRI create(String localName) {
		return Vocabularies.createIRI(NAMESPACE, localName);
	}

	/** Area of a polygon */
	public static final IRI area = create("area");

	/** Length of a geometry */
	public static final IRI length = create("length");

	/** Centroid of a geometry */
	public static final IRI centroid = create("centroid");

	/** Transform geometry between coordinate reference systems */
	public static final IRI transform = create("transform");

	/** Simplify geometry */
	public static final IRI simplify = create("simplify");

	/** Create a point */
	public static final IRI makePoint = create("makePoint");

	/** Serialize geometry to GeoJSON */
	public static final IRI asGeoJSON = create("asGeoJSON");

	/** Closest point between two geometries */
	public static final IRI closestPoint = create("closestPoint");
}
