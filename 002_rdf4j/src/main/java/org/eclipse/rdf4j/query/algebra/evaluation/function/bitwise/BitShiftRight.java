package org.eclipse.rdf4j.query.algebra.evaluation.function.bitwise;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.vocabulary.BITF;

/**
 * {@code bitf:bitShiftRight(?x, ?n)} &rarr; {@code xsd:integer}. {@code floor(x / 2^n)} on arbitrary-precision
 * integers for {@code n >= 0}, matching {@link BigInteger#shiftRight(int)} (arithmetic shift, negative values
 * sign-extend). The distance's bit length must not exceed 20.
 */
public class BitShiftRight extends BitwiseFunction {

	@Override
	public String getURI() {
		return BITF.bitShiftRight.stringValue();
	}

	@Override
	protected int arity() {
		return 2;
	}

	@Override
	protected BigInteger compute(BigInteger[] operands) {
		return operands[0].shiftRight(shiftDistance(this, operands[1]));
	}
}
