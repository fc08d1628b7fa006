package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * DELETE/INSERT ... WHERE: an optional WITH graph, the clauses, USING clauses and the where clause.
 */
public class ASTModify extends SimpleNode {
}
