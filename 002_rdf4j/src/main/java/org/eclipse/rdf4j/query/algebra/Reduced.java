/*
 * A tuple node that passes its argument through, with the freedom to drop duplicate results; its
 * binding names and child handling all come from UnaryTupleOperator.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * May drop repeated results of its argument (REDUCED).
 */
public class Reduced extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	public Reduced(TupleExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Reduced clone() {
		return (Reduced) super.clone();
	}
}
