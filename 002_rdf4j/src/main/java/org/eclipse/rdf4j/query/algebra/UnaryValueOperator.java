/*
 * Base for value expressions with one argument. The argument is adopted as a child each time it is
 * set, so visiting, child replacement, equality, hashing and cloning all work from that one field,
 * and subclasses need only add their own meaning.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Objects;

/**
 * A value operator with one value argument.
 */
public abstract class UnaryValueOperator extends AbstractQueryModelNode implements ValueExpr {

	private static final long serialVersionUID = 1L;

	protected ValueExpr arg;

	protected UnaryValueOperator() {
	}

	protected UnaryValueOperator(ValueExpr arg) {
		setArg(arg);
	}

	public ValueExpr getArg() {
		return arg;
	}

	public void setArg(ValueExpr arg) {
		this.arg = adopt(arg);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		if (arg != null) {
			arg.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (arg == current) {
			setArg((ValueExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		// Equality needs the same concrete class as well as equal arguments, so two different
		// operators over one argument are not equal.
		return sameClass(other) && Objects.equals(arg, ((UnaryValueOperator) other).arg);
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() ^ Objects.hashCode(arg);
	}

	@Override
	public UnaryValueOperator clone() {
		UnaryValueOperator copy = (UnaryValueOperator) super.clone();
		if (arg != null) {
			// Setting the cloned argument through setArg makes the copy adopt its own child
			// instead of sharing the original's.
			copy.setArg(arg.clone());
		}
		return copy;
	}
}
