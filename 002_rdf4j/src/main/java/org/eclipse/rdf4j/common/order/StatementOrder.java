package org.eclipse.rdf4j.common.order;

/**
 * The statement component by which a statement source can return its statements in order: subject, predicate, object
 * or context.
 */
public enum StatementOrder {
	S,
	P,
	O,
	C
}
