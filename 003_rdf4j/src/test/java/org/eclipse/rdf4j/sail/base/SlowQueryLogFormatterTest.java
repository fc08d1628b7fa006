/*
 * Checks the text of a slow-query log entry: a query is parsed, wrapped with a dataset into the
 * log info and formatted, and the section after the rendered-query heading must hold the query
 * turned back into SPARQL, with its dataset as FROM clauses or, for blank nodes, as comment lines.
 */
package org.eclipse.rdf4j.sail.base;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Set;

import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.junit.jupiter.api.Test;

/**
 * A slow-query log entry shows the optimized plan rendered back as SPARQL, with its dataset.
 */
class SlowQueryLogFormatterTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	private static String format(String query, Query.QueryType type, SimpleDataset dataset) {
		TupleExpr expr = QueryParserUtil.parseQuery(QueryLanguage.SPARQL, query, null).getTupleExpr();
		// The same parsed expression fills both expression positions, and the dataset and an empty
		// set complete the info.
		SlowQueryLogInfo info = new SlowQueryLogInfo("MemoryStore", 2, 1, type, query, expr, expr, dataset,
				Set.of());
		return new SlowQueryLogFormatter().formatExecution(info, 2500);
	}

	@Test
	void executionEntryCarriesTheRenderedQueryWithItsDataset() {
		SimpleDataset dataset = new SimpleDataset();
		dataset.addDefaultGraph(VF.createIRI("urn:x:g"));
		String text = format("SELECT ?s WHERE { ?s <urn:x:p> ?o FILTER (?o > 1) } LIMIT 5", Query.QueryType.TUPLE,
				dataset);

		assertThat(text).startsWith("Slow query detected").contains("elapsedMillis=2500");
		// Searching only after the heading keeps the header part of the entry out of the check;
		// the literal 1 is expected back as a typed literal.
		assertThat(text.substring(text.indexOf("Rendered optimized query")))
				.contains("SELECT ?s \nFROM <urn:x:g>", "?s <urn:x:p> ?o .", "FILTER ((?o > \"1\"^^<", "LIMIT 5");
	}

	@Test
	void askIsRenderedAndBlankNodeSelectorsBecomeComments() {
		SimpleDataset dataset = new SimpleDataset();
		// A blank node cannot be written as a FROM NAMED IRI in SPARQL, so it is expected only as
		// a comment line.
		dataset.addNamedGraph(VF.createBNode("b1"));
		String text = format("ASK { GRAPH ?g { ?s ?p ?o } }", Query.QueryType.BOOLEAN, dataset);

		assertThat(text.substring(text.indexOf("Rendered optimized query")))
				.contains("# named=[_:b1]", "ASK\nWHERE {", "GRAPH ?g { ?s ?p ?o . }")
				.doesNotContain("FROM <", "Renderer throwable");
	}
}
