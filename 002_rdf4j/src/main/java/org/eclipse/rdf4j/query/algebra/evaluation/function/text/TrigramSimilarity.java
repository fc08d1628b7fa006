/*
 * Scores how alike two strings are by the overlap of their word trigram sets. Each argument is
 * split into lowercased words of letters and digits; each word is padded and cut into
 * three-code-point pieces, and the result is shared trigrams divided by all distinct trigrams.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.text;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

public class TrigramSimilarity extends TextFunction {

	@Override
	public String getURI() {
		return TEXTF.trigramSimilarity.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		Set<String> a = trigrams(FunctionArgs.string(this, args[0]));
		Set<String> b = trigrams(FunctionArgs.string(this, args[1]));
		// Two inputs with no words at all score 0.0 rather than dividing zero by zero.
		if (a.isEmpty() && b.isEmpty()) {
			return valueFactory.createLiteral(0.0);
		}
		int shared = 0;
		for (String trigram : a) {
			if (b.contains(trigram)) {
				shared++;
			}
		}
		// Union size is derived from the two set sizes minus the overlap. For "cat" and "cap" each
		// set has 4 trigrams and 2 are shared, so union is 6 and the score is 2/6 ≈ 0.333.
		int union = a.size() + b.size() - shared;
		return valueFactory.createLiteral(union == 0 ? 0.0 : (double) shared / union);
	}

	public static Set<String> trigrams(String s) {
		Set<String> result = new HashSet<>();
		StringBuilder word = new StringBuilder();
		// Same past-the-end sentinel loop as in Tokenize, so the last word is flushed. Unlike
		// Tokenize, apostrophes and underscores split words here.
		for (int i = 0; i <= s.length(); i += i < s.length() ? Character.charCount(s.codePointAt(i)) : 1) {
			int cp = i < s.length() ? s.codePointAt(i) : ' ';
			if (Character.isLetterOrDigit(cp)) {
				word.appendCodePoint(Character.toLowerCase(cp));
			} else if (word.length() > 0) {
				addWord(result, word);
				word.setLength(0);
			}
		}
		return result;
	}

	private static void addWord(Set<String> result, StringBuilder word) {
		// Two leading spaces and one trailing space mark word starts more strongly than ends:
		// "cat" becomes "  c", " ca", "cat", "at ". Working on code points keeps surrogate pairs
		// whole, and a one-letter word still yields two trigrams.
		int[] padded = ("  " + word + " ").codePoints().toArray();
		for (int i = 0; i + 3 <= padded.length; i++) {
			result.add(new String(padded, i, 3));
		}
	}
}
