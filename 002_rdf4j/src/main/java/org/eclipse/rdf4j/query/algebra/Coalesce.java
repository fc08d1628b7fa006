package org.eclipse.rdf4j.query.algebra;

import java.util.List;

/**
 * The value of the first argument that evaluates without error: COALESCE().
 */
public class Coalesce extends NAryValueOperator {

	private static final long serialVersionUID = 1L;

	public Coalesce(List<ValueExpr> args) {
		super(args);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Coalesce clone() {
		return (Coalesce) super.clone();
	}
}
