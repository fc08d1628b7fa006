package org.eclipse.rdf4j.rio;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.eclipse.rdf4j.model.ValueFactory;

/**
 * Reads RDF in one format and reports it to an {@link RDFHandler}. Relative IRIs resolve against the base IRI.
 */
public interface RDFParser {

	RDFFormat getRDFFormat();

	void setValueFactory(ValueFactory valueFactory);

	void setRDFHandler(RDFHandler handler);

	void setParserConfig(ParserConfig config);

	ParserConfig getParserConfig();

	void parse(InputStream in, String baseURI) throws IOException, RDFParseException, RDFHandlerException;

	void parse(Reader reader, String baseURI) throws IOException, RDFParseException, RDFHandlerException;
}
