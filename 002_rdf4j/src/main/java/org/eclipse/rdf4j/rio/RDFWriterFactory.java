package org.eclipse.rdf4j.rio;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Creates writers for one format; registered as a service in {@link RDFWriterRegistry}.
 */
public interface RDFWriterFactory {

	RDFFormat getRDFFormat();

	RDFWriter getWriter(OutputStream out);

	RDFWriter getWriter(Writer writer);
}
