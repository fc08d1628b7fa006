package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Vocabulary constants for the RDF4J array function namespace.
 *
 */
public final class ARRAYF {

	/**
	 * Not instantiable; the class only holds constants.
	 */
	private ARRAYF() {
	}

	/** http://rdf4j.org/function/array# */
	public static final String NAMESPACE = "http://rdf4j.org/function/array#";

	/** arrf */
	public static final String PREFIX = "arrf";

	/** http://rdf4j.org/function/array# */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	private static IRI create(String localName) {
		return Vocabularies.createIRI(NAMESPACE, localName);
	}

	// Query and test
	/** Check if an array contains a specific element. */
	public static final IRI arrayContains = create("arrayContains");
	/** Get the length of an array. */
	public static final IRI arrayLength = create("arrayLength");

	// Table-generating functions
	/** Expand an array into rows. */
	public static final IRI unnest = create("unnest");
	/** Expand an array into rows with an ordinality column. */
	public static final IRI unnestWithOrdinality = create("unnestWithOrdinality");
	/** Generate a series of values. */
	public static final IRI generateSeries = create("generateSeries");
}
