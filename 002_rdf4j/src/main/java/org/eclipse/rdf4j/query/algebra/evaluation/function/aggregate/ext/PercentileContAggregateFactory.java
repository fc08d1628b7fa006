/*
 * Provides the continuous percentile aggregate: the fraction comes from each solution's second
 * argument, and the result interpolates between neighbouring ranked values.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.aggregate.ext;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.vocabulary.AGGF;

@Experimental
public class PercentileContAggregateFactory extends AbstractNAryAggregateFactory {

	@Override
	public String getIri() {
		return AGGF.percentileCont.stringValue();
	}

	@Override
	public ExtensionCollector getCollector() {
		return new QuantileCollector(true, null);
	}
}
