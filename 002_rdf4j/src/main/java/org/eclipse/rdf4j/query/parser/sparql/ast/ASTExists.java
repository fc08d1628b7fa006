package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * EXISTS with its group.
 */
public class ASTExists extends SimpleNode {
}
