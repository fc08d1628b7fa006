/*
 * A unary tuple operator that adds one binding name per window element to its argument's names.
 * The elements are child nodes it owns, so visiting, replacement, equality and cloning each cover
 * both the argument and the element list.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Extends each result of its argument with the values of window functions computed over the other results.
 */
public class Window extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	private List<WindowElem> elements = new ArrayList<>();

	public Window(TupleExpr arg, List<WindowElem> elements) {
		super(arg);
		// Each element is adopted into this node's own list; the list passed by the caller is not
		// stored.
		elements.forEach(element -> this.elements.add(adopt(element)));
	}

	public List<WindowElem> getElements() {
		return elements;
	}

	@Override
	public Set<String> getBindingNames() {
		// The argument's names come first, then each element's name in list order; a name already
		// present is not added twice.
		Set<String> names = new LinkedHashSet<>(arg.getBindingNames());
		for (WindowElem element : elements) {
			names.add(element.getName());
		}
		return names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		super.visitChildren(visitor);
		for (WindowElem element : elements) {
			element.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		// The element list is searched first, and only a node not found there is passed on to the
		// base class.
		if (!replaceNodeInList(elements, current, replacement)) {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && elements.equals(((Window) other).elements);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ elements.hashCode();
	}

	@Override
	public Window clone() {
		Window copy = (Window) super.clone();
		// A new list is needed because the shallow clone still shares the original's list; each
		// element is cloned and adopted by the copy.
		copy.elements = new ArrayList<>();
		elements.forEach(element -> copy.elements.add(copy.adopt(element.clone())));
		return copy;
	}
}
