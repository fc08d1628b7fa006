/*
 * An intersection node over two arguments whose binding names, plain and assured alike, are those
 * present on both sides, kept in the left side's order.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The results that both arguments produce.
 */
public class Intersection extends BinaryTupleOperator {

	private static final long serialVersionUID = 1L;

	public Intersection(TupleExpr leftArg, TupleExpr rightArg) {
		super(leftArg, rightArg);
	}

	@Override
	public Set<String> getBindingNames() {
		Set<String> names = new LinkedHashSet<>(leftArg.getBindingNames());
		// For example, left {a, b, c} and right {b, c, d} give {b, c}.
		names.retainAll(rightArg.getBindingNames());
		return names;
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		Set<String> names = new LinkedHashSet<>(leftArg.getAssuredBindingNames());
		names.retainAll(rightArg.getAssuredBindingNames());
		return names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Intersection clone() {
		return (Intersection) super.clone();
	}
}
