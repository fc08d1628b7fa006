package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Computes e raised to a number (math:exp).
 */
public class Exp extends UnaryDoubleFunction {

	@Override
	public String getURI() {
		return MATHF.exp.stringValue();
	}

	@Override
	protected double compute(double x) {
		return Math.exp(x);
	}
}
