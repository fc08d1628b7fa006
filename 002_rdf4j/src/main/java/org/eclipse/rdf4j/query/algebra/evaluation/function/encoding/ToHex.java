package org.eclipse.rdf4j.query.algebra.evaluation.function.encoding;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.ENCF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code encf:toHex} — the lowercase hex digest of a byte representation, or for an {@code xsd:integer} the lowercase
 * hex of the signed value (64-bit two's complement for negatives). No {@code 0x} prefix.
 */
public class ToHex extends EncodingFunction {

	@Override
	public String getURI() {
		return ENCF.toHex.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		Value arg = args[0];
		// Integer literals are hexed by numeric value; every other value is hexed by its UTF-8
		// bytes.
		if (FunctionArgs.isIntegerLiteral(arg)) {
			BigInteger value = FunctionArgs.toBigInteger(this, arg);
			if (value.signum() < 0) {
				// Fixed-width two's complement: only meaningful within the 64-bit range [-2^63, 2^63 - 1].
				if (value.bitLength() >= 64) {
					throw new ValueExprEvaluationException(
							"Negative value out of 64-bit range for " + getURI());
				}
				// -1 gives "ffffffffffffffff".
				return valueFactory.createLiteral(Long.toHexString(value.longValue()));
			}
			// Non-negative values have no width limit: 2^64 gives "10000000000000000".
			return valueFactory.createLiteral(value.toString(16));
		}
		return valueFactory.createLiteral(toHex(bytes(arg)));
	}
}
