package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * ADD: child 0 is the source, child 1 the target.
 */
public class ASTAdd extends SimpleNode {

	private boolean silent;

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}
}
