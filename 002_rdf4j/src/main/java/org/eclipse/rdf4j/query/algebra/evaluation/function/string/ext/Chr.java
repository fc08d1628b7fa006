/*
 * Turns one integer argument into a plain string literal holding exactly that code point,
 * rejecting numbers that are not Unicode scalar values.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * strf:chr - returns the string consisting of the single Unicode code point with the given number.
 */
public class Chr extends StringFunction {

	@Override
	public String getURI() {
		return STRF.chr.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// The value is read as a long so that numbers outside int range still hit the range check
		// before the int cast; 0, negatives, values above 0x10FFFF and 0xD800 to 0xDFFF are
		// refused.
		long codePoint = FunctionArgs.toLong(this, args[0]);
		// surrogates are not valid code points
		if (codePoint <= 0 || codePoint > Character.MAX_CODE_POINT
				|| (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE)) {
			throw new ValueExprEvaluationException("Invalid code point for " + getURI() + ": " + codePoint);
		}
		// After the check the int cast cannot truncate; toChars yields two chars for code points
		// above 0xFFFF, e.g. 128512 becomes a surrogate pair.
		return valueFactory.createLiteral(new String(Character.toChars((int) codePoint)));
	}
}
