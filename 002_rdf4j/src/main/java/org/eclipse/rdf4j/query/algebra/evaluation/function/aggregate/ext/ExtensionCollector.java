package org.eclipse.rdf4j.query.algebra.evaluation.function.aggregate.ext;

import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateCollector;

/**
 * Collector of the extension aggregates: takes the admitted values of a group one by one (or one argument tuple at
 * a time for aggregates of several arguments) and computes the result at the end.
 */
@Experimental
public abstract class ExtensionCollector implements AggregateCollector {

	/** Adds the value of one solution. */
	public abstract void add(Value value);

	/** Adds the argument values of one solution; collectors of one argument take its first value. */
	public void addTuple(List<Value> tuple) {
		add(tuple.get(0));
	}

	/** The result over the values added so far, or {@code null} for none. */
	protected abstract Value computeValue();

	@Override
	public Value getFinalValue() {
		return computeValue();
	}
}
