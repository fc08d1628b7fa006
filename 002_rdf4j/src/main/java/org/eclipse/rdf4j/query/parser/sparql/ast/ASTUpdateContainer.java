package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * One operation of an update request with the base and prefix declarations before it.
 */
public class ASTUpdateContainer extends SimpleNode {

	public SimpleNode getUpdate() {
		for (Node child : jjtGetChildren()) {
			if (!(child instanceof ASTBaseDecl || child instanceof ASTPrefixDecl)) {
				return (SimpleNode) child;
			}
		}
		return null;
	}
}
