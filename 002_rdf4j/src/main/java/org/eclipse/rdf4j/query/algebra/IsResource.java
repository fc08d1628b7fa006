package org.eclipse.rdf4j.query.algebra;

/**
 * Whether the argument is an IRI or a blank node.
 */
public class IsResource extends UnaryValueOperator {

	public IsResource(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public IsResource clone() {
		return (IsResource) super.clone();
	}
}
