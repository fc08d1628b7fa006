package org.eclipse.rdf4j.query;

/**
 * A prepared ASK query.
 */
public interface BooleanQuery extends Query {

	boolean evaluate() throws QueryEvaluationException;
}
