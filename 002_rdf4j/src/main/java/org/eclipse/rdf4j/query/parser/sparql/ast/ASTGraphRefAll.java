package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A graph reference: DEFAULT, NAMED, ALL, or GRAPH with the graph as child.
 */
public class ASTGraphRefAll extends SimpleNode {

	private String scope;

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
