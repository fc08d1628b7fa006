package org.eclipse.rdf4j.query.parser.sparql.aggregate;

import org.eclipse.rdf4j.model.Value;

/**
 * The running state of one custom aggregate over one group.
 */
public interface AggregateCollector {

	/** The aggregate's value over what was collected, or {@code null} when it has none. */
	Value getFinalValue();
}
