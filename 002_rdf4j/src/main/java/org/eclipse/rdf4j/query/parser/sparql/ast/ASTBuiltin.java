package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A call of a built-in function by its upper-case name, with its arguments.
 */
public class ASTBuiltin extends SimpleNode {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
