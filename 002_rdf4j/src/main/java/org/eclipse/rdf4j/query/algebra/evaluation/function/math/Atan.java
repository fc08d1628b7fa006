package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Computes the arc tangent in radians (math:atan).
 */
public class Atan extends UnaryDoubleFunction {

	@Override
	public String getURI() {
		return MATHF.atan.stringValue();
	}

	@Override
	protected double compute(double x) {
		return Math.atan(x);
	}
}
