package org.eclipse.rdf4j.query.algebra.evaluation.function.encoding;

import java.util.Base64;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.ENCF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code encf:base64Decode} — decodes standard Base64 input to a UTF-8 string. Accepts the RFC 4648 URL-safe
 * alphabet as well, and tolerates embedded line breaks/spaces.
 */
public class Base64Decode extends EncodingFunction {

	/**
	 * Identifies this function by the encf:base64Decode IRI.
	 */
	@Override
	public String getURI() {
		return ENCF.base64Decode.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		// Exactly one argument; whitespace is removed before decoding, so wrapped Base64 text
		// decodes as one block.
		FunctionArgs.arity(this, args, 1);
		String encoded = stripWhitespace(FunctionArgs.string(this, args[0]));
		byte[] decoded;
		try {
			// Use the URL-safe decoder when the input contains '-' or '_';
			// otherwise use the default decoder.
			decoded = encoded.indexOf('-') >= 0 || encoded.indexOf('_') >= 0
					? Base64.getUrlDecoder().decode(encoded)
					: Base64.getDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			// Input that mixes '+' or '/' with '-' or '_' fits neither alphabet, so it ends up
			// here.
			throw new ValueExprEvaluationException("Invalid Base64 input for " + getURI(), e);
		}
		// The decoded bytes are read as UTF-8 text, so a binary payload cannot come back as-is.
		return valueFactory.createLiteral(utf8(decoded));
	}
}
