/*
 * A prefixed name kept exactly as its token text, with the prefix and colon included and not yet
 * resolved against the declarations; visitors reach it through their own overload.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A prefixed name.
 */
public class ASTQName extends SimpleNode {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
