package org.eclipse.rdf4j.query.algebra.evaluation.function.geosparql.ext;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Convenience base class for the GeoSPARQL <em>extension functions</em>: deterministic functions over
 * {@code geo:wktLiteral} values.
 */
@Experimental
public abstract class GeoExtensionFunction implements Function {

	/**
	 * No subclass keeps state between calls, so a result depends only on the arguments.
	 */
	public Determinism getDeterminism() {
		// Pure functions of their (constant) arguments.
		return Determinism.DETERMINISTIC;
	}

	/** Require exactly {@code expected} arguments, else a {@code ValueExprEvaluationException}. */
	protected void arity(Value[] args, int expected) {
		FunctionArgs.arity(this, args, expected);
	}

	/** Require a number of arguments in {@code [min, max]}, else a {@code ValueExprEvaluationException}. */
	protected void arity(Value[] args, int min, int max) {
		// Both bounds are inclusive. Area and Length pass (1, 2) and MakePoint (2, 3), with the
		// optional argument last.
		FunctionArgs.arity(this, args, min, max);
	}
}
