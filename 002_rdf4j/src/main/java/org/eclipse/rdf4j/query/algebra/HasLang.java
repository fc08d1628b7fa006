package org.eclipse.rdf4j.query.algebra;

/**
 * Whether the argument is a literal with a language tag: hasLANG().
 */
public class HasLang extends UnaryValueOperator {

	public HasLang(ValueExpr arg) {
		super(arg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public HasLang clone() {
		return (HasLang) super.clone();
	}
}
