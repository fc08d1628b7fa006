package org.eclipse.rdf4j.query.algebra;

/**
 * The string form of the argument: STR().
 */
public class Str extends UnaryValueOperator {

	public Str(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Str clone() {
		return (Str) super.clone();
	}
}
