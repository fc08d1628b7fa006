package org.eclipse.rdf4j.rio;

/**
 * Creates parsers for one format; registered as a service in {@link RDFParserRegistry}.
 */
public interface RDFParserFactory {

	RDFFormat getRDFFormat();

	RDFParser getParser();
}
