/*
 * Checks the LMDB native query engine against the general engine by running the same query twice
 * in one repository, switching a JVM-wide system property between runs. Before each test, a small
 * Turtle graph of four people is loaded into a new store in a temporary directory. Afterwards the
 * property is cleared and the repository shut down, so the next test starts with the default
 * engine choice. Other tests cover DESCRIBE with a shared blank node, a Turkish default locale,
 * the generated-source optimizer, reads inside a transaction, explanations, and forcing a named
 * strategy through the slow query context.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.Query.QueryType;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder.SlowQueryContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbStore;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SPARQL through a repository on an LMDB store: the native engine answers like the general engine, its plan shows
 * in an explanation, and a forced strategy is taken.
 */
class LmdbNativeEngineTest {

	/**
	 * Set by rows and by several tests before they query, and cleared in close.
	 */
	private static final String ENABLED = "rdf4j.lmdb.nativeQueryEngine.enabled";

	private static final String DATA = "@prefix ex: <http://example.org/> .\n"
			+ "ex:a ex:name \"Ann\" ; ex:age 31 ; ex:knows ex:b , ex:c , ex:d .\n"
			+ "ex:b ex:name \"Bob\" ; ex:age 25 ; ex:knows ex:c .\n"
			+ "ex:c ex:name \"Cid\" ; ex:age 42 ; ex:knows ex:a , ex:d .\n"
			+ "ex:d ex:name \"Dee\" ; ex:age 19 .\n";

	private static final String PREFIX = "PREFIX ex: <http://example.org/> ";

	@TempDir
	Path dir;

	private SailRepository repository;

	@BeforeEach
	void load() throws Exception {
		repository = new SailRepository(new LmdbStore(dir.toFile(), new LmdbStoreConfig()));
		repository.init();
		try (RepositoryConnection con = repository.getConnection()) {
			con.add(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)), "", RDFFormat.TURTLE);
		}
	}

	@AfterEach
	void close() {
		System.clearProperty(ENABLED);
		repository.shutDown();
	}

	private List<String> rows(String query, boolean nativeEngine) {
		// Each call overwrites the property, so the last value stays in force until another call
		// or close.
		System.setProperty(ENABLED, Boolean.toString(nativeEngine));
		List<String> rows = new ArrayList<>();
		try (RepositoryConnection con = repository.getConnection();
				TupleQueryResult result = con.prepareTupleQuery(PREFIX + query).evaluate()) {
			for (BindingSet row : result) {
				// BindingSet.toString gives one comparable string per row; callers sort the lists
				// wherever the query has no ORDER BY.
				rows.add(row.toString());
			}
		}
		return rows;
	}

	@Test
	void answersLikeTheGeneralEngine() {
		// Covers a join, a compound filter, grouped aggregates, DISTINCT, a negated integer
		// divided by float zero, ROUND of a negative quotient, and BNODE with an IRI argument,
		// which SPARQL treats as an error, leaving ?x unbound. For ROUND, ages 19 and 25 give -1.9
		// and -2.5, both rounding to -2, while 31 and 42 give -3 and -4.
		List<String> unordered = List.of(
				"SELECT ?a ?b ?n WHERE { ?a ex:knows ?b . ?b ex:name ?n }",
				"SELECT ?p ?n WHERE { ?p ex:name ?n ; ex:age ?age FILTER(?age > 20 && ?n != \"Cid\") }",
				"SELECT ?a (COUNT(?b) AS ?c) (MAX(?age) AS ?oldest) WHERE { ?a ex:knows ?b . ?b ex:age ?age } GROUP BY ?a",
				"SELECT DISTINCT ?b WHERE { ?a ex:knows ?b }",
				"SELECT ?p ?x WHERE { ?p ex:age ?age BIND(-?age / 0.0e0 AS ?x) }",
				"SELECT ?p WHERE { ?p ex:age ?age FILTER(ROUND(?age / -10.0) = -2) }",
				"SELECT ?a ?b WHERE { ?a ex:knows ?b BIND(BNODE(?b) AS ?x) FILTER(!BOUND(?x)) }");
		for (String query : unordered) {
			List<String> expected = rows(query, false);
			List<String> actual = rows(query, true);
			// Stops a vacuous pass where both engines return nothing.
			assertFalse(expected.isEmpty(), query);
			expected.sort(null);
			actual.sort(null);
			assertEquals(expected, actual, query);
		}
		// Ages 42, 31 and 25 are distinct, so the first three rows have a fixed order and are
		// compared unsorted.
		String ordered = "SELECT ?n ?age WHERE { ?p ex:name ?n ; ex:age ?age } ORDER BY DESC(?age) LIMIT 3";
		assertEquals(rows(ordered, false), rows(ordered, true));
	}

	@Test
	void aDescribeListsABlankNodeReachedTwiceOnce() {
		System.setProperty(ENABLED, "true");
		List<String> statements = new ArrayList<>();
		try (RepositoryConnection con = repository.getConnection()) {
			// _:h is one blank node reached from ex:d through both ex:home and ex:work, so a
			// DESCRIBE that follows blank nodes reaches its city statement by two paths.
			con.prepareUpdate(PREFIX + "INSERT DATA { ex:d ex:home _:h ; ex:work _:h . _:h ex:city \"Oslo\" }").execute();
			try (GraphQueryResult result = con.prepareGraphQuery(QueryLanguage.SPARQL, PREFIX + "DESCRIBE ex:d")
					.evaluate()) {
				result.forEach(statement -> statements.add(statement.toString()));
			}
		}
		// Exactly one statement containing Oslo means the blank node's description was not
		// repeated for the second path.
		assertEquals(1, statements.stream().filter(statement -> statement.contains("Oslo")).count(),
				statements.toString());
	}

	@Test
	void caseFoldingIgnoresTheDefaultLocale() {
		Locale previous = Locale.getDefault();
		// Under Turkish rules, locale-sensitive upper-casing turns i into a dotted capital I. A
		// name such as Cid would then come out differently if either engine used the default
		// locale.
		Locale.setDefault(Locale.forLanguageTag("tr"));
		try {
			String query = "SELECT ?a (UCASE(?n) AS ?u) WHERE { ?a ex:name ?n }";
			List<String> expected = rows(query, false);
			List<String> actual = rows(query, true);
			expected.sort(null);
			actual.sort(null);
			assertEquals(expected, actual);
		} finally {
			Locale.setDefault(previous);
		}
	}

	@Test
	void generatedFiltersStayBelowTheLinesTheyRead() {
		// Each filter test reads x, row or i just after it is assigned, or only inside the else
		// branch. The expected output therefore keeps every line in place and only gains the
		// leading marker comment.
		String source = """
				final class K {
				    void run(long[][] rows, java.util.function.LongPredicate filter, boolean flag) {
				        long x = 0;
				        for (int i = 0; i < rows.length; i++) {
				            x = rows[i][0] + 1;
				            if (!filter.test(x)) { continue; }
				            long[] row = rows[i];
				            if (!filter.test(row[1])) { continue; }
				            if (flag) {
				                x = 2;
				            } else {
				                if (!filter.test(i)) { continue; }
				            }
				        }
				    }
				}
				""";
		assertEquals("/* rdf4j-fused-sip-factorized */\n" + source,
				LmdbNativeGeneratedSourceOptimizer.optimize(source, false));
	}

	@Test
	void aQueryInATransactionSeesItsUncommittedChanges() {
		System.setProperty(ENABLED, "true");
		try (RepositoryConnection con = repository.getConnection()) {
			// The insert and the query share one open transaction; the rollback after reading
			// leaves the loaded data as it was.
			con.begin();
			con.prepareUpdate(PREFIX + "INSERT DATA { ex:d ex:knows ex:a }").execute();
			List<String> rows = new ArrayList<>();
			try (TupleQueryResult result = con.prepareTupleQuery(PREFIX + "SELECT ?a WHERE { ?a ex:knows ex:a }")
					.evaluate()) {
				result.forEach(row -> rows.add(row.toString()));
			}
			con.rollback();
			rows.sort(null);
			// In the data only ex:c knows ex:a; ex:d appears only because of the uncommitted
			// insert.
			assertEquals(List.of("[a=http://example.org/c]", "[a=http://example.org/d]"), rows);
		}
	}

	@Test
	void anExplanationShowsTheNativeStrategy() {
		System.setProperty(ENABLED, "true");
		try (RepositoryConnection con = repository.getConnection()) {
			TupleQuery query = con.prepareTupleQuery(PREFIX + "SELECT ?a ?n WHERE { ?a ex:knows ?b . ?b ex:name ?n }");
			String explanation = query.explain(Explanation.Level.Executed).toString();
			// Only the key is checked, not which strategy it names.
			assertTrue(explanation.contains("nativeExecutionPath="), explanation);
		}
	}

	@Test
	void aListedStrategyCanBeForcedOnAQuery() {
		// The forceable list for this store must hold a nestedLoop entry whose description equals
		// what describe returns.
		assertTrue(LmdbNativeForceableStrategies.list(repository.getSail())
				.contains(new LmdbNativeForceableStrategies.Strategy("nestedLoop",
						LmdbNativeForceableStrategies.describe("nestedLoop"))));
		String body = "SELECT ?a ?n WHERE { ?a ex:knows ?b . ?b ex:name ?n }";
		String query = PREFIX + body;
		// The general engine's rows are the baseline, taken before the native engine is switched
		// on.
		List<String> expected = rows(body, false);
		expected.sort(null);
		System.setProperty(ENABLED, "true");
		try (RepositoryConnection con = repository.getConnection()) {
			// The context names this exact query text, PREFIX plus body, and the nestedLoop
			// strategy; the explanation must then report that path.
			SlowQueryContextHolder.restore(new SlowQueryContext(query, QueryType.TUPLE, false, "nestedLoop"));
			String explanation = con.prepareTupleQuery(query).explain(Explanation.Level.Executed).toString();
			assertTrue(explanation.contains("nativeExecutionPath=nestedLoop"), explanation);
			// rows prepares the same PREFIX plus body text, and the forced run must still match
			// the baseline rows.
			List<String> forced = rows(body, true);
			forced.sort(null);
			assertEquals(expected, forced);

			// An unknown strategy name makes the explanation fail with QueryEvaluationException.
			SlowQueryContextHolder.restore(new SlowQueryContext(query, QueryType.TUPLE, false, "noSuchStrategy"));
			assertThrows(QueryEvaluationException.class,
					() -> con.prepareTupleQuery(query).explain(Explanation.Level.Executed));
		} finally {
			// Clearing the context in finally keeps a forced strategy out of later tests, even
			// when an assertion fails.
			SlowQueryContextHolder.restore(null);
		}
	}
}
