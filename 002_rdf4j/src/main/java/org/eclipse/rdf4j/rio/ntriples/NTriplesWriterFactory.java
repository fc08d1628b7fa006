/*
 * Pairs the N-Triples format with writers; each getWriter overload returns a new NTriplesWriter
 * over the stream or character writer it is given.
 */
package org.eclipse.rdf4j.rio.ntriples;

import java.io.OutputStream;
import java.io.Writer;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.RDFWriterFactory;

/**
 * Creates N-Triples writers.
 */
public class NTriplesWriterFactory implements RDFWriterFactory {

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.NTRIPLES;
	}

	@Override
	public RDFWriter getWriter(OutputStream out) {
		return new NTriplesWriter(out);
	}

	@Override
	public RDFWriter getWriter(Writer writer) {
		return new NTriplesWriter(writer);
	}
}
