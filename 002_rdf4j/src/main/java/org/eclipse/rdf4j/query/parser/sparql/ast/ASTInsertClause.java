package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The INSERT template of a modify.
 */
public class ASTInsertClause extends SimpleNode {
}
