package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Text search functions vocabulary.
 */
public final class TEXTF {

	/**
	 * Not instantiable; the class only holds vocabulary constants.
	 */
	private TEXTF() {
	}

	/** RDF4J text function namespace. */
	public static final String NAMESPACE = "http://rdf4j.org/function/text#";
	/** Preferred prefix for the text function namespace. */
	public static final String PREFIX = "textf";
	/** Namespace object. */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	private static IRI create(String localName) {
		return Vocabularies.createIRI(NAMESPACE, localName);
	}

	/** Edit distance function ({@code textf:levenshtein}). */
	public static final IRI levenshtein = create("levenshtein");
	/** Damerau-Levenshtein distance function ({@code textf:damerauLevenshtein}). */
	public static final IRI damerauLevenshtein = create("damerauLevenshtein");
	/** Jaro similarity function ({@code textf:jaroSimilarity}). */
	public static final IRI jaroSimilarity = create("jaroSimilarity");
	/** Jaro-Winkler similarity function ({@code textf:jaroWinkler}). */
	public static final IRI jaroWinkler = create("jaroWinkler");
	/** Soundex function ({@code textf:soundex}). */
	public static final IRI soundex = create("soundex");
	/** Metaphone function ({@code textf:metaphone}). */
	public static final IRI metaphone = create("metaphone");
	/** N-gram trigram similarity function ({@code textf:trigramSimilarity}). */
	public static final IRI trigramSimilarity = create("trigramSimilarity");
	/** Case-insensitive like function ({@code textf:ilike}). */
	public static final IRI ilike = create("ilike");
	/** Tokenize function ({@code textf:tokenize}). */
	public static final IRI tokenize = create("tokenize");
	/** String to n-grams function ({@code textf:ngrams}). */
	public static final IRI ngrams = create("ngrams");
}
