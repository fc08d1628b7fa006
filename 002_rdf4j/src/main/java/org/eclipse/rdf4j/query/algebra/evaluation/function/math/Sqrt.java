/*
 * Delegates to Math.sqrt, which maps negative numbers to NaN and keeps the sign of zero, so -0.0
 * gives -0.0.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Computes the square root (math:sqrt).
 */
public class Sqrt extends UnaryDoubleFunction {

	@Override
	public String getURI() {
		return MATHF.sqrt.stringValue();
	}

	@Override
	protected double compute(double x) {
		return Math.sqrt(x);
	}
}
