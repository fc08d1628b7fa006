package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Vocabulary constants for the RDF4J advanced math function namespace.
 *
 */
public final class MATHF {

	/**
	 * Not instantiable; the class only holds constants.
	 */
	private MATHF() {
	}

	/** http://rdf4j.org/function/math# */
	public static final String NAMESPACE = "http://rdf4j.org/function/math#";

	/** mathf */
	public static final String PREFIX = "mathf";

	/** http://rdf4j.org/function/math# */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	/**
	 * W3C XPath Functions math namespace.
	 */
	public static final String XPATH_MATH_NAMESPACE = "http://www.w3.org/2005/xpath-functions/math#";

	private static IRI create(String localName) {
		return Vocabularies.createIRI(NAMESPACE, localName);
	}

	/** Square root */
	public static final IRI sqrt = create("sqrt");
	/** Cube root */
	public static final IRI cbrt = create("cbrt");
	/** pow(base, exponent) */
	public static final IRI pow = create("pow");
	/** e^x */
	public static final IRI exp = create("exp");
	/** Natural logarithm */
	public static final IRI ln = create("ln");
	/** Base-10 logarithm */
	public static final IRI log10 = create("log10");
	/** Base-2 logarithm */
	public static final IRI log2 = create("log2");
	/** Sine */
	public static final IRI sin = create("sin");
	/** Cosine */
	public static final IRI cos = create("cos");
	/** Tangent */
	public static final IRI tan = create("tan");
	/** Arc sine */
	public static final IRI asin = create("asin");
	/** Arc cosine */
	public static final IRI acos = create("acos");
	/** Arc tangent */
	public static final IRI atan = create("atan");
	/** Two-argument arc tangent */
	public static final IRI atan2 = create("atan2");
	/** sqrt(a^2 + b^2) */
	public static final IRI hypot = create("hypot");
	/** Extract sign */
	public static final IRI sign = create("sign");
	/** Remove decimal part */
	public static final IRI trunc = create("trunc");
	/** Round a number */
	public static final IRI round = create("round");
	/** Modulo operation */
	public static final IRI mod = create("mod");
	/** Return the maximum of multiple values */
	public static final IRI greatest = create("greatest");
	/** Return the minimum of multiple values */
	public static final IRI least = create("least");
	/** Pi constant */
	public static final IRI pi = create("pi");
	/** Format a number using a pattern */
	public static final IRI decimalFormat = create("decimalFormat");
}
