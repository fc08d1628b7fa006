/*
 * Checks for exactly one string literal argument, upper-cases its label and hands the text and the
 * source literal to FunctionArgs.sameKind, which builds the result with the source's language tag
 * or datatype.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string;

import java.util.Locale;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code UCASE} ({@code fn:upper-case}): the string in upper case, with the argument's language tag or datatype.
 */
public class UpperCase implements Function {

	@Override
	public String getURI() {
		return FN.UPPER_CASE.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		// Locale.ROOT avoids locale-specific rules such as the Turkish dotted İ. The text may
		// grow, since Java upper-cases ß to SS.
		return FunctionArgs.sameKind(source.getLabel().toUpperCase(Locale.ROOT), source, valueFactory);
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
