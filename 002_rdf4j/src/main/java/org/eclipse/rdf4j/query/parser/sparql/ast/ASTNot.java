package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The negation of its child.
 */
public class ASTNot extends SimpleNode {
}
