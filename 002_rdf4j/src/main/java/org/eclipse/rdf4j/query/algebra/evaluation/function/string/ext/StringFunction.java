/*
 * Base type for these string functions. It reports each subclass as deterministic and supplies
 * codepoint-aware helpers that strip a set of characters, or whitespace when the set is null, from
 * either end of a string.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;

/**
 * Base class for the deterministic string functions, with shared trimming helpers.
 *
 */
@Experimental
public abstract class StringFunction implements Function {
	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}

	static boolean containsCodePoint(String chars, int codePoint) {
		return chars.indexOf(codePoint) >= 0;
	}

	static boolean isTrimmable(String chars, int codePoint) {
		return chars == null ? Character.isWhitespace(codePoint) : containsCodePoint(chars, codePoint);
	}

	static String stripLeading(String s, String chars) {
		int i = 0;
		while (i < s.length()) {
			int cp = s.codePointAt(i);
			if (!isTrimmable(chars, cp)) {
				break;
			}
			i += Character.charCount(cp);
		}
		// When nothing was removed, the same string comes back without a copy; callers spot that
		// case by comparing the result with the label using equals.
		return i == 0 ? s : s.substring(i);
	}

	static String stripTrailing(String s, String chars) {
		int i = s.length();
		while (i > 0) {
			// codePointBefore reads a whole surrogate pair from the end, and charCount steps back
			// one or two chars to match.
			int cp = s.codePointBefore(i);
			if (!isTrimmable(chars, cp)) {
				break;
			}
			i -= Character.charCount(cp);
		}
		return i == s.length() ? s : s.substring(0, i);
	}
}
