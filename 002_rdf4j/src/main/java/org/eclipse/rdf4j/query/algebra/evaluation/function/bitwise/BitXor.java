package org.eclipse.rdf4j.query.algebra.evaluation.function.bitwise;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.vocabulary.BITF;

/**
 * {@code bitf:bitXor(?a, ?b)} &rarr; {@code xsd:integer}. Bitwise exclusive-or on arbitrary-precision integers, where
 * negative values behave as infinite two's-complement bit strings (matching {@link BigInteger#xor(BigInteger)}).
 */
public class BitXor extends BitwiseFunction {

	@Override
	public String getURI() {
		return BITF.bitXor.stringValue();
	}

	@Override
	protected int arity() {
		return 2;
	}

	@Override
	protected BigInteger compute(BigInteger[] operands) {
		return operands[0].xor(operands[1]);
	}
}
