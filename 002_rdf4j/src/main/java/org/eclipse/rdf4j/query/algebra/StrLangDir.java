package org.eclipse.rdf4j.query.algebra;

import java.util.List;

/**
 * A literal from a lexical form, a language tag and a base direction: STRLANGDIR().
 */
public class StrLangDir extends NAryValueOperator {

	private static final long serialVersionUID = 1L;

	public StrLangDir(ValueExpr lexicalForm, ValueExpr lang, ValueExpr dir) {
		super(List.of(lexicalForm, lang, dir));
	}

	public ValueExpr getLexicalFormArg() {
		return args.get(0);
	}

	public ValueExpr getLangArg() {
		return args.get(1);
	}

	public ValueExpr getDirArg() {
		return args.get(2);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public StrLangDir clone() {
		return (StrLangDir) super.clone();
	}
}
