/*
 * A DROP operation whose single child is a graph reference node; silent records whether SILENT
 * followed the keyword.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * DROP with its graph reference.
 */
public class ASTDrop extends SimpleNode {

	private boolean silent;

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}
}
