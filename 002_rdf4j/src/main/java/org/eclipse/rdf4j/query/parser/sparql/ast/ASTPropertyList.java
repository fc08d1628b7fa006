package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A predicate with its objects, then the next property list of the same subject.
 */
public class ASTPropertyList extends SimpleNode {

	public Node getVerb() {
		return jjtGetChild(0);
	}

	public ASTObjectList getObjectList() {
		return jjtGetChild(ASTObjectList.class);
	}

	public ASTPropertyList getNextPropertyList() {
		return jjtGetChild(ASTPropertyList.class);
	}

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
