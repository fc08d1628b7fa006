package org.eclipse.rdf4j.query.algebra.evaluation.function.numeric;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.eclipse.rdf4j.model.vocabulary.FN;

/**
 * SPARQL {@code FLOOR} ({@code fn:numeric-floor}): the largest integer not above the number, of the argument's numeric
 * type.
 */
public class Floor extends NumericFunction {

	@Override
	public String getURI() {
		return FN.NUMERIC_FLOOR.stringValue();
	}

	@Override
	double apply(double value) {
		return Math.floor(value);
	}

	@Override
	BigDecimal apply(BigDecimal value) {
		return value.setScale(0, RoundingMode.FLOOR);
	}
}
