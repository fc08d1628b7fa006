package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The resources of a DESCRIBE, or * when wildcard.
 */
public class ASTDescribe extends SimpleNode {

	private boolean wildcard;

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard(boolean wildcard) {
		this.wildcard = wildcard;
	}
}
