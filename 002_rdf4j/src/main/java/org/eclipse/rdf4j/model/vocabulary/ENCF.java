package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Vocabulary constants for the RDF4J encoding function namespace.
 *
 */
public final class ENCF {

	/**
	 * Not instantiable; the class only holds constants.
	 */
	private ENCF() {
	}

	/** http://rdf4j.org/function/encoding# */
	public static final String NAMESPACE = "http://rdf4j.org/function/encoding#";

	/** encf */
	public static final String PREFIX = "encf";

	/** http://rdf4j.org/function/encoding# */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	private static IRI create(String localName) {
		return Vocabularies.createIRI(NAMESPACE, localName);
	}

	/** Base64 encode a string */
	public static final IRI base64Encode = create("base64Encode");
	/** Decode a Base64 string */
	public static final IRI base64Decode = create("base64Decode");
	/** Convert to hex string */
	public static final IRI toHex = create("toHex");
	/** Convert from hex string */
	public static final IRI fromHex = create("fromHex");
	/** CRC-32 checksum */
	public static final IRI crc32 = create("crc32");
	/** xxHash 64-bit hash */
	public static final IRI xxhash64 = create("xxhash64");
	/** HMAC message authentication code */
	public static final IRI hmac = create("hmac");
}
