package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * NOT EXISTS with its group.
 */
public class ASTNotExists extends SimpleNode {
}
