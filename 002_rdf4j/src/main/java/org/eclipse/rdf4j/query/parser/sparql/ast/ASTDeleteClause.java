package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The DELETE template of a modify.
 */
public class ASTDeleteClause extends SimpleNode {
}
