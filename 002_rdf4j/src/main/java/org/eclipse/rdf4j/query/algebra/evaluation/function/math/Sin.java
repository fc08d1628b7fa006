package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Computes the sine of an angle in radians (math:sin).
 */
public class Sin extends UnaryDoubleFunction {

	@Override
	public String getURI() {
		return MATHF.sin.stringValue();
	}

	@Override
	protected double compute(double x) {
		return Math.sin(x);
	}
}
