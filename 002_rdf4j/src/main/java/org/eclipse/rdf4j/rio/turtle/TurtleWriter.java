/*
 * Turns a stream of handler calls into Turtle text. startRDF reads the pretty and inline settings,
 * so it comes first; without it both stay off. handleNamespace records a prefix and prints its
 * directive at once. handleStatement either prints straight away through writeStatement or, in
 * inline mode, holds the statement until endRDF, where writeInlined picks the blank nodes to nest
 * and writes the rest. Every path ends in write, and lastSubject and lastPredicate track the
 * statement that closeStatement later ends with " .". contextOf and startContext are hooks that
 * keep everything in the default graph here.
 */
package org.eclipse.rdf4j.rio.turtle;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.WriterConfig;
import org.eclipse.rdf4j.rio.helpers.BasicWriterSettings;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;

/**
 * Writes Turtle: prefix directives, prefixed names where a namespace fits, the number and boolean shorthands and,
 * when {@link BasicWriterSettings#PRETTY_PRINT} is on, statements grouped by subject and predicate. With
 * {@link BasicWriterSettings#INLINE_BLANK_NODES} the statements are held until the end, and a blank node that is the
 * object of one statement only is written in its place as {@code [ ... ]}.
 */
public class TurtleWriter implements RDFWriter {

	/**
	 * A local name after the prefix. It may be empty, giving just "ex:". It starts with a letter,
	 * digit or underscore and may hold '.' and '-' inside, but may not end in '.'. So "a.b" fits,
	 * while "a." and "a/b" do not.
	 */
	private static final Pattern LOCAL_NAME = Pattern.compile("([A-Za-z0-9_]([A-Za-z0-9_.-]*[A-Za-z0-9_-])?)?");

	/**
	 * Lexical forms written bare for xsd:integer, e.g. "+12"; "1.0" does not fit.
	 */
	private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");

	/**
	 * Needs a dot with digits after it, e.g. ".5" or "-1.25"; "1." does not fit and stays a quoted
	 * typed literal.
	 */
	private static final Pattern DECIMAL = Pattern.compile("[+-]?[0-9]*\\.[0-9]+");

	/**
	 * Requires an exponent, e.g. "1.0e3" or ".5E-2". A double such as "1.0" is written quoted with
	 * its datatype, since a bare 1.0 would read back as a decimal.
	 */
	private static final Pattern DOUBLE = Pattern.compile("[+-]?([0-9]+\\.[0-9]*|\\.?[0-9]+)[eE][+-]?[0-9]+");

	private final Writer writer;

	private WriterConfig config = new WriterConfig();

	/**
	 * Maps each namespace IRI to its prefix, in the order declared. A prefix is bound to at most
	 * one IRI, because handleNamespace drops its old entry before adding the new one.
	 */
	private final Map<String, String> prefixes = new LinkedHashMap<>();

	/**
	 * Statements held in inline mode until endRDF; emptied after they are written.
	 */
	private final List<Statement> buffer = new ArrayList<>();

	/**
	 * Copied from the config in startRDF; stays false if startRDF is never called, as does inline.
	 */
	private boolean pretty;

	private boolean inline;

	/**
	 * Subject and predicate of the statement still open, that is, not yet ended with " ."; null
	 * when none is open.
	 */
	private Resource lastSubject;

	private IRI lastPredicate;

	/**
	 * Blank nodes written in place for the graph now being written; empty outside writeInlined.
	 */
	private Set<Resource> inlined = Set.of();

	/**
	 * That graph's statements grouped by subject in first-seen order, used to find an inlined
	 * node's own statements.
	 */
	private Map<Resource, List<Statement>> bySubject = Map.of();

	/**
	 * The nesting of the lines written, one more inside a graph block.
	 */
	protected int depth;

	public TurtleWriter(OutputStream out) {
		// Encodes as UTF-8 through a buffer. endRDF flushes but never closes it, so the caller
		// still owns the stream.
		this(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
	}

	public TurtleWriter(Writer writer) {
		this.writer = writer;
	}

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.TURTLE;
	}

	@Override
	public void setWriterConfig(WriterConfig config) {
		this.config = config;
	}

	@Override
	public WriterConfig getWriterConfig() {
		return config;
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		// Read once here, so a config set after startRDF only takes effect on the next startRDF.
		pretty = config.get(BasicWriterSettings.PRETTY_PRINT);
		inline = config.get(BasicWriterSettings.INLINE_BLANK_NODES);
	}

	@Override
	public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
		// Ends any open graph block and statement so that the directive starts on its own line.
		startContext(null);
		closeStatement();
		// Drops the old IRI of this prefix, so rebinding a prefix replaces it, and an IRI declared
		// again under a new prefix takes that prefix. The directive is printed at once even in
		// inline mode, so it precedes every held statement.
		prefixes.values().remove(prefix);
		prefixes.put(uri, prefix);
		write("@prefix " + prefix + ": <" + NTriplesUtil.escapeIRI(uri) + "> .\n");
	}

	@Override
	public void handleStatement(Statement st) throws RDFHandlerException {
		// Inline mode must see every statement before it can count how often a blank node is used
		// as an object.
		if (inline) {
			buffer.add(st);
		} else {
			startContext(contextOf(st));
			writeStatement(st);
		}
	}

	@Override
	public void handleComment(String comment) throws RDFHandlerException {
		// Closes the open statement first. Each line break in the comment starts a new "# " line,
		// e.g. "a\nb" gives "# a" and "# b". In inline mode the held statements only come out at
		// endRDF, after every comment.
		closeStatement();
		write("# " + comment.replaceAll("\r\n|\r|\n", "\n# ") + "\n");
	}

	@Override
	public void endRDF() throws RDFHandlerException {
		// Held statements are written first; then the last graph block and statement are closed
		// before flushing.
		if (inline) {
			writeInlined();
		}
		startContext(null);
		closeStatement();
		try {
			writer.flush();
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	/**
	 * The graph that a statement is written in; Turtle has the default graph only.
	 */
	protected Resource contextOf(Statement st) {
		return null;
	}

	/**
	 * Called before the statements of a graph are written; Turtle has the default graph only.
	 */
	protected void startContext(Resource context) {
	}

	private void writeStatement(Statement st) {
		// level is how deep the object sits: 0 after a new subject, 1 after " ;" and a new
		// predicate, 2 after " ,". Pretty output for (s p o1), (s p o2), (s q o3) is "s p o1
		// ,\n\t\to2 ;\n\tq o3 .". Without pretty printing, each statement is closed and written in
		// full.
		int level = 0;
		if (pretty && st.getSubject().equals(lastSubject)) {
			if (st.getPredicate().equals(lastPredicate)) {
				write(" ,");
				level = 2;
				newline(level);
			} else {
				write(" ;");
				level = 1;
				newline(level);
				writePredicate(st.getPredicate());
				write(" ");
			}
		} else {
			closeStatement();
			write("\t".repeat(depth));
			writeValue(st.getSubject(), 0);
			write(" ");
			writePredicate(st.getPredicate());
			write(" ");
		}
		// The level is passed on so that an inlined blank-node object indents its own lines below
		// this one.
		writeValue(st.getObject(), level);
		lastSubject = st.getSubject();
		lastPredicate = st.getPredicate();
	}

	protected void closeStatement() {
		if (lastSubject != null) {
			write(" .\n");
			lastSubject = null;
			lastPredicate = null;
		}
	}

	private void newline(int level) {
		// Without pretty printing, a single space stands in for the line break, so inlined nodes
		// come out on one line, as "[ p x ; q y ]".
		write(pretty ? "\n" + "\t".repeat(depth + level) : " ");
	}

	/**
	 * Writes the held statements graph by graph; a blank node that is the object of one statement only (and not in
	 * a cycle of such nodes) is written where it is used.
	 */
	private void writeInlined() {
		// A blank node that names a graph, or is the subject or object of a triple term, is never
		// inlined; these nodes are gathered across all graphs.
		Map<Resource, List<Statement>> byContext = new LinkedHashMap<>();
		Set<Value> excluded = new HashSet<>();
		for (Statement st : buffer) {
			byContext.computeIfAbsent(contextOf(st), c -> new ArrayList<>()).add(st);
			excluded.add(st.getContext());
			if (st.getObject() instanceof TripleTerm triple) {
				excluded.add(triple.getSubject());
				excluded.add(triple.getObject());
			}
		}
		for (Map.Entry<Resource, List<Statement>> graph : byContext.entrySet()) {
			bySubject = new LinkedHashMap<>();
			// Object uses are counted within this graph only.
			Map<Value, Integer> uses = new HashMap<>();
			for (Statement st : graph.getValue()) {
				bySubject.computeIfAbsent(st.getSubject(), s -> new ArrayList<>()).add(st);
				uses.merge(st.getObject(), 1, Integer::sum);
			}
			// Candidates are the blank nodes used exactly once as an object in this graph and not
			// excluded.
			Set<Resource> candidates = new HashSet<>();
			uses.forEach((value, count) -> {
				if (value instanceof BNode bnode && count == 1 && !excluded.contains(bnode)) {
					candidates.add(bnode);
				}
			});
			// The first pass walks from each subject that is not a candidate, marking every
			// candidate reachable through a chain of candidate objects.
			Set<Resource> reached = new HashSet<>();
			for (Resource subject : bySubject.keySet()) {
				if (!candidates.contains(subject)) {
					reach(subject, candidates, reached);
				}
			}
			// A candidate subject left unmarked can only sit on a cycle of candidates, each used
			// once. It is taken out so that it is written with its label, and the walk from it
			// marks the rest of the cycle to nest under it. For _:a p _:b and _:b p _:a, the
			// output is "_:a p [ p _:a ]".
			for (Resource subject : bySubject.keySet()) {
				if (candidates.contains(subject) && !reached.contains(subject)) {
					candidates.remove(subject);
					reach(subject, candidates, reached);
				}
			}
			// Candidates that have no statements of their own stay inlined and come out as "[]".
			inlined = candidates;
			startContext(graph.getKey());
			for (Map.Entry<Resource, List<Statement>> subject : bySubject.entrySet()) {
				if (!inlined.contains(subject.getKey())) {
					subject.getValue().forEach(this::writeStatement);
				}
			}
		}
		// The last statement stays open here; endRDF closes it.
		inlined = Set.of();
		bySubject = Map.of();
		buffer.clear();
	}

	private void reach(Resource subject, Set<Resource> candidates, Set<Resource> reached) {
		// reached.add returns false on a second visit, which stops the walk from going round a
		// cycle.
		if (reached.add(subject)) {
			for (Statement st : bySubject.getOrDefault(subject, List.of())) {
				if (st.getObject() instanceof BNode object && candidates.contains(object)) {
					reach(object, candidates, reached);
				}
			}
		}
	}

	private void writePredicate(IRI predicate) {
		// rdf:type is written as the keyword "a".
		write(RDF.TYPE.equals(predicate) ? "a" : iri(predicate));
	}

	/**
	 * Writes a value; an inlined blank node with its statements, {@code level} deeper than the line it starts on.
	 */
	private void writeValue(Value value, int level) {
		if (value instanceof BNode bnode && inlined.contains(bnode)) {
			List<Statement> statements = bySubject.getOrDefault(bnode, List.of());
			if (statements.isEmpty()) {
				write("[]");
				return;
			}
			write("[");
			IRI predicate = null;
			for (Statement st : statements) {
				// The first statement has no previous predicate, so it takes level+1 and no
				// separator. A repeated predicate goes on a " ," line at level+2 without being
				// restated. Statements keep buffer order, so a predicate that recurs after another
				// one gets " ;" and is written again. Pretty output at level 0 is "[\n\tp x
				// ,\n\t\ty ;\n\tq z\n]".
				int lineLevel = st.getPredicate().equals(predicate) ? level + 2 : level + 1;
				write(predicate == null ? "" : lineLevel == level + 2 ? " ," : " ;");
				newline(lineLevel);
				if (lineLevel == level + 1) {
					writePredicate(st.getPredicate());
					write(" ");
				}
				writeValue(st.getObject(), lineLevel);
				predicate = st.getPredicate();
			}
			newline(level);
			write("]");
		} else if (value instanceof IRI iri) {
			write(iri(iri));
		} else if (value instanceof Literal literal) {
			write(literal(literal));
		} else if (value instanceof TripleTerm triple) {
			// Triple terms use the "<<( s p o )>>" form, and the level passes through unchanged.
			write("<<( ");
			writeValue(triple.getSubject(), level);
			write(" ");
			writePredicate(triple.getPredicate());
			write(" ");
			writeValue(triple.getObject(), level);
			write(" )>>");
		} else {
			// Blank nodes that are not inlined, and any other value, use the N-Triples form.
			write(NTriplesUtil.toNTriplesString(value));
		}
	}

	private String iri(IRI iri) {
		String value = iri.stringValue();
		String best = null;
		for (Map.Entry<String, String> namespace : prefixes.entrySet()) {
			String name = namespace.getKey();
			if (value.startsWith(name) && (best == null || name.length() > best.length())
					&& LOCAL_NAME.matcher(value.substring(name.length())).matches()) {
				best = name;
			}
		}
		if (best != null) {
			return prefixes.get(best) + ":" + value.substring(best.length());
		}
		return "<" + NTriplesUtil.escapeIRI(value) + ">";
	}

	private String literal(Literal literal) {
		String label = literal.getLabel();
		IRI datatype = literal.getDatatype();
		// Only a literal without a language tag can take a shorthand or an explicit datatype.
		if (literal.getLanguage().isEmpty()) {
			// A shorthand needs both the datatype and a label in its lexical form:
			// "5"^^xsd:integer becomes 5, while "five"^^xsd:integer stays quoted with its
			// datatype.
			if (XSD.INTEGER.equals(datatype) && INTEGER.matcher(label).matches()
					|| XSD.DECIMAL.equals(datatype) && DECIMAL.matcher(label).matches()
					|| XSD.DOUBLE.equals(datatype) && DOUBLE.matcher(label).matches()
					|| XSD.BOOLEAN.equals(datatype) && (label.equals("true") || label.equals("false"))) {
				return label;
			}
			// xsd:string literals and language-tagged literals fall through to the N-Triples form;
			// other datatypes are shortened through iri.
			if (!XSD.STRING.equals(datatype)) {
				return "\"" + NTriplesUtil.escapeString(label) + "\"^^" + iri(datatype);
			}
		}
		return NTriplesUtil.toNTriplesString(literal);
	}

	protected void write(String text) {
		// An IOException is wrapped in RDFHandlerException, which every handler method here lets
		// pass.
		try {
			writer.write(text);
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}
}
