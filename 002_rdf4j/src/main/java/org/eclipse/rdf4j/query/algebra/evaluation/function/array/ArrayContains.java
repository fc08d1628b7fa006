/*
 * Tests whether a JSON array contains a value. The first argument is parsed as JSON and must be a
 * list. The second argument is converted to its JSON form, and each element is compared with it
 * through JsonSupport.jsonEquals until a match is found.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.array;

import java.util.List;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.BooleanLiteral;
import org.eclipse.rdf4j.model.vocabulary.ARRAYF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.json.JsonSupport;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code arrayf:arrayContains(?json, ?value)} &rarr; {@code xsd:boolean}. True if the JSON array contains an element
 * equal to the value.
 */
public class ArrayContains extends ArrayFunction {
	@Override
	public String getURI() {
		return ARRAYF.arrayContains.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		Object json = JsonSupport.parseArgument(this, args[0]);
		if (!(json instanceof List)) {
			throw new ValueExprEvaluationException(getURI() + " requires a JSON array, got " + args[0]);
		}
		// The needle is converted once, before the loop, so every element is compared against the
		// same JSON form.
		Object needle = JsonSupport.toJson(args[1]);
		for (Object element : (List<?>) json) {
			if (JsonSupport.jsonEquals(element, needle)) {
				return BooleanLiteral.TRUE;
			}
		}
		// An empty array also ends up here, so [] never contains anything.
		return BooleanLiteral.FALSE;
	}
}
