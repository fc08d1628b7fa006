/*
 * A leaf tuple expression that binds no names and has no children, so it never visits anything
 * below itself.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Set;

/**
 * The tuple expression without results.
 */
public class EmptySet extends AbstractQueryModelNode implements TupleExpr {

	private static final long serialVersionUID = 1L;

	@Override
	public Set<String> getBindingNames() {
		return Set.of();
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		return Set.of();
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	/**
	 * Any two instances are equal, and hashCode is taken from the class so that equal nodes hash
	 * alike.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof EmptySet;
	}

	@Override
	public int hashCode() {
		return EmptySet.class.hashCode();
	}

	@Override
	public EmptySet clone() {
		return (EmptySet) super.clone();
	}
}
