/*
 * Pairs the TriG format with writers; each getWriter overload returns a new TriGWriter over the
 * given stream or character writer.
 */
package org.eclipse.rdf4j.rio.trig;

import java.io.OutputStream;
import java.io.Writer;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.RDFWriterFactory;

/**
 * Creates TriG writers.
 */
public class TriGWriterFactory implements RDFWriterFactory {

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.TRIG;
	}

	@Override
	public RDFWriter getWriter(OutputStream out) {
		return new TriGWriter(out);
	}

	@Override
	public RDFWriter getWriter(Writer writer) {
		return new TriGWriter(writer);
	}
}
