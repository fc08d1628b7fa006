package org.eclipse.rdf4j.query.algebra.evaluation.function.aggregate.ext;

import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateFunctionFactory;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateProcessor;

/**
 * Base of the extension aggregates of one argument: each bound argument value of a group goes to
 * {@link ExtensionCollector#add(Value)}; unbound ones are skipped.
 */
@Experimental
public abstract class AbstractUnaryAggregateFactory implements AggregateFunctionFactory {

	@Override
	public AggregateProcessor<ExtensionCollector, Value> buildFunction(Function<BindingSet, Value> evaluationStep) {
		return new AggregateProcessor<>() {
			@Override
			protected Value evaluate(BindingSet bindingSet) {
				return evaluationStep.apply(bindingSet);
			}

			@Override
			protected void collect(Value value, ExtensionCollector collector) {
				collector.add(value);
			}
		};
	}

	@Override
	public abstract ExtensionCollector getCollector();
}
