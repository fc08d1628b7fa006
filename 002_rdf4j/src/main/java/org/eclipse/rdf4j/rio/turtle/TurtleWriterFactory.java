/*
 * Ties the Turtle format to TurtleWriter. Each getWriter call builds a new writer over the given
 * stream or writer, so writers never share prefixes or held statements.
 */
package org.eclipse.rdf4j.rio.turtle;

import java.io.OutputStream;
import java.io.Writer;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.RDFWriterFactory;

/**
 * Creates Turtle writers.
 */
public class TurtleWriterFactory implements RDFWriterFactory {

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.TURTLE;
	}

	@Override
	public RDFWriter getWriter(OutputStream out) {
		return new TurtleWriter(out);
	}

	@Override
	public RDFWriter getWriter(Writer writer) {
		return new TurtleWriter(writer);
	}
}
