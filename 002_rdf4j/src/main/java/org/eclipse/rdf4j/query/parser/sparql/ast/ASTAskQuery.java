package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * An ASK query.
 */
public class ASTAskQuery extends ASTQuery {
}
