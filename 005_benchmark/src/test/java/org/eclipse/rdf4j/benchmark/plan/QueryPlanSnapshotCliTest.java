/*
 * Drives QueryPlanSnapshotCli through its option parser and captures what it prints as a UTF-8
 * string. The first test writes three snapshots into a temporary directory, then checks the
 * listing and a comparison of a freshly captured TRAIN query with the latest saved run of it. The
 * second test enables capture by system property and checks that the snapshot the CLI writes
 * carries the rendered query at both the optimized and the telemetry level.
 */
package org.eclipse.rdf4j.benchmark.plan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.rdf4j.benchmark.common.ThemeQueryCatalog;
import org.eclipse.rdf4j.benchmark.common.plan.QueryPlanCapture;
import org.eclipse.rdf4j.benchmark.common.plan.QueryPlanCaptureContext;
import org.eclipse.rdf4j.benchmark.common.plan.QueryPlanExplanation;
import org.eclipse.rdf4j.benchmark.rio.util.ThemeDataSetGenerator.Theme;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryPlanSnapshotCliTest {

	@Test
	void listsSavedRunsAndComparesAFreshCaptureWithTheLatest(@TempDir Path dir) throws Exception {
		SailRepository repository = new SailRepository(new MemoryStore());
		try (RepositoryConnection connection = repository.getConnection()) {
			// Query index 1 is captured twice, so three snapshots are written and train-1 has more
			// than one run; the listing is expected to show index [2] and no [3].
			for (int index : new int[] { 0, 1, 1 }) {
				String query = ThemeQueryCatalog.queryFor(Theme.TRAIN, index);
				QueryPlanCaptureContext context = QueryPlanCaptureContext.builder()
						.outputDirectory(dir)
						.queryId("train-" + index)
						.queryString(query)
						.build();
				// The supplier prepares the query on the open connection, so capture must finish
				// before the try block closes it.
				new QueryPlanCapture().captureAndWrite(context, () -> connection.prepareTupleQuery(query));
			}
		} finally {
			// The repository is shut down in finally, after the connection is closed by
			// try-with-resources.
			repository.shutDown();
		}
		String list = run("--dir", dir.toString());
		// Captures TRAIN query 1 in memory and compares it with the latest train-1 run on disk;
		// the assertions expect the unoptimized fingerprint and the optimized plan to be the same.
		String compare = run("--dir", dir.toString(), "--theme", "TRAIN", "--query", "1", "--size", "20");
		assertTrue(list.contains("[2]") && !list.contains("[3]"), list);
		assertTrue(compare.contains("right: in-memory snapshot"), compare);
		assertTrue(compare.contains("unoptimizedFingerprint: same"), compare);
		assertTrue(compare.contains("optimized: tupleExprJson=same, irRenderedQuery=same, structure=same"), compare);
	}

	@Test
	void writesASnapshotWhoseLevelsCarryTheRenderedQuery(@TempDir Path dir) throws Exception {
		// The property is cleared in finally so that capture stays off for other tests in the same
		// JVM.
		System.setProperty(QueryPlanCapture.ENABLE_CAPTURE_PROPERTY, "true");
		try {
			run("--dir", dir.toString(), "--theme", "TRAIN", "--query", "2", "--size", "20");
		} finally {
			System.clearProperty(QueryPlanCapture.ENABLE_CAPTURE_PROPERTY);
		}
		Path written;
		try (Stream<Path> files = Files.list(dir)) {
			// The temporary directory is fresh, so the first listed file is taken to be the
			// snapshot this run wrote.
			written = files.findFirst().orElseThrow();
		}
		Map<String, QueryPlanExplanation> levels = new QueryPlanCapture().readSnapshot(written).getExplanations();
		// When a level has no rendered query, the failure message shows that level's rendering
		// error.
		for (String level : List.of("optimized", "telemetry")) {
			String rendered = levels.get(level).getIrRenderedQuery();
			assertTrue(rendered != null && rendered.startsWith("SELECT ?line (COUNT(DISTINCT ?section) AS ?sectionCount)")
					&& rendered.contains("GROUP BY ?line"), level + ": " + levels.get(level).getIrRenderingError());
		}
	}

	private static String run(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on and the same charset is used to decode, so the returned string holds
		// everything printed.
		QueryPlanSnapshotCli.run(QueryPlanSnapshotCliOptions.parse(args), new PrintStream(out, true, StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8);
	}
}
