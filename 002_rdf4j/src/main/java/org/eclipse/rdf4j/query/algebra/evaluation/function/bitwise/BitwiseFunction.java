package org.eclipse.rdf4j.query.algebra.evaluation.function.bitwise;

import java.math.BigInteger;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base for the bitwise SPARQL function family. Operands are coerced to arbitrary-precision integers and the result is
 * returned as an integer literal.
 */
@Experimental
public abstract class BitwiseFunction implements Function {

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, arity());
		BigInteger[] operands = new BigInteger[args.length];
		for (int i = 0; i < args.length; i++) {
			operands[i] = FunctionArgs.toBigInteger(this, args[i]);
		}
		return valueFactory.createLiteral(compute(operands));
	}

	/** Number of operands. */
	protected abstract int arity();

	protected abstract BigInteger compute(BigInteger[] operands);

	/** {@code int} distance for a shift operand; rejects values whose bit length exceeds 20. */
	static int shiftDistance(Function function, BigInteger distance) {
		if (distance.bitLength() > 20) {
			throw new ValueExprEvaluationException(
					"Shift distance out of range for " + function.getURI());
		}
		return distance.intValue();
	}
}
