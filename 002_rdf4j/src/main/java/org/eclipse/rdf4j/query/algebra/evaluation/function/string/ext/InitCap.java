/*
 * Walks the string one code point at a time, title-casing the first letter or digit after any
 * non-alphanumeric code point (or at the start) and lower-casing the rest of each run.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * strf:initCap - title-cases the first letter of each word, lower-cases the rest. A word is a maximal sequence of
 * letters and digits.
 */
public class InitCap extends StringFunction {

	@Override
	public String getURI() {
		return STRF.initCap.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		Literal stringLit = FunctionArgs.stringLiteral(this, args[0]);
		String text = stringLit.getLabel();

		StringBuilder result = new StringBuilder(text.length());
		boolean inWord = false;
		int i = 0;
		// The index advances by charCount so supplementary code points are classified and
		// case-mapped whole, never as lone surrogates.
		while (i < text.length()) {
			int codePoint = text.codePointAt(i);
			i += Character.charCount(codePoint);
			if (Character.isLetterOrDigit(codePoint)) {
				// Example: "hELLO wORLD-2x" becomes "Hello World-2x"; the digit 2 opens a word, so
				// the following x is lower-cased.
				result.appendCodePoint(
						inWord ? Character.toLowerCase(codePoint) : Character.toTitleCase(codePoint));
				inWord = true;
			} else {
				result.appendCodePoint(codePoint);
				// Any non-alphanumeric code point ends the word, apostrophes included, so "don't"
				// becomes "Don'T".
				inWord = false;
			}
		}
		String resultString = result.toString();
		// When nothing changed the original literal is returned as is, without building a new one.
		return resultString.equals(text) ? stringLit : FunctionArgs.sameKind(resultString, stringLit, valueFactory);
	}
}
