package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base class for math functions that take two numeric arguments, compute in double precision and return an
 * {@code xsd:double} result.
 */
public abstract class BinaryDoubleFunction extends MathFunction {

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		return valueFactory.createLiteral(
				compute(FunctionArgs.toDouble(this, args[0]), FunctionArgs.toDouble(this, args[1])));
	}

	protected abstract double compute(double first, double second);
}
