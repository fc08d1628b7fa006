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
 * SPARQL {@code STRAFTER} ({@code fn:substring-after}): the part of the first string after the first occurrence of the
 * second, with the first's language tag or datatype; an empty simple literal when the second does not occur. The
 * arguments must be compatible (see {@link QueryEvaluationUtility#compatibleArguments}).
 */
public class StrAfter implements Function {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "substring-after";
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
		int index = first.getLabel().indexOf(second.getLabel());
		if (index < 0) {
			return valueFactory.createLiteral("");
		}
		return FunctionArgs.sameKind(first.getLabel().substring(index + second.getLabel().length()), first,
				valueFactory);
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
