/*
 * Turns query or update text into a parsed form. Each operation has a full form that takes options
 * and a two-argument form that supplies the default options.
 */
package org.eclipse.rdf4j.query.parser;

import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryParseOptions;

/**
 * Parses the text of a query or an update into its algebra.
 */
public interface QueryParser {

	ParsedQuery parseQuery(String queryStr, String baseURI, QueryParseOptions options)
			throws MalformedQueryException;

	/**
	 * Implementations need only the three-argument methods, because these defaults delegate to
	 * them.
	 */
	default ParsedQuery parseQuery(String queryStr, String baseURI) throws MalformedQueryException {
		return parseQuery(queryStr, baseURI, QueryParseOptions.DEFAULT);
	}

	ParsedUpdate parseUpdate(String updateStr, String baseURI, QueryParseOptions options)
			throws MalformedQueryException;

	default ParsedUpdate parseUpdate(String updateStr, String baseURI) throws MalformedQueryException {
		return parseUpdate(updateStr, baseURI, QueryParseOptions.DEFAULT);
	}
}
