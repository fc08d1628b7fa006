package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * Objects, each followed by its own annotation suffixes.
 */
public class ASTObjectList extends SimpleNode {
}
