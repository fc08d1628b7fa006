/*
 * A variable whose name is stored without its leading ? or $ character.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A variable.
 */
public class ASTVar extends SimpleNode {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
