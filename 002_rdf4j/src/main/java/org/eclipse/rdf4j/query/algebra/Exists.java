/*
 * Holds an EXISTS test over a sub-query passed to the inherited constructor; it adds no fields, so
 * cloning only narrows the copy's type.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * Whether the sub-query has a result: EXISTS.
 */
public class Exists extends SubQueryValueOperator {

	private static final long serialVersionUID = 1L;

	public Exists(TupleExpr subQuery) {
		super(subQuery);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Exists clone() {
		return (Exists) super.clone();
	}
}
