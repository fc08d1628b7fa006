/*
 * Holds one argument and a list of projection lists, each of which maps a result of the argument
 * to one output result. getBindingNames takes the union of the names all lists project.
 * getAssuredBindingNames keeps only the names that every list projects from a name the argument
 * assures. Visiting reaches the projection lists first and the argument last, and clone gives the
 * copy its own list of cloned projection lists.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns each result of its argument into one result per projection list, as the template of a CONSTRUCT query does.
 */
public class MultiProjection extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructor copies the given Iterable into this list, passing each projection list
	 * through adopt.
	 */
	private List<ProjectionElemList> projections = new ArrayList<>();

	public MultiProjection(TupleExpr arg, Iterable<ProjectionElemList> projections) {
		super(arg);
		for (ProjectionElemList projection : projections) {
			this.projections.add(adopt(projection));
		}
	}

	public List<ProjectionElemList> getProjections() {
		return projections;
	}

	@Override
	public Set<String> getBindingNames() {
		// The LinkedHashSet keeps the first-seen order and holds a name only once when several
		// lists project it.
		Set<String> names = new LinkedHashSet<>();
		for (ProjectionElemList projection : projections) {
			names.addAll(projection.getProjectedNames());
		}
		return names;
	}

	/**
	 * The names that every projection list projects from a name the argument is sure to bind.
	 */
	@Override
	public Set<String> getAssuredBindingNames() {
		Set<String> assured = arg.getAssuredBindingNames();
		// null marks that no list has been seen yet, so the first list's set is taken as it is
		// instead of being intersected with an empty set.
		Set<String> names = null;
		for (ProjectionElemList projection : projections) {
			Set<String> projected = new LinkedHashSet<>();
			for (ProjectionElem element : projection.getElements()) {
				if (assured.contains(element.getName())) {
					projected.add(element.getProjectionAlias().orElse(element.getName()));
				}
			}
			if (names == null) {
				names = projected;
			} else {
				names.retainAll(projected);
			}
		}
		// With no projection lists the result is empty. Example: the argument assures {s, o}; list
		// A has s AS subject and o AS object, list B has s AS subject and p AS predicate; A gives
		// {subject, object}, B gives {subject}, and the result is {subject}.
		return names == null ? new LinkedHashSet<>() : names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		for (ProjectionElemList projection : projections) {
			projection.visit(visitor);
		}
		super.visitChildren(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (!replaceNodeInList(projections, current, replacement)) {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && projections.equals(((MultiProjection) other).projections);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ projections.hashCode();
	}

	@Override
	public MultiProjection clone() {
		MultiProjection copy = (MultiProjection) super.clone();
		// A fresh list, so the copy does not share the original's list; each cloned projection
		// list is adopted by the copy.
		copy.projections = new ArrayList<>(projections.size());
		projections.forEach(projection -> copy.projections.add(copy.adopt(projection.clone())));
		return copy;
	}
}
