/*
 * Ties the Turtle format to a fresh TurtleParser for each getParser call, so callers never share
 * parser state.
 */
package org.eclipse.rdf4j.rio.turtle;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.RDFParserFactory;

/**
 * Creates Turtle parsers.
 */
public class TurtleParserFactory implements RDFParserFactory {

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.TURTLE;
	}

	@Override
	public RDFParser getParser() {
		return new TurtleParser();
	}
}
