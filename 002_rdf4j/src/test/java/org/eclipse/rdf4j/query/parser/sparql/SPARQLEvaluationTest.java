/*
 * Runs SPARQL queries and updates against a fresh in-memory repository and compares the flattened
 * results with expected text. setUp creates a new repository and connection for each test and
 * loads the shared data with one INSERT DATA; tearDown closes the connection before shutting the
 * repository down. Every query and update gets PREFIX in front, so :name means urn:x:name. select
 * turns each solution into comma-joined name=value pairs, sorted by name with the urn:x: prefix
 * stripped, and joins the rows with single spaces.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each query form and each update form, parsed and evaluated on a memory store, gives SPARQL's results.
 */
class SPARQLEvaluationTest {

	private static final String PREFIX = "PREFIX : <urn:x:> ";

	private SailRepository repository;

	private RepositoryConnection connection;

	@BeforeEach
	void setUp() {
		repository = new SailRepository(new MemoryStore());
		repository.init();
		connection = repository.getConnection();
		// Starting data: a knows b, reified as :r with :since 2020, and a knows c; b knows c; ages
		// are a 30, b 20 and c 25; c is named "C"@en; and a likes c in graph :g.
		update("INSERT DATA { :a :knows :b ~ :r {| :since 2020 |}, :c . :b :knows :c . :a :age 30 . :b :age 20 . :c :age 25 ; :name \"C\"@en ."
				+ " GRAPH :g { :a :likes :c } }");
	}

	@AfterEach
	void tearDown() {
		connection.close();
		repository.shutDown();
	}

	private void update(String update) {
		connection.prepareUpdate(PREFIX + update).execute();
	}

	private String select(String query) {
		// try-with-resources closes the result once its rows are read, also when evaluation fails.
		try (TupleQueryResult result = connection.prepareTupleQuery(PREFIX + query).evaluate()) {
			return result.stream().map(SPARQLEvaluationTest::row).collect(Collectors.joining(" "));
		}
	}

	private static String row(BindingSet bindings) {
		// Names are sorted so that the text does not depend on the projection order.
		return bindings.getBindingNames().stream().sorted()
				.map(name -> name + "=" + local(bindings.getValue(name).stringValue()))
				.collect(Collectors.joining(","));
	}

	private static String local(String value) {
		// Strips the six-character urn:x: prefix, so expected values can name resources as a, b
		// and c.
		return value.startsWith("urn:x:") ? value.substring(6) : value;
	}

	/**
	 * Each case is a query and the expected text, split on the pipe. In the first, a knows b and
	 * c, aged 20 and 25, so the count is 2 and the sum 45; b knows only c and fails HAVING.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"SELECT ?s (COUNT(*) AS ?n) (SUM(?age) AS ?sum) WHERE { ?s :knows ?o . ?o :age ?age } GROUP BY ?s"
					+ " HAVING (COUNT(?o) > 1) ORDER BY ?s|n=2,s=a,sum=45",
			"SELECT ?s ?age WHERE { ?s :age ?age } ORDER BY DESC(?age) LIMIT 2 OFFSET 1|age=25,s=c age=20,s=b",
			"SELECT ?s WHERE { ?s :knows ?o OPTIONAL { ?o :name ?n } FILTER(!BOUND(?n)) }|s=a",
			"SELECT DISTINCT ?s WHERE { { ?s :knows :c } UNION { ?s :likes ?x } MINUS { ?s :age 20 } }|s=a",
			"SELECT ?o WHERE { :a :knows/:knows ?o }|o=c",
			"SELECT ?o WHERE { :a :knows+ ?o } ORDER BY ?o|o=b o=c",
			"SELECT ?s ?d WHERE { ?s :age ?a BIND(?a * 2 AS ?d) VALUES ?s { :b } }|d=40,s=b",
			"SELECT ?g WHERE { GRAPH ?g { :a :likes ?x } }|g=g",
			"SELECT ?x FROM :g WHERE { :a ?p ?x }|x=c",
			"SELECT ?x FROM NAMED :g WHERE { GRAPH ?g { :a ?p ?x } }|x=c",
			"SELECT ?r ?y WHERE { << :a :knows :b ~ ?r >> :since ?y }|r=r,y=2020",
			"SELECT ?s ?o WHERE { ?r :since 2020 ; <http://www.w3.org/1999/02/22-rdf-syntax-ns#reifies> ?t"
					+ " BIND(SUBJECT(?t) AS ?s) BIND(OBJECT(?t) AS ?o) }|o=b,s=a",
			"SELECT ?s WHERE { ?s :age ?a FILTER NOT EXISTS { ?s :knows ?x } }|s=c",
			"SELECT ?m WHERE { { SELECT (MAX(?a) AS ?m) WHERE { ?s :age ?a } } }|m=30",
			"SELECT ?u WHERE { :c :name ?n BIND(UCASE(STR(?n)) AS ?u) FILTER(LANG(?n) = 'en') }|u=C",
			"SELECT * WHERE { ?_s :age 20 }|_s=b",
			"BASE <http://example.org/dir/doc> SELECT ?i WHERE { BIND(IRI('?q') AS ?i) }|i=http://example.org/dir/doc?q",
			"BASE <urn:y:> SELECT ?i ?r WHERE { BIND(COALESCE(IRI('a b'), 'no') AS ?i)"
					+ " BIND(COALESCE(REGEX('a', '('), 'no') AS ?r) }|i=no,r=no" })
	void selectQuery(String query, String expected) {
		assertThat(select(query)).isEqualTo(expected);
	}

	@Test
	void askQuery() {
		assertThat(connection.prepareBooleanQuery(PREFIX + "ASK { :a :knows :b }").evaluate()).isTrue();
		assertThat(connection.prepareBooleanQuery(PREFIX + "ASK { :b :knows :a }").evaluate()).isFalse();
	}

	/**
	 * Each case is a graph query and the number of statements it should produce. DESCRIBE of b
	 * gives its two statements, knows c and age 20, and the template with two literals gives 2
	 * from the single solution of the empty pattern.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"CONSTRUCT { ?o :knownBy ?s } WHERE { ?s :knows ?o FILTER(?o = :b) }|1",
			"CONSTRUCT WHERE { ?s :age ?a }|3",
			"DESCRIBE :b|2",
			"CONSTRUCT { :c :name 'C'@en, 'C'@de } WHERE {}|2",
			"DESCRIBE * WHERE { ?_s :age 20 }|2" })
	void graphQuery(String query, int size) {
		try (GraphQueryResult result = connection.prepareGraphQuery(QueryLanguage.SPARQL, PREFIX + query).evaluate()) {
			assertThat(result.stream().toList()).hasSize(size);
		}
	}

	@Test
	void loadUpdate(@TempDir Path dir) throws Exception {
		// A one-line N-Triples file in a JUnit temporary directory is loaded by its file URI into
		// graph :l.
		Path file = Files.writeString(dir.resolve("data.nt"), "<urn:x:d> <urn:x:p> \"loaded\" .\n");
		update("LOAD <" + file.toUri() + "> INTO GRAPH :l");
		assertThat(select("SELECT ?o WHERE { GRAPH :l { :d :p ?o } }")).isEqualTo("o=loaded");
	}

	/**
	 * Each case is an update, a follow-up query and the expected text. An empty third column
	 * reaches the method as null and means no rows. Only b is younger than 25, so b alone gets age
	 * 99; COPY DEFAULT TO :g replaces the contents of :g, which removes the likes statement.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"DELETE DATA { :a :age 30 }|SELECT ?a WHERE { :a :age ?a }|",
			"DELETE { ?s :age ?a } INSERT { ?s :age 99 } WHERE { ?s :age ?a FILTER(?a < 25) }"
					+ "|SELECT ?s WHERE { ?s :age 99 }|s=b",
			"DELETE WHERE { :b :knows ?o }|SELECT ?o WHERE { :b :knows ?o }|",
			"CLEAR GRAPH :g|SELECT ?x WHERE { GRAPH ?g { ?s ?p ?x } }|",
			"DROP DEFAULT|SELECT ?s WHERE { ?s :age ?a }|",
			"CREATE GRAPH :h ; ADD :g TO :h|SELECT ?x WHERE { GRAPH :h { :a :likes ?x } }|x=c",
			"COPY DEFAULT TO :g|SELECT ?x WHERE { GRAPH :g { :a :likes ?x } }|",
			"MOVE :g TO :h|SELECT ?g WHERE { GRAPH ?g { :a :likes ?x } }|g=h" })
	void updateForm(String update, String query, String expected) {
		update(update);
		assertThat(select(query)).isEqualTo(expected == null ? "" : expected);
	}
}
