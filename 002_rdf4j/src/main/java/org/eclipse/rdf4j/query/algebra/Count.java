package org.eclipse.rdf4j.query.algebra;

/**
 * The number of values, or of rows when the argument is null (COUNT).
 */
public class Count extends AbstractAggregateOperator {

	private static final long serialVersionUID = 1L;

	public Count(ValueExpr arg) {
		this(arg, false);
	}

	public Count(ValueExpr arg, boolean distinct) {
		super(arg, distinct);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Count clone() {
		return (Count) super.clone();
	}
}
