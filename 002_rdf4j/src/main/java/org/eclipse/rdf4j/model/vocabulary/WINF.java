package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Window function vocabulary.
 */
public final class WINF {

	/**
	 * Not instantiable; the class only holds vocabulary constants.
	 */
	private WINF() {
	}

	/** RDF4J window function namespace. */
	public static final String NAMESPACE = "http://rdf4j.org/function/window#";
	/** Preferred prefix for the window function namespace. */
	public static final String PREFIX = "winf";
	/** Namespace object. */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	private static IRI create(String localName) {
		return Vocabularies.createIRI(NAMESPACE, localName);
	}

	/** Row number function ({@code winf:rowNumber}). */
	public static final IRI rowNumber = create("rowNumber");
	/** Rank function ({@code winf:rank}). */
	public static final IRI rank = create("rank");
	/** Dense rank function ({@code winf:denseRank}). */
	public static final IRI denseRank = create("denseRank");
	/** Ntile function ({@code winf:ntile}). */
	public static final IRI ntile = create("ntile");
	/** Lag function ({@code winf:lag}). */
	public static final IRI lag = create("lag");
	/** Lead function ({@code winf:lead}). */
	public static final IRI lead = create("lead");
	/** First value function ({@code winf:firstValue}). */
	public static final IRI firstValue = create("firstValue");
	/** Last value function ({@code winf:lastValue}). */
	public static final IRI lastValue = create("lastValue");
	/** Nth value function ({@code winf:nthValue}). */
	public static final IRI nthValue = create("nthValue");
	/** Percent rank function ({@code winf:percentRank}). */
	public static final IRI percentRank = create("percentRank");
	/** Cumulative distribution function ({@code winf:cumeDist}). */
	public static final IRI cumeDist = create("cumeDist");
	/** Sum window aggregate ({@code winf:sum}). */
	public static final IRI sum = create("sum");
	/** Average window aggregate ({@code winf:avg}). */
	public static final IRI avg = create("avg");
	/** Count window aggregate ({@code winf:count}). */
	public static final IRI count = create("count");
	/** Minimum window aggregate ({@code winf:min}). */
	public static final IRI min = create("min");
	/** Maximum window aggregate ({@code winf:max}). */
	public static final IRI max = create("max");
	/** Partition-by clause ({@code winf:partitionBy}). */
	public static final IRI partitionBy = create("partitionBy");
	/** Order-by clause ({@code winf:orderBy}). */
	public static final IRI orderBy = create("orderBy");
	/** Ascending sort direction ({@code winf:asc}). */
	public static final IRI asc = create("asc");
	/** Descending sort direction ({@code winf:desc}). */
	public static final IRI desc = create("desc");
	/** Rows frame mode ({@code winf:rows}). */
	public static final IRI rows = create("rows");
	/** Range frame mode ({@code winf:range}). */
	public static final IRI range = create("range");
}
