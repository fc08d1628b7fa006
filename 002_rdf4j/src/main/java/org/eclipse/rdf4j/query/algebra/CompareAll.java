/*
 * ALL comparison over a sub-select. The argument and sub-query live in
 * CompareSubQueryValueOperator, while the operator is fixed at construction and has no setter.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * Whether the comparison holds for every value of the single binding of a sub-select.
 */
public class CompareAll extends CompareSubQueryValueOperator {

	private static final long serialVersionUID = 1L;

	private Compare.CompareOp operator;

	public CompareAll(ValueExpr arg, TupleExpr subQuery, Compare.CompareOp operator) {
		super(arg, subQuery);
		this.operator = operator;
	}

	public Compare.CompareOp getOperator() {
		return operator;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public String getSignature() {
		return "CompareAll (" + operator.getSymbol() + ")";
	}

	@Override
	public boolean equals(Object other) {
		// An equal argument and sub-query are not enough; the operator must also be the same.
		return super.equals(other) && operator == ((CompareAll) other).operator;
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ operator.hashCode();
	}

	@Override
	public CompareAll clone() {
		return (CompareAll) super.clone();
	}
}
