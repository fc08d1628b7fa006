package org.eclipse.rdf4j.query.algebra;

/**
 * The language tag of the argument: LANG().
 */
public class Lang extends UnaryValueOperator {

	public Lang(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Lang clone() {
		return (Lang) super.clone();
	}
}
