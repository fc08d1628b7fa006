package org.eclipse.rdf4j.query.parser;

/**
 * A parsed query or update, with the text it was parsed from.
 */
public abstract class ParsedOperation {

	private final String sourceString;

	protected ParsedOperation(String sourceString) {
		this.sourceString = sourceString;
	}

	public String getSourceString() {
		return sourceString;
	}
}
