package org.eclipse.rdf4j.query.parser.sparql;

import org.eclipse.rdf4j.query.parser.sparql.ast.SimpleNode;
import org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderVisitor;
import org.eclipse.rdf4j.query.parser.sparql.ast.VisitorException;

/**
 * A visitor of the syntax tree that, unless a method is overridden, visits the children of each node with the same
 * data.
 */
public abstract class AbstractASTVisitor implements SyntaxTreeBuilderVisitor {

	@Override
	public Object visit(SimpleNode node, Object data) throws VisitorException {
		return node.childrenAccept(this, data);
	}
}
