package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The conjunction of its children.
 */
public class ASTAnd extends SimpleNode {
}
