/*
 * Takes a literal's label from one argument; with no state of its own, it only dispatches visits
 * and narrows clone.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The label of a literal argument.
 */
public class Label extends UnaryValueOperator {

	public Label(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Label clone() {
		return (Label) super.clone();
	}
}
