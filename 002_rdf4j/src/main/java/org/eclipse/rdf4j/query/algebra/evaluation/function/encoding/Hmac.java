package org.eclipse.rdf4j.query.algebra.evaluation.function.encoding;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.ENCF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code encf:hmac} — the hex-encoded HMAC of the message bytes under the key bytes, with {@code sha256} (default),
 * {@code sha384}, {@code sha512}, {@code sha1}, {@code sha224} or {@code md5} (case/dash-insensitive).
 */
public class Hmac extends EncodingFunction {

	@Override
	public String getURI() {
		return ENCF.hmac.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		// Message and key, plus an optional algorithm name; with only two arguments it is sha256.
		FunctionArgs.arity(this, args, 2, 3);
		byte[] message = bytes(args[0]);
		byte[] key = bytes(args[1]);
		String algorithm = algorithm(args.length == 3 ? FunctionArgs.lexical(this, args[2]) : "sha256");
		try {
			Mac mac = Mac.getInstance(algorithm);
			// An empty HMAC key is invalid; pad with one zero byte so the key is never empty.
			mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, algorithm));
			// Lowercase hex of the raw MAC, e.g. 64 characters for HmacSHA256.
			return valueFactory.createLiteral(toHex(mac.doFinal(message)));
		} catch (NoSuchAlgorithmException | InvalidKeyException | IllegalArgumentException e) {
			// An unknown JCA algorithm, a rejected key or a bad SecretKeySpec all become
			// evaluation errors.
			throw new ValueExprEvaluationException(
					"Cannot compute HMAC for " + getURI() + ": " + e.getMessage(), e);
		}
	}

	private String algorithm(String requested) {
		// "SHA-256", " Sha256 " and "sha256" all map to HmacSHA256, because case, dashes and outer
		// spaces are dropped.
		return switch (requested.trim().toLowerCase(Locale.ROOT).replace("-", "")) {
			case "md5" -> "HmacMD5";
			case "sha1" -> "HmacSHA1";
			case "sha224" -> "HmacSHA224";
			case "sha256" -> "HmacSHA256";
			case "sha384" -> "HmacSHA384";
			case "sha512" -> "HmacSHA512";
			default -> throw new ValueExprEvaluationException(
					"Unsupported HMAC algorithm for " + getURI() + ": " + requested);
		};
	}
}
