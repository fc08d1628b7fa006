/*
 * Percent-encodes a string for a URI. The string is turned into UTF-8 bytes, and each byte is
 * either copied, when it is an unreserved ASCII character, or written as % and two upper-case hex
 * digits, so "a b" becomes a%20b.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string;

import java.nio.charset.StandardCharsets;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code ENCODE_FOR_URI} ({@code fn:encode-for-uri}): the string with every character other than the
 * unreserved ones ({@code A-Z a-z 0-9 - _ . ~}) percent-encoded as UTF-8, as a simple literal.
 */
public class EncodeForUri implements Function {

	/**
	 * Indexed by a 4-bit value from 0 to 15 to give one hex digit.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	@Override
	public String getURI() {
		return FN.NAMESPACE + "encode-for-uri";
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		byte[] bytes = FunctionArgs.string(this, args[0]).getBytes(StandardCharsets.UTF_8);
		StringBuilder result = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			// Masking turns the signed byte into 0 to 255, which keeps both nibble indexes in
			// range. Every byte of a multi-byte character is 0x80 or above, so it is always
			// encoded: é gives %C3%A9.
			char c = (char) (b & 0xFF);
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-' || c == '_'
					|| c == '.' || c == '~') {
				result.append(c);
			} else {
				result.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
			}
		}
		return valueFactory.createLiteral(result.toString());
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
