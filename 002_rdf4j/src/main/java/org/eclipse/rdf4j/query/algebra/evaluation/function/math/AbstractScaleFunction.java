package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base class for math functions that bring a number to scale 0 (no fractional digits) with a rounding mode. The
 * result has the numeric type of the argument; integers come back unchanged, and so do infinite and NaN floats and
 * doubles.
 */
public abstract class AbstractScaleFunction extends MathFunction {

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		Literal literal = FunctionArgs.numericLiteral(this, args[0]);
		FunctionArgs.NumericKind kind = FunctionArgs.numericKind(literal);
		if (kind == FunctionArgs.NumericKind.INTEGER
				|| kind != FunctionArgs.NumericKind.DECIMAL && !Double.isFinite(literal.doubleValue())) {
			return literal;
		}
		BigDecimal value = FunctionArgs.toDecimal(this, literal);
		return FunctionArgs.createNumeric(valueFactory, value.setScale(0, roundingMode(value)), kind);
	}

	/** The rounding mode for {@code value}, which may depend on its sign. */
	protected abstract RoundingMode roundingMode(BigDecimal value);
}
