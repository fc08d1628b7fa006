/*
 * Tests Rio's format handling: picking a format from a file name or MIME type, writing and
 * re-parsing one sample in N-Triples, N-Quads, Turtle and TriG, parsing Turtle and TriG syntax,
 * reporting the line of a syntax error, reading gzipped input through RDFInputDispatcher, and the
 * layout of pretty Turtle. Round-trip checks compare through canonical and term, which turn each
 * statement into an N-Triples-style line with every blank node written as "_:b", so labels
 * assigned by a parser don't cause mismatches. Parameterized tests pass plain names, and format
 * maps each name to a registered parser format.
 */
package org.eclipse.rdf4j.rio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.rio.helpers.BasicWriterSettings;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;
import org.eclipse.rdf4j.repository.util.RDFLoaderSettings;
import org.eclipse.rdf4j.rio.helpers.RDFInputDecompressionLimitException;
import org.eclipse.rdf4j.rio.helpers.RDFInputDispatcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RioFormatsTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * Namespace for every example IRI; the writing tests bind it to the prefix "ex".
	 */
	private static final String EX = "http://example.org/";

	/**
	 * Looks for a registered parser format whose getName equals the name exactly, for example
	 * "Turtle" gives the Turtle format; orElseThrow fails the test with NoSuchElementException
	 * when no parser has that name.
	 */
	private static RDFFormat format(String name) {
		return RDFParserRegistry.getInstance()
				.getKeys()
				.stream()
				.filter(format -> format.getName().equals(name))
				.findFirst()
				.orElseThrow();
	}

	@Test
	void formatIsChosenByFileNameAndMimeType() {
		// The extension is matched regardless of case, and a leading directory path such as
		// "/tmp/" does not matter.
		assertEquals(Optional.of(RDFFormat.TURTLE), Rio.getParserFormatForFileName("data.TTL"));
		assertEquals(Optional.of(RDFFormat.NTRIPLES), Rio.getParserFormatForFileName("/tmp/x.nt"));
		assertEquals(Optional.of(RDFFormat.NQUADS), Rio.getWriterFormatForFileName("dump.nq"));
		assertEquals(Optional.of(RDFFormat.TRIG), Rio.getParserFormatForFileName("graphs.trig"));
		// An unknown extension gives an empty Optional, not an exception.
		assertEquals(Optional.empty(), Rio.getParserFormatForFileName("data.txt"));
		// A parameter after the media type, here charset, does not stop the match; the
		// "application/TriG" line below shows that case is ignored as well.
		assertEquals(Optional.of(RDFFormat.TURTLE), Rio.getParserFormatForMIMEType("text/turtle; charset=UTF-8"));
		assertEquals(Optional.of(RDFFormat.NQUADS), Rio.getWriterFormatForMIMEType("application/n-quads"));
		assertEquals(Optional.of(RDFFormat.TRIG), Rio.getParserFormatForMIMEType("application/TriG"));
		assertEquals(Optional.empty(), Rio.getParserFormatForMIMEType("application/json"));
	}

	/**
	 * Builds one statement per object with subject ex:s and predicate ex:p, all in context ex:g
	 * when graphs is true, plus one statement typing the blank node. The twelve objects cover an
	 * IRI, a string with quotes, newline, tab, non-ASCII and a supplementary character, language
	 * and directional literals, typed literals, a blank node and a triple term, giving 13
	 * statements.
	 */
	private static List<Statement> sample(boolean graphs) {
		IRI s = VF.createIRI(EX, "s");
		IRI p = VF.createIRI(EX, "p");
		BNode b = VF.createBNode("node1");
		// A null context puts the statements in the default graph, so formats without graphs can
		// write them.
		IRI g = graphs ? VF.createIRI(EX, "g") : null;
		List<Value> objects = List.of(VF.createIRI(EX, "o"), VF.createLiteral("plain \"quoted\"\nline\ttab \u00e9 \uD83D\uDE00"),
				VF.createLiteral("chat", "fr"), VF.createLiteral("hello", "en", Literal.BaseDirection.RTL),
				VF.createLiteral(42), VF.createLiteral("-1.5", XSD.DECIMAL), VF.createLiteral("1.0E3", XSD.DOUBLE),
				VF.createLiteral(true), VF.createLiteral("2024-01-31", XSD.DATE),
				VF.createLiteral("x", VF.createIRI(EX, "custom")), b, VF.createTripleTerm(s, p, VF.createLiteral(7)));
		List<Statement> statements = new ArrayList<>();
		for (Value object : objects) {
			statements.add(VF.createStatement(s, p, object, g));
		}
		// This statement has no context even when graphs is true, so the quad formats also
		// round-trip a default-graph statement next to the named-graph ones.
		statements.add(VF.createStatement(b, RDF.TYPE, VF.createIRI(EX, "Thing")));
		return statements;
	}

	/**
	 * Statements as N-Triples lines with the one blank node's label replaced, so that a parser's fresh label
	 * compares equal.
	 */
	private static Set<String> canonical(Iterable<Statement> statements) {
		// A set ignores order, and duplicate lines collapse into one.
		Set<String> lines = new HashSet<>();
		for (Statement st : statements) {
			// The default graph contributes an empty fourth field, so its line differs from the
			// same triple in a named graph.
			lines.add(String.join(" ", term(st.getSubject()), term(st.getPredicate()), term(st.getObject()),
					st.getContext() == null ? "" : term(st.getContext())));
		}
		return lines;
	}

	private static String term(Value value) {
		return value instanceof BNode ? "_:b" : NTriplesUtil.toNTriplesString(value);
	}

	@ParameterizedTest
	@ValueSource(strings = { "N-Triples", "N-Quads", "Turtle", "TriG", "Turtle-inline" })
	void eachFormatRoundTripsLiteralsBlankNodesAndGraphs(String name) throws IOException {
		// "Turtle-inline" runs Turtle again with blank-node inlining on; the suffix is removed
		// only to look up the format.
		RDFFormat format = format(name.replace("-inline", ""));
		// Only formats that support contexts get the named-graph variant of the sample.
		List<Statement> statements = sample(format.supportsContexts());
		LinkedHashModel model = new LinkedHashModel(statements);
		model.setNamespace("ex", EX);
		WriterConfig config = new WriterConfig();
		config.set(BasicWriterSettings.INLINE_BLANK_NODES, name.endsWith("-inline"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Rio.write(model, out, format, config);

		Model parsed = Rio.parse(new ByteArrayInputStream(out.toByteArray()), "", format);

		// The serialized output is the failure message, so a mismatch shows what was written.
		assertEquals(canonical(statements), canonical(parsed), out.toString(StandardCharsets.UTF_8));
		// Only formats that declare namespace support are expected to carry the "ex" prefix
		// through.
		if (format.supportsNamespaces()) {
			assertEquals(Optional.of(EX), parsed.getNamespace("ex").map(ns -> ns.getName()));
		}
	}

	@Test
	void turtleReadsBaseIRIsPrefixesEscapesAndShorthands() throws IOException {
		String turtle = """
				@base <http://example.org/dir/doc> .
				PREFIX ex: <http://example.org/>
				@prefix : <#> .
				<a> ex:p ( 1 2.5 -3e2 ) ; a ex:C , ex:D ;
				    ex:q "\\u00e9t\\u00e9", '''long
				'str'''', ex:local\\-name, ex:dot.name, <../up>, [ ex:r :frag ] .
				_:x ex:q false .
				VERSION "1.2"
				<< ex:s ex:p ex:o ~ ex:r >> ex:q 1 .
				ex:s ex:p ex:o {| ex:q 2 |} .
				""";
		Model model = Rio.parse(new StringReader(turtle), "http://ignored/", RDFFormat.TURTLE);

		IRI a = VF.createIRI(EX, "dir/a");
		IRI q = VF.createIRI(EX, "q");
		assertTrue(model.contains(a, RDF.TYPE, VF.createIRI(EX, "D")));
		assertTrue(model.contains(a, q, VF.createLiteral("\u00e9t\u00e9")));
		assertTrue(model.contains(a, q, VF.createLiteral("long\n'str'")));
		assertTrue(model.contains(a, q, VF.createIRI(EX, "local-name")));
		assertTrue(model.contains(a, q, VF.createIRI(EX, "dot.name")));
		assertTrue(model.contains(a, q, VF.createIRI(EX, "up")));
		// The null subject matches the blank node of the [ ... ] object; ":frag" expands through
		// the prefix <#>, resolved against the base document.
		assertTrue(model.contains(null, VF.createIRI(EX, "r"), VF.createIRI(EX, "dir/doc#frag")));
		// A number with an exponent is read as xsd:double, one with a decimal point as
		// xsd:decimal, and a plain integer as xsd:integer.
		assertTrue(model.contains(null, RDF.FIRST, VF.createLiteral("-3e2", XSD.DOUBLE)));
		assertTrue(model.contains(null, RDF.FIRST, VF.createLiteral("2.5", XSD.DECIMAL)));
		assertTrue(model.contains(null, RDF.REST, RDF.NIL));
		assertTrue(model.contains(null, q, VF.createLiteral(false)));
		IRI o = VF.createIRI(EX, "o");
		Value triple = VF.createTripleTerm(VF.createIRI(EX, "s"), VF.createIRI(EX, "p"), o);
		// "~ ex:r" names the reifier, so ex:r itself reifies the triple and carries "ex:q 1".
		assertTrue(model.contains(VF.createIRI(EX, "r"), RDF.REIFIES, triple));
		assertTrue(model.contains(VF.createIRI(EX, "r"), q, VF.createLiteral("1", XSD.INTEGER)));
		// The annotation block creates an unnamed reifier; it is found through its "ex:q 2"
		// statement.
		Resource annotation = model.filter(null, q, VF.createLiteral("2", XSD.INTEGER)).iterator().next().getSubject();
		assertTrue(model.contains(annotation, RDF.REIFIES, triple));
		// Count: 1 for the list link, 6 rdf:first/rdf:rest, 2 types, 6 ex:q objects of <a>, 1
		// inside the brackets, 1 for _:x, 2 for the named reifier, 3 for the annotated triple and
		// its reifier. The VERSION line adds nothing, giving 22.
		assertEquals(22, model.size());
	}

	@Test
	void trigReadsDefaultAndNamedGraphBlocks() throws IOException {
		String trig = """
				@prefix ex: <http://example.org/> .
				ex:s ex:p ex:o .
				ex:g { ex:s ex:p 1 . ex:s ex:p 2 }
				GRAPH _:h { ex:s ex:p 3 . }
				{ ex:s ex:p 4 }
				""";
		Model model = Rio.parse(new StringReader(trig), "", RDFFormat.TRIG);

		// The 5 statements: 2 in the default graph (the bare triple and the brace block with no
		// name), 2 in ex:g, and 1 in the blank-node graph _:h.
		assertEquals(5, model.size());
		assertEquals(2, model.filter(null, null, null, VF.createIRI(EX, "g")).size());
		assertEquals(Set.of(3), model.stream()
				.filter(st -> st.getContext() instanceof BNode)
				.map(st -> ((Literal) st.getObject()).intValue())
				.collect(Collectors.toSet()));
		assertEquals(2, model.stream().filter(st -> st.getContext() == null).count());
	}

	@ParameterizedTest
	@ValueSource(strings = { "N-Triples", "N-Quads", "Turtle", "TriG" })
	void aSyntaxErrorReportsItsLine(String name) {
		String document = "<http://example.org/s> <http://example.org/p> \"ok\" .\n\n"
				+ "<http://example.org/s> <http://example.org/p> \"unterminated .\n";
		RDFParseException error = assertThrows(RDFParseException.class,
				() -> Rio.parse(new StringReader(document), "", format(name)));

		assertEquals(3, error.getLineNumber());
		assertTrue(error.getMessage().contains("[line 3"), error.getMessage());
	}

	@Test
	void nTriplesRejectsTurtleOnlySyntax() {
		// A bare number is Turtle shorthand that N-Triples does not accept.
		assertThrows(RDFParseException.class, () -> Rio.parse(new StringReader(
				"<http://example.org/s> <http://example.org/p> 42 .\n"), "", RDFFormat.NTRIPLES));
		// A relative IRI such as <s> is rejected as well.
		assertThrows(RDFParseException.class, () -> Rio.parse(new StringReader(
				"<s> <http://example.org/p> <http://example.org/o> .\n"), "", RDFFormat.NTRIPLES));
	}

	@Test
	void aGzippedTurtleFileIsReadThroughRioCompression() throws IOException {
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
			out.write("@prefix ex: <http://example.org/> .\nex:s ex:p \"zipped\" .\n"
					.getBytes(StandardCharsets.UTF_8));
		}
		List<Statement> read = new ArrayList<>();
		List<RDFFormat> formats = new ArrayList<>();

		// The dispatcher gets the name "data.ttl.gz". The test expects the handler to be called
		// with a Turtle stream it can parse directly, which shows the gzip layer has already been
		// removed.
		new RDFInputDispatcher(new ParserConfig()).dispatch(new ByteArrayInputStream(gzipped.toByteArray()),
				"data.ttl.gz", null, (input, sourceName, format) -> {
					formats.add(format);
					read.addAll(Rio.parse(input, "", format));
				});

		// Exactly one handler call, chosen as Turtle.
		assertEquals(List.of(RDFFormat.TURTLE), formats);
		assertEquals(List.of(VF.createStatement(VF.createIRI(EX, "s"), VF.createIRI(EX, "p"),
				VF.createLiteral("zipped"))), read);
	}

	@Test
	void aLoaderLimitSetUnderItsPublicSettingReachesTheDispatcher() throws IOException {
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
			out.write("<urn:s> <urn:p> <urn:o> .\n".getBytes(StandardCharsets.UTF_8));
		}
		ParserConfig config = new ParserConfig();
		// A nesting depth of 0, set through the loader's setting key, is expected to be exceeded
		// by one gzip layer, so dispatch throws before the empty handler can matter.
		config.set(RDFLoaderSettings.MAX_NESTING_DEPTH, 0L);

		assertThrows(RDFInputDecompressionLimitException.class, () -> new RDFInputDispatcher(config)
				.dispatch(new ByteArrayInputStream(gzipped.toByteArray()), "data.nt.gz", null, (in, n, f) -> {
				}));
	}

	@Test
	void prettyTurtleGroupsStatementsAndInlinesBlankNodes() {
		// LinkedHashModel keeps insertion order, so the written text is fixed and can be compared
		// exactly.
		Model model = new LinkedHashModel();
		model.setNamespace("ex", EX);
		BNode inner = VF.createBNode();
		IRI s = VF.createIRI(EX, "s");
		model.add(s, VF.createIRI(EX, "p"), VF.createLiteral("1", XSD.INTEGER));
		model.add(s, VF.createIRI(EX, "p"), VF.createLiteral("2", XSD.INTEGER));
		// The blank node is used exactly once as an object, which is the case the inlined [ ... ]
		// form covers in the expected text.
		model.add(s, VF.createIRI(EX, "q"), inner);
		model.add(inner, VF.createIRI(EX, "r"), VF.createLiteral("in"));
		WriterConfig config = new WriterConfig();
		config.set(BasicWriterSettings.INLINE_BLANK_NODES, true);
		StringWriter out = new StringWriter();

		Rio.write(model, out, RDFFormat.TURTLE, config);

		// Expected layout: objects sharing a subject and predicate are joined with " ,",
		// predicates with " ;", integers are written bare, the blank node is written in brackets,
		// and indentation uses tabs.
		assertEquals("@prefix ex: <http://example.org/> .\nex:s ex:p 1 ,\n\t\t2 ;\n\tex:q [\n\t\tex:r \"in\"\n\t] .\n",
				out.toString());
	}
}
