/*
 * Writes query results with SPARQLResultsJSONWriter into a byte buffer, parses them back with
 * SPARQLResultsJSONParser into a Recorder, and compares the recorded events with what was written.
 * Recorder appends each callback's argument in call order, with the string "end" standing for
 * endQueryResult, so one list comparison checks both content and order. One test round-trips a
 * tuple result with varied value kinds, and the other a boolean result with links.
 */
package org.eclipse.rdf4j.query.resultio.sparqljson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.query.impl.ListBindingSet;
import org.junit.jupiter.api.Test;

class SPARQLResultsJSONTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * Records what the parser reports: the binding names, the solutions, then a boolean or links if any.
	 */
	private static final class Recorder implements TupleQueryResultHandler {
		final List<Object> events = new ArrayList<>();

		@Override
		public void handleBoolean(boolean value) {
			events.add(value);
		}

		@Override
		public void handleLinks(List<String> linkUrls) {
			events.add(linkUrls);
		}

		@Override
		public void startQueryResult(List<String> bindingNames) {
			events.add(bindingNames);
		}

		@Override
		public void endQueryResult() {
			events.add("end");
		}

		@Override
		public void handleSolution(BindingSet bindingSet) {
			events.add(bindingSet);
		}
	}

	/**
	 * Parses the whole buffer in one call and returns the events in the order the parser fired
	 * them.
	 */
	private static List<Object> readBack(ByteArrayOutputStream out) throws IOException {
		Recorder recorder = new Recorder();
		SPARQLResultsJSONParser parser = new SPARQLResultsJSONParser(VF);
		parser.setQueryResultHandler(recorder);
		parser.parseQueryResult(new ByteArrayInputStream(out.toByteArray()));
		return recorder.events;
	}

	@Test
	void aTupleResultWrittenAsJsonReadsBackEqual() throws IOException {
		List<String> names = List.of("s", "o");
		IRI s = VF.createIRI("http://example.org/s");
		// The rows cover a language tag, a decimal literal, a blank node, a literal with a base
		// direction, a triple term and an unbound o given as null. Each must read back equal, and
		// since the parsed rows are compared with these, the blank node keeps its label.
		List<BindingSet> rows = List.of(new ListBindingSet(names, s, VF.createLiteral("chat", "fr")),
				new ListBindingSet(names, VF.createBNode("b1"), VF.createLiteral("4.5", XSD.DECIMAL)),
				new ListBindingSet(names, s, VF.createLiteral("hi", "en", Literal.BaseDirection.LTR)),
				new ListBindingSet(names, s, VF.createTripleTerm(s, s, VF.createLiteral("x"))),
				new ListBindingSet(names, s, null));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SPARQLResultsJSONWriter writer = new SPARQLResultsJSONWriter(out);

		writer.startQueryResult(names);
		rows.forEach(writer::handleSolution);
		writer.endQueryResult();

		List<Object> expected = new ArrayList<>();
		expected.add(names);
		expected.addAll(rows);
		expected.add("end");
		assertEquals(expected, readBack(out));
	}

	@Test
	void aBooleanResultWithLinksReadsBack() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SPARQLResultsJSONWriter writer = new SPARQLResultsJSONWriter(out);

		// For a boolean result the parser is expected to report the links first and the boolean
		// after them, with no start or end events.
		writer.handleLinks(List.of("http://example.org/meta"));
		writer.handleBoolean(true);

		assertEquals(List.of(List.of("http://example.org/meta"), true), readBack(out));
	}
}
