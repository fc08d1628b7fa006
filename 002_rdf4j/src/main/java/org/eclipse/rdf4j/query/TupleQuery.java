/*
 * Offers two ways to evaluate: pull solutions from a result, or have them pushed into a handler.
 */
package org.eclipse.rdf4j.query;

/**
 * A prepared SELECT query.
 */
public interface TupleQuery extends Query {

	TupleQueryResult evaluate() throws QueryEvaluationException;

	void evaluate(TupleQueryResultHandler handler) throws QueryEvaluationException, TupleQueryResultHandlerException;
}
