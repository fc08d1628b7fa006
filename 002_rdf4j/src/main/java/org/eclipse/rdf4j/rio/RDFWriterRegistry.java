package org.eclipse.rdf4j.rio;

/**
 * The writer factories on the class path, by format.
 */
public class RDFWriterRegistry extends FormatRegistry<RDFWriterFactory> {

	private static final RDFWriterRegistry INSTANCE = new RDFWriterRegistry();

	private RDFWriterRegistry() {
		super(RDFWriterFactory.class, RDFWriterFactory::getRDFFormat);
	}

	public static RDFWriterRegistry getInstance() {
		return INSTANCE;
	}
}
