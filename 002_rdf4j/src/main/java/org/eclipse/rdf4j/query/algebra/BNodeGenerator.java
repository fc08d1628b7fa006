package org.eclipse.rdf4j.query.algebra;

/**
 * A new blank node, or, with an identifier expression, the same blank node for equal identifiers within a result:
 * BNODE().
 */
public class BNodeGenerator extends UnaryValueOperator {

	private static final long serialVersionUID = 1L;

	public BNodeGenerator() {
	}

	public BNodeGenerator(ValueExpr nodeIdExpr) {
		super(nodeIdExpr);
	}

	/**
	 * The identifier expression, or null.
	 */
	public ValueExpr getNodeIdExpr() {
		return arg;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public BNodeGenerator clone() {
		return (BNodeGenerator) super.clone();
	}
}
