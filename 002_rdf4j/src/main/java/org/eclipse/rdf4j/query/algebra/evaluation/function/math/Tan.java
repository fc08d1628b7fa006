package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Computes the tangent of an angle in radians (math:tan).
 */
public class Tan extends UnaryDoubleFunction {

	@Override
	public String getURI() {
		return MATHF.tan.stringValue();
	}

	@Override
	protected double compute(double x) {
		// Returns NaN for NaN or infinite input, as Math.tan does.
		return Math.tan(x);
	}
}
