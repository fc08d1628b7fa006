/*
 * Splits text into word tokens and returns them from the function as a JSON array of strings. The
 * static tokenize method does the scanning and is also called directly by TokenizeTupleFunction,
 * which turns the same tokens into rows.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.json.JsonSupport;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

public class Tokenize extends TextFunction {

	@Override
	public String getURI() {
		return TEXTF.tokenize.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		// The function takes exactly one argument, which is read as a string.
		FunctionArgs.arity(this, args, 1);
		return JsonSupport.jsonLiteral(valueFactory,
				JsonSupport.stringArray(tokenize(FunctionArgs.string(this, args[0]))));
	}

	/**
	 * A token is a maximal run of letters, digits, apostrophes or connector punctuation such as
	 * '_'; any other code point ends it. For example "don't stop_now!" gives ["don't",
	 * "stop_now"], and an empty string gives an empty list.
	 */
	public static List<String> tokenize(String s) {
		List<String> tokens = new ArrayList<>();
		int start = -1;
		// The loop runs one step past the end so a token that reaches the end of the text is still
		// emitted. Inside the text it steps by whole code points so surrogate pairs are never
		// split; at the end it steps by 1 to leave the loop.
		for (int i = 0; i <= s.length(); i += i < s.length() ? Character.charCount(s.codePointAt(i)) : 1) {
			// Past the end a space acts as a separator, which flushes any open token.
			int cp = i < s.length() ? s.codePointAt(i) : ' ';
			boolean tokenChar = Character.isLetterOrDigit(cp) || cp == '\''
					|| Character.getType(cp) == Character.CONNECTOR_PUNCTUATION;
			if (tokenChar) {
				if (start < 0) {
					start = i;
				}
			} else if (start >= 0) {
				tokens.add(s.substring(start, i));
				start = -1;
			}
		}
		return tokens;
	}
}
