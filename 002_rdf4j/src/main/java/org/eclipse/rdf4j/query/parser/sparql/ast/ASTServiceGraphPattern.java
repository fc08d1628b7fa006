package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * SERVICE: child 0 is the endpoint, child 1 the group.
 */
public class ASTServiceGraphPattern extends SimpleNode {

	private boolean silent;

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}
}
