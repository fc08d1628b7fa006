package org.eclipse.rdf4j.benchmark.rio.impl;

import org.eclipse.rdf4j.rio.RDFFormat;

/**
 * TriG parser throughput on a themed dataset.
 */
public class TrigParserBenchmark extends AbstractParserBenchmark {

	@Override
	protected RDFFormat format() {
		return RDFFormat.TRIG;
	}
}
