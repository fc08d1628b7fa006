package org.eclipse.rdf4j.query.algebra;

/**
 * Whether a language tag matches a language range: langMatches().
 */
public class LangMatches extends BinaryValueOperator {

	public LangMatches(ValueExpr leftArg, ValueExpr rightArg) {
		super(leftArg, rightArg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public LangMatches clone() {
		return (LangMatches) super.clone();
	}
}
