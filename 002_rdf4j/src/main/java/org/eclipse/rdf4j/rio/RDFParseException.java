package org.eclipse.rdf4j.rio;

import org.eclipse.rdf4j.common.exception.RDF4JException;

/**
 * A syntax or data error in RDF input, with the line and column where it was found (-1 where unknown).
 */
public class RDFParseException extends RDF4JException {

	private static final long serialVersionUID = 1L;

	private final long lineNo;

	private final long columnNo;

	public RDFParseException(String message) {
		this(message, -1, -1);
	}

	public RDFParseException(String message, long lineNo, long columnNo) {
		super(withLocation(message, lineNo, columnNo));
		this.lineNo = lineNo;
		this.columnNo = columnNo;
	}

	public RDFParseException(String message, Throwable cause, long lineNo, long columnNo) {
		super(withLocation(message, lineNo, columnNo), cause);
		this.lineNo = lineNo;
		this.columnNo = columnNo;
	}

	public long getLineNumber() {
		return lineNo;
	}

	public long getColumnNumber() {
		return columnNo;
	}

	/**
	 * Appends the location, unless the message (of a rethrown exception) already holds it.
	 */
	private static String withLocation(String message, long lineNo, long columnNo) {
		if (lineNo < 1) {
			return message;
		}
		String location = columnNo < 1 ? " [line " + lineNo + "]" : " [line " + lineNo + ", column " + columnNo + "]";
		return message != null && message.contains(location) ? message : message + location;
	}
}
