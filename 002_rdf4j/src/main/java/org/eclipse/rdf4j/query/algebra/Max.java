/*
 * Aggregate node for MAX over one argument; the one-argument constructor passes distinct as false,
 * and visitors reach it through meet.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The greatest value (MAX).
 */
public class Max extends AbstractAggregateOperator {

	private static final long serialVersionUID = 1L;

	public Max(ValueExpr arg) {
		this(arg, false);
	}

	public Max(ValueExpr arg, boolean distinct) {
		super(arg, distinct);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Max clone() {
		return (Max) super.clone();
	}
}
