package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The where clause; its child is the group graph pattern.
 */
public class ASTWhereClause extends SimpleNode {
}
