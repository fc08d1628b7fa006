/*
 * A DESCRIBE query; getDescribe returns its first ASTDescribe child, or null.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A DESCRIBE query.
 */
public class ASTDescribeQuery extends ASTQuery {

	public ASTDescribe getDescribe() {
		return jjtGetChild(ASTDescribe.class);
	}
}
