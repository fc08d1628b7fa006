/*
 * Replaces occurrences of named SPARQL variables in a request string with supplied text, leaving
 * everything else byte-for-byte unchanged. The request is scanned with the grammar's token
 * manager, so only tokens the scanner classifies as variables can be replaced. Each token's line
 * and column are mapped back to a character offset through lineStarts and rawOffset, and its image
 * must match the original text at that offset. substitute returns only the text, while operation
 * also drops bound variables that appear before the first head-end token and reports their names.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager;
import org.eclipse.rdf4j.query.parser.sparql.ast.Token;
import org.eclipse.rdf4j.query.parser.sparql.ast.TokenMgrError;
import org.eclipse.rdf4j.query.parser.sparql.ast.UnicodeEscapeStream;

@InternalUseOnly
public final class SPARQLVariableSubstitution {
	private SPARQLVariableSubstitution() {
	}

	/**
	 * An empty map returns the input unchanged without scanning.
	 */
	public static String substitute(String sparqlOperation, Map<String, String> variables) {
		return substitute(sparqlOperation, variables, false).text();
	}

	public static Result operation(String sparqlOperation, Map<String, String> variables) {
		return substitute(sparqlOperation, variables, true);
	}

	private static Result substitute(String sparqlOperation, Map<String, String> variables,
			boolean operationResult) {
		Objects.requireNonNull(sparqlOperation);
		Objects.requireNonNull(variables);
		if (variables.isEmpty()) {
			return new Result(sparqlOperation, Set.of());
		}
		int[] lineStarts = lineStarts(sparqlOperation);
		SyntaxTreeBuilderTokenManager scanner = new SyntaxTreeBuilderTokenManager(
				new UnicodeEscapeStream(sparqlOperation, 1));
		List<VariableToken> tokens = new ArrayList<>();
		// Holds the offset of the first head-end token only; -1 means none was seen.
		int head = -1;
		try {
			// Token kinds: 0 ends the input, 6 marks the end of the head, 159 and 160 are variables.
			for (Token token;;) {
				token = scanner.getNextToken();
				if (token.kind == 0) {
					break;
				}
				if (token.kind == 6 && head < 0) {
					head = rawOffset(lineStarts, token.beginLine, token.beginColumn);
					continue;
				}
				if (token.kind != 159 && token.kind != 160) {
					continue;
				}
				int start = rawOffset(lineStarts, token.beginLine, token.beginColumn);
				// End columns are inclusive, so one is added to get an exclusive end.
				int end = rawOffset(lineStarts, token.endLine, token.endColumn) + 1;
				// Rejects any token whose reported position does not match the raw string, for
				// example when escape decoding shifted the columns. This failure surfaces as
				// IllegalArgumentException.
				if (start < 0 || end > sparqlOperation.length() || end - start != token.image.length()
						|| !sparqlOperation.regionMatches(start, token.image, 0, token.image.length())) {
					throw new IllegalArgumentException(
							"SPARQL variable token is outside the original request text");
				}
				// Strips the leading sigil, so map keys are bare names.
				tokens.add(new VariableToken(token.image.substring(1), start, end));
			}
		} catch (TokenMgrError e) {
			throw new IllegalArgumentException("Invalid SPARQL request", e);
		}

		StringBuilder rewritten = new StringBuilder(sparqlOperation.length());
		Set<String> affectedHead = new LinkedHashSet<>();
		// Without a head-end token, the whole string counts as head for reporting, but replacement
		// still happens because head is negative.
		int head2 = head < 0 ? sparqlOperation.length() : head;
		int cursor = 0;
		for (VariableToken token : tokens) {
			String replacement = variables.get(token.name());
			if (replacement == null) {
				continue;
			}
			rewritten.append(sparqlOperation, cursor, token.start());
			if (operationResult && token.start() < head2) {
				affectedHead.add(token.name());
			}
			// For operations, bound variables in the head are dropped rather than replaced.
			if (!operationResult || head < 0 || token.start() >= head) {
				rewritten.append(replacement);
			}
			// Skips the original variable text, whether it was replaced or dropped.
			cursor = token.end();
		}
		rewritten.append(sparqlOperation, cursor, sparqlOperation.length());
		return new Result(rewritten.toString(), Set.copyOf(affectedHead));
	}

	/**
	 * Two passes are used: the first counts lines, the second fills their start offsets. CRLF
	 * counts as one break, as does a lone CR or LF. Example: "a\r\nb" gives {0, 3}.
	 */
	private static int[] lineStarts(String source) {
		int count = 1;
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c == '\r') {
				if (i + 1 < source.length() && source.charAt(i + 1) == '\n') {
					i++;
				}
				count++;
			} else if (c == '\n') {
				count++;
			}
		}
		int[] starts = new int[count];
		int index = 0;
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c == '\r') {
				if (i + 1 < source.length() && source.charAt(i + 1) == '\n') {
					i++;
				}
				starts[++index] = i + 1;
			} else if (c == '\n') {
				starts[++index] = i + 1;
			}
		}
		return starts;
	}

	private static int rawOffset(int[] lineStarts, int line, int column) {
		if (line < 1 || line > lineStarts.length || column < 1) {
			throw new IllegalArgumentException("SPARQL variable token is outside the original request text");
		}
		return lineStarts[line - 1] + column - 1;
	}

	/**
	 * headBindings is empty unless the operation form was used.
	 */
	public record Result(String text, Set<String> headBindings) {
	}

	private record VariableToken(String name, int start, int end) {
	}
}
