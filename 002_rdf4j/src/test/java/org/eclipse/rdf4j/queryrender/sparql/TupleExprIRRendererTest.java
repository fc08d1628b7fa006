/*
 * Checks that TupleExprIRRenderer turns algebra trees back into SPARQL that gives the same
 * answers. Before each test, setUp fills a fresh memory store. Each query is parsed, rendered and
 * run again, and the results are compared as sorted strings built by rows and row. view carries
 * the parsed query's dataset into the renderer, so FROM and FROM NAMED survive rendering. The ASK
 * test checks the dataset clause in the output. The last test shows that an unsupported node, or
 * output that cannot be parsed, is an error under the default Config, while turning off round-trip
 * verification returns the text unchecked.
 */
package org.eclipse.rdf4j.queryrender.sparql;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.parser.ParsedQuery;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A query parsed, rendered back to SPARQL and evaluated again on a memory store gives the results of the original.
 */
class TupleExprIRRendererTest {

	/**
	 * Put in front of every query and update so that ":" names resolve. The trailing space keeps
	 * it apart from the query's first keyword.
	 */
	private static final String PREFIX = "PREFIX : <urn:x:> ";

	private SailRepository repository;

	private RepositoryConnection connection;

	@BeforeEach
	void setUp() {
		// Each test gets its own store, so updates in one test never reach another.
		repository = new SailRepository(new MemoryStore());
		repository.init();
		connection = repository.getConnection();
		// The default graph holds the knows, age and name facts, and the named graphs g and h hold
		// the likes facts. The GRAPH, FROM NAMED, MINUS and ASK cases depend on exactly this
		// split.
		connection.prepareUpdate(PREFIX + "INSERT DATA { :a :knows :b , :c . :b :knows :c . :a :age 30 . :b :age 20 ."
				+ " :c :age 25 ; :name \"C\"@en . GRAPH :g { :a :likes :c . :b :likes :a } GRAPH :h { :c :likes :b } }")
				.execute();
	}

	@AfterEach
	void tearDown() {
		connection.close();
		repository.shutDown();
	}

	/**
	 * Joins the row strings after sorting them, so a different row order between the original and
	 * the rendered query does not count as a difference. LIMIT and OFFSET still decide which rows
	 * appear. An empty result gives the empty string.
	 */
	private String rows(String query) {
		try (TupleQueryResult result = connection.prepareTupleQuery(query).evaluate()) {
			return result.stream().map(TupleExprIRRendererTest::row).sorted().collect(Collectors.joining(" "));
		}
	}

	/**
	 * Sorts the binding names so the string does not depend on binding order. A row with ?y bound
	 * before ?x still comes out as "x=…,y=…".
	 */
	private static String row(BindingSet bindings) {
		return bindings.getBindingNames().stream().sorted()
				.map(name -> name + "=" + bindings.getValue(name).stringValue())
				.collect(Collectors.joining(","));
	}

	/**
	 * Returns null when the query has no dataset clause, so the renderer emits no FROM. The casts
	 * assume every graph name is an IRI, as FROM clauses give.
	 */
	private static TupleExprIRRenderer.DatasetView view(ParsedQuery parsed) {
		if (parsed.getDataset() == null) {
			return null;
		}
		TupleExprIRRenderer.DatasetView view = new TupleExprIRRenderer.DatasetView();
		for (Resource graph : parsed.getDataset().getDefaultGraphResources()) {
			view.addDefault((IRI) graph);
		}
		for (Resource graph : parsed.getDataset().getNamedGraphResources()) {
			view.addNamed((IRI) graph);
		}
		return view;
	}

	/**
	 * The cases cover OPTIONAL, UNION with FILTER, BIND with ORDER BY and LIMIT, aggregates with
	 * HAVING, GRAPH with MINUS and VALUES, property paths, GROUP_CONCAT with COUNT(*), FROM with
	 * FROM NAMED, and a subquery with IN.
	 */
	@ParameterizedTest
	@ValueSource(strings = {
			"SELECT ?x ?y ?n WHERE { ?x :knows ?y OPTIONAL { ?y :name ?n } }",
			"SELECT DISTINCT ?x WHERE { { ?x :knows :b } UNION { ?x :likes ?z } FILTER (?x != :b) }",
			"SELECT ?x ?d WHERE { ?x :age ?a BIND (?a * 2 AS ?d) FILTER (?d > 45 && isIRI(?x)) } ORDER BY DESC(?d) LIMIT 1",
			"SELECT ?x (COUNT(?y) AS ?c) (MAX(?y) AS ?m) WHERE { ?x :knows ?y } GROUP BY ?x HAVING (COUNT(?y) > 1)",
			"SELECT ?x ?g WHERE { GRAPH ?g { ?x :likes ?y } MINUS { ?x :age 20 } VALUES ?y { :c :a } }",
			"SELECT ?x WHERE { ?x :knows+ ?y FILTER NOT EXISTS { ?y :knows ?z } } OFFSET 1",
			"SELECT ?x ?z WHERE { ?x :knows? ?y . ?y (^:knows|:likes)* ?z }",
			"SELECT ?x (GROUP_CONCAT(?y; separator=\"|\") AS ?c) (COUNT(*) AS ?n) WHERE { ?x :knows ?y } GROUP BY ?x",
			"SELECT ?s ?o FROM :g FROM NAMED :h WHERE { { ?s :likes ?o } UNION { GRAPH :h { ?s :likes ?o } } }",
			"SELECT ?y WHERE { { SELECT ?y WHERE { :a :knows ?y } ORDER BY ?y LIMIT 1 } ?y :age ?a FILTER (?a IN (20, 25)) }" })
	void renderedSelectGivesTheSameResults(String query) {
		ParsedQuery parsed = QueryParserUtil.parseQuery(QueryLanguage.SPARQL, PREFIX + query, null);
		String rendered = new TupleExprIRRenderer(new TupleExprIRRenderer.Config()).render(parsed.getTupleExpr(),
				view(parsed));

		// A second tree, taken from the store's optimizer, so the renderer must also handle the
		// nodes and shapes that optimization produces.
		TupleExpr optimized = (TupleExpr) connection.prepareTupleQuery(PREFIX + query)
				.explain(Explanation.Level.Optimized)
				.tupleExpr();
		String renderedOptimized = new TupleExprIRRenderer(new TupleExprIRRenderer.Config()).render(optimized,
				view(parsed));

		// All three strings must match. isNotEmpty stops three empty results from passing as
		// equal.
		assertThat(rows(rendered)).isNotEmpty().isEqualTo(rows(PREFIX + query)).isEqualTo(rows(renderedOptimized));
	}

	@Test
	void renderedAskKeepsItsAnswerAndDataset() {
		ParsedQuery parsed = QueryParserUtil.parseQuery(QueryLanguage.SPARQL,
				PREFIX + "ASK FROM :h WHERE { ?s :likes :b FILTER NOT EXISTS { ?s :likes :a } }", null);
		String rendered = new TupleExprIRRenderer(new TupleExprIRRenderer.Config())
				.renderAsk(parsed.getTupleExpr(), view(parsed));

		// The dataset view becomes a FROM line directly after ASK.
		assertThat(rendered).startsWith("ASK\nFROM <urn:x:h>");
		assertThat(connection.prepareBooleanQuery(rendered).evaluate()).isTrue();
		// Graph h holds c likes b, and c has no likes a, so the first ASK is true. Graph g has
		// nothing that likes b, so swapping in g gives false, which proves the rendered FROM is
		// honoured.
		assertThat(connection.prepareBooleanQuery(rendered.replace("urn:x:h", "urn:x:g")).evaluate()).isFalse();
	}

	@Test
	void unrenderableNodeOrUnparsableTextIsAnError() {
		TupleExprIRRenderer verifying = new TupleExprIRRenderer(new TupleExprIRRenderer.Config());
		// The renderer has no SPARQL form for an intersection of two singleton sets, and its error
		// names the node class.
		assertThatThrownBy(() -> verifying.render(new Intersection(new SingletonSet(), new SingletonSet()), null))
				.hasMessageContaining(Intersection.class.getName());

		// A variable name containing spaces renders to text that the parser rejects.
		StatementPattern badName = new StatementPattern(new Var("not a name"), new Var("p"), new Var("o"));
		assertThatThrownBy(() -> verifying.render(badName, null)).isInstanceOf(MalformedQueryException.class);
		TupleExprIRRenderer.Config unverified = new TupleExprIRRenderer.Config();
		// With verification off, the same text is returned without being parsed again.
		unverified.verifyRoundTrip = false;
		assertThat(new TupleExprIRRenderer(unverified).render(badName, null)).contains("?not a name ?p ?o .");
	}
}
