/*
 * Stand-in for the server side of the repository protocol (http.protocol.Protocol), which no part holds and which
 * can't be had: a small HTTP server (the JDK's com.sun.net.httpserver) that serves the repositories of a
 * LocalRepositoryManager on a data folder over the endpoints that HTTPRepository and RemoteRepositoryManager call, and
 * no others. The work is done by the project's own repository, rio, result and cancellation classes: queries and
 * updates, statements, size, named graphs, namespaces, configurations (shown with their secrets redacted), blank-node
 * origins where the request asks for them, cancellation by request id (404 for an unknown one), an LMDB store's
 * forceable strategies and a query's forced one. Started with a user and password, it answers 401 to a request
 * without them.
 *
 *     java -cp "target/classes:$(cat target/cp.txt)" org.eclipse.rdf4j.http.server.standin.ProtocolServerStandIn \
 *         <port> <data folder> [<user> <password>]
 */
package org.eclipse.rdf4j.http.server.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.http.client.BNodeOriginTransport;
import org.eclipse.rdf4j.http.client.CancellableOperationCoordinator;
import org.eclipse.rdf4j.http.protocol.Protocol;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.Operation;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.Update;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.query.impl.ListBindingSet;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.query.parser.ParsedBooleanQuery;
import org.eclipse.rdf4j.query.parser.ParsedGraphQuery;
import org.eclipse.rdf4j.query.parser.ParsedQuery;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.eclipse.rdf4j.query.resultio.sparqljson.SPARQLResultsJSONWriter;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.config.RepositoryConfigSecrets;
import org.eclipse.rdf4j.repository.config.RepositoryConfigUtil;
import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;
import org.eclipse.rdf4j.repository.sail.SailQuery;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.repository.sail.SailRepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder.SlowQueryContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeForceableStrategies;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.databind.ObjectMapper;

public final class ProtocolServerStandIn implements AutoCloseable {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolServerStandIn.class);

	private static final ValueFactory VALUES = SimpleValueFactory.getInstance();

	private static final List<String> STATEMENT = List.of("subject", "predicate", "object", "context");

	private final HttpServer server;

	private final LocalRepositoryManager manager;

	private final byte[] authorization;

	private final CancellableOperationCoordinator queries = new CancellableOperationCoordinator();

	/**
	 * Serves the repositories under {@code dataDir} on a port of the loopback interface (0: a free one).
	 *
	 * @param username null to take every request without credentials
	 */
	public ProtocolServerStandIn(int port, File dataDir, String username, String password) throws IOException {
		manager = new LocalRepositoryManager(dataDir);
		manager.init();
		authorization = username == null ? null
				: ("Basic " + Base64.getEncoder().encodeToString((username + ":" + password)
						.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
		queries.shutdown();
		manager.shutDown();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2 && args.length != 4) {
			System.err.println("Usage: ProtocolServerStandIn <port> <data folder> [<user> <password>]");
			System.exit(2);
		}
		ProtocolServerStandIn standIn = new ProtocolServerStandIn(Integer.parseInt(args[0]), new File(args[1]),
				args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
		System.out.println("Protocol server stand-in on http://localhost:" + standIn.getPort() + "/ serving "
				+ new File(args[1]).getAbsolutePath());
	}

	private record Answer(int status, String contentType, byte[] body) {

		static Answer text(int status, String text) {
			return new Answer(status, Protocol.TEXT + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		boolean encodeOrigins = exchange.getRequestHeaders().containsKey(BNodeOriginTransport.HEADER);
		try {
			String given = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization != null && (given == null
					|| !MessageDigest.isEqual(authorization, given.getBytes(StandardCharsets.UTF_8)))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"repositories\"");
				answer = Answer.text(401, "Unauthorized");
			} else {
				answer = route(exchange, path(exchange), parameters(exchange), encodeOrigins);
			}
		} catch (MalformedQueryException | RDFParseException | RepositoryConfigException
				| IllegalArgumentException | IllegalStateException e) {
			answer = Answer.text(400, String.valueOf(e.getMessage()));
		} catch (QueryInterruptedException e) {
			answer = Answer.text(408, String.valueOf(e.getMessage()));
		} catch (RuntimeException e) {
			LOGGER.warn("Request {} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), e);
			answer = Answer.text(500, String.valueOf(e.getMessage()));
		}
		if (encodeOrigins && answer.status == 200) {
			exchange.getResponseHeaders().add(BNodeOriginTransport.HEADER, BNodeOriginTransport.VERSION);
		}
		if (answer.contentType != null) {
			exchange.getResponseHeaders().add("Content-Type", answer.contentType);
		}
		exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.body);
		}
	}

	private Answer route(HttpExchange exchange, List<String> path, Map<String, List<String>> parameters,
			boolean encodeOrigins) throws IOException {
		String method = exchange.getRequestMethod();
		if (path.equals(List.of(Protocol.PROTOCOL)) && "GET".equals(method)) {
			return Answer.text(200, Protocol.VERSION);
		}
		if (path.equals(List.of(Protocol.REPOSITORIES)) && "GET".equals(method)) {
			List<BindingSet> rows = new ArrayList<>();
			for (String id : manager.getRepositoryIDs()) {
				RepositoryConfig config = manager.getRepositoryConfig(id);
				rows.add(new ListBindingSet(List.of("id", "title"), VALUES.createLiteral(id),
						config == null || config.getTitle() == null ? null : VALUES.createLiteral(config.getTitle())));
			}
			return table(List.of("id", "title"), rows);
		}
		if (path.size() < 2 || !Protocol.REPOSITORIES.equals(path.get(0))) {
			return Answer.text(404, "Nothing at " + exchange.getRequestURI().getPath());
		}
		String id = path.get(1);
		List<String> rest = path.subList(2, path.size());
		if (rest.equals(List.of(Protocol.CONFIG))) {
			return config(id, method, parameters, exchange.getRequestBody().readAllBytes());
		}
		if (rest.isEmpty() && "DELETE".equals(method)) {
			return manager.removeRepository(id) ? Answer.text(204, "") : Answer.text(404, "No such repository: " + id);
		}
		if (rest.size() == 2 && Protocol.QUERIES.equals(rest.get(0)) && "DELETE".equals(method)) {
			if (!queries.cancel(id, rest.get(1))) {
				return Answer.text(404, "No query runs under request id " + rest.get(1));
			}
			LOGGER.info("Cancelled query {} on repository {}", rest.get(1), id);
			return Answer.text(204, "");
		}
		Repository repository = manager.getRepository(id);
		if (repository == null) {
			return Answer.text(404, "No such repository: " + id);
		}
		try (RepositoryConnection connection = repository.getConnection()) {
			if (rest.isEmpty() && parameters.containsKey(Protocol.UPDATE)) {
				update(connection, parameters);
				return Answer.text(204, "");
			}
			if (rest.isEmpty() && parameters.containsKey(Protocol.QUERY)) {
				// The store reads a forced strategy from the thread's query context, which SailQuery carries on.
				SlowQueryContextHolder.restore(new SlowQueryContext(first(parameters, Protocol.QUERY), null, false,
						first(parameters, Protocol.LMDB_STRATEGY)));
				try {
					return query(id, connection, parameters, encodeOrigins);
				} finally {
					SlowQueryContextHolder.restore(null);
				}
			}
			return repository(connection, rest, method, parameters, exchange.getRequestBody().readAllBytes());
		}
	}

	private Answer config(String id, String method, Map<String, List<String>> parameters, byte[] body)
			throws IOException {
		RepositoryConfig persisted = manager.getRepositoryConfig(id);
		if ("GET".equals(method)) {
			if (persisted == null) {
				return Answer.text(404, "No such repository: " + id);
			}
			Model model = new LinkedHashModel();
			persisted.export(model);
			RepositoryConfigSecrets.redact(model);
			ByteArrayOutputStream turtle = new ByteArrayOutputStream();
			Rio.write(model, turtle, RDFFormat.TURTLE);
			return new Answer(200, RDFFormat.TURTLE.getDefaultMIMEType(), turtle.toByteArray());
		}
		Model model = Rio.parse(new ByteArrayInputStream(body), "", RDFFormat.TURTLE);
		RepositoryConfigSecrets.restore(model, id, persisted);
		RepositoryConfig config = RepositoryConfigUtil.validateRepositoryConfig(model, id);
		if ("true".equals(first(parameters, Protocol.RESTART))) {
			manager.updateRepositoryConfig(config);
		} else {
			manager.addRepositoryConfig(config);
		}
		return Answer.text(204, "");
	}

	private Answer query(String id, RepositoryConnection connection, Map<String, List<String>> parameters,
			boolean encodeOrigins) throws IOException {
		String text = first(parameters, Protocol.QUERY);
		String baseURI = first(parameters, Protocol.BASE_URI);
		ParsedQuery parsed = QueryParserUtil.parseQuery(QueryLanguage.SPARQL, text, baseURI);
		Query query = parsed instanceof ParsedGraphQuery
				? connection.prepareGraphQuery(QueryLanguage.SPARQL, text, baseURI)
				: parsed instanceof ParsedBooleanQuery
						? connection.prepareBooleanQuery(QueryLanguage.SPARQL, text, baseURI)
						: connection.prepareTupleQuery(QueryLanguage.SPARQL, text, baseURI);
		settings(query, parameters, Protocol.DEFAULT_GRAPH, Protocol.NAMED_GRAPH);
		if (query instanceof SailQuery sailQuery && "true".equals(first(parameters, Protocol.LMDB_RESULT_CACHE))) {
			sailQuery.setLmdbResultCacheRequested(true);
		}
		String level = first(parameters, Protocol.EXPLAIN);
		if (level != null) {
			Explanation explanation = query.explain(Explanation.Level.valueOf(level));
			return new Answer(200, Protocol.JSON, new ObjectMapper().writeValueAsBytes(
					Map.of("json", explanation.toJson(), "text", explanation.toString())));
		}
		UnaryOperator<Value> values = encodeOrigins ? BNodeOriginTransport.encoder(connection.getValueFactory())
				: UnaryOperator.identity();
		String requestId = first(parameters, Protocol.QUERY_REQUEST_ID);
		if (requestId == null) {
			return evaluate(query, values);
		}
		CancellableOperationCoordinator.Handle handle = queries.register(id, requestId, null);
		try {
			Answer answer = queries.execute(handle, connection, () -> evaluate(query, values));
			if (answer != null) {
				return answer;
			}
		} catch (RuntimeException e) {
			// A cancelled query fails as its connection is closed under it.
			if (handle.isActive()) {
				throw e;
			}
		} finally {
			queries.complete(handle);
			// A cancellation interrupts this thread; its answer is written all the same.
			Thread.interrupted();
		}
		return Answer.text(408, "Query " + requestId + " was cancelled");
	}

	private static Answer evaluate(Query query, UnaryOperator<Value> values) {
		if (query instanceof BooleanQuery booleanQuery) {
			ByteArrayOutputStream json = new ByteArrayOutputStream();
			new SPARQLResultsJSONWriter(json).handleBoolean(booleanQuery.evaluate());
			return new Answer(200, Protocol.SPARQL_RESULTS_JSON, json.toByteArray());
		}
		if (query instanceof GraphQuery graphQuery) {
			try (GraphQueryResult result = graphQuery.evaluate()) {
				// Graph query results come back as a SPARQL JSON table of subject, predicate,
				// object and context, not as an RDF document; the RDF4J server answers a graph
				// query with RDF in a negotiated format.
				return statements(result, values);
			}
		}
		try (TupleQueryResult result = ((TupleQuery) query).evaluate()) {
			List<BindingSet> rows = new ArrayList<>();
			result.forEach(row -> rows.add(BNodeOriginTransport.map(row, values)));
			return table(result.getBindingNames(), rows);
		}
	}

	private static void update(RepositoryConnection connection, Map<String, List<String>> parameters) {
		Update update = connection.prepareUpdate(QueryLanguage.SPARQL, first(parameters, Protocol.UPDATE),
				first(parameters, Protocol.BASE_URI));
		settings(update, parameters, Protocol.USING_GRAPH, Protocol.USING_NAMED_GRAPH);
		update.execute();
	}

	private static void settings(Operation operation, Map<String, List<String>> parameters, String defaultGraph,
			String namedGraph) {
		operation.setIncludeInferred(!"false".equals(first(parameters, Protocol.INCLUDE_INFERRED)));
		String timeout = first(parameters, Protocol.TIMEOUT);
		if (timeout != null) {
			operation.setMaxExecutionTime(Integer.parseInt(timeout));
		}
		parameters.forEach((name, given) -> {
			if (name.startsWith(Protocol.BINDING_PREFIX)) {
				operation.setBinding(name.substring(1), Protocol.decodeValue(given.get(0), VALUES));
			}
		});
		if (parameters.containsKey(defaultGraph) || parameters.containsKey(namedGraph)) {
			SimpleDataset dataset = new SimpleDataset();
			parameters.getOrDefault(defaultGraph, List.of()).forEach(g -> dataset.addDefaultGraph(VALUES.createIRI(g)));
			parameters.getOrDefault(namedGraph, List.of()).forEach(g -> dataset.addNamedGraph(VALUES.createIRI(g)));
			operation.setDataset(dataset);
		}
	}

	private static Answer repository(RepositoryConnection connection, List<String> rest, String method,
			Map<String, List<String>> parameters, byte[] body) throws IOException {
		String resource = rest.isEmpty() ? "" : rest.get(0);
		Resource[] contexts = parameters.getOrDefault(Protocol.CONTEXT, List.of()).stream()
				.map(context -> (Resource) Protocol.decodeValue(context, VALUES))
				.toArray(Resource[]::new);
		switch (method + " " + resource + (rest.size() > 1 ? "/" : "")) {
		case "GET " + Protocol.STATEMENTS: {
			SailConnection sail = ((SailRepositoryConnection) connection).getSailConnection();
			try (CloseableIteration<? extends Statement> statements = sail.getStatements(
					(Resource) value(parameters, Protocol.SUBJECT), (IRI) value(parameters, Protocol.PREDICATE),
					value(parameters, Protocol.OBJECT), !"false".equals(first(parameters, Protocol.INCLUDE_INFERRED)),
					contexts)) {
				// GET statements is also answered as a SPARQL JSON table rather than as RDF,
				// unlike the RDF4J server.
				return statements(statements, UnaryOperator.identity());
			}
		}
		case "POST " + Protocol.STATEMENTS:
			// The body is always read as TriG with an empty base URI, whatever its Content-Type;
			// the RDF4J server chooses the parser from the request's Content-Type.
			connection.add(new ByteArrayInputStream(body), "", RDFFormat.TRIG);
			return Answer.text(204, "");
		case "GET " + Protocol.SIZE:
			return Answer.text(200, Long.toString(connection.size(contexts)));
		case "GET " + Protocol.CONTEXTS: {
			List<BindingSet> rows = new ArrayList<>();
			try (RepositoryResult<Resource> ids = connection.getContextIDs()) {
				ids.forEachRemaining(context -> rows.add(new ListBindingSet(List.of("contextID"), context)));
			}
			return table(List.of("contextID"), rows);
		}
		case "GET " + Protocol.NAMESPACES: {
			List<BindingSet> rows = new ArrayList<>();
			try (RepositoryResult<Namespace> namespaces = connection.getNamespaces()) {
				namespaces.forEachRemaining(namespace -> rows.add(new ListBindingSet(List.of("prefix", "namespace"),
						VALUES.createLiteral(namespace.getPrefix()), VALUES.createLiteral(namespace.getName()))));
			}
			return table(List.of("prefix", "namespace"), rows);
		}
		case "GET " + Protocol.NAMESPACES + "/": {
			String name = connection.getNamespace(prefix(rest));
			return name == null ? Answer.text(404, "No namespace for prefix " + prefix(rest)) : Answer.text(200, name);
		}
		case "PUT " + Protocol.NAMESPACES + "/":
			connection.setNamespace(prefix(rest), new String(body, StandardCharsets.UTF_8).strip());
			return Answer.text(204, "");
		case "GET " + Protocol.LMDB_STRATEGIES: {
			List<BindingSet> rows = new ArrayList<>();
			if (connection.getRepository() instanceof SailRepository sailRepository) {
				LmdbNativeForceableStrategies.list(sailRepository.getSail()).forEach(strategy -> rows.add(
						new ListBindingSet(List.of("name", "description"), VALUES.createLiteral(strategy.name()),
								VALUES.createLiteral(strategy.description()))));
			}
			return table(List.of("name", "description"), rows);
		}
		default:
			return Answer.text(404, "No " + method + " at " + String.join("/", rest));
		}
	}

	private static String prefix(List<String> rest) {
		return rest.size() > 1 ? rest.get(1) : "";
	}

	private static Value value(Map<String, List<String>> parameters, String name) {
		String encoded = first(parameters, name);
		return encoded == null ? null : Protocol.decodeValue(encoded, VALUES);
	}

	private static Answer statements(CloseableIteration<? extends Statement> statements, UnaryOperator<Value> values) {
		List<BindingSet> rows = new ArrayList<>();
		statements.forEachRemaining(statement -> {
			Statement mapped = BNodeOriginTransport.map(statement, values);
			rows.add(new ListBindingSet(STATEMENT, mapped.getSubject(), mapped.getPredicate(), mapped.getObject(),
					mapped.getContext()));
		});
		return table(STATEMENT, rows);
	}

	/**
	 * Every table is written as SPARQL JSON and the Accept header is never read, whereas the RDF4J
	 * server negotiates the result format.
	 */
	private static Answer table(List<String> names, List<BindingSet> rows) {
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		SPARQLResultsJSONWriter writer = new SPARQLResultsJSONWriter(json);
		writer.startQueryResult(names);
		rows.forEach(writer::handleSolution);
		writer.endQueryResult();
		return new Answer(200, Protocol.SPARQL_RESULTS_JSON, json.toByteArray());
	}

	private static String first(Map<String, List<String>> parameters, String name) {
		List<String> values = parameters.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static List<String> path(HttpExchange exchange) {
		String raw = exchange.getRequestURI().getRawPath();
		List<String> segments = new ArrayList<>(Arrays.stream(raw.split("/", -1)).skip(1)
				.map(segment -> URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8))
				.toList());
		// A trailing slash ends the path, except where it names the empty namespace prefix.
		if (segments.size() > 1 && segments.get(segments.size() - 1).isEmpty()
				&& !segments.get(segments.size() - 2).equals(Protocol.NAMESPACES)) {
			segments.remove(segments.size() - 1);
		}
		return segments;
	}

	/**
	 * The parameters of the query string and, for a form, of the body.
	 */
	private static Map<String, List<String>> parameters(HttpExchange exchange) throws IOException {
		Map<String, List<String>> parameters = new LinkedHashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), parameters);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith(Protocol.FORM)) {
			parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), parameters);
		}
		return parameters;
	}

	private static void parse(String form, Map<String, List<String>> parameters) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			parameters.computeIfAbsent(name, ignored -> new ArrayList<>()).add(value);
		}
	}
}
