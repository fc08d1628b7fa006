/*
 * Rewrites a string literal codepoint by codepoint. Each codepoint found in the second argument is
 * replaced by the codepoint at the same position in the third, or dropped when the third argument
 * is too short to have one.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The strf:translate function, mapping characters of a source set to a replacement set (characters without a
 * replacement are deleted).
 *
 */
public class Translate extends StringFunction {
	@Override
	public String getURI() {
		return STRF.translate.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 3);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		int[] from = FunctionArgs.string(this, args[1]).codePoints().toArray();
		int[] to = FunctionArgs.string(this, args[2]).codePoints().toArray();
		String s = source.getLabel();
		// An empty source set or an empty input cannot change anything, so the source literal is
		// returned.
		if (from.length == 0 || s.isEmpty()) {
			return source;
		}
		StringBuilder sb = new StringBuilder(s.length());
		boolean changed = false;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			// When a codepoint repeats in the source set, its first position wins. With from "ab"
			// and to "x", "abcab" becomes "xcx": a maps to x, b lies past the end of to and is
			// dropped, and c is kept.
			int index = indexOf(from, cp);
			if (index < 0) {
				sb.appendCodePoint(cp);
			} else {
				changed = true;
				if (index < to.length) {
					sb.appendCodePoint(to[index]);
				}
			}
		}
		// changed is set by any hit, so when no codepoint matched, the original literal is
		// returned unchanged.
		return changed ? FunctionArgs.sameKind(sb.toString(), source, valueFactory) : source;
	}

	/**
	 * This is a linear scan, so the cost grows with input length times the size of the source set.
	 */
	private static int indexOf(int[] codePoints, int cp) {
		for (int i = 0; i < codePoints.length; i++) {
			if (codePoints[i] == cp) {
				return i;
			}
		}
		return -1;
	}
}
