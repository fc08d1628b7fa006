/*
 * Removes trailing codepoints from a string literal, either whitespace or those found in an
 * optional second string, by handing the label to the shared stripTrailing helper.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The strf:rtrim function, removing trailing whitespace or a character set.
 *
 */
public class RTrim extends StringFunction {
	@Override
	public String getURI() {
		return STRF.rtrim.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1, 2);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		// A null chars makes stripTrailing test Character.isWhitespace instead of set membership,
		// so an empty second argument removes nothing.
		String chars = args.length == 2 ? FunctionArgs.string(this, args[1]) : null;
		String result = stripTrailing(source.getLabel(), chars);
		// When nothing was stripped, the original literal is returned as is instead of building a
		// new one.
		return result.equals(source.getLabel()) ? source : FunctionArgs.sameKind(result, source, valueFactory);
	}
}
