/*
 * Marks duplicate removal over a single argument; it holds no state of its own, so it only
 * dispatches visits and narrows the inherited clone.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * Drops repeated results of its argument.
 */
public class Distinct extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	public Distinct(TupleExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Distinct clone() {
		return (Distinct) super.clone();
	}
}
