package org.eclipse.rdf4j.query.parser.sparql.aggregate;

import java.util.function.Function;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Makes a custom aggregate of one argument, called by its IRI. Implementations are listed in
 * {@code META-INF/services/org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateFunctionFactory} and found
 * through {@link CustomAggregateFunctionRegistry}.
 */
public interface AggregateFunctionFactory {

	/** The IRI under which the aggregate is called. */
	String getIri();

	/** A processor that reads the argument through {@code evaluationStep} (unbound gives {@code null}). */
	AggregateProcessor<?, ?> buildFunction(Function<BindingSet, Value> evaluationStep);

	/** A fresh collector for one group. */
	AggregateCollector getCollector();
}
