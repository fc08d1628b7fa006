package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * Thrown when the text holds a character sequence that makes no token.
 */
public class TokenMgrError extends Error {

	private static final long serialVersionUID = 1L;

	public TokenMgrError(String message, int line, int column) {
		super(message + " (line " + line + ", column " + column + ")");
	}
}
