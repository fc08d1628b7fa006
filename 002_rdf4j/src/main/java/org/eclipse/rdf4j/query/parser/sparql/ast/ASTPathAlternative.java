package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * Path alternatives (|): its path sequences.
 */
public class ASTPathAlternative extends SimpleNode {
}
