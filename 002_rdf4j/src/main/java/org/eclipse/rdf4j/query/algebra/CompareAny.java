/*
 * ANY comparison over a sub-select. The argument and sub-query live in
 * CompareSubQueryValueOperator, while the operator is fixed at construction and has no setter.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * Whether the comparison holds for at least one value of the single binding of a sub-select.
 */
public class CompareAny extends CompareSubQueryValueOperator {

	private static final long serialVersionUID = 1L;

	private Compare.CompareOp operator;

	public CompareAny(ValueExpr arg, TupleExpr subQuery, Compare.CompareOp operator) {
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
		return "CompareAny (" + operator.getSymbol() + ")";
	}

	@Override
	public boolean equals(Object other) {
		// An equal argument and sub-query are not enough; the operator must also be the same.
		return super.equals(other) && operator == ((CompareAny) other).operator;
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ operator.hashCode();
	}

	@Override
	public CompareAny clone() {
		return (CompareAny) super.clone();
	}
}
