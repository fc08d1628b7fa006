package org.eclipse.rdf4j.query.algebra.evaluation.function.bitwise;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.vocabulary.BITF;

/**
 * {@code bitf:bitNot(?x)} &rarr; {@code xsd:integer}. One's-complement: {@code ~x = -x - 1} on arbitrary-precision
 * integers, rendered as {@link BigInteger#not()}.
 */
public class BitNot extends BitwiseFunction {

	@Override
	public String getURI() {
		return BITF.bitNot.stringValue();
	}

	@Override
	protected int arity() {
		return 1;
	}

	@Override
	protected BigInteger compute(BigInteger[] operands) {
		return operands[0].not();
	}
}
