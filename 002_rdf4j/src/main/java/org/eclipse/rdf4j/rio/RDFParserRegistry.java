package org.eclipse.rdf4j.rio;

/**
 * The parser factories on the class path, by format.
 */
public class RDFParserRegistry extends FormatRegistry<RDFParserFactory> {

	private static final RDFParserRegistry INSTANCE = new RDFParserRegistry();

	private RDFParserRegistry() {
		super(RDFParserFactory.class, RDFParserFactory::getRDFFormat);
	}

	public static RDFParserRegistry getInstance() {
		return INSTANCE;
	}
}
