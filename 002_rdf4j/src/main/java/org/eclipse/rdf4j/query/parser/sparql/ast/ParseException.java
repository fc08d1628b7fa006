package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A syntax error, with the line and column where it was found.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int line;

	private final int column;

	public ParseException(String message, int line, int column) {
		super(message + " (line " + line + ", column " + column + ")");
		this.line = line;
		this.column = column;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}
}
