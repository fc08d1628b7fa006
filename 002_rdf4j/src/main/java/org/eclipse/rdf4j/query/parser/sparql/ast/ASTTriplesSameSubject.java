package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * Template or data triples with one subject: child 0 is the subject, then its property list.
 */
public class ASTTriplesSameSubject extends SimpleNode {

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
