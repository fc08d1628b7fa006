/*
 * A tuple operator whose solutions come from both arguments; beyond the base class it only defines
 * which names are assured.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The results of both arguments.
 */
public class Union extends BinaryTupleOperator {

	private static final long serialVersionUID = 1L;

	public Union(TupleExpr leftArg, TupleExpr rightArg) {
		super(leftArg, rightArg);
	}

	/**
	 * The names that both arguments are sure to bind.
	 */
	@Override
	public Set<String> getAssuredBindingNames() {
		// A name is assured only if both sides assure it: left {x,y} and right {y,z} give {y},
		// kept in the left side's order.
		Set<String> names = new LinkedHashSet<>(leftArg.getAssuredBindingNames());
		names.retainAll(rightArg.getAssuredBindingNames());
		return names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Union clone() {
		return (Union) super.clone();
	}
}
