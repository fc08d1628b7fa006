package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A triple term of constants, in data and VALUES.
 */
public class ASTConstTripleTerm extends SimpleNode {

	public Node getSubj() {
		return jjtGetChild(0);
	}

	public Node getPred() {
		return jjtGetChild(1);
	}

	public Node getObj() {
		return jjtGetChild(2);
	}

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
