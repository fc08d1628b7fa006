package org.eclipse.rdf4j.query.algebra;

/**
 * Whether the argument is a blank node: isBLANK().
 */
public class IsBNode extends UnaryValueOperator {

	public IsBNode(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public IsBNode clone() {
		return (IsBNode) super.clone();
	}
}
