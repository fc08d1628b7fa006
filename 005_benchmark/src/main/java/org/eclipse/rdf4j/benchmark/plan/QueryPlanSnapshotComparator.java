/*
 * Loads query plan snapshot runs from disk, filters and lists them, prints the details of one run,
 * and compares two runs for a command-line tool. loadRuns walks a directory, parses each .json
 * file through the supplied capture reader and sorts the runs newest first by their capturedAt
 * timestamp; filterRuns, latestExcludingPath and runAtIndex then pick runs from that list.
 * compareRuns builds a ComparisonSummary from three parts: per-level explanation diffs, whose
 * semantic parts come from canonical signatures of each explanation's JSON plan tree; an
 * executed-work comparison; and a rule-based diagnosis of the likely cause. printComparison
 * renders that summary together with metadata and feature-flag deltas. All members are static, and
 * the only shared state is a JSON mapper and a compiled pattern.
 */
package org.eclipse.rdf4j.benchmark.plan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.rdf4j.benchmark.common.plan.QueryPlanCapture;
import org.eclipse.rdf4j.benchmark.common.plan.QueryPlanExplanation;
import org.eclipse.rdf4j.benchmark.common.plan.QueryPlanSnapshot;

/**
 * Utilities for inspecting and comparing query plan snapshots for the CLI.
 */
final class QueryPlanSnapshotComparator {

	/**
	 * Shared parser for explanation JSON; semanticDiff calls readTree on it for every compared
	 * level.
	 */
	private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
	/**
	 * Matches an anonymous-variable prefix followed by its generated suffix so canonicalizeType
	 * can replace the suffix, e.g. "_anon_path_x7k" becomes "_anon_path_<normalized>"; this keeps
	 * structure signatures equal when only generated names differ.
	 */
	private static final Pattern ANONYMOUS_VARIABLE_NAME_PATTERN = Pattern
			.compile("(_anon_[A-Za-z]+_)[A-Za-z0-9]+");

	private QueryPlanSnapshotComparator() {
	}

	/**
	 * Load all parseable snapshot JSON files from an output directory.
	 *
	 * @param outputDirectory root directory to scan recursively
	 * @param capture snapshot reader
	 * @return newest-first list of successfully parsed runs
	 * @throws IOException if scanning the directory fails
	 */
	static List<SnapshotRun> loadRuns(Path outputDirectory, QueryPlanCapture capture) throws IOException {
		Objects.requireNonNull(outputDirectory, "outputDirectory");
		Objects.requireNonNull(capture, "capture");

		// A missing directory yields an empty list rather than letting Files.walk throw.
		if (!Files.exists(outputDirectory)) {
			return List.of();
		}

		final List<SnapshotRun> runs = new ArrayList<>();
		// The walk stream holds open directory handles, so try-with-resources closes it; readRun
		// drops unreadable or non-snapshot JSON files instead of failing the whole scan.
		try (Stream<Path> paths = Files.walk(outputDirectory)) {
			paths.filter(Files::isRegularFile)
					.filter(QueryPlanSnapshotComparator::isJsonFile)
					.forEach(path -> readRun(capture, path)
							.ifPresent(runs::add));
		}

		// Descending by epochMillis, so newest first; runs with a missing or unparseable
		// capturedAt carry Long.MIN_VALUE and sort last, and the stable sort keeps walk order
		// among equal timestamps.
		runs.sort((left, right) -> Long.compare(right.epochMillis, left.epochMillis));
		return runs;
	}

	/**
	 * Filter previously loaded runs by optional query id, unoptimized fingerprint, and run name.
	 *
	 * @param runs source runs
	 * @param queryId optional exact query-id filter
	 * @param fingerprint optional exact unoptimized-fingerprint filter
	 * @param runName optional exact run-name filter
	 * @return filtered copy preserving the source order
	 */
	static List<SnapshotRun> filterRuns(
			List<SnapshotRun> runs,
			String queryId,
			String fingerprint,
			String runName) {
		// Each filter is skipped when its argument is null, so filterRuns(runs, null, null, null)
		// returns a copy of all runs; a non-null filter must match exactly, and a run without a
		// runName metadata entry never matches a non-null runName.
		final List<SnapshotRun> filtered = new ArrayList<>();
		for (SnapshotRun run : runs) {
			final boolean matchesQueryId = queryId == null || queryId.equals(run.snapshot.getQueryId());
			final boolean matchesFingerprint = fingerprint == null
					|| fingerprint.equals(run.snapshot.getUnoptimizedFingerprint());
			final boolean matchesRunName = runName == null
					|| runName.equals(resolveRunName(run.snapshot));
			if (matchesQueryId && matchesFingerprint && matchesRunName) {
				filtered.add(run);
			}
		}
		return filtered;
	}

	/**
	 * Return the newest run whose path differs from the excluded path.
	 *
	 * @param runs newest-first runs
	 * @param excludedPath run path to skip
	 * @return first run not equal to the excluded path, or {@code null} when none exists
	 */
	static SnapshotRun latestExcludingPath(List<SnapshotRun> runs, Path excludedPath) {
		for (SnapshotRun run : runs) {
			// A null excludedPath excludes nothing, so the first run is returned; in-memory runs
			// have a null path and so never match the exclusion.
			if (excludedPath != null && excludedPath.equals(run.path)) {
				continue;
			}
			return run;
		}
		// Reached for an empty list or when every run has the excluded path.
		return null;
	}

	/**
	 * Print an indexed list of runs.
	 *
	 * @param out output stream to print to
	 * @param runs runs to list
	 */
	static void printRunList(PrintStream out, List<SnapshotRun> runs) {
		out.println("Matching runs:");
		// The printed index is the list position, which is the value runAtIndex expects.
		for (int i = 0; i < runs.size(); i++) {
			final SnapshotRun run = runs.get(i);
			final String runName = normalize(resolveRunName(run.snapshot));
			out.println("  [" + i + "] "
					+ run.snapshot.getCapturedAt()
					+ "  queryId=" + run.snapshot.getQueryId()
					+ "  runName=" + runName
					+ "  fingerprint=" + run.snapshot.getUnoptimizedFingerprint());
			// In-memory runs have no path, so the location line is omitted.
			if (run.path != null) {
				out.println("       " + run.path.toAbsolutePath());
			}
		}
	}

	/**
	 * Print a human-readable detail view for a single run.
	 *
	 * @param out output stream to print to
	 * @param run run to inspect
	 */
	static void printRunDetails(PrintStream out, SnapshotRun run) {
		Objects.requireNonNull(out, "out");
		Objects.requireNonNull(run, "run");

		final QueryPlanSnapshot snapshot = run.snapshot;
		out.println("Run details:");
		out.println("  capturedAt: " + normalize(snapshot.getCapturedAt()));
		out.println("  queryId: " + normalize(snapshot.getQueryId()));
		out.println("  unoptimizedFingerprint: " + normalize(snapshot.getUnoptimizedFingerprint()));
		if (run.path != null) {
			out.println("  path: " + run.path.toAbsolutePath());
		}
		printStringMap(out, "metadata", snapshot.getMetadata());
		printStringMap(out, "featureFlags", snapshot.getFeatureFlags());

		out.println();
		out.println("=== Results ===");
		out.println("Original query:");
		// An empty indent prints the query lines flush left; printTextBlock also handles null and
		// empty text.
		printTextBlock(out, snapshot.getQueryString(), "");
		printFullExplanations(out, snapshot.getExplanations());
	}

	private static void printFullExplanations(PrintStream out, Map<String, QueryPlanExplanation> explanations) {
		if (explanations == null || explanations.isEmpty()) {
			out.println();
			out.println("No query explanations captured.");
			return;
		}

		// Seeding the insertion-ordered set with the three usual levels prints them first in this
		// fixed order; addAll then appends any other keys in the map's iteration order, and the
		// set ignores duplicates.
		final LinkedHashSet<String> orderedLevels = new LinkedHashSet<>(List.of("unoptimized", "optimized",
				"telemetry"));
		orderedLevels.addAll(explanations.keySet());
		for (String levelKey : orderedLevels) {
			final QueryPlanExplanation explanation = explanations.get(levelKey);
			// Seeded levels absent from the map, and keys mapped to null, are skipped.
			if (explanation == null) {
				continue;
			}

			out.println();
			out.println("=== " + displayLevelName(levelKey, explanation.getLevel()) + " Explanation ===");
			final String explanationText = explanation.getExplanationText();
			if (isPresent(explanationText)) {
				printTextBlock(out, explanationText, "");
			} else {
				out.println("(no explanation text)");
			}

			if (isPresent(explanation.getIrRenderedQuery())) {
				out.println("--- IR Rendered Query ---");
				printTextBlock(out, explanation.getIrRenderedQuery(), "");
			}

			if (isPresent(explanation.getIrRenderingError())) {
				out.println("--- IR Rendering Error ---");
				printTextBlock(out, explanation.getIrRenderingError(), "");
			}
		}
	}

	private static String displayLevelName(String levelKey, String levelValue) {
		// Prefers the explanation's own level value over the map key, then capitalises only the
		// first letter, e.g. "OPTIMIZED" becomes "Optimized"; if both are blank the heading reads
		// Unknown.
		final String base = isPresent(levelValue) ? levelValue : levelKey;
		if (!isPresent(base)) {
			return "Unknown";
		}

		final String lower = base.toLowerCase(Locale.ROOT);
		return lower.substring(0, 1).toUpperCase(Locale.ROOT) + lower.substring(1);
	}

	/**
	 * Print a compact comparison between two runs, including fingerprint, query string, explanation variants, and
	 * metadata/feature-flag deltas.
	 *
	 * @param out output stream to print to
	 * @param left first run
	 * @param right second run
	 */
	static void printComparison(PrintStream out, SnapshotRun left, SnapshotRun right) {
		// Defaults to STRUCTURE mode.
		printComparison(out, left, right, QueryPlanSnapshotCliOptions.DiffMode.STRUCTURE);
	}

	/**
	 * Print a compact comparison between two runs using the requested explanation diff mode.
	 *
	 * @param out output stream to print to
	 * @param left first run
	 * @param right second run
	 * @param diffMode semantic explanation diff mode
	 */
	static void printComparison(
			PrintStream out,
			SnapshotRun left,
			SnapshotRun right,
			QueryPlanSnapshotCliOptions.DiffMode diffMode) {
		// All comparison work is done first; the rest of the method only prints the summary and
		// the two metadata maps, which are diffed here rather than stored in the summary.
		final ComparisonSummary summary = compareRuns(left, right, diffMode);
		out.println("Compare:");
		out.println("  left : " + describeRun(left));
		out.println("  right: " + describeRun(right));
		out.println("  diffMode: " + diffMode.id);
		out.println("  unoptimizedFingerprint: " + summary.unoptimizedFingerprint);
		out.println("  queryString: " + summary.queryString);
		printExplanationDiff(out, summary.explanationDiffs);
		printExecutedWorkComparison(out, summary.executedWorkComparison);
		printPlanDifferenceDiagnosis(out, summary.planDifferenceDiagnosis);
		printMapDiff(out, "metadata", left.snapshot.getMetadata(), right.snapshot.getMetadata());
		printMapDiff(out, "featureFlags", left.snapshot.getFeatureFlags(), right.snapshot.getFeatureFlags());
	}

	/**
	 * Build a structured comparison model between two runs for the requested diff mode.
	 *
	 * @param left left run
	 * @param right right run
	 * @param diffMode semantic explanation diff mode
	 * @return full comparison summary
	 */
	static ComparisonSummary compareRuns(SnapshotRun left, SnapshotRun right, QueryPlanSnapshotCliOptions.DiffMode diffMode) {
		Objects.requireNonNull(left, "left");
		Objects.requireNonNull(right, "right");
		Objects.requireNonNull(diffMode, "diffMode");

		// sameOrDiff treats two nulls as same, so runs that both lack a fingerprint report same.
		final String unoptimizedFingerprint = sameOrDiff(left.snapshot.getUnoptimizedFingerprint(),
				right.snapshot.getUnoptimizedFingerprint());
		final String queryString = sameOrDiff(left.snapshot.getQueryString(), right.snapshot.getQueryString());

		// Union of level keys from both sides, sorted alphabetically, so explanationDiffs is
		// ordered e.g. optimized, telemetry, unoptimized regardless of map order.
		final TreeSet<String> levels = new TreeSet<>();
		final Map<String, QueryPlanExplanation> leftExplanations = left.snapshot.getExplanations();
		final Map<String, QueryPlanExplanation> rightExplanations = right.snapshot.getExplanations();
		if (leftExplanations != null) {
			levels.addAll(leftExplanations.keySet());
		}
		if (rightExplanations != null) {
			levels.addAll(rightExplanations.keySet());
		}

		final LinkedHashMap<String, LevelDiff> explanationDiffs = new LinkedHashMap<>();
		for (String level : levels) {
			final QueryPlanExplanation leftExplanation = leftExplanations == null ? null
					: leftExplanations.get(level);
			final QueryPlanExplanation rightExplanation = rightExplanations == null ? null
					: rightExplanations.get(level);
			// A level present on only one side gets every field set to missing-left or
			// missing-right; if both sides map the key to null, the left check wins and
			// missing-left is used.
			if (leftExplanation == null || rightExplanation == null) {
				final String missingStatus = leftExplanation == null ? "missing-left" : "missing-right";
				explanationDiffs.put(level, LevelDiff.missing(missingStatus));
				continue;
			}

			// Raw string equality of the tuple expression JSON and the rendered IR, unlike the
			// semantic diff below, which compares canonical signatures of the explanation JSON
			// tree.
			final String tupleExprStatus = sameOrDiff(leftExplanation.getTupleExprJson(),
					rightExplanation.getTupleExprJson());
			final String irStatus = sameOrDiff(leftExplanation.getIrRenderedQuery(),
					rightExplanation.getIrRenderedQuery());
			final SemanticDiff semanticDiff = semanticDiff(leftExplanation.getExplanationJson(),
					rightExplanation.getExplanationJson(), diffMode);
			explanationDiffs.put(level, new LevelDiff(
					tupleExprStatus,
					irStatus,
					semanticDiff.structure,
					semanticDiff.joinAlgorithms,
					semanticDiff.actualResultSizes,
					semanticDiff.estimates));
		}

		// Computed from the whole snapshots, independently of the per-level diffs.
		final QueryPlanExecutedWorkComparator.ExecutedWorkComparison executedWorkComparison = QueryPlanExecutedWorkComparator
				.compare(left.snapshot, right.snapshot);

		// Must run after explanationDiffs is complete, because the diagnosis reads its optimized
		// and telemetry/executed entries.
		final PlanDifferenceDiagnosis planDifferenceDiagnosis = diagnosePlanDifference(left.snapshot, right.snapshot,
				explanationDiffs);
		return new ComparisonSummary(unoptimizedFingerprint, queryString, explanationDiffs, executedWorkComparison,
				planDifferenceDiagnosis);
	}

	/**
	 * Wrap an in-memory snapshot in a synthetic run so comparison helpers can be reused.
	 *
	 * @param snapshot current in-memory snapshot
	 * @return pseudo-run carrying the snapshot but no on-disk path
	 */
	static SnapshotRun inMemoryRun(QueryPlanSnapshot snapshot) {
		// A null path marks the run as in-memory for describeRun, printRunList and
		// latestExcludingPath; epochMillis falls back to Long.MIN_VALUE when capturedAt is missing
		// or unparseable.
		return new SnapshotRun(null, snapshot, epochMillis(snapshot));
	}

	/**
	 * Lookup a run by zero-based list index.
	 *
	 * @param runs visible runs
	 * @param index zero-based index
	 * @return matching run
	 */
	static SnapshotRun runAtIndex(List<SnapshotRun> runs, int index) {
		// Rejects negative and too-large indices with IllegalArgumentException instead of the
		// list's own IndexOutOfBoundsException.
		if (index < 0 || index >= runs.size()) {
			throw new IllegalArgumentException("Run index out of range: " + index + ", available 0-"
					+ (runs.size() - 1));
		}
		return runs.get(index);
	}

	private static void printExplanationDiff(PrintStream out, Map<String, LevelDiff> explanationDiffs) {
		out.println("  explanationDiff:");
		for (Map.Entry<String, LevelDiff> entry : explanationDiffs.entrySet()) {
			final LevelDiff levelDiff = entry.getValue();
			out.println("    " + entry.getKey()
					+ ": tupleExprJson=" + levelDiff.tupleExprJson
					+ ", irRenderedQuery=" + levelDiff.irRenderedQuery
					+ ", structure=" + levelDiff.structure
					+ ", joinAlgorithms=" + levelDiff.joinAlgorithms
					+ ", actualResultSizes=" + levelDiff.actualResultSizes
					+ ", estimates=" + levelDiff.estimates);
		}
	}

	private static void printExecutedWorkComparison(
			PrintStream out,
			QueryPlanExecutedWorkComparator.ExecutedWorkComparison comparison) {
		out.println("  executedWorkModel:");
		// A null comparison is reported as missing and an unavailable one prints its own reason;
		// the score lines are skipped in both cases.
		if (comparison == null || !comparison.available()) {
			final String unavailableReason = comparison == null ? "missing" : comparison.unavailableReason();
			out.println("    unavailable: " + normalize(unavailableReason));
			return;
		}

		out.println("    winner=" + comparison.winner() + ", decisionBasis=" + comparison.decisionBasis());
		out.println("    leftScore=" + comparison.leftScore()
				+ ", rightScore=" + comparison.rightScore()
				+ ", scoreDeltaPct=" + comparison.scoreDeltaPct());
		out.println("    topCategoryDeltas=" + comparison.topCategoryDeltas());
		out.println("    topOperatorDeltas=" + comparison.topOperatorDeltas());
		out.println("    topVectorDeltas=" + comparison.topVectorDeltas());
		out.println("    dominantResourceLeft=" + comparison.dominantResourceLeft()
				+ ", dominantResourceRight=" + comparison.dominantResourceRight());
		out.println("    topResourceDeltas=" + comparison.topResourceDeltas());
	}

	private static void printPlanDifferenceDiagnosis(
			PrintStream out,
			PlanDifferenceDiagnosis diagnosis) {
		out.println("  planDifferenceDiagnosis:");
		// A null diagnosis is printed in the same two-line shape, with unknown cause and no
		// evidence.
		if (diagnosis == null) {
			out.println("    likelyCause=unknown");
			out.println("    evidence=<none>");
			return;
		}
		out.println("    likelyCause=" + diagnosis.likelyCause);
		out.println("    evidence=" + diagnosis.evidence);
	}

	private static void printMapDiff(PrintStream out, String title, Map<String, String> left,
			Map<String, String> right) {
		// Sorted union of keys from both maps, so each key on either side is checked once; a key
		// on one side only prints '<null>' for the other, and a key mapped to null on one side and
		// absent on the other counts as unchanged.
		final TreeSet<String> keys = new TreeSet<>();
		if (left != null) {
			keys.addAll(left.keySet());
		}
		if (right != null) {
			keys.addAll(right.keySet());
		}

		int changed = 0;
		out.println("  " + title + "Diff:");
		for (String key : keys) {
			final String leftValue = left == null ? null : left.get(key);
			final String rightValue = right == null ? null : right.get(key);
			if (!Objects.equals(leftValue, rightValue)) {
				changed++;
				out.println("    " + key + ": '" + normalize(leftValue) + "' -> '"
						+ normalize(rightValue) + "'");
			}
		}

		// changed counts printed keys so that identical maps still produce one line.
		if (changed == 0) {
			out.println("    no changes");
		}
	}

	private static String describeRun(SnapshotRun run) {
		if (run.path == null) {
			return "in-memory snapshot";
		}
		return run.path.toAbsolutePath().toString();
	}

	/**
	 * Null-tolerant: two nulls compare as same, and null against a value compares as diff.
	 */
	private static String sameOrDiff(String left, String right) {
		return Objects.equals(left, right) ? "same" : "diff";
	}

	/**
	 * Unlike sameOrDiff, a value absent on either side yields unknown, so diagnosePlanDifference
	 * does not read missing metadata as a difference.
	 */
	private static String equalsIndicator(String left, String right) {
		if (left == null || right == null) {
			return "unknown";
		}
		return Objects.equals(left, right) ? "same" : "diff";
	}

	private static String metadataValue(QueryPlanSnapshot snapshot, String key) {
		if (snapshot == null || snapshot.getMetadata() == null || key == null) {
			return null;
		}
		return snapshot.getMetadata().get(key);
	}

	/**
	 * First looks up the explanation stored under the level key; if it is absent or lacks a
	 * non-blank value for the metric, scans all explanations whose own getLevel matches the level
	 * case-insensitively and returns the first non-blank value found.
	 */
	private static String explanationDebugMetric(QueryPlanSnapshot snapshot, String level, String key) {
		if (snapshot == null || snapshot.getExplanations() == null || key == null || level == null) {
			return null;
		}
		final QueryPlanExplanation explanation = snapshot.getExplanations().get(level);
		if (explanation != null && explanation.getDebugMetrics() != null) {
			final String value = explanation.getDebugMetrics().get(key);
			if (isPresent(value)) {
				return value;
			}
		}

		for (QueryPlanExplanation candidate : snapshot.getExplanations().values()) {
			if (candidate == null || !level.equalsIgnoreCase(candidate.getLevel())
					|| candidate.getDebugMetrics() == null) {
				continue;
			}
			final String value = candidate.getDebugMetrics().get(key);
			if (isPresent(value)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Display helper, so nulls print as <null> instead of the string null.
	 */
	private static String normalize(String value) {
		return value == null ? "<null>" : value;
	}

	/**
	 * The run name lives in the metadata map under runName; snapshots without metadata or without
	 * that key have no run name.
	 */
	private static String resolveRunName(QueryPlanSnapshot snapshot) {
		if (snapshot == null || snapshot.getMetadata() == null) {
			return null;
		}
		return snapshot.getMetadata().get("runName");
	}

	private static void printStringMap(PrintStream out, String label, Map<String, String> values) {
		out.println("  " + label + ":");
		if (values == null || values.isEmpty()) {
			out.println("    <none>");
			return;
		}
		for (Map.Entry<String, String> entry : values.entrySet()) {
			out.println("    " + entry.getKey() + "=" + normalize(entry.getValue()));
		}
	}

	private static void printTextBlock(PrintStream out, String value, String indent) {
		if (value == null) {
			out.println(indent + "<null>");
			return;
		}
		// CRLF is replaced before a lone CR so a Windows line ending becomes one newline, not two.
		final String normalized = value.replace("\r\n", "\n").replace('\r', '\n');
		if (normalized.isEmpty()) {
			out.println(indent + "<empty>");
			return;
		}
		// The -1 limit keeps trailing empty strings, so text ending in a newline prints a final
		// blank line, e.g. "a\nb\n" prints a, b and an empty line.
		final String[] lines = normalized.split("\n", -1);
		for (String line : lines) {
			out.println(indent + line);
		}
	}

	/**
	 * Whitespace-only strings count as absent.
	 */
	private static boolean isPresent(String value) {
		return value != null && !value.isBlank();
	}

	private static PlanDifferenceDiagnosis diagnosePlanDifference(
			QueryPlanSnapshot left,
			QueryPlanSnapshot right,
			Map<String, LevelDiff> explanationDiffs) {
		// Each indicator is same, diff or unknown; unknown arises when either run lacks the
		// metadata key or the debug metric.
		final String inputFingerprint = equalsIndicator(
				metadataValue(left, "planDeterminism.inputFingerprintSha256"),
				metadataValue(right, "planDeterminism.inputFingerprintSha256"));
		final String environmentFingerprint = equalsIndicator(
				metadataValue(left, "planDeterminism.environmentFingerprintSha256"),
				metadataValue(right, "planDeterminism.environmentFingerprintSha256"));
		final String featureFlags = equalsIndicator(
				metadataValue(left, "featureFlags.sha256"),
				metadataValue(right, "featureFlags.sha256"));
		final String optimizerInputStructure = equalsIndicator(
				metadataValue(left, "optimizerInput.unoptimizedStructureNormalizedSha256"),
				metadataValue(right, "optimizerInput.unoptimizedStructureNormalizedSha256"));
		final String optimizedStructureSignature = equalsIndicator(
				explanationDebugMetric(left, "optimized", "structureSignatureNormalizedSha256"),
				explanationDebugMetric(right, "optimized", "structureSignatureNormalizedSha256"));
		final String optimizedEstimatesSignature = equalsIndicator(
				explanationDebugMetric(left, "optimized", "estimatesMultisetSignatureSha256"),
				explanationDebugMetric(right, "optimized", "estimatesMultisetSignatureSha256"));
		final String optimizedStatementPatternEstimatesSignature = equalsIndicator(
				explanationDebugMetric(left, "optimized", "statementPatternEstimatesMultisetSignatureSha256"),
				explanationDebugMetric(right, "optimized", "statementPatternEstimatesMultisetSignatureSha256"));
		final String optimizedJoinAlgorithmSignature = equalsIndicator(
				explanationDebugMetric(left, "optimized", "joinAlgorithmMultisetSignatureSha256"),
				explanationDebugMetric(right, "optimized", "joinAlgorithmMultisetSignatureSha256"));

		// The executed-side diff uses the telemetry level if present and otherwise executed; both
		// lookups also accept a case-insensitive key match.
		final LevelDiff optimizedDiff = levelDiff(explanationDiffs, "optimized");
		final LevelDiff executedDiff = firstLevelDiff(explanationDiffs, "telemetry", "executed");
		// Missing levels read as unknown; a level present on one side only carries missing-left or
		// missing-right, which matches neither same nor diff in the rules below.
		final String optimizedStructure = optimizedDiff == null ? "unknown" : optimizedDiff.structure;
		final String optimizedEstimates = optimizedDiff == null ? "unknown" : optimizedDiff.estimates;
		final String executedStructure = executedDiff == null ? "unknown" : executedDiff.structure;

		// Rules are tried in priority order and the first match wins: differing optimizer input,
		// then feature flags, then environment, and only after those the optimized-plan
		// signatures, the estimates and finally the executed structure. For example, if feature
		// flags differ and the structure signature differs too, the cause is
		// different-feature-flags. An unknown indicator never satisfies a diff or same test, so
		// without metadata the result rests on the explanation diffs alone.
		final String likelyCause;
		if ("diff".equals(inputFingerprint) || "diff".equals(optimizerInputStructure)) {
			likelyCause = "different-optimizer-input";
		} else if ("diff".equals(featureFlags)) {
			likelyCause = "different-feature-flags";
		} else if ("diff".equals(environmentFingerprint)) {
			likelyCause = "different-environment";
		} else if ("diff".equals(optimizedStructureSignature)
				&& ("diff".equals(optimizedEstimatesSignature)
						|| "diff".equals(optimizedStatementPatternEstimatesSignature))) {
			likelyCause = "estimate-driven-optimizer-reorder";
		} else if ("diff".equals(optimizedStructureSignature)
				&& "diff".equals(optimizedJoinAlgorithmSignature)) {
			likelyCause = "join-algorithm-selection-drift";
		} else if ("diff".equals(optimizedStructureSignature)
				&& "same".equals(optimizedEstimatesSignature)
				&& "same".equals(optimizedStatementPatternEstimatesSignature)) {
			likelyCause = "optimizer-structure-drift-with-stable-estimates";
		} else if ("diff".equals(optimizedEstimatesSignature)
				|| "diff".equals(optimizedStatementPatternEstimatesSignature)
				|| "diff".equals(optimizedEstimates)) {
			likelyCause = "estimate-drift";
		} else if ("same".equals(optimizedStructure) && "diff".equals(executedStructure)) {
			likelyCause = "runtime-plan-drift";
		} else if ("same".equals(optimizedStructure) && "same".equals(executedStructure)) {
			likelyCause = "no-plan-difference";
		} else {
			likelyCause = "unknown";
		}

		// Lists every indicator, whichever rule fired, as semicolon-separated key=value pairs.
		final String evidence = "inputFingerprint=" + inputFingerprint
				+ ";featureFlags=" + featureFlags
				+ ";environmentFingerprint=" + environmentFingerprint
				+ ";optimizerInputStructure=" + optimizerInputStructure
				+ ";optimizedStructure=" + optimizedStructure
				+ ";optimizedEstimates=" + optimizedEstimates
				+ ";optimizedStructureSignature=" + optimizedStructureSignature
				+ ";optimizedEstimatesSignature=" + optimizedEstimatesSignature
				+ ";optimizedStatementPatternEstimatesSignature=" + optimizedStatementPatternEstimatesSignature
				+ ";optimizedJoinAlgorithmSignature=" + optimizedJoinAlgorithmSignature
				+ ";executedStructure=" + executedStructure;
		return new PlanDifferenceDiagnosis(likelyCause, evidence);
	}

	/**
	 * Returns the diff of the first listed level that exists, so the argument order is the
	 * preference order.
	 */
	private static LevelDiff firstLevelDiff(Map<String, LevelDiff> explanationDiffs, String... levels) {
		for (String level : levels) {
			final LevelDiff diff = levelDiff(explanationDiffs, level);
			if (diff != null) {
				return diff;
			}
		}
		return null;
	}

	private static LevelDiff levelDiff(Map<String, LevelDiff> explanationDiffs, String level) {
		if (explanationDiffs == null || level == null) {
			return null;
		}
		// Exact key first, then the first case-insensitive match in map iteration order.
		final LevelDiff directMatch = explanationDiffs.get(level);
		if (directMatch != null) {
			return directMatch;
		}
		for (Map.Entry<String, LevelDiff> entry : explanationDiffs.entrySet()) {
			if (level.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static SemanticDiff semanticDiff(String leftJson, String rightJson,
			QueryPlanSnapshotCliOptions.DiffMode mode) {
		final JsonNode leftNode;
		final JsonNode rightNode;
		try {
			// Null or blank JSON becomes a null node, whose signature is the string null, so two
			// explanations without JSON compare as same.
			leftNode = leftJson == null || leftJson.isBlank() ? null : JSON_MAPPER.readTree(leftJson);
			rightNode = rightJson == null || rightJson.isBlank() ? null : JSON_MAPPER.readTree(rightJson);
		} catch (Exception e) {
			// A parse failure on either side marks all four aspects unavailable, including
			// estimates even when the mode would ignore them.
			return SemanticDiff.unavailable(e.getClass().getSimpleName());
		}

		final String structure = sameOrDiff(
				signature(leftNode, SignatureAspect.STRUCTURE),
				signature(rightNode, SignatureAspect.STRUCTURE));
		final String joinAlgorithms = sameOrDiff(
				signature(leftNode, SignatureAspect.JOIN_ALGORITHMS),
				signature(rightNode, SignatureAspect.JOIN_ALGORITHMS));
		final String actualResultSizes = sameOrDiff(
				signature(leftNode, SignatureAspect.ACTUAL_RESULT_SIZES),
				signature(rightNode, SignatureAspect.ACTUAL_RESULT_SIZES));
		final String estimates;
		// When the diff mode excludes estimates, the field reads ignored rather than same or diff.
		if (mode.includeEstimates) {
			estimates = sameOrDiff(
					signature(leftNode, SignatureAspect.ESTIMATES),
					signature(rightNode, SignatureAspect.ESTIMATES));
		} else {
			estimates = "ignored";
		}

		return new SemanticDiff(structure, joinAlgorithms, actualResultSizes, estimates);
	}

	private static String signature(JsonNode root, SignatureAspect aspect) {
		final StringBuilder signature = new StringBuilder();
		appendSignature(signature, root, aspect);
		return signature.toString();
	}

	/**
	 * Serialises the tree in preorder as nested parentheses: each node writes an opening
	 * parenthesis, its canonical type, the aspect-specific fields, its children from the plans
	 * array and a closing parenthesis. E.g. a Join with two StatementPattern children gives
	 * (Join(StatementPattern)(StatementPattern)) under STRUCTURE, while JOIN_ALGORITHMS inserts
	 * |algorithm= and the value after Join. Child order is significant, so reordered children
	 * produce a different signature.
	 */
	private static void appendSignature(StringBuilder signature, JsonNode node, SignatureAspect aspect) {
		if (node == null || node.isNull()) {
			signature.append("null");
			return;
		}

		final String type = canonicalizeType(readText(node, "type"));
		signature.append('(').append(type);
		switch (aspect) {
			// Structure compares only node types and nesting.
			case STRUCTURE:
				break;
			case JOIN_ALGORITHMS:
				// Only node types containing Join, which includes e.g. LeftJoin, carry the
				// algorithm field; other nodes contribute only their type.
				if (isJoinType(type)) {
					signature.append("|algorithm=").append(readText(node, "algorithm"));
				}
				break;
			case ACTUAL_RESULT_SIZES:
				// Numbers go through readNumberToken, so 10 and 10.0 yield the same token.
				signature.append("|resultSizeActual=").append(readNumberToken(node, "resultSizeActual"));
				break;
			case ESTIMATES:
				signature.append("|costEstimate=").append(readNumberToken(node, "costEstimate"));
				signature.append("|resultSizeEstimate=").append(readNumberToken(node, "resultSizeEstimate"));
				break;
			default:
				throw new IllegalStateException("Unhandled signature aspect: " + aspect);
		}
		for (JsonNode child : readChildren(node)) {
			appendSignature(signature, child, aspect);
		}
		signature.append(')');
	}

	/**
	 * Children come only from a plans array; a missing or non-array plans field makes the node a
	 * leaf.
	 */
	private static List<JsonNode> readChildren(JsonNode node) {
		final JsonNode plans = node.get("plans");
		if (plans == null || !plans.isArray()) {
			return List.of();
		}
		final List<JsonNode> children = new ArrayList<>();
		plans.forEach(children::add);
		return children;
	}

	/**
	 * An absent or JSON-null field becomes <null> so the signature still records it;
	 * canonicalizeType passes this through unchanged.
	 */
	private static String readText(JsonNode node, String field) {
		final JsonNode value = node.get(field);
		if (value == null || value.isNull()) {
			return "<null>";
		}
		return value.asText();
	}

	/**
	 * Numeric text is canonicalised by BigDecimal with trailing zeros stripped and no exponent,
	 * e.g. 12.50 becomes 12.5 and 1.0E2 becomes 100; text that is not a number, such as NaN, is
	 * used as is.
	 */
	private static String readNumberToken(JsonNode node, String field) {
		final JsonNode value = node.get(field);
		if (value == null || value.isNull()) {
			return "<null>";
		}
		final String asText = value.asText();
		try {
			return new BigDecimal(asText).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException ignored) {
			return asText;
		}
	}

	private static boolean isJoinType(String type) {
		return type != null && type.contains("Join");
	}

	/**
	 * Null or blank types are returned unchanged; otherwise each anonymous-variable suffix is
	 * replaced by <normalized> and the prefix is kept.
	 */
	private static String canonicalizeType(String type) {
		if (type == null || type.isBlank()) {
			return type;
		}
		return ANONYMOUS_VARIABLE_NAME_PATTERN.matcher(type)
				.replaceAll("$1<normalized>");
	}

	private static boolean isJsonFile(Path path) {
		// Case-sensitive suffix test, so .JSON files are not loaded.
		return path.getFileName().toString().endsWith(".json");
	}

	/**
	 * Any exception from reading, such as a JSON file that is not a snapshot, drops that file so
	 * one bad artifact cannot abort loadRuns.
	 */
	private static Optional<SnapshotRun> readRun(QueryPlanCapture capture, Path path) {
		try {
			final QueryPlanSnapshot snapshot = capture.readSnapshot(path);
			return Optional.of(new SnapshotRun(path, snapshot, epochMillis(snapshot)));
		} catch (Exception ignored) {
			// ignore unreadable artifacts
		}
		return Optional.empty();
	}

	private static long epochMillis(QueryPlanSnapshot snapshot) {
		if (snapshot == null || snapshot.getCapturedAt() == null) {
			// Long.MIN_VALUE is the sentinel for an unknown capture time, which places such runs
			// last in newest-first order.
			return Long.MIN_VALUE;
		}
		try {
			// capturedAt must be in the ISO-8601 instant form that Instant.parse accepts; anything
			// else falls back to the sentinel.
			return Instant.parse(snapshot.getCapturedAt()).toEpochMilli();
		} catch (Exception ignored) {
			return Long.MIN_VALUE;
		}
	}

	/**
	 * Selects which node fields appendSignature adds beyond type and nesting.
	 */
	private enum SignatureAspect {
		STRUCTURE,
		JOIN_ALGORITHMS,
		ACTUAL_RESULT_SIZES,
		ESTIMATES
	}

	/**
	 * One snapshot artifact loaded from disk or from an in-memory capture.
	 */
	static final class SnapshotRun {
		/**
		 * Null for runs wrapped by inMemoryRun.
		 */
		private final Path path;
		private final QueryPlanSnapshot snapshot;
		/**
		 * Parsed capturedAt, used only for sorting in loadRuns, with Long.MIN_VALUE when unknown.
		 */
		private final long epochMillis;

		SnapshotRun(Path path, QueryPlanSnapshot snapshot, long epochMillis) {
			this.path = path;
			this.snapshot = snapshot;
			this.epochMillis = epochMillis;
		}

		QueryPlanSnapshot snapshot() {
			return snapshot;
		}

		Path path() {
			return path;
		}
	}

	/**
	 * Structured comparison result between two runs.
	 */
	static final class ComparisonSummary {
		/**
		 * Each comparison field here is same or diff; explanationDiffs is keyed by level in sorted
		 * order.
		 */
		private final String unoptimizedFingerprint;
		private final String queryString;
		private final Map<String, LevelDiff> explanationDiffs;
		private final QueryPlanExecutedWorkComparator.ExecutedWorkComparison executedWorkComparison;
		private final PlanDifferenceDiagnosis planDifferenceDiagnosis;

		private ComparisonSummary(
				String unoptimizedFingerprint,
				String queryString,
				Map<String, LevelDiff> explanationDiffs,
				QueryPlanExecutedWorkComparator.ExecutedWorkComparison executedWorkComparison,
				PlanDifferenceDiagnosis planDifferenceDiagnosis) {
			this.unoptimizedFingerprint = unoptimizedFingerprint;
			this.queryString = queryString;
			this.explanationDiffs = explanationDiffs;
			this.executedWorkComparison = executedWorkComparison;
			this.planDifferenceDiagnosis = planDifferenceDiagnosis;
		}

		String unoptimizedFingerprint() {
			return unoptimizedFingerprint;
		}

		String queryString() {
			return queryString;
		}

		Map<String, LevelDiff> explanationDiffs() {
			return explanationDiffs;
		}

		QueryPlanExecutedWorkComparator.ExecutedWorkComparison executedWorkComparison() {
			return executedWorkComparison;
		}

		PlanDifferenceDiagnosis planDifferenceDiagnosis() {
			return planDifferenceDiagnosis;
		}
	}

	/**
	 * Per-level diff state between two runs.
	 */
	static final class LevelDiff {
		/**
		 * Each field holds same, diff, missing-left or missing-right; after a JSON parse failure
		 * the four semantic fields may instead hold unavailable(reason), and estimates may also
		 * read ignored.
		 */
		private final String tupleExprJson;
		private final String irRenderedQuery;
		private final String structure;
		private final String joinAlgorithms;
		private final String actualResultSizes;
		private final String estimates;

		private LevelDiff(
				String tupleExprJson,
				String irRenderedQuery,
				String structure,
				String joinAlgorithms,
				String actualResultSizes,
				String estimates) {
			this.tupleExprJson = tupleExprJson;
			this.irRenderedQuery = irRenderedQuery;
			this.structure = structure;
			this.joinAlgorithms = joinAlgorithms;
			this.actualResultSizes = actualResultSizes;
			this.estimates = estimates;
		}

		/**
		 * Used when a level exists on one side only, so every column shows which side is missing.
		 */
		private static LevelDiff missing(String missingStatus) {
			return new LevelDiff(missingStatus, missingStatus, missingStatus, missingStatus, missingStatus,
					missingStatus);
		}

		String tupleExprJson() {
			return tupleExprJson;
		}

		String irRenderedQuery() {
			return irRenderedQuery;
		}

		String structure() {
			return structure;
		}

		String joinAlgorithms() {
			return joinAlgorithms;
		}

		String actualResultSizes() {
			return actualResultSizes;
		}

		String estimates() {
			return estimates;
		}
	}

	/**
	 * Intermediate result of semanticDiff, copied field by field into LevelDiff.
	 */
	private static final class SemanticDiff {
		private final String structure;
		private final String joinAlgorithms;
		private final String actualResultSizes;
		private final String estimates;

		private SemanticDiff(
				String structure,
				String joinAlgorithms,
				String actualResultSizes,
				String estimates) {
			this.structure = structure;
			this.joinAlgorithms = joinAlgorithms;
			this.actualResultSizes = actualResultSizes;
			this.estimates = estimates;
		}

		private static SemanticDiff unavailable(String reason) {
			// The reason is the exception's simple class name, e.g.
			// unavailable(JsonParseException).
			final String unavailable = "unavailable(" + reason + ")";
			return new SemanticDiff(unavailable, unavailable, unavailable, unavailable);
		}
	}

	/**
	 * likelyCause is one of the labels chosen in diagnosePlanDifference; evidence is the
	 * semicolon-separated indicator string built there.
	 */
	static final class PlanDifferenceDiagnosis {
		private final String likelyCause;
		private final String evidence;

		private PlanDifferenceDiagnosis(String likelyCause, String evidence) {
			this.likelyCause = likelyCause;
			this.evidence = evidence;
		}

		String likelyCause() {
			return likelyCause;
		}

		String evidence() {
			return evidence;
		}
	}
}
