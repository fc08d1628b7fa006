package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * The union of its two children.
 */
public class ASTUnionGraphPattern extends SimpleNode {
}
