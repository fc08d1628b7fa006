package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * GROUP BY with its conditions.
 */
public class ASTGroupClause extends SimpleNode {
}
