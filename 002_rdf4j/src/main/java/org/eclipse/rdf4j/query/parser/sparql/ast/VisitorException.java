package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * Thrown by a visitor of the syntax tree when the tree does not make a valid operation.
 */
public class VisitorException extends Exception {

	private static final long serialVersionUID = 1L;

	public VisitorException(String message) {
		super(message);
	}

	public VisitorException(String message, Throwable cause) {
		super(message, cause);
	}
}
