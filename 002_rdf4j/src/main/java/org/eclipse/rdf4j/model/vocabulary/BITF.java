package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Vocabulary constants for the RDF4J bitwise function namespace.
 *
 */
public final class BITF {

	/**
	 * Not instantiable; the class only holds constants.
	 */
	private BITF() {
	}

	/** http://rdf4j.org/function/bitwise# */
	public static final String NAMESPACE = "http://rdf4j.org/function/bitwise#";

	/** bitf */
	public static final String PREFIX = "bitf";

	/** http://rdf4j.org/function/bitwise# */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	private static IRI create(String localName) {
		return Vocabularies.createIRI(NAMESPACE, localName);
	}

	/** Bitwise AND of integers */
	public static final IRI bitAnd = create("bitAnd");
	/** Bitwise OR of integers */
	public static final IRI bitOr = create("bitOr");
	/** Bitwise XOR of integers */
	public static final IRI bitXor = create("bitXor");
	/** Bitwise NOT of an integer */
	public static final IRI bitNot = create("bitNot");
	/** Count the number of set bits (1s) in an integer */
	public static final IRI bitCount = create("bitCount");
	/** Shift an integer left by N bits */
	public static final IRI bitShiftLeft = create("bitShiftLeft");
	/** Shift an integer right by N bits */
	public static final IRI bitShiftRight = create("bitShiftRight");
}
