package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A path sequence (/): its path elements.
 */
public class ASTPathSequence extends SimpleNode {
}
