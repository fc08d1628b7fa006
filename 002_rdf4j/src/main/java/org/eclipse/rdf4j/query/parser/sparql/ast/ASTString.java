package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The text of a literal.
 */
public class ASTString extends SimpleNode {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
