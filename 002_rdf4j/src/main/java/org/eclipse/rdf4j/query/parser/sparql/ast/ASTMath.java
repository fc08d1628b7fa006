package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * An arithmetic operation on its two children.
 */
public class ASTMath extends SimpleNode {

	private String operator;

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
}
