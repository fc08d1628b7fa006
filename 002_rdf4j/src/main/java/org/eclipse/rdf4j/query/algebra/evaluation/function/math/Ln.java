/*
 * Delegates to Math.log, which maps zero to negative infinity and negative numbers to NaN.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Computes the natural logarithm (math:ln).
 */
public class Ln extends UnaryDoubleFunction {

	@Override
	public String getURI() {
		return MATHF.ln.stringValue();
	}

	@Override
	protected double compute(double x) {
		return Math.log(x);
	}
}
