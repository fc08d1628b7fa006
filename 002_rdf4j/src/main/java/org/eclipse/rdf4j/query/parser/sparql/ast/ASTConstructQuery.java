/*
 * A CONSTRUCT query whose template is its first ASTConstruct child, or null if there is none.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A CONSTRUCT query.
 */
public class ASTConstructQuery extends ASTQuery {

	public ASTConstruct getConstruct() {
		return jjtGetChild(ASTConstruct.class);
	}
}
