/*
 * The LIMIT value, read from a single integer token as a long; the parser adds at most one per
 * query.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * LIMIT.
 */
public class ASTLimit extends SimpleNode {

	private long value;

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
