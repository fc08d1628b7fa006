/*
 * Tests LmdbStore end to end through SailRepository and direct Sail connections. Turtle data, an
 * update and several query forms are evaluated, and the same answers are expected after a restart
 * on the same directory. Further tests cover blank node references, snapshot and NONE isolation
 * with rollback, memory maps that start at 64 KiB and must grow, and iterations open across such a
 * growth. Two final tests check that direct adjacency gives the same rows as a plain query, and
 * that a LocalRepositoryManager builds an LmdbStore from a SailRepositoryConfig.
 */
package org.eclipse.rdf4j.sail.lmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.impl.BNodeOrigins;
import org.eclipse.rdf4j.query.impl.BlankNodeReferences;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.repository.sail.config.SailRepositoryConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The store through a repository: Turtle in, queries and an update answered the same after a restart, transaction
 * isolation and rollback, a map that grows, and a store created from a repository configuration.
 */
class LmdbStoreTest {

	private static final String EX = "http://example.org/";

	@TempDir
	Path dir;

	/**
	 * Callers shut the repository down, which also shuts down the LmdbStore it wraps.
	 */
	private static SailRepository open(File dataDir, LmdbStoreConfig config) {
		SailRepository repository = new SailRepository(new LmdbStore(dataDir, config));
		repository.init();
		return repository;
	}

	/**
	 * Rows are compared as BindingSet strings, for example [name="Ann"], so results from before
	 * and after a restart can be checked with equals.
	 */
	private static List<String> select(RepositoryConnection con, String query) {
		List<String> rows = new ArrayList<>();
		try (TupleQueryResult result = con.prepareTupleQuery(query).evaluate()) {
			for (BindingSet row : result) {
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/**
	 * Each knows edge is reversed into a knownBy statement. A HashSet lets the results from before
	 * and after the restart be compared regardless of order.
	 */
	private static Set<Statement> construct(RepositoryConnection con) {
		Set<Statement> statements = new HashSet<>();
		try (GraphQueryResult result = con.prepareGraphQuery(QueryLanguage.SPARQL,
				"CONSTRUCT { ?b <" + EX + "knownBy> ?a } WHERE { ?a <" + EX + "knows> ?b }").evaluate()) {
			while (result.hasNext()) {
				statements.add(result.next());
			}
		}
		return statements;
	}

	/**
	 * ORDER BY ?name fixes the row order, so the name lists from both opens compare equal.
	 */
	private static final String NAMES = "PREFIX ex: <" + EX + "> SELECT ?p ?name WHERE { ?p ex:name ?name } ORDER BY ?name";

	@Test
	void storedBlankNodeIsAReferenceThatNamesItAgain() throws Exception {
		try (RepositoryConnection con = open(dir.resolve("store").toFile(), new LmdbStoreConfig()).getConnection()) {
			con.add(new ByteArrayInputStream("_:x <http://example.org/name> \"Ann\" .".getBytes(StandardCharsets.UTF_8)),
					"", RDFFormat.TURTLE);
			BNode ann;
			try (TupleQueryResult rows = con.prepareTupleQuery(
					"SELECT ?p WHERE { ?p <http://example.org/name> \"Ann\" }").evaluate()) {
				// This is the blank node the store returns for _:x, not the label written in the
				// Turtle.
				ann = (BNode) rows.next().getValue("p");
			}
			assertTrue(new BNodeOrigins(con.getValueFactory()).isReference(ann));
			// The node's raw id is turned back into a reference, which the query uses to name the
			// same node again. It finds exactly Ann's row.
			assertEquals(List.of("[name=\"Ann\"]"), select(con, "SELECT ?name WHERE { "
					+ BlankNodeReferences.toReference(BNodeOrigins.rawID(ann)) + " <http://example.org/name> ?name }"));
			con.getRepository().shutDown();
		}
	}

	@Test
	void turtleQueriesAndUpdateAnswerTheSameAfterRestart() throws Exception {
		File dataDir = dir.resolve("store").toFile();
		List<String> names;
		Set<Statement> constructed;
		try (RepositoryConnection con = open(dataDir, new LmdbStoreConfig()).getConnection()) {
			// The Turtle holds four statements: the name and knows of ann, and the name and age of
			// bob.
			con.add(new ByteArrayInputStream("""
					@prefix ex: <http://example.org/> .
					ex:ann ex:name "Ann" ; ex:knows ex:bob .
					ex:bob ex:name "Bob" ; ex:age 42 .
					""".getBytes(StandardCharsets.UTF_8)), "", RDFFormat.TURTLE);
			ValueFactory vf = con.getValueFactory();
			// Cid goes into context g1. It is the fifth statement, and with it NAMES finds three
			// names.
			con.add(vf.createIRI(EX, "cid"), vf.createIRI(EX, "name"), vf.createLiteral("Cid", "en"),
					vf.createIRI(EX, "g1"));
			con.setNamespace("ex", EX);
			// The update replaces bob's age 42 with 43, so the statement count stays at five.
			con.prepareUpdate("PREFIX ex: <" + EX + "> DELETE { ?p ex:age ?a } INSERT { ?p ex:age ?b }"
					+ " WHERE { ?p ex:age ?a BIND(?a + 1 AS ?b) }").execute();
			names = select(con, NAMES);
			assertEquals(3, names.size());
			assertTrue(con.prepareBooleanQuery("ASK { <" + EX + "bob> <" + EX + "age> 43 }").evaluate());
			assertFalse(con.prepareBooleanQuery("ASK { <" + EX + "bob> <" + EX + "age> 42 }").evaluate());
			constructed = construct(con);
			// Only ann knows bob, so the construct yields the single statement bob knownBy ann.
			assertEquals(1, constructed.size());
			con.getRepository().shutDown();
		}
		SailRepository reopened = open(dataDir, new LmdbStoreConfig());
		try (RepositoryConnection con = reopened.getConnection()) {
			assertEquals(names, select(con, NAMES));
			assertTrue(con.prepareBooleanQuery("ASK { <" + EX + "bob> <" + EX + "age> 43 }").evaluate());
			assertEquals(constructed, construct(con));
			assertEquals(EX, con.getNamespace("ex"));
			assertEquals(5, con.size());
			assertEquals(1, con.size(reopened.getValueFactory().createIRI(EX, "g1")));
		} finally {
			reopened.shutDown();
		}
	}

	@Test
	void transactionsAreIsolatedUntilCommitAndRollbackDropsTheirChanges() {
		LmdbStore store = new LmdbStore(dir.toFile(), new LmdbStoreConfig());
		store.init();
		try (SailConnection writer = store.getConnection(); SailConnection reader = store.getConnection()) {
			ValueFactory vf = store.getValueFactory();
			IRI a = vf.createIRI(EX, "a");
			IRI p = vf.createIRI(EX, "p");
			writer.begin();
			writer.addStatement(a, p, vf.createLiteral(1));
			writer.commit();

			// The reader's snapshot is fixed by its first read, which sees the single committed
			// statement.
			reader.begin(IsolationLevels.SNAPSHOT);
			assertEquals(1, reader.size());
			// SNAPSHOT_READ lets the writer see its own pending add (size 2), while the reader
			// still sees 1.
			writer.begin(IsolationLevels.SNAPSHOT_READ);
			writer.addStatement(a, p, vf.createLiteral(2));
			assertEquals(2, writer.size());
			assertEquals(1, reader.size());
			writer.commit();
			assertEquals(1, reader.size(), "a snapshot keeps the state of its first read");
			// Once its transaction ends, the reader sees the writer's commit.
			reader.commit();
			assertEquals(2, reader.size());

			writer.begin();
			// Removing both literals and adding 3 leaves one pending statement, which the rollback
			// discards.
			writer.removeStatements(a, p, null);
			writer.addStatement(a, p, vf.createLiteral(3));
			assertEquals(1, writer.size());
			writer.rollback();
			assertEquals(2, reader.size());
			assertTrue(reader.hasStatement(a, p, vf.createLiteral(2), false));

			// Under NONE the removal shows in the writer at once. The rollback still restores both
			// statements for the reader.
			writer.begin(IsolationLevels.NONE);
			writer.removeStatements(a, p, vf.createLiteral(1));
			assertEquals(1, writer.size(), "without isolation a transaction reads its own changes");
			writer.rollback();
			assertEquals(2, reader.size());
		} finally {
			store.shutDown();
		}
	}

	@Test
	void theMapGrowsWhenItFills() {
		// Both maps start at 64 KiB, far too small for 20,000 statements, so the store has to grow
		// them during the commit.
		LmdbStoreConfig config = new LmdbStoreConfig().setTripleDBSize(64 * 1024).setValueDBSize(64 * 1024);
		SailRepository repository = open(dir.toFile(), config);
		try (RepositoryConnection con = repository.getConnection()) {
			ValueFactory vf = repository.getValueFactory();
			IRI p = vf.createIRI(EX, "p");
			con.begin();
			for (int i = 0; i < 20_000; i++) {
				con.add(vf.createIRI(EX, "s" + i), p, vf.createLiteral("value number " + i));
			}
			con.commit();
			assertEquals(20_000, con.size());
			assertTrue(con.hasStatement(vf.createIRI(EX, "s19999"), p, vf.createLiteral("value number 19999"), false));
		} finally {
			repository.shutDown();
		}
		// The store keeps its statements in a triples directory directly under the data directory.
		assertTrue(Files.exists(dir.resolve("triples")));
	}

	@Test
	void aResultNotYetReadWhenTheMapGrowsIsReplayedAndOneAlreadyReadFails() {
		LmdbStore store = new LmdbStore(dir.toFile(),
				new LmdbStoreConfig().setTripleDBSize(64 * 1024).setValueDBSize(64 * 1024));
		store.init();
		try (SailConnection reader = store.getConnection(); SailConnection writer = store.getConnection()) {
			ValueFactory vf = store.getValueFactory();
			IRI p = vf.createIRI(EX, "p");
			writer.begin();
			writer.addStatement(vf.createIRI(EX, "a"), p, vf.createLiteral("a"));
			writer.addStatement(vf.createIRI(EX, "b"), p, vf.createLiteral("b"));
			writer.commit();
			// Both iterations are open before the growth; read has already returned a row, unread
			// has not.
			try (CloseableIteration<? extends Statement> unread = reader.getStatements(null, p, null, false);
					CloseableIteration<? extends Statement> read = reader.getStatements(null, p, null, false)) {
				read.next();
				// With 64 KiB maps, adding 5,000 statements forces a map growth while both
				// iterations are still open.
				addMany(writer, vf, p, 5_000);
				// The iteration that had already returned a row fails on its next call.
				assertThrows(LmdbSailStore.MapResizeConflictException.class, read::hasNext);
				long rows = 0;
				while (unread.hasNext()) {
					unread.next();
					rows++;
				}
				// The unread iteration is replayed after the growth and sees 5,002 rows: the first
				// two statements plus the 5,000 added.
				assertEquals(5_002, rows);
			}
		} finally {
			store.shutDown();
		}
	}

	/**
	 * All statements are added in one transaction and committed together.
	 */
	private static void addMany(SailConnection writer, ValueFactory vf, IRI p, int count) {
		writer.begin();
		for (int i = 0; i < count; i++) {
			writer.addStatement(vf.createIRI(EX, "s" + i), p, vf.createLiteral("value number " + i));
		}
		writer.commit();
	}

	@Test
	void withDirectAdjacencyAQueryAnswersTheSameRowsAsWithout() throws Exception {
		String query = "SELECT ?a ?c WHERE { ?a <" + EX + "knows> ?b . ?b <" + EX + "knows> ?c } ORDER BY ?a ?c";
		List<List<String>> answers = new ArrayList<>();
		// The same data and query run with adjacency off and then on. Each run gets its own
		// directory, so the two stores share nothing.
		for (boolean adjacency : new boolean[] { false, true }) {
			LmdbStoreConfig config = new LmdbStoreConfig().setDirectAdjacencyEnabled(adjacency)
					.setDirectAdjacencyMode(adjacency ? DirectAdjacencyMode.PREFER : DirectAdjacencyMode.DISABLED)
					.setDirectAdjacencyBuildOnStart(adjacency);
			SailRepository repository = open(Files.createTempDirectory(dir, "store").toFile(), config);
			try (RepositoryConnection con = repository.getConnection()) {
				ValueFactory vf = con.getValueFactory();
				con.begin();
				for (int i = 0; i < 500; i++) {
					// Because 7 and 500 share no factor, each person knows exactly one other
					// person. The two-hop query therefore gives 500 rows; for example p1 knows p7,
					// who knows p49.
					con.add(vf.createIRI(EX, "p" + i), vf.createIRI(EX, "knows"), vf.createIRI(EX, "p" + (i * 7 % 500)));
				}
				con.commit();
				answers.add(select(con, query));
			} finally {
				repository.shutDown();
			}
		}
		assertEquals(500, answers.get(0).size());
		assertEquals(answers.get(0), answers.get(1));
	}

	@Test
	void aRepositoryManagerCreatesAnLmdbRepositoryFromItsConfig() {
		// The manager keeps each repository's data under repositories/<id> inside this directory,
		// which the check at 516 relies on.
		LocalRepositoryManager manager = new LocalRepositoryManager(dir.toFile());
		manager.init();
		try {
			manager.addRepositoryConfig(new RepositoryConfig("lmdb", new SailRepositoryConfig(new LmdbStoreConfig())));
			Repository repository = manager.getRepository("lmdb");
			assertInstanceOf(LmdbStore.class, ((SailRepository) repository).getSail());
			try (RepositoryConnection con = repository.getConnection()) {
				con.add(repository.getValueFactory().createIRI(EX, "a"), repository.getValueFactory().createIRI(EX, "p"),
						repository.getValueFactory().createLiteral("x"));
				assertEquals(1, con.size());
			}
			assertTrue(Files.exists(dir.resolve("repositories/lmdb/triples")));
		} finally {
			manager.shutDown();
		}
	}
}
