/*
 * Captures the query plans of a tuple query at several explanation levels, turns each plan into a
 * snapshot of flat string metrics, and writes or reads snapshots as indented JSON. For each level,
 * capture asks the supplier for a query, explains it, and stores the explanation text and JSON
 * along with a cloned TupleExpr tree and its codec JSON. extractDebugMetrics derives metrics in
 * one recursive pass over the explanation JSON into a DebugMetricAccumulator, and
 * appendIteratorTelemetry adds counters from a visitor over the cloned tree. The snapshot
 * fingerprint comes from the unoptimized level, then from the query text, and otherwise from a
 * random UUID. Metadata, feature flags, git details and the output location come from system
 * properties and environment variables. captureAndWrite builds a file name that contains the
 * fingerprint, which is what findByUnoptimizedFingerprint later matches on.
 */
package org.eclipse.rdf4j.benchmark.common.plan;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.query.explanation.TelemetryMetricNames;

/**
 * Query-plan snapshot writer and reader.
 *
 * <p>Explanation payloads are stored as provided by RDF4J explain APIs.
 */
@Experimental
public final class QueryPlanCapture {

	/**
	 * Stamped into every snapshot that capture builds.
	 */
	public static final String FORMAT_VERSION = "1";
	/**
	 * Used when the outputDir system property is unset; a relative value resolves against the
	 * process working directory.
	 */
	public static final String DEFAULT_OUTPUT_DIRECTORY = "testsuites/benchmark/src/main/resources/plan";
	/**
	 * Boolean.parseBoolean turns on capture only for the text "true", in any letter case; any
	 * other value, or no value, leaves it off.
	 */
	public static final String ENABLE_CAPTURE_PROPERTY = "rdf4j.query.plan.capture.enabled";
	/**
	 * Holds the name of a property whose comma-separated value is handed to the collector by
	 * registerConfiguredFeatureFlags.
	 */
	public static final String FEATURE_PROPERTIES_PROPERTY = "rdf4j.query.plan.capture.featureProperties";
	/**
	 * The value of this property is trimmed before it is passed on as a prefix; a blank or missing
	 * value registers nothing.
	 */
	public static final String FEATURE_PROPERTY_PREFIX_PROPERTY = "rdf4j.query.plan.capture.featurePropertyPrefix";
	/**
	 * Takes precedence over the GIT_COMMIT environment variable, which in turn takes precedence
	 * over running git.
	 */
	public static final String GIT_COMMIT_PROPERTY = "rdf4j.query.plan.capture.gitCommit";
	public static final String GIT_BRANCH_PROPERTY = "rdf4j.query.plan.capture.gitBranch";

	/**
	 * UTC with millisecond resolution and only digits and one dash, so the timestamp fits in a
	 * file name and sorts in time order within one directory.
	 */
	private static final DateTimeFormatter FILE_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS")
			.withZone(ZoneOffset.UTC);
	/**
	 * Static parser for explanation JSON in the static metric path; it only reads trees and is
	 * separate from the instance snapshot mapper.
	 */
	private static final ObjectMapper JSON_MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	/**
	 * Group 1 keeps the "_anon_<letters>_" prefix so that canonicalizeType replaces only the
	 * trailing suffix; for example "_anon_x_9f3" becomes "_anon_x_<normalized>".
	 */
	private static final Pattern ANONYMOUS_VARIABLE_NAME_PATTERN = Pattern
			.compile("(_anon_[A-Za-z]+_)[A-Za-z0-9]+");
	/**
	 * Same shape as the name pattern but without a group; countAnonymousTokens only counts its
	 * matches.
	 */
	private static final Pattern ANONYMOUS_VARIABLE_TOKEN_PATTERN = Pattern
			.compile("_anon_[A-Za-z]+_[A-Za-z0-9]+");
	/**
	 * Maximum number of type[algorithm] entries listed in operatorWorkTopContributors.
	 */
	private static final int OPERATOR_WORK_TOP_CONTRIBUTOR_LIMIT = 8;

	/**
	 * Unitless weights for modeledSelfWork. Changing any of them changes modeledWorkUnits, every
	 * per-category sum and every signature hashed from them, so captures are comparable only when
	 * they were made with the same constants.
	 */
	private static final double MODELED_WORK_SCAN_PER_ROW = 1.0d;
	private static final double MODELED_WORK_FILTER_PER_INPUT_ROW = 0.30d;
	private static final double MODELED_WORK_PROJECTION_PER_INPUT_ROW = 0.05d;
	private static final double MODELED_WORK_EXTENSION_PER_INPUT_ROW = 0.20d;
	private static final double MODELED_WORK_UNION_PER_OUTPUT_ROW = 0.10d;
	/**
	 * Join weights are selected from the algorithm text by modeledJoinFactor; the bind factor is
	 * also the default for unknown or missing algorithms.
	 */
	private static final double MODELED_WORK_JOIN_BIND_FACTOR = 1.0d;
	private static final double MODELED_WORK_JOIN_HASH_FACTOR = 1.3d;
	private static final double MODELED_WORK_JOIN_MERGE_FACTOR = 1.1d;
	/**
	 * The order and distinct factors scale an n·log2(n) term, while the group factor scales input
	 * rows linearly.
	 */
	private static final double MODELED_WORK_ORDER_FACTOR = 0.8d;
	private static final double MODELED_WORK_DISTINCT_FACTOR = 0.8d;
	private static final double MODELED_WORK_GROUP_FACTOR = 0.7d;
	private static final double MODELED_WORK_SERVICE_FACTOR = 5.0d;
	private static final double MODELED_WORK_PATH_FACTOR = 2.0d;
	/**
	 * Applied to output rows of any type that matches none of the name checks in modeledSelfWork.
	 */
	private static final double MODELED_WORK_UNKNOWN_PER_ROW = 0.20d;

	/**
	 * Writes indented JSON and omits null fields. Because unknown properties are ignored on read,
	 * snapshots that carry fields QueryPlanSnapshot lacks still load.
	 */
	private final ObjectMapper snapshotMapper = new ObjectMapper()
			.configure(SerializationFeature.INDENT_OUTPUT, true)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	/**
	 * Shared by captureLevel, which serialises trees, and resolveUnoptimizedFingerprint, which
	 * hashes them.
	 */
	private final TupleExprJsonCodec tupleExprJsonCodec = new TupleExprJsonCodec();

	public static boolean isCaptureEnabled() {
		return Boolean.parseBoolean(System.getProperty(ENABLE_CAPTURE_PROPERTY, "false"));
	}

	/**
	 * The property name here is a literal rather than one of the public constants above.
	 */
	public static Path resolveOutputDirectory() {
		return Path.of(System.getProperty("rdf4j.query.plan.capture.outputDir", DEFAULT_OUTPUT_DIRECTORY));
	}

	/**
	 * Copies every system property under the metadata prefix with the prefix removed, so
	 * "rdf4j.query.plan.capture.metadata.dataset" becomes key "dataset". Names are sorted first,
	 * which keeps the insertion order of the map independent of the order of Properties.
	 */
	public static Map<String, String> metadataFromSystemProperties() {
		Map<String, String> metadata = new LinkedHashMap<>();
		String prefix = "rdf4j.query.plan.capture.metadata.";
		System.getProperties()
				.stringPropertyNames()
				.stream()
				.filter(name -> name.startsWith(prefix))
				.sorted()
				.forEach(name -> metadata.put(name.substring(prefix.length()), System.getProperty(name)));
		return metadata;
	}

	/**
	 * capture calls this on each run that has a collector, so the configured properties are read
	 * at capture time and not once at startup.
	 */
	public static void registerConfiguredFeatureFlags(FeatureFlagCollector collector) {
		Objects.requireNonNull(collector, "collector");
		collector.addSystemPropertiesFromCsvProperty(FEATURE_PROPERTIES_PROPERTY);
		String prefix = System.getProperty(FEATURE_PROPERTY_PREFIX_PROPERTY);
		if (prefix != null && !prefix.isBlank()) {
			collector.addSystemPropertiesWithPrefix(prefix.trim());
		}
	}

	/**
	 * Builds an in-memory snapshot without touching the file system; captureAndWrite adds the file
	 * output.
	 */
	public QueryPlanSnapshot capture(QueryPlanCaptureContext context,
			Supplier<? extends TupleQuery> tupleQuerySupplier) {
		Objects.requireNonNull(context, "context");
		Objects.requireNonNull(tupleQuerySupplier, "tupleQuerySupplier");

		Map<String, QueryPlanExplanation> explanations = new LinkedHashMap<>();
		// The supplier is called once per level, so each level explains its own query instance. A
		// null result aborts with a NullPointerException that names the level.
		for (Explanation.Level level : context.getLevels()) {
			TupleQuery tupleQuery = Objects.requireNonNull(tupleQuerySupplier.get(),
					"tupleQuerySupplier returned null for level " + level);
			Explanation explanation = tupleQuery.explain(level);
			QueryPlanExplanation capturedLevel = captureLevel(level, explanation, context.getIrRenderedLevels(),
					context.getTupleExprRenderer());
			// Keys are lower-case level names. A level repeated in the context overwrites its
			// earlier entry but keeps that entry's position in the map.
			explanations.put(levelKey(level), capturedLevel);
		}

		// Must run after the loop, because the fingerprint reads the unoptimized entry from the
		// finished explanations map.
		String fingerprint = resolveUnoptimizedFingerprint(explanations, context.getQueryString());

		// Caller metadata is copied first and all derived entries use putIfAbsent, so a
		// caller-supplied key always wins over a computed one.
		Map<String, String> metadata = new LinkedHashMap<>(context.getMetadata());
		if (context.getBenchmark() != null && !context.getBenchmark().isBlank()) {
			metadata.putIfAbsent("benchmark", context.getBenchmark());
		}
		if (context.getQueryString() != null && !context.getQueryString().isBlank()) {
			// Two hashes are stored: one of the exact text and one after whitespace is collapsed,
			// so queries that differ only in layout share the second hash.
			metadata.putIfAbsent("queryString.sha256", sha256Hex(context.getQueryString()));
			metadata.putIfAbsent("queryString.normalizedWhitespaceSha256",
					sha256Hex(normalizeWhitespace(context.getQueryString())));
		}
		copyUnoptimizedInputShapeMetadata(explanations, metadata);
		// When neither a property nor an environment variable is set, each call may start a git
		// process and wait up to two seconds.
		metadata.putIfAbsent("gitCommit", resolveGitCommit());
		metadata.putIfAbsent("gitBranch", resolveGitBranch());
		metadata.putIfAbsent("javaVersion", System.getProperty("java.version", "<null>"));

		FeatureFlagCollector collector = context.getFeatureFlagCollector();
		if (collector != null) {
			registerConfiguredFeatureFlags(collector);
		}
		// A missing collector gives an empty immutable map, so the snapshot never carries null
		// feature flags.
		Map<String, String> featureFlags = collector == null ? Map.of() : collector.snapshot();

		QueryPlanSnapshot snapshot = new QueryPlanSnapshot();
		snapshot.setFormatVersion(FORMAT_VERSION);
		// ISO-8601 UTC from Instant.toString; this instant is read separately from the one in the
		// file-name timestamp, so the two can differ slightly.
		snapshot.setCapturedAt(Instant.now().toString());
		snapshot.setQueryId(context.getQueryId());
		snapshot.setQueryString(context.getQueryString());
		snapshot.setUnoptimizedFingerprint(fingerprint);
		snapshot.setMetadata(metadata);
		snapshot.setFeatureFlags(featureFlags);
		snapshot.setExplanations(explanations);
		return snapshot;
	}

	/**
	 * Does nothing when the unoptimized level was not captured or produced no metrics. Only the
	 * three named structure values are carried over, under optimizerInput.* keys.
	 */
	private static void copyUnoptimizedInputShapeMetadata(Map<String, QueryPlanExplanation> explanations,
			Map<String, String> metadata) {
		QueryPlanExplanation unoptimized = explanations.get(levelKey(Explanation.Level.Unoptimized));
		if (unoptimized == null || unoptimized.getDebugMetrics() == null) {
			return;
		}

		Map<String, String> metrics = unoptimized.getDebugMetrics();
		copyMetric(metrics, "structureSignatureRawSha256", metadata,
				"optimizerInput.unoptimizedStructureRawSha256");
		copyMetric(metrics, "structureSignatureNormalizedSha256", metadata,
				"optimizerInput.unoptimizedStructureNormalizedSha256");
		copyMetric(metrics, "anonymousTypeTokenCount", metadata,
				"optimizerInput.unoptimizedAnonymousTypeTokenCount");
	}

	/**
	 * A missing or blank source value is skipped, and an existing target key is never replaced.
	 */
	private static void copyMetric(Map<String, String> source, String sourceKey, Map<String, String> target,
			String targetKey) {
		String value = source.get(sourceKey);
		if (value != null && !value.isBlank()) {
			target.putIfAbsent(targetKey, value);
		}
	}

	/**
	 * Trims the text and collapses each run of whitespace to one space; for example "  SELECT\n\t*
	 * " becomes "SELECT *".
	 */
	private static String normalizeWhitespace(String value) {
		return value.trim().replaceAll("\\s+", " ");
	}

	/**
	 * Captures first and writes afterwards, so a failure while capturing leaves no file behind.
	 */
	public Path captureAndWrite(QueryPlanCaptureContext context, Supplier<? extends TupleQuery> tupleQuerySupplier)
			throws IOException {
		QueryPlanSnapshot snapshot = capture(context, tupleQuerySupplier);
		Path outputDirectory = context.getOutputDirectory();
		Files.createDirectories(outputDirectory);

		String fingerprint = snapshot.getUnoptimizedFingerprint();
		// A null query id becomes "query" before it is sanitised.
		String queryId = context.getQueryId() == null ? "query" : context.getQueryId();

		// For an id of "q 1/a" this gives "q_1_a-<fingerprint>-<yyyyMMdd-HHmmssSSS>-<8 hex>.json".
		// The random suffix keeps two captures of the same query in the same millisecond from
		// sharing a name.
		String fileName = sanitizeForFileName(queryId)
				+ "-" + fingerprint
				+ "-" + FILE_TIMESTAMP_FORMATTER.format(Instant.now())
				+ "-" + UUID.randomUUID().toString().substring(0, 8)
				+ ".json";

		Path outputFile = outputDirectory.resolve(fileName);
		writeSnapshot(outputFile, snapshot);
		return outputFile;
	}

	/**
	 * Creates any missing parent directories. A bare file name with no parent is written relative
	 * to the working directory, and an existing file is overwritten.
	 */
	public void writeSnapshot(Path outputFile, QueryPlanSnapshot snapshot) throws IOException {
		Objects.requireNonNull(outputFile, "outputFile");
		Objects.requireNonNull(snapshot, "snapshot");

		Path parent = outputFile.getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}

		snapshotMapper.writeValue(outputFile.toFile(), snapshot);
	}

	public QueryPlanSnapshot readSnapshot(Path inputFile) throws IOException {
		Objects.requireNonNull(inputFile, "inputFile");
		// Fields that QueryPlanSnapshot lacks are ignored, as configured on snapshotMapper.
		return snapshotMapper.readValue(inputFile.toFile(), QueryPlanSnapshot.class);
	}

	/** Scans {@code directory} recursively for the first file whose name contains the given fingerprint. */
	public Optional<Path> findByUnoptimizedFingerprint(Path directory, String unoptimizedFingerprint)
			throws IOException {
		// Matching is a plain substring test on the file name, so a fingerprint that also appears
		// inside a query id matches as well. With several matches, the result is whichever file
		// Files.walk yields first.
		Objects.requireNonNull(directory, "directory");
		Objects.requireNonNull(unoptimizedFingerprint, "unoptimizedFingerprint");

		// A missing directory returns empty instead of letting Files.walk throw.
		if (!Files.exists(directory)) {
			return Optional.empty();
		}

		// The stream holds open directory handles, so it is closed through try-with-resources.
		try (Stream<Path> paths = Files.walk(directory)) {
			return paths
					.filter(Files::isRegularFile)
					.filter(path -> path.getFileName().toString().contains(unoptimizedFingerprint))
					.findFirst();
		}
	}

	/**
	 * Metrics from the explanation JSON are computed first; iterator telemetry is then added to
	 * the same map. If tupleExpr() does not return a TupleExpr, the tree, codec JSON and IR fields
	 * stay null and the fingerprint falls back to query text.
	 */
	private QueryPlanExplanation captureLevel(Explanation.Level level, Explanation explanation,
			Set<Explanation.Level> irRenderedLevels, Function<TupleExpr, String> tupleExprRenderer) {
		QueryPlanExplanation captured = new QueryPlanExplanation();
		captured.setLevel(level.name());
		captured.setExplanationText(explanation.toString());
		captured.setExplanationJson(explanation.toJson());
		captured.setDebugMetrics(extractDebugMetrics(captured.getExplanationJson()));

		Object tupleExprObject = explanation.tupleExpr();
		if (tupleExprObject instanceof TupleExpr) {
			// Works on a clone, so the visitor and the IR renderer never touch the tree held by
			// the explanation.
			TupleExpr tupleExpr = ((TupleExpr) tupleExprObject).clone();
			appendIteratorTelemetry(tupleExpr, captured.getDebugMetrics());
			captured.setTupleExprTree(tupleExpr.toString());
			captured.setTupleExprJson(tupleExprJsonCodec.toJson(tupleExpr));

			// IR rendering runs only for levels the context lists, and only when a tree exists.
			if (irRenderedLevels.contains(level)) {
				renderWithIr(tupleExpr, tupleExprRenderer, captured);
			}
		}

		return captured;
	}

	/**
	 * Returns string-valued metrics in insertion order. Null or blank input gives an empty map,
	 * and unparsable JSON gives a single "metricsError" entry holding the exception's simple class
	 * name. Otherwise the plan tree is walked once from depth 1 through "plans" arrays, optimizer
	 * fields are gathered in a second full pass, and root fields, counts, hashes and modeled-work
	 * figures are written. Missing fields appear as "<null>".
	 */
	public static Map<String, String> extractDebugMetrics(String explanationJson) {
		Map<String, String> metrics = new LinkedHashMap<>();
		if (explanationJson == null || explanationJson.isBlank()) {
			return metrics;
		}

		JsonNode root;
		try {
			root = JSON_MAPPER.readTree(explanationJson);
		} catch (Exception e) {
			metrics.put("metricsError", e.getClass().getSimpleName());
			return metrics;
		}

		DebugMetricAccumulator accumulator = new DebugMetricAccumulator();
		// The walk has to finish before any accumulator field below is read, because every count
		// and signature is final only after the recursion returns.
		appendDebugSignatures(root, 1, accumulator);
		// This pass visits every object field at any depth, not just nodes reached through
		// "plans".
		appendOptimizerDebugMetrics(root, metrics);

		String rootType = readText(root, "type");
		String rootTypeNormalized = canonicalizeType(rootType);
		metrics.put("rootType", rootType);
		metrics.put("rootTypeNormalized", rootTypeNormalized);
		metrics.put("rootAlgorithm", readText(root, "algorithm"));

		// Number tokens are normalised, so 12.50 is stored as "12.5" and 1E+3 as "1000".
		metrics.put("rootCostEstimate", readNumberToken(root, "costEstimate"));
		metrics.put("rootResultSizeEstimate", readNumberToken(root, "resultSizeEstimate"));
		metrics.put("rootResultSizeActual", readNumberToken(root, "resultSizeActual"));
		metrics.put("rootTotalTimeActual", readNumberToken(root, "totalTimeActual"));
		metrics.put("rootSelfTimeActual", readNumberToken(root, "selfTimeActual"));

		metrics.put("planNodeCount", Integer.toString(accumulator.planNodeCount));
		metrics.put("maxDepth", Integer.toString(accumulator.maxDepth));
		metrics.put("leafNodeCount", Integer.toString(accumulator.leafNodeCount));
		metrics.put("maxBranchingFactor", Integer.toString(accumulator.maxBranchingFactor));
		metrics.put("joinNodeCount", Integer.toString(accumulator.joinNodeCount));
		metrics.put("filterNodeCount", Integer.toString(accumulator.filterNodeCount));
		metrics.put("statementPatternCount", Integer.toString(accumulator.statementPatternCount));
		metrics.put("anonymousTypeTokenCount", Integer.toString(accumulator.anonymousTypeTokenCount));
		metrics.put("joinAlgorithmCounts", formatJoinAlgorithmCounts(accumulator.joinAlgorithmCounts));

		// Each signature is a nested parenthesised string built in preorder, so two plans get the
		// same hash only when their shape and order match. The normalised variant ignores
		// anonymous-variable suffixes.
		metrics.put("structureSignatureRawSha256", sha256Hex(accumulator.structureRawSignature.toString()));
		metrics.put("structureSignatureNormalizedSha256",
				sha256Hex(accumulator.structureNormalizedSignature.toString()));
		metrics.put("joinAlgorithmSignatureSha256", sha256Hex(accumulator.joinSignature.toString()));
		metrics.put("actualResultSizesSignatureSha256", sha256Hex(accumulator.actualSignature.toString()));
		metrics.put("estimatesSignatureSha256", sha256Hex(accumulator.estimatesSignature.toString()));
		// Multiset hashes sort their tokens first, so swapping two sibling subtrees leaves these
		// hashes unchanged while the ordered signatures above change.
		metrics.put("joinAlgorithmMultisetSignatureSha256",
				multisetSignatureSha256(accumulator.joinAlgorithmMultisetTokens));
		metrics.put("actualResultSizesMultisetSignatureSha256",
				multisetSignatureSha256(accumulator.actualResultMultisetTokens));
		metrics.put("estimatesMultisetSignatureSha256",
				multisetSignatureSha256(accumulator.estimatesMultisetTokens));
		metrics.put("statementPatternEstimatesMultisetSignatureSha256",
				multisetSignatureSha256(accumulator.statementPatternEstimatesMultisetTokens));
		// This is the number of StatementPattern nodes whose estimates were recorded, which equals
		// statementPatternCount.
		metrics.put("statementPatternEstimateTokenCount",
				Integer.toString(accumulator.statementPatternEstimatesMultisetTokens.size()));

		metrics.put("modeledWorkUnits", toPlainString(accumulator.modeledWorkUnits));
		metrics.put("modeledInputRowsSum", toPlainString(accumulator.modeledInputRowsSum));
		metrics.put("modeledOutputRowsSum", toPlainString(accumulator.modeledOutputRowsSum));
		metrics.put("modeledJoinInputRowsSum", toPlainString(accumulator.modeledJoinInputRowsSum));
		metrics.put("modeledJoinOutputRowsSum", toPlainString(accumulator.modeledJoinOutputRowsSum));
		metrics.put("modeledSelfTimeActualSum", toPlainString(accumulator.modeledSelfTimeActualSum));
		metrics.put("modeledTotalTimeActualSum", toPlainString(accumulator.modeledTotalTimeActualSum));
		metrics.put("modeledBarrierCount", Integer.toString(accumulator.modeledBarrierCount));
		String modeledWorkByCategory = formatModeledWorkByCategory(accumulator.modeledWorkByCategory);
		metrics.put("modeledWorkByCategory", modeledWorkByCategory);
		String modeledOperatorCountByCategory = formatIntegerMap(accumulator.modeledOperatorCountByCategory);
		metrics.put("modeledOperatorCountByCategory", modeledOperatorCountByCategory);
		metrics.put("modeledOperatorCountByCategorySignatureSha256", sha256Hex(modeledOperatorCountByCategory));
		String modeledInputRowsByCategory = formatModeledWorkByCategory(accumulator.modeledInputRowsByCategory);
		metrics.put("modeledInputRowsByCategory", modeledInputRowsByCategory);
		metrics.put("modeledInputRowsByCategorySignatureSha256", sha256Hex(modeledInputRowsByCategory));
		String modeledOutputRowsByCategory = formatModeledWorkByCategory(accumulator.modeledOutputRowsByCategory);
		metrics.put("modeledOutputRowsByCategory", modeledOutputRowsByCategory);
		metrics.put("modeledOutputRowsByCategorySignatureSha256", sha256Hex(modeledOutputRowsByCategory));
		// Example: filters with 200 input rows and 50 output rows give a pass ratio of 0.25 and a
		// reject ratio of 0.75. The reject ratio is clamped at zero when output exceeds input.
		BigDecimal modeledFilterInputRowsSum = accumulator.modeledInputRowsByCategory.getOrDefault("filter",
				BigDecimal.ZERO);
		BigDecimal modeledFilterOutputRowsSum = accumulator.modeledOutputRowsByCategory.getOrDefault("filter",
				BigDecimal.ZERO);
		metrics.put("modeledFilterInputRowsSum", toPlainString(modeledFilterInputRowsSum));
		metrics.put("modeledFilterOutputRowsSum", toPlainString(modeledFilterOutputRowsSum));
		// With no filter input both ratios are written as "0", which avoids division by zero.
		if (modeledFilterInputRowsSum.signum() > 0) {
			BigDecimal passRatio = modeledFilterOutputRowsSum.divide(modeledFilterInputRowsSum, 6, RoundingMode.HALF_UP);
			BigDecimal rejectRatio = BigDecimal.ONE.subtract(passRatio).max(BigDecimal.ZERO);
			metrics.put("modeledFilterPassRatio", toPlainString(passRatio));
			metrics.put("modeledFilterRejectRatio", toPlainString(rejectRatio));
		} else {
			metrics.put("modeledFilterPassRatio", "0");
			metrics.put("modeledFilterRejectRatio", "0");
		}
		String modeledJoinWorkByAlgorithm = formatModeledWorkByCategory(accumulator.modeledJoinWorkByAlgorithm);
		metrics.put("modeledJoinWorkByAlgorithm", modeledJoinWorkByAlgorithm);
		metrics.put("modeledJoinWorkByAlgorithmSignatureSha256", sha256Hex(modeledJoinWorkByAlgorithm));
		// Combines the already formatted strings into one line, so the vector hash changes
		// whenever any of its parts changes.
		String modeledWorkVector = formatModeledWorkVector(accumulator, modeledWorkByCategory,
				modeledOperatorCountByCategory, modeledJoinWorkByAlgorithm);
		metrics.put("modeledWorkVector", modeledWorkVector);
		metrics.put("modeledWorkVectorSignatureSha256", sha256Hex(modeledWorkVector));
		String operatorWorkByTypeAlgorithm = formatOperatorWorkByTypeAlgorithm(accumulator.operatorWorkByTypeAlgorithm);
		metrics.put("operatorWorkByTypeAlgorithm", operatorWorkByTypeAlgorithm);
		metrics.put("operatorWorkBreakdownSignatureSha256", sha256Hex(operatorWorkByTypeAlgorithm));
		metrics.put("operatorWorkTopContributors",
				formatTopOperatorWorkContributors(accumulator.operatorWorkByTypeAlgorithm));
		metrics.put("estimateActualComparableNodeCount",
				Integer.toString(accumulator.estimateActualComparableNodeCount));
		metrics.put("estimateActualAbsErrorSum", toPlainString(accumulator.estimateActualAbsErrorSum));
		// Mean relative error over nodes that have both an estimate and an actual value; it is 0
		// when there are none.
		metrics.put("estimateActualRelativeErrorMean",
				toPlainString(safeMean(accumulator.estimateActualRelativeErrorSum,
						accumulator.estimateActualComparableNodeCount)));
		// Nearest-rank quantiles over the q-error samples; an empty sample list yields 0.
		metrics.put("estimateActualQErrorP50", toPlainString(quantile(accumulator.estimateActualQErrorSamples, 0.50d)));
		metrics.put("estimateActualQErrorP95", toPlainString(quantile(accumulator.estimateActualQErrorSamples, 0.95d)));
		metrics.put("estimateActualQErrorMax", toPlainString(maxValue(accumulator.estimateActualQErrorSamples)));
		metrics.put("joinEstimateActualComparableNodeCount",
				Integer.toString(accumulator.joinEstimateActualComparableNodeCount));
		metrics.put("joinEstimateActualQErrorP50",
				toPlainString(quantile(accumulator.joinEstimateActualQErrorSamples, 0.50d)));
		metrics.put("joinEstimateActualQErrorP95",
				toPlainString(quantile(accumulator.joinEstimateActualQErrorSamples, 0.95d)));
		metrics.put("joinEstimateActualQErrorMax",
				toPlainString(maxValue(accumulator.joinEstimateActualQErrorSamples)));
		// Sums and maxima are written only when at least one value parsed, so an absent key means
		// "no data" rather than zero.
		if (accumulator.costEstimateCount > 0) {
			metrics.put("costEstimateSum", toPlainString(accumulator.costEstimateSum));
			metrics.put("costEstimateMax", toPlainString(accumulator.costEstimateMax));
		}
		if (accumulator.resultSizeEstimateCount > 0) {
			metrics.put("resultSizeEstimateSum", toPlainString(accumulator.resultSizeEstimateSum));
			metrics.put("resultSizeEstimateMax", toPlainString(accumulator.resultSizeEstimateMax));
		}
		if (accumulator.resultSizeActualCount > 0) {
			metrics.put("resultSizeActualSum", toPlainString(accumulator.resultSizeActualSum));
			metrics.put("resultSizeActualMax", toPlainString(accumulator.resultSizeActualMax));
		}
		return metrics;
	}

	/**
	 * Descends through arrays and objects and tests each field name with
	 * TelemetryMetricNames.isOptimizerMetric. Matching values are merged and then still searched
	 * recursively, so nested matches are merged too. Scalars are ignored unless they were reached
	 * as a field value.
	 */
	private static void appendOptimizerDebugMetrics(JsonNode node, Map<String, String> metrics) {
		if (node == null || node.isNull()) {
			return;
		}

		if (node.isArray()) {
			for (JsonNode child : node) {
				appendOptimizerDebugMetrics(child, metrics);
			}
			return;
		}

		if (!node.isObject()) {
			return;
		}

		node.fields().forEachRemaining(entry -> {
			if (TelemetryMetricNames.isOptimizerMetric(entry.getKey())) {
				mergeDebugMetric(metrics, entry.getKey(), debugMetricValue(entry.getValue()));
			}
			appendOptimizerDebugMetrics(entry.getValue(), metrics);
		});
	}

	/**
	 * Null becomes "<null>", a scalar gives its text, and an object or array gives its compact
	 * JSON.
	 */
	private static String debugMetricValue(JsonNode value) {
		if (value == null || value.isNull()) {
			return "<null>";
		}
		if (value.isValueNode()) {
			return value.asText();
		}
		return value.toString();
	}

	/**
	 * Blank values are ignored and the first value is stored as is. Later values are appended with
	 * " | " unless the existing text already contains them, so "3", then "4", then "3" gives "3 |
	 * 4".
	 */
	private static void mergeDebugMetric(Map<String, String> metrics, String key, String value) {
		if (value == null || value.isBlank()) {
			return;
		}

		String existing = metrics.get(key);
		if (existing == null || existing.isBlank()) {
			metrics.put(key, value);
			return;
		}

		if (!existing.contains(value)) {
			metrics.put(key, existing + " | " + value);
		}
	}

	/**
	 * Visits every node of the cloned tree and clamps negative counters to zero through
	 * positiveLong before summing into longs. It then writes the sums, ratios and averages, using
	 * scale 6 with HALF_UP rounding and "0" wherever the divisor is zero.
	 */
	private static void appendIteratorTelemetry(TupleExpr tupleExpr, Map<String, String> metrics) {
		if (tupleExpr == null || metrics == null) {
			return;
		}

		IteratorTelemetryAccumulator accumulator = new IteratorTelemetryAccumulator();
		tupleExpr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				accumulator.nodeCount++;
				// Counts only Join and LeftJoin instances, which can differ from joinNodeCount in
				// the JSON metrics, where any type name containing "Join" counts.
				if (node instanceof Join || node instanceof LeftJoin) {
					accumulator.joinNodeCount++;
				}
				accumulator.hasNextCallCountSum += positiveLong(node.getHasNextCallCountActual());
				accumulator.hasNextTrueCountSum += positiveLong(node.getHasNextTrueCountActual());
				accumulator.hasNextTimeNanosSum += positiveLong(node.getHasNextTimeNanosActual());
				accumulator.nextCallCountSum += positiveLong(node.getNextCallCountActual());
				accumulator.nextTimeNanosSum += positiveLong(node.getNextTimeNanosActual());
				accumulator.joinRightIteratorsCreatedCountSum += positiveLong(node.getJoinRightIteratorsCreatedActual());
				accumulator.joinLeftBindingsConsumedCountSum += positiveLong(node.getJoinLeftBindingsConsumedActual());
				accumulator.joinRightBindingsConsumedCountSum += positiveLong(node.getJoinRightBindingsConsumedActual());
				accumulator.sourceRowsScannedCountSum += positiveLong(node.getSourceRowsScannedActual());
				accumulator.sourceRowsMatchedCountSum += positiveLong(node.getSourceRowsMatchedActual());
				accumulator.sourceRowsFilteredCountSum += positiveLong(node.getSourceRowsFilteredActual());
				// Continues into the children; without this call only the root would be counted.
				super.meetNode(node);
			}
		});

		metrics.put("modeledHasNextCallCountSum", Long.toString(accumulator.hasNextCallCountSum));
		metrics.put("modeledHasNextTrueCountSum", Long.toString(accumulator.hasNextTrueCountSum));
		metrics.put("modeledHasNextTimeNanosSum", Long.toString(accumulator.hasNextTimeNanosSum));
		metrics.put("modeledNextCallCountSum", Long.toString(accumulator.nextCallCountSum));
		metrics.put("modeledNextTimeNanosSum", Long.toString(accumulator.nextTimeNanosSum));
		metrics.put("modeledJoinRightIteratorCreateCountSum",
				Long.toString(accumulator.joinRightIteratorsCreatedCountSum));
		metrics.put("modeledJoinLeftBindingSetConsumedCountSum",
				Long.toString(accumulator.joinLeftBindingsConsumedCountSum));
		metrics.put("modeledJoinRightBindingSetConsumedCountSum",
				Long.toString(accumulator.joinRightBindingsConsumedCountSum));
		metrics.put("modeledJoinTelemetryNodeCount", Integer.toString(accumulator.joinNodeCount));
		// Example: 1000 right bindings consumed against 40 left bindings gives a ratio of 25.
		if (accumulator.joinLeftBindingsConsumedCountSum > 0L) {
			metrics.put("modeledJoinRightBindingsPerLeftRatio",
					toPlainString(BigDecimal.valueOf(accumulator.joinRightBindingsConsumedCountSum)
							.divide(BigDecimal.valueOf(accumulator.joinLeftBindingsConsumedCountSum), 6,
									RoundingMode.HALF_UP)));
		} else {
			metrics.put("modeledJoinRightBindingsPerLeftRatio", "0");
		}
		if (accumulator.joinRightIteratorsCreatedCountSum > 0L) {
			metrics.put("modeledJoinRightBindingSetConsumedPerRightIteratorAverage",
					toPlainString(BigDecimal.valueOf(accumulator.joinRightBindingsConsumedCountSum)
							.divide(BigDecimal.valueOf(accumulator.joinRightIteratorsCreatedCountSum), 6,
									RoundingMode.HALF_UP)));
		} else {
			metrics.put("modeledJoinRightBindingSetConsumedPerRightIteratorAverage", "0");
		}
		if (accumulator.joinNodeCount > 0) {
			metrics.put("modeledJoinRightIteratorCreatePerJoinNodeAverage",
					toPlainString(BigDecimal.valueOf(accumulator.joinRightIteratorsCreatedCountSum)
							.divide(BigDecimal.valueOf(accumulator.joinNodeCount), 6, RoundingMode.HALF_UP)));
			metrics.put("modeledJoinLeftBindingSetConsumedPerJoinNodeAverage",
					toPlainString(BigDecimal.valueOf(accumulator.joinLeftBindingsConsumedCountSum)
							.divide(BigDecimal.valueOf(accumulator.joinNodeCount), 6, RoundingMode.HALF_UP)));
			metrics.put("modeledJoinRightBindingSetConsumedPerJoinNodeAverage",
					toPlainString(BigDecimal.valueOf(accumulator.joinRightBindingsConsumedCountSum)
							.divide(BigDecimal.valueOf(accumulator.joinNodeCount), 6, RoundingMode.HALF_UP)));
		} else {
			metrics.put("modeledJoinRightIteratorCreatePerJoinNodeAverage", "0");
			metrics.put("modeledJoinLeftBindingSetConsumedPerJoinNodeAverage", "0");
			metrics.put("modeledJoinRightBindingSetConsumedPerJoinNodeAverage", "0");
		}
		metrics.put("modeledSourceRowsScannedSum", Long.toString(accumulator.sourceRowsScannedCountSum));
		metrics.put("modeledSourceRowsMatchedSum", Long.toString(accumulator.sourceRowsMatchedCountSum));
		metrics.put("modeledSourceRowsFilteredSum", Long.toString(accumulator.sourceRowsFilteredCountSum));
		if (accumulator.sourceRowsScannedCountSum > 0L) {
			metrics.put("modeledSourceFilterOutRatio",
					toPlainString(BigDecimal.valueOf(accumulator.sourceRowsFilteredCountSum)
							.divide(BigDecimal.valueOf(accumulator.sourceRowsScannedCountSum), 6, RoundingMode.HALF_UP)));
		} else {
			metrics.put("modeledSourceFilterOutRatio", "0");
		}
		metrics.put("modeledIteratorTelemetryNodeCount", Integer.toString(accumulator.nodeCount));
		// Converts nanoseconds to milliseconds at scale 6; for example 2,500,000 ns becomes "2.5".
		metrics.put("modeledHasNextTimeMillisSum",
				toPlainString(BigDecimal.valueOf(accumulator.hasNextTimeNanosSum)
						.divide(BigDecimal.valueOf(1_000_000L), 6, RoundingMode.HALF_UP)));
		metrics.put("modeledNextTimeMillisSum",
				toPlainString(BigDecimal.valueOf(accumulator.nextTimeNanosSum)
						.divide(BigDecimal.valueOf(1_000_000L), 6, RoundingMode.HALF_UP)));
		// Unlike the other ratios, these two keys are omitted entirely when there were no next
		// calls.
		if (accumulator.nextCallCountSum > 0L) {
			metrics.put("modeledHasNextPerNextRatio",
					toPlainString(BigDecimal.valueOf(accumulator.hasNextCallCountSum)
							.divide(BigDecimal.valueOf(accumulator.nextCallCountSum), 6, RoundingMode.HALF_UP)));
			metrics.put("modeledHasNextTruePerNextRatio",
					toPlainString(BigDecimal.valueOf(accumulator.hasNextTrueCountSum)
							.divide(BigDecimal.valueOf(accumulator.nextCallCountSum), 6, RoundingMode.HALF_UP)));
		}
	}

	/**
	 * Preorder walk. Each non-null node updates the counts, modeled work, estimate accuracy and
	 * per-operator work, opens a "(" in all five signatures, recurses into its children at depth +
	 * 1, and then closes them. A null node adds only "null" to the signatures and is not counted.
	 */
	private static void appendDebugSignatures(JsonNode node, int depth, DebugMetricAccumulator accumulator) {
		if (node == null || node.isNull()) {
			appendAllNullTokens(accumulator);
			return;
		}

		String rawType = readText(node, "type");
		String normalizedType = canonicalizeType(rawType);
		List<JsonNode> children = readChildren(node);
		int childCount = children.size();

		accumulator.planNodeCount++;
		accumulator.maxDepth = Math.max(accumulator.maxDepth, depth);
		accumulator.maxBranchingFactor = Math.max(accumulator.maxBranchingFactor, childCount);
		accumulator.anonymousTypeTokenCount += countAnonymousTokens(rawType);
		if (childCount == 0) {
			accumulator.leafNodeCount++;
		}

		// The counts use case-sensitive name tests, while isJoinType and the modeled-work category
		// compare lower-case text.
		if (normalizedType.contains("Join")) {
			accumulator.joinNodeCount++;
		}
		if (normalizedType.startsWith("Filter")) {
			accumulator.filterNodeCount++;
		}
		if (normalizedType.startsWith("StatementPattern")) {
			accumulator.statementPatternCount++;
		}

		// A missing algorithm is read as "<null>", and that string is what join signatures and
		// join counts record.
		String algorithm = readText(node, "algorithm");
		// Rows come from the actual size, then the estimate, and otherwise 0. Unary input is the
		// last tuple child's rows, falling back to the node's own output. Left is the first tuple
		// child, also falling back to output, and right is the second tuple child, falling back to
		// 0. For example, a join whose children have 100 and 20 rows and whose output is 30 gets
		// left 100, right 20 and unary input 20.
		BigDecimal outputRows = modeledRows(node);
		BigDecimal unaryInputRows = modeledUnaryInputRows(outputRows, children);
		BigDecimal leftRows = modeledJoinInputRows(children, 0, outputRows);
		BigDecimal rightRows = modeledJoinInputRows(children, 1, BigDecimal.ZERO);
		// Continuing the example with a hash algorithm, the join's self work is 1.3 × (100 + 20 +
		// 30) = 195.
		double modeledSelfWork = modeledSelfWork(normalizedType, algorithm, outputRows.doubleValue(),
				unaryInputRows.doubleValue(), leftRows.doubleValue(), rightRows.doubleValue());
		BigDecimal modeledSelfWorkDecimal = BigDecimal.valueOf(modeledSelfWork);
		accumulator.modeledWorkUnits = accumulator.modeledWorkUnits.add(modeledSelfWorkDecimal);
		accumulator.modeledInputRowsSum = accumulator.modeledInputRowsSum.add(unaryInputRows);
		accumulator.modeledOutputRowsSum = accumulator.modeledOutputRowsSum.add(outputRows);
		String modeledWorkCategory = modeledWorkCategory(normalizedType);
		accumulator.modeledWorkByCategory.merge(modeledWorkCategory, modeledSelfWorkDecimal, BigDecimal::add);
		accumulator.modeledOperatorCountByCategory.merge(modeledWorkCategory, 1, Integer::sum);
		accumulator.modeledInputRowsByCategory.merge(modeledWorkCategory, unaryInputRows, BigDecimal::add);
		accumulator.modeledOutputRowsByCategory.merge(modeledWorkCategory, outputRows, BigDecimal::add);
		// Join input sums add both the left and the right rows, unlike modeledInputRowsSum, which
		// adds only the unary input.
		if (isJoinType(normalizedType)) {
			accumulator.modeledJoinInputRowsSum = accumulator.modeledJoinInputRowsSum.add(leftRows).add(rightRows);
			accumulator.modeledJoinOutputRowsSum = accumulator.modeledJoinOutputRowsSum.add(outputRows);
			accumulator.modeledJoinWorkByAlgorithm.merge(canonicalAlgorithmForWork(algorithm), modeledSelfWorkDecimal,
					BigDecimal::add);
		}
		if (isBarrierType(normalizedType)) {
			accumulator.modeledBarrierCount++;
		}
		// Accuracy is recorded only when both values parse; non-numeric text counts as missing.
		BigDecimal resultSizeEstimateValue = parseDecimalToken(node, "resultSizeEstimate");
		BigDecimal resultSizeActualValue = parseDecimalToken(node, "resultSizeActual");
		recordEstimateAccuracy(accumulator, resultSizeEstimateValue, resultSizeActualValue, isJoinType(normalizedType));
		BigDecimal selfTimeActual = parseDecimalToken(node, "selfTimeActual");
		if (selfTimeActual != null) {
			accumulator.modeledSelfTimeActualSum = accumulator.modeledSelfTimeActualSum.add(selfTimeActual);
		}
		BigDecimal totalTimeActual = parseDecimalToken(node, "totalTimeActual");
		if (totalTimeActual != null) {
			accumulator.modeledTotalTimeActualSum = accumulator.modeledTotalTimeActualSum.add(totalTimeActual);
		}
		// Keys look like "Join[X]", and a missing algorithm becomes "[UNKNOWN]", so identical
		// operators aggregate into one entry.
		String operatorWorkKey = normalizedType + "[" + canonicalAlgorithmForWork(algorithm) + "]";
		OperatorWorkAccumulator operatorWorkAccumulator = accumulator.operatorWorkByTypeAlgorithm.computeIfAbsent(
				operatorWorkKey, key -> new OperatorWorkAccumulator());
		operatorWorkAccumulator.nodeCount++;
		operatorWorkAccumulator.workUnits = operatorWorkAccumulator.workUnits.add(modeledSelfWorkDecimal);
		operatorWorkAccumulator.inputRows = operatorWorkAccumulator.inputRows.add(unaryInputRows);
		operatorWorkAccumulator.outputRows = operatorWorkAccumulator.outputRows.add(outputRows);
		if (selfTimeActual != null) {
			operatorWorkAccumulator.selfTimeActual = operatorWorkAccumulator.selfTimeActual.add(selfTimeActual);
		}
		if (totalTimeActual != null) {
			operatorWorkAccumulator.totalTimeActual = operatorWorkAccumulator.totalTimeActual.add(totalTimeActual);
		}

		// A Projection over a single StatementPattern yields "(Projection(StatementPattern))" in
		// the structure signatures.
		accumulator.structureRawSignature.append('(').append(rawType);
		accumulator.structureNormalizedSignature.append('(').append(normalizedType);
		accumulator.joinSignature.append('(').append(normalizedType);

		// Only join nodes add their algorithm to the join signature. The counts and multiset
		// tokens use the raw algorithm text, including "<null>".
		if (normalizedType.contains("Join")) {
			accumulator.joinSignature.append("|algorithm=").append(algorithm);
			accumulator.joinAlgorithmCounts.merge(algorithm, 1, Integer::sum);
			accumulator.joinAlgorithmMultisetTokens.add(normalizedType + "|algorithm=" + algorithm);
		}

		// A missing actual size is still appended as "<null>", so a missing value and a numeric
		// one give different signatures.
		String actual = readNumberToken(node, "resultSizeActual");
		accumulator.actualSignature.append('(').append(normalizedType).append("|resultSizeActual=").append(actual);
		accumulator.actualResultMultisetTokens.add(normalizedType + "|resultSizeActual=" + actual);
		updateAggregate(actual, AggregateKind.ACTUAL_RESULT_SIZE, accumulator);

		String cost = readNumberToken(node, "costEstimate");
		String estimate = readNumberToken(node, "resultSizeEstimate");
		accumulator.estimatesSignature.append('(').append(normalizedType).append("|costEstimate=").append(cost)
				.append("|resultSizeEstimate=").append(estimate);
		accumulator.estimatesMultisetTokens.add(normalizedType + "|costEstimate=" + cost + "|resultSizeEstimate="
				+ estimate);
		// StatementPattern tokens omit the type name, so they compare estimates only.
		if (normalizedType.startsWith("StatementPattern")) {
			accumulator.statementPatternEstimatesMultisetTokens.add("costEstimate=" + cost + "|resultSizeEstimate="
					+ estimate);
		}
		updateAggregate(cost, AggregateKind.COST_ESTIMATE, accumulator);
		updateAggregate(estimate, AggregateKind.RESULT_SIZE_ESTIMATE, accumulator);

		for (JsonNode child : children) {
			appendDebugSignatures(child, depth + 1, accumulator);
		}

		accumulator.structureRawSignature.append(')');
		accumulator.structureNormalizedSignature.append(')');
		accumulator.joinSignature.append(')');
		accumulator.actualSignature.append(')');
		accumulator.estimatesSignature.append(')');
	}

	/**
	 * Writes the bare token without parentheses, which keeps a null child visible as a distinct
	 * position in each signature.
	 */
	private static void appendAllNullTokens(DebugMetricAccumulator accumulator) {
		accumulator.structureRawSignature.append("null");
		accumulator.structureNormalizedSignature.append("null");
		accumulator.joinSignature.append("null");
		accumulator.actualSignature.append("null");
		accumulator.estimatesSignature.append("null");
	}

	/**
	 * Blank, "<null>" and non-numeric tokens are skipped. Each maximum starts as null and takes
	 * the first parsed value, and negative values are included in both the sum and the max.
	 */
	private static void updateAggregate(String token, AggregateKind kind, DebugMetricAccumulator accumulator) {
		if (token == null || token.isBlank() || "<null>".equals(token)) {
			return;
		}

		BigDecimal value;
		try {
			value = new BigDecimal(token);
		} catch (NumberFormatException ignored) {
			return;
		}

		switch (kind) {
			case COST_ESTIMATE:
				accumulator.costEstimateCount++;
				accumulator.costEstimateSum = accumulator.costEstimateSum.add(value);
				accumulator.costEstimateMax =
						accumulator.costEstimateMax == null ? value : accumulator.costEstimateMax.max(value);
				break;
			case RESULT_SIZE_ESTIMATE:
				accumulator.resultSizeEstimateCount++;
				accumulator.resultSizeEstimateSum = accumulator.resultSizeEstimateSum.add(value);
				accumulator.resultSizeEstimateMax =
						accumulator.resultSizeEstimateMax == null ? value : accumulator.resultSizeEstimateMax.max(value);
				break;
			case ACTUAL_RESULT_SIZE:
				accumulator.resultSizeActualCount++;
				accumulator.resultSizeActualSum = accumulator.resultSizeActualSum.add(value);
				accumulator.resultSizeActualMax =
						accumulator.resultSizeActualMax == null ? value : accumulator.resultSizeActualMax.max(value);
				break;
			default:
				throw new IllegalStateException("Unhandled aggregate kind: " + kind);
		}
	}

	private static String formatJoinAlgorithmCounts(Map<String, Integer> joinAlgorithmCounts) {
		if (joinAlgorithmCounts.isEmpty()) {
			return "<none>";
		}

		StringBuilder value = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, Integer> entry : joinAlgorithmCounts.entrySet()) {
			if (!first) {
				value.append(',');
			}
			value.append(entry.getKey()).append('=').append(entry.getValue());
			first = false;
		}
		return value.toString();
	}

	/**
	 * Children come only from a "plans" array; any other shape, or no such field, makes the node a
	 * leaf.
	 */
	private static List<JsonNode> readChildren(JsonNode node) {
		JsonNode plans = node.get("plans");
		if (plans == null || !plans.isArray()) {
			return List.of();
		}
		ArrayList<JsonNode> children = new ArrayList<>(plans.size());
		for (JsonNode child : plans) {
			children.add(child);
		}
		return children;
	}

	/**
	 * The actual size is preferred over the estimate, and negative values are clamped to zero.
	 */
	private static BigDecimal modeledRows(JsonNode node) {
		BigDecimal actualRows = parseDecimalToken(node, "resultSizeActual");
		if (actualRows != null) {
			return actualRows.max(BigDecimal.ZERO);
		}
		BigDecimal estimatedRows = parseDecimalToken(node, "resultSizeEstimate");
		if (estimatedRows != null) {
			return estimatedRows.max(BigDecimal.ZERO);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Scans backwards, so for a node with several tuple children the last one supplies the input
	 * rows.
	 */
	private static BigDecimal modeledUnaryInputRows(BigDecimal fallbackOutputRows, List<JsonNode> children) {
		for (int i = children.size() - 1; i >= 0; i--) {
			JsonNode child = children.get(i);
			if (isTupleChild(child)) {
				return modeledRows(child);
			}
		}
		return fallbackOutputRows;
	}

	/**
	 * Counts only tuple children; tupleChildIndex 0 selects the first and 1 the second. Fewer
	 * tuple children than that gives fallbackRows.
	 */
	private static BigDecimal modeledJoinInputRows(List<JsonNode> children, int tupleChildIndex,
			BigDecimal fallbackRows) {
		int seenTupleChildren = 0;
		for (JsonNode child : children) {
			if (!isTupleChild(child)) {
				continue;
			}
			if (seenTupleChildren == tupleChildIndex) {
				return modeledRows(child);
			}
			seenTupleChildren++;
		}
		return fallbackRows;
	}

	/**
	 * A child counts as a tuple input when any of the four numeric fields parses, so nodes that
	 * carry none of them are skipped as inputs.
	 */
	private static boolean isTupleChild(JsonNode node) {
		return parseDecimalToken(node, "resultSizeActual") != null
				|| parseDecimalToken(node, "resultSizeEstimate") != null
				|| parseDecimalToken(node, "costEstimate") != null
				|| parseDecimalToken(node, "totalTimeActual") != null;
	}

	/**
	 * Zero or negative output gives zero work for any type; for example a filter with 500 input
	 * rows and 0 output rows costs 0. The checks are substring tests in a fixed order and the
	 * first match wins, so a name containing both "filter" and "join" is costed as a filter. The
	 * order must stay in step with modeledWorkCategory.
	 */
	private static double modeledSelfWork(String normalizedType, String algorithm, double outputRows,
			double unaryInputRows, double leftRows, double rightRows) {
		if (outputRows <= 0.0d) {
			return 0.0d;
		}
		String lowerType = lowerTypeToken(normalizedType);
		if (lowerType.contains("statementpattern")) {
			return MODELED_WORK_SCAN_PER_ROW * outputRows;
		}
		if (lowerType.contains("filter")) {
			return MODELED_WORK_FILTER_PER_INPUT_ROW * unaryInputRows;
		}
		if (lowerType.contains("projection")) {
			return MODELED_WORK_PROJECTION_PER_INPUT_ROW * unaryInputRows;
		}
		if (lowerType.contains("extension") || lowerType.contains("bind")) {
			return MODELED_WORK_EXTENSION_PER_INPUT_ROW * unaryInputRows;
		}
		if (lowerType.contains("union")) {
			return MODELED_WORK_UNION_PER_OUTPUT_ROW * outputRows;
		}
		if (lowerType.contains("service")) {
			return MODELED_WORK_SERVICE_FACTOR * outputRows;
		}
		if (lowerType.contains("arbitrarylengthpath") || lowerType.contains("path")) {
			return MODELED_WORK_PATH_FACTOR * outputRows;
		}
		// Example: sorting 1024 input rows costs 0.8 × 1024 × 10 = 8192.
		if (lowerType.contains("order") || lowerType.contains("sort")) {
			return MODELED_WORK_ORDER_FACTOR * modeledNLogN(unaryInputRows);
		}
		if (lowerType.contains("distinct") || lowerType.contains("reduced")) {
			return MODELED_WORK_DISTINCT_FACTOR * modeledNLogN(unaryInputRows);
		}
		if (lowerType.contains("group") || lowerType.contains("aggregate")) {
			return MODELED_WORK_GROUP_FACTOR * unaryInputRows;
		}
		if (lowerType.contains("join")) {
			return modeledJoinFactor(algorithm) * (leftRows + rightRows + outputRows);
		}
		return MODELED_WORK_UNKNOWN_PER_ROW * outputRows;
	}

	/**
	 * Uses the same substring order as modeledSelfWork, so each node's work is added under the
	 * category whose formula produced it.
	 */
	private static String modeledWorkCategory(String normalizedType) {
		String lowerType = lowerTypeToken(normalizedType);
		if (lowerType.contains("statementpattern")) {
			return "scan";
		}
		if (lowerType.contains("filter")) {
			return "filter";
		}
		if (lowerType.contains("projection")) {
			return "projection";
		}
		if (lowerType.contains("extension") || lowerType.contains("bind")) {
			return "extension";
		}
		if (lowerType.contains("union")) {
			return "union";
		}
		if (lowerType.contains("service")) {
			return "service";
		}
		if (lowerType.contains("arbitrarylengthpath") || lowerType.contains("path")) {
			return "path";
		}
		if (lowerType.contains("order") || lowerType.contains("sort")) {
			return "sort";
		}
		if (lowerType.contains("distinct") || lowerType.contains("reduced")) {
			return "distinct";
		}
		if (lowerType.contains("group") || lowerType.contains("aggregate")) {
			return "group";
		}
		if (lowerType.contains("join")) {
			return "join";
		}
		return "unknown";
	}

	private static boolean isJoinType(String normalizedType) {
		return lowerTypeToken(normalizedType).contains("join");
	}

	/**
	 * Any lower-case type name containing one of these words counts as a barrier. "materialize",
	 * "spool" and "exchange" affect only this count; for work they fall into "unknown".
	 */
	private static boolean isBarrierType(String normalizedType) {
		String lowerType = lowerTypeToken(normalizedType);
		return lowerType.contains("order") || lowerType.contains("sort")
				|| lowerType.contains("distinct")
				|| lowerType.contains("reduced")
				|| lowerType.contains("group")
				|| lowerType.contains("aggregate")
				|| lowerType.contains("materialize")
				|| lowerType.contains("spool")
				|| lowerType.contains("exchange");
	}

	private static String lowerTypeToken(String normalizedType) {
		return normalizedType == null ? "" : normalizedType.toLowerCase(Locale.ROOT);
	}

	/**
	 * Null, and any text matching neither "hash" nor "merge" (including "<null>"), uses the bind
	 * factor.
	 */
	private static double modeledJoinFactor(String algorithm) {
		if (algorithm == null) {
			return MODELED_WORK_JOIN_BIND_FACTOR;
		}
		String lowerAlgorithm = algorithm.toLowerCase(Locale.ROOT);
		if (lowerAlgorithm.contains("hash")) {
			return MODELED_WORK_JOIN_HASH_FACTOR;
		}
		if (lowerAlgorithm.contains("merge")) {
			return MODELED_WORK_JOIN_MERGE_FACTOR;
		}
		return MODELED_WORK_JOIN_BIND_FACTOR;
	}

	/**
	 * Values at or below 1 are returned unchanged, which keeps log2 away from small or negative
	 * inputs; for example 8 gives 24.
	 */
	private static double modeledNLogN(double value) {
		if (value <= 1.0d) {
			return value;
		}
		return value * (Math.log(value) / Math.log(2.0d));
	}

	/**
	 * Non-numeric text, objects and booleans all give null, because their asText output fails to
	 * parse.
	 */
	private static BigDecimal parseDecimalToken(JsonNode node, String field) {
		JsonNode value = node.get(field);
		if (value == null || value.isNull()) {
			return null;
		}
		try {
			return new BigDecimal(value.asText());
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	private static long positiveLong(long value) {
		return Math.max(0L, value);
	}

	/**
	 * Tokens are sorted lexicographically, so the result, and any hash of it, does not depend on
	 * the order in which nodes were visited.
	 */
	private static String formatOperatorWorkByTypeAlgorithm(Map<String, OperatorWorkAccumulator> operatorWorkByType) {
		if (operatorWorkByType.isEmpty()) {
			return "<none>";
		}
		ArrayList<String> tokens = new ArrayList<>();
		for (Map.Entry<String, OperatorWorkAccumulator> entry : operatorWorkByType.entrySet()) {
			OperatorWorkAccumulator value = entry.getValue();
			tokens.add(entry.getKey()
					+ "|nodes=" + value.nodeCount
					+ "|workUnits=" + toPlainString(value.workUnits)
					+ "|inputRows=" + toPlainString(value.inputRows)
					+ "|outputRows=" + toPlainString(value.outputRows)
					+ "|selfTimeActual=" + toPlainString(value.selfTimeActual)
					+ "|totalTimeActual=" + toPlainString(value.totalTimeActual));
		}
		Collections.sort(tokens);
		return String.join(";", tokens);
	}

	/**
	 * Sorted "key=value" tokens joined by ";"; stripping trailing zeros makes 2.50 and 2.5 print
	 * the same way.
	 */
	private static String formatModeledWorkByCategory(Map<String, BigDecimal> modeledWorkByCategory) {
		if (modeledWorkByCategory.isEmpty()) {
			return "<none>";
		}
		ArrayList<String> tokens = new ArrayList<>();
		for (Map.Entry<String, BigDecimal> entry : modeledWorkByCategory.entrySet()) {
			tokens.add(entry.getKey() + "=" + toPlainString(entry.getValue()));
		}
		Collections.sort(tokens);
		return String.join(";", tokens);
	}

	private static String formatIntegerMap(Map<String, Integer> values) {
		if (values.isEmpty()) {
			return "<none>";
		}
		ArrayList<String> tokens = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : values.entrySet()) {
			tokens.add(entry.getKey() + "=" + entry.getValue());
		}
		Collections.sort(tokens);
		return String.join(";", tokens);
	}

	/**
	 * Fixed field order, so two vectors are equal exactly when all of their parts are equal.
	 */
	private static String formatModeledWorkVector(DebugMetricAccumulator accumulator, String modeledWorkByCategory,
			String modeledOperatorCountByCategory, String modeledJoinWorkByAlgorithm) {
		return "workUnits=" + toPlainString(accumulator.modeledWorkUnits)
				+ "|barrierCount=" + accumulator.modeledBarrierCount
				+ "|joinInputRowsSum=" + toPlainString(accumulator.modeledJoinInputRowsSum)
				+ "|joinOutputRowsSum=" + toPlainString(accumulator.modeledJoinOutputRowsSum)
				+ "|operatorCountByCategory=" + modeledOperatorCountByCategory
				+ "|joinWorkByAlgorithm=" + modeledJoinWorkByAlgorithm
				+ "|categories=" + modeledWorkByCategory;
	}

	/**
	 * Both values are made absolute. Relative error divides by max(actual, 1). Example: estimate
	 * 10 and actual 40 give an absolute error of 30, a relative error of 0.75 and a q-error of 4.
	 */
	private static void recordEstimateAccuracy(DebugMetricAccumulator accumulator, BigDecimal resultSizeEstimateValue,
			BigDecimal resultSizeActualValue, boolean joinType) {
		if (resultSizeEstimateValue == null || resultSizeActualValue == null) {
			return;
		}
		BigDecimal estimate = resultSizeEstimateValue.abs();
		BigDecimal actual = resultSizeActualValue.abs();
		BigDecimal absError = estimate.subtract(actual).abs();
		BigDecimal denominator = actual.max(BigDecimal.ONE);
		BigDecimal relativeError = absError.divide(denominator, 12, RoundingMode.HALF_UP);
		BigDecimal qError = qError(estimate, actual);

		accumulator.estimateActualComparableNodeCount++;
		accumulator.estimateActualAbsErrorSum = accumulator.estimateActualAbsErrorSum.add(absError);
		accumulator.estimateActualRelativeErrorSum = accumulator.estimateActualRelativeErrorSum.add(relativeError);
		accumulator.estimateActualQErrorSamples.add(qError);
		if (joinType) {
			accumulator.joinEstimateActualComparableNodeCount++;
			accumulator.joinEstimateActualQErrorSamples.add(qError);
		}
	}

	/**
	 * Symmetric ratio that is always at least 1. Both sides are raised to 1 first, so zero values
	 * never divide; an estimate of 0 with an actual of 0 gives 1.
	 */
	private static BigDecimal qError(BigDecimal estimate, BigDecimal actual) {
		BigDecimal estimateSafe = estimate.max(BigDecimal.ONE);
		BigDecimal actualSafe = actual.max(BigDecimal.ONE);
		BigDecimal forward = estimateSafe.divide(actualSafe, 12, RoundingMode.HALF_UP);
		BigDecimal reverse = actualSafe.divide(estimateSafe, 12, RoundingMode.HALF_UP);
		return forward.max(reverse);
	}

	private static BigDecimal safeMean(BigDecimal sum, int count) {
		if (count <= 0) {
			return BigDecimal.ZERO;
		}
		return sum.divide(BigDecimal.valueOf(count), 12, RoundingMode.HALF_UP);
	}

	/**
	 * Nearest rank on a sorted copy. With five samples, p50 gives index ceil(2.5) - 1 = 2, the
	 * middle value, and p95 gives ceil(4.75) - 1 = 4, the largest.
	 */
	private static BigDecimal quantile(List<BigDecimal> values, double quantile) {
		if (values.isEmpty()) {
			return BigDecimal.ZERO;
		}
		ArrayList<BigDecimal> sorted = new ArrayList<>(values);
		Collections.sort(sorted);
		int index = (int) Math.ceil(quantile * sorted.size()) - 1;
		if (index < 0) {
			index = 0;
		}
		if (index >= sorted.size()) {
			index = sorted.size() - 1;
		}
		return sorted.get(index);
	}

	private static BigDecimal maxValue(List<BigDecimal> values) {
		if (values.isEmpty()) {
			return BigDecimal.ZERO;
		}
		BigDecimal max = values.get(0);
		for (int i = 1; i < values.size(); i++) {
			max = max.max(values.get(i));
		}
		return max;
	}

	/**
	 * Ordered by work units from highest to lowest; BigDecimal comparison treats 2.0 and 2 as
	 * equal, and such ties are broken by ascending key. At most
	 * OPERATOR_WORK_TOP_CONTRIBUTOR_LIMIT entries are written as "key:work" joined by ";".
	 */
	private static String formatTopOperatorWorkContributors(Map<String, OperatorWorkAccumulator> operatorWorkByType) {
		if (operatorWorkByType.isEmpty()) {
			return "<none>";
		}
		ArrayList<Map.Entry<String, OperatorWorkAccumulator>> entries = new ArrayList<>(operatorWorkByType.entrySet());
		entries.sort(Comparator
				.comparing((Map.Entry<String, OperatorWorkAccumulator> operatorEntry) -> operatorEntry.getValue().workUnits)
				.reversed()
				.thenComparing(Map.Entry::getKey));
		ArrayList<String> topContributors = new ArrayList<>();
		for (int i = 0; i < Math.min(OPERATOR_WORK_TOP_CONTRIBUTOR_LIMIT, entries.size()); i++) {
			Map.Entry<String, OperatorWorkAccumulator> entry = entries.get(i);
			topContributors.add(entry.getKey() + ":" + toPlainString(entry.getValue().workUnits));
		}
		return String.join(";", topContributors);
	}

	/**
	 * Null, blank and the "<null>" placeholder from readText all map to "UNKNOWN".
	 */
	private static String canonicalAlgorithmForWork(String algorithm) {
		if (algorithm == null || algorithm.isBlank() || "<null>".equals(algorithm)) {
			return "UNKNOWN";
		}
		return algorithm;
	}

	/**
	 * Counts non-overlapping matches from left to right.
	 */
	private static int countAnonymousTokens(String value) {
		if (value == null || value.isBlank()) {
			return 0;
		}
		int count = 0;
		Matcher matcher = ANONYMOUS_VARIABLE_TOKEN_PATTERN.matcher(value);
		while (matcher.find()) {
			count++;
		}
		return count;
	}

	/**
	 * Blank or null types become "<null>", the same token readText gives for a missing field.
	 */
	private static String canonicalizeType(String type) {
		if (type == null || type.isBlank()) {
			return "<null>";
		}
		return ANONYMOUS_VARIABLE_NAME_PATTERN.matcher(type).replaceAll("$1<normalized>");
	}

	/**
	 * A missing or JSON-null field gives "<null>"; numbers give their text, and objects or arrays
	 * give an empty string.
	 */
	private static String readText(JsonNode node, String field) {
		JsonNode value = node.get(field);
		if (value == null || value.isNull()) {
			return "<null>";
		}
		return value.asText();
	}

	/**
	 * Numeric text is normalised with trailing zeros stripped and printed in plain notation; any
	 * other text is returned unchanged.
	 */
	private static String readNumberToken(JsonNode node, String field) {
		JsonNode value = node.get(field);
		if (value == null || value.isNull()) {
			return "<null>";
		}
		String asText = value.asText();
		try {
			return new BigDecimal(asText).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException ignored) {
			return asText;
		}
	}

	/**
	 * Never uses exponent notation; for example 1.50E+2 becomes "150".
	 */
	private static String toPlainString(BigDecimal value) {
		return value.stripTrailingZeros().toPlainString();
	}

	private static String multisetSignatureSha256(List<String> tokens) {
		if (tokens.isEmpty()) {
			return sha256Hex("<none>");
		}
		ArrayList<String> sorted = new ArrayList<>(tokens);
		Collections.sort(sorted);
		return sha256Hex(String.join("|", sorted));
	}

	/**
	 * Encodes each digest byte as two lower-case hex digits, always giving 64 characters.
	 */
	private static String sha256Hex(String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(bytes.length * 2);
			for (byte value : bytes) {
				hex.append(String.format("%02x", value));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}

	/**
	 * Renderer failures are stored in the snapshot rather than thrown, so one level's failure does
	 * not stop the capture of the others.
	 */
	private void renderWithIr(TupleExpr tupleExpr, Function<TupleExpr, String> tupleExprRenderer,
			QueryPlanExplanation target) {
		if (tupleExprRenderer == null) {
			target.setIrRenderingError("No tuple expression renderer configured");
			return;
		}

		try {
			target.setIrRenderedQuery(tupleExprRenderer.apply(tupleExpr));
		} catch (Exception e) {
			target.setIrRenderingError(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/**
	 * Prefers the unoptimized codec JSON, then the unoptimized tree text, then the query text.
	 * With none of these it returns a 32-character random hex string, which differs on every run.
	 */
	private String resolveUnoptimizedFingerprint(Map<String, QueryPlanExplanation> explanations, String queryString) {
		QueryPlanExplanation unoptimized = explanations.get(levelKey(Explanation.Level.Unoptimized));
		if (unoptimized != null) {
			if (unoptimized.getTupleExprJson() != null && !unoptimized.getTupleExprJson().isBlank()) {
				return tupleExprJsonCodec.fingerprintFromJson(unoptimized.getTupleExprJson());
			}
			if (unoptimized.getTupleExprTree() != null && !unoptimized.getTupleExprTree().isBlank()) {
				return tupleExprJsonCodec.fingerprintFromText(unoptimized.getTupleExprTree());
			}
		}

		if (queryString != null && !queryString.isBlank()) {
			return tupleExprJsonCodec.fingerprintFromText(queryString);
		}

		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Lower-cases the enum name; capture, copyUnoptimizedInputShapeMetadata and
	 * resolveUnoptimizedFingerprint all key the explanations map through this method.
	 */
	private static String levelKey(Explanation.Level level) {
		return level.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Replaces every character outside letters, digits, ".", "_" and "-" with "_"; for example "q
	 * 1/a" becomes "q_1_a".
	 */
	private static String sanitizeForFileName(String input) {
		return input.replaceAll("[^a-zA-Z0-9._-]", "_");
	}

	private static String resolveGitCommit() {
		String configured = resolveConfiguredValue(GIT_COMMIT_PROPERTY, "GIT_COMMIT");
		if (configured != null) {
			return configured;
		}
		// Runs git in the process working directory and falls back to "unknown".
		return runGitCommand("rev-parse", "--verify", "HEAD");
	}

	private static String resolveGitBranch() {
		String configured = resolveConfiguredValue(GIT_BRANCH_PROPERTY, "GIT_BRANCH");
		if (configured != null) {
			return configured;
		}
		return runGitCommand("rev-parse", "--abbrev-ref", "HEAD");
	}

	/**
	 * The system property wins over the environment variable. Both are trimmed, and blank values
	 * count as unset.
	 */
	private static String resolveConfiguredValue(String systemPropertyName, String environmentVariableName) {
		String configured = System.getProperty(systemPropertyName);
		if (configured != null && !configured.isBlank()) {
			return configured.trim();
		}
		String fromEnvironment = System.getenv(environmentVariableName);
		if (fromEnvironment != null && !fromEnvironment.isBlank()) {
			return fromEnvironment.trim();
		}
		return null;
	}

	/**
	 * Merges stderr into stdout and waits at most two seconds. A timeout, a non-zero exit, empty
	 * output or any exception gives "unknown". The finally block force-terminates the process on
	 * every path.
	 */
	private static String runGitCommand(String... args) {
		Process process = null;
		try {
			String[] command = new String[args.length + 1];
			command[0] = "git";
			System.arraycopy(args, 0, command, 1, args.length);
			process = new ProcessBuilder(command)
					.redirectErrorStream(true)
					.start();
			boolean finished = process.waitFor(2, TimeUnit.SECONDS);
			if (!finished || process.exitValue() != 0) {
				return "unknown";
			}
			try (InputStream stream = process.getInputStream()) {
				String output = new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
				return output.isEmpty() ? "unknown" : output;
			}
		} catch (Exception ignored) {
			return "unknown";
		} finally {
			if (process != null) {
				process.destroyForcibly();
			}
		}
	}

	/**
	 * Selects which count, sum and max trio updateAggregate updates.
	 */
	private enum AggregateKind {
		COST_ESTIMATE,
		RESULT_SIZE_ESTIMATE,
		ACTUAL_RESULT_SIZE
	}

	/**
	 * Totals for one type[algorithm] key, combined across all matching nodes in one plan.
	 */
	private static final class OperatorWorkAccumulator {
		private int nodeCount;
		private BigDecimal workUnits = BigDecimal.ZERO;
		private BigDecimal inputRows = BigDecimal.ZERO;
		private BigDecimal outputRows = BigDecimal.ZERO;
		private BigDecimal selfTimeActual = BigDecimal.ZERO;
		private BigDecimal totalTimeActual = BigDecimal.ZERO;
	}

	/**
	 * Mutable state for a single extractDebugMetrics call; appendDebugSignatures fills it and the
	 * caller reads it only after the walk returns.
	 */
	private static final class DebugMetricAccumulator {
		private int planNodeCount;
		private int maxDepth;
		private int leafNodeCount;
		private int maxBranchingFactor;
		private int joinNodeCount;
		private int filterNodeCount;
		private int statementPatternCount;
		private int anonymousTypeTokenCount;

		/**
		 * Preorder signature builders that are hashed once the walk ends; "(" and ")" are appended
		 * around each node's subtree.
		 */
		private final StringBuilder structureRawSignature = new StringBuilder();
		private final StringBuilder structureNormalizedSignature = new StringBuilder();
		private final StringBuilder joinSignature = new StringBuilder();
		private final StringBuilder actualSignature = new StringBuilder();
		private final StringBuilder estimatesSignature = new StringBuilder();
		private final LinkedHashMap<String, Integer> joinAlgorithmCounts = new LinkedHashMap<>();
		private final ArrayList<String> joinAlgorithmMultisetTokens = new ArrayList<>();
		private final ArrayList<String> actualResultMultisetTokens = new ArrayList<>();
		private final ArrayList<String> estimatesMultisetTokens = new ArrayList<>();
		private final ArrayList<String> statementPatternEstimatesMultisetTokens = new ArrayList<>();
		private BigDecimal modeledWorkUnits = BigDecimal.ZERO;
		private BigDecimal modeledInputRowsSum = BigDecimal.ZERO;
		private BigDecimal modeledOutputRowsSum = BigDecimal.ZERO;
		private BigDecimal modeledJoinInputRowsSum = BigDecimal.ZERO;
		private BigDecimal modeledJoinOutputRowsSum = BigDecimal.ZERO;
		private BigDecimal modeledSelfTimeActualSum = BigDecimal.ZERO;
		private BigDecimal modeledTotalTimeActualSum = BigDecimal.ZERO;
		private int modeledBarrierCount;
		private final LinkedHashMap<String, BigDecimal> modeledWorkByCategory = new LinkedHashMap<>();
		private final LinkedHashMap<String, Integer> modeledOperatorCountByCategory = new LinkedHashMap<>();
		private final LinkedHashMap<String, BigDecimal> modeledInputRowsByCategory = new LinkedHashMap<>();
		private final LinkedHashMap<String, BigDecimal> modeledOutputRowsByCategory = new LinkedHashMap<>();
		private final LinkedHashMap<String, BigDecimal> modeledJoinWorkByAlgorithm = new LinkedHashMap<>();
		private final LinkedHashMap<String, OperatorWorkAccumulator> operatorWorkByTypeAlgorithm =
				new LinkedHashMap<>();
		/**
		 * Counts only nodes that have both an estimate and an actual value; it is the divisor for
		 * the mean relative error.
		 */
		private int estimateActualComparableNodeCount;
		private BigDecimal estimateActualAbsErrorSum = BigDecimal.ZERO;
		private BigDecimal estimateActualRelativeErrorSum = BigDecimal.ZERO;
		private final ArrayList<BigDecimal> estimateActualQErrorSamples = new ArrayList<>();
		private int joinEstimateActualComparableNodeCount;
		private final ArrayList<BigDecimal> joinEstimateActualQErrorSamples = new ArrayList<>();

		private BigDecimal costEstimateSum = BigDecimal.ZERO;
		/**
		 * Stays null until the first parsed value; extractDebugMetrics reads it only when
		 * costEstimateCount is positive.
		 */
		private BigDecimal costEstimateMax;
		private int costEstimateCount;

		private BigDecimal resultSizeEstimateSum = BigDecimal.ZERO;
		private BigDecimal resultSizeEstimateMax;
		private int resultSizeEstimateCount;

		private BigDecimal resultSizeActualSum = BigDecimal.ZERO;
		private BigDecimal resultSizeActualMax;
		private int resultSizeActualCount;
	}

	/**
	 * Sums for one appendIteratorTelemetry call. The counters are longs because iterator counts
	 * and nanosecond times across a tree can exceed the int range.
	 */
	private static final class IteratorTelemetryAccumulator {
		private int nodeCount;
		private int joinNodeCount;
		private long hasNextCallCountSum;
		private long hasNextTrueCountSum;
		private long hasNextTimeNanosSum;
		private long nextCallCountSum;
		private long nextTimeNanosSum;
		private long joinRightIteratorsCreatedCountSum;
		private long joinLeftBindingsConsumedCountSum;
		private long joinRightBindingsConsumedCountSum;
		private long sourceRowsScannedCountSum;
		private long sourceRowsMatchedCountSum;
		private long sourceRowsFilteredCountSum;
	}
}
