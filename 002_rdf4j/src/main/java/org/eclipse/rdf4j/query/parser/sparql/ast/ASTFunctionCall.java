package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A call of a function by IRI: child 0 is the IRI, then the arguments; distinct for a custom aggregate.
 */
public class ASTFunctionCall extends SimpleNode {

	private boolean distinct;

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}
}
