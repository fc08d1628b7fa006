/*
 * Base for tuple operators with one tuple argument. Binding names come from that argument, and
 * visiting, replacement, equality, hashing and cloning all handle it as the single child.
 * Subclasses with extra children override these methods and call up to this class for the
 * argument.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Set;

/**
 * A tuple operator with one tuple argument.
 */
public abstract class UnaryTupleOperator extends AbstractQueryModelNode implements TupleExpr {

	private static final long serialVersionUID = 1L;

	protected TupleExpr arg;

	/**
	 * Leaves arg null; setArg must be called before any method that reads the argument.
	 */
	protected UnaryTupleOperator() {
	}

	protected UnaryTupleOperator(TupleExpr arg) {
		setArg(arg);
	}

	public TupleExpr getArg() {
		return arg;
	}

	public void setArg(TupleExpr arg) {
		this.arg = adopt(arg);
	}

	@Override
	public Set<String> getBindingNames() {
		// The names come from the argument, so a wrapper such as Reduced binds what its argument
		// binds.
		return arg.getBindingNames();
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		return arg.getAssuredBindingNames();
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		arg.visit(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (arg == current) {
			setArg((TupleExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		// Two operators of the same class are equal when their arguments are equal; subclass
		// fields are compared by overrides.
		return sameClass(other) && arg.equals(((UnaryTupleOperator) other).arg);
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() ^ arg.hashCode();
	}

	@Override
	public UnaryTupleOperator clone() {
		UnaryTupleOperator copy = (UnaryTupleOperator) super.clone();
		// The copy gets its own argument, so the clone's tree is separate from the original's.
		copy.setArg(arg.clone());
		return copy;
	}
}
