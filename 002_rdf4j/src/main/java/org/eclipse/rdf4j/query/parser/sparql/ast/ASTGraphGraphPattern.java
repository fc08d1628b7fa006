package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * GRAPH: child 0 is the graph, child 1 the group.
 */
public class ASTGraphGraphPattern extends SimpleNode {
}
