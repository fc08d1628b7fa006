/*
 * A leaf tuple expression with no children and no state: it binds no names, so both of its name
 * sets are empty.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Set;

/**
 * The tuple expression with one empty result.
 */
public class SingletonSet extends AbstractQueryModelNode implements TupleExpr {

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

	@Override
	public boolean equals(Object other) {
		// Every SingletonSet equals every other one, since the class has no fields to compare.
		return other instanceof SingletonSet;
	}

	@Override
	public int hashCode() {
		// A constant hash per class matches equals, where any two instances are equal.
		return SingletonSet.class.hashCode();
	}

	@Override
	public SingletonSet clone() {
		return (SingletonSet) super.clone();
	}
}
