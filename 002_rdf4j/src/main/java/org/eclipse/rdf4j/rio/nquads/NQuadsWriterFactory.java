package org.eclipse.rdf4j.rio.nquads;

import java.io.OutputStream;
import java.io.Writer;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.RDFWriterFactory;

/**
 * Creates N-Quads writers.
 */
public class NQuadsWriterFactory implements RDFWriterFactory {

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.NQUADS;
	}

	@Override
	public RDFWriter getWriter(OutputStream out) {
		return new NQuadsWriter(out);
	}

	@Override
	public RDFWriter getWriter(Writer writer) {
		return new NQuadsWriter(writer);
	}
}
