/*
 * Tests one argument for being a literal; it adds no state, so it only dispatches visits and
 * narrows the inherited clone.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * Whether the argument is a literal: isLITERAL().
 */
public class IsLiteral extends UnaryValueOperator {

	public IsLiteral(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public IsLiteral clone() {
		return (IsLiteral) super.clone();
	}
}
