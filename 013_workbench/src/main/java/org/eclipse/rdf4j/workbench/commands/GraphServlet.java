/*
 * Serves the graph explorer's settings, a repository-size count and the results of one SPARQL
 * query. A GET reports repository id, access flags and configured limits, or the repository size
 * when `search-size=true`. A POST reads a query from a raw body or the `query` parameter and
 * checks its size, the workbench policy and its form. It then runs the query with the inference,
 * timeout and row limits drawn from the request or init defaults, and streams SPARQL JSON. `init`
 * must run first so the limits hold configured values.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.eclipse.rdf4j.common.exception.RDF4JException;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.QueryResultHandlerException;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.impl.BNodeOrigins;
import org.eclipse.rdf4j.query.impl.ListBindingSet;
import org.eclipse.rdf4j.query.parser.ParsedGraphQuery;
import org.eclipse.rdf4j.query.parser.ParsedQuery;
import org.eclipse.rdf4j.query.parser.ParsedTupleQuery;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.eclipse.rdf4j.query.resultio.sparqljson.SPARQLResultsJSONWriter;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.http.HTTPRepository;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicy;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicyLoader;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Drives the graph explorer: serves its configuration and runs a single SPARQL query to fill the graph.
 */
public class GraphServlet extends TransformationServlet {

	/** Init parameter naming the maximum accepted query length, in characters. */
	public static final String MAX_QUERY_LENGTH_PARAM = "graph-max-query-length";

	/** Default maximum query length, in characters. */
	public static final int DEFAULT_MAX_QUERY_LENGTH = 150_000;

	/** Init parameter capping the number of rows a single query may return. */
	public static final String MAX_RESULT_ROWS_PARAM = "graph-max-result-rows";

	/** Init parameter capping the time a single query may run, in seconds. */
	public static final String MAX_QUERY_TIMEOUT_PARAM = "graph-max-query-timeout";

	/** Default cap on the number of rows a single query may return. */
	public static final int DEFAULT_MAX_RESULT_ROWS = 5_000;

	/** Default cap on the time a single query may run, in seconds. */
	public static final int DEFAULT_MAX_QUERY_TIMEOUT = 60;

	private static final String SPARQL_QUERY_CONTENT_TYPE = "application/sparql-query";

	private static final String SPARQL_RESULTS_JSON = "application/sparql-results+json";

	private static final String QUERY_EXECUTION_FEATURE = "query-execution";

	/**
	 * The lambda reads `repository` each time a count runs, not when this field is built;
	 * `destroy` shuts it down.
	 */
	private final BrowseList searchCounts = new BrowseList(() -> repository);

	/**
	 * Each of these three limits starts at its default and is replaced in `init` when an init
	 * parameter is given.
	 */
	private int maxQueryLength = DEFAULT_MAX_QUERY_LENGTH;

	private int maxResultRows = DEFAULT_MAX_RESULT_ROWS;

	private int maxQueryTimeout = DEFAULT_MAX_QUERY_TIMEOUT;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		String configured = config.getInitParameter(MAX_QUERY_LENGTH_PARAM);
		if (configured != null && !configured.isBlank()) {
			try {
				// Surrounding whitespace is trimmed, so " 2000 " parses as 2000.
				maxQueryLength = Integer.parseInt(configured.trim());
			} catch (NumberFormatException e) {
				throw new ServletException(MAX_QUERY_LENGTH_PARAM + " must be an integer: " + configured, e);
			}
			if (maxQueryLength <= 0) {
				throw new ServletException(MAX_QUERY_LENGTH_PARAM + " must be positive: " + configured);
			}
		}
		// This runs even when the parameter is absent; the cap keeps `4 * maxQueryLength` in
		// `readQuery` within `int` range (at most 4,000,000).
		if (maxQueryLength > 1_000_000) {
			throw new ServletException(MAX_QUERY_LENGTH_PARAM + " must not exceed 1000000");
		}

		maxResultRows = positiveLimit(config, MAX_RESULT_ROWS_PARAM, DEFAULT_MAX_RESULT_ROWS);
		maxQueryTimeout = positiveLimit(config, MAX_QUERY_TIMEOUT_PARAM, DEFAULT_MAX_QUERY_TIMEOUT);
	}

	/**
	 * A missing or blank parameter yields `fallback`; zero, negative or non-numeric text fails
	 * `init` with a `ServletException`.
	 */
	private static int positiveLimit(ServletConfig config, String name, int fallback) throws ServletException {
		String configured = config.getInitParameter(name);
		if (configured == null || configured.isBlank()) {
			return fallback;
		}
		try {
			int value = Integer.parseInt(configured.trim());
			if (value > 0) {
				return value;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new ServletException(name + " must be a positive integer: " + configured);
	}

	@Override
	public String[] getCookieNames() {
		// These match the request parameters read through `evaluationOption` for inference and
		// timeout.
		return new String[] { "infer", "query-timeout" };
	}

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		// Only the exact lowercase string "true" selects the size report; anything else gets the
		// settings row.
		if ("true".equals(req.getParameter("search-size"))) {
			searchSize(resp);
			return;
		}
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		// The settings row lists id, readability, writability and both limits, so the client can
		// enforce the same query length and row cap.
		builder.start("id", "readable", "writeable", "max-query-length", "max-result-rows");
		builder.link(List.of("info"));
		builder.result(info.getId(), info.isReadable(), info.isWritable(), maxQueryLength, maxResultRows);
		builder.end();
	}

	/** Reports the repository size for the graph explorer's search, counted within a time budget. */
	private void searchSize(HttpServletResponse resp) throws IOException {
		if (!info.isReadable() || !isQueryFeatureEnabled(QUERY_EXECUTION_FEATURE)) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		Long size = null;
		try {
			// The count is shared under the key "graph-search-size" with a 2000 ms budget; an
			// empty result or any exception leaves `size` null, written as JSON `{"size":null}`.
			size = searchCounts.sharedWithinBudget("graph-search-size", () -> {
				try (RepositoryConnection connection = repository.getConnection()) {
					return connection.size();
				}
			}, 2000L).orElse(null);
		} catch (Exception e) {
			log.debug("Could not determine repository size for graph search", e);
		}
		resp.setContentType("application/json");
		resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
		resp.setHeader("Cache-Control", "no-store");
		resp.getOutputStream().write(("{\"size\":" + size + "}").getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void destroy() {
		searchCounts.shutdown();
		super.destroy();
	}

	@Override
	protected void doPost(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		String queryText;
		try {
			// A raw body larger than the byte bound is turned into a 413 here, before its text is
			// ever built.
			queryText = readQuery(req);
		} catch (QueryBodyTooLargeException e) {
			reject(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
					"The query exceeds the maximum of " + maxQueryLength + " characters.");
			return;
		}
		if (queryText == null || queryText.isBlank()) {
			reject(resp, HttpServletResponse.SC_BAD_REQUEST,
					"A SPARQL SELECT, CONSTRUCT or DESCRIBE query is required.");
			return;
		}
		// This checks decoded characters, while `readQuery` bounds bytes, so a body within the
		// byte bound can still be too long.
		if (queryText.length() > maxQueryLength) {
			reject(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
					"The query exceeds the maximum of " + maxQueryLength + " characters.");
			return;
		}
		// Size and emptiness are checked before the policy, so oversized or empty posts get 413 or
		// 400 even where execution is disabled.
		if (!isQueryFeatureEnabled(QUERY_EXECUTION_FEATURE)) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		ParsedQuery parsed;
		try {
			// Parsing here only classifies the query; ASK and update forms parse but are refused
			// next.
			parsed = QueryParserUtil.parseQuery(QueryLanguage.SPARQL, queryText, null);
		} catch (MalformedQueryException e) {
			reject(resp, HttpServletResponse.SC_BAD_REQUEST, "Malformed query: " + e.getMessage());
			return;
		}
		if (!(parsed instanceof ParsedTupleQuery) && !(parsed instanceof ParsedGraphQuery)) {
			reject(resp, HttpServletResponse.SC_BAD_REQUEST,
					"The graph explorer runs SELECT, CONSTRUCT or DESCRIBE queries.");
			return;
		}

		try (RepositoryConnection connection = repository.getConnection()) {
			// Enabled on the connection before the query is prepared and evaluated on it.
			HTTPRepository.setBNodeOriginEnabled(connection, true);
			Query query = (parsed instanceof ParsedGraphQuery)
					? connection.prepareGraphQuery(QueryLanguage.SPARQL, queryText)
					: connection.prepareTupleQuery(QueryLanguage.SPARQL, queryText);
			// Inference and timeout come from the request only when the policy allows those
			// features, otherwise from `default-` init parameters.
			query.setIncludeInferred(includeInferred(req));
			query.setMaxExecutionTime(queryTimeout(req));
			ValueFactory factory = connection.getValueFactory();
			long limit = rowLimit(req);
			try {
				if (query instanceof GraphQuery graphQuery) {
					writeStatements(graphQuery, resp, factory, limit);
				} else {
					writeSolutions((TupleQuery) query, resp, factory, limit);
				}
			} catch (QueryInterruptedException e) {
				failEvaluation(resp, HttpServletResponse.SC_REQUEST_TIMEOUT,
						Objects.requireNonNullElse(e.getMessage(), "Query evaluation took too long."), e);
			} catch (QueryEvaluationException e) {
				failEvaluation(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"Query evaluation failed: " + e.getMessage(), e);
			} catch (MalformedQueryException e) {
				failEvaluation(resp, HttpServletResponse.SC_BAD_REQUEST, "Malformed query: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * The 200 status and headers are set only after evaluation has begun, so errors raised before
	 * this can still become other statuses.
	 */
	private static OriginJSONWriter startResponse(HttpServletResponse resp, ValueFactory factory) throws IOException {
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType(SPARQL_RESULTS_JSON);
		resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
		resp.setHeader("Cache-Control", "no-store");
		return new OriginJSONWriter(resp.getOutputStream(), factory);
	}

	private static void failEvaluation(HttpServletResponse resp, int status, String message, RDF4JException e)
			throws IOException {
		// Once headers or data have gone out the status cannot change, so the exception is
		// rethrown; otherwise buffered output is discarded and a plain-text error replaces it.
		if (resp.isCommitted()) {
			throw e;
		}
		resp.resetBuffer();
		reject(resp, status, message);
	}

	/**
	 * Emits blank nodes as {@code bnode} terms whose value is the raw node ID and which carry the
	 * {@code rdf4j:reference} flag when the origins mark the node as a reference, and records whether the result was
	 * truncated.
	 */
	private static final class OriginJSONWriter extends SPARQLResultsJSONWriter {

		/**
		 * Built from the connection's value factory and queried per blank node to decide the
		 * reference flag.
		 */
		private final BNodeOrigins origins;

		/**
		 * Stays false unless set before `endQueryResult`; both writers set it.
		 */
		private boolean truncated;

		private OriginJSONWriter(OutputStream output, ValueFactory factory) {
			super(output);
			origins = new BNodeOrigins(factory);
		}

		@Override
		protected void writeValue(Value value) throws QueryResultHandlerException {
			if (value instanceof BNode blank) {
				// Blank nodes are written by hand so the value is the raw node ID rather than the
				// superclass's form, and other values go through unchanged.
				jg.writeStartObject();
				jg.writeStringProperty("type", "bnode");
				jg.writeStringProperty("value", BNodeOrigins.rawID(blank));
				if (origins.isReference(blank)) {
					jg.writeBooleanProperty("rdf4j:reference", true);
				}
				jg.writeEndObject();
			} else {
				super.writeValue(value);
			}
		}

		/** Whether the query-row limit cut the result set short, recorded in the response. */
		private void truncated(boolean cut) {
			truncated = cut;
		}

		@Override
		protected void endDocument() {
			// Written before the superclass finishes the document, so every response carries the
			// flag, true or false.
			jg.writeBooleanProperty("rdf4j:truncated", truncated);
			super.endDocument();
		}
	}

	/** Streams a graph-query result as solutions, one per statement. */
	private static void writeStatements(GraphQuery query, HttpServletResponse resp, ValueFactory factory, long limit)
			throws IOException {
		// Each statement becomes a row, with subject as source and object as target.
		List<String> names = List.of("source", "predicate", "target");
		try (GraphQueryResult statements = query.evaluate()) {
			statements.hasNext(); // force evaluation so errors surface before the response is started
			OriginJSONWriter writer = startResponse(resp, factory);
			writer.startQueryResult(names);
			long written = 0;
			// `written` increments even when the limit test fails, which marks truncation: with
			// limit 2 and three statements, the third test sees 2 < 2 false and leaves `written`
			// at 3, so 3 > 2 reports truncated; with exactly two statements `hasNext` is false
			// first, `written` stays 2 and nothing is flagged.
			while (statements.hasNext() && written++ < limit) {
				Statement statement = statements.next();
				writer.handleSolution(new ListBindingSet(names, statement.getSubject(), statement.getPredicate(),
						statement.getObject()));
			}
			writer.truncated(written > limit);
			writer.endQueryResult();
		}
	}

	/** Streams a tuple-query result as solutions, stopping once {@code limit} rows have been written. */
	private static void writeSolutions(TupleQuery query, HttpServletResponse resp, ValueFactory factory, long limit)
			throws IOException {
		try (TupleQueryResult solutions = query.evaluate()) {
			// Column names are taken from the result, so they follow the query's projection.
			List<String> names = solutions.getBindingNames();
			solutions.hasNext(); // force evaluation so errors surface before the response is started
			OriginJSONWriter writer = startResponse(resp, factory);
			writer.startQueryResult(names);
			long written = 0;
			// The same counter trick as in `writeStatements`: one row past the limit makes
			// `written` exceed `limit`.
			while (solutions.hasNext() && written++ < limit) {
				writer.handleSolution(solutions.next());
			}
			writer.truncated(written > limit);
			writer.endQueryResult();
		}
	}

	/** The row limit the client asked for, clamped so it can never exceed the configured ceiling. */
	private long rowLimit(WorkbenchRequest req) {
		// Read from the underlying request rather than the workbench wrapper.
		String limit = req.getRequest().getParameter("row-limit");
		if (limit == null || limit.isBlank()) {
			return maxResultRows;
		}
		try {
			long value = Long.parseLong(limit.trim());
			// With a ceiling of 5000, a request for 200 gets 200, 9000 gets 5000, and 0 or -3 get
			// 5000.
			return value > 0 ? Math.min(value, maxResultRows) : maxResultRows;
		} catch (NumberFormatException e) {
			// lexically garbage requests keep the configured ceiling rather than failing the query
		}
		return maxResultRows;
	}

	private String readQuery(WorkbenchRequest req) throws IOException {
		String contentType = req.getContentType();
		// Matching is by prefix and case-insensitive, so "Application/SPARQL-Query; charset=utf-8"
		// is still read as a raw body.
		if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith(SPARQL_QUERY_CONTENT_TYPE)) {
			// Bound the raw byte read (UTF-8 needs at most 4 bytes per character) so a body without a
			// Content-Length cannot be buffered unbounded; the character limit is enforced by the caller.
			int maxBytes = 4 * maxQueryLength;
			// Reading one byte past the bound lets a body of exactly `maxBytes` pass and reveals
			// any longer one; with the default 150,000 characters that is at most 600,001 bytes.
			byte[] bytes = req.getInputStream().readNBytes(maxBytes + 1);
			if (bytes.length > maxBytes) {
				throw new QueryBodyTooLargeException();
			}
			return new String(bytes, StandardCharsets.UTF_8);
		}
		// For other content types the query comes from the `query` parameter and may be null,
		// which `doPost` rejects as a bad request.
		return req.getParameter("query");
	}

	/** Thrown while reading a SPARQL query body that exceeds the configured input bound before any query is parsed. */
	private static final class QueryBodyTooLargeException extends IOException {

		private static final long serialVersionUID = 1L;
	}

	private boolean includeInferred(WorkbenchRequest req) {
		String infer = evaluationOption(req, "infer", "query-inferred-statements");
		// Inference is on when the value is missing or blank; otherwise only a case-insensitive
		// "true" enables it, and any other text turns it off.
		return infer == null || infer.isBlank() || Boolean.parseBoolean(infer);
	}

	private int queryTimeout(WorkbenchRequest req) {
		// The timeout is in seconds, matching the configured ceiling it is clamped to.
		String timeout = evaluationOption(req, "query-timeout", "query-timeout");
		if (timeout == null || timeout.isBlank()) {
			return maxQueryTimeout;
		}
		try {
			int requested = Integer.parseInt(timeout.trim());
			// With a 60-second ceiling, a request for 30 gets 30, 120 gets 60, and 0 or a negative
			// value gets 60.
			return requested > 0 ? Math.min(requested, maxQueryTimeout) : maxQueryTimeout;
		} catch (NumberFormatException e) {
			// lexically garbage requests keep the configured ceiling
		}
		return maxQueryTimeout;
	}

	/**
	 * This does not clear earlier output, so callers reach it only before the response is written
	 * or, as `failEvaluation` does, after resetting the buffer.
	 */
	private static void reject(HttpServletResponse resp, int status, String message) throws IOException {
		resp.setStatus(status);
		resp.setContentType("text/plain");
		resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
		resp.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
	}

	private String evaluationOption(WorkbenchRequest req, String parameter, String featureId) {
		if (isQueryFeatureEnabled(featureId)) {
			return req.getParameter(parameter);
		}
		// When the feature is off the client value is ignored and the init parameter
		// `default-infer` or `default-query-timeout` applies, or null when there is no config.
		return config == null ? null : config.getInitParameter("default-" + parameter);
	}

	private boolean isQueryFeatureEnabled(String featureId) {
		WorkbenchPolicy policy = getWorkbenchPolicy();
		// A null policy, as when `config` is null, treats every feature as enabled.
		return policy == null || policy.isQueryFeatureEnabled(featureId);
	}

	protected WorkbenchPolicy getWorkbenchPolicy() {
		if (config == null) {
			return null;
		}
		try {
			// A policy load failure is wrapped unchecked, so it reaches the caller through methods
			// that do not declare `ServletException`.
			return WorkbenchPolicyLoader.getPolicy(config.getServletContext(), appConfig);
		} catch (ServletException e) {
			throw new IllegalStateException("Could not load the workbench policy", e);
		}
	}
}
