/*
 * Tests for LmdbStore's initial run import. In the first test, a NONE-isolation load into an empty
 * directory goes through the import at commit. The test records every path handed to
 * LmdbInitialRunImport.beforeSyncForTest. It then checks three things: the marker was synced, the
 * marker and run directory were removed afterwards, and the statements survive a reopen. In the
 * second test, an ordinary commit is followed by a hand-made marker file, and the reopened store
 * must come up empty with the marker gone. The hook is a static field, so resetHook clears it
 * after each test to keep one test's list out of the next.
 */
package org.eclipse.rdf4j.sail.lmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The initial run import: a NONE load into a new store goes through the import's runs into the indexes, and a store
 * that holds the marker of an unfinished import starts empty.
 */
class LmdbInitialRunImportTest {

	private static final String EX = "http://example.org/";

	@TempDir
	Path dir;

	@AfterEach
	void resetHook() {
		LmdbInitialRunImport.beforeSyncForTest = null;
	}

	private static LmdbStore open(Path dataDir) {
		// Both tests reopen the same directory with this same three-index configuration, so the
		// second open reads the indexes the first one wrote.
		LmdbStoreConfig config = new LmdbStoreConfig("spoc,posc,ospc");
		LmdbStore store = new LmdbStore(dataDir.toFile(), config);
		store.init();
		return store;
	}

	/**
	 * The repository is never shut down here, which leaves the store open for the caller's next
	 * count or its own shutDown.
	 */
	private static long count(LmdbStore store, String pattern) {
		SailRepository repository = new SailRepository(store);
		try (RepositoryConnection con = repository.getConnection();
				TupleQueryResult result = con
						.prepareTupleQuery("SELECT (COUNT(*) AS ?n) WHERE { " + pattern + " }")
						.evaluate()) {
			// A COUNT(*) query yields a single row, whose literal value is parsed as the count.
			return Long.parseLong(result.next().getValue("n").stringValue());
		}
	}

	@Test
	void aNoneLoadIntoANewStoreRunsThroughTheImportAndKeepsItsStatements() {
		List<Path> synced = new CopyOnWriteArrayList<>();
		// Every path the import reports just before a sync is appended here, so the marker path
		// can be looked for after the commit.
		LmdbInitialRunImport.beforeSyncForTest = synced::add;
		LmdbStore store = open(dir);
		ValueFactory vf = store.getValueFactory();
		IRI knows = vf.createIRI(EX, "knows");
		IRI graph = vf.createIRI(EX, "g");
		try (SailConnection con = store.getConnection()) {
			con.begin(IsolationLevels.NONE);
			for (int i = 0; i < 500; i++) {
				// The modulo binds tighter than the string concatenation, so the names form a
				// ring: p0 knows p1, and so on, until p499 knows p0. That gives 500 distinct
				// default-graph statements.
				con.addStatement(vf.createIRI(EX, "p" + i), knows, vf.createIRI(EX, "p" + (i + 1) % 500));
				// These are 500 more statements in graph g with a literal object, for 1000
				// distinct statements in total.
				con.addStatement(vf.createIRI(EX, "p" + i), knows, vf.createLiteral(i), graph);
			}
			// the same statement again is stored once
			con.addStatement(vf.createIRI(EX, "p0"), knows, vf.createIRI(EX, "p1"));
			con.commit();
		}
		// The marker must have been synced during the load and deleted by the end of the commit.
		assertTrue(synced.contains(dir.resolve(LmdbInitialRunImport.MARKER_FILE_NAME)));
		assertFalse(Files.exists(dir.resolve(LmdbInitialRunImport.MARKER_FILE_NAME)));
		assertFalse(Files.exists(dir.resolve(LmdbInitialRunImport.RUN_DIRECTORY_NAME)));
		// The count is 1000 and not 1001, because the repeated p0-knows-p1 statement is stored
		// once.
		assertEquals(1000, count(store, "?s ?p ?o"));
		assertEquals(500, count(store, "GRAPH <" + graph + "> { ?s ?p ?o }"));
		// In the ring only p499 points to p0, so exactly one row matches.
		assertEquals(1, count(store, "?s <" + knows + "> <" + EX + "p0>"));
		store.shutDown();

		store = open(dir);
		try {
			assertEquals(1000, count(store, "?s ?p ?o"));
			// p7 has two statements: it knows p8 in the default graph and knows the literal 7 in
			// graph g.
			assertEquals(2, count(store, "<" + EX + "p7> ?p ?o"));
			try (SailConnection con = store.getConnection()) {
				assertEquals(1000, con.size());
				assertEquals(500, con.size(graph));
			}
		} finally {
			store.shutDown();
		}
	}

	@Test
	void aStoreWithTheMarkerOfAnUnfinishedImportStartsEmpty() throws Exception {
		LmdbStore store = open(dir);
		ValueFactory vf = store.getValueFactory();
		try (SailConnection con = store.getConnection()) {
			con.begin();
			con.addStatement(vf.createIRI(EX, "a"), vf.createIRI(EX, "knows"), vf.createIRI(EX, "b"));
			con.commit();
		}
		store.shutDown();
		// what a load that stopped before its import completed leaves behind
		Files.createFile(dir.resolve(LmdbInitialRunImport.MARKER_FILE_NAME));

		// Reopening with the marker present makes the store discard what it holds instead of
		// trusting it.
		store = open(dir);
		try {
			// The statement committed before the marker was created is gone, and the marker itself
			// has been removed.
			assertEquals(0, count(store, "?s ?p ?o"));
			assertFalse(Files.exists(dir.resolve(LmdbInitialRunImport.MARKER_FILE_NAME)));
		} finally {
			store.shutDown();
		}
	}
}
