/*
 * An RDF collection whose children are its items in order; with no children it stands for the
 * empty list ().
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * An RDF collection: its items.
 */
public class ASTCollection extends SimpleNode {

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
