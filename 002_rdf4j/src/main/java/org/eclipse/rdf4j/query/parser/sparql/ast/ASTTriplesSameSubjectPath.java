package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * Triple patterns with one subject: child 0 is the subject, child 1, if present, its property list.
 */
public class ASTTriplesSameSubjectPath extends SimpleNode {
}
