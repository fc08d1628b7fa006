/*
 * Compares query answers from a store that builds the direct adjacency index on start with answers
 * from a store that has the index disabled, and checks that the indexed store served lookups from
 * it. A second test adds and deletes a statement after loading, then checks that the index applies
 * those commits as deltas on its base revision without starting a new build. A third drives the
 * adjacency commit log directly: a revision marked as a gap before its delta completes stays a
 * gap.
 */
package org.eclipse.rdf4j.sail.lmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The native engine reads the direct adjacency index once it is built, and answers a join and a GROUP BY with the
 * rows of a store without it.
 */
class LmdbDirectAdjacencyTest {

	/**
	 * A join of knows with the Admin type, and a grouping by name that sums ages and counts rows.
	 */
	private static final String[] QUERIES = {
			"SELECT ?a ?b WHERE { ?a ex:knows ?b . ?b a ex:Admin }",
			"SELECT ?n (SUM(?g) AS ?s) (COUNT(*) AS ?c) WHERE { ?x ex:name ?n ; ex:age ?g } GROUP BY ?n" };

	@TempDir
	Path dir;

	@Test
	void withDirectAdjacencyTheNativeEngineReadsItAndAnswersTheSameRows() throws Exception {
		List<List<String>> answers = new ArrayList<>();
		// The store without adjacency runs first, so answers holds its two results at 0 and 1 and
		// those of the indexed store at 2 and 3.
		for (boolean adjacency : new boolean[] { false, true }) {
			LmdbStore store = store(adjacency);
			SailRepository repository = new SailRepository(store);
			repository.init();
			try (RepositoryConnection con = repository.getConnection()) {
				LmdbDirectAdjacencyStore index = load(con, store, adjacency);
				answers.addAll(answer(con));
				if (adjacency) {
					assertTrue(index.snapshotMetrics().lookupHits > 0, "the native engine read no adjacency");
				}
			} finally {
				repository.shutDown();
			}
		}
		assertEquals(85, answers.get(0).size());
		// Names are N followed by i % 50, so the grouping gives 50 rows.
		assertEquals(50, answers.get(1).size());
		assertEquals(answers.subList(0, 2), answers.subList(2, 4));
	}

	@Test
	void anInsertAndADeleteReachTheIndexAsDeltasWithoutARebuild() throws Exception {
		List<List<String>> answers = new ArrayList<>();
		for (boolean adjacency : new boolean[] { false, true }) {
			LmdbStore store = store(adjacency);
			SailRepository repository = new SailRepository(store);
			repository.init();
			try (RepositoryConnection con = repository.getConnection()) {
				LmdbDirectAdjacencyStore index = load(con, store, adjacency);
				// The number of builds started so far, so the test can show the later commits
				// start none.
				long builds = adjacency ? index.snapshotMetrics().buildsStarted : 0L;
				ValueFactory vf = con.getValueFactory();
				IRI knows = vf.createIRI("http://example.org/knows");
				// p0 is an Admin (0 % 7 == 0), so this adds the row p500, p0 to the join.
				con.add(vf.createIRI("http://example.org/p500"), knows, vf.createIRI("http://example.org/p0"));
				// p1 knows p7 (1 * 7 % 300), and p7 is an Admin, so this removes a join row.
				con.prepareUpdate("DELETE DATA { <http://example.org/p1> <http://example.org/knows> "
						+ "<http://example.org/p7> }").execute();
				if (adjacency) {
					assertTrue(index.awaitCurrentRevisionReady(30, TimeUnit.SECONDS));
					LmdbAdjacencyMetrics.Snapshot before = index.snapshotMetrics();
					assertEquals(builds, before.buildsStarted, "a commit triggered a rebuild");
					// Every commit is applied, as deltas on top of an earlier base revision.
					assertEquals(before.currentDataRevision, before.appliedRevision);
					assertTrue(before.baseRevision < before.appliedRevision);
					answers.addAll(answer(con));
					assertTrue(index.snapshotMetrics().lookupHits > before.lookupHits, "the index served no rows");
				} else {
					answers.addAll(answer(con));
				}
			} finally {
				repository.shutDown();
			}
		}
		// The added statement shows up in the join of the store without adjacency.
		assertTrue(answers.get(0).stream().anyMatch(row -> row.contains("p500")));
		assertEquals(answers.subList(0, 2), answers.subList(2, 4));
	}

	@Test
	void aCommitMarkedAsAGapBeforeItsDeltaSealsStaysAGap() {
		AdjacencyCommitLog log = new AdjacencyCommitLog(0L);
		log.setListener(() -> {
		});
		CompletableFuture<AdjacencyDelta> sealing = new CompletableFuture<>();
		log.stage(1L, sealing);
		log.confirm();
		// Revision 1 becomes a gap while its delta is still sealing.
		log.markGap(1L);
		// The delta completes late, not empty, with 64 bytes of rows.
		sealing.complete(new AdjacencyDelta() {
			public long revision() {
				return 1L;
			}

			public boolean overflowed() {
				return false;
			}

			public boolean empty() {
				return false;
			}

			public Object pending() {
				return "rows";
			}

			public void releaseRows() {
			}

			public long bytes() {
				return 64L;
			}
		});
		assertEquals(AdjacencyCommitLog.Kind.OVERFLOWED, log.record(1L).kind());
		// The late delta adds nothing to the bytes waiting to be applied.
		assertEquals(0L, log.unappliedBytes());
	}

	private LmdbStore store(boolean adjacency) throws Exception {
		// Each call uses a new directory under dir: with adjacency, it uses mode PREFER and builds
		// on start; without, the mode is DISABLED.
		return new LmdbStore(Files.createTempDirectory(dir, "store").toFile(),
				new LmdbStoreConfig().setDirectAdjacencyEnabled(adjacency)
						.setDirectAdjacencyMode(adjacency ? DirectAdjacencyMode.PREFER : DirectAdjacencyMode.DISABLED)
						.setDirectAdjacencyBuildOnStart(adjacency));
	}

	private static LmdbDirectAdjacencyStore load(RepositoryConnection con, LmdbStore store, boolean adjacency)
			throws Exception {
		StringBuilder data = new StringBuilder("@prefix ex: <http://example.org/> .\n");
		// Makes 300 subjects; p3, for example, is named N3, aged 3 and knows p21 and p39, and
		// every seventh subject, starting with p0, is an Admin.
		for (int i = 0; i < 300; i++) {
			data.append("ex:p").append(i).append(" ex:name \"N").append(i % 50).append("\" ; ex:age ").append(i % 70);
			data.append(" ; ex:knows ex:p").append(i * 7 % 300).append(" , ex:p").append(i * 13 % 300).append(" .\n");
			if (i % 7 == 0) {
				data.append("ex:p").append(i).append(" a ex:Admin .\n");
			}
		}
		con.add(new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)), "", RDFFormat.TURTLE);
		LmdbDirectAdjacencyStore index = store.getBackingStore().directAdjacencyStore();
		if (adjacency) {
			// Waits until the index has caught up with the load, so the queries read it.
			assertTrue(index.awaitCurrentRevisionReady(30, TimeUnit.SECONDS));
		}
		return index;
	}

	private static List<List<String>> answer(RepositoryConnection con) {
		List<List<String>> answers = new ArrayList<>();
		for (String query : QUERIES) {
			List<String> rows = new ArrayList<>();
			try (TupleQueryResult result = con.prepareTupleQuery("PREFIX ex: <http://example.org/> " + query)
					.evaluate()) {
				for (BindingSet row : result) {
					rows.add(row.toString());
				}
			}
			// Sorted so the two stores compare equal whatever order the rows come in.
			rows.sort(null);
			answers.add(rows);
		}
		return answers;
	}
}
