package org.eclipse.rdf4j.http.client.query;

import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.http.client.QueryRequestContext;
import org.eclipse.rdf4j.http.client.SPARQLProtocolSession;
import org.eclipse.rdf4j.http.protocol.Protocol;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder.SlowQueryContext;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * A query that is sent to a SPARQL endpoint. It runs under the request id of the thread's
 * {@link QueryRequestContext}, if any, so that it can be cancelled by that id, and with the LMDB strategy forced in the
 * thread's {@link SlowQueryContextHolder} context, if any.
 */
public abstract class AbstractHTTPQuery extends AbstractHTTPOperation implements Query {

	private static final ObjectMapper JSON = new ObjectMapper();

	private boolean lmdbResultCacheRequested;

	protected AbstractHTTPQuery(SPARQLProtocolSession httpClient, String query, String baseURI) {
		super(httpClient, query, baseURI);
	}

	/**
	 * Asks a server's LMDB store to answer this query from, and keep its result in, its query result cache.
	 */
	public void setLmdbResultCacheRequested(boolean requested) {
		lmdbResultCacheRequested = requested;
	}

	public boolean isLmdbResultCacheRequested() {
		return lmdbResultCacheRequested;
	}

	/**
	 * The parameters of the query's request, with the thread's query request id and the LMDB strategy forced in the
	 * thread's query context.
	 */
	protected List<Map.Entry<String, String>> queryParameters() {
		List<Map.Entry<String, String>> parameters = parameters(Protocol.QUERY, Protocol.DEFAULT_GRAPH,
				Protocol.NAMED_GRAPH);
		String requestId = QueryRequestContext.getQueryRequestId();
		if (requestId != null) {
			parameters.add(Map.entry(Protocol.QUERY_REQUEST_ID, requestId));
		}
		if (lmdbResultCacheRequested) {
			parameters.add(Map.entry(Protocol.LMDB_RESULT_CACHE, "true"));
		}
		SlowQueryContext context = SlowQueryContextHolder.get();
		if (context != null && context.getForcedExecutionStrategy() != null) {
			parameters.add(Map.entry(Protocol.LMDB_STRATEGY, context.getForcedExecutionStrategy()));
		}
		return parameters;
	}

	/**
	 * The plan of the query as the server explains it.
	 */
	@Override
	public Explanation explain(Explanation.Level level) {
		List<Map.Entry<String, String>> parameters = queryParameters();
		parameters.add(Map.entry(Protocol.EXPLAIN, level.name()));
		JsonNode explanation = JSON.readTree(getHttpClient().sendExplain(parameters));
		String json = explanation.path("json").asString();
		String text = explanation.path("text").asString();
		return new Explanation() {
			@Override
			public Object tupleExpr() {
				return null;
			}

			@Override
			public String toJson() {
				return json;
			}

			@Override
			public String toString() {
				return text;
			}
		};
	}
}
