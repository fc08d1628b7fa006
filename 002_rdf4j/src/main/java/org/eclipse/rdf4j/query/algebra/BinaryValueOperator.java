/*
 * Base for value operators with two value arguments, such as And or Compare. Setters adopt each
 * argument, visitChildren walks left then right, and replaceChildNode swaps a child by identity.
 * Equality, hashing and clone cover both arguments, and subclasses add their own fields on top.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * A value operator with a left and a right value argument.
 */
public abstract class BinaryValueOperator extends AbstractQueryModelNode implements ValueExpr {

	private static final long serialVersionUID = 1L;

	protected ValueExpr leftArg;

	protected ValueExpr rightArg;

	protected BinaryValueOperator() {
	}

	protected BinaryValueOperator(ValueExpr leftArg, ValueExpr rightArg) {
		setLeftArg(leftArg);
		setRightArg(rightArg);
	}

	public ValueExpr getLeftArg() {
		return leftArg;
	}

	public void setLeftArg(ValueExpr leftArg) {
		this.leftArg = adopt(leftArg);
	}

	public ValueExpr getRightArg() {
		return rightArg;
	}

	public void setRightArg(ValueExpr rightArg) {
		this.rightArg = adopt(rightArg);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		leftArg.visit(visitor);
		rightArg.visit(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		// Identity comparison: only the exact child instance is replaced, and any other node goes
		// to the superclass.
		if (leftArg == current) {
			setLeftArg((ValueExpr) replacement);
		} else if (rightArg == current) {
			setRightArg((ValueExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		return sameClass(other) && leftArg.equals(((BinaryValueOperator) other).leftArg)
				&& rightArg.equals(((BinaryValueOperator) other).rightArg);
	}

	@Override
	public int hashCode() {
		// As with the tuple variant, 31 times the right hash keeps a op b apart from b op a:
		// hashes 1 and 2 give 63 one way and 29 the other.
		return getClass().hashCode() ^ leftArg.hashCode() ^ (31 * rightArg.hashCode());
	}

	@Override
	public BinaryValueOperator clone() {
		BinaryValueOperator copy = (BinaryValueOperator) super.clone();
		copy.setLeftArg(leftArg.clone());
		copy.setRightArg(rightArg.clone());
		return copy;
	}
}
