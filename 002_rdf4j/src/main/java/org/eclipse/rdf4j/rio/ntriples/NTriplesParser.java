package org.eclipse.rdf4j.rio.ntriples;

import java.io.IOException;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFParser;

/**
 * Reads N-Triples: one triple a line, of absolute IRIs, blank node labels, literals and (RDF 1.2) triple terms.
 */
public class NTriplesParser extends AbstractRDFParser {

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.NTRIPLES;
	}

	@Override
	protected void parseDocument() throws IOException, RDFParseException, RDFHandlerException {
		while (skipWhitespace() >= 0) {
			Resource subject = parseSubject();
			skipSpaces();
			IRI predicate = parseIRI();
			skipSpaces();
			Value object = parseObject();
			skipSpaces();
			Resource context = null;
			if (peek() != '.') {
				context = parseContext();
				skipSpaces();
			}
			expect('.');
			skipSpaces();
			int c = peek();
			if (c == '#') {
				skipWhitespace();
			} else if (c >= 0 && c != '\n' && c != '\r') {
				throw error("Expected the end of the line, found " + describe(c));
			}
			reportStatement(subject, predicate, object, context);
		}
	}

	/**
	 * The graph label of a quad; N-Triples has none.
	 */
	protected Resource parseContext() throws IOException, RDFParseException {
		throw error("Expected '.', found " + describe(peek()));
	}

	private void skipSpaces() throws IOException {
		int c = read();
		while (c == ' ' || c == '\t') {
			c = read();
		}
		unread(c);
	}

	protected Resource parseSubject() throws IOException, RDFParseException {
		int c = peek();
		if (c == '<') {
			return parseIRI();
		}
		if (c == '_') {
			return parseBlankNode();
		}
		throw error("Expected an IRI or a blank node, found " + describe(c));
	}

	private IRI parseIRI() throws IOException, RDFParseException {
		expect('<');
		return createURI(parseIRIRef());
	}

	private Resource parseBlankNode() throws IOException, RDFParseException {
		expect('_');
		expect(':');
		return createNode(parseBlankNodeLabel());
	}

	private Value parseObject() throws IOException, RDFParseException {
		int c = peek();
		if (c == '"') {
			read();
			String label = parseQuotedString('"', false);
			c = peek();
			if (c == '@') {
				read();
				return createLiteral(label, parseLanguageTag(), null);
			}
			if (c == '^') {
				read();
				expect('^');
				return createLiteral(label, null, parseIRI());
			}
			return createLiteral(label, null, null);
		}
		if (c == '<') {
			read();
			if (peek() == '<') {
				read();
				expect('(');
				skipSpaces();
				Resource subject = parseSubject();
				skipSpaces();
				IRI predicate = parseIRI();
				skipSpaces();
				Value object = parseObject();
				skipSpaces();
				expect(')');
				expect('>');
				expect('>');
				return valueFactory.createTripleTerm(subject, predicate, object);
			}
			unread('<');
			return parseIRI();
		}
		return parseSubject();
	}
}
