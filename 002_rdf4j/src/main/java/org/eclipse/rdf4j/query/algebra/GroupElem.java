/*
 * Binds a required name to one aggregate operator child. The operator goes through setOperator in
 * the constructor, in replacement and in clone, and it is the only child visited or replaced. The
 * name is plain data used in the signature, equals and hashCode.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Objects;

/**
 * One aggregate of a group: the name that gets the aggregate's value and the aggregate.
 */
public class GroupElem extends AbstractQueryModelNode {

	private static final long serialVersionUID = 1L;

	private String name;

	private AggregateOperator operator;

	public GroupElem(String name, AggregateOperator operator) {
		// A null name fails here, as it does in setName.
		this.name = Objects.requireNonNull(name);
		setOperator(operator);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = Objects.requireNonNull(name);
	}

	public AggregateOperator getOperator() {
		return operator;
	}

	public void setOperator(AggregateOperator operator) {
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
			// A replacement that is not an AggregateOperator fails this cast with
			// ClassCastException.
			setOperator((AggregateOperator) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public String getSignature() {
		return "GroupElem (" + name + ")";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof GroupElem elem && name.equals(elem.name) && operator.equals(elem.operator);
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ operator.hashCode();
	}

	@Override
	public GroupElem clone() {
		GroupElem copy = (GroupElem) super.clone();
		// The cloned operator is cast back because setOperator accepts only an AggregateOperator.
		copy.setOperator((AggregateOperator) operator.clone());
		return copy;
	}
}
