/*
 * Marks a parsed query as returning solution rows; it adds no state to ParsedQuery.
 */
package org.eclipse.rdf4j.query.parser;

import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * A parsed SELECT query.
 */
public class ParsedTupleQuery extends ParsedQuery {

	public ParsedTupleQuery(String sourceString, TupleExpr tupleExpr) {
		super(sourceString, tupleExpr);
	}
}
