/*
 * Runs a SELECT query on a server through the session given at construction. The answer is taken
 * one of two ways: as a result the caller iterates, or passed to a handler that the caller
 * supplies.
 */
package org.eclipse.rdf4j.repository.http;

import org.eclipse.rdf4j.http.client.SPARQLProtocolSession;
import org.eclipse.rdf4j.http.client.query.AbstractHTTPQuery;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.query.TupleQueryResultHandlerException;

/**
 * A SELECT query on an {@link HTTPRepository}.
 */
public class HTTPTupleQuery extends AbstractHTTPQuery implements TupleQuery {

	public HTTPTupleQuery(SPARQLProtocolSession httpClient, String query, String baseURI) {
		super(httpClient, query, baseURI);
	}

	@Override
	public TupleQueryResult evaluate() throws QueryEvaluationException {
		return getHttpClient().sendTupleQuery(queryParameters());
	}

	@Override
	public void evaluate(TupleQueryResultHandler handler)
			throws QueryEvaluationException, TupleQueryResultHandlerException {
		// Here the solutions go to the handler and nothing is returned, so there is no result for
		// the caller to keep or close.
		getHttpClient().sendTupleQuery(queryParameters(), handler);
	}
}
