package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * USING or USING NAMED with its graph.
 */
public class ASTUsingClause extends SimpleNode {

	private boolean named;

	public boolean isNamed() {
		return named;
	}

	public void setNamed(boolean named) {
		this.named = named;
	}
}
