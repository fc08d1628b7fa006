package org.eclipse.rdf4j.query.algebra;

/**
 * Whether the argument is a numeric literal: isNUMERIC().
 */
public class IsNumeric extends UnaryValueOperator {

	public IsNumeric(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public IsNumeric clone() {
		return (IsNumeric) super.clone();
	}
}
