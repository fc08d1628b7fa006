package org.eclipse.rdf4j.query.algebra;

/**
 * Whether two arguments are the same RDF term: sameTerm().
 */
public class SameTerm extends BinaryValueOperator {

	public SameTerm(ValueExpr leftArg, ValueExpr rightArg) {
		super(leftArg, rightArg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public SameTerm clone() {
		return (SameTerm) super.clone();
	}
}
