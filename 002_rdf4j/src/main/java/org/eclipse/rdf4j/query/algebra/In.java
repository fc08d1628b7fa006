package org.eclipse.rdf4j.query.algebra;

/**
 * Whether the value is among the values of the single binding of a sub-select: IN (SELECT ...).
 */
public class In extends CompareSubQueryValueOperator {

	private static final long serialVersionUID = 1L;

	public In(ValueExpr arg, TupleExpr subQuery) {
		super(arg, subQuery);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public In clone() {
		return (In) super.clone();
	}
}
