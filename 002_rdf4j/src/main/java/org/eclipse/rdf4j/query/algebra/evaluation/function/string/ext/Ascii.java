/*
 * Returns the first code point of the string argument as an xsd:integer literal built from a
 * BigInteger.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * strf:ascii - returns the Unicode code point of the first character of a string (0 for the empty string).
 */
public class Ascii extends StringFunction {

	@Override
	public String getURI() {
		return STRF.ascii.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		String text = FunctionArgs.string(this, args[0]);
		// codePointAt reads a whole surrogate pair, so a string starting with U+1F600 gives
		// 128512, not its high surrogate 55357; the empty string maps to 0.
		long codePoint = text.isEmpty() ? 0 : text.codePointAt(0);
		return valueFactory.createLiteral(BigInteger.valueOf(codePoint));
	}
}
