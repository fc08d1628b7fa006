package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * HAVING with its constraints.
 */
public class ASTHavingClause extends SimpleNode {
}
