package org.eclipse.rdf4j.query.algebra.evaluation.function.numeric;

import java.math.BigDecimal;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base of the unary numeric functions of XPath: the result has the argument's type, with the integer types given as
 * {@code xsd:integer}; a float or double argument is computed as a double.
 */
abstract class NumericFunction implements Function {

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		Literal literal = FunctionArgs.numericLiteral(this, args[0]);
		return switch (FunctionArgs.numericKind(literal)) {
		case DOUBLE -> valueFactory.createLiteral(apply(literal.doubleValue()));
		case FLOAT -> valueFactory.createLiteral((float) apply(literal.floatValue()));
		case DECIMAL -> valueFactory.createLiteral(apply(literal.decimalValue()));
		default -> valueFactory.createLiteral(apply(new BigDecimal(literal.integerValue())).toBigInteger());
		};
	}

	abstract double apply(double value);

	abstract BigDecimal apply(BigDecimal value);

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
