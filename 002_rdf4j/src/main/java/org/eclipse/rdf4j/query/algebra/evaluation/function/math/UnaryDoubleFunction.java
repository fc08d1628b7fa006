package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base class for math functions that take a single numeric argument, compute in double precision and return an
 * {@code xsd:double} result.
 */
public abstract class UnaryDoubleFunction extends MathFunction {

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// The argument is converted to double before computing, so precision beyond double is
		// lost, and the result is always an xsd:double literal.
		return valueFactory.createLiteral(compute(FunctionArgs.toDouble(this, args[0])));
	}

	/**
	 * Receives the converted argument; NaN and infinities arrive as ordinary double values.
	 */
	protected abstract double compute(double arg);
}
