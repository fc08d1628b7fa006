package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A grouping expression; child 1, if present, is the variable of AS.
 */
public class ASTGroupCondition extends SimpleNode {
}
