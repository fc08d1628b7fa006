/*
 * Runs SPARQL through a repository on a memory store and compares each result with a compact
 * string. The queries use window functions from the winf namespace and GRAPH patterns against the
 * named graph g. All data comes from one INSERT DATA in setUp: three scored team members, a knows
 * link in the default graph and, in graph g, a two-step likes chain.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.stream.Collectors;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Window functions, and GRAPH joins and paths through the graph step with its restriction plan, in SPARQL on a
 * memory store.
 */
class WindowAndGraphQueryTest {

	private static final String PREFIX = "PREFIX : <urn:x:> PREFIX winf: <http://rdf4j.org/function/window#> ";

	private SailRepository repository;

	private RepositoryConnection connection;

	@BeforeEach
	void setUp() {
		repository = new SailRepository(new MemoryStore());
		repository.init();
		connection = repository.getConnection();
		connection.prepareUpdate(PREFIX + "INSERT DATA { :a :team :x ; :score 3 . :b :team :x ; :score 5 ."
				+ " :c :team :y ; :score 5 . :a :knows :b . GRAPH :g { :b :likes :c . :c :likes :d } }").execute();
	}

	@AfterEach
	void tearDown() {
		connection.close();
		repository.shutDown();
	}

	private String select(String query) {
		try (TupleQueryResult result = connection.prepareTupleQuery(PREFIX + query).evaluate()) {
			// Rows are joined with spaces. Each row lists its bound names in sorted order as
			// name=value with the urn:x: prefix removed, as in the first row below,
			// rank=2,s=a,total=8.
			return result.stream().map(WindowAndGraphQueryTest::row).collect(Collectors.joining(" "));
		}
	}

	private static String row(BindingSet bindings) {
		return bindings.getBindingNames().stream().sorted()
				.map(name -> name + "=" + bindings.getValue(name).stringValue().replace("urn:x:", ""))
				.collect(Collectors.joining(","));
	}

	@Test
	void windowFunctionsRankSumAndLagWithinPartitions() {
		// Team x holds a (3) and b (5), and team y holds c (5). Descending rank in x gives b 1 and
		// a 2, and the team sums are 8 and 5. Lag over all rows ordered by s gives nothing for a,
		// 3 for b and 5 for c.
		assertThat(select("SELECT ?s (winf:rank(winf:partitionBy(?t), winf:orderBy(winf:desc(?v))) AS ?rank)"
				+ " (winf:sum(?v, winf:partitionBy(?t)) AS ?total)"
				+ " (winf:lag(?v, winf:orderBy(?s)) AS ?before)"
				+ " WHERE { ?s :team ?t ; :score ?v } ORDER BY ?s"))
				.isEqualTo("rank=2,s=a,total=8 before=3,rank=1,s=b,total=8 before=5,rank=1,s=c,total=5");
	}

	@Test
	void windowFrameOfRowsSumsTheRunningWindow() {
		// Each row sums itself and the row before it: a gives 3, b gives 3 + 5 = 8 and c gives 5 +
		// 5 = 10.
		assertThat(select("SELECT ?s (winf:sum(?v, winf:orderBy(?s), winf:rows(-1, 0)) AS ?run)"
				+ " WHERE { ?s :score ?v } ORDER BY ?s")).isEqualTo("run=3,s=a run=8,s=b run=10,s=c");
	}

	@Test
	void graphJoinsAndPathsReadTheSelectedGraphs() {
		// a knows b only in the default graph, and b likes c only in g, so this join crosses
		// graphs. The path then follows b to c to d, and graph h holds nothing.
		assertThat(select("SELECT ?g ?x WHERE { :a :knows ?o . GRAPH ?g { ?o :likes ?x } }")).isEqualTo("g=g,x=c");
		assertThat(select("SELECT ?x WHERE { GRAPH :g { :b :likes+ ?x } } ORDER BY ?x")).isEqualTo("x=c x=d");
		assertThat(select("SELECT ?x WHERE { GRAPH :h { :b :likes ?x } }")).isEmpty();
	}
}
