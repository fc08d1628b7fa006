/*
 * Runs LocalRepositoryManager over a temporary data directory. managerWithMemoryRepository renders
 * the memory.ttl template with id "people" and registers the result. The tests load gzipped Turtle
 * and run updates, then restart to see which parts persist. They also resolve a blank node by its
 * raw id through BNodeOrigins, refuse input past the decompression limits, and interrupt queries
 * that exceed their maximum execution time. Each test shuts its manager down at the end.
 */
package org.eclipse.rdf4j.repository.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.impl.BNodeOrigins;
import org.eclipse.rdf4j.query.impl.BlankNodeReferences;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.config.ConfigTemplate;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.config.RepositoryConfigUtil;
import org.eclipse.rdf4j.repository.sail.config.SailRepositoryConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.RDFInputDecompressionLimitException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Repositories created from a Turtle configuration under a data directory, loaded, queried and updated, and found
 * again after a restart.
 */
class LocalRepositoryManagerTest {

	/**
	 * Ordered by name so the result can be compared to a list.
	 */
	private static final String NAMES = "SELECT ?name WHERE { ?p <http://example.org/name> ?name } ORDER BY ?name";

	@TempDir
	Path dataDir;

	/** Adds a memory repository "people" from the configuration template that ships beside RepositoryConfig. */
	private LocalRepositoryManager managerWithMemoryRepository() throws IOException {
		LocalRepositoryManager manager = new LocalRepositoryManager(dataDir.toFile());
		// init runs before the configuration is added.
		manager.init();
		String template;
		try (InputStream in = RepositoryConfig.class.getResourceAsStream("memory.ttl")) {
			template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Fills the template's "Repository ID" variable, and validateRepositoryConfig then selects
		// the configuration with that id from the parsed model.
		String turtle = new ConfigTemplate(template).render(Map.of("Repository ID", "people"));
		manager.addRepositoryConfig(RepositoryConfigUtil.validateRepositoryConfig(
				Rio.parse(new StringReader(turtle), "", RDFFormat.TURTLE), "people"));
		return manager;
	}

	@Test
	void createLoadQueryUpdateAndRestart() throws IOException {
		LocalRepositoryManager manager = managerWithMemoryRepository();
		Path data = dataDir.resolve("people.ttl.gz");
		Files.write(data, gzip("""
				@prefix ex: <http://example.org/> .
				ex:ann ex:name "Ann" . ex:bob ex:name "Bob" .
				""".getBytes(StandardCharsets.UTF_8)));

		try (RepositoryConnection con = manager.getRepository("people").getConnection()) {
			// With null base URI and format, both are left to the file. The resulting names show
			// that the gzip layer and the Turtle inside were read.
			con.add(data.toFile(), null, null);
			assertEquals(List.of("Ann", "Bob"), names(con));
			// Two operations separated by ";". The first renames one person, and the second
			// inserts another.
			con.prepareUpdate("""
					PREFIX ex: <http://example.org/>
					DELETE { ?p ex:name "Bob" } INSERT { ?p ex:name "Cid" } WHERE { ?p ex:name "Bob" } ;
					INSERT DATA { ex:dan ex:name "Dan" }
					""").execute();
			assertEquals(List.of("Ann", "Cid", "Dan"), names(con));
		}
		manager.shutDown();

		// A new manager on the same folder finds the configuration that the first one stored.
		LocalRepositoryManager restarted = new LocalRepositoryManager(dataDir.toFile());
		restarted.init();
		assertEquals(Set.of("people"), restarted.getRepositoryIDs());
		// An id that climbs out of the repositories folder is refused.
		assertThrows(RepositoryConfigException.class, () -> restarted.getRepository("../people"));
		RepositoryConfig config = restarted.getRepositoryConfig("people");
		assertEquals("openrdf:MemoryStore",
				((SailRepositoryConfig) config.getRepositoryImplConfig()).getSailImplConfig().getType());
		Repository repository = restarted.getRepository("people");
		try (RepositoryConnection con = repository.getConnection()) {
			// The repository comes back empty, so the memory store from the template kept no
			// statements across the restart.
			assertEquals(0, con.size());
		}
		restarted.shutDown();
	}

	@Test
	void blankNodeOfAResultIsNamedAgainByItsRawId() throws IOException {
		LocalRepositoryManager manager = managerWithMemoryRepository();
		try (RepositoryConnection con = manager.getRepository("people").getConnection()) {
			con.add(new ByteArrayInputStream("""
					_:x <http://example.org/name> "Ann" . _:y <http://example.org/name> "Bob" .
					""".getBytes(StandardCharsets.UTF_8)), "", RDFFormat.TURTLE);
			BNode ann;
			try (TupleQueryResult rows = con.prepareTupleQuery(
					"SELECT ?p WHERE { ?p <http://example.org/name> \"Ann\" }").evaluate()) {
				ann = (BNode) rows.next().getValue("p");
			}
			BNodeOrigins origins = new BNodeOrigins(con.getValueFactory());
			// A node read from stored data is recognised as a reference.
			assertTrue(origins.isReference(ann));
			// A node that an update wrote is stored too; one that the query makes is not.
			con.prepareUpdate("INSERT DATA { _:z <http://example.org/name> \"Cid\" }").execute();
			try (TupleQueryResult rows = con.prepareTupleQuery(
					"SELECT ?p WHERE { ?p <http://example.org/name> \"Cid\" }").evaluate()) {
				assertTrue(origins.isReference((BNode) rows.next().getValue("p")));
			}
			// Turns the raw id into a term that names the stored node in query text. Exactly one
			// row, for that node, is expected.
			String query = "SELECT ?name WHERE { " + BlankNodeReferences.toReference(BNodeOrigins.rawID(ann))
					+ " <http://example.org/name> ?name }";
			try (TupleQueryResult rows = con.prepareTupleQuery(query).evaluate()) {
				assertEquals("Ann", rows.next().getValue("name").stringValue());
				assertFalse(rows.hasNext());
			}
		}
		manager.shutDown();
	}

	@Test
	void inputPastTheDecompressionLimitsIsRefused() throws IOException {
		LocalRepositoryManager manager = managerWithMemoryRepository();
		// Nested gzip layers of a long comment: once past the grace bytes, far more than 200 expanded bytes per
		// compressed byte.
		byte[] comment = ("#" + " ".repeat(4 << 20) + "\n").getBytes(StandardCharsets.US_ASCII);
		Path bomb = dataDir.resolve("bomb.ttl.gz.gz");
		// Two gzip layers, matching the double ".gz" name.
		Files.write(bomb, gzip(gzip(comment)));
		try (RepositoryConnection con = manager.getRepository("people").getConnection()) {
			// The failure is an IOException of the decompression-limit type, and nothing was
			// added.
			IOException refused = assertThrows(IOException.class, () -> con.add(bomb.toFile(), null, null));
			assertInstanceOf(RDFInputDecompressionLimitException.class, refused);
			assertEquals(0, con.size());
		}
		manager.shutDown();
	}

	@Test
	void queryPastItsMaximumExecutionTimeIsInterrupted() throws IOException, InterruptedException {
		LocalRepositoryManager manager = managerWithMemoryRepository();
		try (RepositoryConnection con = manager.getRepository("people").getConnection()) {
			con.begin();
			// 1000 statements in one transaction. The three-pattern join over them has 1000^3 =
			// 1e9 combinations.
			for (int i = 0; i < 1000; i++) {
				con.add(con.getValueFactory().createIRI("http://example.org/n" + i),
						con.getValueFactory().createIRI("http://example.org/name"), con.getValueFactory().createLiteral(i));
			}
			con.commit();
			TupleQuery query = con.prepareTupleQuery("SELECT * WHERE { ?a ?p ?x . ?b ?p ?y . ?c ?p ?z }");
			// The limit is one second.
			query.setMaxExecutionTime(1);
			try (TupleQueryResult rows = query.evaluate()) {
				// Reading the rows must end in QueryInterruptedException well before the 30-second
				// cap.
				assertTimeoutPreemptively(Duration.ofSeconds(30),
						() -> assertThrows(QueryInterruptedException.class, () -> rows.forEach(row -> {
						})));
			}
			// The aggregate counts in the store's evaluation, before any row is read; the limit bounds that too.
			TupleQuery count = con.prepareTupleQuery("SELECT (COUNT(*) AS ?n) WHERE { ?a ?p ?x . ?b ?p ?y . ?c ?p ?z }");
			count.setMaxExecutionTime(1);
			// Here evaluate itself throws, before any row is read.
			assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> assertThrows(QueryInterruptedException.class, () -> count.evaluate().close()));
			// A query that ends in time leaves no interrupt on its thread, also once its limit has passed.
			TupleQuery inTime = con.prepareTupleQuery("SELECT (COUNT(*) AS ?n) WHERE { ?a ?p ?x }");
			inTime.setMaxExecutionTime(1);
			try (TupleQueryResult rows = inTime.evaluate()) {
				// One pattern over the 1000 statements counts 1000 and finishes in time.
				assertEquals("1000", rows.next().getValue("n").stringValue());
			}
			// Waits past the one-second limit, so any interrupt still scheduled by that query
			// would have fired.
			Thread.sleep(1500);
			assertFalse(Thread.currentThread().isInterrupted());
		}
		manager.shutDown();
	}

	private static List<String> names(RepositoryConnection con) {
		List<String> names = new ArrayList<>();
		try (TupleQueryResult rows = con.prepareTupleQuery(NAMES).evaluate()) {
			for (BindingSet row : rows) {
				names.add(row.getValue("name").stringValue());
			}
		}
		return names;
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, which is why the bytes are read only after
		// the try block.
		try (OutputStream out = new GZIPOutputStream(bytes)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}
}
