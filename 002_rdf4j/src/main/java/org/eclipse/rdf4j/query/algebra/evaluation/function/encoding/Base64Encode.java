/*
 * Implements a query function, registered under the base64Encode IRI, that takes one argument,
 * turns it into bytes and returns their Base64 text as a literal.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.encoding;

import java.util.Base64;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.ENCF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code encf:base64Encode} — Base64-encodes a string (its UTF-8 bytes) per RFC 4648.
 */
public class Base64Encode extends EncodingFunction {

	@Override
	public String getURI() {
		return ENCF.base64Encode.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		// Runs first so that args[0] is only read once exactly one argument is present.
		FunctionArgs.arity(this, args, 1);
		// The basic encoder uses the standard alphabet with '=' padding and no line breaks, so
		// Base64Decode reads it back with its default decoder.
		return valueFactory.createLiteral(Base64.getEncoder().encodeToString(bytes(args[0])));
	}
}
