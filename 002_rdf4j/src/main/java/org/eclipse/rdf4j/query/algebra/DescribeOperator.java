package org.eclipse.rdf4j.query.algebra;

/**
 * Turns the resources of its argument into the statements that describe them (DESCRIBE).
 */
public class DescribeOperator extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	public DescribeOperator(TupleExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public DescribeOperator clone() {
		return (DescribeOperator) super.clone();
	}
}
