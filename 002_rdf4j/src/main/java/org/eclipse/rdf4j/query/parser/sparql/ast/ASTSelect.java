/*
 * The projection of a SELECT. Distinct and reduced come from the keywords after SELECT, and the
 * parser never sets both. Wildcard marks SELECT *, which leaves the node without children;
 * otherwise each child is an ASTProjectionElem.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The projection of a SELECT: its elements, or * when wildcard.
 */
public class ASTSelect extends SimpleNode {

	private boolean distinct;

	private boolean reduced;

	private boolean wildcard;

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public boolean isReduced() {
		return reduced;
	}

	public void setReduced(boolean reduced) {
		this.reduced = reduced;
	}

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard(boolean wildcard) {
		this.wildcard = wildcard;
	}
}
