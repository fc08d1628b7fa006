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
 * SPARQL {@code STRBEFORE} ({@code fn:substring-before}): the part of the first string before the first occurrence of
 * the second, with the first's language tag or datatype; an empty simple literal when the second does not occur. The
 * arguments must be compatible (see {@link QueryEvaluationUtility#compatibleArguments}).
 */
public class StrBefore implements Function {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "substring-before";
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
		return FunctionArgs.sameKind(first.getLabel().substring(0, index), first, valueFactory);
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
