package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A literal: child 0 is its text, child 1, if present, its datatype.
 */
public class ASTRDFLiteral extends SimpleNode {

	private String lang;

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public ASTString getLabel() {
		return (ASTString) jjtGetChild(0);
	}

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
