/*
 * Builds the collector for the last-value aggregate: each added value overwrites the one before,
 * so the result is whatever was added most recently, or null when nothing was added.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.aggregate.ext;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.AGGF;

@Experimental
public class LastAggregateFactory extends AbstractUnaryAggregateFactory {

	@Override
	public String getIri() {
		return AGGF.last.stringValue();
	}

	@Override
	public ExtensionCollector getCollector() {
		return new ExtensionCollector() {

			private Value last;

			@Override
			public void add(Value value) {
				last = value;
			}

			@Override
			protected Value computeValue() {
				return last;
			}
		};
	}
}
