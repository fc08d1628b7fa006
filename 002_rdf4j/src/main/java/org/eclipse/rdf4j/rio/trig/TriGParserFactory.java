/*
 * Pairs the TriG format with its parser; every call to getParser returns a new TriGParser.
 */
package org.eclipse.rdf4j.rio.trig;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.RDFParserFactory;

/**
 * Creates TriG parsers.
 */
public class TriGParserFactory implements RDFParserFactory {

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.TRIG;
	}

	@Override
	public RDFParser getParser() {
		return new TriGParser();
	}
}
