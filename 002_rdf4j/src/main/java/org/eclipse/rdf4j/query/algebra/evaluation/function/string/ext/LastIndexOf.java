/*
 * Finds the last occurrence of the second string in the first and reports its 1-based code point
 * position as an xsd:integer, or 0 when absent.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

/**
 * strf:lastIndexOf - returns the index (in code points) of the last occurrence of the second string in the first, or 0
 * if it does not occur.
 */
public class LastIndexOf extends StringFunction {

	@Override
	public String getURI() {
		return STRF.lastIndexOf.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		Literal lit1 = FunctionArgs.stringLiteral(this, args[0]);
		Literal lit2 = FunctionArgs.stringLiteral(this, args[1]);
		// Pairs rejected by compatibleArguments raise an error instead of returning 0.
		if (!QueryEvaluationUtility.compatibleArguments(lit1, lit2)) {
			throw new ValueExprEvaluationException("incompatible operands for " + getURI());
		}
		String text = lit1.getLabel();
		// lastIndexOf gives a UTF-16 index that codePointCount converts so surrogate pairs count
		// once, e.g. "abcabc" with "bc" gives char index 4 and result 5; an empty needle matches
		// at the end, so "abc" gives 4.
		int charIndex = text.lastIndexOf(lit2.getLabel());
		return valueFactory.createLiteral(
				BigInteger.valueOf(charIndex < 0 ? 0 : text.codePointCount(0, charIndex) + 1L));
	}

}
