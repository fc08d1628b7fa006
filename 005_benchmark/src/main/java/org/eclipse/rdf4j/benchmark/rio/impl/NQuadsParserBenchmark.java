package org.eclipse.rdf4j.benchmark.rio.impl;

import org.eclipse.rdf4j.rio.RDFFormat;

/**
 * N-Quads parser throughput on a themed dataset.
 */
public class NQuadsParserBenchmark extends AbstractParserBenchmark {

	@Override
	protected RDFFormat format() {
		return RDFFormat.NQUADS;
	}
}
