/*
 * An aggregate that adds an optional separator expression to the inherited argument and distinct
 * flag. A null separator means none was given, and each method checks for null before using it.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Objects;

/**
 * The string values joined by a separator (GROUP_CONCAT); without a separator expression a single space is used.
 */
public class GroupConcat extends AbstractAggregateOperator {

	private static final long serialVersionUID = 1L;

	private ValueExpr separator;

	public GroupConcat(ValueExpr arg, boolean distinct) {
		super(arg, distinct);
	}

	public ValueExpr getSeparator() {
		return separator;
	}

	public void setSeparator(ValueExpr separator) {
		this.separator = adopt(separator);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		super.visitChildren(visitor);
		if (separator != null) {
			separator.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		// The null check keeps a null current from matching an absent separator.
		if (separator != null && separator == current) {
			setSeparator((ValueExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		// Objects.equals lets two calls without a separator compare equal when the rest agrees.
		return super.equals(other) && Objects.equals(separator, ((GroupConcat) other).separator);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ Objects.hashCode(separator);
	}

	@Override
	public GroupConcat clone() {
		GroupConcat copy = (GroupConcat) super.clone();
		// Without a separator the copy keeps null; otherwise it gets its own clone.
		if (separator != null) {
			copy.setSeparator(separator.clone());
		}
		return copy;
	}
}
