package org.eclipse.rdf4j.query.algebra.evaluation.function.bitwise;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.vocabulary.BITF;

/**
 * {@code bitf:bitAnd(?a, ?b)} &rarr; {@code xsd:integer}. Bitwise conjunction on arbitrary-precision integers, where
 * negative values behave as infinite two's-complement bit strings (matching {@link BigInteger#and(BigInteger)}).
 */
public class BitAnd extends BitwiseFunction {

	@Override
	public String getURI() {
		return BITF.bitAnd.stringValue();
	}

	@Override
	protected int arity() {
		return 2;
	}

	@Override
	protected BigInteger compute(BigInteger[] operands) {
		return operands[0].and(operands[1]);
	}
}
