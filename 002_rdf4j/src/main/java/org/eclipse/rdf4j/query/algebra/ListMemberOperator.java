package org.eclipse.rdf4j.query.algebra;

import java.util.List;

/**
 * Whether the first argument equals one of the others: IN ( ... ). The first argument is the value, the others the list.
 */
public class ListMemberOperator extends NAryValueOperator {

	private static final long serialVersionUID = 1L;

	public ListMemberOperator(List<ValueExpr> args) {
		super(args);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public ListMemberOperator clone() {
		return (ListMemberOperator) super.clone();
	}
}
