package org.eclipse.rdf4j.query.parser.sparql.aggregate;

import java.util.function.Predicate;

import org.eclipse.rdf4j.query.BindingSet;

/**
 * Feeds the solutions of a group into a collector: evaluates the aggregate's arguments on each solution and hands
 * the result on, once per distinct value when the predicate says so.
 *
 * @param <T> the collector type
 * @param <D> the type of the value the distinct predicate tests
 */
public abstract class AggregateProcessor<T extends AggregateCollector, D> {

	/**
	 * Adds one solution. {@code distinctValue} admits a value only the first time under DISTINCT and always
	 * otherwise; {@code collector} is one made by the same factory.
	 */
	@SuppressWarnings("unchecked")
	public void processAggregate(BindingSet bindingSet, Predicate<?> distinctValue, AggregateCollector collector) {
		D value = evaluate(bindingSet);
		if (value != null && ((Predicate<D>) distinctValue).test(value)) {
			collect(value, (T) collector);
		}
	}

	/** The arguments' value on one solution, or {@code null} when one of them is unbound. */
	protected abstract D evaluate(BindingSet bindingSet);

	/** Adds an admitted value to the collector. */
	protected abstract void collect(D value, T collector);
}
