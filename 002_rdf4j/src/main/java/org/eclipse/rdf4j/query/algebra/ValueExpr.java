package org.eclipse.rdf4j.query.algebra;

/**
 * An expression that evaluates to a single value.
 */
public interface ValueExpr extends QueryModelNode {

	@Override
	ValueExpr clone();
}
