/*
 * DATATYPE node over one value argument held by UnaryValueOperator; it adds only visitor dispatch
 * and a typed clone.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The datatype of the argument: DATATYPE().
 */
public class Datatype extends UnaryValueOperator {

	public Datatype(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Datatype clone() {
		return (Datatype) super.clone();
	}
}
