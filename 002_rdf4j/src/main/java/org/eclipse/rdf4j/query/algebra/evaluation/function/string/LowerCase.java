/*
 * Checks for exactly one string literal argument, lower-cases its label and hands the text and the
 * source literal to FunctionArgs.sameKind, which builds the result with the source's language tag
 * or datatype.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string;

import java.util.Locale;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code LCASE} ({@code fn:lower-case}): the string in lower case, with the argument's language tag or datatype.
 */
public class LowerCase implements Function {

	@Override
	public String getURI() {
		return FN.LOWER_CASE.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		return FunctionArgs.sameKind(source.getLabel().toLowerCase(Locale.ROOT), source, valueFactory);
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
