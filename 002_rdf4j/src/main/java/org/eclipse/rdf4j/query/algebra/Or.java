/*
 * Value node for the disjunction of a left and a right argument; visitors reach it through meet,
 * clone through the binary superclass.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The boolean disjunction of two arguments.
 */
public class Or extends BinaryValueOperator {

	public Or(ValueExpr leftArg, ValueExpr rightArg) {
		super(leftArg, rightArg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Or clone() {
		return (Or) super.clone();
	}
}
