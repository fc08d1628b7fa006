/*
 * Shared machinery for the text parsers. parse sets up a buffered reader and the base IRI, reports
 * the document start, skips a byte-order mark and hands control to the subclass's parseDocument.
 * It clears all per-document state afterwards, even on failure. Subclasses pull input one code
 * point at a time through read, unread and peek, which track the line and column that error
 * attaches to each RDFParseException. Terms are built through resolveURI, createNode and
 * createLiteral, which consult the ParserConfig. Namespaces and statements reach the handler only
 * through setNamespace and reportStatement.
 */
package org.eclipse.rdf4j.rio.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RDFHandler;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.RioSetting;

/**
 * The common part of the text parsers: reading code points with line and column, the base IRI and its resolution
 * (RFC 3986), namespaces, blank node labels (fresh nodes per document), literals checked as the
 * {@link BasicParserSettings} ask, and the terms that N-Triples, Turtle and TriG share.
 */
public abstract class AbstractRDFParser implements RDFParser {

	/**
	 * Splits a URI reference into the groups of the RFC 3986 appendix B expression: 2 scheme, 3
	 * '//' plus authority, 5 path, 6 '?' plus query, 8 '#' plus fragment. Groups 3, 6 and 8 keep
	 * their delimiters, so they can be concatenated back unchanged.
	 */
	private static final Pattern URI_PARTS = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

	/**
	 * A scheme and colon at the start, which marks an absolute IRI. For example "http:" or "urn:"
	 * matches, but "./x" or "#f" does not.
	 */
	private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

	/**
	 * May be null; every callback checks for it first, and without a handler parsing only checks
	 * the input.
	 */
	protected RDFHandler rdfHandler;

	protected ValueFactory valueFactory = SimpleValueFactory.getInstance();

	private ParserConfig parserConfig = new ParserConfig();

	/**
	 * Null when no base was given or the base was empty. Relative references then stay unresolved,
	 * and createURI rejects them.
	 */
	private String baseURI;

	/**
	 * Prefixes declared in the current document only; cleared after each parse.
	 */
	private final Map<String, String> namespaces = new HashMap<>();

	/**
	 * Gives one node per label within a document; cleared after each parse, so the same label in
	 * the next document yields a new node.
	 */
	private final Map<String, Resource> blankNodes = new HashMap<>();

	/**
	 * Code points handed back by unread. They are read again, last in first out, before the reader
	 * is touched.
	 */
	private final Deque<Integer> pushedBack = new ArrayDeque<>();

	private Reader reader;

	private long lineNumber;

	private long columnNumber;

	/**
	 * Column count of the line before the most recent newline that was read, so that unread of a
	 * newline can restore the column.
	 */
	private long previousLineColumns;

	@Override
	public void setValueFactory(ValueFactory valueFactory) {
		this.valueFactory = valueFactory;
	}

	@Override
	public void setRDFHandler(RDFHandler handler) {
		this.rdfHandler = handler;
	}

	@Override
	public void setParserConfig(ParserConfig config) {
		this.parserConfig = config;
	}

	@Override
	public ParserConfig getParserConfig() {
		return parserConfig;
	}

	@Override
	public void parse(InputStream in, String baseURI) throws IOException, RDFParseException, RDFHandlerException {
		// Streams are always decoded as UTF-8, whatever charset the format declares.
		parse(new InputStreamReader(in, StandardCharsets.UTF_8), baseURI);
	}

	@Override
	public void parse(Reader reader, String baseURI) throws IOException, RDFParseException, RDFHandlerException {
		// Avoids wrapping a reader that is already buffered.
		this.reader = reader instanceof BufferedReader ? reader : new BufferedReader(reader);
		// An empty base is treated the same as no base.
		this.baseURI = baseURI == null || baseURI.isEmpty() ? null : baseURI;
		lineNumber = 1;
		columnNumber = 0;
		try {
			if (rdfHandler != null) {
				rdfHandler.startRDF();
			}
			// A leading U+FEFF byte-order mark is dropped so it never reaches the grammar; peek
			// leaves any other first character in place.
			if (peek() == 0xFEFF) {
				read();
			}
			parseDocument();
			// Reached only when parseDocument returns normally; if it throws, the handler has seen
			// startRDF without a matching endRDF.
			if (rdfHandler != null) {
				rdfHandler.endRDF();
			}
		} finally {
			// Cleared in finally, so a failed parse leaves no prefixes, blank nodes or pushed-back
			// code points for the next parse on this instance.
			this.reader = null;
			pushedBack.clear();
			namespaces.clear();
			blankNodes.clear();
		}
	}

	/**
	 * Reads the whole document from the current reader.
	 */
	protected abstract void parseDocument() throws IOException, RDFParseException, RDFHandlerException;

	/**
	 * The next code point, or -1 at the end of the input.
	 */
	protected int read() throws IOException {
		int c;
		// Pushed-back code points are already whole, so they skip the surrogate pairing below.
		if (!pushedBack.isEmpty()) {
			c = pushedBack.pop();
		} else {
			// At end of input reader.read returns -1; cast to char that is U+FFFF, which is not a
			// surrogate, so -1 passes straight through.
			c = reader.read();
			// A high surrogate followed by a low one is joined into one supplementary code point;
			// for example 0xD83D then 0xDE00 become 0x1F600.
			if (Character.isHighSurrogate((char) c)) {
				int low = reader.read();
				if (low >= 0 && Character.isLowSurrogate((char) low)) {
					c = Character.toCodePoint((char) c, (char) low);
				}
			}
		}
		// Position is tracked here for fresh and pushed-back code points alike, which keeps it in
		// step with unread, the step that winds it back.
		if (c == '\n') {
			lineNumber++;
			previousLineColumns = columnNumber;
			columnNumber = 0;
		} else if (c >= 0) {
			columnNumber++;
		}
		return c;
	}

	protected void unread(int c) {
		// End of input is not pushed back; the next read asks the reader again, which keeps
		// returning -1.
		if (c < 0) {
			return;
		}
		if (c == '\n') {
			lineNumber--;
			columnNumber = previousLineColumns;
		} else {
			columnNumber--;
		}
		pushedBack.push(c);
	}

	protected int peek() throws IOException {
		// Done as read followed by unread, so line and column end where they started.
		int c = read();
		unread(c);
		return c;
	}

	/**
	 * Skips white space and comments, and returns the next code point without consuming it.
	 */
	protected int skipWhitespace() throws IOException {
		// A '#' starts a comment that runs up to and including the next CR or LF, or to end of
		// input. The code point after the comment is then tested again by the outer loop. At end
		// of input the method returns -1.
		int c = read();
		while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '#') {
			if (c == '#') {
				while (c != '\n' && c != '\r' && c >= 0) {
					c = read();
				}
			}
			c = read();
		}
		unread(c);
		return c;
	}

	protected void expect(int expected) throws IOException {
		int c = read();
		if (c != expected) {
			// The message names both sides, for example "Expected '.', found end of file".
			throw error("Expected '" + Character.toString(expected) + "', found " + describe(c));
		}
	}

	protected static String describe(int c) {
		return c < 0 ? "end of file" : "'" + Character.toString(c) + "'";
	}

	public long getLineNumber() {
		return lineNumber;
	}

	protected RDFParseException error(String message) {
		// Uses the current position, which is just after the last code point read, or just before
		// one that was unread.
		return new RDFParseException(message, lineNumber, columnNumber);
	}

	protected void setBaseURI(String baseURI) {
		// A new base is itself resolved against the previous base, so a relative base declaration
		// builds on the one before it.
		this.baseURI = resolveURI(baseURI);
	}

	protected void setNamespace(String prefix, String namespace) {
		// A later declaration of the same prefix replaces the earlier one, and the handler is told
		// of every declaration, repeats included.
		namespaces.put(prefix, namespace);
		if (rdfHandler != null) {
			rdfHandler.handleNamespace(prefix, namespace);
		}
	}

	protected String getNamespace(String prefix) throws RDFParseException {
		String namespace = namespaces.get(prefix);
		if (namespace == null) {
			throw error("Namespace prefix '" + prefix + "' used but not defined");
		}
		return namespace;
	}

	/**
	 * An IRI reference resolved against the base IRI; without a base it stays as written.
	 */
	protected String resolveURI(String reference) {
		// A reference that already has a scheme is returned unchanged, and so is every reference
		// when no base is set.
		if (baseURI == null || SCHEME.matcher(reference).find()) {
			return reference;
		}
		Matcher base = URI_PARTS.matcher(baseURI);
		Matcher ref = URI_PARTS.matcher(reference);
		// matches() is called only to fill the groups; it always succeeds, because every part of
		// the expression is optional.
		base.matches();
		ref.matches();
		// The base's scheme is always used, since at this point the reference has none.
		String scheme = base.group(2) == null ? "" : base.group(2) + ":";
		if (ref.group(3) != null) {
			return scheme + ref.group(3) + removeDotSegments(ref.group(5)) + suffix(ref);
		}
		String authority = base.group(3) == null ? "" : base.group(3);
		String path = ref.group(5);
		String query = ref.group(6);
		if (path.isEmpty()) {
			path = base.group(5);
			if (query == null) {
				query = base.group(6);
			}
		} else if (!path.startsWith("/")) {
			String basePath = base.group(5);
			path = base.group(3) != null && basePath.isEmpty() ? "/" + path
					: basePath.substring(0, basePath.lastIndexOf('/') + 1) + path;
			path = removeDotSegments(path);
		} else {
			path = removeDotSegments(path);
		}
		// Only the reference's fragment is used, so a fragment on the base never carries over.
		return scheme + authority + path + (query == null ? "" : query) + (ref.group(8) == null ? "" : ref.group(8));
	}

	/**
	 * The reference's query and fragment with their '?' and '#' kept, or an empty string.
	 */
	private static String suffix(Matcher ref) {
		return (ref.group(6) == null ? "" : ref.group(6)) + (ref.group(8) == null ? "" : ref.group(8));
	}

	/**
	 * Resolves '.' and '..' segments using a stack; a '.' or '..' in last place leaves a trailing
	 * slash. For example, /a/b/../c gives /a/c and /a/b/.. gives /a/.
	 */
	private static String removeDotSegments(String path) {
		// A path without any '.' cannot contain dot segments.
		if (!path.contains(".")) {
			return path;
		}
		Deque<String> output = new ArrayDeque<>();
		// The limit -1 keeps trailing empty segments, so a trailing '/' survives the join.
		String[] segments = path.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			String segment = segments[i];
			boolean last = i == segments.length - 1;
			if (segment.equals(".")) {
				if (last) {
					output.addLast("");
				}
			} else if (segment.equals("..")) {
				// For a path starting with '/', the first entry is the empty segment before it, so
				// '..' never pops it: /../a gives /a.
				if (output.size() > 1) {
					output.removeLast();
				}
				if (last) {
					output.addLast("");
				}
			} else {
				output.addLast(segment);
			}
		}
		return String.join("/", output);
	}

	protected IRI createURI(String reference) throws RDFParseException {
		// Resolution comes first; anything still lacking a scheme, such as a relative reference
		// with no base, is a parse error.
		String iri = resolveURI(reference);
		if (!SCHEME.matcher(iri).find()) {
			throw error("Not an absolute IRI: " + iri);
		}
		return valueFactory.createIRI(iri);
	}

	/**
	 * The blank node for a label; the same label gives the same node within one document.
	 */
	protected Resource createNode(String label) {
		// The first use of a label creates the node through createNode(); later uses in the same
		// document return the stored node.
		return blankNodes.computeIfAbsent(label, l -> createNode());
	}

	/**
	 * A fresh blank node, or a skolem IRI where {@link BasicParserSettings#SKOLEMIZE_ORIGIN} is set.
	 */
	protected Resource createNode() {
		String origin = parserConfig.get(BasicParserSettings.SKOLEMIZE_ORIGIN);
		// An empty origin counts as unset.
		if (origin != null && !origin.isEmpty()) {
			// The blank node is created only as a source of a unique ID for the skolem IRI.
			String id = valueFactory.createBNode().getID();
			return valueFactory.createIRI(resolveSkolem(origin) + id);
		}
		return valueFactory.createBNode();
	}

	private static String resolveSkolem(String origin) {
		// An origin with or without a trailing '/' gives the same prefix, with exactly one '/'
		// before .well-known/genid/.
		return (origin.endsWith("/") ? origin.substring(0, origin.length() - 1) : origin) + "/.well-known/genid/";
	}

	/**
	 * A literal with a language (and base direction, as in {@code en--ltr}) or a datatype, checked against its
	 * datatype where the settings ask for it.
	 */
	protected Literal createLiteral(String label, String language, IRI datatype) throws RDFParseException {
		if (language != null) {
			// The first '--' splits the tag from the direction: en--ltr gives the language en and
			// the direction string --ltr. An IllegalArgumentException raised while building the
			// literal becomes a parse error at the current position.
			int direction = language.indexOf("--");
			if (direction < 0) {
				return valueFactory.createLiteral(label, language);
			}
			try {
				return valueFactory.createLiteral(label, language.substring(0, direction),
						Literal.BaseDirection.fromString(language.substring(direction)));
			} catch (IllegalArgumentException e) {
				throw error(e.getMessage());
			}
		}
		// Neither a language nor a datatype: a simple literal.
		if (datatype == null) {
			return valueFactory.createLiteral(label);
		}
		// CoreDatatype.NONE marks a datatype IRI that is not one of the built-in datatypes.
		CoreDatatype core = CoreDatatype.from(datatype);
		if (core == CoreDatatype.NONE) {
			check(BasicParserSettings.FAIL_ON_UNKNOWN_DATATYPES, "Unknown datatype: " + datatype);
		} else if (core.isXSDDatatype() && !XMLDatatypeUtil.isValidValue(label, core)) {
			check(BasicParserSettings.VERIFY_DATATYPE_VALUES, "'" + label + "' is not a valid value of " + datatype);
		}
		// If the checks pass or are non-fatal, the literal keeps its datatype and its label as
		// written, even when the value is invalid.
		return valueFactory.createLiteral(label, datatype);
	}

	/**
	 * Fails where a check is switched on and is not among the non-fatal errors.
	 */
	private void check(RioSetting<Boolean> setting, String message) throws RDFParseException {
		// Fails only when the setting is on and is not listed as non-fatal; otherwise the message
		// is dropped and parsing continues.
		if (parserConfig.get(setting) && !parserConfig.isNonFatalError(setting)) {
			throw error(message);
		}
	}

	protected void reportStatement(Resource subject, IRI predicate, Value object, Resource context)
			throws RDFHandlerException {
		if (rdfHandler != null) {
			// A null context gives a statement in the default graph; any other context gives a
			// statement in that named graph.
			rdfHandler.handleStatement(context == null ? valueFactory.createStatement(subject, predicate, object)
					: valueFactory.createStatement(subject, predicate, object, context));
		}
	}

	/**
	 * An IRI reference after its '<', up to and with its '>'; {@code \\u} escapes are decoded.
	 */
	protected String parseIRIRef() throws IOException, RDFParseException {
		StringBuilder iri = new StringBuilder();
		// The closing '>' is consumed but not included in the result.
		int c = read();
		while (c != '>') {
			if (c < 0) {
				throw error("Unterminated IRI");
			}
			if (c == '\\') {
				c = parseUnicodeEscape(read());
			} else if (c <= 0x20 || "<\"{}|^`".indexOf(c) >= 0) {
				throw error("Illegal character in IRI: " + describe(c));
			}
			iri.appendCodePoint(c);
			c = read();
		}
		return iri.toString();
	}

	private int parseUnicodeEscape(int kind) throws IOException, RDFParseException {
		int length = kind == 'u' ? 4 : kind == 'U' ? 8 : -1;
		if (length < 0) {
			throw error("Illegal escape: \\" + (kind < 0 ? "" : Character.toString(kind)));
		}
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < length; i++) {
			int c = read();
			if (Character.digit(c, 16) < 0) {
				throw error("Illegal hex digit in escape: " + describe(c));
			}
			hex.appendCodePoint(c);
		}
		// parseUnsignedInt is used because 8 hex digits can exceed Integer.MAX_VALUE, for example
		// FFFFFFFF; such values then fail isValidCodePoint.
		int codePoint = Integer.parseUnsignedInt(hex.toString(), 16);
		if (!Character.isValidCodePoint(codePoint)) {
			throw error("Illegal code point: " + hex);
		}
		return codePoint;
	}

	/**
	 * A string after its opening quote; a long string ({@code """} or {@code '''}) where the two next characters
	 * repeat the quote, if the syntax has them.
	 */
	protected String parseQuotedString(int quote, boolean longStrings) throws IOException, RDFParseException {
		boolean longString = false;
		// Two quotes in a row are an empty short string, and a third makes a long string. For
		// example, "" returns the empty string and """x""" reads x.
		if (longStrings && peek() == quote) {
			read();
			if (peek() != quote) {
				return "";
			}
			read();
			longString = true;
		}
		StringBuilder label = new StringBuilder();
		while (true) {
			int c = read();
			if (c < 0) {
				throw error("Unterminated string");
			}
			// In a long string, one or two quotes are content and three end it. For a"" followed
			// by b, the first quote is seen, the second is read, the peek finds b, and both quotes
			// are appended.
			if (c == quote) {
				if (!longString) {
					return label.toString();
				}
				if (peek() == quote) {
					read();
					if (peek() == quote) {
						read();
						// a long string may end with one or two quotes of its own before the closing three
						while (peek() == quote) {
							read();
							label.appendCodePoint(quote);
						}
						return label.toString();
					}
					label.appendCodePoint(quote);
				}
				label.appendCodePoint(quote);
			} else if (c == '\\') {
				int e = read();
				switch (e) {
				case 't' -> label.append('\t');
				case 'b' -> label.append('\b');
				case 'n' -> label.append('\n');
				case 'r' -> label.append('\r');
				case 'f' -> label.append('\f');
				case '"', '\'', '\\' -> label.appendCodePoint(e);
				default -> label.appendCodePoint(parseUnicodeEscape(e));
				}
			} else if (!longString && (c == '\n' || c == '\r')) {
				// The line break is put back, so the error is reported on the string's own line.
				unread(c);
				throw error("Line break in a string; use \\n or a long string");
			} else {
				label.appendCodePoint(c);
			}
		}
	}

	/**
	 * A blank node label after its "_:".
	 */
	protected String parseBlankNodeLabel() throws IOException, RDFParseException {
		int c = read();
		// A label starts with a PN_CHARS_U character or a digit.
		if (!(isNameStartChar(c) || c >= '0' && c <= '9')) {
			throw error("Illegal start of a blank node label: " + describe(c));
		}
		StringBuilder label = new StringBuilder().appendCodePoint(c);
		int dots = 0;
		c = read();
		while (isNameChar(c) || c == '.') {
			// Counts the dots at the end of the label; any other character resets the count to 0.
			dots = c == '.' ? dots + 1 : 0;
			label.appendCodePoint(c);
			c = read();
		}
		unread(c);
		// A label may not end in '.', so trailing dots are removed and pushed back after c, which
		// means they are read again before it. For example, _:b1. yields the label b1 and leaves
		// the '.' for the caller.
		for (; dots > 0; dots--) {
			label.setLength(label.length() - 1);
			unread('.');
		}
		return label.toString();
	}

	/**
	 * A language tag after its '@', with an optional base direction ({@code --ltr}, {@code --rtl}).
	 */
	protected String parseLanguageTag() throws IOException, RDFParseException {
		StringBuilder tag = new StringBuilder();
		int c = read();
		// The first subtag is letters only; later subtags may also hold digits, and a '--' before
		// a subtag allows a base direction.
		if (!isAsciiLetter(c)) {
			throw error("Illegal language tag start: " + describe(c));
		}
		while (isAsciiLetter(c)) {
			tag.appendCodePoint(c);
			c = read();
		}
		// Each '-' or '--' must be followed by at least one letter or digit, as in en-US or
		// en--ltr.
		while (c == '-') {
			tag.append('-');
			c = read();
			if (c == '-') {
				tag.append('-');
				c = read();
			}
			if (!isAsciiLetter(c) && !Character.isDigit(c)) {
				// Math.max stops Character.toString from failing on -1 at end of input; in that
				// case a NUL character is shown.
				throw error("Illegal language tag: " + tag + Character.toString(Math.max(c, 0)));
			}
			while (isAsciiLetter(c) || c >= '0' && c <= '9') {
				tag.appendCodePoint(c);
				c = read();
			}
		}
		// The character after the tag is put back for the caller.
		unread(c);
		return tag.toString();
	}

	protected static boolean isAsciiLetter(int c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	/**
	 * PN_CHARS_U of the Turtle grammar: the letters of PN_CHARS_BASE and '_'.
	 */
	protected static boolean isNameStartChar(int c) {
		return isAsciiLetter(c) || c == '_' || c >= 0x00C0 && c <= 0x00D6 || c >= 0x00D8 && c <= 0x00F6
				|| c >= 0x00F8 && c <= 0x02FF || c >= 0x0370 && c <= 0x037D || c >= 0x037F && c <= 0x1FFF
				|| c >= 0x200C && c <= 0x200D || c >= 0x2070 && c <= 0x218F || c >= 0x2C00 && c <= 0x2FEF
				|| c >= 0x3001 && c <= 0xD7FF || c >= 0xF900 && c <= 0xFDCF || c >= 0xFDF0 && c <= 0xFFFD
				|| c >= 0x10000 && c <= 0xEFFFF;
	}

	/**
	 * PN_CHARS of the Turtle grammar.
	 */
	protected static boolean isNameChar(int c) {
		return isNameStartChar(c) || c == '-' || c >= '0' && c <= '9' || c == 0x00B7 || c >= 0x0300 && c <= 0x036F
				|| c >= 0x203F && c <= 0x2040;
	}
}
