/*
 * Holds the shared evaluation for the triple-part functions. It checks for a single argument,
 * accepts only a TripleTerm and delegates to component, which each subclass implements to pick one
 * part; each subclass also supplies getURI.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.triple;

import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base of the functions that return one part of a triple term; any other argument is an error.
 */
abstract class TripleComponentFunction implements Function {

	@Override
	public Value evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		if (args[0] instanceof TripleTerm triple) {
			return component(triple);
		}
		throw FunctionArgs.typeError(this, args[0], "a triple term");
	}

	/**
	 * Called only with a non-null triple term, after the checks in evaluate.
	 */
	abstract Value component(TripleTerm triple);

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
