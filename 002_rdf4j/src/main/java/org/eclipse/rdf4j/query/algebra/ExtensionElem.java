/*
 * Pairs a required name with one value expression child, the target and source of an assignment.
 * The expression is set through setExpr in the constructor, in replacement and in clone alike, and
 * it is the only child visited or replaced.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Objects;

/**
 * One assignment of an extension: a name and the expression whose value it gets.
 */
public class ExtensionElem extends AbstractQueryModelNode {

	private static final long serialVersionUID = 1L;

	private ValueExpr expr;

	private String name;

	public ExtensionElem(ValueExpr expr, String name) {
		setExpr(expr);
		// A null name fails here with NullPointerException, as it does in setName, so equals and
		// hashCode can use name directly.
		this.name = Objects.requireNonNull(name);
	}

	public ValueExpr getExpr() {
		return expr;
	}

	public void setExpr(ValueExpr expr) {
		this.expr = adopt(expr);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = Objects.requireNonNull(name);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		expr.visit(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (expr == current) {
			// A replacement that is not a ValueExpr fails this cast with ClassCastException.
			setExpr((ValueExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public String getSignature() {
		return "ExtensionElem (" + name + ")";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ExtensionElem elem && name.equals(elem.name) && expr.equals(elem.expr);
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ expr.hashCode();
	}

	@Override
	public ExtensionElem clone() {
		ExtensionElem copy = (ExtensionElem) super.clone();
		copy.setExpr(expr.clone());
		return copy;
	}
}
