/*
 * Counts the top-level entries of a parsed JSON argument. A list gives its element count and a map
 * its member count, both returned as an integer literal built from a BigInteger. Any other parsed
 * value raises an evaluation error.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.array;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.ARRAYF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.json.JsonSupport;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code arrayf:arrayLength(?json)} &rarr; {@code xsd:integer}. Number of elements of a JSON array, or of members of a
 * JSON object.
 */
public class ArrayLength extends ArrayFunction {
	@Override
	public String getURI() {
		return ARRAYF.arrayLength.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		Object json = JsonSupport.parseArgument(this, args[0]);
		// Only the top level is counted, and a nested array or object counts as one entry, so
		// [1,[2,3]] gives 2.
		if (json instanceof List<?> list) {
			return valueFactory.createLiteral(BigInteger.valueOf(list.size()));
		} else if (json instanceof Map<?, ?> map) {
			return valueFactory.createLiteral(BigInteger.valueOf(map.size()));
		}
		// The message includes the raw argument so the caller can see what was passed.
		throw new ValueExprEvaluationException(getURI() + " requires a JSON array or object, got " + args[0]);
	}
}
