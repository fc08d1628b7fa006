/*
 * Reverses the characters of a string literal and returns a literal built from the result with
 * sameKind.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The strf:reverse function.
 *
 */
public class Reverse extends StringFunction {
	@Override
	public String getURI() {
		return STRF.reverse.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		String s = source.getLabel();
		// A string of zero or one char reads the same backwards, so the source literal is returned
		// without building a new one.
		if (s.length() < 2) {
			return source;
		}
		// StringBuilder.reverse keeps each surrogate pair in order, so a supplementary character
		// stays intact.
		return FunctionArgs.sameKind(new StringBuilder(s).reverse().toString(), source, valueFactory);
	}
}
