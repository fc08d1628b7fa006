package org.eclipse.rdf4j.query.algebra.evaluation.function.encoding;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.ENCF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code encf:fromHex} — decodes a hex string to a UTF-8 string. The inverse of {@code encf:toHex} for non-integer
 * input.
 */
public class FromHex extends EncodingFunction {

	@Override
	public String getURI() {
		return ENCF.fromHex.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// Only leading and trailing whitespace is trimmed; inner spaces reach decodeHex unchanged.
		String hex = FunctionArgs.string(this, args[0]).trim();
		// The decoded bytes are read as UTF-8 text.
		return valueFactory.createLiteral(utf8(decodeHex(hex)));
	}
}
