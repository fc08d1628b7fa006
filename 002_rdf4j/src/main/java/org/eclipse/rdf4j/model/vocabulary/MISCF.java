package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Vocabulary constants for the RDF4J miscellaneous function namespace.
 *
 */
public final class MISCF {

	/**
	 * Not instantiable; the class only holds constants.
	 */
	private MISCF() {
	}

	/** http://rdf4j.org/function/misc# */
	public static final String NAMESPACE = "http://rdf4j.org/function/misc#";

	/** miscf */
	public static final String PREFIX = "miscf";

	/** http://rdf4j.org/function/misc# */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	private static IRI create(String localName) {
		return Vocabularies.createIRI(NAMESPACE, localName);
	}

	/** Return null if two values are equal, otherwise return the first value. */
	public static final IRI nullIf = create("nullIf");
}
