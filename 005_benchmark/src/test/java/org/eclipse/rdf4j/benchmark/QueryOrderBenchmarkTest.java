/*
 * Runs QueryOrderBenchmark once at small parameters: setup, one selectAll, and tearDown in finally
 * even if selectAll throws.
 */
package org.eclipse.rdf4j.benchmark;

import org.junit.jupiter.api.Test;

class QueryOrderBenchmarkTest {

	@Test
	void setupOneInvocationAndTearDownRun() {
		QueryOrderBenchmark benchmark = new QueryOrderBenchmark();
		benchmark.countk = 1;
		benchmark.limit = 10;
		benchmark.syncThreshold = 100;
		benchmark.setup();
		try {
			benchmark.selectAll();
		} finally {
			benchmark.tearDown();
		}
	}
}
