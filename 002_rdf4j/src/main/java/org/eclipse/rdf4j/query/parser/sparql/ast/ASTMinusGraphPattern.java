package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * MINUS with its group.
 */
public class ASTMinusGraphPattern extends SimpleNode {
}
