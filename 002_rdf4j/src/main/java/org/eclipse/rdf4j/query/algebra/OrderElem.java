/*
 * Pairs a value expression with an ascending flag for one sort key. The expression is its only
 * child: visiting, replacement and clone all go through it, and the flag shows in the signature as
 * ASC or DESC.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * One key of an ordering: an expression and its direction.
 */
public class OrderElem extends AbstractQueryModelNode {

	private static final long serialVersionUID = 1L;

	private ValueExpr expr;

	private boolean ascending;

	public OrderElem(ValueExpr expr, boolean ascending) {
		setExpr(expr);
		this.ascending = ascending;
	}

	public ValueExpr getExpr() {
		return expr;
	}

	public void setExpr(ValueExpr expr) {
		this.expr = adopt(expr);
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		// The expression is visited without a null check, so it must be set; the constructor
		// always sets it.
		expr.visit(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (expr == current) {
			setExpr((ValueExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public String getSignature() {
		return ascending ? "OrderElem (ASC)" : "OrderElem (DESC)";
	}

	@Override
	public boolean equals(Object other) {
		// Equality compares the flag and the expression, so the same expression ascending and
		// descending gives two unequal keys.
		return other instanceof OrderElem elem && ascending == elem.ascending && expr.equals(elem.expr);
	}

	@Override
	public int hashCode() {
		// Ascending is folded in by XOR with 1, e.g. an expression hash of 6 gives 7 ascending and
		// 6 descending.
		return expr.hashCode() ^ (ascending ? 1 : 0);
	}

	@Override
	public OrderElem clone() {
		OrderElem copy = (OrderElem) super.clone();
		copy.setExpr(expr.clone());
		return copy;
	}
}
