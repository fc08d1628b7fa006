/*
 * Constant IRIs naming XPath functions. Each is the namespace followed by the function's local
 * name exactly as spelled, hyphens included, so STARTS_WITH is NAMESPACE + "starts-with". The
 * Namespace descriptor is one of those listed in Namespaces.DEFAULT_RDF4J. The fields initialise
 * top to bottom when the class loads.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the XPath functions namespace.
 */
public final class FN {

	/**
	 * Only static constants live here, so the constructor is private and never called.
	 */
	private FN() {
	}

	/** http://www.w3.org/2005/xpath-functions# */
	public static final String NAMESPACE = "http://www.w3.org/2005/xpath-functions#";

	/** fn */
	public static final String PREFIX = "fn";

	/**
	 * Pairs the prefix "fn" with NAMESPACE. Both are compile-time constants, so this works
	 * wherever they sit in the class. The Java names use underscores where the local names use
	 * hyphens, and DATETIME stands for the "dateTime" part. Renaming a constant therefore never
	 * changes the IRI it holds, but editing the quoted local name does.
	 */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	/** fn:concat */
	public static final IRI CONCAT = Vocabularies.createIRI(NAMESPACE, "concat");

	/** fn:contains */
	public static final IRI CONTAINS = Vocabularies.createIRI(NAMESPACE, "contains");

	/** fn:starts-with */
	public static final IRI STARTS_WITH = Vocabularies.createIRI(NAMESPACE, "starts-with");

	/** fn:ends-with */
	public static final IRI ENDS_WITH = Vocabularies.createIRI(NAMESPACE, "ends-with");

	/** fn:string-length */
	public static final IRI STRING_LENGTH = Vocabularies.createIRI(NAMESPACE, "string-length");

	/** fn:lower-case */
	public static final IRI LOWER_CASE = Vocabularies.createIRI(NAMESPACE, "lower-case");

	/** fn:upper-case */
	public static final IRI UPPER_CASE = Vocabularies.createIRI(NAMESPACE, "upper-case");

	/** fn:replace */
	public static final IRI REPLACE = Vocabularies.createIRI(NAMESPACE, "replace");

	/** fn:numeric-abs */
	public static final IRI NUMERIC_ABS = Vocabularies.createIRI(NAMESPACE, "numeric-abs");

	/** fn:numeric-ceil */
	public static final IRI NUMERIC_CEIL = Vocabularies.createIRI(NAMESPACE, "numeric-ceil");

	/** fn:numeric-floor */
	public static final IRI NUMERIC_FLOOR = Vocabularies.createIRI(NAMESPACE, "numeric-floor");

	/** fn:numeric-round */
	public static final IRI NUMERIC_ROUND = Vocabularies.createIRI(NAMESPACE, "numeric-round");

	/** fn:year-from-dateTime */
	public static final IRI YEAR_FROM_DATETIME = Vocabularies.createIRI(NAMESPACE, "year-from-dateTime");

	/** fn:month-from-dateTime */
	public static final IRI MONTH_FROM_DATETIME = Vocabularies.createIRI(NAMESPACE, "month-from-dateTime");

	/** fn:day-from-dateTime */
	public static final IRI DAY_FROM_DATETIME = Vocabularies.createIRI(NAMESPACE, "day-from-dateTime");

	/** fn:hours-from-dateTime */
	public static final IRI HOURS_FROM_DATETIME = Vocabularies.createIRI(NAMESPACE, "hours-from-dateTime");

	/** fn:minutes-from-dateTime */
	public static final IRI MINUTES_FROM_DATETIME = Vocabularies.createIRI(NAMESPACE, "minutes-from-dateTime");

	/** fn:seconds-from-dateTime */
	public static final IRI SECONDS_FROM_DATETIME = Vocabularies.createIRI(NAMESPACE, "seconds-from-dateTime");
}
