/*
 * Builds the collector for the mode aggregate: it counts how often each distinct value occurs,
 * then returns the value with the highest count, or null when nothing was added.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.aggregate.ext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.AGGF;

@Experimental
public class ModeAggregateFactory extends AbstractUnaryAggregateFactory {

	@Override
	public String getIri() {
		return AGGF.mode.stringValue();
	}

	@Override
	public ExtensionCollector getCollector() {
		return new ExtensionCollector() {

			// A one-element long array is a mutable counter that add increments in place; the
			// linked map keeps first-seen order.
			private final Map<Value, long[]> counts = new LinkedHashMap<>();

			@Override
			public void add(Value value) {
				counts.computeIfAbsent(value, v -> new long[1])[0]++;
			}

			@Override
			protected Value computeValue() {
				Value best = null;
				long bestCount = 0;
				for (Map.Entry<Value, long[]> entry : counts.entrySet()) {
					// Strictly greater means a tie keeps the value seen first: for a, b, b, a the
					// result is a.
					if (entry.getValue()[0] > bestCount) {
						best = entry.getKey();
						bestCount = entry.getValue()[0];
					}
				}
				return best;
			}
		};
	}
}
