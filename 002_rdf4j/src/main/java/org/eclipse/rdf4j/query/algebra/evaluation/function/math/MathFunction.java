package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;

/**
 * Base of the math function family: deterministic functions over numeric literals.
 */
@Experimental
public abstract class MathFunction implements Function {

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
