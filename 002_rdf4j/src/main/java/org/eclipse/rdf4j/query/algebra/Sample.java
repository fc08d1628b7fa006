/*
 * The SAMPLE aggregate node; its argument and its distinct flag are kept by
 * AbstractAggregateOperator.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * Any one of the values (SAMPLE).
 */
public class Sample extends AbstractAggregateOperator {

	private static final long serialVersionUID = 1L;

	public Sample(ValueExpr arg) {
		// A plain SAMPLE(x) is built with distinct set to false.
		this(arg, false);
	}

	public Sample(ValueExpr arg, boolean distinct) {
		super(arg, distinct);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Sample clone() {
		return (Sample) super.clone();
	}
}
