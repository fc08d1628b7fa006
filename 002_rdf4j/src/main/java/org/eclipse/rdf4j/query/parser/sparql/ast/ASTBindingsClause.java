package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A VALUES clause after a query: its variables, then its rows.
 */
public class ASTBindingsClause extends SimpleNode {
}
