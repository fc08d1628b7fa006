package org.eclipse.rdf4j.query.parser.sparql.aggregate;

import java.util.function.BiFunction;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Makes a custom aggregate of several arguments, called by its IRI. Implementations are listed in
 * {@code META-INF/services/org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateNAryFunctionFactory} and found
 * through {@link CustomAggregateNAryFunctionRegistry}.
 */
public interface AggregateNAryFunctionFactory {

	/** The IRI under which the aggregate is called. */
	String getIri();

	/**
	 * A processor that reads argument {@code i} through {@code evaluationStep.apply(i, solution)} (unbound gives
	 * {@code null}).
	 */
	AggregateProcessor<?, ?> buildFunction(BiFunction<Integer, BindingSet, Value> evaluationStep);

	/** A fresh collector for one group. */
	AggregateCollector getCollector();

	int getMinNumberOfArguments();

	int getMaxNumberOfArguments();
}
