package org.eclipse.rdf4j.benchmark.plan;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.eclipse.rdf4j.benchmark.common.plan.QueryPlanCapture;
import org.eclipse.rdf4j.benchmark.rio.util.ThemeDataSetGenerator.Theme;

/**
 * Command-line options of {@link QueryPlanSnapshotCli}: where the snapshots are, which runs to look at, and what to do
 * with them (list by default, show one, compare two, or capture a themed query's plan and compare it with the latest
 * run of that query).
 */
final class QueryPlanSnapshotCliOptions {

	/**
	 * How the explanation plans of two runs are compared. Structure, join algorithms and actual result sizes are always
	 * compared; the cost and result-size estimates only in a mode that includes them.
	 */
	enum DiffMode {
		STRUCTURE("structure", false),
		ESTIMATES("estimates", true);

		final String id;
		final boolean includeEstimates;

		DiffMode(String id, boolean includeEstimates) {
			this.id = id;
			this.includeEstimates = includeEstimates;
		}

		static DiffMode fromId(String id) {
			for (DiffMode mode : values()) {
				if (mode.id.equals(id.toLowerCase(Locale.ROOT))) {
					return mode;
				}
			}
			throw new IllegalArgumentException("Unknown diff mode: " + id);
		}
	}

	Path directory = QueryPlanCapture.resolveOutputDirectory();
	String queryId;
	String fingerprint;
	String runName;
	Integer show;
	Integer compareLeft;
	Integer compareRight;
	boolean compareLatest;
	Theme theme;
	int query;
	int size = 100;
	DiffMode diffMode = DiffMode.STRUCTURE;

	static final String USAGE = String.join("\n",
			"usage: QueryPlanSnapshotCli [--dir DIR] [--query-id ID] [--fingerprint FP] [--run-name NAME]",
			"                            [--show I | --compare I J | --compare-latest | --theme THEME --query N [--size S]]",
			"                            [--diff-mode structure|estimates]",
			"Lists the matching snapshot runs (newest first) unless --show or a comparison is asked for.");

	static QueryPlanSnapshotCliOptions parse(String[] args) {
		QueryPlanSnapshotCliOptions options = new QueryPlanSnapshotCliOptions();
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--dir" -> options.directory = Paths.get(value(args, ++i));
			case "--query-id" -> options.queryId = value(args, ++i);
			case "--fingerprint" -> options.fingerprint = value(args, ++i);
			case "--run-name" -> options.runName = value(args, ++i);
			case "--show" -> options.show = Integer.valueOf(value(args, ++i));
			case "--compare" -> {
				options.compareLeft = Integer.valueOf(value(args, ++i));
				options.compareRight = Integer.valueOf(value(args, ++i));
			}
			case "--compare-latest" -> options.compareLatest = true;
			case "--theme" -> options.theme = Theme.valueOf(value(args, ++i));
			case "--query" -> options.query = Integer.parseInt(value(args, ++i));
			case "--size" -> options.size = Integer.parseInt(value(args, ++i));
			case "--diff-mode" -> options.diffMode = DiffMode.fromId(value(args, ++i));
			default -> throw new IllegalArgumentException("Unknown option: " + args[i] + "\n" + USAGE);
			}
		}
		return options;
	}

	private static String value(String[] args, int index) {
		if (index >= args.length) {
			throw new IllegalArgumentException("Missing value for " + args[index - 1] + "\n" + USAGE);
		}
		return args[index];
	}
}
