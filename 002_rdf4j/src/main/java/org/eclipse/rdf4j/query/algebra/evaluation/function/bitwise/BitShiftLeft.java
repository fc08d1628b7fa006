package org.eclipse.rdf4j.query.algebra.evaluation.function.bitwise;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.vocabulary.BITF;

/**
 * {@code bitf:bitShiftLeft(?x, ?n)} &rarr; {@code xsd:integer}. {@code x * 2^n} on arbitrary-precision integers,
 * matching {@link BigInteger#shiftLeft(int)}. The distance's bit length must not exceed 20.
 */
public class BitShiftLeft extends BitwiseFunction {

	@Override
	public String getURI() {
		return BITF.bitShiftLeft.stringValue();
	}

	@Override
	protected int arity() {
		return 2;
	}

	@Override
	protected BigInteger compute(BigInteger[] operands) {
		return operands[0].shiftLeft(shiftDistance(this, operands[1]));
	}
}
