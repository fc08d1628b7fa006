package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * LOAD: child 0 is the source, child 1, if present, the graph.
 */
public class ASTLoad extends SimpleNode {

	private boolean silent;

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}
}
