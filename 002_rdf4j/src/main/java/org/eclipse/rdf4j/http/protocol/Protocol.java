package org.eclipse.rdf4j.http.protocol;

import java.io.IOException;
import java.io.StringReader;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.impl.BNodeOrigins;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;

/**
 * The repository protocol between a client ({@code HTTPRepository}, {@code RemoteRepositoryManager}) and a server:
 * SPARQL 1.1 Protocol queries and updates on a repository's endpoint {@code <server>/repositories/<id>}, and plain
 * REST paths below it. Tuple results, statements and lists travel as SPARQL JSON results (which keep blank node
 * labels as they are), configurations and added data as Turtle and TriG, errors as plain text with their status: 400
 * a malformed request, 401 or 403 refused credentials, 404 no such thing, 408 a query stopped by its time limit.
 * Values in parameters are N-Triples terms ({@code <iri>}, {@code _:id}, {@code "label"@en}), the default graph
 * {@code null}.
 */
public final class Protocol {

	/** GET: the protocol version, as plain text. */
	public static final String PROTOCOL = "protocol";

	public static final String VERSION = "1";

	/** GET: the repositories (id, title); below it each repository's endpoint, DELETE removes one. */
	public static final String REPOSITORIES = "repositories";

	/** GET: the configuration with its secrets redacted; POST (Turtle, {@link #RESTART}): store it. */
	public static final String CONFIG = "config";

	/** GET (subject, predicate, object, contexts, infer): the statements; POST (TriG): add them. */
	public static final String STATEMENTS = "statements";

	/** GET (contexts): the number of statements. */
	public static final String SIZE = "size";

	/** GET: the named graphs (contextID). */
	public static final String CONTEXTS = "contexts";

	/** GET: the namespaces (prefix, namespace); {@code namespaces/<prefix>}: GET or PUT the name. */
	public static final String NAMESPACES = "namespaces";

	/** {@code queries/<request id>}, DELETE: cancels the running query with that {@link #QUERY_REQUEST_ID}. */
	public static final String QUERIES = "queries";

	/** GET: the strategies that an LMDB store can be forced to use (name, description). */
	public static final String LMDB_STRATEGIES = "lmdb-strategies";

	public static final String QUERY = "query";

	public static final String UPDATE = "update";

	public static final String BASE_URI = "baseURI";

	public static final String INCLUDE_INFERRED = "infer";

	/** The query's time limit in seconds. */
	public static final String TIMEOUT = "timeout";

	/** The prefix of a binding's parameter: {@code $name=<value>}. */
	public static final String BINDING_PREFIX = "$";

	public static final String DEFAULT_GRAPH = "default-graph-uri";

	public static final String NAMED_GRAPH = "named-graph-uri";

	public static final String USING_GRAPH = "using-graph-uri";

	public static final String USING_NAMED_GRAPH = "using-named-graph-uri";

	/** The id under which a running query can be cancelled. */
	public static final String QUERY_REQUEST_ID = "queryRequestId";

	/** Asks an LMDB store to answer the query from its result cache. */
	public static final String LMDB_RESULT_CACHE = "lmdbResultCache";

	/** The strategy that an LMDB store is forced to use for the query, one of its {@link #LMDB_STRATEGIES}. */
	public static final String LMDB_STRATEGY = "lmdbStrategy";

	/** An explanation level: the query is explained, not evaluated. */
	public static final String EXPLAIN = "explain";

	public static final String SUBJECT = "subj";

	public static final String PREDICATE = "pred";

	public static final String OBJECT = "obj";

	public static final String CONTEXT = "context";

	public static final String RESTART = "restart";

	public static final String NULL_CONTEXT = "null";

	public static final String SPARQL_RESULTS_JSON = "application/sparql-results+json";

	public static final String FORM = "application/x-www-form-urlencoded";

	public static final String TEXT = "text/plain";

	public static final String JSON = "application/json";

	private Protocol() {
	}

	/**
	 * A value as a parameter: a blank node by its identifier in the repository, the default graph as {@code null}.
	 */
	public static String encodeValue(Value value) {
		if (value == null) {
			return NULL_CONTEXT;
		}
		return value instanceof BNode bnode ? "_:" + BNodeOrigins.rawID(bnode) : NTriplesUtil.toNTriplesString(value);
	}

	/**
	 * The value of a parameter; {@code null} is the default graph.
	 *
	 * @throws IllegalArgumentException when it is no N-Triples term
	 */
	public static Value decodeValue(String encoded, ValueFactory factory) {
		if (encoded == null || NULL_CONTEXT.equals(encoded)) {
			return null;
		}
		if (encoded.startsWith("_:")) {
			return factory.createBNode(encoded.substring(2));
		}
		Model line;
		try {
			line = Rio.parse(new StringReader("<urn:s> <urn:p> " + encoded + " .\n"), "", RDFFormat.NTRIPLES);
		} catch (IOException | RuntimeException e) {
			throw new IllegalArgumentException("Not an N-Triples term: " + encoded, e);
		}
		if (line.size() != 1) {
			throw new IllegalArgumentException("Not an N-Triples term: " + encoded);
		}
		return line.iterator().next().getObject();
	}
}
