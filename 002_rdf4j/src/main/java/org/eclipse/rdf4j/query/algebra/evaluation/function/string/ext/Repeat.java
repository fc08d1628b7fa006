/*
 * Repeats a string literal a given number of times, with shortcuts for empty and unchanged results
 * and a cap on the length of the output.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The strf:repeat function.
 *
 */
public class Repeat extends StringFunction {
	/**
	 * The maximum result length of a produced string.
	 */
	private static final int MAX_RESULT_LENGTH = 1 << 26;

	@Override
	public String getURI() {
		return STRF.repeat.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		long count = FunctionArgs.toLong(this, args[1]);
		String s = source.getLabel();
		// A zero or negative count and an empty string both give an empty literal; a count of 1
		// returns the source literal itself.
		if (count <= 0 || s.isEmpty()) {
			return FunctionArgs.sameKind("", source, valueFactory);
		}
		if (count == 1) {
			return source;
		}
		// Dividing the cap instead of multiplying keeps this test free of long overflow, and it
		// keeps count small enough for the int cast below. With a 1000-char string the limit is
		// 67108 repeats, so 67109 throws.
		if (count > MAX_RESULT_LENGTH / s.length()) {
			throw new ValueExprEvaluationException("Result of " + getURI() + " is too large");
		}
		return FunctionArgs.sameKind(s.repeat((int) count), source, valueFactory);
	}
}
