package org.eclipse.rdf4j.query.algebra;

/**
 * An aggregate over the values of one expression; a null expression stands for whole rows, as in COUNT(*).
 */
public abstract class AbstractAggregateOperator extends UnaryValueOperator implements AggregateOperator {

	private static final long serialVersionUID = 1L;

	private boolean distinct;

	protected AbstractAggregateOperator(ValueExpr arg, boolean distinct) {
		super(arg);
		this.distinct = distinct;
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}

	@Override
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	@Override
	public String getSignature() {
		return distinct ? getClass().getSimpleName() + " (distinct)" : getClass().getSimpleName();
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && distinct == ((AbstractAggregateOperator) other).distinct;
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ (distinct ? 1 : 0);
	}
}
