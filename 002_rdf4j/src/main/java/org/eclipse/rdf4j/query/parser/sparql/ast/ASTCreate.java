/*
 * A CREATE GRAPH operation whose only child is the graph IRI; silent records a SILENT keyword.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * CREATE with its graph.
 */
public class ASTCreate extends SimpleNode {

	private boolean silent;

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}
}
