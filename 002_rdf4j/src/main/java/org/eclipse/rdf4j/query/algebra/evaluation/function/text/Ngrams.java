package org.eclipse.rdf4j.query.algebra.evaluation.function.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.json.JsonSupport;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * <code>textf:ngrams</code>: The list of all possible substrings of a string of length n as a JSON array of strings.
 * The substrings are ordered as they appear in the string.
 */
public class Ngrams extends TextFunction {

	@Override
	public String getURI() {
		return TEXTF.ngrams.stringValue();
	}

	@Override
	public Literal evaluate(final ValueFactory valueFactory, final Value... args) throws ValueExprEvaluationException {
		return JsonSupport.jsonLiteral(valueFactory, JsonSupport.stringArray(ngrams(this, args)));
	}

	/**
	 * All length-n code point substrings of the first argument, ordered as they appear in the string.
	 */
	public static List<String> ngrams(final Function function, final Value... args) {
		FunctionArgs.arity(function, args, 2);
		// Splitting into code points means a surrogate pair is never cut in half.
		final int[] codePoints = FunctionArgs.string(function, args[0]).codePoints().toArray();
		// toInt rejects non-integers and values outside the int range before the sign check.
		final int n = FunctionArgs.toInt(function, args[1]);
		if (n <= 0) {
			throw new ValueExprEvaluationException("n for " + function.getURI() + " must be positive");
		}
		// Clamped because a negative capacity would throw when n exceeds the length. In that case
		// no n-gram exists and the list stays empty.
		final List<String> result = new ArrayList<>(Math.max(0, codePoints.length - n + 1));
		for (int i = 0; i + n <= codePoints.length; i++) {
			// Example: "abcd" with n = 2 gives "ab", "bc", "cd".
			result.add(new String(codePoints, i, n));
		}
		return result;
	}
}
