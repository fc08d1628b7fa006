/*
 * BOUND node whose argument is a Var. getArg narrows the inherited field to Var, which holds as
 * long as only a Var is stored there.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * Whether a variable is bound: BOUND().
 */
public class Bound extends UnaryValueOperator {

	private static final long serialVersionUID = 1L;

	public Bound(Var arg) {
		super(arg);
	}

	@Override
	public Var getArg() {
		return (Var) arg;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Bound clone() {
		return (Bound) super.clone();
	}
}
