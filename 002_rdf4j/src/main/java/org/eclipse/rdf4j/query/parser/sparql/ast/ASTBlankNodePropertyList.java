package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A blank node with its property lists ([ p o ]).
 */
public class ASTBlankNodePropertyList extends SimpleNode {

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
