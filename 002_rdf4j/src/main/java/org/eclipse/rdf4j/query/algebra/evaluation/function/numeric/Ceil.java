package org.eclipse.rdf4j.query.algebra.evaluation.function.numeric;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.eclipse.rdf4j.model.vocabulary.FN;

/**
 * SPARQL {@code CEIL} ({@code fn:numeric-ceil}): the smallest integer not below the number, of the argument's numeric
 * type.
 */
public class Ceil extends NumericFunction {

	@Override
	public String getURI() {
		return FN.NUMERIC_CEIL.stringValue();
	}

	@Override
	double apply(double value) {
		return Math.ceil(value);
	}

	@Override
	BigDecimal apply(BigDecimal value) {
		return value.setScale(0, RoundingMode.CEILING);
	}
}
