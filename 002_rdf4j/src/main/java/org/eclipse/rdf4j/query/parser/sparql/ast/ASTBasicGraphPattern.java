package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A block of triple patterns.
 */
public class ASTBasicGraphPattern extends SimpleNode {
}
