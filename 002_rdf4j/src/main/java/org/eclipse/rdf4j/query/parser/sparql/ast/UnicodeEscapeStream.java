/*
 * Decodes the whole text once, in the constructor, into UTF-16 units and keeps beside each unit
 * the raw line and column span it came from. A tokenizer can then read decoded characters by index
 * and still report raw positions. A cursor moves only by explicit advances, and peek looks ahead
 * of it without moving it.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The characters of SPARQL text with the escapes backslash-u (4 hex digits) and backslash-U (8 hex digits) resolved,
 * each with the raw line and column where it begins and ends.
 */
public class UnicodeEscapeStream {

	private final StringBuilder chars = new StringBuilder();

	private int[] beginLines = new int[16];

	private int[] beginColumns = new int[16];

	private int[] endLines = new int[16];

	private int[] endColumns = new int[16];

	private int position;

	public UnicodeEscapeStream(String text, int startLine) {
		int line = startLine;
		int column = 1;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int width = 1;
			int codePoint = c;
			if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == 'u' || text.charAt(i + 1) == 'U')) {
				int digits = text.charAt(i + 1) == 'u' ? 4 : 8;
				if (i + 2 + digits > text.length()) {
					throw new TokenMgrError("Incomplete Unicode escape", line, column);
				}
				try {
					codePoint = Integer.parseInt(text.substring(i + 2, i + 2 + digits), 16);
					// Integer.parseInt accepts a leading sign, so a sign in the first digit
					// position is rejected explicitly, as is any value outside the Unicode range.
					if (text.charAt(i + 2) == '+' || text.charAt(i + 2) == '-'
							|| !Character.isValidCodePoint(codePoint)) {
						throw new NumberFormatException();
					}
				} catch (NumberFormatException e) {
					throw new TokenMgrError("Invalid Unicode escape", line, column);
				}
				width = 2 + digits;
			}
			// An escape above the Basic Multilingual Plane yields two surrogate units, and both
			// units get the same raw span.
			for (char decoded : Character.toChars(codePoint)) {
				append(decoded, line, column, line, column + width - 1);
			}
			column += width;
			i += width;
			// An LF or a lone CR ends a line, but the CR of a CRLF pair does not, so the pair
			// counts once; only raw characters count, so an escaped newline never starts a new
			// line.
			if (c == '\n' || c == '\r' && (i >= text.length() || text.charAt(i) != '\n')) {
				line++;
				column = 1;
			}
		}
	}

	private void append(char c, int beginLine, int beginColumn, int endLine, int endColumn) {
		int index = chars.length();
		if (index == beginLines.length) {
			beginLines = java.util.Arrays.copyOf(beginLines, index * 2);
			beginColumns = java.util.Arrays.copyOf(beginColumns, index * 2);
			endLines = java.util.Arrays.copyOf(endLines, index * 2);
			endColumns = java.util.Arrays.copyOf(endColumns, index * 2);
		}
		chars.append(c);
		beginLines[index] = beginLine;
		beginColumns[index] = beginColumn;
		endLines[index] = endLine;
		endColumns[index] = endColumn;
	}

	/**
	 * The character at the given distance ahead of the current one, or -1 past the end.
	 */
	int peek(int ahead) {
		int index = position + ahead;
		return index < chars.length() ? chars.charAt(index) : -1;
	}

	int position() {
		return position;
	}

	void advance(int count) {
		position += count;
	}

	String text(int from, int to) {
		return chars.substring(from, to);
	}

	int beginLine(int index) {
		return index < chars.length() ? beginLines[index] : endLine(index - 1);
	}

	int beginColumn(int index) {
		return index < chars.length() ? beginColumns[index] : index == 0 ? 1 : endColumn(index - 1) + 1;
	}

	int endLine(int index) {
		return index < 0 ? 1 : endLines[index];
	}

	int endColumn(int index) {
		return index < 0 ? 0 : endColumns[index];
	}
}
