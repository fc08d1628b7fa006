package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Computes the arc cosine in radians (math:acos).
 */
public class Acos extends UnaryDoubleFunction {

	@Override
	public String getURI() {
		return MATHF.acos.stringValue();
	}

	@Override
	protected double compute(double x) {
		return Math.acos(x);
	}
}
