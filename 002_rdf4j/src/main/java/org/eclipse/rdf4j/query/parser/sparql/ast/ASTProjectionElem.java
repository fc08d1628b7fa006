package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A projected variable or expression; child 1, if present, is the variable of AS.
 */
public class ASTProjectionElem extends SimpleNode {

	public ASTVar getAlias() {
		return jjtGetNumChildren() > 1 ? (ASTVar) jjtGetChild(1) : null;
	}
}
