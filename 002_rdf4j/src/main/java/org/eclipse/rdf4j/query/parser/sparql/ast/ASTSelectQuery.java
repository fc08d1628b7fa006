package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A SELECT query or subquery.
 */
public class ASTSelectQuery extends ASTQuery {

	public ASTSelect getSelect() {
		return jjtGetChild(ASTSelect.class);
	}
}
