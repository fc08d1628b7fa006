/*
 * Finds where one string literal first occurs inside another and returns that place as an integer
 * literal, counted in codepoints from 1, with 0 when there is no match.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

/**
 * The strf:position function, returning the 1-based codepoint index of the first occurrence of the needle, or 0 if
 * not found.
 *
 */
public class Position extends StringFunction {
	@Override
	public String getURI() {
		return STRF.position.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		Literal needle = FunctionArgs.stringLiteral(this, args[0]);
		Literal haystack = FunctionArgs.stringLiteral(this, args[1]);
		// The second argument is the haystack, so the pair goes to compatibleArguments in
		// haystack, needle order; a pair it rejects is an error, not a 0 result.
		if (!QueryEvaluationUtility.compatibleArguments(haystack, needle)) {
			throw new ValueExprEvaluationException("incompatible operands for " + getURI());
		}
		String s = haystack.getLabel();
		int index = s.indexOf(needle.getLabel());
		// indexOf gives a UTF-16 offset, so codePointCount turns it into a codepoint position: for
		// "a", one two-char supplementary character, then "b", needle "b" sits at index 3,
		// codePointCount(0, 3) is 2, and the result is 3. An empty needle gives 1.
		return valueFactory.createLiteral(BigInteger.valueOf(index < 0 ? 0 : s.codePointCount(0, index) + 1L));
	}
}
