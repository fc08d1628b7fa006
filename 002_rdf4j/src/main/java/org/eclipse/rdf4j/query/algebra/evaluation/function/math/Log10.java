/*
 * Delegates to Math.log10, which maps zero to negative infinity, negative numbers to NaN, and 1000
 * to exactly 3.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Computes the base-10 logarithm (math:log10).
 */
public class Log10 extends UnaryDoubleFunction {

	@Override
	public String getURI() {
		return MATHF.log10.stringValue();
	}

	@Override
	protected double compute(double x) {
		return Math.log10(x);
	}
}
