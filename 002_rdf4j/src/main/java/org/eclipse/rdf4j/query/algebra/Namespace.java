/*
 * Value node for the namespace of an IRI argument; visitors reach it through meet, and clone
 * defers to the unary superclass.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The namespace of an IRI argument.
 */
public class Namespace extends UnaryValueOperator {

	public Namespace(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Namespace clone() {
		return (Namespace) super.clone();
	}
}
