/*
 * Pairs a required output name with one window function call, adopted as its only child. The
 * window operator adds this name to its binding names, and equality and hashing use both the name
 * and the call.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Objects;

/**
 * One window function of a window operator: the name that gets its value and the call.
 */
public class WindowElem extends AbstractQueryModelNode {

	private static final long serialVersionUID = 1L;

	private final String name;

	private WindowFunctionCall operator;

	public WindowElem(String name, WindowFunctionCall operator) {
		// A null name fails here, at construction, so equals and hashCode can call methods on the
		// name without a check.
		this.name = Objects.requireNonNull(name);
		setOperator(operator);
	}

	public String getName() {
		return name;
	}

	public WindowFunctionCall getOperator() {
		return operator;
	}

	public void setOperator(WindowFunctionCall operator) {
		this.operator = adopt(operator);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		operator.visit(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (operator == current) {
			// The replacement must be a window function call; any other node type fails the cast.
			setOperator((WindowFunctionCall) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public String getSignature() {
		return "WindowElem (" + name + ")";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof WindowElem elem && name.equals(elem.name) && operator.equals(elem.operator);
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ operator.hashCode();
	}

	@Override
	public WindowElem clone() {
		WindowElem copy = (WindowElem) super.clone();
		// The call is cloned and set through setOperator so the copy adopts its own child instead
		// of sharing the original's.
		copy.setOperator(operator.clone());
		return copy;
	}
}
