package org.eclipse.rdf4j.query.algebra.evaluation.function.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.eclipse.rdf4j.model.vocabulary.MATHF;

/**
 * Removes the fractional part of a number, truncating towards zero (math:trunc). Examples: trunc(2.7) = 2,
 * trunc(-2.7) = -2.
 */
public class Trunc extends AbstractScaleFunction {

	@Override
	public String getURI() {
		return MATHF.trunc.stringValue();
	}

	@Override
	protected RoundingMode roundingMode(BigDecimal bigDecimal) {
		// DOWN rounds toward zero for either sign, so -2.7 becomes -2, not -3 as FLOOR would give.
		return RoundingMode.DOWN;
	}

}
