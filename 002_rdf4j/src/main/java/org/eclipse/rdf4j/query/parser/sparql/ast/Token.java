package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A token of SPARQL text: its kind, its text with Unicode escapes resolved, and the position of its first and last
 * character in the raw text (1-based).
 */
public class Token {

	public int kind;

	public String image;

	public int beginLine;

	public int beginColumn;

	public int endLine;

	public int endColumn;

	/** Where the token begins and ends in the text with escapes resolved. */
	int offset;

	int endOffset;

	@Override
	public String toString() {
		return image;
	}
}
