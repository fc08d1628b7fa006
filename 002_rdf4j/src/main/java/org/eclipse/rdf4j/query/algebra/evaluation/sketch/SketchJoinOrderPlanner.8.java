package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;

/**
 * Plans a join order over up to 64 factors and deferred filters using long bitmasks. Bit i of a
 * plan mask is factor i. Filter actions are numbered after the factors, so action factors.size() +
 * k is filter k.
 */
@Experimental
final class SketchJoinOrderPlanner {
	private final List<PlanFactor> factors;
	private final long[] bindingVarMasks;
	private final long[] factorRequiredBeforeVarMasks;
	private final long[] runtimeVarMasks;
	private final double[] factorOutputRows;
	private final long factorUniverseMask;
	private final long variableUniverseMask;
	private final long bindingSetAssignmentFactorMask;
	private final long smallBindingSetAssignmentFactorMask;
	private final long singleBindingSetAssignmentFactorMask;
	private final long subjectTypeGuardFactorMask;
	private final long[] deferredFilterRequiredVarMasks;
	private final long[] deferredFiltersByRequiredVariable;
	private final long plannedFilterMask;
	private final long automaticFilterMask;
	private final List<JoinOrderPlanner.FilterConstraint> deferredFilters;
	private final int plannedFilterActionCount;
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

	private boolean unlocksPositiveNestedFilter(long factorMask, long introducedEndpointVars) {
		long boundVars = boundVariableMask(factorMask);
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(i);
			// Only positive nested filters are considered. Filters without a nested tuple
			// expression and NOT EXISTS filters are skipped.
			if (!filter.hasNestedTupleExpression() || filter.isNotExists()) {
				continue;
			}
			long requiredVars = deferredFilterRequiredVarMasks[i];
			// The filter counts only if it uses one of the newly introduced endpoint variables and
			// all of its required variables are bound by factorMask.
			if ((requiredVars & introducedEndpointVars) != 0L && (requiredVars & ~boundVars) == 0L) {
				return true;
			}
		}
		return false;
	}

	private long remainingBoundSubjectBridgeMask(int factorIndex, long mask, long introducedSubjectVars,
			long currentlyBoundVarMask) {
		long bridges = 0L;
		// Excludes the factor being placed, factors already in the mask, and binding set
		// assignments.
		long candidates = factorUniverseMask & ~mask & ~bit(factorIndex) & ~bindingSetAssignmentFactorMask;
		while (candidates != 0L) {
			int i = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			long vars = bindingVarMasks[i];
			if ((vars & introducedSubjectVars) != 0L && (vars & currentlyBoundVarMask) != 0L) {
				bridges |= bit(i);
			}
		}
		return bridges;
	}

	private double maxFinite(double first, double second) {
		// NaN fills the unused slot and is always ignored.
		return maxFinite(first, second, Double.NaN);
	}

	private double maxFinite(double first, double second, double third, double fourth) {
		return maxFinite(maxFinite(first, second, third), fourth, Double.NaN);
	}

	private double maxFinite(double first, double second, double third) {
		// Non-finite and negative values are ignored. If all inputs are ignored, the result is 0.
		double max = 0.0d;
		if (isFiniteNonNegative(first)) {
			max = Math.max(max, first);
		}
		if (isFiniteNonNegative(second)) {
			max = Math.max(max, second);
		}
		if (isFiniteNonNegative(third)) {
			max = Math.max(max, third);
		}
		return max;
	}

	private StatePlan optimizeGreedy() {
		logicalExplorationMode = "pareto-beam";
		ParetoJoinMemoPlanner.Result<StatePlan> result = memoPlanner().planBeam();
		applyPlannerStats(result.stats());
		captureFinalFrontierSummary(result);
		// best() may be null when no final plan was reached, and null is then returned to the
		// caller.
		recordDebug("pareto beam: finalWidth=" + logicalFinalFrontierWidth
				+ " limit=8"
				+ " bestOrder="
				+ (result.best() == null ? "<none>" : describeFactorOrder(result.best())));
		recordFinalFrontierDiagnostics(result);
		return result.best();
	}

	private StatePlan optimizeDynamicProgramming() {
		logicalExplorationMode = "pareto-memo";
		ParetoJoinMemoPlanner.Result<StatePlan> result = memoPlanner().planMemo();
		applyPlannerStats(result.stats());
		captureFinalFrontierSummary(result);
		recordDebug("pareto memo: finalWidth=" + logicalFinalFrontierWidth
				+ " limit=8"
				+ " bestOrder="
				+ (result.best() == null ? "<none>" : describeFactorOrder(result.best())));
		recordFinalFrontierDiagnostics(result);
		return result.best();
	}

	private void captureFinalFrontierSummary(ParetoJoinMemoPlanner.Result<StatePlan> result) {
		if (result == null || result.finalEntries().isEmpty()) {
			logicalFinalFrontierSummary = "[]";
			return;
		}
		StringBuilder builder = new StringBuilder("[");
		// The summary lists at most 8 entries. Any further entries are shown as ", ...".
		int limit = Math.min(8, result.finalEntries().size());
		for (int i = 0; i < limit; i++) {
			if (i > 0) {
				builder.append(", ");
			}
			ParetoFrontier.Entry<StatePlan> entry = result.finalEntries().get(i);
			builder.append("{order=")
					.append(describeFactorOrder(entry.value()))
					.append(", vector=")
					.append(entry.costVector())
					.append('}');
		}
		if (result.finalEntries().size() > limit) {
			builder.append(", ...");
		}
		builder.append(']');
		logicalFinalFrontierSummary = builder.toString();
	}

	private void recordFinalFrontierDiagnostics(ParetoJoinMemoPlanner.Result<StatePlan> result) {
		// Unlike the summary, this logs every final entry, but only when trace diagnostics are on.
		if (!traceDiagnostics) {
			return;
		}
		int index = 0;
		for (ParetoFrontier.Entry<StatePlan> entry : result.finalEntries()) {
			recordDebug("finalFrontier[" + index + "]: order=" + describeFactorOrder(entry.value())
					+ " vector=" + entry.costVector());
			index++;
		}
	}

	private ParetoJoinMemoPlanner<StatePlan> memoPlanner() {
		return new ParetoJoinMemoPlanner<>(
				factors.size(),
				maxPlanActionCount(),
				8,
				8,
				this::seedPlan,
				this::extendAction,
				StatePlan::mask,
				StatePlan::actionSize,
				this::memoGroupKey,
				this::candidateActionsMask,
				StatePlan::costVector,
				this::compareCanonicalPlanOrder,
				this::isFinalPlan,
				memoGroupArraySize());
	}

	private int memoGroupArraySize() {
		int bits = factors.size() + plannedFilterActionCount();
		// A dense memo array is used only up to 20 action bits, which is 1 << 20 = 1,048,576
		// groups. Anything larger, or a negative count, yields 0.
		return bits >= 0 && bits <= 20 ? 1 << bits : 0;
	}

	private long memoGroupKey(StatePlan plan) {
		return JoinPlanningState.memoGroupKey(plan.mask(), plan.appliedFilterMask(), factors.size());
	}

	private int maxPlanActionCount() {
		return factors.size() + plannedFilterActionCount();
	}

	private int plannedFilterActionCount() {
		return plannedFilterActionCount;
	}

	private static int computePlannedFilterActionCount(List<JoinOrderPlanner.FilterConstraint> deferredFilters,
			int factorCount) {
		// Factors and filter actions share one 64-bit action space, so only the bits left over can
		// hold filters. For example, 60 factors leave room for at most 4 filter actions.
		int remainingActionBits = Long.SIZE - factorCount;
		if (remainingActionBits <= 0) {
			return 0;
		}
		int maxFilterActions = Math.min(deferredFilters.size(), remainingActionBits);
		int count = 0;
		// Counting stops at the first cost-only filter, so planned filters are always a leading
		// run of deferredFilters.
		while (count < maxFilterActions && !deferredFilters.get(count).isCostOnly()) {
			count++;
		}
		return count;
	}

	private static long buildAutomaticFilterMask(List<JoinOrderPlanner.FilterConstraint> deferredFilters,
			int filterActionCount) {
		long mask = 0L;
		for (int i = 0; i < filterActionCount; i++) {
			JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(i);
			// Automatic filters are applied as soon as their variables are bound. The planner
			// never offers them as actions; availableFilterActionMask leaves them out.
			if (!filter.isCostOnly() && !filter.hasNestedTupleExpression() && filter.getConditionCost() <= 0) {
				mask |= bit(i);
			}
		}
		return mask;
	}

	private static long[] buildDeferredFiltersByRequiredVariable(long[] deferredFilterRequiredVarMasks,
			int filterActionCount, int variableCount) {
		long[] filtersByVariable = new long[variableCount];
		for (int i = 0; i < filterActionCount; i++) {
			long requiredVars = deferredFilterRequiredVarMasks[i];
			while (requiredVars != 0L) {
				int variableId = Long.numberOfTrailingZeros(requiredVars);
				requiredVars &= requiredVars - 1L;
				// Required variables with an id at or above variableCount are dropped from the
				// index.
				if (variableId < filtersByVariable.length) {
					filtersByVariable[variableId] |= bit(i);
				}
			}
		}
		return filtersByVariable;
	}

	private StatePlan extendAction(StatePlan prefix, int action) {
		if (action < factors.size()) {
			return extendPlan(prefix, action);
		}
		// Subtracting the factor count turns an action number back into a filter index. This
		// mirrors the shift in availableFilterActionMask.
		return applyFilterAction(prefix, action - factors.size());
	}

	private boolean isFinalPlan(StatePlan plan) {
		// A plan is final only when every factor is placed and no factor or filter action remains
		// available.
		return plan.mask() == allMask() && candidateActionsMask(plan) == 0L;
	}

	private int compareCanonicalPlanOrder(StatePlan left, StatePlan right) {
		return compareOrder(left, right);
	}

	private void applyPlannerStats(ParetoJoinMemoPlanner.Stats stats) {
		logicalCandidateCount = stats.candidates();
		logicalAcceptedCount = stats.accepted();
		logicalRejectedAlternatives = stats.rejectedAlternatives();
		logicalDominatedCount = stats.dominated();
		logicalTrimmedCount = stats.trimmed();
		logicalMaxFrontierWidth = stats.maxFrontierWidth();
		logicalFinalFrontierWidth = stats.finalFrontierWidth();
	}

	private long candidatesMask(StatePlan plan) {
		long candidates = factorUniverseMask & ~plan.mask();
		long boundVarMask = plan.boundVarMask();
		long legal = 0L;
		while (candidates != 0L) {
			int candidate = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			if (isFactorActionLegal(candidate, boundVarMask)) {
				legal |= bit(candidate);
			}
		}
		return legal;
	}

	private boolean isFactorActionLegal(int factorIndex, long boundVarMask) {
		// A factor is legal once every variable it requires beforehand is bound.
		return (factorRequiredBeforeVarMasks[factorIndex] & ~boundVarMask) == 0L;
	}

	private long candidateActionsMask(StatePlan plan) {
		long candidates = candidatesMask(plan);
		// The order of these steps matters. If a single-row assignment is legal, every later step
		// sees only that one candidate.
		candidates = preferSingleBindingSetAssignmentCandidates(candidates);
		candidates = delayFiniteCompletableLookupCandidates(plan, candidates);
		candidates = delayUnfilteredFiniteAssignmentsUntilExactLookupGuards(plan, candidates);
		candidates = preferBoundSubjectTypeGuards(plan.mask(), candidates);
		// Filter actions are added after the factor preferences, so those preferences never remove
		// a filter action.
		return candidates | availableFilterActionMask(plan);
	}

	private long preferSingleBindingSetAssignmentCandidates(long candidates) {
		long singleAssignments = candidates & singleBindingSetAssignmentFactorMask;
		if (singleAssignments == 0L) {
			return candidates;
		}
		// Only the lowest-index single-row assignment survives. Every other candidate, including
		// statement patterns, is dropped for this step.
		return bit(Long.numberOfTrailingZeros(singleAssignments));
	}

	private long delayFiniteCompletableLookupCandidates(StatePlan plan, long candidates) {
		long pendingAssignments = candidates & smallBindingSetAssignmentFactorMask;
		if (pendingAssignments == 0L) {
			return candidates;
		}
		long delayed = 0L;
		long boundVarMask = plan.boundVarMask();
		long pendingAssignmentVars = assignmentVariableMask(pendingAssignments) & ~boundVarMask;
		long statementCandidates = candidates & ~bindingSetAssignmentFactorMask;
		while (statementCandidates != 0L) {
			int candidate = Long.numberOfTrailingZeros(statementCandidates);
			statementCandidates &= statementCandidates - 1L;
			if (statementPatternFactor(candidate) == null) {
				continue;
			}
			FactorPhysicalEstimate physicalEstimate = factorPhysicalEstimate(
					candidate,
					plan.mask(),
					boundVarMask,
					factorOutputRows[candidate],
					plan.estimate());
			// Exact direct lookups are never delayed.
			if (isExactStatementDirectLookup(physicalEstimate)) {
				continue;
			}
			long missingLookupVars = missingExactLookupVariableMask(candidate, physicalEstimate.lookupComponentMask(),
					boundVarMask);
			// If every missing lookup variable would be bound by a pending finite assignment, the
			// candidate is always delayed so that the assignment runs first. Otherwise it is
			// delayed only when it is a broad lookup.
			if (missingLookupVars == 0L || (missingLookupVars & ~pendingAssignmentVars) != 0L) {
				if (shouldDelayBroadLookupForFinitePrefixGuard(
						physicalEstimate,
						missingLookupVars,
						pendingAssignmentVars)) {
					delayed |= bit(candidate);
				}
				continue;
			}
			delayed |= bit(candidate);
		}
		return candidates & ~delayed;
	}

	private boolean shouldDelayBroadLookupForFinitePrefixGuard(FactorPhysicalEstimate physicalEstimate,
			long missingLookupVars, long pendingAssignmentVars) {
		// Delays a non-exact lookup with at least 1000 access rows while some of its
		// missing lookup variables would be bound by a pending finite assignment.
		if (physicalEstimate == null
				|| missingLookupVars == 0L
				|| (missingLookupVars & pendingAssignmentVars) == 0L
				|| isExactStatementDirectLookup(physicalEstimate)) {
			return false;
		}
		double currentAccessRows = physicalEstimate.accessRowsBeforeFilter();
		// The access row estimate falls back first to work rows and then to factor output rows. It
		// uses the first value that is finite and non-negative.
		if (!isFiniteNonNegative(currentAccessRows)) {
			currentAccessRows = physicalEstimate.workRows();
		}
		if (!isFiniteNonNegative(currentAccessRows)) {
			currentAccessRows = physicalEstimate.factorOutputRows();
		}
		return isFiniteNonNegative(currentAccessRows) && currentAccessRows >= 1_000.0d;
	}

	private long delayUnfilteredFiniteAssignmentsUntilExactLookupGuards(StatePlan plan, long candidates) {
		long assignments = candidates & smallBindingSetAssignmentFactorMask;
		if (assignments == 0L) {
			return candidates;
		}
		long unfilteredAssignments = 0L;
		long filterUnlockingAssignments = 0L;
		long filterParticipatingAssignments = 0L;
		long boundVarMask = plan.boundVarMask();
		for (long remaining = assignments; remaining != 0L; remaining &= remaining - 1L) {
			int assignment = Long.numberOfTrailingZeros(remaining);
			// Single-row assignments are already handled by
			// preferSingleBindingSetAssignmentCandidates. Assignments that bind no new variable
			// are skipped as well.
			if (isSingleBindingSetAssignment(assignment)) {
				continue;
			}
			long assignmentVars = bindingVarMasks[assignment] & ~boundVarMask;
			if (assignmentVars == 0L) {
				continue;
			}
			// The priority is: unlocks a delayed filter, then takes part in a multi-variable
			// filter, then unfiltered.
			if (delayedFiniteFilterCount(boundVarMask, assignmentVars) > 0) {
				filterUnlockingAssignments |= bit(assignment);
			} else if (finiteFilterParticipationCount(assignmentVars) > 0) {
				filterParticipatingAssignments |= bit(assignment);
			} else {
				unfilteredAssignments |= bit(assignment);
			}
		}
		long preferredFiniteAssignments = filterUnlockingAssignments != 0L
				? filterUnlockingAssignments
				: filterParticipatingAssignments;
		// Unfiltered assignments are held back only while a filtered assignment or a bound exact
		// lookup guard can go first. Otherwise they stay available.
		if (unfilteredAssignments != 0L
				&& (preferredFiniteAssignments != 0L || pendingBoundExactLookupGuardMask(plan) != 0L)) {
			return candidates & ~unfilteredAssignments;
		}
		return candidates;
	}

	private int finiteFilterParticipationCount(long assignmentVars) {
		if (deferredFilters.isEmpty() || assignmentVars == 0L) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			long requiredVars = deferredFilterRequiredVarMasks[i];
			// Only filters that need at least two variables count as joining this assignment to
			// others.
			if (Long.bitCount(requiredVars) >= 2 && (requiredVars & assignmentVars) != 0L) {
				count++;
			}
		}
		return count;
	}

	private long assignmentVariableMask(long assignmentMask) {
		long variables = 0L;
		for (long assignments = assignmentMask; assignments != 0L; assignments &= assignments - 1L) {
			int assignment = Long.numberOfTrailingZeros(assignments);
			variables |= bindingVarMasks[assignment] & variableUniverseMask;
		}
		return variables;
	}

	private long missingExactLookupVariableMask(int factorIndex, int lookupComponentMask, long boundVarMask) {
		StatementPattern statementPattern = statementPatternFactor(factorIndex);
		if (statementPattern == null) {
			return 0L;
		}
		long missingVars = 0L;
		if ((lookupComponentMask & componentBit(SketchBasedJoinEstimator.Component.S)) == 0) {
			missingVars |= variableMask(statementPattern.getSubjectVar()) & ~boundVarMask;
		}
		if ((lookupComponentMask & componentBit(SketchBasedJoinEstimator.Component.P)) == 0) {
			missingVars |= variableMask(statementPattern.getPredicateVar()) & ~boundVarMask;
		}
		if ((lookupComponentMask & componentBit(SketchBasedJoinEstimator.Component.O)) == 0) {
			missingVars |= variableMask(statementPattern.getObjectVar()) & ~boundVarMask;
		}
		return missingVars;
	}

	private long availableFilterActionMask(StatePlan plan) {
		// Shifting a long by 64 or more wraps the shift distance, so filter bits would land on
		// factor bits. In that case no filter actions are offered.
		if (plannedFilterMask == 0L || factors.size() >= Long.SIZE) {
			return 0L;
		}
		long filters = eligibleDeferredFilterMask(
				plan.boundVarMask(),
				plan.appliedFilterMask(),
				plannedFilterMask & ~automaticFilterMask);
		filters = delayNestedFilterActionsUntilBoundExactLookupGuardsRun(plan, filters);
		return filters << factors.size();
	}

	private long delayNestedFilterActionsUntilBoundExactLookupGuardsRun(StatePlan plan, long filters) {
		// Nested filters wait while any small assignment or bound exact lookup guard is still
		// pending.
		if (filters == 0L
				|| (pendingSmallBindingAssignmentMask(plan) == 0L
						&& pendingBoundExactLookupGuardMask(plan) == 0L)) {
			return filters;
		}
		long blocked = 0L;
		for (long remaining = filters; remaining != 0L; remaining &= remaining - 1L) {
			int filterIndex = Long.numberOfTrailingZeros(remaining);
			if (deferredFilters.get(filterIndex).hasNestedTupleExpression()) {
				blocked |= bit(filterIndex);
			}
		}
		return filters & ~blocked;
	}

	private long pendingSmallBindingAssignmentMask(StatePlan plan) {
		return candidatesMask(plan) & smallBindingSetAssignmentFactorMask;
	}

	private long pendingBoundExactLookupGuardMask(StatePlan plan) {
		long candidates = candidatesMask(plan) & ~bindingSetAssignmentFactorMask;
		if (candidates == 0L) {
			return 0L;
		}
		long boundVarMask = plan.boundVarMask();
		long guards = 0L;
		while (candidates != 0L) {
			int candidate = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			// A guard must have all of its runtime variables already bound.
			if ((runtimeVarMasks[candidate] & ~boundVarMask) != 0L) {
				continue;
			}
			FactorPhysicalEstimate physicalEstimate = factorPhysicalEstimate(
					candidate,
					plan.mask(),
					boundVarMask,
					factorOutputRows[candidate],
					plan.estimate());
			if (isExactStatementDirectLookup(physicalEstimate)) {
				guards |= bit(candidate);
			}
		}
		return guards;
	}

	private StatePlan applyAutomaticFilterActions(StatePlan plan) {
		StatePlan current = plan;
		// Applies the lowest eligible automatic filter, one at a time. The loop stops when nothing
		// is eligible or when applyFilterAction returns the same plan, so it cannot spin without
		// progress.
		while (automaticFilterMask != 0L) {
			long filters = eligibleDeferredFilterMask(
					current.boundVarMask(),
					current.appliedFilterMask(),
					automaticFilterMask);
			if (filters == 0L) {
				return current;
			}
			StatePlan next = applyFilterAction(current, Long.numberOfTrailingZeros(filters));
			if (next == current) {
				return current;
			}
			current = next;
		}
		return current;
	}

	private long eligibleDeferredFilterMask(long boundVarMask, long appliedFilterMask, long filterMask) {
		long eligible = filterMask & ~appliedFilterMask;
		if (eligible == 0L) {
			return 0L;
		}
		long missingVars = variableUniverseMask & ~boundVarMask;
		long blocked = 0L;
		while (missingVars != 0L) {
			int variableId = Long.numberOfTrailingZeros(missingVars);
			missingVars &= missingVars - 1L;
			// A filter is blocked by any unbound variable it requires. The scan stops early once
			// every eligible filter is blocked.
			blocked |= deferredFiltersByRequiredVariable[variableId];
			if ((eligible & ~blocked) == 0L) {
				return 0L;
			}
		}
		return eligible & ~blocked;
	}

	private long preferBoundSubjectTypeGuards(long mask, long candidates) {
		if (candidates == 0L) {
			return candidates;
		}
		long boundVars = boundVariableMask(mask);
		long guardSubjects = 0L;
		long guardCandidates = candidates & subjectTypeGuardFactorMask;
		while (guardCandidates != 0L) {
			int i = Long.numberOfTrailingZeros(guardCandidates);
			guardCandidates &= guardCandidates - 1L;
			guardSubjects |= subjectVarMask(i) & boundVars;
		}
		if (guardSubjects == 0L) {
			return candidates;
		}
		long filtered = candidates;
		long nonGuardCandidates = candidates & ~subjectTypeGuardFactorMask;
		while (nonGuardCandidates != 0L) {
			int i = Long.numberOfTrailingZeros(nonGuardCandidates);
			nonGuardCandidates &= nonGuardCandidates - 1L;
			// A non-guard factor is held back when a pending type guard covers its bound subject.
			// The exception is a factor that itself introduces a pending guard.
			if ((subjectVarMask(i) & guardSubjects) != 0L && !introducesPendingSubjectTypeGuard(i, mask)) {
				filtered &= ~bit(i);
			}
		}
		// If the preference would leave nothing, the original candidates are returned, so this
		// step never blocks progress.
		return filtered == 0L ? candidates : filtered;
	}

	private boolean introducesPendingSubjectTypeGuard(int factorIndex, long mask) {
		long introducedVars = bindingVarMasks[factorIndex] & ~boundVariableMask(mask);
		return introducedVars != 0L && introducedVarsHasPendingSubjectTypeGuard(factorIndex, mask, introducedVars);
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

}
