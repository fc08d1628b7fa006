package org.eclipse.rdf4j.query.algebra;

/**
 * Whether the argument is a triple term: isTRIPLE().
 */
public class IsTriple extends UnaryValueOperator {

	public IsTriple(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public IsTriple clone() {
		return (IsTriple) super.clone();
	}
}
