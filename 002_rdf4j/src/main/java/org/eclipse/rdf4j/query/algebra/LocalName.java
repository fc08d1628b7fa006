/*
 * Value node for the local name of an IRI argument; visitors reach it through meet, and clone
 * defers to the unary superclass.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The local name of an IRI argument.
 */
public class LocalName extends UnaryValueOperator {

	public LocalName(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public LocalName clone() {
		return (LocalName) super.clone();
	}
}
