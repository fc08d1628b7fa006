package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A node of the SPARQL syntax tree.
 */
public interface Node {

	void jjtSetParent(Node parent);

	Node jjtGetParent();

	void jjtAddChild(Node child, int index);

	Node jjtGetChild(int index);

	int jjtGetNumChildren();

	Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException;
}
