package org.eclipse.rdf4j.query.algebra.evaluation.function.text;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * <code>textf:soundex</code>: The Soundex representation (4 character code) of a string, for searching by pronunciation
 * and retrieving words that are spelt differently (e.g. "Meyer", "Meier", "Mayer", "Maier").
 */
public class Soundex extends TextFunction {

	/** Soundex digit codes of the letters 'A' to 'Z' ('0' means the letter is ignored). */
	private static final char[] CODES = "01230120022455012623010202".toCharArray();

	@Override
	public String getURI() {
		return TEXTF.soundex.stringValue();
	}

	@Override
	public Literal evaluate(final ValueFactory valueFactory, final Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		return valueFactory.createLiteral(soundex(FunctionArgs.string(this, args[0])));
	}

	/**
	 * The Soundex code (or empty string if the string contains no letters) of an input string.
	 */
	public static String soundex(final String s) {
		final char[] out = new char[4];
		int count = 0;
		char lastCode = 0;
		// Only ASCII letters are read; digits, punctuation and non-ASCII letters are skipped. The
		// loop stops as soon as 4 characters are written.
		for (int i = 0; i < s.length() && count < 4; i++) {
			char c = s.charAt(i);
			if (c >= 'a' && c <= 'z') {
				// Converts ASCII lower case to upper case.
				c -= 32;
			} else if (c < 'A' || c > 'Z') {
				continue;
			}
			final char code = CODES[c - 'A'];
			if (count == 0) {
				// The first letter is kept as a letter, and its code is remembered so that an
				// immediately following letter with the same code adds nothing.
				out[count++] = c;
				lastCode = code;
			} else if (c == 'H' || c == 'W') {
				// ignored, do not reset the previous code
			} else if (code == '0' || code == lastCode) {
				// A '0'-coded letter resets lastCode, so equal codes on either side of it are both
				// written. An H or W between them does not reset it.
				lastCode = code;
			} else {
				out[count++] = code;
				lastCode = code;
			}
		}
		if (count == 0) {
			// Input with no ASCII letters yields "" rather than a padded code.
			return "";
		}
		while (count < 4) {
			// Short codes are padded with '0' up to 4 characters.
			out[count++] = '0';
		}
		return new String(out);
	}
}
