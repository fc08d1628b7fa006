/*
 * An extension node owns an ordered list of assignment elements on top of one argument. The
 * constructor, setElements and clone all add elements through addElement, so each one passes
 * through adopt. Traversal visits the argument before the elements.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Extends each result of its argument with the values of its assignments (BIND, and the expressions of SELECT).
 */
public class Extension extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	private List<ExtensionElem> elements = new ArrayList<>();

	public Extension(TupleExpr arg, ExtensionElem... elements) {
		super(arg);
		for (ExtensionElem element : elements) {
			addElement(element);
		}
	}

	public List<ExtensionElem> getElements() {
		return elements;
	}

	public void setElements(Iterable<ExtensionElem> elements) {
		// Starts a fresh list rather than clearing the old one, which a caller may still hold from
		// getElements.
		this.elements = new ArrayList<>();
		for (ExtensionElem element : elements) {
			addElement(element);
		}
	}

	public void addElement(ExtensionElem element) {
		elements.add(adopt(element));
	}

	@Override
	public Set<String> getBindingNames() {
		// The argument's names come first, then the element names; a repeated name stays at its
		// first place. For example, argument {s, p} with elements x and s gives {s, p, x}.
		Set<String> names = new LinkedHashSet<>(arg.getBindingNames());
		for (ExtensionElem element : elements) {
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
		for (ExtensionElem element : elements) {
			element.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		// The elements are searched first; only when none matches does the inherited replacement
		// run.
		if (!replaceNodeInList(elements, current, replacement)) {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && elements.equals(((Extension) other).elements);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ elements.hashCode();
	}

	@Override
	public Extension clone() {
		Extension copy = (Extension) super.clone();
		copy.elements = new ArrayList<>(elements.size());
		elements.forEach(element -> copy.addElement(element.clone()));
		return copy;
	}
}
