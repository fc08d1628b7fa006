/*
 * Runs an ASK query on a server. Each call to evaluate sends the query's parameters through the
 * session given at construction and returns the server's true or false answer.
 */
package org.eclipse.rdf4j.repository.http;

import org.eclipse.rdf4j.http.client.SPARQLProtocolSession;
import org.eclipse.rdf4j.http.client.query.AbstractHTTPQuery;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * An ASK query on an {@link HTTPRepository}.
 */
public class HTTPBooleanQuery extends AbstractHTTPQuery implements BooleanQuery {

	public HTTPBooleanQuery(SPARQLProtocolSession httpClient, String query, String baseURI) {
		super(httpClient, query, baseURI);
	}

	@Override
	public boolean evaluate() throws QueryEvaluationException {
		return getHttpClient().sendBooleanQuery(queryParameters());
	}
}
