/*
 * A group node keeps two things besides its argument: an ordered set of plain group names, which
 * are not tree nodes, and an ordered list of aggregate elements, which are adopted children. Its
 * output names are only the group names and the aggregate names, and any other name of the
 * argument is dropped. Traversal and child replacement cover the argument and the elements, never
 * the names.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups the results of its argument by the values of the group names and computes the aggregates of each group.
 */
public class Group extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	private Set<String> groupBindingNames = new LinkedHashSet<>();

	private List<GroupElem> groupElements = new ArrayList<>();

	public Group(TupleExpr arg) {
		super(arg);
	}

	public Group(TupleExpr arg, Collection<String> groupBindingNames) {
		super(arg);
		setGroupBindingNames(groupBindingNames);
	}

	public Set<String> getGroupBindingNames() {
		return groupBindingNames;
	}

	public void setGroupBindingNames(Collection<String> groupBindingNames) {
		// Copies the collection, so duplicates collapse and the caller's collection stays
		// separate.
		this.groupBindingNames = new LinkedHashSet<>(groupBindingNames);
	}

	public void addGroupBindingName(String name) {
		groupBindingNames.add(name);
	}

	public List<GroupElem> getGroupElements() {
		return groupElements;
	}

	public void addGroupElement(GroupElem element) {
		groupElements.add(adopt(element));
	}

	/**
	 * The names that the aggregates of the group bind.
	 */
	public Set<String> getAggregateBindingNames() {
		Set<String> names = new LinkedHashSet<>();
		for (GroupElem element : groupElements) {
			names.add(element.getName());
		}
		return names;
	}

	@Override
	public Set<String> getBindingNames() {
		// For example, group names {a} with aggregates c and s give {a, c, s}; with no group
		// names, only the aggregate names remain.
		Set<String> names = new LinkedHashSet<>(groupBindingNames);
		names.addAll(getAggregateBindingNames());
		return names;
	}

	/**
	 * The group names that the argument is sure to bind.
	 */
	@Override
	public Set<String> getAssuredBindingNames() {
		Set<String> names = new LinkedHashSet<>(groupBindingNames);
		// Aggregate names are never assured here. For example, group names {a, b} with an argument
		// assuring {a, c} give {a}.
		names.retainAll(arg.getAssuredBindingNames());
		return names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		// The argument is visited before the elements.
		super.visitChildren(visitor);
		for (GroupElem element : groupElements) {
			element.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (!replaceNodeInList(groupElements, current, replacement)) {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public String getSignature() {
		return "Group " + groupBindingNames;
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && groupBindingNames.equals(((Group) other).groupBindingNames)
				&& groupElements.equals(((Group) other).groupElements);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ groupBindingNames.hashCode() ^ groupElements.hashCode();
	}

	@Override
	public Group clone() {
		Group copy = (Group) super.clone();
		// The fresh set and list keep later additions to the copy out of the original.
		copy.groupBindingNames = new LinkedHashSet<>(groupBindingNames);
		copy.groupElements = new ArrayList<>(groupElements.size());
		groupElements.forEach(element -> copy.addGroupElement(element.clone()));
		return copy;
	}
}
