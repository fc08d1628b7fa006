/*
 * Conjunction node whose two arguments are held, visited and replaced by BinaryValueOperator; it
 * adds only visitor dispatch and a typed clone.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The boolean conjunction of two arguments.
 */
public class And extends BinaryValueOperator {

	public And(ValueExpr leftArg, ValueExpr rightArg) {
		super(leftArg, rightArg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public And clone() {
		return (And) super.clone();
	}
}
