package org.eclipse.rdf4j.query.algebra.evaluation.function.bitwise;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.vocabulary.BITF;

/**
 * {@code bitf:bitOr(?a, ?b)} &rarr; {@code xsd:integer}. Bitwise disjunction on arbitrary-precision integers, where
 * negative values behave as infinite two's-complement bit strings (matching {@link BigInteger#or(BigInteger)}).
 */
public class BitOr extends BitwiseFunction {

	@Override
	public String getURI() {
		return BITF.bitOr.stringValue();
	}

	@Override
	protected int arity() {
		return 2;
	}

	@Override
	protected BigInteger compute(BigInteger[] operands) {
		return operands[0].or(operands[1]);
	}
}
