/*
 * Provides static entry points that pick a parser by language and then parse, building a new
 * parser on each call. The typed variants parse generically and then check that the result is of
 * the expected kind. A query of another kind therefore fails as malformed rather than with a cast
 * error.
 */
package org.eclipse.rdf4j.query.parser;

import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.QueryParseOptions;
import org.eclipse.rdf4j.query.parser.sparql.SPARQLParser;

/**
 * Parses queries and updates of a given language.
 */
public final class QueryParserUtil {

	private QueryParserUtil() {
	}

	/**
	 * Only SPARQL is supported; any other language, including null, throws
	 * IllegalArgumentException.
	 */
	public static QueryParser createParser(QueryLanguage ql) {
		if (QueryLanguage.SPARQL == ql) {
			return new SPARQLParser();
		}
		throw new IllegalArgumentException("No parser for query language " + ql);
	}

	public static ParsedQuery parseQuery(QueryLanguage ql, String queryStr, String baseURI)
			throws MalformedQueryException {
		return parseQuery(ql, queryStr, baseURI, QueryParseOptions.DEFAULT);
	}

	public static ParsedQuery parseQuery(QueryLanguage ql, String queryStr, String baseURI,
			QueryParseOptions options) throws MalformedQueryException {
		return createParser(ql).parseQuery(queryStr, baseURI, options);
	}

	public static ParsedTupleQuery parseTupleQuery(QueryLanguage ql, String queryStr, String baseURI)
			throws MalformedQueryException {
		return parseTupleQuery(ql, queryStr, baseURI, QueryParseOptions.DEFAULT);
	}

	public static ParsedTupleQuery parseTupleQuery(QueryLanguage ql, String queryStr, String baseURI,
			QueryParseOptions options) throws MalformedQueryException {
		return as(ParsedTupleQuery.class, parseQuery(ql, queryStr, baseURI, options), "tuple");
	}

	public static ParsedGraphQuery parseGraphQuery(QueryLanguage ql, String queryStr, String baseURI)
			throws MalformedQueryException {
		// Unlike the tuple variant, the graph and boolean variants take no options and always
		// parse with the defaults.
		return as(ParsedGraphQuery.class, parseQuery(ql, queryStr, baseURI), "graph");
	}

	public static ParsedBooleanQuery parseBooleanQuery(QueryLanguage ql, String queryStr, String baseURI)
			throws MalformedQueryException {
		return as(ParsedBooleanQuery.class, parseQuery(ql, queryStr, baseURI), "boolean");
	}

	public static ParsedUpdate parseUpdate(QueryLanguage ql, String updateStr, String baseURI)
			throws MalformedQueryException {
		return parseUpdate(ql, updateStr, baseURI, QueryParseOptions.DEFAULT);
	}

	public static ParsedUpdate parseUpdate(QueryLanguage ql, String updateStr, String baseURI,
			QueryParseOptions options) throws MalformedQueryException {
		return createParser(ql).parseUpdate(updateStr, baseURI, options);
	}

	/**
	 * Turns a parsed query of the wrong kind into a MalformedQueryException that quotes the source
	 * text. For example, parseTupleQuery on an ASK query gets a ParsedBooleanQuery, which fails
	 * the isInstance check with "Not a tuple query".
	 */
	private static <T extends ParsedQuery> T as(Class<T> type, ParsedQuery query, String kind) {
		if (!type.isInstance(query)) {
			throw new MalformedQueryException("Not a " + kind + " query: " + query.getSourceString());
		}
		return type.cast(query);
	}
}
