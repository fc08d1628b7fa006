/*
 * Checks that every parser benchmark loses no statement: for each of the four formats, writing the
 * LIBRARY theme at size 20 and parsing it back must yield the count the generator emits directly
 * into a counting handler.
 */
package org.eclipse.rdf4j.benchmark.rio.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.rdf4j.benchmark.rio.util.ThemeDataSetGenerator;
import org.eclipse.rdf4j.benchmark.rio.util.ThemeDataSetGenerator.Theme;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;
import org.junit.jupiter.api.Test;

class ParserBenchmarkTest {

	@Test
	void eachFormatParsesBackEveryGeneratedStatement() throws Exception {
		long[] generated = new long[1];
		ThemeDataSetGenerator.generate(Theme.LIBRARY, 20, new AbstractRDFHandler() {
			@Override
			public void handleStatement(Statement st) {
				generated[0]++;
			}
		});
		for (AbstractParserBenchmark benchmark : new AbstractParserBenchmark[] { new NTriplesParserBenchmark(),
				new NQuadsParserBenchmark(), new TurtleParserBenchmark(), new TrigParserBenchmark() }) {
			benchmark.theme = Theme.LIBRARY;
			benchmark.size = 20;
			// setup has to run before parse, because it fills the bytes that parse reads.
			benchmark.setup();
			assertEquals(generated[0], benchmark.parse(), benchmark.getClass().getSimpleName());
		}
	}
}
