package org.eclipse.rdf4j.query.algebra;

import java.util.Set;

/**
 * The results of the left argument that have no compatible result in the right argument sharing a name (MINUS).
 */
public class Difference extends BinaryTupleOperator {

	private static final long serialVersionUID = 1L;

	public Difference(TupleExpr leftArg, TupleExpr rightArg) {
		super(leftArg, rightArg);
	}

	@Override
	public Set<String> getBindingNames() {
		return leftArg.getBindingNames();
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		return leftArg.getAssuredBindingNames();
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Difference clone() {
		return (Difference) super.clone();
	}
}
