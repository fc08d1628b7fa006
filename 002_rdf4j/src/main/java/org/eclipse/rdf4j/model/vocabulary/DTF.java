package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Vocabulary constants for the RDF4J datetime function namespace.
 *
 */
public final class DTF {

	/**
	 * Not instantiable; the class only holds constants.
	 */
	private DTF() {
	}

	/** http://rdf4j.org/function/datetime# */
	public static final String NAMESPACE = "http://rdf4j.org/function/datetime#";

	/** dtf */
	public static final String PREFIX = "dtf";

	/** http://rdf4j.org/function/datetime# */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	private static IRI create(String localName) {
		return Vocabularies.createIRI(NAMESPACE, localName);
	}

	/** Truncate a dateTime to a particular precision level */
	public static final IRI dateTrunc = create("dateTrunc");
	/** Bin a timestamp into fixed-width intervals */
	public static final IRI dateBin = create("dateBin");
	/** Difference between two dateTimes in a given unit */
	public static final IRI dateDiff = create("dateDiff");
	/** Add a duration to a dateTime */
	public static final IRI dateAdd = create("dateAdd");
	/** Day of the week */
	public static final IRI dayOfWeek = create("dayOfWeek");
	/** Day of the year */
	public static final IRI dayOfYear = create("dayOfYear");
	/** Week number */
	public static final IRI week = create("week");
	/** Quarter of the year */
	public static final IRI quarter = create("quarter");
	/** Unix epoch seconds */
	public static final IRI epoch = create("epoch");
	/** Unix epoch milliseconds */
	public static final IRI epochMillis = create("epochMillis");
	/** Construct dateTime from Unix epoch seconds */
	public static final IRI fromUnixtime = create("fromUnixtime");
	/** Construct dateTime from Unix epoch milliseconds */
	public static final IRI fromEpochMillis = create("fromEpochMillis");
	/** Format a dateTime using a pattern */
	public static final IRI dateFormat = create("dateFormat");
	/** Parse a string to a dateTime using a pattern */
	public static final IRI parseDate = create("parseDate");
	/** Construct a dateTime from integer date parts */
	public static final IRI makeDate = create("makeDate");
	/** Compute duration between two dateTimes */
	public static final IRI age = create("age");
	/** Convert datetime to a different time zone */
	public static final IRI atTimeZone = create("atTimeZone");
}
