/*
 * Runs HTTPRepository against a protocol server started on a free port over a temporary folder.
 * people starts that server, creates an LMDB repository "people" on it through
 * RemoteRepositoryManager, and returns a client for it. stop closes the server after each test, so
 * every test calls people first. The tests cover data operations and persistence across a server
 * restart, blank-node origins, cancelling a running query by request id, and refused credentials.
 */
package org.eclipse.rdf4j.repository.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.common.iteration.Iterations;
import org.eclipse.rdf4j.http.client.QueryRequestContext;
import org.eclipse.rdf4j.http.client.RDF4JProtocolSession;
import org.eclipse.rdf4j.http.protocol.UnauthorizedException;
import org.eclipse.rdf4j.http.server.standin.ProtocolServerStandIn;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.impl.RepositoryBNode;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.manager.RemoteRepositoryManager;
import org.eclipse.rdf4j.repository.sail.config.SailRepositoryConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A repository of the protocol server stand-in, reached over HTTP: queries, updates, statements, namespaces,
 * blank-node origins, query cancellation and refused credentials.
 */
class HTTPRepositoryTest {

	private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * The predicate used by names and by the hasStatement checks.
	 */
	private static final IRI NAME = VF.createIRI("http://example.org/name");

	@TempDir
	Path dataDir;

	/**
	 * Set by people and replaced on restart. The most recent instance is the one that stop closes.
	 */
	private ProtocolServerStandIn server;

	@AfterEach
	void stop() {
		server.close();
	}

	/** Starts the stand-in and creates a repository "people" on it, in an LMDB store. */
	private HTTPRepository people(String user, String password) throws IOException {
		// Port 0 lets the server take a free port. The same user and password go to the server,
		// the manager and the repository client.
		server = new ProtocolServerStandIn(0, dataDir.toFile(), user, password);
		RemoteRepositoryManager manager = new RemoteRepositoryManager(url());
		manager.setUsernameAndPassword(user, password);
		manager.addRepositoryConfig(new RepositoryConfig("people", "People",
				new SailRepositoryConfig(new LmdbStoreConfig())));
		HTTPRepository repository = new HTTPRepository(url(), "people");
		repository.setUsernameAndPassword(user, password);
		return repository;
	}

	private String url() {
		// Built from the running server's actual port, so it is only valid after people has
		// started it.
		return "http://localhost:" + server.getPort() + "/";
	}

	private static void load(RepositoryConnection connection, String turtle, IRI... contexts) throws IOException {
		// With no contexts given, the statements go into the default graph.
		connection.add(new ByteArrayInputStream(turtle.getBytes(StandardCharsets.UTF_8)), "", RDFFormat.TURTLE,
				contexts);
	}

	private static List<String> names(RepositoryConnection connection) {
		try (TupleQueryResult result = connection.prepareTupleQuery(
				"SELECT ?name WHERE { ?p <http://example.org/name> ?name } ORDER BY ?name").evaluate()) {
			return result.stream().map(row -> row.getValue("name").stringValue()).toList();
		}
	}

	@Test
	void queryUpdateStatementsAndNamespaces() throws IOException {
		HTTPRepository repository = people(null, null);
		IRI graph = VF.createIRI("http://example.org/g");
		try (RepositoryConnection connection = repository.getConnection()) {
			load(connection, "@prefix ex: <http://example.org/> . ex:ann ex:name \"Ann\" . ex:bob ex:name \"Bob\" .",
					graph);
			connection.prepareUpdate("INSERT DATA { <http://example.org/cy> <http://example.org/name> \"Cy\" }")
					.execute();
			assertEquals(List.of("Ann", "Bob", "Cy"), names(connection));
			// Without a context argument, size counts every graph: two loaded into g plus one
			// inserted into the default graph.
			assertEquals(3, connection.size());
			assertEquals(2, connection.size(graph));
			// Only g is listed, because the INSERT DATA statement went to the default graph, which
			// has no context id.
			assertEquals(List.of(graph), List.copyOf(iterate(connection.getContextIDs())));
			assertTrue(connection.prepareBooleanQuery("ASK { ?s ?p \"Cy\" }").evaluate());
			List<Statement> constructed = connection.prepareGraphQuery(QueryLanguage.SPARQL,
					"CONSTRUCT { ?p <urn:called> ?name } WHERE { ?p <http://example.org/name> ?name }").evaluate()
					.stream().toList();
			assertEquals(3, constructed.size());

			// The "ex" prefix was never set directly. It was kept from the prefix declaration in
			// the loaded Turtle.
			assertEquals("http://example.org/", connection.getNamespace("ex"));
			connection.setNamespace("foaf", "http://xmlns.com/foaf/0.1/");
			assertEquals(Set.of("ex", "foaf"), iterate(connection.getNamespaces()).stream()
					.map(namespace -> namespace.getPrefix()).collect(Collectors.toSet()));

			IRI bob = VF.createIRI("http://example.org/bob");
			assertTrue(connection.hasStatement(bob, NAME, VF.createLiteral("Bob"), true, graph));
			// A null context restricts the check to the default graph, which does not hold this
			// statement.
			assertFalse(connection.hasStatement(bob, NAME, VF.createLiteral("Bob"), true, (IRI) null));
			connection.prepareUpdate("CLEAR GRAPH <http://example.org/g>").execute();
			// Clearing g removes both loaded names, leaving only the one inserted into the default
			// graph.
			assertEquals(List.of("Cy"), names(connection));

			connection.begin();
			connection.add(VF.createIRI("http://example.org/dee"), NAME, VF.createLiteral("Dee"));
			// The rolled-back add is discarded and never appears in later results.
			connection.rollback();
			connection.begin();
			connection.add(VF.createIRI("http://example.org/eve"), NAME, VF.createLiteral("Eve"));
			// Before commit, a query on this connection does not list the pending name. It appears
			// only after commit.
			assertEquals(List.of("Cy"), names(connection));
			connection.commit();
			assertEquals(List.of("Cy", "Eve"), names(connection));

			// The server's parse error reaches the client as MalformedQueryException when the
			// query is evaluated.
			assertThrows(MalformedQueryException.class, () -> connection.prepareTupleQuery("SELECT WHERE").evaluate());
		}

		// The stand-in's folder holds what was written.
		server.close();
		// A new server over the same folder takes a new port. url() now points at it, and stop
		// will close this instance.
		server = new ProtocolServerStandIn(0, dataDir.toFile(), null, null);
		try (RepositoryConnection connection = new HTTPRepository(url(), "people").getConnection()) {
			assertEquals(List.of("Cy", "Eve"), names(connection));
		}
	}

	@Test
	void blankNodeOrigins() throws IOException {
		HTTPRepository repository = people(null, null);
		String query = "SELECT ?p ?made WHERE { ?p <http://example.org/name> \"Ann\" BIND(BNODE() AS ?made) }";
		try (RepositoryConnection connection = repository.getConnection()) {
			// The subject is a blank node, so the query returns a stored blank node.
			load(connection, "[] <http://example.org/name> \"Ann\" .");
			BindingSet plain = connection.prepareTupleQuery(query).evaluate().next();
			// Without origins enabled, results carry plain blank nodes.
			assertFalse(plain.getValue("p") instanceof RepositoryBNode);

			// With origins enabled, stored nodes come back as RepositoryBNode. The raw id matches
			// the plain node's id, and the node made by BNODE() is wrapped too.
			HTTPRepository.setBNodeOriginEnabled(connection, true);
			BindingSet row = connection.prepareTupleQuery(query).evaluate().next();
			RepositoryBNode stored = assertInstanceOf(RepositoryBNode.class, row.getValue("p"));
			assertEquals(((BNode) plain.getValue("p")).getID(), stored.getRawID());
			assertInstanceOf(RepositoryBNode.class, row.getValue("made"));

			// The stored node's raw id names it again in a later request.
			assertTrue(connection.hasStatement(stored, NAME, null, true));
		}
	}

	@Test
	void cancelRunningQueryByRequestId() throws Exception {
		HTTPRepository repository = people(null, null);
		try (RepositoryConnection connection = repository.getConnection()) {
			StringBuilder data = new StringBuilder();
			// 400 statements sharing one predicate. The four-way join below has 400^4, about
			// 2.6e10, combinations, so the count is still running when the cancel arrives.
			for (int i = 0; i < 400; i++) {
				data.append("<urn:n").append(i).append("> <urn:p> ").append(i).append(" .\n");
			}
			load(connection, data.toString());
		}
		// Before any query runs under "q1", cancelling it fails, and the error names the id.
		RDF4JProtocolSession.QueryCancellationNotFoundException unknown = assertThrows(
				RDF4JProtocolSession.QueryCancellationNotFoundException.class, () -> repository.cancelQuery("q1"));
		assertTrue(unknown.getMessage().contains("q1"));

		CompletableFuture<Long> running = CompletableFuture.supplyAsync(() -> {
			// The activation ties this thread's requests to request id "q1" and ends when the try
			// block closes.
			try (QueryRequestContext.Activation ignored = QueryRequestContext.activate("q1");
					RepositoryConnection connection = repository.getConnection()) {
				return connection.prepareTupleQuery("SELECT (COUNT(*) AS ?n) WHERE { ?a <urn:p> ?x . ?b <urn:p> ?y ."
						+ " ?c <urn:p> ?z . ?d <urn:p> ?w }").evaluate().stream().count();
			}
		});
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		boolean cancelled = false;
		// Tries to cancel every 20 ms for up to 20 seconds. A not-found error means the query has
		// not reached the server yet.
		while (!cancelled && System.nanoTime() < deadline) {
			try {
				repository.cancelQuery("q1");
				cancelled = true;
			} catch (RDF4JProtocolSession.QueryCancellationNotFoundException notYetRunning) {
				Thread.sleep(20);
			}
		}
		assertTrue(cancelled);
		// The cancelled query fails within 60 seconds, with QueryInterruptedException as the
		// cause.
		ExecutionException failure = assertThrows(ExecutionException.class, () -> running.get(60, TimeUnit.SECONDS));
		assertInstanceOf(QueryInterruptedException.class, failure.getCause());
	}

	@Test
	void refusedCredentialsAreUnauthorized() throws IOException {
		HTTPRepository repository = people("ann", "secret");
		try (RepositoryConnection connection = repository.getConnection()) {
			// With matching credentials, the query succeeds on the new, empty repository.
			assertEquals(List.of(), names(connection));
		}
		HTTPRepository anonymous = new HTTPRepository(url(), "people");
		try (RepositoryConnection connection = anonymous.getConnection()) {
			// With no credentials, the query is refused.
			assertThrows(UnauthorizedException.class, () -> names(connection));
		}
		anonymous.setUsernameAndPassword("ann", "wrong");
		try (RepositoryConnection connection = anonymous.getConnection()) {
			// A wrong password is refused too, here on a size request.
			assertThrows(UnauthorizedException.class, connection::size);
		}
	}

	private static <T> List<T> iterate(RepositoryResult<T> result) {
		return Iterations.asList(result);
	}
}
