package org.eclipse.rdf4j.query;

import java.util.Map;

import org.eclipse.rdf4j.model.Statement;

/**
 * The statements of a graph query, with the namespace prefixes that the query declared.
 */
public interface GraphQueryResult extends QueryResult<Statement> {

	Map<String, String> getNamespaces() throws QueryEvaluationException;
}
