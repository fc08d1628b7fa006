package org.eclipse.rdf4j.query.algebra;

/**
 * Whether the argument is a literal with a base direction: hasLANGDIR().
 */
public class HasLangDir extends UnaryValueOperator {

	public HasLangDir(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public HasLangDir clone() {
		return (HasLangDir) super.clone();
	}
}
