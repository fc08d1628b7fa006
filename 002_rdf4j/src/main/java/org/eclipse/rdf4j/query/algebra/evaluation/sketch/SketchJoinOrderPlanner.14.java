package org.eclipse.rdf4j.query.algebra.evaluation.sketch;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Join reordering planner for sketch-backed estimates.
 */
@Experimental
final class SketchJoinOrderPlanner {

	private static final Logger logger = LoggerFactory.getLogger(SketchJoinOrderPlanner.class);

	/**
	 * Cached because values() returns a fresh array on every call.
	 */
	private static final SketchBasedJoinEstimator.Component[] COMPONENT_VALUES = SketchBasedJoinEstimator.Component
			.values();

	private enum PlanFactorMaskKind {
		JOIN,
		CONNECTIVITY,
		BINDING
	}

	private enum JoinStepRole {
		ANCHOR_BRIDGE,
		ANCHOR_LEAF,
		CONTINUE_LATEST_BRIDGE,
		OLDER_BOUND_JOIN,
		OTHER
	}

	private final List<PlanFactor> factors;

	private final long[] joinVarMasks;

	private final long[] bindingVarMasks;

	private final double[] factorOutputRows;

	private final long factorUniverseMask;

	private final long[] deferredFilterRequiredVarMasks;

	private final List<JoinOrderPlanner.FilterConstraint> deferredFilters;

	private final List<String> diagnostics = new ArrayList<>();

	private final boolean traceDiagnostics;

	private int logicalCandidateCount;

	private int logicalAcceptedCount;

	private int logicalRejectedAlternatives;

	private int logicalMaxFrontierWidth;

	private int logicalFinalFrontierWidth;

	private int logicalDominatedCount;

	private int logicalTrimmedCount;

	private String logicalExplorationMode;

	private String logicalFinalFrontierSummary = "[]";

	private void logFactorEstimates() {
		for (int i = 0; i < factors.size(); i++) {
			PlanFactor pf = factors.get(i);
			recordDebug("factor[" + i + "]: expr=" + describeTupleExpr(pf.tupleExpr()) + " estimate="
					+ pf.estimate().summary());
		}
	}

	/**
	 * Messages are always kept in diagnostics, whatever the logger level.
	 */
	private void recordDebug(String message) {
		diagnostics.add(message);
		logger.debug("Sketch join reorder {}", message);
	}

	private String logicalExplorationSummary(JoinCostVector finalVector) {
		// These limits are fixed text in the summary and are not read from any field.
		return "mode=" + (logicalExplorationMode == null ? "unknown" : logicalExplorationMode)
				+ ", frontierLimit=8"
				+ ", beamWidth=8"
				+ ", candidates=" + logicalCandidateCount
				+ ", accepted=" + logicalAcceptedCount
				+ ", rejectedAlternatives=" + logicalRejectedAlternatives
				+ ", dominated=" + logicalDominatedCount
				+ ", trimmed=" + logicalTrimmedCount
				+ ", maxFrontierWidth=" + logicalMaxFrontierWidth
				+ ", finalFrontierWidth=" + logicalFinalFrontierWidth
				+ ", finalVector=" + finalVector
				+ ", finalFrontier=" + logicalFinalFrontierSummary;
	}

	private String runtimeCorrectionHints() {
		if (deferredFilters.isEmpty()) {
			return "runtimeCorrection=none";
		}
		return "runtimeCorrection=filter-feedback-candidate, deferredFilters=" + deferredFilters.size();
	}

	private String runtimeFeedbackSummary() {
		if (deferredFilters.isEmpty()) {
			return "filterFeedback=none";
		}
		// A TreeMap keeps the source counts sorted, so the summary string is stable across runs.
		Map<String, Integer> sources = new TreeMap<>();
		int knownPassRatios = 0;
		long totalEvidence = 0L;
		for (JoinOrderPlanner.FilterConstraint filter : deferredFilters) {
			String source = filter.getSelectivitySource();
			// Null and empty sources are grouped together under "unknown".
			if (source == null || source.isEmpty()) {
				source = "unknown";
			}
			sources.merge(source, 1, Integer::sum);
			double passRatio = filter.getEstimatedPassRatio();
			if (isValidPassRatio(passRatio)) {
				knownPassRatios++;
			}
			long evidenceCount = filter.getEvidenceCount();
			// Zero and negative evidence counts are left out of the total.
			if (evidenceCount > 0) {
				totalEvidence += evidenceCount;
			}
		}
		return "filterFeedback=deferredFilters=" + deferredFilters.size()
				+ ", knownPassRatios=" + knownPassRatios
				+ ", sources=" + sources
				+ ", totalEvidence=" + totalEvidence;
	}

	/**
	 * Overall confidence is the lowest of any deferred filter, so one weakly supported filter
	 * lowers the whole value. NaN means there are no deferred filters, which is different from
	 * zero confidence.
	 */
	private double runtimeFeedbackConfidence() {
		if (deferredFilters.isEmpty()) {
			return Double.NaN;
		}
		double confidence = 1.0;
		for (JoinOrderPlanner.FilterConstraint filter : deferredFilters) {
			confidence = Math.min(confidence, filterFeedbackConfidence(filter));
		}
		return confidence;
	}

	private double filterFeedbackConfidence(JoinOrderPlanner.FilterConstraint filter) {
		long evidenceCount = filter.getEvidenceCount();
		if (evidenceCount >= 0) {
			// Evidence counts of zero or more map to a confidence in [0, 1) that reaches 0.5 at 64
			// samples: 0 gives 0.0, 64 gives 0.5, 192 gives 0.75. A negative count falls through
			// to the fixed per-source values below.
			return evidenceCount / (evidenceCount + 64.0);
		}
		String source = filter.getSelectivitySource();
		if ("heuristic".equals(source)) {
			return 0.25;
		}
		if ("learned_filter".equals(source) || "learned_template".equals(source)
				|| "learned_pattern".equals(source) || "sampled".equals(source)) {
			return 0.5;
		}
		return 0.0;
	}

	/**
	 * The list must be non-empty. Unless tracing, only the first and last entries are kept.
	 */
	private String summarizeDiagnostics(List<String> diagnostics) {
		if (diagnostics.size() == 1) {
			return diagnostics.get(0);
		}
		if (traceDiagnostics) {
			return String.join("; ", diagnostics);
		}
		return diagnostics.get(0) + "; " + diagnostics.get(diagnostics.size() - 1);
	}

	private String describeFactor(int factorIndex) {
		PlanFactor factor = factors.get(factorIndex);
		return factor.index() + ":" + describeTupleExpr(factor.tupleExpr());
	}

	private String describeFactorOrder(List<Integer> order) {
		List<String> labels = new ArrayList<>(order.size());
		for (Integer factorIndex : order) {
			labels.add(describeFactor(factorIndex));
		}
		return labels.toString();
	}

	private String describeFactorOrder(StatePlan statePlan) {
		List<String> labels = new ArrayList<>(statePlan.orderSize());
		for (int i = 0; i < statePlan.orderSize(); i++) {
			labels.add(describeFactor(statePlan.orderAt(i)));
		}
		return labels.toString();
	}

	private long allMask() {
		return factorUniverseMask;
	}

	private static boolean isFiniteNonNegative(double value) {
		return Double.isFinite(value) && value >= 0.0;
	}

	private static boolean isValidPassRatio(double value) {
		return Double.isFinite(value) && value >= 0.0 && value <= 1.0;
	}

	/**
	 * Index must stay in 0..63. Java masks the shift distance, so 64 would alias bit 0.
	 */
	private static long bit(int index) {
		return 1L << index;
	}

	private boolean isFilteredFactor(int factorIndex) {
		return factors.get(factorIndex).tupleExpr() instanceof Filter;
	}

	private static boolean hasSelectiveOrderingPassRatio(double passRatio) {
		return Double.isFinite(passRatio) && passRatio >= 0.0 && passRatio <= 0.5;
	}

	private double deferredFilterOrderingWeight(JoinOrderPlanner.FilterConstraint filter) {
		if (!canApplyPassRatioToOutputRows(filter) || filter.isLookupCompatible()) {
			return 0.0;
		}
		double passRatio = filter.getEstimatedPassRatio();
		if (!hasSelectiveOrderingPassRatio(passRatio)) {
			return 0.0;
		}
		// Only pass ratios in [0, 0.5] get a weight, and it grows as the filter gets more
		// selective: 0.5 gives 1.0, 0.1 gives 1.4 and 0.0 gives 1.5. Lookup-compatible filters
		// always get 0.
		return 1.0 + (0.5 - passRatio);
	}

	/**
	 * Counts entries by commas in a list-style string: "[x, y]" gives 2. Null or "[]" gives 0.
	 */
	private int componentCount(String mask) {
		if (mask == null || "[]".equals(mask)) {
			return 0;
		}
		int count = 1;
		for (int i = 0; i < mask.length(); i++) {
			if (mask.charAt(i) == ',') {
				count++;
			}
		}
		return count;
	}

	/**
	 * Matching is by substring of each component name, and the result has one bit per component
	 * ordinal.
	 */
	private int componentMask(String value) {
		if (value == null || "[]".equals(value)) {
			return 0;
		}
		int mask = 0;
		for (SketchBasedJoinEstimator.Component component : COMPONENT_VALUES) {
			if (value.contains(component.name())) {
				mask |= 1 << component.ordinal();
			}
		}
		return mask;
	}

	private int futureConnectionCount(int factorIndex, long nextMask, long previousMask) {
		return futureJoinConnectionCount(factorIndex, nextMask, previousMask)
				+ futureDeferredFilterConnectionCount(factorIndex, nextMask, previousMask);
	}

	/**
	 * This counts the remaining factors that share a join variable first bound by this factor and
	 * still bind something new. If the factor introduces no new join variable, the result is 0.
	 */
	private int futureJoinConnectionCount(int factorIndex, long nextMask, long previousMask) {
		long previousBound = boundVariableMask(previousMask);
		long introducedVars = joinVarMasks[factorIndex] & ~previousBound;
		if (introducedVars == 0) {
			return 0;
		}
		long nextBound = boundVariableMask(nextMask);
		int futureConnections = 0;
		long remaining = factorUniverseMask & ~nextMask;
		while (remaining != 0) {
			int i = Long.numberOfTrailingZeros(remaining);
			// Clears the lowest set bit, so each remaining factor is visited exactly once in
			// ascending index order.
			remaining &= (remaining - 1);
			if ((joinVarMasks[i] & introducedVars) != 0 && (bindingVarMasks[i] & ~nextBound) != 0) {
				futureConnections++;
			}
		}
		return futureConnections;
	}

	/**
	 * A filter counts here only when it has a positive ordering weight, was not already fully
	 * bound before this step, and needs a variable this step binds for the first time.
	 */
	private int futureDeferredFilterConnectionCount(int factorIndex, long nextMask, long previousMask) {
		if (deferredFilters.isEmpty()) {
			return 0;
		}
		long previousBound = boundVariableMask(previousMask);
		long introducedVars = bindingVarMasks[factorIndex] & ~previousBound;
		if (introducedVars == 0) {
			return 0;
		}
		long nextBound = boundVariableMask(nextMask);
		int futureConnections = 0;
		for (int i = 0; i < deferredFilters.size(); i++) {
			if (deferredFilterOrderingWeight(deferredFilters.get(i)) <= 0.0) {
				continue;
			}
			long requiredVars = deferredFilterRequiredVarMasks[i];
			if ((previousBound & requiredVars) == requiredVars) {
				continue;
			}
			if ((requiredVars & introducedVars) == 0) {
				continue;
			}
			// This step completes the filter's variables, so it scores the fixed completion weight
			// instead of counting factors.
			if ((nextBound & requiredVars) == requiredVars) {
				futureConnections += completedDeferredFilterConnectionWeight(deferredFilters.get(i));
			} else {
				// The filter is still open, so every remaining factor that binds at least one
				// missing variable adds 1. A filter can therefore add several points.
				long missingVars = requiredVars & ~nextBound;
				long remaining = factorUniverseMask & ~nextMask;
				while (remaining != 0) {
					int j = Long.numberOfTrailingZeros(remaining);
					remaining &= (remaining - 1);
					if ((bindingVarMasks[j] & missingVars) != 0) {
						futureConnections++;
					}
				}
			}
		}
		return futureConnections;
	}

	/**
	 * This is always 2 for any positive weight, however selective the filter is.
	 */
	private int completedDeferredFilterConnectionWeight(JoinOrderPlanner.FilterConstraint filter) {
		return deferredFilterOrderingWeight(filter) > 0.0 ? 2 : 0;
	}

	/**
	 * Orders plans lexicographically by factor index, with a shorter prefix sorting first. This
	 * gives a deterministic tie-break between plans of equal cost.
	 */
	private static int compareOrder(StatePlan left, StatePlan right) {
		int size = Math.min(left.orderSize(), right.orderSize());
		for (int i = 0; i < size; i++) {
			int cmp = Integer.compare(left.orderAt(i), right.orderAt(i));
			if (cmp != 0) {
				return cmp;
			}
		}
		return Integer.compare(left.orderSize(), right.orderSize());
	}

	/**
	 * Statement patterns, binding-set assignments and filter chains ending in a statement pattern
	 * count as supported shapes that were rejected. Anything else is an unsupported wrapper.
	 */
	private static SketchBasedJoinEstimator.SketchPlannerPath unsupportedPath(TupleExpr tupleExpr) {
		if (tupleExpr instanceof StatementPattern || tupleExpr instanceof BindingSetAssignment) {
			return SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE;
		}
		if (tupleExpr instanceof Filter) {
			Filter filter = (Filter) tupleExpr;
			if (unwrapFilterPattern(filter) != null) {
				return SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE;
			}
		}
		return SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_WRAPPER;
	}

	/**
	 * Walks through any depth of nested filters. Returns null if the chain ends in something other
	 * than a statement pattern.
	 */
	private static StatementPattern unwrapFilterPattern(Filter filter) {
		TupleExpr arg = filter.getArg();
		if (arg instanceof StatementPattern) {
			return (StatementPattern) arg;
		}
		if (arg instanceof Filter) {
			return unwrapFilterPattern((Filter) arg);
		}
		return null;
	}

	static String describeExprOrder(List<TupleExpr> expressions) {
		List<String> described = new ArrayList<>(expressions.size());
		for (TupleExpr expr : expressions) {
			described.add(describeTupleExpr(expr));
		}
		return described.toString();
	}

	static String describeTupleExpr(TupleExpr tupleExpr) {
		if (tupleExpr instanceof StatementPattern) {
			StatementPattern sp = (StatementPattern) tupleExpr;
			return "SP(" + describeVar(sp.getSubjectVar()) + " " + describeVar(sp.getPredicateVar()) + " "
					+ describeVar(sp.getObjectVar()) + (sp.getContextVar() == null ? ""
							: " " + describeVar(sp.getContextVar()))
					+ ")";
		}
		if (tupleExpr instanceof BindingSetAssignment) {
			BindingSetAssignment bsa = (BindingSetAssignment) tupleExpr;
			// Binding sets are only iterated when the assignment reports them as repeatable, so
			// describing it never walks a one-shot set.
			if (!bsa.hasRepeatableBindingSets()) {
				return "BSA(names=" + new TreeSet<>(bsa.getBindingNames()) + ", rows=unknown)";
			}
			int rows = 0;
			for (Object ignored : bsa.getBindingSets()) {
				rows++;
			}
			return "BSA(names=" + new TreeSet<>(bsa.getBindingNames()) + ", rows=" + rows + ")";
		}
		if (tupleExpr instanceof Filter) {
			Filter f = (Filter) tupleExpr;
			return "Filter(" + describeTupleExpr(f.getArg()) + "; " + f.getCondition() + ")";
		}
		return tupleExpr.getClass().getSimpleName() + "(" + tupleExpr + ")";
	}

	private static String describeVar(Var var) {
		if (var == null) {
			return "null";
		}
		if (!var.hasValue()) {
			return "?" + Objects.toString(var.getName(), "_");
		}
		Value value = var.getValue();
		// A var that claims a value but holds null is printed by name, the same as an unbound var.
		// A missing name prints as "?_".
		return value == null ? "?" + Objects.toString(var.getName(), "_") : value.stringValue();
	}

	record PlanOutcome(
			Optional<JoinOrderPlanner.JoinOrderPlan> plan,
			SketchBasedJoinEstimator.SketchPlannerPath path,
			List<String> diagnostics,
			String rejectedFactor) {
	}

	private record PendingPlanFactor(
			int index,
			TupleExpr tupleExpr,
			SketchBasedJoinEstimator.TuplePlanEstimate estimate,
			Set<String> joinVars) {
	}

	private record PlanFactor(
			int index,
			TupleExpr tupleExpr,
			SketchBasedJoinEstimator.TuplePlanEstimate estimate,
			Set<String> joinVars,
			Set<String> connectivityVars,
			Set<String> bindingVars) {
		/**
		 * All parts except the index are required non-null. Arity is the size of the connectivity
		 * variable set.
		 */
		private PlanFactor {
			Objects.requireNonNull(tupleExpr, "tupleExpr");
			Objects.requireNonNull(estimate, "estimate");
			Objects.requireNonNull(joinVars, "joinVars");
			Objects.requireNonNull(connectivityVars, "connectivityVars");
			Objects.requireNonNull(bindingVars, "bindingVars");
		}

		int arity() {
			return connectivityVars().size();
		}
	}

	/**
	 * A node in the plan search. Order, masks and actions live in a JoinPlanningState appended
	 * onto the parent's state, so sibling plans share their common prefix.
	 */
	private static final class StatePlan {

		private final JoinPlanningState planningState;

		private final StatePlan parent;

		private final FactorPhysicalEstimate lastPhysicalEstimate;

		private final SketchBasedJoinEstimator.TuplePlanEstimate estimate;

		private final double totalWork;

		private final JoinCostVector costVector;

		private StatePlan(
				long mask,
				StatePlan parent,
				int lastFactor,
				int lastAction,
				FactorPhysicalEstimate lastPhysicalEstimate,
				int orderSize,
				SketchBasedJoinEstimator.TuplePlanEstimate estimate,
				double totalWork,
				JoinCostVector costVector,
				long appliedFilterMask,
				int actionSize,
				long boundVarMask) {
			// A null parent starts a new chain from the root.
			this.planningState = JoinPlanningState.append(
					mask,
					parent == null ? null : parent.planningState,
					lastFactor,
					lastAction,
					orderSize,
					appliedFilterMask,
					actionSize,
					boundVarMask);
			this.parent = parent;
			this.lastPhysicalEstimate = lastPhysicalEstimate;
			this.estimate = Objects.requireNonNull(estimate, "estimate");
			this.totalWork = totalWork;
			this.costVector = Objects.requireNonNull(costVector, "costVector");
		}

		private long mask() {
			return planningState.factorMask();
		}

		private int orderSize() {
			return planningState.orderedFactorCount();
		}

		private int orderAt(int index) {
			return planningState.orderedFactorAt(index);
		}

		private SketchBasedJoinEstimator.TuplePlanEstimate estimate() {
			return estimate;
		}

		private double totalWork() {
			return totalWork;
		}

		private JoinCostVector costVector() {
			return costVector;
		}

		private long appliedFilterMask() {
			return planningState.appliedDeferredFilterMask();
		}

		private int actionSize() {
			return planningState.planStepCount();
		}

		/**
		 * Requires at least one recorded step. With zero steps the index would be -1.
		 */
		private int lastAction() {
			return planningState.actionAt(planningState.planStepCount() - 1);
		}

		private long boundVarMask() {
			return planningState.boundVarMask();
		}
	}

	private static final class PlanStepDraft {

		private final Set<String> boundBefore;

		private final double factorOutputRows;

		private double resultRows;

		private double stepWorkRows;

		private final Map<String, String> stringMetrics;

		private final Map<String, Double> doubleMetrics;

		private final List<String> unlockedFilters = new ArrayList<>();

		private final List<Integer> appliedFilterIndexes = new ArrayList<>();

		private PlanStepDraft(
				Set<String> boundBefore,
				double factorOutputRows,
				double resultRows,
				double stepWorkRows,
				Map<String, String> stringMetrics,
				Map<String, Double> doubleMetrics) {
			this.boundBefore = boundBefore;
			this.factorOutputRows = factorOutputRows;
			this.resultRows = resultRows;
			this.stepWorkRows = stepWorkRows;
			this.stringMetrics = stringMetrics;
			this.doubleMetrics = doubleMetrics;
		}

		/**
		 * Empty descriptions are dropped entirely, so their filter index is not recorded either.
		 */
		private void addUnlockedFilter(int filterIndex, String filterDescription) {
			if (filterDescription == null || filterDescription.isEmpty()) {
				return;
			}
			appliedFilterIndexes.add(filterIndex);
			unlockedFilters.add(filterDescription);
			// The metric is rebuilt from the full list on each call, so it always lists every
			// unlocked filter so far.
			stringMetrics.put("unlockedFilters", String.join(", ", unlockedFilters));
		}

		private JoinOrderPlanner.PlanStep toPlanStep() {
			// The shared map is copied before adding plannedWorkRows, so the caller's map is never
			// changed. The entry is added only when step work is finite and non-negative.
			Map<String, Double> finalDoubleMetrics = doubleMetrics;
			if (isFiniteNonNegative(stepWorkRows)) {
				finalDoubleMetrics = new HashMap<>(doubleMetrics);
				finalDoubleMetrics.put("plannedWorkRows", stepWorkRows);
			}
			return new JoinOrderPlanner.PlanStep(
					boundBefore,
					factorOutputRows,
					resultRows,
					stepWorkRows,
					stringMetrics,
					finalDoubleMetrics,
					appliedFilterIndexes);
		}
	}

	private record FactorPhysicalEstimate(
			double workRows,
			double factorOutputRows,
			boolean physicalComparable,
			int missingLookupComponents,
			int lookupComponents,
			int lookupComponentMask,
			boolean directLookup,
			double accessRowsBeforeFilter,
			JoinFactorCostModel.FactorCostEstimate factorCostEstimate) {
	}

	private record ForwardChainState(long lastIntroducedVars, boolean previousStepForwardExpansion) {
	}

	private record FiniteInteractionClosure(long assignmentMask, long variableMask, double domainRows,
			int filterCount) {

		/**
		 * Shared zero value: no assignments, no variables, no rows and no filters.
		 */
		private static final FiniteInteractionClosure EMPTY = new FiniteInteractionClosure(0L, 0L, 0.0, 0);
	}

	private record EndpointDomain(int factorIndex, double rows) {
	}

	private record FactorBuildResult(
			List<PlanFactor> factors,
			SketchBasedJoinEstimator.SketchPlannerPath rejectionPath,
			TupleExpr rejectedFactor) {
	}

	private record AccessShapeKey(long mask, int factorIndex) {
	}

	private record FactorCostKey(long mask, int factorIndex) {
	}

	private record ContextualFactorCostKey(
			long mask,
			int factorIndex,
			long boundVarMask,
			long outerPrefixRows,
			long distinctLookupBindings,
			boolean nestedIteratorInvocation) {
	}

	private record ConditionedFactorEstimateKey(int factorIndex, long boundVarMask) {
	}

	private record LocalFilterPassRatioKey(int factorIndex, long boundVarMask) {
	}

	private record FiniteBindingVariableValuesKey(long mask, int variableId) {
	}
}
