/*
 * Defines the string keys used to label query-explanation telemetry values, and two predicates
 * that classify a key purely by its text. Every key is a public compile-time String constant, and
 * the class holds no other state. isOptimizerMetric recognises any key in the "optimizer."
 * namespace by prefix. isExecutionSummaryMetric matches exactly two fixed keys by equality.
 */
package org.eclipse.rdf4j.query.explanation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
public final class TelemetryMetricNames {

	/**
	 * The constructor is private and empty, so this holder of constants and static checks cannot
	 * be instantiated, and the final modifier stops subclassing.
	 */
	private TelemetryMetricNames() {
	}

	/**
	 * Down to the optimizer group, each value is the constant's name in lower camel case, for
	 * example ROWS_DROPPED_ACTUAL becomes "rowsDroppedActual". Because these are compile-time
	 * constants, Java inlines the literal into every class that references them, so changing a
	 * value requires those classes to be rebuilt. Two constants with the same value would name the
	 * same key.
	 */
	public static final String INPUT_ROWS_ACTUAL = "inputRowsActual";
	public static final String OUTPUT_ROWS_ACTUAL = "outputRowsActual";
	public static final String ROWS_DROPPED_ACTUAL = "rowsDroppedActual";
	public static final String SELECTIVITY_ACTUAL = "selectivityActual";
	public static final String EXPANSION_FACTOR_ACTUAL = "expansionFactorActual";
	public static final String THROUGHPUT_ROWS_PER_SEC_ACTUAL = "throughputRowsPerSecActual";
	public static final String COST_ERROR_RATIO = "costErrorRatio";

	/**
	 * None of these keys starts with the optimizer prefix, so isOptimizerMetric returns false for
	 * each, and isExecutionSummaryMetric also returns false for each.
	 */
	public static final String OPEN_COUNT_ACTUAL = "openCountActual";
	public static final String CLOSE_COUNT_ACTUAL = "closeCountActual";
	public static final String FIRST_ROW_TIME_NANOS_ACTUAL = "firstRowTimeNanosActual";
	public static final String LAST_ROW_TIME_NANOS_ACTUAL = "lastRowTimeNanosActual";
	public static final String HAS_NEXT_FALSE_COUNT_ACTUAL = "hasNextFalseCountActual";
	public static final String NEXT_PER_HAS_NEXT_RATIO_ACTUAL = "nextPerHasNextRatioActual";
	public static final String AVG_HAS_NEXT_NANOS_ACTUAL = "avgHasNextNanosActual";
	public static final String AVG_NEXT_NANOS_ACTUAL = "avgNextNanosActual";

	public static final String LEFT_ROWS_PROBED_ACTUAL = "leftRowsProbedActual";
	public static final String RIGHT_ROWS_SCANNED_ACTUAL = "rightRowsScannedActual";
	public static final String AVG_RIGHT_ROWS_PER_LEFT_ACTUAL = "avgRightRowsPerLeftActual";
	public static final String EMPTY_RIGHT_PROBE_COUNT_ACTUAL = "emptyRightProbeCountActual";
	public static final String MAX_RIGHT_ROWS_PER_LEFT_ACTUAL = "maxRightRowsPerLeftActual";
	public static final String JOIN_MATCH_RATE_ACTUAL = "joinMatchRateActual";
	public static final String JOIN_OUTPUT_PER_LEFT_ACTUAL = "joinOutputPerLeftActual";
	public static final String LEFT_ROWS_WITH_MATCH_ACTUAL = "leftRowsWithMatchActual";
	public static final String LEFT_JOIN_NULL_EXTENDED_ROWS_ACTUAL = "leftJoinNullExtendedRowsActual";
	public static final String LEFT_JOIN_CONDITION_REJECTED_ROWS_ACTUAL = "leftJoinConditionRejectedRowsActual";
	public static final String FILTER_REJECT_RATE_ACTUAL = "filterRejectRateActual";
	public static final String PREDICATE_ERROR_COUNT_ACTUAL = "predicateErrorCountActual";
	public static final String PREDICATE_NULL_COUNT_ACTUAL = "predicateNullCountActual";
	public static final String LEFT_ROWS_CONSUMED_ACTUAL = "leftRowsConsumedActual";
	public static final String RIGHT_ROWS_CONSUMED_ACTUAL = "rightRowsConsumedActual";
	public static final String LEFT_ROWS_OUTPUT_CONTRIBUTION_ACTUAL = "leftRowsOutputContributionActual";
	public static final String RIGHT_ROWS_OUTPUT_CONTRIBUTION_ACTUAL = "rightRowsOutputContributionActual";
	public static final String DUPLICATES_REMOVED_ACTUAL = "duplicatesRemovedActual";
	public static final String DEDUP_RATE_ACTUAL = "dedupRateActual";
	public static final String OVERLAP_ROWS_ACTUAL = "overlapRowsActual";

	public static final String INDEX_LOOKUP_COUNT_ACTUAL = "indexLookupCountActual";
	public static final String INDEX_HIT_RATE_ACTUAL = "indexHitRateActual";
	/**
	 * INDEX_NAME and INDEX_NAMES differ only by a trailing s and are separate keys, so mixing them
	 * up silently selects the other key rather than failing.
	 */
	public static final String INDEX_NAME = "indexName";
	public static final String INDEX_NAMES = "indexNames";
	/**
	 * Of the three keys in this group, only nativeExecutionPath and runtimePhysicalPlan make
	 * isExecutionSummaryMetric return true. plannedPhysicalPlan gives false because that method
	 * compares by exact equality and lists only the other two.
	 */
	public static final String NATIVE_EXECUTION_PATH = "nativeExecutionPath";
	public static final String PLANNED_PHYSICAL_PLAN = "plannedPhysicalPlan";
	public static final String RUNTIME_PHYSICAL_PLAN = "runtimePhysicalPlan";

	public static final String REMOTE_REQUEST_COUNT_ACTUAL = "remoteRequestCountActual";
	public static final String REMOTE_ASK_REQUEST_COUNT_ACTUAL = "remoteAskRequestCountActual";
	public static final String REMOTE_SELECT_REQUEST_COUNT_ACTUAL = "remoteSelectRequestCountActual";
	public static final String REMOTE_EVALUATE_REQUEST_COUNT_ACTUAL = "remoteEvaluateRequestCountActual";
	public static final String REMOTE_BYTES_SENT_ACTUAL = "remoteBytesSentActual";
	public static final String REMOTE_BYTES_RECEIVED_ACTUAL = "remoteBytesReceivedActual";
	public static final String REMOTE_RETRY_COUNT_ACTUAL = "remoteRetryCountActual";
	public static final String REMOTE_TIMEOUT_COUNT_ACTUAL = "remoteTimeoutCountActual";
	public static final String REMOTE_ERROR_COUNT_ACTUAL = "remoteErrorCountActual";
	/**
	 * The names of the latency keys, like the other timing keys here, end in Nanos, but the
	 * constants are plain names and do not check or convert any unit.
	 */
	public static final String REMOTE_LATENCY_TOTAL_NANOS_ACTUAL = "remoteLatencyTotalNanosActual";
	public static final String REMOTE_LATENCY_P50_NANOS_ACTUAL = "remoteLatencyP50NanosActual";
	public static final String REMOTE_LATENCY_P95_NANOS_ACTUAL = "remoteLatencyP95NanosActual";

	public static final String EXPR_EVAL_COUNT_ACTUAL = "exprEvalCountActual";
	public static final String EXPR_EVAL_TIME_NANOS_ACTUAL = "exprEvalTimeNanosActual";
	public static final String EXPR_TRUE_COUNT_ACTUAL = "exprTrueCountActual";
	public static final String EXPR_FALSE_COUNT_ACTUAL = "exprFalseCountActual";
	public static final String EXPR_NULL_COUNT_ACTUAL = "exprNullCountActual";
	public static final String EXPR_ERROR_COUNT_ACTUAL = "exprErrorCountActual";
	public static final String SHORT_CIRCUIT_COUNT_ACTUAL = "shortCircuitCountActual";

	public static final String ROWS_SORTED_ACTUAL = "rowsSortedActual";
	public static final String SPILL_COUNT_ACTUAL = "spillCountActual";
	public static final String SPILL_BYTES_ACTUAL = "spillBytesActual";
	public static final String SORT_COMPARISONS_ACTUAL = "sortComparisonsActual";
	public static final String ROWS_SKIPPED_BY_OFFSET_ACTUAL = "rowsSkippedByOffsetActual";
	public static final String ROWS_DROPPED_BY_LIMIT_ACTUAL = "rowsDroppedByLimitActual";

	public static final String GROUPS_CREATED_ACTUAL = "groupsCreatedActual";
	public static final String AVG_GROUP_SIZE_ACTUAL = "avgGroupSizeActual";
	public static final String MAX_GROUP_SIZE_ACTUAL = "maxGroupSizeActual";
	public static final String AGGREGATE_EVAL_COUNT_ACTUAL = "aggregateEvalCountActual";

	public static final String BINDINGS_PROVIDED_ACTUAL = "bindingsProvidedActual";
	public static final String VARS_ADDED_ACTUAL = "varsAddedActual";
	public static final String VARS_DROPPED_ACTUAL = "varsDroppedActual";

	public static final String BINDING_STATE = "bindingState";
	public static final String JOIN_TYPE = "joinType";
	/**
	 * plannerId and plannerPath have no "optimizer." prefix, so they are distinct from
	 * OPTIMIZER_PLANNER_ID and OPTIMIZER_PLANNER_PATH, and isOptimizerMetric returns false for
	 * them.
	 */
	public static final String PLANNER_ID = "plannerId";
	public static final String PLANNER_ALGORITHM = "plannerAlgorithm";
	public static final String PLANNER_PATH = "plannerPath";
	public static final String PLANNED_EXECUTION_ENGINE = "plannedExecutionEngine";
	public static final String PLANNED_EXECUTION_KIND = "plannedExecutionKind";
	public static final String PLANNED_INDEX_NAME = "plannedIndexName";
	public static final String PLANNED_INDEX_PREFIX_LENGTH = "plannedIndexPrefixLength";
	public static final String PLANNED_LOOKUP_COMPONENTS = "plannedLookupComponents";
	public static final String PLANNED_BOUND_VARS = "plannedBoundVars";
	public static final String PLANNED_WORK_ROWS = "plannedWorkRows";
	public static final String PLANNED_ACCESS_WORK_ROWS = "plannedAccessWorkRows";
	public static final String PLANNED_FILTER_PASS_RATIO = "plannedFilterPassRatio";
	/**
	 * The four filter-pass-ratio keys share one stem and differ only by suffix (none, Raw, Lower,
	 * Upper), and each is an independent key.
	 */
	public static final String PLANNED_FILTER_PASS_RATIO_RAW = "plannedFilterPassRatioRaw";
	public static final String PLANNED_FILTER_PASS_RATIO_LOWER = "plannedFilterPassRatioLower";
	public static final String PLANNED_FILTER_PASS_RATIO_UPPER = "plannedFilterPassRatioUpper";
	public static final String PLANNED_FILTER_EVIDENCE_COUNT = "plannedFilterEvidenceCount";
	public static final String PLANNED_FILTER_CONFIDENCE = "plannedFilterConfidence";
	public static final String PLANNED_ESTIMATE_SOURCE = "plannedEstimateSource";
	public static final String PLANNED_UNCERTAINTY_ROWS = "plannedUncertaintyRows";
	public static final String FILTER_SELECTIVITY_SOURCE = "filterSelectivitySource";
	public static final String PLANNED_INDEX_ACCESS_MODE = "plannedIndexAccessMode";
	public static final String PLANNED_ACCESS_ROWS = "plannedAccessRows";
	public static final String PLANNED_ACCESS_ROWS_AFTER_FILTER = "plannedAccessRowsAfterFilter";
	public static final String PLANNED_ACCESS_PATH_CANDIDATES = "plannedAccessPathCandidates";
	public static final String PLANNED_MISSING_LOOKUP_COMPONENTS = "plannedMissingLookupComponents";
	public static final String DEFERRED_FILTER_SCOPE = "deferredFilterScope";
	public static final String SHARED_JOIN_VARS = "sharedJoinVars";
	public static final String UNLOCKED_FILTERS = "unlockedFilters";
	public static final String METRIC_ORIGIN = "metricOrigin";

	public static final String SAMPLE_COUNT_ACTUAL = "sampleCountActual";
	public static final String CONFIDENCE_SCORE_ACTUAL = "confidenceScoreActual";
	public static final String VARIANCE_ACTUAL = "varianceActual";
	public static final String STDDEV_ACTUAL = "stddevActual";

	/**
	 * Every constant from here to the end of the list begins with this exact lower-case prefix,
	 * dot included, and that prefix alone is what makes isOptimizerMetric return true for them. A
	 * new key written as "optimizerFoo" or "Optimizer.foo" would not be classified as an optimizer
	 * metric. The prefix string itself also passes the check, since every string starts with
	 * itself.
	 */
	public static final String OPTIMIZER_PREFIX = "optimizer.";
	/**
	 * From here on, each value is "optimizer." followed by the rest of the constant's name in
	 * lower camel case, for example OPTIMIZER_DECISION_TRACE becomes "optimizer.decisionTrace".
	 */
	public static final String OPTIMIZER_STRATEGY = "optimizer.strategy";
	public static final String OPTIMIZER_CONFIGURED_STRATEGY = "optimizer.configuredStrategy";
	public static final String OPTIMIZER_THRESHOLDS = "optimizer.thresholds";
	public static final String OPTIMIZER_ORIGINAL_ORDER = "optimizer.originalOrder";
	public static final String OPTIMIZER_CHOSEN_ORDER = "optimizer.chosenOrder";
	public static final String OPTIMIZER_INITIALLY_BOUND_VARS = "optimizer.initiallyBoundVars";
	public static final String OPTIMIZER_SCOPE_BARRIERS = "optimizer.scopeBarriers";
	public static final String OPTIMIZER_DECISION = "optimizer.decision";
	public static final String OPTIMIZER_DECISION_TRACE = "optimizer.decisionTrace";
	public static final String OPTIMIZER_SCORE = "optimizer.score";
	public static final String OPTIMIZER_SCORE_COMPONENTS = "optimizer.scoreComponents";
	public static final String OPTIMIZER_CANDIDATE_COUNT = "optimizer.candidateCount";
	public static final String OPTIMIZER_REJECTION_REASON = "optimizer.rejectionReason";
	public static final String OPTIMIZER_ESTIMATE_SOURCE = "optimizer.estimateSource";
	public static final String OPTIMIZER_PLANNER_ID = "optimizer.plannerId";
	public static final String OPTIMIZER_PLANNER_PATH = "optimizer.plannerPath";
	public static final String OPTIMIZER_PLANNER_REJECTED_FACTOR = "optimizer.plannerRejectedFactor";
	public static final String OPTIMIZER_PLANNER_DIAGNOSTICS = "optimizer.plannerDiagnostics";
	public static final String OPTIMIZER_STRUCTURAL_SUMMARY = "optimizer.structuralSummary";
	public static final String OPTIMIZER_LOGICAL_EXPLORATION = "optimizer.logicalExploration";
	public static final String OPTIMIZER_PHYSICAL_REFINEMENT = "optimizer.physicalRefinement";
	public static final String OPTIMIZER_EXACT_VALUES = "optimizer.exactValues";
	public static final String OPTIMIZER_RUNTIME_HINTS = "optimizer.runtimeHints";
	public static final String OPTIMIZER_RUNTIME_FEEDBACK = "optimizer.runtimeFeedback";
	public static final String OPTIMIZER_RUNTIME_FEEDBACK_CONFIDENCE = "optimizer.runtimeFeedbackConfidence";

	/**
	 * Returns true only for a non-null name that begins with "optimizer.", and both case and the
	 * dot matter. For example, "optimizer.score" gives true, while "Optimizer.score",
	 * "optimizerScore" and null give false. Any string with the prefix passes, including one that
	 * no constant here declares.
	 */
	public static boolean isOptimizerMetric(String metricName) {
		// The null test must come before startsWith, since calling startsWith on null would throw
		// NullPointerException, and the short-circuit && skips that call.
		return metricName != null && metricName.startsWith(OPTIMIZER_PREFIX);
	}

	/**
	 * Compares the argument by exact, case-sensitive equality against two keys, so no prefix or
	 * namespace rule applies. For example, "runtimePhysicalPlan" gives true, while
	 * "plannedPhysicalPlan" and "runtimePhysicalPlan " with a trailing space give false.
	 */
	public static boolean isExecutionSummaryMetric(String metricName) {
		// equals is called on the constants rather than on the argument, so a null metricName
		// makes both comparisons false and the method returns false without throwing.
		return NATIVE_EXECUTION_PATH.equals(metricName)
				|| RUNTIME_PHYSICAL_PLAN.equals(metricName);
	}
}
