package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * IN: child 0 is the value, the others the list.
 */
public class ASTIn extends SimpleNode {
}
