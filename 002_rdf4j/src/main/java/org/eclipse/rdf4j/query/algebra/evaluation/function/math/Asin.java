package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Computes the arc sine in radians (math:asin).
 */
public class Asin extends UnaryDoubleFunction {

	@Override
	public String getURI() {
		return MATHF.asin.stringValue();
	}

	@Override
	protected double compute(double x) {
		return Math.asin(x);
	}
}
