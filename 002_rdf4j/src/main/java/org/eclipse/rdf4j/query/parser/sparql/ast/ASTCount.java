/*
 * The COUNT aggregate. Distinct is set when DISTINCT follows the opening bracket. Wildcard marks
 * COUNT(*) and COUNT(DISTINCT *); in that case the parser adds no expression child.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * COUNT: its expression, or * when wildcard.
 */
public class ASTCount extends SimpleNode {

	private boolean distinct;

	private boolean wildcard;

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard(boolean wildcard) {
		this.wildcard = wildcard;
	}
}
