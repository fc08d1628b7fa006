package org.eclipse.rdf4j.query.algebra;

import java.util.Set;

/**
 * An expression that evaluates to a sequence of binding sets.
 */
public interface TupleExpr extends QueryModelNode {

	/**
	 * The names that the results of this expression may bind.
	 */
	Set<String> getBindingNames();

	/**
	 * The names that every result of this expression binds.
	 */
	Set<String> getAssuredBindingNames();

	@Override
	TupleExpr clone();
}
