/*
 * Provides the median as a continuous quantile at fraction 0.5, so an even count interpolates:
 * values 1, 2, 3, 4 give position 1.5 and result 2.5.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.aggregate.ext;

import java.math.BigDecimal;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.vocabulary.AGGF;

@Experimental
public class MedianAggregateFactory extends AbstractUnaryAggregateFactory {

	private static final BigDecimal HALF = new BigDecimal("0.5");

	@Override
	public String getIri() {
		return AGGF.median.stringValue();
	}

	@Override
	public ExtensionCollector getCollector() {
		return new QuantileCollector(true, HALF);
	}
}
