package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * FROM or FROM NAMED with its graph.
 */
public class ASTDatasetClause extends SimpleNode {

	private boolean named;

	public boolean isNamed() {
		return named;
	}

	public void setNamed(boolean named) {
		this.named = named;
	}
}
