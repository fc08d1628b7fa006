/*
 * Defines the IRI constants that name advanced aggregate functions, such as statistical,
 * conditional, selection, approximate and array-building aggregates, under one namespace. Query
 * code can use these constants instead of spelling out the IRIs. Each function IRI is built by
 * passing its local name to the private create helper, and NS pairs that namespace with the agg
 * prefix.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Vocabulary constants for the RDF4J advanced aggregate function namespace.
 *
 */
public final class AGGF {

	/**
	 * The private constructor keeps the class from being instantiated, so its members are used
	 * only as static constants.
	 */
	private AGGF() {
	}

	/** http://rdf4j.org/aggregate# */
	public static final String NAMESPACE = "http://rdf4j.org/aggregate#";

	/** agg */
	public static final String PREFIX = "agg";

	/** http://rdf4j.org/aggregate# */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	private static IRI create(String localName) {
		return Vocabularies.createIRI(NAMESPACE, localName);
	}

	// Statistical
	public static final IRI stdev = create("stdev");
	public static final IRI stdev_population = create("stdev_population");
	public static final IRI variance = create("variance");
	public static final IRI variance_population = create("variance_population");
	public static final IRI median = create("median");
	public static final IRI mode = create("mode");
	public static final IRI percentileCont = create("percentileCont");
	public static final IRI percentileDisc = create("percentileDisc");
	public static final IRI corr = create("corr");
	public static final IRI covarPop = create("covarPop");
	public static final IRI covarSamp = create("covarSamp");

	// Conditional/Boolean
	public static final IRI countIf = create("countIf");
	public static final IRI boolAnd = create("boolAnd");
	public static final IRI boolOr = create("boolOr");

	// Selection
	public static final IRI first = create("first");
	public static final IRI last = create("last");
	public static final IRI argMin = create("argMin");
	public static final IRI argMax = create("argMax");

	// Approximate
	public static final IRI approxCountDistinct = create("approxCountDistinct");
	public static final IRI approxQuantile = create("approxQuantile");
	public static final IRI histogram = create("histogram");

	// Array construction
	public static final IRI arrayAgg = create("arrayAgg");
}
