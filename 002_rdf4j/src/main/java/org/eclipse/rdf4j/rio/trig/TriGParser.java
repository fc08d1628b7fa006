package org.eclipse.rdf4j.rio.trig;

import java.io.IOException;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.turtle.TurtleParser;

/**
 * Reads TriG: Turtle whose triples may stand in graph blocks, {@code label { ... }} or {@code GRAPH label { ... }},
 * or in a block without a label for the default graph.
 */
public class TriGParser extends TurtleParser {

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.TRIG;
	}

	@Override
	protected void parseStatement() throws IOException, RDFParseException, RDFHandlerException {
		if (parseDirective()) {
			return;
		}
		int c = peek();
		if (c == '{') {
			parseGraph(null);
			return;
		}
		if (peekKeyword("graph", true)) {
			skip(5);
			skipWhitespace();
			Resource label = parseSubject();
			skipWhitespace();
			parseGraph(label);
			return;
		}
		if (c == '(' || peekReifiedTriple()) {
			parseTriples();
			skipWhitespace();
			expect('.');
			return;
		}
		if (c == '[') {
			read();
			if (skipWhitespace() != ']') {
				unread('[');
				parseTriples();
				skipWhitespace();
				expect('.');
				return;
			}
			unread('[');
		}
		Resource subject = parseSubject();
		if (skipWhitespace() == '{') {
			parseGraph(subject);
			return;
		}
		parsePredicateObjectList(subject);
		skipWhitespace();
		expect('.');
	}

	/**
	 * A block of triples in braces, in the given graph; the last '.' of the block may be left out.
	 */
	private void parseGraph(Resource graph) throws IOException, RDFParseException, RDFHandlerException {
		expect('{');
		context = graph;
		while (skipWhitespace() != '}') {
			parseTriples();
			if (skipWhitespace() == '.') {
				read();
			} else if (peek() != '}') {
				throw error("Expected '.' or '}', found " + describe(peek()));
			}
		}
		read();
		context = null;
	}
}
