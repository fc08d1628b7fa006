package org.eclipse.rdf4j.rio;

/**
 * An {@link RDFHandler} that writes the events it receives in one RDF format.
 */
public interface RDFWriter extends RDFHandler {

	RDFFormat getRDFFormat();

	void setWriterConfig(WriterConfig config);

	WriterConfig getWriterConfig();
}
