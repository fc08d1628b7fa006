package org.eclipse.rdf4j.rio.nquads;

import java.io.IOException;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.ntriples.NTriplesParser;

/**
 * Reads N-Quads: N-Triples lines with an optional graph label (an IRI or a blank node) before the '.'.
 */
public class NQuadsParser extends NTriplesParser {

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.NQUADS;
	}

	@Override
	protected Resource parseContext() throws IOException, RDFParseException {
		return parseSubject();
	}
}
