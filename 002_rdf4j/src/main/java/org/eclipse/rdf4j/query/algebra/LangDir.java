/*
 * Reads the base direction of one argument; it holds no state, so it only dispatches visits and
 * narrows the inherited clone.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The base direction of the argument: LANGDIR().
 */
public class LangDir extends UnaryValueOperator {

	public LangDir(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public LangDir clone() {
		return (LangDir) super.clone();
	}
}
