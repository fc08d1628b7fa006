package org.eclipse.rdf4j.benchmark.rio.impl;

import org.eclipse.rdf4j.rio.RDFFormat;

/**
 * Turtle parser throughput on a themed dataset.
 */
public class TurtleParserBenchmark extends AbstractParserBenchmark {

	@Override
	protected RDFFormat format() {
		return RDFFormat.TURTLE;
	}
}
