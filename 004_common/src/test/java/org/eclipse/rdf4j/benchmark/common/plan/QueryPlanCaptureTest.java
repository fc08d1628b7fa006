/*
 * Captures the plan of one library-theme query twice on an empty memory store and requires both
 * snapshots to agree on fingerprint, explanation levels and optimized tree; then writes a snapshot
 * file, reads it back and finds it again by its fingerprint in the output directory.
 */
package org.eclipse.rdf4j.benchmark.common.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.eclipse.rdf4j.benchmark.common.ThemeQueryCatalog;
import org.eclipse.rdf4j.benchmark.rio.util.ThemeDataSetGenerator.Theme;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryPlanCaptureTest {

	@Test
	void snapshotOfTheSameQueryIsStableAndRoundTrips(@TempDir Path dir) throws Exception {
		String query = ThemeQueryCatalog.queryFor(Theme.LIBRARY, 2);
		SailRepository repository = new SailRepository(new MemoryStore());
		try (RepositoryConnection connection = repository.getConnection()) {
			QueryPlanCaptureContext context = QueryPlanCaptureContext.builder()
					.outputDirectory(dir)
					.queryId("library/2")
					.queryString(query)
					.build();
			QueryPlanCapture capture = new QueryPlanCapture();
			// Each capture receives a supplier that prepares a new query, so the two runs share
			// only the connection.
			QueryPlanSnapshot first = capture.capture(context, () -> connection.prepareTupleQuery(query));
			QueryPlanSnapshot second = capture.capture(context, () -> connection.prepareTupleQuery(query));

			assertNotNull(first.getUnoptimizedFingerprint());
			assertEquals(first.getUnoptimizedFingerprint(), second.getUnoptimizedFingerprint());
			assertEquals(first.getExplanations().keySet(), second.getExplanations().keySet());
			// The optimized tree must exist and be identical across both captures.
			assertNotNull(first.getExplanations().get("optimized").getTupleExprTree());
			assertEquals(first.getExplanations().get("optimized").getTupleExprTree(),
					second.getExplanations().get("optimized").getTupleExprTree());

			Path written = capture.captureAndWrite(context, () -> connection.prepareTupleQuery(query));
			QueryPlanSnapshot read = capture.readSnapshot(written);
			assertEquals(first.getUnoptimizedFingerprint(), read.getUnoptimizedFingerprint());
			assertEquals(query, read.getQueryString());
			// The temporary directory holds only this one written snapshot, so the fingerprint
			// lookup must return that file.
			assertEquals(written, capture.findByUnoptimizedFingerprint(dir, read.getUnoptimizedFingerprint()).get());
		} finally {
			repository.shutDown();
		}
	}
}
