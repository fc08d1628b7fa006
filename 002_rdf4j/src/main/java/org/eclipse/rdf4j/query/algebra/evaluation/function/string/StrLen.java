/*
 * Checks for one argument, reads its string through FunctionArgs.string and returns the count that
 * FunctionArgs.codePointLength gives, as an integer literal.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code STRLEN} ({@code fn:string-length}): the number of characters of a string literal, as an
 * {@code xsd:integer}.
 */
public class StrLen implements Function {

	@Override
	public String getURI() {
		return FN.STRING_LENGTH.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// Wrapping the count in BigInteger makes createLiteral type the result xsd:integer, where
		// a plain int argument would give xsd:int.
		return valueFactory
				.createLiteral(BigInteger.valueOf(FunctionArgs.codePointLength(FunctionArgs.string(this, args[0]))));
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
