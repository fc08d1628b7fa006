/*
 * Splits a string literal on a literal delimiter, not a regular expression, and returns the pieces
 * as a JSON array literal. The static split does the cutting, and evaluate wraps its list through
 * sameKind and JsonSupport.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.json.JsonSupport;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The strf:split function, returning the list as a JSON array literal of the same string type as the input.
 * <p>
 * An empty delimiter splits the string into its individual codepoints.
 *
 */
public class Split extends StringFunction {
	@Override
	public String getURI() {
		return STRF.split.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		String delimiter = FunctionArgs.string(this, args[1]);
		return JsonSupport.jsonLiteral(valueFactory,
				JsonSupport.toJsonArray(
						FunctionArgs.sameKind(split(source.getLabel(), delimiter), source, valueFactory)));
	}

	public static java.util.List<String> split(String s, String delimiter) {
		List<String> parts = new ArrayList<>();
		// With an empty delimiter each codepoint becomes its own element, so an empty string gives
		// an empty list.
		if (delimiter.isEmpty()) {
			s.codePoints().forEach(cp -> parts.add(new String(Character.toChars(cp))));
			return parts;
		}
		int start = 0;
		int next;
		// The search resumes after the whole delimiter, so matches never overlap and empty pieces
		// are kept: "a,,b," with "," gives ["a", "", "b", ""], and "aaa" with "aa" gives ["",
		// "a"].
		while ((next = s.indexOf(delimiter, start)) >= 0) {
			parts.add(s.substring(start, next));
			start = next + delimiter.length();
		}
		// The rest after the last delimiter is always added, so a string without the delimiter,
		// even an empty one, yields a one-element list.
		parts.add(s.substring(start));
		return parts;
	}
}
