package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A blank node; its id is null for an anonymous one.
 */
public class ASTBlankNode extends SimpleNode {

	private String id;

	public void setId(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
