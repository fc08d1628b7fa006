package org.eclipse.rdf4j.query.algebra.evaluation;

import org.eclipse.rdf4j.query.BindingSet;

/**
 * The optimizers that an evaluation strategy runs, in order, on a query tree before it is evaluated.
 */
public interface QueryOptimizerPipeline {

	Iterable<QueryOptimizer> getOptimizers();

	/**
	 * The bindings that {@code optimizer} is given when the query is run with {@code initialBindings}. By default
	 * every optimizer sees the initial bindings.
	 */
	default BindingSet getOptimizerInputBindings(QueryOptimizer optimizer, BindingSet initialBindings) {
		return initialBindings;
	}
}
