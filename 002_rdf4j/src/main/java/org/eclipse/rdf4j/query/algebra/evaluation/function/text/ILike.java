package org.eclipse.rdf4j.query.algebra.evaluation.function.text;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.BooleanLiteral;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * <code>textf:ilike</code>: Whether a string value matches a SQL-like pattern with {@code %} (any sequence of
 * characters) and {@code _} (any single character) wildcards. The optional third argument is the escape character
 * (default {@code \}). Both strings are upper-cased and lower-cased, and matched ignoring case.
 */
public class ILike extends TextFunction {

	@Override
	public String getURI() {
		return TEXTF.ilike.stringValue();
	}

	@Override
	public Literal evaluate(final ValueFactory valueFactory, final Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2, 3);
		// Only the text is folded up front. Pattern code points stay raw so that '%', '_' and the
		// escape are recognised before any folding.
		final int[] text = fold(codePoints(args[0]));
		final int[] pattern = codePoints(args[1]);
		int escape = '\\';
		if (args.length == 3) {
			final int[] escapeCodePoints = codePoints(args[2]);
			if (escapeCodePoints.length != 1) {
				throw new ValueExprEvaluationException("escape argument for " + getURI() + " must be one character");
			}
			escape = escapeCodePoints[0];
		}
		// Checked once here so matches never sees a trailing escape. An escape followed by any
		// character, including another escape, is a literal pair.
		for (int p = 0; p < pattern.length; p++) {
			if (pattern[p] == escape) {
				p++; // skip the escaped character
				if (p == pattern.length) {
					throw new ValueExprEvaluationException("pattern for " + getURI()
							+ " must not end with the escape character");
				}
			}
		}
		return BooleanLiteral.valueOf(matches(text, pattern, escape));
	}

	private static int[] fold(final int[] codePoints) {
		for (int i = 0; i < codePoints.length; i++) {
			// Overwrites the given array in place.
			codePoints[i] = fold(codePoints[i]);
		}
		return codePoints;
	}

	/** Lowercase applied to the uppercase of the code point. */
	private static int fold(final int cp) {
		// Folding both ways also equates characters that share an uppercase form; for example,
		// long s (U+017F) upper-cases to 'S' and so matches 's'.
		return Character.toLowerCase(Character.toUpperCase(cp));
	}

	/** Iterative wildcard matching with backtracking. */
	static boolean matches(final int[] text, final int[] pattern, final int escape) {
		int t = 0;
		int p = 0;
		int starP = -1; // position of the last '%' in the pattern
		int starT = -1; // text position when the last '%' was met
		while (t < text.length) {
			if (p < pattern.length) {
				final int pc = pattern[p];
				if (pc == escape && p + 1 < pattern.length) {
					// An escaped character that does not match falls through to backtracking and
					// is never taken as a wildcard.
					if (fold(pattern[p + 1]) == text[t]) {
						p += 2;
						t++;
						continue;
					}
				} else if (pc == '%') {
					starP = p++;
					starT = t;
					continue;
				} else if (pc == '_' || fold(pc) == text[t]) {
					p++;
					t++;
					continue;
				}
			}
			if (starP < 0) {
				return false;
			}
			p = starP + 1;
			// On a mismatch, retry just after the last '%' with that '%' absorbing one more text
			// code point. If no '%' has been seen, the match fails.
			t = ++starT;
		}
		// Trailing '%' can match the empty rest of the text; for example, empty text matches "%"
		// but not "_".
		while (p < pattern.length && pattern[p] == '%') {
			p++;
		}
		return p == pattern.length;
	}
}
