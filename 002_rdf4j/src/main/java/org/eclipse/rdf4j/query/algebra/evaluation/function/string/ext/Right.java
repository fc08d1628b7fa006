package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The strf:right function, keeping the last {@code n} codepoints (negative: drop the first {@code -n}).
 *
 */
public class Right extends StringFunction {
	@Override
	public String getURI() {
		return STRF.right.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		int n = FunctionArgs.toInt(this, args[1]);
		String s = source.getLabel();
		int length = FunctionArgs.codePointLength(s);
		// if n < 0, this is equivalent to "all but the first -n codepoints"
		int begin = n >= 0 ? Math.max(0, length - n) : (int) Math.min(length, -(long) n);
		if (begin == 0) {
			return source;
		}
		return FunctionArgs.sameKind(FunctionArgs.substringByCodePoints(s, begin, length), source, valueFactory);
	}
}
