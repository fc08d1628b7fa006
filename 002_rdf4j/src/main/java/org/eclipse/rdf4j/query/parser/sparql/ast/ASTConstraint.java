package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A FILTER with its expression.
 */
public class ASTConstraint extends SimpleNode {
}
