/*
 * Pairs the N-Triples format with its parser; every call to getParser returns a new
 * NTriplesParser.
 */
package org.eclipse.rdf4j.rio.ntriples;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.RDFParserFactory;

/**
 * Creates N-Triples parsers.
 */
public class NTriplesParserFactory implements RDFParserFactory {

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.NTRIPLES;
	}

	@Override
	public RDFParser getParser() {
		return new NTriplesParser();
	}
}
