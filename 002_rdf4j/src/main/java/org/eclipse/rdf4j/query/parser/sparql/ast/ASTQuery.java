/*
 * Base of every query form. Each single getter scans the children in order and returns the first
 * one of the wanted type, or null when there is none; getDatasetClauseList collects every FROM
 * clause in order and returns an empty list when there are none. The parser adds the projection or
 * template first, then the dataset clauses, where clause, modifiers and VALUES. getWhereClause is
 * null for CONSTRUCT WHERE, and for a DESCRIBE written without a where clause.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

import java.util.List;

/**
 * A query of any form, with its dataset, where clause, solution modifiers and trailing VALUES.
 */
public abstract class ASTQuery extends SimpleNode {

	public ASTWhereClause getWhereClause() {
		return jjtGetChild(ASTWhereClause.class);
	}

	public ASTBindingsClause getBindingsClause() {
		return jjtGetChild(ASTBindingsClause.class);
	}

	public List<ASTDatasetClause> getDatasetClauseList() {
		return jjtGetChildren(ASTDatasetClause.class);
	}

	public ASTGroupClause getGroupClause() {
		return jjtGetChild(ASTGroupClause.class);
	}

	public ASTHavingClause getHavingClause() {
		return jjtGetChild(ASTHavingClause.class);
	}

	public ASTOrderClause getOrderClause() {
		return jjtGetChild(ASTOrderClause.class);
	}

	public ASTLimit getLimit() {
		return jjtGetChild(ASTLimit.class);
	}

	public ASTOffset getOffset() {
		return jjtGetChild(ASTOffset.class);
	}
}
