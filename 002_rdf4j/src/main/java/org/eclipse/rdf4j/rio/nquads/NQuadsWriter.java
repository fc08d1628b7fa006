package org.eclipse.rdf4j.rio.nquads;

import java.io.OutputStream;
import java.io.Writer;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.ntriples.NTriplesWriter;

/**
 * Writes N-Quads: N-Triples lines with the statement's graph, if it has one.
 */
public class NQuadsWriter extends NTriplesWriter {

	public NQuadsWriter(OutputStream out) {
		super(out);
	}

	public NQuadsWriter(Writer writer) {
		super(writer);
	}

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.NQUADS;
	}

	@Override
	protected boolean writesContexts() {
		return true;
	}
}
