/*
 * Runs a CONSTRUCT or DESCRIBE query on a server. Each call to evaluate sends the query's
 * parameters through the session given at construction and returns the server's answer as a result
 * of statements.
 */
package org.eclipse.rdf4j.repository.http;

import org.eclipse.rdf4j.http.client.SPARQLProtocolSession;
import org.eclipse.rdf4j.http.client.query.AbstractHTTPQuery;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * A CONSTRUCT or DESCRIBE query on an {@link HTTPRepository}.
 */
public class HTTPGraphQuery extends AbstractHTTPQuery implements GraphQuery {

	public HTTPGraphQuery(SPARQLProtocolSession httpClient, String query, String baseURI) {
		super(httpClient, query, baseURI);
	}

	@Override
	public GraphQueryResult evaluate() throws QueryEvaluationException {
		return getHttpClient().sendGraphQuery(queryParameters());
	}
}
