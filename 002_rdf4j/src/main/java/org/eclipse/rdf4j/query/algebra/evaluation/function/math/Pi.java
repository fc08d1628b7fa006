/*
 * Returns the same Math.PI double literal on every call; the arity helper is told to expect zero
 * arguments.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.MATHF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The constant pi as an {@code xsd:double} (math:pi); takes no arguments.
 */
public class Pi extends MathFunction {

	@Override
	public String getURI() {
		return MATHF.pi.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 0);
		// createLiteral with a Java double yields the xsd:double form that the class comment
		// names.
		return valueFactory.createLiteral(Math.PI);
	}
}
