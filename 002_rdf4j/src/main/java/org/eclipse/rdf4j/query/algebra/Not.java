/*
 * Value node negating one boolean argument; visitors reach it through meet, and clone defers to
 * the unary superclass.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The boolean negation of the argument.
 */
public class Not extends UnaryValueOperator {

	public Not(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Not clone() {
		return (Not) super.clone();
	}
}
