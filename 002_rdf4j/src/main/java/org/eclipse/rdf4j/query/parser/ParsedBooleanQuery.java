/*
 * Marks a parsed query as an ASK query; it adds no state beyond ParsedQuery.
 */
package org.eclipse.rdf4j.query.parser;

import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * A parsed ASK query.
 */
public class ParsedBooleanQuery extends ParsedQuery {

	public ParsedBooleanQuery(String sourceString, TupleExpr tupleExpr) {
		super(sourceString, tupleExpr);
	}
}
