package org.eclipse.rdf4j.http.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.http.protocol.Protocol;
import org.eclipse.rdf4j.http.protocol.UnauthorizedException;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.query.UpdateExecutionException;
import org.eclipse.rdf4j.query.impl.BNodeOrigins;
import org.eclipse.rdf4j.query.impl.IteratingGraphQueryResult;
import org.eclipse.rdf4j.query.impl.IteratingTupleQueryResult;
import org.eclipse.rdf4j.query.impl.RemoteBNode;
import org.eclipse.rdf4j.query.impl.RepositoryBNode;
import org.eclipse.rdf4j.query.resultio.sparqljson.SPARQLResultsJSONParser;
import org.eclipse.rdf4j.repository.RepositoryException;

/**
 * Sends SPARQL 1.1 Protocol queries and updates to an endpoint, with the session's credentials, and reads their
 * results as SPARQL JSON. With blank-node origins enabled it asks the server for them ({@link BNodeOriginTransport}
 * header) and decodes the blank nodes of a response that carries them into repository blank nodes.
 */
public class SPARQLProtocolSession {

	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(30))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	protected static final ValueFactory VALUES = SimpleValueFactory.getInstance();

	private final String queryURL;

	private final String updateURL;

	private String authorization;

	private volatile boolean bnodeOriginEnabled;

	private final ThreadLocal<TupleResponseAdmission> admissions = new ThreadLocal<>();

	public SPARQLProtocolSession(String queryURL, String updateURL) {
		this.queryURL = queryURL;
		this.updateURL = updateURL;
	}

	public String getQueryURL() {
		return queryURL;
	}

	/**
	 * Sends the user and password with every request (HTTP basic authentication); a null user sends none.
	 */
	public void setUsernameAndPassword(String username, String password) {
		authorization = username == null ? null
				: "Basic " + Base64.getEncoder()
						.encodeToString((username + ":" + (password == null ? "" : password))
								.getBytes(StandardCharsets.UTF_8));
	}

	public void setBNodeOriginEnabled(boolean enabled) {
		bnodeOriginEnabled = enabled;
	}

	public boolean isBNodeOriginEnabled() {
		return bnodeOriginEnabled;
	}

	/**
	 * Admits the blank nodes of the tuple responses that this thread receives until the admission is closed into the
	 * scope, one alias per label and response; the admission then tells which results and handlers it admitted.
	 */
	public TupleResponseAdmission admitTupleResponse(RemoteBNode.ResponseScope scope) {
		TupleResponseAdmission admission = new TupleResponseAdmission(scope, admissions.get());
		admissions.set(admission);
		return admission;
	}

	public TupleQueryResult sendTupleQuery(List<Map.Entry<String, String>> parameters) {
		Table table = query(parameters);
		TupleResponseAdmission admission = admissions.get();
		TupleQueryResult result = new IteratingTupleQueryResult(table.names,
				new CloseableIteratorIteration<>(table.rows(responseValues(table.response, admission)).iterator()));
		if (admission != null) {
			admission.responses.add(result);
		}
		return result;
	}

	public void sendTupleQuery(List<Map.Entry<String, String>> parameters, TupleQueryResultHandler handler) {
		Table table = query(parameters);
		TupleResponseAdmission admission = admissions.get();
		if (admission != null) {
			admission.responses.add(handler);
		}
		handler.startQueryResult(table.names);
		for (BindingSet row : table.rows(responseValues(table.response, admission))) {
			handler.handleSolution(row);
		}
		handler.endQueryResult();
	}

	/**
	 * The statements of a CONSTRUCT or DESCRIBE query, which the server answers as solutions of subject, predicate,
	 * object (and context).
	 */
	public GraphQueryResult sendGraphQuery(List<Map.Entry<String, String>> parameters) {
		Table table = query(parameters);
		List<Statement> statements = table.statements(responseValues(table.response, null));
		return new IteratingGraphQueryResult(Map.of(), new CloseableIteratorIteration<>(statements.iterator()));
	}

	public boolean sendBooleanQuery(List<Map.Entry<String, String>> parameters) {
		return query(parameters).bool;
	}

	/**
	 * The explanation of a query as the server gives it: a JSON object with the plan as JSON ({@code json}) and as
	 * text ({@code text}).
	 */
	public String sendExplain(List<Map.Entry<String, String>> parameters) {
		HttpResponse<byte[]> response = execute(post(queryURL, parameters).header("Accept", Protocol.JSON));
		checkQuery(response);
		return new String(response.body(), StandardCharsets.UTF_8);
	}

	public void sendUpdate(List<Map.Entry<String, String>> parameters) {
		HttpResponse<byte[]> response = execute(post(updateURL, parameters));
		if (response.statusCode() == 400) {
			throw new MalformedQueryException(message(response));
		}
		if (response.statusCode() / 100 != 2) {
			throw new UpdateExecutionException(message(response));
		}
	}

	private Table query(List<Map.Entry<String, String>> parameters) {
		HttpRequest.Builder request = post(queryURL, parameters).header("Accept", Protocol.SPARQL_RESULTS_JSON);
		if (bnodeOriginEnabled) {
			request.header(BNodeOriginTransport.HEADER, BNodeOriginTransport.VERSION);
		}
		HttpResponse<byte[]> response = execute(request);
		checkQuery(response);
		try {
			return Table.parse(response);
		} catch (IOException e) {
			throw new QueryEvaluationException(e.getMessage(), e);
		}
	}

	private static void checkQuery(HttpResponse<byte[]> response) {
		switch (response.statusCode() / 100 == 2 ? 200 : response.statusCode()) {
		case 200:
			return;
		case 400:
			throw new MalformedQueryException(message(response));
		case 408:
			throw new QueryInterruptedException(message(response));
		default:
			throw new QueryEvaluationException(message(response));
		}
	}

	/**
	 * How the values of a response are read: blank-node envelopes decoded where the server encoded them, and blank
	 * nodes admitted into the scope of an open admission.
	 */
	private static UnaryOperator<Value> responseValues(HttpResponse<?> response, TupleResponseAdmission admission) {
		boolean encoded = response.headers().firstValue(BNodeOriginTransport.HEADER).isPresent();
		if (!encoded && admission == null) {
			return UnaryOperator.identity();
		}
		Map<String, BNode> aliases = new HashMap<>();
		return new UnaryOperator<>() {
			@Override
			public Value apply(Value value) {
				Value decoded = encoded ? BNodeOriginTransport.decode(value) : value;
				return admission == null ? decoded : admit(decoded);
			}

			private Value admit(Value value) {
				if (value instanceof BNode node) {
					boolean stored = node instanceof RepositoryBNode repositoryNode && repositoryNode.isReference();
					String label = BNodeOrigins.rawID(node);
					return aliases.computeIfAbsent((stored ? "s" : "u") + label,
							key -> admission.scope.admitDecodedLabel(label, stored));
				}
				if (value instanceof TripleTerm triple) {
					return VALUES.createTripleTerm((Resource) admit(triple.getSubject()), triple.getPredicate(),
							admit(triple.getObject()));
				}
				return value;
			}
		};
	}

	protected HttpRequest.Builder post(String url, List<Map.Entry<String, String>> parameters) {
		return request(url).header("Content-Type", Protocol.FORM + "; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(form(parameters)));
	}

	protected HttpRequest.Builder request(String url) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		return request;
	}

	/**
	 * Sends a request and waits for its answer.
	 *
	 * @throws UnauthorizedException when the server refuses the credentials
	 * @throws RepositoryException   when the server can't be reached or the wait is interrupted
	 */
	protected HttpResponse<byte[]> execute(HttpRequest.Builder request) {
		HttpRequest built = request.build();
		HttpResponse<byte[]> response;
		try {
			response = HTTP.send(built, HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException e) {
			throw new RepositoryException("Could not reach " + built.uri() + ": " + e, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RepositoryException("Interrupted while waiting for " + built.uri(), e);
		}
		if (response.statusCode() == 401 || response.statusCode() == 403) {
			String message = message(response);
			throw new UnauthorizedException(message.isEmpty() ? "Unauthorized" : message);
		}
		return response;
	}

	protected static String message(HttpResponse<byte[]> response) {
		return new String(response.body(), StandardCharsets.UTF_8).strip();
	}

	protected static String form(List<Map.Entry<String, String>> parameters) {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> parameter : parameters) {
			if (!form.isEmpty()) {
				form.append('&');
			}
			form.append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8))
					.append('=')
					.append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	/**
	 * The blank nodes of the tuple responses that its thread receives while it is open are admitted into its scope.
	 */
	public final class TupleResponseAdmission implements AutoCloseable {

		private final RemoteBNode.ResponseScope scope;

		private final TupleResponseAdmission previous;

		private final Set<Object> responses = Collections.newSetFromMap(new IdentityHashMap<>());

		private TupleResponseAdmission(RemoteBNode.ResponseScope scope, TupleResponseAdmission previous) {
			this.scope = scope;
			this.previous = previous;
		}

		/**
		 * Whether a result this session returned, or a handler it delivered to, was admitted.
		 */
		public boolean admitted(Object response) {
			return responses.contains(response);
		}

		@Override
		public void close() {
			if (admissions.get() == this) {
				if (previous == null) {
					admissions.remove();
				} else {
					admissions.set(previous);
				}
			}
		}
	}

	/**
	 * A SPARQL JSON response, read whole.
	 */
	protected static final class Table implements TupleQueryResultHandler {

		private HttpResponse<?> response;

		private List<String> names = List.of();

		private final List<BindingSet> rows = new ArrayList<>();

		private boolean bool;

		protected static Table parse(HttpResponse<byte[]> response) throws IOException {
			Table table = new Table();
			table.response = response;
			SPARQLResultsJSONParser parser = new SPARQLResultsJSONParser(VALUES);
			parser.setQueryResultHandler(table);
			parser.parseQueryResult(new ByteArrayInputStream(response.body()));
			return table;
		}

		protected List<String> names() {
			return names;
		}

		protected List<BindingSet> rows(UnaryOperator<Value> values) {
			return rows.stream().map(row -> BNodeOriginTransport.map(row, values)).toList();
		}

		/**
		 * The rows as statements: subject, predicate, object and context.
		 */
		protected List<Statement> statements(UnaryOperator<Value> values) {
			List<Statement> statements = new ArrayList<>(rows.size());
			for (BindingSet row : rows) {
				statements.add(BNodeOriginTransport.map(VALUES.createStatement((Resource) row.getValue("subject"),
						(IRI) row.getValue("predicate"), row.getValue("object"), (Resource) row.getValue("context")),
						values));
			}
			return statements;
		}

		@Override
		public void handleBoolean(boolean value) {
			bool = value;
		}

		@Override
		public void handleLinks(List<String> linkUrls) {
			// The protocol's results carry no links.
		}

		@Override
		public void startQueryResult(List<String> bindingNames) {
			names = bindingNames;
		}

		@Override
		public void endQueryResult() {
			// The rows are read whole before any is handed on.
		}

		@Override
		public void handleSolution(BindingSet bindingSet) {
			rows.add(bindingSet);
		}
	}
}
