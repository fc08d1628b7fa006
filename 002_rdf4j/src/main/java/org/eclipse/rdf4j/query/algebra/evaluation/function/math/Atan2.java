package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Computes the angle in radians of the point (second, first), as atan2(y, x) (math:atan2).
 */
public class Atan2 extends BinaryDoubleFunction {

	@Override
	public String getURI() {
		return MATHF.atan2.stringValue();
	}

	@Override
	protected double compute(double first, double second) {
		return Math.atan2(first, second);
	}
}
