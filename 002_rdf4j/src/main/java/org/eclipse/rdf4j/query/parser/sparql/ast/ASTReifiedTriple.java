package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A reified triple (<< s p o ~ r >>); child 3, if present, is its reifier.
 */
public class ASTReifiedTriple extends SimpleNode {

	public Node getSubj() {
		return jjtGetChild(0);
	}

	public Node getPred() {
		return jjtGetChild(1);
	}

	public Node getObj() {
		return jjtGetChild(2);
	}

	public Node getReifier() {
		return jjtGetNumChildren() > 3 ? jjtGetChild(3) : null;
	}

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
