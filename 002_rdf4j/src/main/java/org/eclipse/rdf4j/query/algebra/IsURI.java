package org.eclipse.rdf4j.query.algebra;

/**
 * Whether the argument is an IRI: isIRI().
 */
public class IsURI extends UnaryValueOperator {

	public IsURI(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public IsURI clone() {
		return (IsURI) super.clone();
	}
}
