package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Vocabulary constants for the RDF4J string function namespace.
 *
 */
public final class STRF {

	/**
	 * Not instantiable; the class only holds constants.
	 */
	private STRF() {
	}

	/** http://rdf4j.org/function/string# */
	public static final String NAMESPACE = "http://rdf4j.org/function/string#";

	/** strf */
	public static final String PREFIX = "strf";

	/** http://rdf4j.org/function/string# */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	private static IRI create(String localName) {
		return Vocabularies.createIRI(NAMESPACE, localName);
	}

	/** Remove leading and trailing characters */
	public static final IRI trim = create("trim");
	/** Remove leading characters */
	public static final IRI ltrim = create("ltrim");
	/** Remove trailing characters */
	public static final IRI rtrim = create("rtrim");
	/** Left-pad a string to a given length */
	public static final IRI lpad = create("lpad");
	/** Right-pad a string to a given length */
	public static final IRI rpad = create("rpad");
	/** Repeat a string N times */
	public static final IRI repeat = create("repeat");
	/** Reverse a string */
	public static final IRI reverse = create("reverse");
	/** Get the leftmost N characters */
	public static final IRI left = create("left");
	/** Get the rightmost N characters */
	public static final IRI right = create("right");
	/** Find the first occurrence position of a substring */
	public static final IRI position = create("position");
	/** Find the last occurrence position of a substring */
	public static final IRI lastIndexOf = create("lastIndexOf");
	/** Split a string by delimiter and return the Nth portion */
	public static final IRI splitPart = create("splitPart");
	/** Split a string into an array */
	public static final IRI split = create("split");
	/** Join strings with a separator */
	public static final IRI concatWs = create("concatWs");
	/** Character-by-character substitution in a string */
	public static final IRI translate = create("translate");
	/** Capitalize the first letter of each word */
	public static final IRI initCap = create("initCap");
	/** Get the code point of the first character */
	public static final IRI ascii = create("ascii");
	/** Convert a code point to a character */
	public static final IRI chr = create("chr");
	/** Unicode normalization */
	public static final IRI normalize = create("normalize");
	/** Extract the first regex match */
	public static final IRI regexpExtract = create("regexpExtract");
	/** Extract all regex matches */
	public static final IRI regexpExtractAll = create("regexpExtractAll");
}
