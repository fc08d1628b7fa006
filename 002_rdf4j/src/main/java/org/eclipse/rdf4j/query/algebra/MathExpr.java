/*
 * Holds one of four arithmetic operators between two value arguments. The operator takes part in
 * the signature, equality and hash, so two nodes with equal arguments but different operators are
 * unequal.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * An arithmetic operation on two numeric values.
 */
public class MathExpr extends BinaryValueOperator {

	private static final long serialVersionUID = 1L;

	/**
	 * The arithmetic operators.
	 */
	public enum MathOp {
		PLUS("+"),
		MINUS("-"),
		MULTIPLY("*"),
		DIVIDE("/");

		private final String symbol;

		MathOp(String symbol) {
			this.symbol = symbol;
		}

		public String getSymbol() {
			return symbol;
		}
	}

	private MathOp operator;

	public MathExpr(ValueExpr leftArg, ValueExpr rightArg, MathOp operator) {
		super(leftArg, rightArg);
		this.operator = operator;
	}

	public MathOp getOperator() {
		return operator;
	}

	public void setOperator(MathOp operator) {
		this.operator = operator;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public String getSignature() {
		// The signature shows only the operator's symbol, e.g. "MathExpr (+)" for PLUS; the
		// operator must be set, since getSymbol is called on it.
		return "MathExpr (" + operator.getSymbol() + ")";
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && operator == ((MathExpr) other).operator;
	}

	@Override
	public int hashCode() {
		// The superclass hash is combined by XOR with the operator's hash, so the operator must
		// not be null here either.
		return super.hashCode() ^ operator.hashCode();
	}

	@Override
	public MathExpr clone() {
		return (MathExpr) super.clone();
	}
}
