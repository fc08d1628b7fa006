package org.eclipse.rdf4j.query;

/**
 * A prepared CONSTRUCT or DESCRIBE query.
 */
public interface GraphQuery extends Query {

	GraphQueryResult evaluate() throws QueryEvaluationException;
}
