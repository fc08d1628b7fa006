package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * strf:left - returns the leftmost length characters of a string. A negative length returns all but the last
 * -length characters; a length beyond the end of the string returns the whole string.
 */
public class Left extends StringFunction {

	@Override
	public String getURI() {
		return STRF.left.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		Literal stringLit = FunctionArgs.stringLiteral(this, args[0]);
		int length = FunctionArgs.toInt(this, args[1]);

		String text = stringLit.getLabel();
		int textLength = FunctionArgs.codePointLength(text);
		// For a string of five code points: 3 takes 3, -2 takes 3, -9 takes 0, and 9 takes 5.
		int take = length >= 0 ? Math.min(length, textLength) : Math.max(0, textLength + length);
		// Taking the whole string returns the input literal itself.
		if (take == textLength) {
			return stringLit;
		}
		return FunctionArgs.sameKind(
				FunctionArgs.substringByCodePoints(text, 0, take), stringLit, valueFactory);
	}
}
