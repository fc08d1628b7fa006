package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The arithmetic negation of its child.
 */
public class ASTNeg extends SimpleNode {
}
