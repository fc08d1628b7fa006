package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * BIND: child 0 is the expression, child 1 the variable.
 */
public class ASTBind extends SimpleNode {
}
