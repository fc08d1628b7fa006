/*
 * Comparison node that pairs two value arguments with one operator from CompareOp. The operator
 * defaults to EQ, can be changed later, and takes part in the signature, equality and hash.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * A comparison of two values: =, !=, &lt;, &lt;=, &gt;= or &gt;.
 */
public class Compare extends BinaryValueOperator {

	private static final long serialVersionUID = 1L;

	/**
	 * The comparison operators.
	 */
	public enum CompareOp {
		EQ("="),
		NE("!="),
		LT("<"),
		LE("<="),
		GE(">="),
		GT(">");

		private final String symbol;

		/**
		 * Each constant keeps the symbol that getSignature prints; for example, LE gives Compare
		 * (<=).
		 */
		CompareOp(String symbol) {
			this.symbol = symbol;
		}

		public String getSymbol() {
			return symbol;
		}
	}

	private CompareOp operator;

	public Compare(ValueExpr leftArg, ValueExpr rightArg) {
		this(leftArg, rightArg, CompareOp.EQ);
	}

	public Compare(ValueExpr leftArg, ValueExpr rightArg, CompareOp operator) {
		super(leftArg, rightArg);
		this.operator = operator;
	}

	public CompareOp getOperator() {
		return operator;
	}

	public void setOperator(CompareOp operator) {
		this.operator = operator;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public String getSignature() {
		return "Compare (" + operator.getSymbol() + ")";
	}

	@Override
	public boolean equals(Object other) {
		// The arguments must match through super, and then the operator must match too, so a < b
		// and a <= b are not equal.
		return super.equals(other) && operator == ((Compare) other).operator;
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ operator.hashCode();
	}

	@Override
	public Compare clone() {
		return (Compare) super.clone();
	}
}
