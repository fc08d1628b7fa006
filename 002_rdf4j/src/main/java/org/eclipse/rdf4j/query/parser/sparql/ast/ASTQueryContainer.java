package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The root of a parsed query: base and prefix declarations, then the query.
 */
public class ASTQueryContainer extends SimpleNode {

	public ASTQuery getQuery() {
		return jjtGetChild(ASTQuery.class);
	}

	public ASTBaseDecl getBaseDecl() {
		return jjtGetChild(ASTBaseDecl.class);
	}
}
