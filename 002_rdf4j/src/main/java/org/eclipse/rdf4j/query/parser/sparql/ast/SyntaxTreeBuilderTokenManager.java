/*
 * Turns the characters of a UnicodeEscapeStream into Token objects, one per call to getNextToken,
 * for the SPARQL parser. Each call skips whitespace and # comments, then picks a token kind from
 * the first one or two characters. It measures the token's length by peeking ahead and only then
 * advances the stream, so the stream's position carries over from one call to the next. Line and
 * column data come from the same stream, and a character that starts no token raises TokenMgrError
 * at its start position.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * Splits SPARQL text into tokens. Whitespace and comments are skipped; keywords and function names come as
 * {@link #WORD} tokens, punctuation and operators as {@link #PUNCT} tokens, except the braces.
 */
public class SyntaxTreeBuilderTokenManager {

	public static final int EOF = 0;

	public static final int IRIREF = 1;

	public static final int PNAME = 2;

	public static final int BLANK_NODE_LABEL = 3;

	public static final int STRING = 4;

	public static final int LANGTAG = 5;

	public static final int LBRACE = 6;

	public static final int RBRACE = 7;

	public static final int INTEGER = 8;

	public static final int DECIMAL = 9;

	public static final int DOUBLE = 10;

	public static final int WORD = 11;

	public static final int PUNCT = 12;

	/**
	 * Kind given to a variable written with '?'; VAR2 below is the kind for '$'.
	 */
	public static final int VAR1 = 159;

	public static final int VAR2 = 160;

	/**
	 * Operators are tried in this order and the first match wins, so longer operators must come
	 * before their prefixes: "<<(" is tested before "<<" and "<", so it becomes one token rather
	 * than three.
	 */
	private static final String[] OPERATORS = { "<<(", ")>>", "<<", ">>", "{|", "|}", "^^", "&&", "||", "!=", "<=",
			">=", "(", ")", "[", "]", ",", ";", ".", "*", "/", "+", "-", "!", "=", "<", ">", "^", "|", "~", "?" };

	private final UnicodeEscapeStream input;

	public SyntaxTreeBuilderTokenManager(UnicodeEscapeStream input) {
		this.input = input;
	}

	String text(int from, int to) {
		return input.text(from, to);
	}

	public Token getNextToken() {
		skipIgnored();
		int start = input.position();
		int c = input.peek(0);
		int kind;
		if (c < 0) {
			kind = EOF;
		} else if (c == '{' && input.peek(1) == '|') {
			input.advance(2);
			kind = PUNCT;
		} else if (c == '{' || c == '}') {
			input.advance(1);
			kind = c == '{' ? LBRACE : RBRACE;
		} else if (c == '<' && iriLength() > 0) {
			input.advance(iriLength());
			kind = IRIREF;
		} else if ((c == '?' || c == '$') && isNameChar(input.peek(1)) && input.peek(1) != '-') {
			int length = 1;
			while (isNameChar(input.peek(length)) && input.peek(length) != '-') {
				length++;
			}
			input.advance(length);
			kind = c == '?' ? VAR1 : VAR2;
		} else if (c == '"' || c == '\'') {
			scanString(c);
			kind = STRING;
		} else if (c == '@' && isLetter(input.peek(1))) {
			int length = 1;
			while (isLetter(input.peek(length)) || isDigit(input.peek(length)) || input.peek(length) == '-') {
				length++;
			}
			input.advance(length);
			kind = LANGTAG;
		} else if (isDigit(c) || c == '.' && isDigit(input.peek(1))) {
			kind = scanNumber();
		} else if (c == '_' && input.peek(1) == ':') {
			input.advance(2 + nameLength(2));
			kind = BLANK_NODE_LABEL;
		} else if (isNameStart(c) || c == ':') {
			// For "ex:foo", nameLength gives 2, the colon makes 3 and localLength adds 3, giving a
			// six-character PNAME; "SELECT" has no colon after it and becomes a WORD.
			int length = c == ':' ? 0 : nameLength(0);
			if (input.peek(length) == ':') {
				length++;
				length += localLength(length);
				kind = PNAME;
			} else {
				kind = WORD;
			}
			input.advance(length);
		} else {
			kind = -1;
			for (String operator : OPERATORS) {
				if (matches(operator)) {
					input.advance(operator.length());
					kind = PUNCT;
					break;
				}
			}
			if (kind < 0) {
				throw new TokenMgrError("Lexical error: unexpected character '" + (char) c + "'",
						input.beginLine(start), input.beginColumn(start));
			}
		}
		Token token = new Token();
		token.kind = kind;
		token.image = input.text(start, input.position());
		token.offset = start;
		token.endOffset = input.position();
		token.beginLine = input.beginLine(start);
		token.beginColumn = input.beginColumn(start);
		// An EOF token covers no characters, so its end reuses its begin rather than reading the
		// character at position()-1.
		token.endLine = kind == EOF ? token.beginLine : input.endLine(input.position() - 1);
		token.endColumn = kind == EOF ? token.beginColumn : input.endColumn(input.position() - 1);
		return token;
	}

	private void skipIgnored() {
		for (int c = input.peek(0); c >= 0; c = input.peek(0)) {
			if (c == '#') {
				// Stops before the line break, which the whitespace branch then consumes.
				while (input.peek(0) >= 0 && input.peek(0) != '\n' && input.peek(0) != '\r') {
					input.advance(1);
				}
			} else if (Character.isWhitespace(c)) {
				input.advance(1);
			} else {
				return;
			}
		}
	}

	private boolean matches(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (input.peek(i) != text.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The length of an IRI reference starting here, or 0 where the text is an operator.
	 */
	private int iriLength() {
		for (int i = 1;; i++) {
			int c = input.peek(i);
			if (c == '>') {
				return i + 1;
			}
			// End of input peeks as -1, which is at most ' ', so the scan always stops there.
			if (c <= ' ' || "<\"{}|^`".indexOf(c) >= 0) {
				return 0;
			}
		}
	}

	private void scanString(int quote) {
		// Three quotes open a long string that may span lines; two quotes with no third are the
		// empty string, consumed at once below.
		boolean isLong = input.peek(1) == quote && input.peek(2) == quote;
		int i = isLong ? 3 : 1;
		if (!isLong && input.peek(1) == quote) {
			input.advance(2);
			return;
		}
		while (true) {
			int c = input.peek(i);
			if (c < 0 || !isLong && (c == '\n' || c == '\r')) {
				int at = input.position();
				throw new TokenMgrError("Lexical error: unterminated string", input.beginLine(at),
						input.beginColumn(at));
			}
			if (c == '\\') {
				// Skips the escaped character, so an escaped quote does not end the string.
				i += 2;
			} else if (c == quote && (!isLong || input.peek(i + 1) == quote && input.peek(i + 2) == quote)) {
				input.advance(i + (isLong ? 3 : 1));
				return;
			} else {
				i++;
			}
		}
	}

	private int scanNumber() {
		int i = 0;
		while (isDigit(input.peek(i))) {
			i++;
		}
		int kind = INTEGER;
		// "1.5e-3" scans as digit, dot, digit, then exponent "e-3": a DOUBLE of length 6. In "3."
		// the dot has no digit after it, so the result is INTEGER 3 and the dot is left for the
		// next token.
		if (input.peek(i) == '.' && (isDigit(input.peek(i + 1)) || isExponent(i + 1))) {
			kind = DECIMAL;
			i++;
			while (isDigit(input.peek(i))) {
				i++;
			}
		}
		if (isExponent(i)) {
			kind = DOUBLE;
			i++;
			if (input.peek(i) == '+' || input.peek(i) == '-') {
				i++;
			}
			while (isDigit(input.peek(i))) {
				i++;
			}
		}
		input.advance(i);
		return kind;
	}

	private boolean isExponent(int at) {
		int c = input.peek(at);
		if (c != 'e' && c != 'E') {
			return false;
		}
		int next = input.peek(at + 1);
		// 'e' counts only if digits follow, so "2e" scans as INTEGER 2 and then WORD "e".
		return isDigit(next) || (next == '+' || next == '-') && isDigit(input.peek(at + 2));
	}

	/**
	 * The length of a name from the given offset; a name may hold dots but not end in one.
	 */
	private int nameLength(int from) {
		int i = from;
		while (isNameChar(input.peek(i)) || input.peek(i) == '.' && isNameChar(input.peek(i + 1))) {
			i++;
		}
		return i - from;
	}

	private int localLength(int from) {
		int i = from;
		while (true) {
			int c = input.peek(i);
			if (c == '%' && isHex(input.peek(i + 1)) && isHex(input.peek(i + 2))) {
				i += 3;
			} else if (c == '\\' && input.peek(i + 1) >= 0 && "_~.-!$&'()*+,;=/?#@%".indexOf(input.peek(i + 1)) >= 0) {
				i += 2;
			} else if (isNameChar(c) || c == ':' || c == '.' && isLocalContinuation(i + 1)) {
				i++;
			} else {
				return i - from;
			}
		}
	}

	private boolean isLocalContinuation(int at) {
		int c = input.peek(at);
		return isNameChar(c) || c == ':' || c == '%' || c == '\\' || c == '.' && isLocalContinuation(at + 1);
	}

	private static boolean isHex(int c) {
		return isDigit(c) || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
	}

	private static boolean isDigit(int c) {
		return c >= '0' && c <= '9';
	}

	private static boolean isLetter(int c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	private static boolean isNameStart(int c) {
		return isLetter(c) || c == '_' || c >= 0xC0 && c != 0xD7 && c != 0xF7 && Character.isLetterOrDigit(c)
				|| Character.isSurrogate((char) Math.max(c, 0));
	}

	private static boolean isNameChar(int c) {
		return c >= 0 && (isNameStart(c) || isDigit(c) || c == '-' || c == 0xB7
				|| c >= 0x300 && c <= 0x36F || c == 0x203F || c == 0x2040);
	}
}
