package org.eclipse.rdf4j.query.algebra.evaluation.function.string;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

/**
 * SPARQL {@code STRENDS} ({@code fn:ends-with}): whether the first string ends with the second, as an {@code
 * xsd:boolean}. The arguments must be compatible: both without a language tag, or the second without one or with the
 * same.
 */
public class StrEnds implements Function {

	@Override
	public String getURI() {
		return FN.ENDS_WITH.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		Literal first = FunctionArgs.stringLiteral(this, args[0]);
		Literal second = FunctionArgs.stringLiteral(this, args[1]);
		if (!QueryEvaluationUtility.compatibleArguments(first, second)) {
			throw new ValueExprEvaluationException(
					"incompatible arguments of " + getURI() + ": " + first + ", " + second);
		}
		return valueFactory.createLiteral(first.getLabel().endsWith(second.getLabel()));
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
