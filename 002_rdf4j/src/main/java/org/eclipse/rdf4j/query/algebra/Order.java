/*
 * Holds one argument and a list of order keys; visiting reaches the keys before the argument. The
 * keys take part in equality and hash, and clone gives the copy a new list of cloned keys.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts the results of its argument by its keys (ORDER BY).
 */
public class Order extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys keep the order in which the constructor and addElement received them.
	 */
	private List<OrderElem> elements = new ArrayList<>();

	public Order(TupleExpr arg, OrderElem... elements) {
		super(arg);
		for (OrderElem element : elements) {
			addElement(element);
		}
	}

	public List<OrderElem> getElements() {
		return elements;
	}

	public void addElement(OrderElem element) {
		// Every key goes through adopt, whether it comes from the constructor, from a caller or
		// from clone.
		elements.add(adopt(element));
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		for (OrderElem element : elements) {
			element.visit(visitor);
		}
		super.visitChildren(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (!replaceNodeInList(elements, current, replacement)) {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && elements.equals(((Order) other).elements);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ elements.hashCode();
	}

	@Override
	public Order clone() {
		Order copy = (Order) super.clone();
		// A new list, so the copy does not share the original's list; each cloned key is added
		// through addElement and so adopted by the copy.
		copy.elements = new ArrayList<>(elements.size());
		elements.forEach(element -> copy.addElement(element.clone()));
		return copy;
	}
}
