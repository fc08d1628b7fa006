package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The root of a parsed update request: its operations, each in an update container.
 */
public class ASTUpdateSequence extends SimpleNode {
}
