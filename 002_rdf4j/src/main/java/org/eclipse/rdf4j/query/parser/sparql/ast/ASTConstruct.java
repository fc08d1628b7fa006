package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The template of a CONSTRUCT; wildcard for CONSTRUCT WHERE.
 */
public class ASTConstruct extends SimpleNode {

	private boolean wildcard;

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard(boolean wildcard) {
		this.wildcard = wildcard;
	}
}
