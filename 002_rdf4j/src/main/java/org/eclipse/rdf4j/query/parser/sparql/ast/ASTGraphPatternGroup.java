package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A group graph pattern.
 */
public class ASTGraphPatternGroup extends SimpleNode {
}
