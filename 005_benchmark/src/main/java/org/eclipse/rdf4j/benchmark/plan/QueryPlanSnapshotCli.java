/*
 * Command-line entry that either works on snapshot files already in a directory or captures a new
 * one. Parsed options pick the mode: directory runs are loaded, filtered by query id, fingerprint
 * and run name, then shown, compared or listed; capture mode instead generates a themed dataset in
 * a memory store, captures the plan of one catalogue query and compares it with the latest other
 * stored run of that query.
 */
package org.eclipse.rdf4j.benchmark.plan;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.eclipse.rdf4j.benchmark.common.ThemeQueryCatalog;
import org.eclipse.rdf4j.benchmark.common.plan.QueryPlanCapture;
import org.eclipse.rdf4j.benchmark.common.plan.QueryPlanCaptureContext;
import org.eclipse.rdf4j.benchmark.common.plan.QueryPlanSnapshot;
import org.eclipse.rdf4j.benchmark.plan.QueryPlanSnapshotComparator.SnapshotRun;
import org.eclipse.rdf4j.benchmark.rio.util.ThemeDataSetGenerator;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.queryrender.sparql.TupleExprIRRenderer;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

/**
 * Lists, shows and compares the query-plan snapshots that {@link QueryPlanCapture} wrote to a directory, and captures
 * the plan of a themed catalog query on its generated dataset in a memory store. A capture is written to the directory
 * when {@value QueryPlanCapture#ENABLE_CAPTURE_PROPERTY} is true, and is compared with the latest other run of the
 * same query.
 */
public final class QueryPlanSnapshotCli {

	private QueryPlanSnapshotCli() {
	}

	public static void main(String[] args) throws IOException {
		QueryPlanSnapshotCliOptions options;
		try {
			// Bad arguments print the parser's message and end the process with status 2; the
			// return after exit satisfies Java's definite-assignment rule for options.
			options = QueryPlanSnapshotCliOptions.parse(args);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.exit(2);
			return;
		}
		run(options, System.out);
	}

	static void run(QueryPlanSnapshotCliOptions options, PrintStream out) throws IOException {
		if (options.theme != null) {
			// Capture mode replaces any given query id with theme and query number, e.g. LIBRARY
			// and 2 give library-2, so stored runs of that query are found again under one id.
			options.queryId = options.theme.name().toLowerCase(Locale.ROOT) + "-" + options.query;
			captureAndCompare(options, out);
			return;
		}
		List<SnapshotRun> runs = QueryPlanSnapshotComparator.filterRuns(
				QueryPlanSnapshotComparator.loadRuns(options.directory, new QueryPlanCapture()),
				options.queryId, options.fingerprint, options.runName);
		// Only one action runs, tested in this order: show one run, compare two chosen runs,
		// compare the latest with the one before, or list all.
		if (options.show != null) {
			QueryPlanSnapshotComparator.printRunDetails(out, QueryPlanSnapshotComparator.runAtIndex(runs, options.show));
		} else if (options.compareLeft != null) {
			QueryPlanSnapshotComparator.printComparison(out,
					QueryPlanSnapshotComparator.runAtIndex(runs, options.compareLeft),
					QueryPlanSnapshotComparator.runAtIndex(runs, options.compareRight), options.diffMode);
		} else if (options.compareLatest) {
			SnapshotRun latest = QueryPlanSnapshotComparator.runAtIndex(runs, 0);
			// The second run is found by excluding the path of the first, so a single match leaves
			// nothing to compare.
			SnapshotRun previous = QueryPlanSnapshotComparator.latestExcludingPath(runs, latest.path());
			if (previous == null) {
				out.println("Only one matching run; nothing to compare.");
			} else {
				QueryPlanSnapshotComparator.printComparison(out, previous, latest, options.diffMode);
			}
		} else {
			QueryPlanSnapshotComparator.printRunList(out, runs);
		}
	}

	private static void captureAndCompare(QueryPlanSnapshotCliOptions options, PrintStream out) throws IOException {
		String query = ThemeQueryCatalog.queryFor(options.theme, options.query);
		QueryPlanCaptureContext context = QueryPlanCaptureContext.builder()
				.outputDirectory(options.directory)
				.queryId(options.queryId)
				.queryString(query)
				.benchmark(QueryPlanSnapshotCli.class.getSimpleName())
				.tupleExprRenderer(expr -> new TupleExprIRRenderer(new TupleExprIRRenderer.Config()).render(expr, null))
				.build();
		QueryPlanCapture capture = new QueryPlanCapture();
		SailRepository repository = new SailRepository(new MemoryStore());
		SnapshotRun current;
		Path written = null;
		try (RepositoryConnection connection = repository.getConnection()) {
			// The dataset is loaded in one transaction and committed before the query is prepared.
			connection.begin();
			ThemeDataSetGenerator.generate(options.theme, options.size, new AbstractRDFHandler() {
				@Override
				public void handleStatement(Statement st) {
					connection.add(st.getSubject(), st.getPredicate(), st.getObject());
				}
			});
			connection.commit();
			// A written capture is not kept in memory: current stays null and is taken later from
			// the reloaded runs; otherwise the snapshot is wrapped as an unsaved run.
			if (QueryPlanCapture.isCaptureEnabled()) {
				written = capture.captureAndWrite(context, () -> connection.prepareTupleQuery(query));
				out.println("Wrote " + written.toAbsolutePath());
				current = null;
			} else {
				QueryPlanSnapshot snapshot = capture.capture(context, () -> connection.prepareTupleQuery(query));
				current = QueryPlanSnapshotComparator.inMemoryRun(snapshot);
			}
		} finally {
			repository.shutDown();
		}
		List<SnapshotRun> runs = QueryPlanSnapshotComparator.filterRuns(
				QueryPlanSnapshotComparator.loadRuns(options.directory, capture), options.queryId, null, null);
		if (current == null) {
			current = QueryPlanSnapshotComparator.runAtIndex(runs, 0);
		}
		// The file just written is excluded so the capture is not compared with itself; without a
		// previous run only the current one is printed.
		SnapshotRun previous = QueryPlanSnapshotComparator.latestExcludingPath(runs, written);
		if (previous == null) {
			QueryPlanSnapshotComparator.printRunDetails(out, current);
		} else {
			QueryPlanSnapshotComparator.printComparison(out, previous, current, options.diffMode);
		}
	}
}
