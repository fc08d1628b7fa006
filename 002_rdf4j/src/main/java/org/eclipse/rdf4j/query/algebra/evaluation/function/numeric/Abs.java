package org.eclipse.rdf4j.query.algebra.evaluation.function.numeric;

import java.math.BigDecimal;

import org.eclipse.rdf4j.model.vocabulary.FN;

/**
 * SPARQL {@code ABS} ({@code fn:numeric-abs}): the absolute value, of the argument's numeric type.
 */
public class Abs extends NumericFunction {

	@Override
	public String getURI() {
		return FN.NUMERIC_ABS.stringValue();
	}

	@Override
	double apply(double value) {
		return Math.abs(value);
	}

	@Override
	BigDecimal apply(BigDecimal value) {
		return value.abs();
	}
}
