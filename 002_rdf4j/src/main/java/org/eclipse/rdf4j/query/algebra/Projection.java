/*
 * Holds one argument and a ProjectionElemList that maps the argument's names to the output names.
 * Besides the list it carries a subquery flag, the graph variable of an enclosing GRAPH scope and
 * the name of an inherited graph parameter, all plain fields set from outside. Binding names come
 * from the list alone, while assured names also need the source name to be assured by the
 * argument. Visiting reaches the list before the argument.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps, and renames, the projected names of its argument's results. A projection below the root of a query is a
 * sub-select.
 */
public class Projection extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	private ProjectionElemList projectionElemList;

	private boolean subquery;

	private Var projectionContext;

	private String inheritedGraphParameter;

	public Projection(TupleExpr arg, ProjectionElemList elements) {
		// A projection made this way is not marked as a sub-select.
		this(arg, elements, false);
	}

	public Projection(TupleExpr arg, ProjectionElemList elements, boolean subquery) {
		super(arg);
		setProjectionElemList(elements);
		this.subquery = subquery;
	}

	public ProjectionElemList getProjectionElemList() {
		return projectionElemList;
	}

	public void setProjectionElemList(ProjectionElemList projectionElemList) {
		this.projectionElemList = adopt(projectionElemList);
	}

	/**
	 * Whether this projection is a sub-select.
	 */
	public boolean isSubquery() {
		return subquery;
	}

	public void setSubquery(boolean subquery) {
		this.subquery = subquery;
	}

	/**
	 * The graph variable of the GRAPH scope that encloses this sub-select, or null.
	 */
	public Var getProjectionContext() {
		return projectionContext;
	}

	public void setProjectionContext(Var projectionContext) {
		// The variable is stored without adopt, and this class's visitChildren and
		// replaceChildNode don't reach it.
		this.projectionContext = projectionContext;
	}

	/**
	 * The name of the enclosing graph variable that this sub-select receives, or null.
	 */
	public String getInheritedGraphParameter() {
		return inheritedGraphParameter;
	}

	public void setInheritedGraphParameter(String inheritedGraphParameter) {
		this.inheritedGraphParameter = inheritedGraphParameter;
	}

	@Override
	public Set<String> getBindingNames() {
		return projectionElemList.getProjectedNames();
	}

	/**
	 * The projected names whose source name the argument is sure to bind.
	 */
	@Override
	public Set<String> getAssuredBindingNames() {
		Set<String> assured = arg.getAssuredBindingNames();
		Set<String> names = new LinkedHashSet<>();
		for (ProjectionElem element : projectionElemList.getElements()) {
			if (assured.contains(element.getName())) {
				// Example: the argument assures {x}, and the list has x AS a and y; the result is
				// {a}, since x is renamed and y is not assured.
				names.add(element.getProjectionAlias().orElse(element.getName()));
			}
		}
		return names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		projectionElemList.visit(visitor);
		super.visitChildren(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (projectionElemList == current) {
			setProjectionElemList((ProjectionElemList) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public String getSignature() {
		return subquery ? "Projection (subquery)" : "Projection";
	}

	@Override
	public boolean equals(Object other) {
		// Equality also needs the same subquery flag and equal context variables;
		// inheritedGraphParameter takes no part.
		return super.equals(other) && projectionElemList.equals(((Projection) other).projectionElemList)
				&& subquery == ((Projection) other).subquery
				&& Objects.equals(projectionContext, ((Projection) other).projectionContext);
	}

	@Override
	public int hashCode() {
		// Only the list is joined to the superclass hash; the flag and the context are compared in
		// equals but not hashed.
		return super.hashCode() ^ projectionElemList.hashCode();
	}

	@Override
	public Projection clone() {
		Projection copy = (Projection) super.clone();
		copy.setProjectionElemList(projectionElemList.clone());
		if (projectionContext != null) {
			// The context is cloned and stored directly, without adopt, as the setter does.
			copy.projectionContext = projectionContext.clone();
		}
		return copy;
	}
}
