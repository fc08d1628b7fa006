/*
 * Reads N-Triples or N-Quads bytes, plain or gzip-compressed, and hands each statement to a
 * StatementSink as byte arrays built by CanonicalTermCodec, without building strings. parse
 * streams the input through a large buffer and splits it on LF, CR or CRLF. Lines that cross a
 * buffer boundary are joined in a reusable overflow array. parseBlock does the same for a block
 * already in memory. parseLine sets the shared line state (activeLine, lineStart, lineEnd,
 * lineNumber) that every term parser reads, and each term parser reports where its term stopped
 * through termEnd. Because this state and the scratch arrays live in fields, calls on one instance
 * must not overlap.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.XMLSchema;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;

/**
 * A byte-oriented parser for N-Triples and N-Quads, including triple terms, base directions and the
 * {@code VERSION} directive.
 */
final class FastNTriplesParser {

	/**
	 * Chunk size for each read in parse, and the buffer size given to the BufferedInputStream and
	 * GZIPInputStream that decompressingInput builds.
	 */
	private static final int BUFFER_BYTES = 4 * 1024 * 1024;

	/**
	 * Starting size of the three growable scratch arrays; ensureCapacity enlarges them when longer
	 * lines arrive.
	 */
	private static final int INITIAL_LINE_BYTES = 1024;

	/**
	 * Bound on one line, checked both while partial lines are buffered in appendRange and again in
	 * parseLine, so input without line breaks cannot grow memory without limit.
	 */
	private static final int MAX_LINE_BYTES = 128 * 1024 * 1024;

	/**
	 * parseTripleTerm throws once the nesting depth reaches this value, which bounds the recursion
	 * through parseObject.
	 */
	private static final int MAX_RDF_STAR_DEPTH = 64;

	private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	private static final byte[] VERSION_MARKER = "VERSION".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Lines shorter than this, measured from the first non-blank byte, are never taken as a
	 * directive: the marker plus four bytes, room for a blank, two quotes and one version
	 * character.
	 */
	private static final int MIN_VERSION_DIRECTIVE_LENGTH = VERSION_MARKER.length + 4;

	/**
	 * Default datatype for a literal with no suffix; the next two constants replace it for
	 * language-tagged literals and for literals with a base direction.
	 */
	private static final byte[] XSD_STRING = XMLSchema.STRING.stringValue().getBytes(StandardCharsets.UTF_8);

	private static final byte[] RDF_LANGSTRING = RDF.LANGSTRING.stringValue().getBytes(StandardCharsets.UTF_8);

	private static final byte[] RDF_DIRLANGSTRING = RDF.DIRLANGSTRING.stringValue().getBytes(StandardCharsets.UTF_8);

	/**
	 * True only for N-Quads; only then does parseLine accept a graph label before the dot.
	 */
	private final boolean parseQuads;

	/**
	 * Checked together with the thread's interrupt flag before each chunk and each line; a true
	 * result stops parsing with CancellationException.
	 */
	private final BooleanSupplier cancellationSignal;

	/**
	 * Holds the start of a line split across reads; overflowLength counts its valid bytes, and
	 * zero means no partial line is pending.
	 */
	private byte[] overflowLine = new byte[INITIAL_LINE_BYTES];

	private int overflowLength;

	/**
	 * Scratch target for literals that contain escapes; it is reused, so its bytes are overwritten
	 * by the next escaped literal.
	 */
	private byte[] decodedLiteral = new byte[INITIAL_LINE_BYTES];

	private byte[] decodedIri = new byte[INITIAL_LINE_BYTES];

	/**
	 * The array holding the current line: the read buffer, the overflow array, or the array passed
	 * to parseBlock.
	 */
	private byte[] activeLine;

	/**
	 * Index of the line's first byte after any BOM; error measures 1-based columns from here.
	 */
	private int lineStart;

	/**
	 * Exclusive end of the current line, without its terminator; every scan stops here.
	 */
	private int lineEnd;

	/**
	 * Each term parser sets this to the index just past the term it consumed, and the caller
	 * resumes from it.
	 */
	private int termEnd;

	private long lineNumber;

	/**
	 * Optional prefix applied to blank-node labels, giving each input source of a multi-file load its own blank-node
	 * namespace.
	 */
	private byte[] blankNodeScope;

	/**
	 * The cancellation supplier is called on every line, so it should be cheap; a null one fails
	 * at the first check.
	 */
	FastNTriplesParser(RDFFormat format, BooleanSupplier cancellationSignal) {
		if (!supports(format)) {
			throw new IllegalArgumentException("Fast parser only supports N-Triples and N-Quads");
		}
		this.parseQuads = RDFFormat.NQUADS.equals(format);
		this.cancellationSignal = cancellationSignal;
	}

	/**
	 * The blank-node label scope for the input source with the given index.
	 */
	static byte[] blankNodeScope(int inputIndex) {
		// For example, index 3 gives the ASCII bytes f3/, which parseBNode passes with every label
		// to CanonicalTermCodec.encodeBNode.
		return ("f" + inputIndex + "/").getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * The scope stays in force across later parse calls; null goes back to unscoped labels.
	 */
	void blankNodeScope(byte[] scope) {
		this.blankNodeScope = scope;
	}

	static boolean supports(RDFFormat format) {
		return RDFFormat.NTRIPLES.equals(format) || RDFFormat.NQUADS.equals(format);
	}

	/**
	 * Parses one N-Triples or N-Quads input stream.
	 *
	 * @param rawInput
	 *            the uncompressed or gzip-compressed input stream
	 * @param sink
	 *            callback invoked once for every successfully recognized statement
	 * @return the number of statements emitted
	 * @throws IOException
	 *             when the input stream cannot be read
	 * @throws RDFParseException
	 *             when the input does not match the profile
	 * @throws CancellationException
	 *             when the interruption or caller-supplied cancellation signal is observed
	 */
	long parse(InputStream rawInput, StatementSink sink) throws IOException {
		// Numbering restarts for each stream, so the BOM check in parseLine applies to its first
		// line.
		lineNumber = 0;
		InputStream input = decompressingInput(rawInput);
		byte[] buffer = new byte[BUFFER_BYTES];
		// Set when a chunk ends with CR, so that an LF at the start of the next chunk is treated
		// as the second half of a CRLF and not as an empty line.
		boolean skipLfAfterCr = false;
		long statements = 0;
		int read;
		while ((read = input.read(buffer)) >= 0) {
			checkCancelled();
			// A zero-byte read carries no data; the loop only ends on -1.
			if (read == 0) {
				continue;
			}
			int cursor = 0;
			int segmentStart = 0;
			if (skipLfAfterCr) {
				skipLfAfterCr = false;
				if (buffer[0] == '\n') {
					cursor = 1;
					segmentStart = 1;
				}
			}
			while (cursor < read) {
				int lineBreak = findLineBreak(buffer, cursor, read);
				// No terminator remains in this chunk; the unterminated tail is kept by
				// appendRange below.
				if (lineBreak == read) {
					break;
				}
				byte lineBreakByte = buffer[lineBreak];
				// A line lying wholly inside this chunk is parsed in place without copying.
				// Otherwise its start came from earlier chunks: for example, a chunk ending in
				// "<a> <b> <c" and the next starting with "> .\n" are joined in overflowLine
				// before parsing.
				if (overflowLength == 0) {
					statements += parseLine(buffer, segmentStart, lineBreak, sink);
				}
				else {
					appendRange(buffer, segmentStart, lineBreak - segmentStart);
					statements += parseLine(overflowLine, 0, overflowLength, sink);
					overflowLength = 0;
				}
				cursor = lineBreak + 1;
				// CR followed by LF is consumed as one break; a CR in the last byte defers that
				// decision to the next chunk.
				if (lineBreakByte == '\r') {
					if (cursor < read && buffer[cursor] == '\n') {
						cursor++;
					}
					else if (cursor == read) {
						skipLfAfterCr = true;
					}
				}
				segmentStart = cursor;
			}
			// Saves the unterminated tail for the next chunk; a zero length copies nothing.
			appendRange(buffer, segmentStart, read - segmentStart);
		}
		// A final line without a terminator is still parsed.
		if (overflowLength > 0) {
			statements += parseLine(overflowLine, 0, overflowLength, sink);
			overflowLength = 0;
		}
		return statements;
	}

	/**
	 * Parses a block of complete lines.
	 *
	 * @param bytes
	 *            the buffer holding the block
	 * @param offset
	 *            the first byte of the block
	 * @param length
	 *            the number of bytes in the block
	 * @param firstLineNumber
	 *            the 1-based line number of the block's first line, for error reporting
	 * @param sink
	 *            callback invoked once for every successfully recognized statement
	 * @return the number of statements emitted
	 */
	long parseBlock(byte[] bytes, int offset, int length, long firstLineNumber, StatementSink sink) throws IOException {
		// parseLine increments lineNumber first, so this makes the block's first line report
		// firstLineNumber.
		lineNumber = firstLineNumber - 1;
		int end = offset + length;
		long statements = 0;
		int cursor = offset;
		while (cursor < end) {
			int lineBreak = findLineBreak(bytes, cursor, end);
			statements += parseLine(bytes, cursor, lineBreak, sink);
			// The last line ran to the end of the block and has been parsed. For example, "a\nb"
			// yields lines a and b, while "a\n" yields only a, with no empty line after it.
			if (lineBreak == end) {
				break;
			}
			cursor = lineBreak + 1;
			if (bytes[lineBreak] == '\r' && cursor < end && bytes[cursor] == '\n') {
				cursor++;
			}
		}
		return statements;
	}

	/**
	 * Counts the line terminators in a block: every LF, bare CR, and CRLF pair counts once.
	 */
	static long countLines(byte[] bytes, int offset, int length) {
		int end = offset + length;
		long lines = 0;
		for (int cursor = offset; cursor < end; cursor++) {
			byte value = bytes[cursor];
			if (value == '\n') {
				lines++;
			}
			else if (value == '\r') {
				lines++;
				// Skipping the LF counts CRLF once. For example, "a\r\nb\rc\n" gives 3, and an
				// unterminated tail such as the "d" in "a\nd" is not counted.
				if (cursor + 1 < end && bytes[cursor + 1] == '\n') {
					cursor++;
				}
			}
		}
		return lines;
	}

	private int parseLine(byte[] bytes, int start, int end, StatementSink sink) throws IOException {
		// Checked per line as well as per chunk, so long in-memory blocks given to parseBlock can
		// also be cancelled.
		checkCancelled();
		activeLine = bytes;
		lineNumber++;
		if (lineNumber == 1 && end - start >= UTF8_BOM.length && bytes[start] == UTF8_BOM[0]
				&& bytes[start + 1] == UTF8_BOM[1] && bytes[start + 2] == UTF8_BOM[2]) {
			start += UTF8_BOM.length;
		}
		lineStart = start;
		lineEnd = end;
		// Lines from parseBlock skip appendRange, so the length limit is enforced here too.
		if (end - start > MAX_LINE_BYTES) {
			throw error("Line too long", end);
		}

		int cursor = skipHorizontalWhitespace(start);
		// Blank lines and comment lines emit nothing.
		if (cursor == end || bytes[cursor] == '#') {
			return 0;
		}
		// A directive only has its quoting checked and emits no statement.
		if (startsWithVersionDirective(cursor)) {
			parseVersionDirective(cursor);
			return 0;
		}

		// Whitespace between terms is optional, because each term ends at a delimiter it
		// recognizes: "<a><b><c>." parses, with termEnd moving past each '>'.
		byte[] subject = parseSubject(cursor);
		cursor = skipHorizontalWhitespace(termEnd);
		byte[] predicate = parsePredicate(cursor);
		cursor = skipHorizontalWhitespace(termEnd);
		byte[] object = parseObject(cursor, 0);
		cursor = skipHorizontalWhitespace(termEnd);

		byte[] context = null;
		// The graph label is optional. Without it the context stays null; in N-Triples mode a
		// label in this position fails at the dot check below.
		if (parseQuads && canStartGraphLabel(cursor)) {
			context = parseGraph(cursor);
			cursor = skipHorizontalWhitespace(termEnd);
		}
		if (cursor >= end || bytes[cursor] != '.') {
			throw error("Expected '.'", cursor);
		}
		// After the dot, only blanks or a comment may follow.
		cursor = skipHorizontalWhitespace(cursor + 1);
		if (cursor < end && bytes[cursor] != '#') {
			throw error("Unexpected content after '.'", cursor);
		}
		sink.handleStatement(subject, predicate, object, context);
		return 1;
	}

	/**
	 * Subjects are limited to IRIs and blank nodes; a leading "<<(" reaches parseIri and fails
	 * there on the second '<'.
	 */
	private byte[] parseSubject(int cursor) {
		if (cursor >= lineEnd) {
			throw error("Expected subject", cursor);
		}
		if (activeLine[cursor] == '<') {
			return parseIri(cursor);
		}
		if (isBNodeStart(cursor)) {
			return parseBNode(cursor);
		}
		throw error("Expected IRI or blank node subject", cursor);
	}

	private byte[] parsePredicate(int cursor) {
		if (cursor >= lineEnd || activeLine[cursor] != '<') {
			throw error("Expected IRI predicate", cursor);
		}
		return parseIri(cursor);
	}

	private byte[] parseObject(int cursor, int depth) {
		if (cursor >= lineEnd) {
			throw error("Expected object", cursor);
		}
		// Checked before the switch, because a triple term also starts with '<' and would
		// otherwise be parsed as an IRI.
		if (startsTripleTerm(cursor)) {
			return parseTripleTerm(cursor, depth);
		}
		switch (activeLine[cursor]) {
		case '<':
			return parseIri(cursor);
		case '_':
			if (isBNodeStart(cursor)) {
				return parseBNode(cursor);
			}
			throw error("Expected blank node", cursor);
		case '"':
			return parseLiteral(cursor);
		default:
			break;
		}
		throw error("Expected IRI, blank node, literal, or triple term", cursor);
	}

	/**
	 * Callers check canStartGraphLabel first, so the cursor is in range here.
	 */
	private byte[] parseGraph(int cursor) {
		if (activeLine[cursor] == '<') {
			return parseIri(cursor);
		}
		if (isBNodeStart(cursor)) {
			return parseBNode(cursor);
		}
		throw error("Expected IRI or blank node graph label", cursor);
	}

	private byte[] parseTripleTerm(int cursor, int depth) {
		// The top-level object passes depth 0 and each nested object adds 1, so depths 0 through
		// 63 are accepted and the 65th level fails.
		if (depth >= MAX_RDF_STAR_DEPTH) {
			throw error("RDF-star term nesting exceeds " + MAX_RDF_STAR_DEPTH, cursor);
		}
		// Skips the three bytes "<<(" that startsTripleTerm matched.
		cursor = skipHorizontalWhitespace(cursor + 3);
		byte[] subject = parseSubject(cursor);
		cursor = skipHorizontalWhitespace(termEnd);
		byte[] predicate = parsePredicate(cursor);
		cursor = skipHorizontalWhitespace(termEnd);
		byte[] object = parseObject(cursor, depth + 1);
		cursor = skipHorizontalWhitespace(termEnd);
		if (cursor + 2 >= lineEnd || activeLine[cursor] != ')' || activeLine[cursor + 1] != '>'
				|| activeLine[cursor + 2] != '>') {
			throw error("Expected ')>>' to end triple term", cursor);
		}
		termEnd = cursor + 3;
		// The three parts are already encoded terms, so nested triple terms are encoded from the
		// inside out.
		return CanonicalTermCodec.encodeTripleTerm(subject, predicate, object);
	}

	private byte[] parseIri(int cursor) {
		int start = cursor + 1;
		boolean escaped = false;
		for (int i = start; i < lineEnd; i++) {
			// Masking makes non-ASCII bytes positive, so they pass the <= 0x20 test and are
			// checked as UTF-8 later.
			int value = activeLine[i] & 0xFF;
			if (value == '>') {
				termEnd = i + 1;
				if (!escaped) {
					validateUtf8(activeLine, start, i - start, i);
					return CanonicalTermCodec.encodeIri(activeLine, start, i - start);
				}
				int decodedLength = decodeIri(start, i);
				return CanonicalTermCodec.encodeIri(decodedIri, 0, decodedLength);
			}
			if (value == '\\') {
				escaped = true;
				// validateUnicodeEscape returns the index of the last hex digit, and the loop's
				// i++ then moves past the escape.
				i = validateUnicodeEscape(i);
				continue;
			}
			if (value <= 0x20 || value == '<' || value == '"' || value == '{' || value == '}' || value == '|'
					|| value == '^' || value == '`') {
				throw error("Invalid character in IRI", i);
			}
		}
		throw error("Unterminated IRI", cursor);
	}

	/**
	 * Decodes one code point at a time after "_:". The first character may be a base character,
	 * '_', ':' or a digit; later ones may also be '.', '-', U+00B7, a combining mark or
	 * U+203F–U+2040. Malformed UTF-8 throws instead of ending the label.
	 */
	private byte[] parseBNode(int cursor) {
		int start = cursor + 2;
		int end = start;
		int p = start;
		while (p < lineEnd) {
			int value = activeLine[p] & 0xFF;
			final int codePoint;
			final int width;
			if (value < 0x80) {
				codePoint = value;
				width = 1;
			}
			else {
				long decoded = utf8CodePoint(activeLine, p, lineEnd, p);
				codePoint = (int) (decoded >>> 3);
				width = (int) (decoded & 7L);
			}
			boolean first = p == start;
			if (isPnCharsBase(codePoint) || codePoint == '_' || codePoint == ':' || codePoint >= '0' && codePoint <= '9'
					|| !first
							&& (codePoint == '.' || codePoint == '-' || codePoint == 0xB7 || codePoint >= 0x300
									&& codePoint <= 0x36F || codePoint >= 0x203F && codePoint <= 0x2040)) {
				p += width;
				// end never moves past a dot, so trailing dots are left out: in "_:a.b." the label
				// is a.b and the last dot ends the statement.
				if (codePoint != '.') {
					end = p;
				}
				continue;
			}
			break;
		}
		// Fails when "_:" is followed by no valid label character.
		if (end == start) {
			throw error("Expected blank node label", start);
		}
		termEnd = end;
		return blankNodeScope == null
				? CanonicalTermCodec.encodeBNode(activeLine, start, end - start)
				: CanonicalTermCodec.encodeBNode(blankNodeScope, activeLine, start, end - start);
	}

	/**
	 * Fast path: when the closing quote comes before any backslash, the bytes are validated in
	 * place and encoded straight from the line. The first backslash hands over to
	 * parseEscapedLiteral, which copies the prefix already scanned.
	 */
	private byte[] parseLiteral(int tokenStart) {
		int start = tokenStart + 1;
		for (int cursor = start; cursor < lineEnd; cursor++) {
			byte value = activeLine[cursor];
			if (value == '"') {
				validateUtf8(activeLine, start, cursor - start, cursor);
				return finishLiteral(start, cursor, activeLine, start, cursor - start);
			}
			if (value == '\\') {
				return parseEscapedLiteral(tokenStart, start, cursor);
			}
		}
		throw error("Unterminated literal", tokenStart);
	}

	private byte[] parseEscapedLiteral(int tokenStart, int start, int firstEscape) {
		decodedLiteral = ensureCapacity(decodedLiteral, lineEnd - start);
		int decodedLength = firstEscape - start;
		System.arraycopy(activeLine, start, decodedLiteral, 0, decodedLength);

		int cursor = firstEscape;
		while (cursor < lineEnd) {
			// A backslash as the line's last byte cannot start a complete escape.
			if (cursor + 1 >= lineEnd) {
				throw error("Incomplete escape sequence", cursor);
			}
			int escaped = activeLine[cursor + 1] & 0xFF;
			if (escaped == 'u' || escaped == 'U') {
				int digits = escaped == 'u' ? 4 : 8;
				int codePoint = unicodeCodePoint(cursor, digits);
				int next = cursor + digits + 2;
				if (isHighSurrogate(codePoint)) {
					if (next + 1 >= lineEnd || activeLine[next] != '\\'
							|| activeLine[next + 1] != 'u' && activeLine[next + 1] != 'U') {
						codePoint = '?';
					}
					else {
						int lowDigits = activeLine[next + 1] == 'u' ? 4 : 8;
						int low = unicodeCodePoint(next, lowDigits);
						if (isLowSurrogate(low)) {
							codePoint = Character.toCodePoint((char) codePoint, (char) low);
							next += lowDigits + 2;
						}
						else {
							codePoint = '?';
						}
					}
				}
				else if (isLowSurrogate(codePoint)) {
					codePoint = '?';
				}
				decodedLength = appendUtf8(decodedLiteral, decodedLength, codePoint);
				cursor = next;
			}
			else {
				// Two-character escapes decode to one byte; any other letter yields -1 and fails.
				int decodedByte = stringEscape(escaped);
				if (decodedByte < 0) {
					throw error("Invalid escape sequence", cursor);
				}
				decodedLiteral[decodedLength++] = (byte) decodedByte;
				cursor += 2;
			}

			// Copies the plain bytes up to the next backslash or quote with one arraycopy.
			int runStart = cursor;
			while (cursor < lineEnd && activeLine[cursor] != '\\' && activeLine[cursor] != '"') {
				cursor++;
			}
			int runLength = cursor - runStart;
			System.arraycopy(activeLine, runStart, decodedLiteral, decodedLength, runLength);
			decodedLength += runLength;
			if (cursor < lineEnd && activeLine[cursor] == '"') {
				// Validates the whole decoded text, which includes raw bytes not checked before;
				// start and cursor still point into the line, so finishLiteral reads the suffix
				// after the closing quote.
				validateUtf8(decodedLiteral, 0, decodedLength, cursor);
				return finishLiteral(start, cursor, decodedLiteral, 0, decodedLength);
			}
		}
		throw error("Unterminated literal", tokenStart);
	}

	/**
	 * Chooses datatype, language and direction from what follows the closing quote at lexicalEnd;
	 * with no suffix the literal gets xsd:string, and termEnd lands just after the quote.
	 */
	private byte[] finishLiteral(int lexicalStart, int lexicalEnd, byte[] label, int labelOffset, int labelLength) {
		int cursor = lexicalEnd + 1;
		byte[] datatype = XSD_STRING;
		int datatypeOffset = 0;
		int datatypeLength = datatype.length;
		byte[] language = null;
		// 0 = no base direction, 1 = ltr, 2 = rtl
		int direction = 0;

		// The tag is letters, digits and hyphens. A trailing --ltr or --rtl, in any case, is cut
		// off and switches to rdf:dirLangString. For example, "@en--LTR" gives language en and
		// direction 1, and the tag is then lowercased.
		if (cursor < lineEnd && activeLine[cursor] == '@') {
			int languageStart = cursor + 1;
			cursor = languageStart;
			while (cursor < lineEnd && isLanguageByte(activeLine[cursor])) {
				cursor++;
			}
			if (cursor == languageStart) {
				throw error("Expected language tag", cursor);
			}
			int languageEnd = cursor;
			if (endsWithBaseDirection(languageStart, cursor, 'l', 't', 'r')) {
				languageEnd -= 5;
				direction = 1;
				datatype = RDF_DIRLANGSTRING;
			}
			else if (endsWithBaseDirection(languageStart, cursor, 'r', 't', 'l')) {
				languageEnd -= 5;
				direction = 2;
				datatype = RDF_DIRLANGSTRING;
			}
			else {
				datatype = RDF_LANGSTRING;
			}
			datatypeLength = datatype.length;
			// Input such as "@--ltr" leaves nothing before the direction.
			if (languageEnd == languageStart) {
				throw error("Expected language tag before base direction", lexicalStart);
			}
			validateLanguageTag(languageStart, languageEnd);
			language = lowercaseAscii(activeLine, languageStart, languageEnd - languageStart);
		}
		else if (cursor + 1 < lineEnd && activeLine[cursor] == '^' && activeLine[cursor + 1] == '^') {
			if (cursor + 2 >= lineEnd || activeLine[cursor + 2] != '<') {
				throw error("Expected datatype IRI", cursor + 2);
			}
			byte[] datatypeIri = parseIri(cursor + 2);
			datatype = datatypeIri;
			// offset of the lexical IRI within the encoded term
			datatypeOffset = 5;
			datatypeLength = CanonicalTermCodec.lexicalLength(datatypeIri);
			cursor = termEnd;
		}
		termEnd = cursor;
		return CanonicalTermCodec.encodeLiteral(label, labelOffset, labelLength, datatype, datatypeOffset,
				datatypeLength, language, 0, language == null ? 0 : language.length, direction);
	}

	private void validateLanguageTag(int start, int end) {
		if (start >= end || !isAsciiLetter(activeLine[start])) {
			throw error("Invalid language tag", start);
		}
		for (int cursor = start + 1; cursor + 1 < end; cursor++) {
			if (activeLine[cursor] == '-' && activeLine[cursor + 1] == '-') {
				throw error("Invalid base direction", cursor);
			}
		}
	}

	private int decodeIri(int start, int end) {
		decodedIri = ensureCapacity(decodedIri, end - start);
		int output = 0;
		int cursor = start;
		while (cursor < end) {
			int runStart = cursor;
			while (cursor < end && activeLine[cursor] != '\\') {
				cursor++;
			}
			int runLength = cursor - runStart;
			System.arraycopy(activeLine, runStart, decodedIri, output, runLength);
			output += runLength;
			if (cursor < end) {
				int digits = activeLine[cursor + 1] == 'u' ? 4 : 8;
				int codePoint = unicodeCodePoint(cursor, digits);
				if (isSurrogate(codePoint)) {
					throw error("Invalid Unicode escape sequence", cursor);
				}
				output = appendUtf8(decodedIri, output, codePoint);
				cursor += digits + 2;
			}
		}
		validateUtf8(decodedIri, 0, output, end);
		return output;
	}

	private int validateUnicodeEscape(int cursor) {
		if (cursor + 1 >= lineEnd || activeLine[cursor + 1] != 'u' && activeLine[cursor + 1] != 'U') {
			throw error("Expected Unicode escape sequence", cursor);
		}
		int digits = activeLine[cursor + 1] == 'u' ? 4 : 8;
		unicodeCodePoint(cursor, digits);
		return cursor + digits + 1;
	}

	private int unicodeCodePoint(int cursor, int digits) {
		// The digits occupy cursor+2 through cursor+1+digits, so the last of them must lie before
		// lineEnd.
		if (cursor + 1 + digits >= lineEnd) {
			throw error("Incomplete Unicode escape sequence", cursor);
		}
		// A long holds eight hex digits such as FFFFFFFF without overflow before the range check,
		// which rejects, for example, \U00110000.
		long codePoint = 0;
		for (int i = cursor + 2; i < cursor + 2 + digits; i++) {
			int value = hexValue(activeLine[i]);
			if (value < 0) {
				throw error("Invalid Unicode escape sequence", i);
			}
			codePoint = codePoint << 4 | value;
		}
		if (codePoint > Character.MAX_CODE_POINT) {
			throw error("Invalid Unicode escape sequence", cursor);
		}
		return (int) codePoint;
	}

	private static boolean isSurrogate(int codePoint) {
		return codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE;
	}

	private static boolean isHighSurrogate(int codePoint) {
		return codePoint >= Character.MIN_HIGH_SURROGATE && codePoint <= Character.MAX_HIGH_SURROGATE;
	}

	private static boolean isLowSurrogate(int codePoint) {
		return codePoint >= Character.MIN_LOW_SURROGATE && codePoint <= Character.MAX_LOW_SURROGATE;
	}

	/**
	 * Grows overflowLine to hold a partial line; Math.addExact throws ArithmeticException if the
	 * sum overflows an int.
	 */
	private void appendRange(byte[] source, int offset, int length) {
		if (length <= 0) {
			return;
		}
		int required = Math.addExact(overflowLength, length);
		if (required > MAX_LINE_BYTES) {
			throw error("Line too long", overflowLength);
		}
		overflowLine = ensureCapacity(overflowLine, required);
		System.arraycopy(source, offset, overflowLine, overflowLength, length);
		overflowLength = required;
	}

	/**
	 * Only space and tab are skipped; other whitespace bytes are left for the term parsers to
	 * reject.
	 */
	private int skipHorizontalWhitespace(int cursor) {
		while (cursor < lineEnd && (activeLine[cursor] == ' ' || activeLine[cursor] == '\t')) {
			cursor++;
		}
		return cursor;
	}

	private boolean canStartGraphLabel(int cursor) {
		return cursor < lineEnd && (activeLine[cursor] == '<' || isBNodeStart(cursor));
	}

	private boolean startsTripleTerm(int cursor) {
		return cursor + 2 < lineEnd && activeLine[cursor] == '<' && activeLine[cursor + 1] == '<'
				&& activeLine[cursor + 2] == '(';
	}

	/**
	 * The marker is case-sensitive and must be followed by a space or tab, so a line such as
	 * VERSIONx is parsed as a statement.
	 */
	private boolean startsWithVersionDirective(int cursor) {
		if (lineEnd - cursor < MIN_VERSION_DIRECTIVE_LENGTH || cursor + VERSION_MARKER.length >= lineEnd) {
			return false;
		}
		for (int i = 0; i < VERSION_MARKER.length; i++) {
			if (activeLine[cursor + i] != VERSION_MARKER[i]) {
				return false;
			}
		}
		byte next = activeLine[cursor + VERSION_MARKER.length];
		return next == ' ' || next == '\t';
	}

	/**
	 * Skips the marker and exactly one blank, so the opening quote must come next. The version
	 * text itself is not checked, and the closing quote must be the line's last byte, with no
	 * trailing blank or comment.
	 */
	private void parseVersionDirective(int cursor) {
		cursor += VERSION_MARKER.length + 1;
		if (cursor >= lineEnd || activeLine[cursor] != '"' && activeLine[cursor] != '\'') {
			throw error("Expected opening quote for version string", cursor);
		}
		byte quote = activeLine[cursor++];
		while (cursor < lineEnd && activeLine[cursor] != quote) {
			cursor++;
		}
		if (cursor >= lineEnd) {
			throw error("Unterminated version string", lineEnd);
		}
		if (cursor != lineEnd - 1) {
			throw error("Unexpected content after version string", cursor);
		}
	}

	/**
	 * Checks only the "_:" prefix; parseBNode validates the label.
	 */
	private boolean isBNodeStart(int cursor) {
		return cursor + 1 < lineEnd && activeLine[cursor] == '_' && activeLine[cursor + 1] == ':';
	}

	/**
	 * Compares the last five bytes with "--" and three letters, ignoring ASCII case.
	 */
	private boolean endsWithBaseDirection(int start, int end, char first, char second, char third) {
		return end - start >= 5 && activeLine[end - 5] == '-' && activeLine[end - 4] == '-'
				&& asciiLower(activeLine[end - 3]) == first && asciiLower(activeLine[end - 2]) == second
				&& asciiLower(activeLine[end - 1]) == third;
	}

	/**
	 * Returns end when the range holds no LF or CR.
	 */
	private static int findLineBreak(byte[] bytes, int cursor, int end) {
		while (cursor < end && bytes[cursor] != '\n' && bytes[cursor] != '\r') {
			cursor++;
		}
		return cursor;
	}

	/**
	 * Below 0xC0 only ASCII letters qualify; above that, the ranges list the allowed letters and
	 * symbols, excluding U+00D7, U+00F7, the combining marks and the surrogates.
	 */
	private static boolean isPnCharsBase(int c) {
		if (c < 0xC0) {
			return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
		}
		return c <= 0xD6 || c >= 0xD8 && c <= 0xF6 || c >= 0xF8 && c <= 0x2FF || c >= 0x370 && c <= 0x37D
				|| c >= 0x37F && c <= 0x1FFF || c >= 0x200C && c <= 0x200D || c >= 0x2070 && c <= 0x218F
				|| c >= 0x2C00 && c <= 0x2FEF || c >= 0x3001 && c <= 0xD7FF || c >= 0xF900 && c <= 0xFDCF
				|| c >= 0xFDF0 && c <= 0xFFFD || c >= 0x10000 && c <= 0xEFFFF;
	}

	private static boolean isLanguageByte(byte value) {
		int c = value & 0xFF;
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-';
	}

	private static boolean isAsciiLetter(byte value) {
		int c = value & 0xFF;
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	private static int asciiLower(byte value) {
		int c = value & 0xFF;
		return c >= 'A' && c <= 'Z' ? c + ('a' - 'A') : c;
	}

	private static byte[] lowercaseAscii(byte[] source, int offset, int length) {
		byte[] lower = Arrays.copyOfRange(source, offset, offset + length);
		for (int i = 0; i < lower.length; i++) {
			lower[i] = (byte) asciiLower(lower[i]);
		}
		return lower;
	}

	/**
	 * Returns -1 for any byte that is not a hex digit, which unicodeCodePoint turns into an error.
	 */
	private static int hexValue(byte value) {
		int c = value & 0xFF;
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		c = Character.toLowerCase(c);
		return c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
	}

	private static int stringEscape(int escaped) {
		return switch (escaped) {
		case 't' -> '\t';
		case 'b' -> '\b';
		case 'n' -> '\n';
		case 'r' -> '\r';
		case 'f' -> '\f';
		case '"' -> '"';
		case '\'' -> '\'';
		case '\\' -> '\\';
		default -> -1;
		};
	}

	/**
	 * The caller must provide space for up to four bytes at offset and a code point no greater
	 * than U+10FFFF. For example, U+00E9 becomes C3 A9 (0xC0 | 0xE9 >>> 6 and 0x80 | 0x29).
	 */
	private static int appendUtf8(byte[] target, int offset, int codePoint) {
		if (codePoint <= 0x7F) {
			target[offset++] = (byte) codePoint;
		}
		else if (codePoint <= 0x7FF) {
			target[offset++] = (byte) (0xC0 | codePoint >>> 6);
			target[offset++] = (byte) (0x80 | codePoint & 0x3F);
		}
		else if (codePoint <= 0xFFFF) {
			target[offset++] = (byte) (0xE0 | codePoint >>> 12);
			target[offset++] = (byte) (0x80 | codePoint >>> 6 & 0x3F);
			target[offset++] = (byte) (0x80 | codePoint & 0x3F);
		}
		else {
			target[offset++] = (byte) (0xF0 | codePoint >>> 18);
			target[offset++] = (byte) (0x80 | codePoint >>> 12 & 0x3F);
			target[offset++] = (byte) (0x80 | codePoint >>> 6 & 0x3F);
			target[offset++] = (byte) (0x80 | codePoint & 0x3F);
		}
		return offset;
	}

	/**
	 * Grows by doubling, but jumps straight to the required size when doubling falls short: 1024
	 * needing 5000 becomes 5000 in one step. Math.multiplyExact throws on overflow.
	 */
	private static byte[] ensureCapacity(byte[] bytes, int required) {
		if (bytes.length >= required) {
			return bytes;
		}
		int capacity = bytes.length;
		while (capacity < required) {
			capacity = Math.max(required, Math.multiplyExact(capacity, 2));
		}
		return Arrays.copyOf(bytes, capacity);
	}

	/**
	 * ASCII bytes step by one; other sequences step by the width packed in the low three bits by
	 * utf8CodePoint, and every error is reported at errorColumn.
	 */
	private void validateUtf8(byte[] bytes, int offset, int length, int errorColumn) {
		int end = offset + length;
		while (offset < end) {
			if (bytes[offset] >= 0) {
				offset++;
				continue;
			}
			offset += utf8CodePoint(bytes, offset, end, errorColumn) & 7L;
		}
	}

	/**
	 * Validates one UTF-8 sequence and returns its code point in the upper bits and sequence width in the low three
	 * bits.
	 */
	private long utf8CodePoint(byte[] bytes, int offset, int end, int errorColumn) {
		int first = bytes[offset++] & 0xFF;
		final int continuationCount;
		final int codePoint;
		// Lead bytes C0, C1, F5 and above, and stray continuation bytes 80–BF, all fall through to
		// the error branch.
		if (first >= 0xC2 && first <= 0xDF) {
			continuationCount = 1;
			codePoint = first & 0x1F;
		}
		else if (first >= 0xE0 && first <= 0xEF) {
			continuationCount = 2;
			codePoint = first & 0x0F;
		}
		else if (first >= 0xF0 && first <= 0xF4) {
			continuationCount = 3;
			codePoint = first & 0x07;
		}
		else {
			throw error("Invalid UTF-8", errorColumn);
		}
		if (offset + continuationCount > end) {
			throw error("Truncated UTF-8", errorColumn);
		}
		int value = codePoint;
		for (int i = 0; i < continuationCount; i++) {
			int continuation = bytes[offset++] & 0xFF;
			if ((continuation & 0xC0) != 0x80) {
				throw error("Invalid UTF-8", errorColumn);
			}
			value = value << 6 | continuation & 0x3F;
		}
		// Rejects surrogates, values above U+10FFFF, and overlong 3- and 4-byte forms; the C2
		// minimum lead byte already excludes overlong 2-byte forms.
		if (isSurrogate(value) || value > Character.MAX_CODE_POINT
				|| continuationCount == 2 && value < 0x800
				|| continuationCount == 3 && value < 0x10000) {
			throw error("Invalid UTF-8", errorColumn);
		}
		// For example, C3 A9 decodes to 0xE9 with width 2 and packs to 0x74A.
		return (long) value << 3 | continuationCount + 1L;
	}

	/**
	 * Peeks two bytes and resets the stream, so nothing is consumed; the gzip magic 1F 8B selects
	 * GZIPInputStream. An existing BufferedInputStream is reused, and empty input returns the
	 * buffered stream.
	 */
	static InputStream decompressingInput(InputStream input) throws IOException {
		BufferedInputStream buffered = input instanceof BufferedInputStream existing
				? existing : new BufferedInputStream(input, BUFFER_BYTES);
		buffered.mark(2);
		int first = buffered.read();
		int second = buffered.read();
		buffered.reset();
		return first == 0x1F && second == 0x8B ? new GZIPInputStream(buffered, BUFFER_BYTES) : buffered;
	}

	private void checkCancelled() {
		// Thread.isInterrupted does not clear the interrupt flag, so the interrupt stays visible
		// to the caller.
		if (Thread.currentThread().isInterrupted() || cancellationSignal.getAsBoolean()) {
			throw new CancellationException("LMDB bulk load was cancelled");
		}
	}

	/**
	 * The column is 1-based from lineStart and clamped to at least 1.
	 */
	private RDFParseException error(String message, int cursor) {
		return new RDFParseException(message, lineNumber, Math.max(1L, (long) cursor - lineStart + 1L));
	}

	/**
	 * Receives the encoded terms of each statement; context is null for N-Triples and for N-Quads
	 * lines without a graph label, and an IOException it throws propagates out of parse and
	 * parseBlock.
	 */
	@FunctionalInterface
	interface StatementSink {

		void handleStatement(byte[] subject, byte[] predicate, byte[] object, byte[] context)
				throws IOException;
	}
}
