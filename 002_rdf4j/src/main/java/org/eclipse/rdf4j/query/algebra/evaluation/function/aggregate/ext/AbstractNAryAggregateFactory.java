package org.eclipse.rdf4j.query.algebra.evaluation.function.aggregate.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateNAryFunctionFactory;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateProcessor;

/**
 * Base of the extension aggregates over a value and a parameter, such as {@code agg:percentileCont(?x, 0.9)}: the
 * two argument values of each solution go to {@link ExtensionCollector#addTuple(List)} as one tuple; a solution
 * with an unbound argument is skipped.
 */
@Experimental
public abstract class AbstractNAryAggregateFactory implements AggregateNAryFunctionFactory {

	private static final int ARGUMENTS = 2;

	@Override
	public AggregateProcessor<ExtensionCollector, List<Value>> buildFunction(
			BiFunction<Integer, BindingSet, Value> evaluationStep) {
		return new AggregateProcessor<>() {
			@Override
			protected List<Value> evaluate(BindingSet bindingSet) {
				List<Value> tuple = new ArrayList<>(ARGUMENTS);
				for (int i = 0; i < ARGUMENTS; i++) {
					Value value = evaluationStep.apply(i, bindingSet);
					if (value == null) {
						return null;
					}
					tuple.add(value);
				}
				return tuple;
			}

			@Override
			protected void collect(List<Value> tuple, ExtensionCollector collector) {
				collector.addTuple(tuple);
			}
		};
	}

	@Override
	public abstract ExtensionCollector getCollector();

	@Override
	public int getMinNumberOfArguments() {
		return ARGUMENTS;
	}

	@Override
	public int getMaxNumberOfArguments() {
		return ARGUMENTS;
	}
}
