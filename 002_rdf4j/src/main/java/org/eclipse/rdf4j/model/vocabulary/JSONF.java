package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Vocabulary constants for the RDF4J JSON function namespace.
 *
 */
public final class JSONF {

	/**
	 * Not instantiable; the class only holds constants.
	 */
	private JSONF() {
	}

	/** http://rdf4j.org/function/json# */
	public static final String NAMESPACE = "http://rdf4j.org/function/json#";

	/** jsonf */
	public static final String PREFIX = "jsonf";

	/** http://rdf4j.org/function/json# */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	private static IRI create(String localName) {
		return Vocabularies.createIRI(NAMESPACE, localName);
	}

	/** Extract a scalar value from a JSON string using a JSON path. */
	public static final IRI jsonValue = create("jsonValue");
	/** Extract a JSON object or array from a JSON string using a JSON path. */
	public static final IRI jsonQuery = create("jsonQuery");
	/** Check whether a JSON path exists in a JSON string. */
	public static final IRI jsonExists = create("jsonExists");
	/** Return the keys of a JSON object. */
	public static final IRI jsonKeys = create("jsonKeys");
	/** Return the length of a JSON array. */
	public static final IRI jsonArrayLength = create("jsonArrayLength");
	/** Construct a JSON object string. */
	public static final IRI jsonObject = create("jsonObject");
	/** Construct a JSON array string. */
	public static final IRI jsonArray = create("jsonArray");
	/** Set a value at a JSON path in a JSON string. */
	public static final IRI jsonSet = create("jsonSet");
}
