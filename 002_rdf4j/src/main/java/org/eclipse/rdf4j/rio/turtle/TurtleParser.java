/*
 * Recursive-descent reader for Turtle that reports each triple through reportStatement as soon as
 * its object has been read. parseDocument loops over statements until end of input; each is a
 * directive or a subject with predicate-object lists, and property lists, collections, reified
 * triples and annotations recurse back into the same methods. Lookahead is done with peek, read
 * and unread, pushing consumed characters back, so each method must leave the input at the start
 * of the next token. Every reported statement carries the context field, which a subclass can set
 * around graph blocks.
 */
package org.eclipse.rdf4j.rio.turtle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFParser;

/**
 * Reads Turtle: prefix, base and version directives (both forms), IRIs and prefixed names, blank nodes, property
 * lists, collections, literals with escapes, languages and datatypes, the number and boolean shorthands, and (RDF 1.2)
 * triple terms, reified triples and annotations: a reifier {@code r} of the triple {@code s p o} is reported as
 * {@code r rdf:reifies <<( s p o )>>}.
 */
public class TurtleParser extends AbstractRDFParser {

	/**
	 * Characters that may follow a backslash in a local name; the backslash is dropped and the
	 * character kept.
	 */
	private static final String LOCAL_ESCAPES = "_~.-!$&'()*+,;=/?#@%";

	/**
	 * The graph that statements are reported in; always the default graph in Turtle.
	 */
	protected Resource context;

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.TURTLE;
	}

	@Override
	protected void parseDocument() throws IOException, RDFParseException, RDFHandlerException {
		// Resets the graph so that a previous parse on this instance cannot leave its graph in
		// place.
		context = null;
		// skipWhitespace returns the next character without consuming it, and a negative value at
		// end of input, which ends the loop.
		while (skipWhitespace() >= 0) {
			parseStatement();
		}
	}

	protected void parseStatement() throws IOException, RDFParseException, RDFHandlerException {
		if (parseDirective()) {
			return;
		}
		parseTriples();
		skipWhitespace();
		expect('.');
	}

	/**
	 * Reads a directive ({@code @prefix}, {@code @base}, {@code PREFIX}, {@code BASE}) if one comes next.
	 */
	protected boolean parseDirective() throws IOException, RDFParseException, RDFHandlerException {
		boolean sparqlStyle;
		String keyword;
		// The '@' form must name a known directive and ends in '.'; the SPARQL form matches
		// case-insensitively, has no '.', and a miss just means the statement is not a directive.
		if (peek() == '@') {
			read();
			sparqlStyle = false;
			keyword = directive(false);
			if (keyword == null) {
				throw error("Unknown directive");
			}
		} else {
			sparqlStyle = true;
			keyword = directive(true);
			if (keyword == null) {
				return false;
			}
		}
		// peekKeyword consumed nothing, so the keyword is skipped here by its length.
		skip(keyword.length());
		skipWhitespace();
		if (keyword.equals("prefix")) {
			StringBuilder prefix = new StringBuilder();
			int c = read();
			// The prefix may be empty, as in '@prefix : <x> .', and dots may appear anywhere in
			// it.
			while (c != ':') {
				if (!isNameChar(c) && c != '.') {
					throw error("Expected a prefix ending in ':', found " + describe(c));
				}
				prefix.appendCodePoint(c);
				c = read();
			}
			skipWhitespace();
			expect('<');
			setNamespace(prefix.toString(), resolveURI(parseIRIRef()));
		} else if (keyword.equals("version")) {
			// The version label may use either quote kind; it is read past and not stored.
			int quote = read();
			if (quote != '"' && quote != '\'') {
				throw error("Expected a version string, found " + describe(quote));
			}
			parseQuotedString(quote, false);
		} else {
			expect('<');
			setBaseURI(parseIRIRef());
		}
		if (!sparqlStyle) {
			skipWhitespace();
			expect('.');
		}
		return true;
	}

	private String directive(boolean ignoreCase) throws IOException {
		// The first keyword that matches wins; with ignoreCase, 'PREFIX' matches, while after '@'
		// only lower case does.
		for (String keyword : new String[] { "prefix", "base", "version" }) {
			if (peekKeyword(keyword, ignoreCase)) {
				return keyword;
			}
		}
		return null;
	}

	/**
	 * Whether the keyword comes next, as a word of its own; nothing is consumed.
	 */
	protected boolean peekKeyword(String keyword, boolean ignoreCase) throws IOException {
		// Every character read is recorded so it can be pushed back in reverse order, restoring
		// the exact position.
		List<Integer> read = new ArrayList<>();
		boolean matches = true;
		for (int i = 0; i < keyword.length() && matches; i++) {
			int c = read();
			read.add(c);
			matches = ignoreCase ? Character.toLowerCase(c) == Character.toLowerCase(keyword.charAt(i))
					: c == keyword.charAt(i);
		}
		if (matches) {
			int after = read();
			read.add(after);
			// The keyword must be a whole word: 'a' in 'ab' or 'a:b' does not match, so a prefixed
			// name starting with 'a' is not taken for rdf:type.
			matches = !isNameChar(after) && after != ':';
		}
		for (int i = read.size() - 1; i >= 0; i--) {
			unread(read.get(i));
		}
		return matches;
	}

	protected void skip(int count) throws IOException {
		for (int i = 0; i < count; i++) {
			read();
		}
	}

	protected void parseTriples() throws IOException, RDFParseException, RDFHandlerException {
		// A '[' subject is either '[]' followed by predicates, or a property list '[ p o ]' that
		// may be followed by more predicates for the same node.
		if (peek() == '[') {
			read();
			Resource subject = createNode();
			if (skipWhitespace() == ']') {
				read();
				skipWhitespace();
				parsePredicateObjectList(subject);
				return;
			}
			parsePredicateObjectList(subject);
			skipWhitespace();
			expect(']');
			// After ']' a '.' or '}' ends the statement; anything else is a further predicate list
			// on the same blank node.
			int c = skipWhitespace();
			if (c != '.' && c != '}') {
				parsePredicateObjectList(subject);
			}
			return;
		}
		// Checked before parseSubject consumes '<<': a reified triple may stand alone, as in '<< s
		// p o >> .', reporting only its reification; any other subject needs predicates.
		boolean reified = peekReifiedTriple();
		Resource subject = parseSubject();
		int c = skipWhitespace();
		if (!reified || c != '.' && c != '}') {
			parsePredicateObjectList(subject);
		}
	}

	protected boolean peekReifiedTriple() throws IOException {
		// Looks for '<<' by reading one '<' and pushing it back; a single '<' begins an IRI
		// reference.
		if (peek() != '<') {
			return false;
		}
		read();
		boolean reified = peek() == '<';
		unread('<');
		return reified;
	}

	protected void parsePredicateObjectList(Resource subject) throws IOException, RDFParseException {
		IRI predicate = parsePredicate();
		skipWhitespace();
		parseObjectList(subject, predicate);
		// Repeated semicolons collapse, and a trailing ';' before '.', ']', '}', '|' or end of
		// input is allowed, so 's p o ; .' reports one triple.
		while (skipWhitespace() == ';') {
			while (skipWhitespace() == ';') {
				read();
			}
			int c = skipWhitespace();
			if (c == '.' || c == ']' || c == '}' || c == '|' || c < 0) {
				return;
			}
			predicate = parsePredicate();
			skipWhitespace();
			parseObjectList(subject, predicate);
		}
	}

	private void parseObjectList(Resource subject, IRI predicate) throws IOException, RDFParseException {
		do {
			// On later passes the loop condition only peeked at the comma, so it is consumed here.
			if (peek() == ',') {
				read();
				skipWhitespace();
			}
			Value object = parseObject();
			reportStatement(subject, predicate, object, context);
			parseAnnotation(subject, predicate, object);
		} while (skipWhitespace() == ',');
	}

	/**
	 * Reifiers ({@code ~ id}) and annotation blocks ({@code {| ... |}}) after an object; a block without a reifier
	 * before it gets a fresh one.
	 */
	private void parseAnnotation(Resource subject, IRI predicate, Value object) throws IOException, RDFParseException {
		// Holds the reifier of the last '~' so that a following block describes it; it is reset
		// after each block, so a second block without '~' gets a new node.
		Resource reifier = null;
		while (true) {
			int c = skipWhitespace();
			if (c == '~') {
				read();
				reifier = parseReifier();
				reify(reifier, subject, predicate, object);
			} else if (c == '{') {
				read();
				// A '{' not followed by '|' is no annotation; it is pushed back and left to the
				// caller.
				if (peek() != '|') {
					unread('{');
					return;
				}
				read();
				if (reifier == null) {
					reifier = createNode();
					reify(reifier, subject, predicate, object);
				}
				skipWhitespace();
				parsePredicateObjectList(reifier);
				skipWhitespace();
				expect('|');
				expect('}');
				reifier = null;
			} else {
				return;
			}
		}
	}

	private Resource parseReifier() throws IOException, RDFParseException {
		int c = skipWhitespace();
		// A '~' may be followed by an IRI, prefixed name or blank node label; otherwise, as in '~
		// {|', a fresh blank node is the reifier.
		return c == '<' || c == '_' || c == ':' || isNameStartChar(c) ? parseSubject() : createNode();
	}

	private void reify(Resource reifier, Resource subject, IRI predicate, Value object) {
		// Reports 'reifier rdf:reifies <<( s p o )>>' in the current graph.
		reportStatement(reifier, RDF.REIFIES, valueFactory.createTripleTerm(subject, predicate, object), context);
	}

	protected IRI parsePredicate() throws IOException, RDFParseException {
		// Only the single character 'a' is consumed for rdf:type.
		if (peekKeyword("a", false)) {
			read();
			return RDF.TYPE;
		}
		Value predicate = parseIRIOrPrefixedName();
		if (predicate == null) {
			throw error("Expected a predicate, found " + describe(peek()));
		}
		return (IRI) predicate;
	}

	protected Resource parseSubject() throws IOException, RDFParseException {
		int c = peek();
		// Blank node labels follow '_:'; a '[' subject here must close at once as '[]'.
		if (c == '_') {
			read();
			expect(':');
			return createNode(parseBlankNodeLabel());
		}
		if (c == '(') {
			return parseCollection();
		}
		if (c == '[') {
			read();
			skipWhitespace();
			expect(']');
			return createNode();
		}
		// '<<(' starts a triple term, which is rejected as a subject; '<<' alone starts a reified
		// triple whose reifier becomes the subject.
		if (peekReifiedTriple()) {
			skip(2);
			if (peek() == '(') {
				throw error("A triple term cannot be a subject");
			}
			return (Resource) parseReified();
		}
		IRI iri = parseIRIOrPrefixedName();
		if (iri == null) {
			throw error("Expected a subject, found " + describe(c));
		}
		return iri;
	}

	/**
	 * An IRI reference or a prefixed name, or null (nothing consumed) if neither comes next.
	 */
	private IRI parseIRIOrPrefixedName() throws IOException, RDFParseException {
		int c = peek();
		if (c == '<') {
			read();
			return createURI(parseIRIRef());
		}
		// '_' is left out because it starts a blank node label, which parseSubject handles.
		if (c == ':' || isNameStartChar(c) && c != '_') {
			return parsePrefixedName();
		}
		return null;
	}

	private IRI parsePrefixedName() throws IOException, RDFParseException {
		StringBuilder prefix = new StringBuilder();
		int c = read();
		// The prefix is everything before ':', so 'ex:name' gives prefix 'ex'.
		while (c != ':') {
			if (!isNameChar(c) && c != '.') {
				throw error("Expected ':' in a prefixed name, found " + describe(c));
			}
			prefix.appendCodePoint(c);
			c = read();
		}
		String namespace = getNamespace(prefix.toString());
		StringBuilder local = new StringBuilder();
		c = read();
		// If no local name follows, as for 'ex:' before whitespace, the IRI is the namespace alone
		// and the character is pushed back.
		if (!(isNameChar(c) && c != '-' && c != 0xB7 || c == ':' || c == '%' || c == '\\')) {
			unread(c);
			return createURI(namespace);
		}
		int dots = 0;
		while (isNameChar(c) || c == ':' || c == '.' || c == '%' || c == '\\') {
			// Percent escapes stay in the IRI as written; backslash escapes keep only the escaped
			// character, so 'a\.b' gives 'a.b'.
			if (c == '%') {
				local.append('%');
				for (int i = 0; i < 2; i++) {
					int hex = read();
					if (Character.digit(hex, 16) < 0) {
						throw error("Illegal percent escape in a local name");
					}
					local.appendCodePoint(hex);
				}
			} else if (c == '\\') {
				int escaped = read();
				if (escaped < 0 || LOCAL_ESCAPES.indexOf(escaped) < 0) {
					throw error("Illegal escape in a local name: " + describe(escaped));
				}
				local.appendCodePoint(escaped);
			} else {
				local.appendCodePoint(c);
			}
			// Counts trailing unescaped dots (an escaped dot sets c to the backslash and resets
			// the count); they are removed and pushed back, so 'ex:a.b.' gives local name 'a.b'
			// and leaves '.' to end the statement.
			dots = c == '.' ? dots + 1 : 0;
			c = read();
		}
		unread(c);
		for (; dots > 0; dots--) {
			local.setLength(local.length() - 1);
			unread('.');
		}
		return createURI(namespace + local);
	}

	protected Value parseObject() throws IOException, RDFParseException {
		int c = peek();
		switch (c) {
		case '"', '\'':
			return parseLiteral();
		case '[':
			read();
			Resource node = createNode();
			// '[]' is an empty blank node; otherwise its property list is reported with the node
			// as subject before ']'.
			if (skipWhitespace() != ']') {
				parsePredicateObjectList(node);
				skipWhitespace();
			}
			expect(']');
			return node;
		case '(':
			return parseCollection();
		case '_':
			return parseSubject();
		case '<':
			// '<<' begins a reified triple or, with '(', a triple term; a single '<' begins an
			// IRI.
			if (peekReifiedTriple()) {
				skip(2);
				return parseReified();
			}
			return parseSubject();
		default:
			// A leading sign, dot or digit means a number, so '.5' is read as a decimal.
			if (c == '+' || c == '-' || c == '.' || c >= '0' && c <= '9') {
				return parseNumber();
			}
			// Booleans match only as whole words, so 'trueValue:x' is still read as a prefixed
			// name.
			if (peekKeyword("true", false) || peekKeyword("false", false)) {
				boolean value = peek() == 't';
				skip(value ? 4 : 5);
				return valueFactory.createLiteral(value);
			}
			return parseSubject();
		}
	}

	/**
	 * After {@code <<}: a triple term {@code ( s p o )>>}, or a reified triple {@code s p o ~ r >>} whose value is its
	 * reifier.
	 */
	private Value parseReified() throws IOException, RDFParseException {
		// '(' right after '<<' marks a triple term; without it the triple is reified.
		boolean tripleTerm = peek() == '(';
		if (tripleTerm) {
			read();
		}
		skipWhitespace();
		Resource subject = parseSubject();
		skipWhitespace();
		IRI predicate = parsePredicate();
		skipWhitespace();
		Value object = parseObject();
		if (tripleTerm) {
			skipWhitespace();
			expect(')');
			expect('>');
			expect('>');
			return valueFactory.createTripleTerm(subject, predicate, object);
		}
		// An optional '~' may name the reifier; '~ >>' or no '~' at all gets a fresh blank node.
		Resource reifier = skipWhitespace() == '~' && read() == '~' && skipWhitespace() != '>' ? parseReifier()
				: createNode();
		skipWhitespace();
		expect('>');
		expect('>');
		// The reification is reported, and the reifier, not the triple, becomes the value of this
		// term.
		reify(reifier, subject, predicate, object);
		return reifier;
	}

	private Value parseLiteral() throws IOException, RDFParseException {
		// read consumes the opening quote and passes it on, so the literal ends at the same quote
		// kind.
		String label = parseQuotedString(read(), true);
		int c = peek();
		if (c == '@') {
			read();
			return createLiteral(label, parseLanguageTag(), null);
		}
		if (c == '^') {
			read();
			expect('^');
			IRI datatype = parseIRIOrPrefixedName();
			if (datatype == null) {
				throw error("Expected a datatype, found " + describe(peek()));
			}
			return createLiteral(label, null, datatype);
		}
		return createLiteral(label, null, null);
	}

	private Value parseNumber() throws IOException, RDFParseException {
		StringBuilder number = new StringBuilder();
		// The datatype widens as the text is read: digits alone stay xsd:integer, a fraction makes
		// xsd:decimal and an exponent xsd:double, so '-1.5e3' ends as a double.
		IRI datatype = XSD.INTEGER;
		int c = read();
		if (c == '+' || c == '-') {
			number.appendCodePoint(c);
			c = read();
		}
		boolean digits = false;
		while (c >= '0' && c <= '9') {
			number.appendCodePoint(c);
			digits = true;
			c = read();
		}
		// A '.' belongs to the number only if a digit, or an exponent after digits, follows; in
		// '42.' the dot is pushed back to end the statement.
		if (c == '.') {
			int next = peek();
			if (next >= '0' && next <= '9' || (next == 'e' || next == 'E') && digits) {
				number.append('.');
				datatype = XSD.DECIMAL;
				c = read();
				while (c >= '0' && c <= '9') {
					number.appendCodePoint(c);
					digits = true;
					c = read();
				}
			}
		}
		if (c == 'e' || c == 'E') {
			datatype = XSD.DOUBLE;
			number.appendCodePoint(c);
			c = read();
			if (c == '+' || c == '-') {
				number.appendCodePoint(c);
				c = read();
			}
			if (c < '0' || c > '9') {
				throw error("Expected digits of an exponent, found " + describe(c));
			}
			while (c >= '0' && c <= '9') {
				number.appendCodePoint(c);
				c = read();
			}
		}
		unread(c);
		// A sign or dot with no digit at all, such as '+', is rejected.
		if (!digits) {
			throw error("Illegal number: " + number);
		}
		return createLiteral(number.toString(), null, datatype);
	}

	private Resource parseCollection() throws IOException, RDFParseException {
		expect('(');
		// '()' is rdf:nil and creates no nodes.
		if (skipWhitespace() == ')') {
			read();
			return RDF.NIL;
		}
		// Each element gets a blank node with rdf:first, chained by rdf:rest and ending in
		// rdf:nil; an element's own statements are reported before its rdf:first. For '(1 2)': h
		// first 1, h rest n, n first 2, n rest nil.
		Resource head = createNode();
		Resource node = head;
		reportStatement(node, RDF.FIRST, parseObject(), context);
		while (skipWhitespace() != ')') {
			Resource next = createNode();
			reportStatement(node, RDF.REST, next, context);
			node = next;
			reportStatement(node, RDF.FIRST, parseObject(), context);
		}
		read();
		reportStatement(node, RDF.REST, RDF.NIL, context);
		return head;
	}
}
