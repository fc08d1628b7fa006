package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Raises the first number to the power of the second (math:pow).
 */
public class Pow extends BinaryDoubleFunction {

	@Override
	public String getURI() {
		return MATHF.pow.stringValue();
	}

	@Override
	protected double compute(double first, double second) {
		return Math.pow(first, second);
	}
}
