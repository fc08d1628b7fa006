package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * UNDEF in a VALUES row.
 */
public class ASTUndef extends SimpleNode {
}
