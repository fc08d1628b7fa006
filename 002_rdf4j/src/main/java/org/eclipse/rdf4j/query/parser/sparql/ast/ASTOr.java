package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The disjunction of its children.
 */
public class ASTOr extends SimpleNode {
}
