/*
 * Stands for the boolean literal true, carries no state of its own and sends visitors to their
 * true overload.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The literal true.
 */
public class ASTTrue extends SimpleNode {

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
