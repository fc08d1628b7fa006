/*
 * Average aggregate node. The one-argument constructor means not distinct, and argument handling
 * comes from AbstractAggregateOperator.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The average of the numeric values (AVG).
 */
public class Avg extends AbstractAggregateOperator {

	private static final long serialVersionUID = 1L;

	public Avg(ValueExpr arg) {
		this(arg, false);
	}

	public Avg(ValueExpr arg, boolean distinct) {
		super(arg, distinct);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Avg clone() {
		return (Avg) super.clone();
	}
}
