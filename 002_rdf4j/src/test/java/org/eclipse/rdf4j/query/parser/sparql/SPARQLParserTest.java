/*
 * Exercises SPARQLParser on inputs whose outcome is settled beside the algebra itself, and the
 * text rewriters that run before parsing. All tests share one parser field. Most checks read
 * either the exception message or the string form of the parsed tuple expression, so they depend
 * on the exact wording of those strings. The data block test parses INSERT DATA once with the
 * query parser and then again with the parser that UpdateRequestPreflight supplies, collecting the
 * resulting statements. The preflight test runs UpdateRequestPreflight.validate over parsed
 * updates.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryParseOptions;
import org.eclipse.rdf4j.query.UpdateExecutionException;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.parser.ParsedUpdate;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The rules that the parser applies beside building the algebra: error positions, the restrictions of data blocks
 * and delete templates, blank node references, the data block statements, and the variable substitution of
 * SPARQLVariableSubstitution and QueryBindingRewriter.
 */
class SPARQLParserTest {

	private final SPARQLParser parser = new SPARQLParser();

	@Test
	void syntaxErrorNamesItsPosition() {
		assertThatThrownBy(() -> parser.parseQuery("SELECT ?x WHERE {\n  ?x ?p \n}", null))
				.isInstanceOf(MalformedQueryException.class).hasMessageContaining("line 3, column 1");
		// Column 42 is the closing parenthesis that directly follows the operator.
		assertThatThrownBy(() -> parser.parseQuery("SELECT ?x WHERE { ?x ?p ?o . FILTER(?o > ) }", null))
				.hasMessageContaining("line 1, column 42");
		// Column 31 is the opening quote of the literal, which a newline interrupts before it is
		// closed.
		assertThatThrownBy(() -> parser.parseUpdate("INSERT DATA { <urn:a> <urn:p> \"open\n} ", null))
				.isInstanceOf(MalformedQueryException.class).hasMessageContaining("line 1, column 31");
	}

	/**
	 * Deletions reject blank nodes in every form given here: a labelled one, square brackets, a
	 * collection, and a reified triple with no named reifier. A DATA block also rejects variables.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"DELETE DATA { _:b <urn:p> 1 }|Deletion may not contain blank nodes",
			"DELETE DATA { <urn:s> <urn:p> [ <urn:q> 1 ] }|Deletion may not contain blank nodes",
			"INSERT DATA { ?s <urn:p> 1 }|Variables are not allowed in a SPARQL DATA block",
			"DELETE WHERE { ?s <urn:p> _:b }|DELETE WHERE may not contain blank nodes",
			"DELETE { ?s <urn:p> (1) } WHERE { ?s ?p ?o }|DELETE clause may not contain blank nodes",
			"DELETE DATA { << <urn:a> <urn:b> <urn:c> >> <urn:p> 1 }|Deletion may not contain blank nodes" })
	void updateRestrictions(String update, String message) {
		assertThatThrownBy(() -> parser.parseUpdate(update, null)).isInstanceOf(MalformedQueryException.class)
				.hasMessageContaining(message);
	}

	@Test
	void relativeIrisResolveAgainstTheBase() {
		// A relative IRI resolves against the BASE declared in the query or, failing that, against
		// the base argument; with neither, parsing fails. <> resolves to the base itself, <?q>
		// replaces only the query part, and ../b goes up out of dir.
		String query = "BASE <http://example.org/dir/> SELECT * WHERE { <a> ?p <../b> }";
		assertThat(parser.parseQuery(query, null).getTupleExpr().toString()).contains("value=http://example.org/dir/a")
				.contains("value=http://example.org/b");
		assertThat(parser.parseQuery("SELECT * WHERE { <> ?p <?q> }", "http://example.org/dir/doc").getTupleExpr()
				.toString()).contains("value=http://example.org/dir/doc,", "value=http://example.org/dir/doc?q");
		assertThat(parser.parseQuery("SELECT * WHERE { <a> ?p ?o }", "http://example.org/").getTupleExpr().toString())
				.contains("value=http://example.org/a");
		assertThatThrownBy(() -> parser.parseQuery("SELECT * WHERE { <a> ?p ?o }", null))
				.isInstanceOf(MalformedQueryException.class).hasMessageContaining("no base URI");
	}

	@Test
	@SuppressWarnings("removal")
	void graphAlgebraModeChoosesTheGraphLayer() {
		String query = "SELECT * WHERE { GRAPH ?g { ?s ?p ?o } }";
		// With GRAPH mode the text of the tuple expression shows a Graph node and no FROM NAMED;
		// the default options give the reverse.
		QueryParseOptions graph = QueryParseOptions.DEFAULT.withGraphAlgebraMode(QueryParseOptions.GraphAlgebraMode.GRAPH);
		assertThat(parser.parseQuery(query, null, graph).getTupleExpr().toString()).contains("Graph")
				.doesNotContain("FROM NAMED");
		assertThat(parser.parseQuery(query, null).getTupleExpr().toString()).contains("FROM NAMED")
				.doesNotContain("Graph");
	}

	@Test
	void reifierNamedInDeleteDataAllocatesNothing() {
		// Unlike the unnamed reified triple rejected above, naming the reifier with ~ lets DELETE
		// DATA parse into a single update expression.
		ParsedUpdate update = parser
				.parseUpdate("DELETE DATA { << <urn:a> <urn:b> <urn:c> ~ <urn:r> >> <urn:p> 1 }", null);
		assertThat(update.getUpdateExprs()).hasSize(1);
	}

	@Test
	void blankNodeReferencesFollowTheOptions() {
		// <_:n1> is blank node reference syntax. STRICT options reject it; the default options
		// accept it, mark the one SERVICE clause that holds <_:n2>, and for an update record the
		// label n3 as reserved.
		String query = "SELECT * WHERE { <_:n1> ?p ?o SERVICE <http://example.org/sparql> { <_:n2> ?p ?o } }";
		assertThatThrownBy(() -> parser.parseQuery(query, null, QueryParseOptions.STRICT))
				.hasMessageContaining("Blank node references are disabled");
		List<Service> services = new ArrayList<>();
		parser.parseQuery(query, null).getTupleExpr().visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Service service) {
				services.add(service);
			}
		});
		assertThat(services).singleElement().satisfies(s -> assertThat(s.containsBNodeReferenceSyntax()).isTrue());
		ParsedUpdate update = parser.parseUpdate("INSERT DATA { <_:n3> <urn:p> 1 }", null);
		assertThat(update.getReservedBNodeIDs()).containsExactly("n3");
	}

	@Test
	void dataBlockStatements() throws Exception {
		// The block yields 10 statements: a p with the tagged literal, a p with the list head,
		// four first and rest statements for the two-item list, a q b, r reifies the triple term,
		// r src doc, and a p true in graph :g. Two of them use rdf:first.
		ParsedUpdate update = parser.parseUpdate("PREFIX : <urn:x:>\nINSERT DATA {\n :a :p \"x\\ty\"@en, (1 2) ;"
				+ " :q :b ~ :r {| :src :doc |} . GRAPH :g { :a :p true } }", null);
		// The InsertData node keeps its data block as text, which this second parser reads again;
		// the handler collects every statement it produces.
		SPARQLUpdateDataBlockParser dataParser = UpdateRequestPreflight.newDataParser(null, false);
		List<Statement> statements = new ArrayList<>();
		dataParser.setRDFHandler(new AbstractRDFHandler() {
			@Override
			public void handleStatement(Statement st) {
				statements.add(st);
			}
		});
		var insert = (org.eclipse.rdf4j.query.algebra.InsertData) update.getUpdateExprs().get(0);
		dataParser.parse(new StringReader(insert.getDataBlock()), "");
		var vf = SimpleValueFactory.getInstance();
		assertThat(statements).hasSize(10)
				.contains(vf.createStatement(vf.createIRI("urn:x:a"), vf.createIRI("urn:x:p"),
						vf.createLiteral("x\ty", "en")))
				.contains(vf.createStatement(vf.createIRI("urn:x:r"), RDF.REIFIES,
						vf.createTripleTerm(vf.createIRI("urn:x:a"), vf.createIRI("urn:x:q"), vf.createIRI("urn:x:b"))))
				.contains(vf.createStatement(vf.createIRI("urn:x:a"), vf.createIRI("urn:x:p"), vf.createLiteral(true),
						vf.createIRI("urn:x:g")));
		assertThat(statements.stream().filter(st -> st.getPredicate().equals(RDF.FIRST))).hasSize(2);
	}

	@Test
	void invalidDataBlockFailsTheWholeRequest() {
		// A literal whose datatype IRI is declared nowhere still passes, and validate returns an
		// empty result; a malformed language tag makes validate throw.
		ParsedUpdate update = parser.parseUpdate(
				"INSERT DATA { <urn:a> <urn:p> 1 } ; INSERT DATA { <urn:a> <urn:p> \"1\"^^<urn:undeclared> . }", null);
		assertThat(UpdateRequestPreflight.validate(update, null)).isEmpty();
		ParsedUpdate broken = parser.parseUpdate("INSERT DATA { <urn:a> <urn:p> \"x\"@en--up }", null);
		assertThatThrownBy(() -> UpdateRequestPreflight.validate(broken, null))
				.isInstanceOf(UpdateExecutionException.class);
	}

	@Test
	void variableSubstitutionTouchesOnlyVariableTokens() {
		// Only the ?x and $x variable tokens are replaced; the string literal "?x" and the text
		// after # are left as they are.
		String query = "SELECT ?x WHERE { ?x <urn:p> \"?x\" # ?x\n . $x <urn:q> ?y }";
		assertThat(SPARQLVariableSubstitution.substitute(query, Map.of("x", "<urn:a>")))
				.isEqualTo("SELECT <urn:a> WHERE { <urn:a> <urn:p> \"?x\" # ?x\n . <urn:a> <urn:q> ?y }");
		SPARQLVariableSubstitution.Result operation = SPARQLVariableSubstitution.operation(query,
				Map.of("x", "<urn:a>"));
		// operation also drops ?x from the SELECT head, leaving two spaces, and reports x as a
		// head binding.
		assertThat(operation.text()).isEqualTo("SELECT  WHERE { <urn:a> <urn:p> \"?x\" # ?x\n . <urn:a> <urn:q> ?y }");
		assertThat(operation.headBindings()).containsExactly("x");
		// A variable name written with an escape sequence makes substitute throw instead of being
		// matched.
		assertThatThrownBy(() -> SPARQLVariableSubstitution.substitute("SELECT ?\\u0078 {}", Map.of("x", "1")))
				.isInstanceOf(IllegalArgumentException.class);
	}

	@ParameterizedTest
	@ValueSource(strings = { "SELECT ?o WHERE { ?s <urn:p> ?o }", "SELECT * WHERE { ?s <urn:p> ?o }" })
	void bindingRewriterInlinesOnlySafeOccurrences(String query) {
		MapBindingSet bindings = new MapBindingSet();
		bindings.addBinding("s", SimpleValueFactory.getInstance().createIRI("urn:a"));
		String rewritten = QueryBindingRewriter.rewrite(query, bindings);
		// With SELECT *, where s is part of the output, s stays a variable and a VALUES clause is
		// appended; with an explicit projection the value is inlined into the pattern. Either way
		// the rewritten text must parse.
		if (query.contains("*")) {
			assertThat(rewritten).contains("?s <urn:p>").endsWith("VALUES (?s ) { (<urn:a> ) }");
		} else {
			assertThat(rewritten).isEqualTo("SELECT ?o WHERE { <urn:a> <urn:p> ?o }");
		}
		assertThat(parser.parseQuery(rewritten, null)).isNotNull();
	}

	@Test
	void bindingRewriterRejectsConflictingValues() {
		MapBindingSet bindings = new MapBindingSet();
		bindings.addBinding("s", SimpleValueFactory.getInstance().createIRI("urn:a"));
		// The query already fixes s to a different IRI with its own VALUES, so rewriting throws
		// UnsupportedOperationException.
		assertThatThrownBy(() -> QueryBindingRewriter
				.rewrite("SELECT ?o WHERE { VALUES ?s { <urn:b> } ?s <urn:p> ?o }", bindings))
				.isInstanceOf(UnsupportedOperationException.class);
	}
}
