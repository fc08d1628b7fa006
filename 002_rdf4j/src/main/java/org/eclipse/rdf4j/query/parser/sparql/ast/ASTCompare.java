package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A comparison of its two children.
 */
public class ASTCompare extends SimpleNode {

	private String operator;

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
}
