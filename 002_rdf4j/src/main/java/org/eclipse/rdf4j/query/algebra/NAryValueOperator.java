/*
 * Base for value operators with any number of value arguments, kept in an ArrayList; subclasses
 * add only their visit and clone. Arguments are visited in list order, equality needs the same
 * class and equal argument lists, and clone builds a new list of cloned arguments.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.List;

/**
 * A value operator with a list of value arguments.
 */
public abstract class NAryValueOperator extends AbstractQueryModelNode implements ValueExpr {

	private static final long serialVersionUID = 1L;

	protected List<ValueExpr> args = new ArrayList<>();

	protected NAryValueOperator() {
	}

	protected NAryValueOperator(List<ValueExpr> args) {
		setArguments(args);
	}

	public List<ValueExpr> getArguments() {
		return args;
	}

	public void setArguments(List<ValueExpr> args) {
		// The given list is copied, so later changes to the caller's list don't reach this node;
		// each element is then passed to adopt.
		this.args = new ArrayList<>(args);
		this.args.forEach(this::adopt);
	}

	public void addArgument(ValueExpr arg) {
		args.add(adopt(arg));
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		for (ValueExpr arg : args) {
			arg.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (!replaceNodeInList(args, current, replacement)) {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		return sameClass(other) && args.equals(((NAryValueOperator) other).args);
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() ^ args.hashCode();
	}

	@Override
	public NAryValueOperator clone() {
		NAryValueOperator copy = (NAryValueOperator) super.clone();
		copy.args = new ArrayList<>(args.size());
		args.forEach(arg -> copy.addArgument(arg.clone()));
		return copy;
	}
}
