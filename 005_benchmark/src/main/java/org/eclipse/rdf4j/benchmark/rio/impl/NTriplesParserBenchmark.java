package org.eclipse.rdf4j.benchmark.rio.impl;

import org.eclipse.rdf4j.rio.RDFFormat;

/**
 * N-Triples parser throughput on a themed dataset.
 */
public class NTriplesParserBenchmark extends AbstractParserBenchmark {

	@Override
	protected RDFFormat format() {
		return RDFFormat.NTRIPLES;
	}
}
