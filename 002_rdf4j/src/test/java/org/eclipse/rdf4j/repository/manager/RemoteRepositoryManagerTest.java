/*
 * Runs RemoteRepositoryManager against a protocol server started on a free port over a temporary
 * folder. manager starts the server and gives the same credentials to it and to the client. The
 * first test follows one configuration from creation, through its config.ttl file and an edit of
 * its public model, to removal. Other tests compare the forceable LMDB strategies of an LMDB
 * repository with those of a memory one, and force a strategy on a query through
 * SlowQueryContextHolder. The last test expects wrong credentials to give UnauthorizedException
 * and a closed port to give a RepositoryException of a different kind.
 */
package org.eclipse.rdf4j.repository.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.http.protocol.LmdbForceableStrategy;
import org.eclipse.rdf4j.http.protocol.UnauthorizedException;
import org.eclipse.rdf4j.http.server.standin.ProtocolServerStandIn;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.Query.QueryType;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.http.HTTPRepository;
import org.eclipse.rdf4j.repository.sail.config.SailRepositoryConfig;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder.SlowQueryContext;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeForceableStrategies;
import org.eclipse.rdf4j.sail.memory.config.MemoryStoreConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The repositories of the protocol server stand-in, managed over HTTP: configurations read, added, edited and
 * removed, an LMDB store's strategies and one forced on a query, and a server that can't be reached or refuses the credentials.
 */
class RemoteRepositoryManagerTest {

	@TempDir
	Path dataDir;

	private ProtocolServerStandIn server;

	@AfterEach
	void stop() {
		server.close();
	}

	private RemoteRepositoryManager manager(String user, String password) throws IOException {
		// Port 0 lets the server take a free port. The server is kept in the field so stop closes
		// it.
		server = new ProtocolServerStandIn(0, dataDir.toFile(), user, password);
		RemoteRepositoryManager manager = new RemoteRepositoryManager("http://localhost:" + server.getPort());
		manager.setUsernameAndPassword(user, password);
		return manager;
	}

	@Test
	void configsReadAddedEditedAndRemoved() throws IOException {
		RemoteRepositoryManager manager = manager(null, null);
		manager.init();
		manager.addRepositoryConfig(new RepositoryConfig("people", "People",
				new SailRepositoryConfig(new MemoryStoreConfig())));
		assertEquals(Set.of("people"), manager.getRepositoryIDs());
		assertEquals("People", manager.getRepositoryConfig("people").getTitle());
		// Each repository's configuration is written to config.ttl under repositories/<id> in the
		// data folder.
		assertTrue(Files.isRegularFile(dataDir.resolve("repositories/people/config.ttl")));

		Model shown = manager.getPublicRepositoryConfigModel("people");
		// Finds the title statement by its literal value and replaces its object. The subject and
		// predicate are kept, so the edit changes only the title.
		Statement title = shown.stream().filter(statement -> "People".equals(statement.getObject().stringValue()))
				.findFirst().orElseThrow();
		shown.remove(title);
		shown.add(title.getSubject(), title.getPredicate(), SimpleValueFactory.getInstance().createLiteral("Staff"));
		manager.updateRepositoryConfigModel("people", shown, true);
		assertEquals("Staff", manager.getRepositoryConfig("people").getTitle());

		assertInstanceOf(HTTPRepository.class, manager.getRepository("people"));
		// An unknown id gives null rather than an error.
		assertNull(manager.getRepository("nobody"));
		// Removing twice returns true and then false. The configuration and its folder are both
		// gone afterwards.
		assertTrue(manager.removeRepository("people"));
		assertFalse(manager.removeRepository("people"));
		assertNull(manager.getRepositoryConfig("people"));
		assertFalse(Files.exists(dataDir.resolve("repositories/people")));
	}

	@Test
	void lmdbStrategiesOfAnLmdbRepositoryOnlyAndOneForcedOnAQuery() throws IOException {
		RemoteRepositoryManager manager = manager(null, null);
		manager.addRepositoryConfig(new RepositoryConfig("lmdb", new SailRepositoryConfig(new LmdbStoreConfig())));
		manager.addRepositoryConfig(new RepositoryConfig("memory", new SailRepositoryConfig(new MemoryStoreConfig())));
		List<LmdbForceableStrategy> strategies = ((HTTPRepository) manager.getRepository("lmdb"))
				.getLmdbForceableStrategies();
		// The LMDB repository reports every native strategy name, and the memory repository
		// reports none.
		assertEquals(LmdbNativeForceableStrategies.names(),
				Set.copyOf(strategies.stream().map(LmdbForceableStrategy::name).toList()));
		assertEquals(List.of(), ((HTTPRepository) manager.getRepository("memory")).getLmdbForceableStrategies());

		String query = "ASK { }";
		try (RepositoryConnection connection = manager.getRepository("lmdb").getConnection()) {
			// The held context names the query, its type and a strategy. The query is evaluated
			// with "nestedLoop", while an unknown name makes evaluation fail with a message that
			// names it.
			SlowQueryContextHolder.restore(new SlowQueryContext(query, QueryType.BOOLEAN, false, "nestedLoop"));
			assertTrue(connection.prepareBooleanQuery(query).evaluate());
			SlowQueryContextHolder.restore(new SlowQueryContext(query, QueryType.BOOLEAN, false, "noSuchStrategy"));
			QueryEvaluationException refused = assertThrows(QueryEvaluationException.class,
					() -> connection.prepareBooleanQuery(query).evaluate());
			assertTrue(refused.getMessage().startsWith("Unknown LMDB execution strategy 'noSuchStrategy'"));
		} finally {
			// Clears the held context so it cannot affect later code on this thread.
			SlowQueryContextHolder.restore(null);
		}
	}

	@Test
	void unreachableServerOrRefusedCredentials() throws IOException {
		RemoteRepositoryManager refused = manager("ann", "secret");
		// The server expects one password and the client is switched to another, so init and
		// listing ids are both refused.
		refused.setUsernameAndPassword("ann", "wrong");
		assertThrows(UnauthorizedException.class, refused::init);
		assertThrows(UnauthorizedException.class, refused::getRepositoryIDs);

		int closedPort;
		// Binds a free port and closes it again, so the port most likely has no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		RemoteRepositoryManager unreachable = new RemoteRepositoryManager("http://localhost:" + closedPort);
		RepositoryException failure = assertThrows(RepositoryException.class, unreachable::init);
		// A connection failure is a RepositoryException, but not an authorization one.
		assertFalse(failure instanceof UnauthorizedException);
	}
}
