package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Computes the cosine of an angle in radians (math:cos).
 */
public class Cos extends UnaryDoubleFunction {

	@Override
	public String getURI() {
		return MATHF.cos.stringValue();
	}

	@Override
	protected double compute(double x) {
		return Math.cos(x);
	}
}
