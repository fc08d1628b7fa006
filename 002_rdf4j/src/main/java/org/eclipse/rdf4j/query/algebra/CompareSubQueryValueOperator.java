/*
 * Adds a value argument to a sub-query operator. The argument is visited before the sub-query and
 * replaced by identity before deferring to the parent. It is also included in equality, hashing
 * and cloning on top of what the parent covers.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * A comparison of a value with the results of a sub-select.
 */
public abstract class CompareSubQueryValueOperator extends SubQueryValueOperator {

	private static final long serialVersionUID = 1L;

	protected ValueExpr arg;

	protected CompareSubQueryValueOperator(ValueExpr arg, TupleExpr subQuery) {
		super(subQuery);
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
		// The argument comes first, then the sub-query through super, so visitors meet the
		// compared value before the sub-select.
		arg.visit(visitor);
		super.visitChildren(visitor);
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
		return super.equals(other) && arg.equals(((CompareSubQueryValueOperator) other).arg);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ arg.hashCode();
	}

	@Override
	public CompareSubQueryValueOperator clone() {
		CompareSubQueryValueOperator copy = (CompareSubQueryValueOperator) super.clone();
		// Gives the copy its own clone of the argument rather than the original's.
		copy.setArg(arg.clone());
		return copy;
	}
}
