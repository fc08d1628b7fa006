/*
 * Compares two query plan snapshots by the telemetry recorded when their plans ran. For each
 * snapshot, the debug metrics of the executed-level explanation are parsed into a PlanVector. The
 * vector's weighted resource components are summed into a score, where lower means less work. The
 * winner is picked by score, unless the scores fall within a 3% band, in which case a fixed chain
 * of tie-breakers decides. Short strings listing the largest per-key changes are also built. Every
 * method is static, works only on its arguments and shares no mutable state, so comparisons need
 * no call order.
 */
package org.eclipse.rdf4j.benchmark.plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.rdf4j.benchmark.common.plan.QueryPlanExplanation;
import org.eclipse.rdf4j.benchmark.common.plan.QueryPlanSnapshot;

/**
 * Static-only utility; the private constructor prevents instances, and compare is the single
 * package-visible entry point.
 */
final class QueryPlanExecutedWorkComparator {

	private static final BigDecimal HUNDRED = new BigDecimal("100");
	/**
	 * Scores closer than 3% of the larger absolute score go to the tie-breakers. For example, with
	 * scores 100 and 102 the threshold is 102 × 0.03 = 3.06, and the difference of 2 does not
	 * exceed it.
	 */
	private static final BigDecimal EPSILON_RATIO = new BigDecimal("0.03");
	/**
	 * Join input rows also count in the row-flow sum, so each join input row adds 0.02 + 0.005 =
	 * 0.025 to the score. For example, 1,000 join input rows add 25.
	 */
	private static final BigDecimal JOIN_INPUT_WEIGHT = new BigDecimal("0.02");
	private static final BigDecimal ROW_FLOW_WEIGHT = new BigDecimal("0.005");
	/**
	 * Each barrier adds 15 to the score, so one extra barrier outweighs 3,000 extra rows of row
	 * flow.
	 */
	private static final BigDecimal BARRIER_WEIGHT = new BigDecimal("15");
	private static final BigDecimal ESTIMATE_QERROR_WEIGHT = new BigDecimal("10");
	private static final BigDecimal JOIN_ESTIMATE_QERROR_WEIGHT = new BigDecimal("12");
	private static final BigDecimal HAS_NEXT_CALL_WEIGHT = new BigDecimal("0.001");
	private static final BigDecimal NEXT_CALL_WEIGHT = new BigDecimal("0.0005");
	/**
	 * Iterator times are converted to milliseconds first, so with a weight of one each millisecond
	 * of hasNext or next time adds one point.
	 */
	private static final BigDecimal HAS_NEXT_TIME_WEIGHT = BigDecimal.ONE;
	private static final BigDecimal NEXT_TIME_WEIGHT = BigDecimal.ONE;
	private static final BigDecimal JOIN_RIGHT_ITERATOR_CREATE_WEIGHT = new BigDecimal("0.05");
	private static final BigDecimal JOIN_RIGHT_BINDINGS_CONSUMED_WEIGHT = new BigDecimal("0.001");
	private static final BigDecimal SOURCE_ROWS_FILTERED_WEIGHT = new BigDecimal("0.001");
	private static final BigDecimal SOURCE_FILTER_RATIO_WEIGHT = new BigDecimal("5");
	private static final BigDecimal FILTER_REJECT_RATIO_WEIGHT = new BigDecimal("5");
	/**
	 * Scales the log-compressed value of each metric outside the fixed key set, so unknown
	 * counters nudge the score without dominating it.
	 */
	private static final BigDecimal ADDITIONAL_TELEMETRY_SIGNAL_WEIGHT = new BigDecimal("0.1");
	private static final BigDecimal NANOS_PER_MILLI = new BigDecimal("1000000");
	/**
	 * Caps each delta string at three "key:±value" tokens.
	 */
	private static final int TOP_DELTA_LIMIT = 3;
	/**
	 * Explanation levels tried in this order, so a "telemetry" explanation with metrics is used
	 * ahead of an "executed" one.
	 */
	private static final String[] EXECUTED_LEVEL_ALIASES = { "telemetry", "executed" };
	/**
	 * Metric keys that feed fixed PlanVector fields or the parsed maps. Every other key with a
	 * numeric, non-negative value becomes an additional telemetry scalar. Every key written by
	 * vectorDimensions is in this set, so the appended scalars never overwrite a fixed dimension.
	 */
	private static final Set<String> CORE_EXECUTED_METRIC_KEYS = Set.of(
			"modeledWorkUnits",
			"modeledJoinInputRowsSum",
			"modeledJoinOutputRowsSum",
			"modeledInputRowsSum",
			"modeledOutputRowsSum",
			"modeledSelfTimeActualSum",
			"estimateActualQErrorP95",
			"joinEstimateActualQErrorP95",
			"modeledFilterRejectRatio",
			"modeledHasNextCallCountSum",
			"modeledHasNextTrueCountSum",
			"modeledHasNextTimeNanosSum",
			"modeledNextCallCountSum",
			"modeledNextTimeNanosSum",
			"modeledJoinRightIteratorCreateCountSum",
			"modeledJoinLeftBindingSetConsumedCountSum",
			"modeledJoinRightBindingSetConsumedCountSum",
			"modeledJoinRightBindingsPerLeftRatio",
			"modeledJoinTelemetryNodeCount",
			"modeledJoinRightBindingSetConsumedPerRightIteratorAverage",
			"modeledJoinRightIteratorCreatePerJoinNodeAverage",
			"modeledJoinLeftBindingSetConsumedPerJoinNodeAverage",
			"modeledJoinRightBindingSetConsumedPerJoinNodeAverage",
			"modeledSourceRowsScannedSum",
			"modeledSourceRowsMatchedSum",
			"modeledSourceRowsFilteredSum",
			"modeledSourceFilterOutRatio",
			"modeledBarrierCount",
			"modeledWorkByCategory",
			"operatorWorkByTypeAlgorithm",
			"operatorWorkTopContributors"
	);

	private QueryPlanExecutedWorkComparator() {
	}

	/**
	 * Left is the baseline: the percent delta divides by the left score, and every delta string is
	 * right minus left. If either side lacks executed work units, the result is unavailable and
	 * carries that side's reason, with left checked first.
	 */
	static ExecutedWorkComparison compare(QueryPlanSnapshot leftSnapshot, QueryPlanSnapshot rightSnapshot) {
		PlanVector leftVector = extractExecutedVector(leftSnapshot);
		PlanVector rightVector = extractExecutedVector(rightSnapshot);
		if (!leftVector.available || !rightVector.available) {
			String reason = !leftVector.available ? leftVector.unavailableReason : rightVector.unavailableReason;
			return ExecutedWorkComparison.unavailable(reason);
		}

		BigDecimal leftScore = modeledScore(leftVector);
		BigDecimal rightScore = modeledScore(rightVector);
		// A positive percentage means the right plan scored higher, that is, it did more modeled
		// work.
		BigDecimal scoreDeltaPct = percentDelta(leftScore, rightScore);
		Decision decision = decide(leftVector, rightVector, leftScore, rightScore);
		Map<String, BigDecimal> leftResourceComponents = resourceComponents(leftVector);
		Map<String, BigDecimal> rightResourceComponents = resourceComponents(rightVector);
		// Category and operator deltas use the raw parsed maps. Vector deltas use the unweighted
		// inputs, and resource deltas use the weighted score parts.
		String topCategoryDeltas = formatTopDeltas(leftVector.modeledWorkByCategory, rightVector.modeledWorkByCategory);
		String topOperatorDeltas = formatTopDeltas(leftVector.operatorWorkUnits, rightVector.operatorWorkUnits);
		String topVectorDeltas = formatTopDeltas(vectorDimensions(leftVector), vectorDimensions(rightVector));
		String topResourceDeltas = formatTopDeltas(leftResourceComponents, rightResourceComponents);
		String dominantResourceLeft = dominantResource(leftResourceComponents);
		String dominantResourceRight = dominantResource(rightResourceComponents);

		return ExecutedWorkComparison.available(
				leftScore,
				rightScore,
				scoreDeltaPct,
				decision.winner,
				decision.decisionBasis,
				topCategoryDeltas,
				topOperatorDeltas,
				topVectorDeltas,
				dominantResourceLeft,
				dominantResourceRight,
				topResourceDeltas
		);
	}

	/**
	 * Only modeledWorkUnits is required. Every other metric defaults to zero when it is missing or
	 * does not parse. Counters go through Long.parseLong, so a decimal text such as "12.0" is read
	 * as 0 rather than 12.
	 */
	private static PlanVector extractExecutedVector(QueryPlanSnapshot snapshot) {
		Map<String, String> metrics = executedDebugMetrics(snapshot);
		BigDecimal modeledWorkUnits = parseDecimal(metrics.get("modeledWorkUnits"));
		if (modeledWorkUnits == null) {
			return PlanVector.unavailable("missing-executed-modeledWorkUnits");
		}

		BigDecimal joinInputRows = parseDecimalOrZero(metrics.get("modeledJoinInputRowsSum"));
		BigDecimal joinOutputRows = parseDecimalOrZero(metrics.get("modeledJoinOutputRowsSum"));
		BigDecimal modeledInputRowsSum = parseDecimalOrZero(metrics.get("modeledInputRowsSum"));
		BigDecimal modeledOutputRowsSum = parseDecimalOrZero(metrics.get("modeledOutputRowsSum"));
		BigDecimal modeledSelfTimeActualSum = parseDecimalOrZero(metrics.get("modeledSelfTimeActualSum"));
		BigDecimal estimateActualQErrorP95 = parseDecimalOrZero(metrics.get("estimateActualQErrorP95"));
		BigDecimal joinEstimateActualQErrorP95 = parseDecimalOrZero(metrics.get("joinEstimateActualQErrorP95"));
		BigDecimal filterRejectRatio = parseDecimalOrZero(metrics.get("modeledFilterRejectRatio"));
		long hasNextCallCountSum = parseLongOrZero(metrics.get("modeledHasNextCallCountSum"));
		long hasNextTrueCountSum = parseLongOrZero(metrics.get("modeledHasNextTrueCountSum"));
		long hasNextTimeNanosSum = parseLongOrZero(metrics.get("modeledHasNextTimeNanosSum"));
		long nextCallCountSum = parseLongOrZero(metrics.get("modeledNextCallCountSum"));
		long nextTimeNanosSum = parseLongOrZero(metrics.get("modeledNextTimeNanosSum"));
		long joinRightIteratorCreateCountSum = parseLongOrZero(metrics.get("modeledJoinRightIteratorCreateCountSum"));
		long joinLeftBindingSetConsumedCountSum = parseLongOrZero(metrics.get("modeledJoinLeftBindingSetConsumedCountSum"));
		long joinRightBindingSetConsumedCountSum = parseLongOrZero(metrics.get("modeledJoinRightBindingSetConsumedCountSum"));
		BigDecimal joinRightBindingsPerLeftRatio = parseDecimalOrZero(metrics.get("modeledJoinRightBindingsPerLeftRatio"));
		long joinTelemetryNodeCount = parseLongOrZero(metrics.get("modeledJoinTelemetryNodeCount"));
		BigDecimal joinRightBindingSetConsumedPerRightIteratorAverage = parseDecimalOrZero(metrics.get("modeledJoinRightBindingSetConsumedPerRightIteratorAverage"));
		BigDecimal joinRightIteratorCreatePerJoinNodeAverage = parseDecimalOrZero(metrics.get("modeledJoinRightIteratorCreatePerJoinNodeAverage"));
		BigDecimal joinLeftBindingSetConsumedPerJoinNodeAverage = parseDecimalOrZero(metrics.get("modeledJoinLeftBindingSetConsumedPerJoinNodeAverage"));
		BigDecimal joinRightBindingSetConsumedPerJoinNodeAverage = parseDecimalOrZero(metrics.get("modeledJoinRightBindingSetConsumedPerJoinNodeAverage"));
		long sourceRowsScannedSum = parseLongOrZero(metrics.get("modeledSourceRowsScannedSum"));
		long sourceRowsMatchedSum = parseLongOrZero(metrics.get("modeledSourceRowsMatchedSum"));
		long sourceRowsFilteredSum = parseLongOrZero(metrics.get("modeledSourceRowsFilteredSum"));
		BigDecimal sourceFilterOutRatio = parseDecimalOrZero(metrics.get("modeledSourceFilterOutRatio"));
		long barrierCount = parseLongOrZero(metrics.get("modeledBarrierCount"));
		Map<String, BigDecimal> modeledWorkByCategory = parseSimpleNumberMap(metrics.get("modeledWorkByCategory"));
		// Operator work is taken from the first source that yields entries. Pipe-separated entries
		// carrying a workUnits field come first, then "label=value" top contributors, then the
		// same contributors written as "label:value".
		Map<String, BigDecimal> operatorWorkUnits = parseOperatorWorkUnits(metrics.get("operatorWorkByTypeAlgorithm"));
		if (operatorWorkUnits.isEmpty()) {
			operatorWorkUnits = parseSimpleNumberMap(metrics.get("operatorWorkTopContributors"));
			if (operatorWorkUnits.isEmpty()) {
				// Fall back to entries encoded as label:value.
				operatorWorkUnits = parseSimpleNumberMap(metrics.get("operatorWorkTopContributors"), ':');
			}
		}
		// Scans the same metric map again, keeping only keys outside CORE_EXECUTED_METRIC_KEYS.
		Map<String, BigDecimal> additionalTelemetryScalars = parseAdditionalTelemetryScalars(metrics);
		return PlanVector.available(
				modeledWorkUnits,
				modeledInputRowsSum,
				modeledOutputRowsSum,
				joinInputRows,
				joinOutputRows,
				modeledSelfTimeActualSum,
				estimateActualQErrorP95,
				joinEstimateActualQErrorP95,
				filterRejectRatio,
				barrierCount,
				hasNextCallCountSum,
				hasNextTrueCountSum,
				hasNextTimeNanosSum,
				nextCallCountSum,
				nextTimeNanosSum,
				joinRightIteratorCreateCountSum,
				joinLeftBindingSetConsumedCountSum,
				joinRightBindingSetConsumedCountSum,
				joinRightBindingsPerLeftRatio,
				joinTelemetryNodeCount,
				joinRightBindingSetConsumedPerRightIteratorAverage,
				joinRightIteratorCreatePerJoinNodeAverage,
				joinLeftBindingSetConsumedPerJoinNodeAverage,
				joinRightBindingSetConsumedPerJoinNodeAverage,
				sourceRowsScannedSum,
				sourceRowsMatchedSum,
				sourceRowsFilteredSum,
				sourceFilterOutRatio,
				modeledWorkByCategory,
				operatorWorkUnits,
				additionalTelemetryScalars
		);
	}

	/**
	 * Returns the first non-empty metric map found. The explanation map is first looked up by the
	 * exact alias keys, then its values are scanned for a level name matching an alias ignoring
	 * case. An empty result makes the vector unavailable later through the missing
	 * modeledWorkUnits check.
	 */
	private static Map<String, String> executedDebugMetrics(QueryPlanSnapshot snapshot) {
		if (snapshot == null || snapshot.getExplanations() == null || snapshot.getExplanations().isEmpty()) {
			return Collections.emptyMap();
		}
		for (String levelAlias : EXECUTED_LEVEL_ALIASES) {
			QueryPlanExplanation explanation = snapshot.getExplanations().get(levelAlias);
			if (explanation != null && explanation.getDebugMetrics() != null && !explanation.getDebugMetrics().isEmpty()) {
				return explanation.getDebugMetrics();
			}
		}
		// The fallback covers explanations stored under other map keys. When several match, the
		// map's iteration order decides which one is used.
		for (QueryPlanExplanation candidate : snapshot.getExplanations().values()) {
			String level = candidate == null ? null : candidate.getLevel();
			if (level == null || candidate.getDebugMetrics() == null || candidate.getDebugMetrics().isEmpty()) {
				continue;
			}
			for (String levelAlias : EXECUTED_LEVEL_ALIASES) {
				if (levelAlias.equalsIgnoreCase(level)) {
					return candidate.getDebugMetrics();
				}
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * The score is the plain sum of all resource components: the raw work units, every weighted
	 * penalty, unweighted self time and each non-zero telemetry.* signal. For example, 500 work
	 * units with a row flow of 12 and a join-input penalty of 8, and nothing else, give 520.
	 */
	private static BigDecimal modeledScore(PlanVector vector) {
		BigDecimal score = BigDecimal.ZERO;
		for (BigDecimal component : resourceComponents(vector).values()) {
			score = score.add(component);
		}
		return score;
	}

	/**
	 * Computes (right − left) × 100 / |left|, rounded half-up to three decimals with trailing
	 * zeros stripped. For example, left 200 and right 150 give −25. A zero left yields 0 when
	 * right is also zero and null otherwise, and a null is later rendered as an empty string.
	 */
	private static BigDecimal percentDelta(BigDecimal left, BigDecimal right) {
		if (left == null || right == null) {
			return null;
		}
		if (left.signum() == 0) {
			if (right.signum() == 0) {
				return BigDecimal.ZERO;
			}
			return null;
		}
		return right.subtract(left)
				.multiply(HUNDRED)
				.divide(left.abs(), 3, RoundingMode.HALF_UP)
				.stripTrailingZeros();
	}

	/**
	 * Lower wins at every step. The score decides first, when the gap exceeds 3% of the larger
	 * absolute score. After that, in order: raw work units, join input rows, barrier count, both
	 * q-error percentiles, then the total additional telemetry signal. BigDecimal.compareTo
	 * ignores scale, so 1.0 and 1.00 tie. When both scores are zero, the threshold is zero and the
	 * decision always falls through to the tie-breakers.
	 */
	private static Decision decide(PlanVector leftVector, PlanVector rightVector, BigDecimal leftScore, BigDecimal rightScore) {
		BigDecimal baseline = leftScore.abs().max(rightScore.abs());
		BigDecimal threshold = baseline.multiply(EPSILON_RATIO);
		BigDecimal scoreDifference = leftScore.subtract(rightScore).abs();
		if (scoreDifference.compareTo(threshold) > 0) {
			// Only the winner and the name of the deciding rule are kept; the margin is reported
			// separately as scoreDeltaPct.
			return new Decision(leftScore.compareTo(rightScore) < 0 ? "left" : "right", "score");
		}

		int compareWorkUnits = leftVector.modeledWorkUnits.compareTo(rightVector.modeledWorkUnits);
		if (compareWorkUnits != 0) {
			return new Decision(compareWorkUnits < 0 ? "left" : "right", "tie-breaker-modeledWorkUnits");
		}

		int compareJoinInputRows = leftVector.joinInputRows.compareTo(rightVector.joinInputRows);
		if (compareJoinInputRows != 0) {
			return new Decision(compareJoinInputRows < 0 ? "left" : "right", "tie-breaker-modeledJoinInputRowsSum");
		}

		if (leftVector.barrierCount != rightVector.barrierCount) {
			return new Decision(leftVector.barrierCount < rightVector.barrierCount ? "left" : "right",
					"tie-breaker-modeledBarrierCount");
		}

		int compareEstimateQError = leftVector.estimateActualQErrorP95.compareTo(rightVector.estimateActualQErrorP95);
		if (compareEstimateQError != 0) {
			return new Decision(compareEstimateQError < 0 ? "left" : "right", "tie-breaker-estimateActualQErrorP95");
		}

		int compareJoinEstimateQError = leftVector.joinEstimateActualQErrorP95
				.compareTo(rightVector.joinEstimateActualQErrorP95);
		if (compareJoinEstimateQError != 0) {
			return new Decision(
					compareJoinEstimateQError < 0 ? "left" : "right",
					"tie-breaker-joinEstimateActualQErrorP95"
			);
		}

		int compareAdditionalTelemetry = additionalTelemetrySignalTotal(leftVector)
				.compareTo(additionalTelemetrySignalTotal(rightVector));
		if (compareAdditionalTelemetry != 0) {
			return new Decision(compareAdditionalTelemetry < 0 ? "left" : "right",
					"tie-breaker-additionalTelemetry");
		}

		// Reached only when every compared value is equal on both sides.
		return new Decision("tie", "tie");
	}

	/**
	 * Lists the unweighted inputs under their source metric names in a fixed order, with
	 * additional scalars appended last. This lets the vector delta string name the metric that
	 * changed, not a score component. Long counters are widened to BigDecimal so all values share
	 * one type.
	 */
	private static Map<String, BigDecimal> vectorDimensions(PlanVector vector) {
		LinkedHashMap<String, BigDecimal> dimensions = new LinkedHashMap<>();
		dimensions.put("modeledWorkUnits", vector.modeledWorkUnits);
		dimensions.put("modeledInputRowsSum", vector.modeledInputRowsSum);
		dimensions.put("modeledOutputRowsSum", vector.modeledOutputRowsSum);
		dimensions.put("modeledJoinInputRowsSum", vector.joinInputRows);
		dimensions.put("modeledJoinOutputRowsSum", vector.joinOutputRows);
		dimensions.put("modeledSelfTimeActualSum", vector.modeledSelfTimeActualSum);
		dimensions.put("modeledHasNextCallCountSum", BigDecimal.valueOf(vector.hasNextCallCountSum));
		dimensions.put("modeledHasNextTrueCountSum", BigDecimal.valueOf(vector.hasNextTrueCountSum));
		dimensions.put("modeledHasNextTimeNanosSum", BigDecimal.valueOf(vector.hasNextTimeNanosSum));
		dimensions.put("modeledNextCallCountSum", BigDecimal.valueOf(vector.nextCallCountSum));
		dimensions.put("modeledNextTimeNanosSum", BigDecimal.valueOf(vector.nextTimeNanosSum));
		dimensions.put("modeledJoinRightIteratorCreateCountSum", BigDecimal.valueOf(vector.joinRightIteratorCreateCountSum));
		dimensions.put("modeledJoinLeftBindingSetConsumedCountSum", BigDecimal.valueOf(vector.joinLeftBindingSetConsumedCountSum));
		dimensions.put("modeledJoinRightBindingSetConsumedCountSum", BigDecimal.valueOf(vector.joinRightBindingSetConsumedCountSum));
		dimensions.put("modeledJoinRightBindingsPerLeftRatio", vector.joinRightBindingsPerLeftRatio);
		dimensions.put("modeledJoinTelemetryNodeCount", BigDecimal.valueOf(vector.joinTelemetryNodeCount));
		dimensions.put("modeledJoinRightBindingSetConsumedPerRightIteratorAverage", vector.joinRightBindingSetConsumedPerRightIteratorAverage);
		dimensions.put("modeledJoinRightIteratorCreatePerJoinNodeAverage", vector.joinRightIteratorCreatePerJoinNodeAverage);
		dimensions.put("modeledJoinLeftBindingSetConsumedPerJoinNodeAverage", vector.joinLeftBindingSetConsumedPerJoinNodeAverage);
		dimensions.put("modeledJoinRightBindingSetConsumedPerJoinNodeAverage", vector.joinRightBindingSetConsumedPerJoinNodeAverage);
		dimensions.put("modeledSourceRowsScannedSum", BigDecimal.valueOf(vector.sourceRowsScannedSum));
		dimensions.put("modeledSourceRowsMatchedSum", BigDecimal.valueOf(vector.sourceRowsMatchedSum));
		dimensions.put("modeledSourceRowsFilteredSum", BigDecimal.valueOf(vector.sourceRowsFilteredSum));
		dimensions.put("modeledSourceFilterOutRatio", vector.sourceFilterOutRatio);
		dimensions.put("modeledFilterRejectRatio", vector.filterRejectRatio);
		dimensions.put("modeledBarrierCount", BigDecimal.valueOf(vector.barrierCount));
		dimensions.put("estimateActualQErrorP95", vector.estimateActualQErrorP95);
		dimensions.put("joinEstimateActualQErrorP95", vector.joinEstimateActualQErrorP95);
		dimensions.putAll(vector.additionalTelemetryScalars);
		return dimensions;
	}

	/**
	 * Builds the named parts of the score in insertion order. That order matters to
	 * dominantResource, which keeps the earlier entry on ties. Join input rows are counted twice,
	 * once inside row flow and again in the join-input penalty. Self time is added without a
	 * weight.
	 */
	private static Map<String, BigDecimal> resourceComponents(PlanVector vector) {
		LinkedHashMap<String, BigDecimal> components = new LinkedHashMap<>();
		// Row flow sums all four row totals before weighting. For example, input 1,000, output
		// 800, join input 400 and join output 200 give 2,400 × 0.005 = 12.
		BigDecimal rowFlow = vector.modeledInputRowsSum.add(vector.modeledOutputRowsSum)
				.add(vector.joinInputRows).add(vector.joinOutputRows)
				.multiply(ROW_FLOW_WEIGHT);
		BigDecimal barrierPenalty = BigDecimal.valueOf(vector.barrierCount).multiply(BARRIER_WEIGHT);
		BigDecimal estimatePenalty = vector.estimateActualQErrorP95.multiply(ESTIMATE_QERROR_WEIGHT)
				.add(vector.joinEstimateActualQErrorP95.multiply(JOIN_ESTIMATE_QERROR_WEIGHT));
		BigDecimal joinInputPenalty = vector.joinInputRows.multiply(JOIN_INPUT_WEIGHT);
		BigDecimal hasNextCallPenalty = BigDecimal.valueOf(vector.hasNextCallCountSum).multiply(HAS_NEXT_CALL_WEIGHT);
		BigDecimal nextCallPenalty = BigDecimal.valueOf(vector.nextCallCountSum).multiply(NEXT_CALL_WEIGHT);
		BigDecimal hasNextTimePenalty = nanosToMillis(vector.hasNextTimeNanosSum).multiply(HAS_NEXT_TIME_WEIGHT);
		BigDecimal nextTimePenalty = nanosToMillis(vector.nextTimeNanosSum).multiply(NEXT_TIME_WEIGHT);
		BigDecimal joinRightIteratorCreatePenalty = BigDecimal.valueOf(vector.joinRightIteratorCreateCountSum)
				.multiply(JOIN_RIGHT_ITERATOR_CREATE_WEIGHT);
		BigDecimal joinRightBindingsConsumedPenalty = BigDecimal.valueOf(vector.joinRightBindingSetConsumedCountSum)
				.multiply(JOIN_RIGHT_BINDINGS_CONSUMED_WEIGHT);
		// Adds two parts: each filtered source row adds 0.001, and the filter-out ratio adds five
		// times its value. For example, 2,000 filtered rows and a ratio of 0.4 add 2 + 2 = 4.
		BigDecimal sourceRowsFilteredPenalty = BigDecimal.valueOf(vector.sourceRowsFilteredSum)
				.multiply(SOURCE_ROWS_FILTERED_WEIGHT)
				.add(vector.sourceFilterOutRatio.multiply(SOURCE_FILTER_RATIO_WEIGHT));
		BigDecimal filterRejectPenalty = vector.filterRejectRatio.multiply(FILTER_REJECT_RATIO_WEIGHT);

		components.put("workUnits", vector.modeledWorkUnits);
		components.put("rowFlowPenalty", rowFlow);
		components.put("joinInputPenalty", joinInputPenalty);
		components.put("barrierPenalty", barrierPenalty);
		components.put("estimatePenalty", estimatePenalty);
		components.put("hasNextCallPenalty", hasNextCallPenalty);
		components.put("nextCallPenalty", nextCallPenalty);
		components.put("hasNextTimePenalty", hasNextTimePenalty);
		components.put("nextTimePenalty", nextTimePenalty);
		components.put("joinRightIteratorCreatePenalty", joinRightIteratorCreatePenalty);
		components.put("joinRightBindingsConsumedPenalty", joinRightBindingsConsumedPenalty);
		components.put("sourceRowsFilteredPenalty", sourceRowsFilteredPenalty);
		components.put("filterRejectPenalty", filterRejectPenalty);
		components.put("selfTimePenalty", vector.modeledSelfTimeActualSum);

		// Zero signals are skipped so they create no component keys. The "telemetry." prefix keeps
		// these names apart from the fixed component names above.
		for (Map.Entry<String, BigDecimal> additional : vector.additionalTelemetryScalars.entrySet()) {
			BigDecimal signal = additionalTelemetrySignal(additional.getKey(), additional.getValue());
			if (signal.signum() != 0) {
				components.put("telemetry." + additional.getKey(), signal);
			}
		}
		return components;
	}

	private static String dominantResource(Map<String, BigDecimal> components) {
		String dominant = "<none>";
		BigDecimal dominantValue = BigDecimal.ZERO;
		for (Map.Entry<String, BigDecimal> entry : components.entrySet()) {
			BigDecimal value = entry.getValue();
			if (value == null) {
				continue;
			}
			if (dominant.equals("<none>") || value.compareTo(dominantValue) > 0) {
				dominant = entry.getKey();
				dominantValue = value;
			}
		}
		return dominant;
	}

	/**
	 * Negative nanoseconds are clamped to zero. The result keeps six decimal places, so 1,500,000
	 * ns becomes 1.500000 ms.
	 */
	private static BigDecimal nanosToMillis(long nanos) {
		return BigDecimal.valueOf(Math.max(0L, nanos)).divide(NANOS_PER_MILLI, 6, RoundingMode.HALF_UP);
	}

	/**
	 * Overload for the BigDecimal values of additional telemetry keys. Null, zero and negative
	 * inputs all give zero.
	 */
	private static BigDecimal nanosToMillis(BigDecimal nanos) {
		if (nanos == null || nanos.signum() <= 0) {
			return BigDecimal.ZERO;
		}
		return nanos.divide(NANOS_PER_MILLI, 6, RoundingMode.HALF_UP);
	}

	/**
	 * Sums the same signals that resourceComponents records as telemetry.* entries. The total
	 * serves as the last tie-breaker in decide.
	 */
	private static BigDecimal additionalTelemetrySignalTotal(PlanVector vector) {
		BigDecimal total = BigDecimal.ZERO;
		for (Map.Entry<String, BigDecimal> entry : vector.additionalTelemetryScalars.entrySet()) {
			total = total.add(additionalTelemetrySignal(entry.getKey(), entry.getValue()));
		}
		return total;
	}

	/**
	 * Non-positive values give zero. Keys ending in "Nanos" or "NanosSum" are first converted to
	 * milliseconds. The value is then compressed with log1p and scaled by 0.1. For example, 999
	 * gives ln(1000) ≈ 6.908, which becomes about 0.691.
	 */
	private static BigDecimal additionalTelemetrySignal(String key, BigDecimal value) {
		if (value == null || value.signum() <= 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal normalized = key != null && (key.endsWith("Nanos") || key.endsWith("NanosSum"))
				? nanosToMillis(value)
				: value;
		double compressed = Math.log1p(normalized.doubleValue());
		// A value too large for a double turns into infinity here, and it is dropped as zero
		// rather than producing an infinite score part.
		if (!Double.isFinite(compressed) || compressed <= 0.0) {
			return BigDecimal.ZERO;
		}
		return BigDecimal.valueOf(compressed).multiply(ADDITIONAL_TELEMETRY_SIGNAL_WEIGHT);
	}

	private static String formatTopDeltas(Map<String, BigDecimal> leftValues, Map<String, BigDecimal> rightValues) {
		TreeSet<String> keys = new TreeSet<>();
		keys.addAll(leftValues.keySet());
		keys.addAll(rightValues.keySet());
		ArrayList<DeltaToken> deltas = new ArrayList<>();
		for (String key : keys) {
			BigDecimal left = leftValues.getOrDefault(key, BigDecimal.ZERO);
			BigDecimal right = rightValues.getOrDefault(key, BigDecimal.ZERO);
			BigDecimal delta = right.subtract(left);
			if (delta.compareTo(BigDecimal.ZERO) != 0) {
				deltas.add(new DeltaToken(key, delta));
			}
		}
		if (deltas.isEmpty()) {
			return "<none>";
		}
		deltas.sort(Comparator.comparing((DeltaToken delta) -> delta.delta.abs()).reversed()
				.thenComparing(delta -> delta.key));
		ArrayList<String> tokens = new ArrayList<>();
		for (int i = 0; i < Math.min(TOP_DELTA_LIMIT, deltas.size()); i++) {
			DeltaToken delta = deltas.get(i);
			tokens.add(delta.key + ":" + signedToken(delta.delta));
		}
		return String.join(";", tokens);
	}

	/**
	 * Defaults to "name=value" entries.
	 */
	private static Map<String, BigDecimal> parseSimpleNumberMap(String raw) {
		return parseSimpleNumberMap(raw, '=');
	}

	private static Map<String, BigDecimal> parseSimpleNumberMap(String raw, char delimiter) {
		if (raw == null || raw.isBlank() || "<none>".equals(raw)) {
			return Collections.emptyMap();
		}
		LinkedHashMap<String, BigDecimal> parsed = new LinkedHashMap<>();
		String[] entries = raw.split(";");
		for (String entry : entries) {
			String trimmed = entry.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			int delimiterIndex = trimmed.indexOf(delimiter);
			if (delimiterIndex <= 0 || delimiterIndex == trimmed.length() - 1) {
				continue;
			}
			String key = trimmed.substring(0, delimiterIndex);
			BigDecimal value = parseDecimal(trimmed.substring(delimiterIndex + 1));
			if (value != null) {
				parsed.put(key, value);
			}
		}
		return parsed;
	}

	/**
	 * Each ";"-separated entry is "name|field|field…". The first pipe part is the key, and only
	 * the first part starting with "workUnits=" is read. If that value does not parse, the loop
	 * still stops, so the entry is dropped. Entries without such a part are left out entirely.
	 */
	private static Map<String, BigDecimal> parseOperatorWorkUnits(String raw) {
		if (raw == null || raw.isBlank() || "<none>".equals(raw)) {
			return Collections.emptyMap();
		}
		LinkedHashMap<String, BigDecimal> parsed = new LinkedHashMap<>();
		String[] entries = raw.split(";");
		for (String entry : entries) {
			String trimmed = entry.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			String[] parts = trimmed.split("\\|");
			// An entry made only of pipes splits into an empty array, because String.split drops
			// trailing empty strings.
			if (parts.length == 0) {
				continue;
			}
			String key = parts[0];
			for (int i = 1; i < parts.length; i++) {
				String part = parts[i];
				if (!part.startsWith("workUnits=")) {
					continue;
				}
				BigDecimal workUnits = parseDecimal(part.substring("workUnits=".length()));
				if (workUnits != null) {
					parsed.put(key, workUnits);
				}
				break;
			}
		}
		return parsed;
	}

	/**
	 * Keeps every non-core key whose value parses as a number that is zero or more. Zero values
	 * are kept here, but they contribute nothing to the score or to the tie-breaker. Negative and
	 * non-numeric values are skipped.
	 */
	private static Map<String, BigDecimal> parseAdditionalTelemetryScalars(Map<String, String> metrics) {
		if (metrics == null || metrics.isEmpty()) {
			return Collections.emptyMap();
		}
		LinkedHashMap<String, BigDecimal> additional = new LinkedHashMap<>();
		for (Map.Entry<String, String> metric : metrics.entrySet()) {
			if (metric.getKey() == null || CORE_EXECUTED_METRIC_KEYS.contains(metric.getKey())) {
				continue;
			}
			BigDecimal parsed = parseDecimal(metric.getValue());
			if (parsed == null || parsed.signum() < 0) {
				continue;
			}
			additional.put(metric.getKey(), parsed);
		}
		return additional;
	}

	private static BigDecimal parseDecimalOrZero(String value) {
		BigDecimal parsed = parseDecimal(value);
		return parsed == null ? BigDecimal.ZERO : parsed;
	}

	/**
	 * Blank or malformed text, including decimals and values beyond the long range, reads as 0
	 * instead of throwing.
	 */
	private static long parseLongOrZero(String value) {
		if (value == null || value.isBlank()) {
			return 0L;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException ignored) {
			return 0L;
		}
	}

	/**
	 * Null means absent or unparseable. That lets callers tell a missing modeledWorkUnits from a
	 * real zero, which parseDecimalOrZero cannot.
	 */
	private static BigDecimal parseDecimal(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			return new BigDecimal(value);
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	/**
	 * Zero would be rendered "+0", but formatTopDeltas only passes non-zero deltas.
	 */
	private static String signedToken(BigDecimal value) {
		if (value == null) {
			return "<null>";
		}
		String sign = value.signum() >= 0 ? "+" : "-";
		return sign + toPlainString(value.abs());
	}

	/**
	 * Strips trailing zeros and normalizes a negative scale back to zero. For example, 1000.00
	 * strips to 1E+3 and prints as "1000". A null value, such as an unavailable score or an
	 * undefined percentage, becomes an empty string.
	 */
	private static String toPlainString(BigDecimal value) {
		if (value == null) {
			return "";
		}
		BigDecimal stripped = value.stripTrailingZeros();
		if (stripped.scale() < 0) {
			stripped = stripped.setScale(0);
		}
		return stripped.toPlainString();
	}

	/**
	 * Immutable holder for one snapshot's parsed metrics. The maps are stored as passed in, and
	 * callers only read them.
	 */
	private static final class PlanVector {
		private final boolean available;
		private final String unavailableReason;
		private final BigDecimal modeledWorkUnits;
		private final BigDecimal modeledInputRowsSum;
		private final BigDecimal modeledOutputRowsSum;
		private final BigDecimal joinInputRows;
		private final BigDecimal joinOutputRows;
		private final BigDecimal modeledSelfTimeActualSum;
		private final BigDecimal estimateActualQErrorP95;
		private final BigDecimal joinEstimateActualQErrorP95;
		private final BigDecimal filterRejectRatio;
		private final long barrierCount;
		private final long hasNextCallCountSum;
		private final long hasNextTrueCountSum;
		private final long hasNextTimeNanosSum;
		private final long nextCallCountSum;
		private final long nextTimeNanosSum;
		private final long joinRightIteratorCreateCountSum;
		private final long joinLeftBindingSetConsumedCountSum;
		private final long joinRightBindingSetConsumedCountSum;
		private final BigDecimal joinRightBindingsPerLeftRatio;
		private final long joinTelemetryNodeCount;
		private final BigDecimal joinRightBindingSetConsumedPerRightIteratorAverage;
		private final BigDecimal joinRightIteratorCreatePerJoinNodeAverage;
		private final BigDecimal joinLeftBindingSetConsumedPerJoinNodeAverage;
		private final BigDecimal joinRightBindingSetConsumedPerJoinNodeAverage;
		private final long sourceRowsScannedSum;
		private final long sourceRowsMatchedSum;
		private final long sourceRowsFilteredSum;
		private final BigDecimal sourceFilterOutRatio;
		private final Map<String, BigDecimal> modeledWorkByCategory;
		private final Map<String, BigDecimal> operatorWorkUnits;
		private final Map<String, BigDecimal> additionalTelemetryScalars;

		private PlanVector(
				boolean available,
				String unavailableReason,
				BigDecimal modeledWorkUnits,
				BigDecimal modeledInputRowsSum,
				BigDecimal modeledOutputRowsSum,
				BigDecimal joinInputRows,
				BigDecimal joinOutputRows,
				BigDecimal modeledSelfTimeActualSum,
				BigDecimal estimateActualQErrorP95,
				BigDecimal joinEstimateActualQErrorP95,
				BigDecimal filterRejectRatio,
				long barrierCount,
				long hasNextCallCountSum,
				long hasNextTrueCountSum,
				long hasNextTimeNanosSum,
				long nextCallCountSum,
				long nextTimeNanosSum,
				long joinRightIteratorCreateCountSum,
				long joinLeftBindingSetConsumedCountSum,
				long joinRightBindingSetConsumedCountSum,
				BigDecimal joinRightBindingsPerLeftRatio,
				long joinTelemetryNodeCount,
				BigDecimal joinRightBindingSetConsumedPerRightIteratorAverage,
				BigDecimal joinRightIteratorCreatePerJoinNodeAverage,
				BigDecimal joinLeftBindingSetConsumedPerJoinNodeAverage,
				BigDecimal joinRightBindingSetConsumedPerJoinNodeAverage,
				long sourceRowsScannedSum,
				long sourceRowsMatchedSum,
				long sourceRowsFilteredSum,
				BigDecimal sourceFilterOutRatio,
				Map<String, BigDecimal> modeledWorkByCategory,
				Map<String, BigDecimal> operatorWorkUnits,
				Map<String, BigDecimal> additionalTelemetryScalars
		) {
			this.available = available;
			this.unavailableReason = unavailableReason;
			this.modeledWorkUnits = modeledWorkUnits;
			this.modeledInputRowsSum = modeledInputRowsSum;
			this.modeledOutputRowsSum = modeledOutputRowsSum;
			this.joinInputRows = joinInputRows;
			this.joinOutputRows = joinOutputRows;
			this.modeledSelfTimeActualSum = modeledSelfTimeActualSum;
			this.estimateActualQErrorP95 = estimateActualQErrorP95;
			this.joinEstimateActualQErrorP95 = joinEstimateActualQErrorP95;
			this.filterRejectRatio = filterRejectRatio;
			this.barrierCount = barrierCount;
			this.hasNextCallCountSum = hasNextCallCountSum;
			this.hasNextTrueCountSum = hasNextTrueCountSum;
			this.hasNextTimeNanosSum = hasNextTimeNanosSum;
			this.nextCallCountSum = nextCallCountSum;
			this.nextTimeNanosSum = nextTimeNanosSum;
			this.joinRightIteratorCreateCountSum = joinRightIteratorCreateCountSum;
			this.joinLeftBindingSetConsumedCountSum = joinLeftBindingSetConsumedCountSum;
			this.joinRightBindingSetConsumedCountSum = joinRightBindingSetConsumedCountSum;
			this.joinRightBindingsPerLeftRatio = joinRightBindingsPerLeftRatio;
			this.joinTelemetryNodeCount = joinTelemetryNodeCount;
			this.joinRightBindingSetConsumedPerRightIteratorAverage = joinRightBindingSetConsumedPerRightIteratorAverage;
			this.joinRightIteratorCreatePerJoinNodeAverage = joinRightIteratorCreatePerJoinNodeAverage;
			this.joinLeftBindingSetConsumedPerJoinNodeAverage = joinLeftBindingSetConsumedPerJoinNodeAverage;
			this.joinRightBindingSetConsumedPerJoinNodeAverage = joinRightBindingSetConsumedPerJoinNodeAverage;
			this.sourceRowsScannedSum = sourceRowsScannedSum;
			this.sourceRowsMatchedSum = sourceRowsMatchedSum;
			this.sourceRowsFilteredSum = sourceRowsFilteredSum;
			this.sourceFilterOutRatio = sourceFilterOutRatio;
			this.modeledWorkByCategory = modeledWorkByCategory;
			this.operatorWorkUnits = operatorWorkUnits;
			this.additionalTelemetryScalars = additionalTelemetryScalars;
		}

		/**
		 * Zero-filled so that no numeric field or map is ever null, even in an unavailable vector.
		 */
		private static PlanVector unavailable(String reason) {
			return new PlanVector(
					false,
					reason,
					BigDecimal.ZERO,
					BigDecimal.ZERO,
					BigDecimal.ZERO,
					BigDecimal.ZERO,
					BigDecimal.ZERO,
					BigDecimal.ZERO,
					BigDecimal.ZERO,
					BigDecimal.ZERO,
					BigDecimal.ZERO,
					0L,
					0L,
					0L,
					0L,
					0L,
					0L,
					0L,
					0L,
					0L,
					BigDecimal.ZERO,
					0L,
					BigDecimal.ZERO,
					BigDecimal.ZERO,
					BigDecimal.ZERO,
					BigDecimal.ZERO,
					0L,
					0L,
					0L,
					BigDecimal.ZERO,
					Collections.emptyMap(),
					Collections.emptyMap(),
					Collections.emptyMap()
			);
		}

		/**
		 * Marks the vector available with no reason; compare reads the other fields only after
		 * checking this flag on both sides.
		 */
		private static PlanVector available(
				BigDecimal modeledWorkUnits,
				BigDecimal modeledInputRowsSum,
				BigDecimal modeledOutputRowsSum,
				BigDecimal joinInputRows,
				BigDecimal joinOutputRows,
				BigDecimal modeledSelfTimeActualSum,
				BigDecimal estimateActualQErrorP95,
				BigDecimal joinEstimateActualQErrorP95,
				BigDecimal filterRejectRatio,
				long barrierCount,
				long hasNextCallCountSum,
				long hasNextTrueCountSum,
				long hasNextTimeNanosSum,
				long nextCallCountSum,
				long nextTimeNanosSum,
				long joinRightIteratorCreateCountSum,
				long joinLeftBindingSetConsumedCountSum,
				long joinRightBindingSetConsumedCountSum,
				BigDecimal joinRightBindingsPerLeftRatio,
				long joinTelemetryNodeCount,
				BigDecimal joinRightBindingSetConsumedPerRightIteratorAverage,
				BigDecimal joinRightIteratorCreatePerJoinNodeAverage,
				BigDecimal joinLeftBindingSetConsumedPerJoinNodeAverage,
				BigDecimal joinRightBindingSetConsumedPerJoinNodeAverage,
				long sourceRowsScannedSum,
				long sourceRowsMatchedSum,
				long sourceRowsFilteredSum,
				BigDecimal sourceFilterOutRatio,
				Map<String, BigDecimal> modeledWorkByCategory,
				Map<String, BigDecimal> operatorWorkUnits,
				Map<String, BigDecimal> additionalTelemetryScalars
		) {
			return new PlanVector(
					true,
					null,
					modeledWorkUnits,
					modeledInputRowsSum,
					modeledOutputRowsSum,
					joinInputRows,
					joinOutputRows,
					modeledSelfTimeActualSum,
					estimateActualQErrorP95,
					joinEstimateActualQErrorP95,
					filterRejectRatio,
					barrierCount,
					hasNextCallCountSum,
					hasNextTrueCountSum,
					hasNextTimeNanosSum,
					nextCallCountSum,
					nextTimeNanosSum,
					joinRightIteratorCreateCountSum,
					joinLeftBindingSetConsumedCountSum,
					joinRightBindingSetConsumedCountSum,
					joinRightBindingsPerLeftRatio,
					joinTelemetryNodeCount,
					joinRightBindingSetConsumedPerRightIteratorAverage,
					joinRightIteratorCreatePerJoinNodeAverage,
					joinLeftBindingSetConsumedPerJoinNodeAverage,
					joinRightBindingSetConsumedPerJoinNodeAverage,
					sourceRowsScannedSum,
					sourceRowsMatchedSum,
					sourceRowsFilteredSum,
					sourceFilterOutRatio,
					modeledWorkByCategory,
					operatorWorkUnits,
					additionalTelemetryScalars
			);
		}
	}

	/**
	 * The winner is "left", "right" or "tie". The basis is "score", "tie" or the "tie-breaker-…"
	 * label of the deciding rule.
	 */
	private static final class Decision {
		private final String winner;
		private final String decisionBasis;

		private Decision(String winner, String decisionBasis) {
			this.winner = winner;
			this.decisionBasis = decisionBasis;
		}
	}

	/**
	 * One non-zero right-minus-left difference for a key, held while the deltas are sorted and
	 * formatted.
	 */
	private static final class DeltaToken {
		private final String key;
		private final BigDecimal delta;

		private DeltaToken(String key, BigDecimal delta) {
			this.key = key;
			this.delta = delta;
		}
	}

	static final class ExecutedWorkComparison {
		private final boolean available;
		private final String unavailableReason;
		private final BigDecimal leftScore;
		private final BigDecimal rightScore;
		private final BigDecimal scoreDeltaPct;
		private final String winner;
		private final String decisionBasis;
		private final String topCategoryDeltas;
		private final String topOperatorDeltas;
		private final String topVectorDeltas;
		private final String dominantResourceLeft;
		private final String dominantResourceRight;
		private final String topResourceDeltas;

		private ExecutedWorkComparison(
				boolean available,
				String unavailableReason,
				BigDecimal leftScore,
				BigDecimal rightScore,
				BigDecimal scoreDeltaPct,
				String winner,
				String decisionBasis,
				String topCategoryDeltas,
				String topOperatorDeltas,
				String topVectorDeltas,
				String dominantResourceLeft,
				String dominantResourceRight,
				String topResourceDeltas
		) {
			this.available = available;
			this.unavailableReason = unavailableReason;
			this.leftScore = leftScore;
			this.rightScore = rightScore;
			this.scoreDeltaPct = scoreDeltaPct;
			this.winner = winner;
			this.decisionBasis = decisionBasis;
			this.topCategoryDeltas = topCategoryDeltas;
			this.topOperatorDeltas = topOperatorDeltas;
			this.topVectorDeltas = topVectorDeltas;
			this.dominantResourceLeft = dominantResourceLeft;
			this.dominantResourceRight = dominantResourceRight;
			this.topResourceDeltas = topResourceDeltas;
		}

		/**
		 * Placeholders stand in for every field, so callers can print an unavailable result
		 * without null checks.
		 */
		private static ExecutedWorkComparison unavailable(String reason) {
			return new ExecutedWorkComparison(false, reason, null, null, null, "unavailable", "unavailable",
					"<none>", "<none>", "<none>", "<none>", "<none>", "<none>");
		}

		private static ExecutedWorkComparison available(
				BigDecimal leftScore,
				BigDecimal rightScore,
				BigDecimal scoreDeltaPct,
				String winner,
				String decisionBasis,
				String topCategoryDeltas,
				String topOperatorDeltas,
				String topVectorDeltas,
				String dominantResourceLeft,
				String dominantResourceRight,
				String topResourceDeltas
		) {
			return new ExecutedWorkComparison(
					true,
					null,
					leftScore,
					rightScore,
					scoreDeltaPct,
					winner,
					decisionBasis,
					topCategoryDeltas,
					topOperatorDeltas,
					topVectorDeltas,
					dominantResourceLeft,
					dominantResourceRight,
					topResourceDeltas
			);
		}

		boolean available() {
			return available;
		}

		/**
		 * Available results have no reason, so this returns an empty string for them.
		 */
		String unavailableReason() {
			return unavailableReason == null ? "" : unavailableReason;
		}

		/**
		 * Scores are rendered through toPlainString, so trailing zeros are dropped and exponent
		 * notation is never printed.
		 */
		String leftScore() {
			return toPlainString(leftScore);
		}

		String rightScore() {
			return toPlainString(rightScore);
		}

		/**
		 * Empty when the left score is zero but the right score is not, since the percentage is
		 * undefined then.
		 */
		String scoreDeltaPct() {
			return toPlainString(scoreDeltaPct);
		}

		/**
		 * One of "left", "right", "tie" or "unavailable".
		 */
		String winner() {
			return winner;
		}

		String decisionBasis() {
			return decisionBasis;
		}

		String topCategoryDeltas() {
			return topCategoryDeltas;
		}

		String topOperatorDeltas() {
			return topOperatorDeltas;
		}

		String topVectorDeltas() {
			return topVectorDeltas;
		}

		/**
		 * Name of the largest score component for each side, for example "workUnits" or a
		 * "telemetry."-prefixed key.
		 */
		String dominantResourceLeft() {
			return dominantResourceLeft;
		}

		String dominantResourceRight() {
			return dominantResourceRight;
		}

		/**
		 * Up to three score components whose weighted values changed most from left to right, in
		 * the same "key:±value" format.
		 */
		String topResourceDeltas() {
			return topResourceDeltas;
		}
	}
}
