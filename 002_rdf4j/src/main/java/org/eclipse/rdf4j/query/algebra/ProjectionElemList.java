/*
 * Ordered list of ProjectionElem children for a projection. getProjectedNames maps each element to
 * its alias or, when there is none, its source name; visiting, replacement, equality and hash all
 * run over the list, and clone gives the copy a new list of cloned elements.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The list of projected names of a projection.
 */
public class ProjectionElemList extends AbstractQueryModelNode {

	private static final long serialVersionUID = 1L;

	private List<ProjectionElem> elements = new ArrayList<>();

	public ProjectionElemList(ProjectionElem... elements) {
		for (ProjectionElem element : elements) {
			addElement(element);
		}
	}

	public List<ProjectionElem> getElements() {
		return elements;
	}

	public void addElement(ProjectionElem element) {
		elements.add(adopt(element));
	}

	/**
	 * The names of the projected results.
	 */
	public Set<String> getProjectedNames() {
		Set<String> names = new LinkedHashSet<>();
		for (ProjectionElem element : elements) {
			// Example: elements x AS a, y and z AS a give {a, y}; a name that two elements project
			// appears once, in first-seen order.
			names.add(element.getProjectionAlias().orElse(element.getName()));
		}
		return names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		for (ProjectionElem element : elements) {
			element.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (!replaceNodeInList(elements, current, replacement)) {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		// Order counts: the same elements in another order make an unequal list.
		return other instanceof ProjectionElemList list && elements.equals(list.elements);
	}

	@Override
	public int hashCode() {
		return elements.hashCode();
	}

	@Override
	public ProjectionElemList clone() {
		ProjectionElemList copy = (ProjectionElemList) super.clone();
		// A fresh list, so the copy and the original don't share one; each cloned element is
		// adopted by the copy.
		copy.elements = new ArrayList<>(elements.size());
		elements.forEach(element -> copy.addElement(element.clone()));
		return copy;
	}
}
