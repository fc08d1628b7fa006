package org.eclipse.rdf4j.http.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.http.protocol.LmdbForceableStrategy;
import org.eclipse.rdf4j.http.protocol.Protocol;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.Rio;

/**
 * The repository protocol ({@link Protocol}) of one server, and of one of its repositories where an id is given: the
 * repository's queries and updates, statements, size, named graphs, namespaces, query cancellation and LMDB
 * strategies, and the server's repositories and their configurations.
 */
public class RDF4JProtocolSession extends SPARQLProtocolSession {

	private final String serverURL;

	private final String repositoryURL;

	/**
	 * @param repositoryID the repository whose endpoint the session queries, or null for the server's operations only
	 */
	public RDF4JProtocolSession(String serverURL, String repositoryID) {
		super(repositoryURL(serverURL, repositoryID), repositoryURL(serverURL, repositoryID));
		this.serverURL = strip(serverURL);
		this.repositoryURL = getQueryURL();
	}

	private static String repositoryURL(String serverURL, String repositoryID) {
		return repositoryID == null ? null
				: strip(serverURL) + "/" + Protocol.REPOSITORIES + "/" + segment(repositoryID);
	}

	public String getServerURL() {
		return serverURL;
	}

	/**
	 * The server's protocol version; this is how a client learns that the server is there and takes its credentials.
	 */
	public String getServerProtocol() {
		return text(checked(execute(request(serverURL + "/" + Protocol.PROTOCOL))));
	}

	/**
	 * The server's repositories: rows of {@code id} and {@code title}.
	 */
	public List<BindingSet> getRepositoryList() {
		return table(request(serverURL + "/" + Protocol.REPOSITORIES)).rows(value -> value);
	}

	/**
	 * The configuration of a repository with its secrets redacted, or null when there is no such repository.
	 */
	public Model getRepositoryConfig(String repositoryID) {
		HttpResponse<byte[]> response = execute(request(repository(repositoryID) + "/" + Protocol.CONFIG));
		if (response.statusCode() == 404) {
			return null;
		}
		try {
			return Rio.parse(new ByteArrayInputStream(checked(response).body()), "", RDFFormat.TURTLE);
		} catch (IOException | RDFParseException e) {
			throw new RepositoryException("Unreadable configuration of repository " + repositoryID, e);
		}
	}

	/**
	 * Stores the configuration of a repository, adding it or replacing the one it has; the server restores redacted
	 * secrets from the configuration it holds.
	 *
	 * @param restart whether the repository is restarted to run on the new configuration
	 */
	public void updateRepositoryConfig(String repositoryID, Model config, boolean restart) {
		ByteArrayOutputStream turtle = new ByteArrayOutputStream();
		Rio.write(config, turtle, RDFFormat.TURTLE);
		checked(execute(request(repository(repositoryID) + "/" + Protocol.CONFIG + "?" + Protocol.RESTART + "="
				+ restart).header("Content-Type", RDFFormat.TURTLE.getDefaultMIMEType())
				.POST(HttpRequest.BodyPublishers.ofByteArray(turtle.toByteArray()))));
	}

	/**
	 * Deletes a repository with its data.
	 *
	 * @return whether there was one
	 */
	public boolean deleteRepository(String repositoryID) {
		HttpResponse<byte[]> response = execute(request(repository(repositoryID)).DELETE());
		return response.statusCode() != 404 && checked(response) != null;
	}

	public List<Statement> getStatements(Resource subject, IRI predicate, Value object, boolean includeInferred,
			Resource... contexts) {
		List<Map.Entry<String, String>> parameters = pattern(subject, predicate, object, contexts);
		parameters.add(Map.entry(Protocol.INCLUDE_INFERRED, Boolean.toString(includeInferred)));
		Table table = table(request(repositoryURL + "/" + Protocol.STATEMENTS + "?" + form(parameters))
				.header("Accept", Protocol.SPARQL_RESULTS_JSON));
		return table.statements(value -> value);
	}

	/**
	 * Adds the statements of a model, and its namespaces where the repository has none for their prefixes.
	 */
	public void addData(Model data) {
		ByteArrayOutputStream trig = new ByteArrayOutputStream();
		Rio.write(data, trig, RDFFormat.TRIG);
		checked(execute(request(repositoryURL + "/" + Protocol.STATEMENTS)
				.header("Content-Type", RDFFormat.TRIG.getDefaultMIMEType())
				.POST(HttpRequest.BodyPublishers.ofByteArray(trig.toByteArray()))));
	}

	public long size(Resource... contexts) {
		String size = text(checked(execute(request(repositoryURL + "/" + Protocol.SIZE + "?"
				+ form(pattern(null, null, null, contexts))))));
		try {
			return Long.parseLong(size);
		} catch (NumberFormatException e) {
			throw new RepositoryException("Not a size: " + size, e);
		}
	}

	public List<Resource> getContextIDs() {
		return table(request(repositoryURL + "/" + Protocol.CONTEXTS)).rows(value -> value).stream()
				.map(row -> (Resource) row.getValue("contextID"))
				.toList();
	}

	public List<Namespace> getNamespaces() {
		List<Namespace> namespaces = new ArrayList<>();
		for (BindingSet row : table(request(repositoryURL + "/" + Protocol.NAMESPACES)).rows(value -> value)) {
			namespaces.add(new SimpleNamespace(row.getValue("prefix").stringValue(),
					row.getValue("namespace").stringValue()));
		}
		return namespaces;
	}

	/**
	 * @return the name of the namespace, or null when the prefix has none
	 */
	public String getNamespace(String prefix) {
		HttpResponse<byte[]> response = execute(request(namespace(prefix)));
		return response.statusCode() == 404 ? null : text(checked(response));
	}

	public void setNamespace(String prefix, String name) {
		checked(execute(request(namespace(prefix)).header("Content-Type", Protocol.TEXT + "; charset=UTF-8")
				.PUT(HttpRequest.BodyPublishers.ofString(name))));
	}

	/**
	 * Cancels the query that runs under a request id.
	 *
	 * @throws QueryCancellationNotFoundException when the server runs no query under that id
	 */
	public void cancelQuery(String queryRequestId) {
		HttpResponse<byte[]> response = execute(request(repositoryURL + "/" + Protocol.QUERIES + "/"
				+ segment(queryRequestId)).DELETE());
		if (response.statusCode() == 404) {
			throw new QueryCancellationNotFoundException(message(response));
		}
		checked(response);
	}

	public List<LmdbForceableStrategy> getLmdbForceableStrategies() {
		return table(request(repositoryURL + "/" + Protocol.LMDB_STRATEGIES)).rows(value -> value).stream()
				.map(row -> new LmdbForceableStrategy(row.getValue("name").stringValue(),
						row.getValue("description").stringValue()))
				.toList();
	}

	private Table table(HttpRequest.Builder request) {
		HttpResponse<byte[]> response = checked(execute(request.header("Accept", Protocol.SPARQL_RESULTS_JSON)));
		try {
			return Table.parse(response);
		} catch (IOException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	private static List<Map.Entry<String, String>> pattern(Resource subject, IRI predicate, Value object,
			Resource... contexts) {
		List<Map.Entry<String, String>> parameters = new ArrayList<>();
		if (subject != null) {
			parameters.add(Map.entry(Protocol.SUBJECT, Protocol.encodeValue(subject)));
		}
		if (predicate != null) {
			parameters.add(Map.entry(Protocol.PREDICATE, Protocol.encodeValue(predicate)));
		}
		if (object != null) {
			parameters.add(Map.entry(Protocol.OBJECT, Protocol.encodeValue(object)));
		}
		for (Resource context : contexts) {
			parameters.add(Map.entry(Protocol.CONTEXT, Protocol.encodeValue(context)));
		}
		return parameters;
	}

	private static HttpResponse<byte[]> checked(HttpResponse<byte[]> response) {
		if (response.statusCode() / 100 != 2) {
			String message = message(response);
			throw new RepositoryException(message.isEmpty() ? "HTTP status " + response.statusCode() : message);
		}
		return response;
	}

	private static String text(HttpResponse<byte[]> response) {
		return new String(response.body(), StandardCharsets.UTF_8).strip();
	}

	private String repository(String repositoryID) {
		return repositoryURL(serverURL, repositoryID);
	}

	private String namespace(String prefix) {
		return repositoryURL + "/" + Protocol.NAMESPACES + "/" + segment(prefix);
	}

	private static String strip(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	private static String segment(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * The server runs no query under the request id that a cancellation names.
	 */
	public static class QueryCancellationNotFoundException extends RepositoryException {

		private static final long serialVersionUID = 1L;

		public QueryCancellationNotFoundException(String message) {
			super(message);
		}
	}
}
