/*
 * Provides the discrete percentile aggregate: the fraction comes from each solution's second
 * argument, and the result is always one of the input literals.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.aggregate.ext;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.vocabulary.AGGF;

@Experimental
public class PercentileDiscAggregateFactory extends AbstractNAryAggregateFactory {

	@Override
	public String getIri() {
		return AGGF.percentileDisc.stringValue();
	}

	@Override
	public ExtensionCollector getCollector() {
		return new QuantileCollector(false, null);
	}
}
