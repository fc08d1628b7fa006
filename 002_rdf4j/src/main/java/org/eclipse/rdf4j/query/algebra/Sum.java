/*
 * The SUM aggregate node; its argument and its distinct flag are kept by
 * AbstractAggregateOperator.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The sum of the numeric values (SUM).
 */
public class Sum extends AbstractAggregateOperator {

	private static final long serialVersionUID = 1L;

	public Sum(ValueExpr arg) {
		// A plain SUM(x) is built with distinct set to false.
		this(arg, false);
	}

	public Sum(ValueExpr arg, boolean distinct) {
		super(arg, distinct);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Sum clone() {
		return (Sum) super.clone();
	}
}
