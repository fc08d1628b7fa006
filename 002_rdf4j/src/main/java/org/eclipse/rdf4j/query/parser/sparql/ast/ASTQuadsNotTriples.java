package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * GRAPH in a template or data block: child 0 is the graph, then its triples.
 */
public class ASTQuadsNotTriples extends SimpleNode {

	/**
	 * True where child 0 is no graph name but a triple of the default graph.
	 */
	public boolean isDefaultGraph() {
		return jjtGetNumChildren() == 0 || !(jjtGetChild(0) instanceof ASTIRI || jjtGetChild(0) instanceof ASTQName
				|| jjtGetChild(0) instanceof ASTVar);
	}

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
