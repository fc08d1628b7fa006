package org.eclipse.rdf4j.query.parser;

import java.util.Map;

import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * A parsed CONSTRUCT or DESCRIBE query, with the prefixes that the query declares.
 */
public class ParsedGraphQuery extends ParsedQuery {

	private final Map<String, String> queryNamespaces;

	public ParsedGraphQuery(String sourceString, TupleExpr tupleExpr, Map<String, String> namespaces) {
		super(sourceString, tupleExpr);
		this.queryNamespaces = namespaces;
	}

	public Map<String, String> getQueryNamespaces() {
		return queryNamespaces;
	}
}
