package org.eclipse.rdf4j.query.algebra;

/**
 * An operation of an update request.
 */
public interface UpdateExpr extends QueryModelNode {

	@Override
	UpdateExpr clone();
}
