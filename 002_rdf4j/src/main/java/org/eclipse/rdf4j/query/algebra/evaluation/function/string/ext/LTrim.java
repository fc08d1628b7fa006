package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * strf:ltrim - removes leading characters from a string: the characters given in the second argument, or white space
 * if no second argument is given.
 */
public class LTrim extends StringFunction {

	@Override
	public String getURI() {
		return STRF.ltrim.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1, 2);
		Literal stringLit = FunctionArgs.stringLiteral(this, args[0]);
		// Null stands for a missing second argument, the white-space case of the class
		// description.
		String chars = args.length == 2 ? FunctionArgs.string(this, args[1]) : null;

		String result = stripLeading(stringLit.getLabel(), chars);
		// When nothing was stripped, the original literal is returned, so its datatype and
		// language stay as given.
		return result.equals(stringLit.getLabel())
				? stringLit
				: FunctionArgs.sameKind(result, stringLit, valueFactory);
	}
}
