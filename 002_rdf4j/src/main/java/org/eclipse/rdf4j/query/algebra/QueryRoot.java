package org.eclipse.rdf4j.query.algebra;

/**
 * The root above the tuple expression of a query, so that the top expression can be replaced like any other node.
 */
public class QueryRoot extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	public QueryRoot(TupleExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public QueryRoot clone() {
		return (QueryRoot) super.clone();
	}
}
