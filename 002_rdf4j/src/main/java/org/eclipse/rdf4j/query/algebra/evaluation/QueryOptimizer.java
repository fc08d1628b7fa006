package org.eclipse.rdf4j.query.algebra.evaluation;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Rewrites a query tree in place into an equivalent one that is cheaper to evaluate.
 */
public interface QueryOptimizer {

	void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings);
}
