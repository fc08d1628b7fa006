package org.eclipse.rdf4j.query;

/**
 * A {@link QueryResultHandler} for the solutions of tuple queries.
 */
public interface TupleQueryResultHandler extends QueryResultHandler {
}
