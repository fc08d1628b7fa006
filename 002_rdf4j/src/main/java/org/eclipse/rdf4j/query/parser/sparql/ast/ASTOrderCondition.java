/*
 * One ORDER BY condition whose child is the ordering expression; ascending is true unless DESC was
 * written.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * One ordering expression.
 */
public class ASTOrderCondition extends SimpleNode {

	private boolean ascending;

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}
}
