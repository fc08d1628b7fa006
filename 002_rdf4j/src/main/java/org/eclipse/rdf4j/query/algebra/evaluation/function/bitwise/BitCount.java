package org.eclipse.rdf4j.query.algebra.evaluation.function.bitwise;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.vocabulary.BITF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;

/**
 * {@code bitf:bitCount(?x)} &rarr; {@code xsd:integer}. For {@code x >= 0} the number of 1-bits in the standard
 * binary expansion. For {@code x < 0} the number of 1-bits in its 64-bit two's-complement form, so
 * {@code bitCount(-1) = 64}; negative values that do not fit in a 64-bit word are rejected.
 */
public class BitCount extends BitwiseFunction {

	@Override
	public String getURI() {
		return BITF.bitCount.stringValue();
	}

	@Override
	protected int arity() {
		return 1;
	}

	@Override
	protected BigInteger compute(BigInteger[] operands) {
		BigInteger x = operands[0];
		if (x.signum() < 0) {
			if (x.bitLength() >= Long.SIZE) {
				throw new ValueExprEvaluationException(
						"Negative value out of 64-bit range for " + getURI());
			}
			return BigInteger.valueOf(Long.bitCount(x.longValue()));
		}
		return BigInteger.valueOf(x.bitCount());
	}
}
