package org.eclipse.rdf4j.query.algebra.evaluation.function.encoding;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base of the encoding function family: deterministic functions over the UTF-8 bytes of a literal's lexical form,
 * with the byte, hex and whitespace helpers they share.
 */
@Experimental
public abstract class EncodingFunction implements Function {

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}

	/** The UTF-8 bytes of a literal argument's lexical form; other values are a type error. */
	protected byte[] bytes(Value arg) {
		return FunctionArgs.lexical(this, arg).getBytes(StandardCharsets.UTF_8);
	}

	/** Reads bytes as UTF-8 text. */
	protected static String utf8(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Lowercase hex of the bytes, two digits per byte. */
	protected static String toHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/** The bytes of a hex string (either case); an odd length or a non-hex digit is an error. */
	protected byte[] decodeHex(String hex) {
		try {
			return HexFormat.of().parseHex(hex);
		} catch (IllegalArgumentException e) {
			throw new ValueExprEvaluationException("Invalid hex input for " + getURI() + ": " + hex, e);
		}
	}

	/** {@code s} without any whitespace. */
	protected static String stripWhitespace(String s) {
		return s.replaceAll("\\s+", "");
	}
}
