package org.eclipse.rdf4j.query;

import java.util.List;

/**
 * The solutions of a tuple query.
 */
public interface TupleQueryResult extends QueryResult<BindingSet> {

	/**
	 * The names of the variables that a solution may bind, in projection order.
	 */
	List<String> getBindingNames() throws QueryEvaluationException;
}
