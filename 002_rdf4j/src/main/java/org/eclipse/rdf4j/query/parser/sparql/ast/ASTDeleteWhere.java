package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * DELETE WHERE with its quad pattern.
 */
public class ASTDeleteWhere extends SimpleNode {
}
