/*
 * Aggregate node for MIN over one argument; the one-argument constructor passes distinct as false,
 * and visitors reach it through meet.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The least value (MIN).
 */
public class Min extends AbstractAggregateOperator {

	private static final long serialVersionUID = 1L;

	public Min(ValueExpr arg) {
		this(arg, false);
	}

	public Min(ValueExpr arg, boolean distinct) {
		super(arg, distinct);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Min clone() {
		return (Min) super.clone();
	}
}
