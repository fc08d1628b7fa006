package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * WITH with its graph.
 */
public class ASTWithClause extends SimpleNode {
}
