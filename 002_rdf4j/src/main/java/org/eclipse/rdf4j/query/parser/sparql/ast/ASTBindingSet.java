package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * One row of a VALUES block.
 */
public class ASTBindingSet extends SimpleNode {
}
