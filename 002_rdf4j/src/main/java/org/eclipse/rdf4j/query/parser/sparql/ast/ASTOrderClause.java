package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * ORDER BY with its conditions.
 */
public class ASTOrderClause extends SimpleNode {
}
