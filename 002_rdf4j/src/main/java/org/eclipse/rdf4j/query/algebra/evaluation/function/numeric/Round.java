package org.eclipse.rdf4j.query.algebra.evaluation.function.numeric;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.eclipse.rdf4j.model.vocabulary.FN;

/**
 * SPARQL {@code ROUND} ({@code fn:numeric-round}): the nearest integer, half-way values rounded towards positive
 * infinity, of the argument's numeric type.
 */
public class Round extends NumericFunction {

	private static final BigDecimal HALF = new BigDecimal("0.5");

	@Override
	public String getURI() {
		return FN.NUMERIC_ROUND.stringValue();
	}

	@Override
	double apply(double value) {
		return Double.isFinite(value) ? Math.floor(value + 0.5) : value;
	}

	@Override
	BigDecimal apply(BigDecimal value) {
		return value.add(HALF).setScale(0, RoundingMode.FLOOR);
	}
}
