package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A VALUES block inside a group: its variables, then its rows.
 */
public class ASTInlineData extends SimpleNode {
}
