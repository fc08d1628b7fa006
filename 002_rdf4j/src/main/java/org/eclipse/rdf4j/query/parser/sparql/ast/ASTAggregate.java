/*
 * Holds the details of one aggregate call as parsed: its name, whether DISTINCT was given, and the
 * GROUP_CONCAT separator, each set and read back unchanged.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * SUM, MIN, MAX, AVG, SAMPLE or GROUP_CONCAT with its expression.
 */
public class ASTAggregate extends SimpleNode {

	private String name;

	private boolean distinct;

	/**
	 * Stays null until set.
	 */
	private String separator;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}
}
