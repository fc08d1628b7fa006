package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * OPTIONAL with its group.
 */
public class ASTOptionalGraphPattern extends SimpleNode {
}
