package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;

@Experimental
final class SketchJoinOrderPlanner {

	private final SketchBasedJoinEstimator estimator;
	private final List<PlanFactor> factors;
	private final Map<String, Integer> variableIds;
	private final String[] variableNames;
	private final long[] bindingVarMasks;
	private final long subjectTypeGuardFactorMask;
	private final long[] deferredFilterRequiredVarMasks;
	private final long plannedFilterMask;
	private final long automaticFilterMask;
	private final Map<ValueExpr, Map<Long, Double>> finiteDomainConditionPassRatioMemo = new IdentityHashMap<>();
	private final List<JoinOrderPlanner.FilterConstraint> deferredFilters;

	private record FactorPhysicalEstimate(double workRows,
			double factorOutputRows,
			boolean physicalComparable,
			int missingLookupComponents,
			int lookupComponents,
			int lookupComponentMask,
			boolean directLookup,
			double accessRowsBeforeFilter,
			JoinFactorCostModel.FactorCostEstimate factorCostEstimate) {
	}

	/**
	 * Extends a plan by one factor and prices the step. Returns null when the factor cannot yet
	 * run on the variables the prefix binds. The physical estimate is taken against the prefix
	 * mask, before the candidate's bit is added.
	 */
	private StatePlan extendPlan(StatePlan prefix, int candidate) {
		long mask = prefix.mask();
		long currentBoundVarMask = prefix.boundVarMask();
		if (!isFactorActionLegal(candidate, currentBoundVarMask)) {
			return null;
		}
		SketchBasedJoinEstimator.JoinStepEstimate step = estimateTransition(prefix.estimate(), candidate);
		long nextMask = mask | bit(candidate);
		SketchBasedJoinEstimator.TuplePlanEstimate conditionedEstimate = conditionedFactorEstimate(candidate,
				currentBoundVarMask);
		FactorPhysicalEstimate physicalEstimate = factorPhysicalEstimate(candidate, mask, currentBoundVarMask,
				conditionedEstimate.outputRows(), prefix.estimate());
		SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate = rowsEnteringEstimate(mask, candidate,
				prefix.estimate(), step);
		rowsEnteringEstimate = finiteBindingAssignmentRowFlowEstimate(candidate, prefix.estimate(),
				rowsEnteringEstimate);
		// Kept from before the unlocked filters run, so the cartesian penalty and the peak
		// intermediate size see the unfiltered row count.
		SketchBasedJoinEstimator.TuplePlanEstimate rowsBeforeUnlockedFilters = rowsEnteringEstimate;
		double physicalRowFlowRows = physicalRowFlowRows(candidate, mask, currentBoundVarMask, prefix.estimate(),
				rowsEnteringEstimate, physicalEstimate);
		rowsEnteringEstimate = applyUnlockedFilters(mask, nextMask, rowsEnteringEstimate);
		boolean endpointDomainPreparation = isEndpointDomainPreparationStep(candidate, mask, prefix.estimate());
		double rowsProcessed = rowsProcessedByStep(candidate, mask, prefix.estimate(),
				rowsEnteringEstimate.outputRows());
		// The physical row flow can only raise the processed row count, never lower it.
		if (isFiniteNonNegative(physicalRowFlowRows) && physicalRowFlowRows > rowsProcessed) {
			rowsProcessed = physicalRowFlowRows;
		}
		rowsProcessed = delayedBindingAssignmentRowsProcessed(prefix, candidate, nextMask, rowsEnteringEstimate,
				rowsProcessed);
		double stepWorkRows = factorStepWorkRows(physicalEstimate, rowsProcessed);
		double filterOnlyFiniteExpansionWorkRows = filterOnlyFiniteExpansionWorkRows(prefix, candidate);
		// Each extra penalty below is added only when it is positive and the running total is
		// still finite. A NaN or infinite total is left as it is.
		if (filterOnlyFiniteExpansionWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += filterOnlyFiniteExpansionWorkRows;
		}
		double disconnectedFiniteExpansionWorkRows = disconnectedFiniteExpansionWorkRows(prefix, candidate, nextMask,
				rowsEnteringEstimate);
		if (disconnectedFiniteExpansionWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += disconnectedFiniteExpansionWorkRows;
		}
		double disconnectedCarryWorkRows = disconnectedSelectedComponentCarryWorkRows(prefix, candidate, nextMask,
				physicalEstimate, rowsProcessed);
		if (disconnectedCarryWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += disconnectedCarryWorkRows;
		}
		double delayedFilterExpansionWorkRows = delayedNestedFilterExpansionWorkRows(candidate, mask,
				currentBoundVarMask, prefix.estimate());
		if (delayedFilterExpansionWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += delayedFilterExpansionWorkRows;
		}
		double delayedFiniteDomainWorkRows = delayedFiniteDomainWorkRows(candidate, mask, currentBoundVarMask,
				prefix.estimate(), rowsEnteringEstimate);
		if (delayedFiniteDomainWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += delayedFiniteDomainWorkRows;
		}
		double delayedFiniteFilterWorkRows = delayedFiniteFilterWorkRows(candidate, mask, currentBoundVarMask,
				prefix.estimate());
		if (delayedFiniteFilterWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += delayedFiniteFilterWorkRows;
		}
		double delayedEligibleNestedFilterWorkRows = delayedEligibleNestedFilterWorkRows(prefix, candidate);
		if (delayedEligibleNestedFilterWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += delayedEligibleNestedFilterWorkRows;
		}
		double delayedFiniteInteractionWorkRows = delayedFiniteInteractionWorkRows(candidate, mask, currentBoundVarMask,
				prefix.estimate(), rowsEnteringEstimate);
		if (delayedFiniteInteractionWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += delayedFiniteInteractionWorkRows;
		}
		// These read stepWorkRows as accumulated so far, so moving them above or below other
		// penalties changes their value.
		double forwardContinuationWorkRows = delayedForwardContinuationWorkRows(prefix, candidate, stepWorkRows)
				+ delayedLatestBridgeUnlockWorkRows(prefix, candidate, stepWorkRows);
		if (forwardContinuationWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += forwardContinuationWorkRows;
		}
		SketchBasedJoinEstimator.TuplePlanEstimate nextEstimate = rowsEnteringEstimate;
		// Runs after all the penalties above, because it scales with the accumulated step work.
		double cartesianStepWorkRows = cartesianWorkRows(mask, candidate, stepWorkRows,
				rowsBeforeUnlockedFilters, endpointDomainPreparation);
		if (cartesianStepWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += cartesianStepWorkRows;
		}
		// The disconnected finite expansion is counted both in the step work and in the cartesian
		// total.
		double cartesianWorkRows = prefix.costVector().cartesianWorkRows() + cartesianStepWorkRows
				+ disconnectedFiniteExpansionWorkRows;
		double pendingSubjectTypeGuardRows = pendingSubjectTypeGuardUncertaintyRows(candidate, mask, currentBoundVarMask,
				rowsEnteringEstimate);
		double pendingPredicateOnlyTypeGuardWorkRows = pendingPredicateOnlySubjectTypeGuardWorkRows(physicalEstimate,
				pendingSubjectTypeGuardRows);
		if (pendingPredicateOnlyTypeGuardWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += pendingPredicateOnlyTypeGuardWorkRows;
		}
		double delayedSubjectBridgeWorkRows = delayedSubjectBridgeWorkRows(candidate, mask, currentBoundVarMask,
				rowsEnteringEstimate);
		if (delayedSubjectBridgeWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += delayedSubjectBridgeWorkRows;
		}
		double delayedSubjectLocalPreparationWorkRows = delayedSubjectLocalPreparationWorkRows(prefix,
				candidate, rowsEnteringEstimate);
		if (delayedSubjectLocalPreparationWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += delayedSubjectLocalPreparationWorkRows;
		}
		// The delayed and pending penalties are also summed here, so guessed work stays visible
		// apart from total work.
		double uncertaintyRows = prefix.costVector().uncertaintyRows()
				+ delayedFilterExpansionWorkRows
				+ delayedFiniteDomainWorkRows
				+ delayedFiniteFilterWorkRows
				+ delayedEligibleNestedFilterWorkRows
				+ delayedFiniteInteractionWorkRows
				+ forwardContinuationWorkRows
				+ pendingSubjectTypeGuardRows
				+ delayedSubjectBridgeWorkRows
				+ delayedSubjectLocalPreparationWorkRows;
		double stepIntermediateRows = maxFinite(rowsProcessed,
				rowsBeforeUnlockedFilters.outputRows(),
				rowsEnteringEstimate.outputRows(),
				nextEstimate.outputRows());
		double maxIntermediateRows = Math.max(prefix.costVector().maxIntermediateRows(), stepIntermediateRows);
		JoinCostVector costVector = costVector(prefix.totalWork() + stepWorkRows,
				nextEstimate.outputRows(), maxIntermediateRows, uncertaintyRows, cartesianWorkRows);
		StatePlan extended = new StatePlan(nextMask, prefix, candidate, candidate, physicalEstimate,
				prefix.orderSize() + 1, nextEstimate, prefix.totalWork() + stepWorkRows, costVector,
				prefix.appliedFilterMask(), prefix.actionSize() + 1, boundVariableMask(nextMask));
		// Filters marked automatic are applied straight after the factor, without the planner
		// choosing them.
		return applyAutomaticFilterActions(extended);
	}

	/**
	 * Charges the cost of manually planned deferred filters that could already run on the prefix
	 * but are not helped by this candidate. Non-nested filters, NOT EXISTS filters, and filters
	 * needing a variable the candidate introduces are skipped.
	 */
	private double delayedEligibleNestedFilterWorkRows(StatePlan prefix, int candidate) {
		if (deferredFilters.isEmpty() || prefix == null) {
			return 0.0;
		}
		long eligibleFilters = eligibleDeferredFilterMask(prefix.boundVarMask(), prefix.appliedFilterMask(),
				plannedFilterMask & ~automaticFilterMask);
		if (eligibleFilters == 0L) {
			return 0.0;
		}
		long candidateIntroducedVars = bindingVarMasks[candidate] & ~prefix.boundVarMask();
		double workRows = 0.0;
		while (eligibleFilters != 0L) {
			// Visits set bits from lowest to highest. The next line clears the lowest bit (x & (x
			// - 1)).
			int filterIndex = Long.numberOfTrailingZeros(eligibleFilters);
			eligibleFilters &= eligibleFilters - 1L;
			JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(filterIndex);
			if (!filter.hasNestedTupleExpression()
					|| filter.isNotExists()
					|| (candidateIntroducedVars & deferredFilterRequiredVarMasks[filterIndex]) != 0L) {
				continue;
			}
			double filterWorkRows = filterActionWorkRows(filter, prefix.estimate(), prefix.boundVarMask());
			if (isFiniteNonNegative(filterWorkRows)) {
				workRows += filterWorkRows;
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * A filter action is idempotent, and it is a no-op until every variable it requires is bound.
	 * It leaves the factor mask, the order size, the bound variables and the cartesian work
	 * unchanged.
	 */
	private StatePlan applyFilterAction(StatePlan prefix, int filterIndex) {
		long filterBit = bit(filterIndex);
		if ((prefix.appliedFilterMask() & filterBit) != 0L) {
			return prefix;
		}
		long currentBoundVarMask = prefix.boundVarMask();
		JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(filterIndex);
		long requiredVars = deferredFilterRequiredVarMasks[filterIndex];
		if ((currentBoundVarMask & requiredVars) != requiredVars) {
			return prefix;
		}
		double filterWorkRows = filterActionWorkRows(filter, prefix.estimate(), currentBoundVarMask);
		double pendingGuardWorkRows = pendingBoundSubjectTypeGuardWorkRowsBeforeFilter(filterIndex,
				prefix);
		if (pendingGuardWorkRows > 0.0 && isFiniteNonNegative(filterWorkRows)) {
			filterWorkRows += pendingGuardWorkRows;
		}
		SketchBasedJoinEstimator.TuplePlanEstimate nextEstimate = filterAdjustedEstimate(filter,
				prefix.estimate(), prefix.mask());
		long nextAppliedFilterMask = prefix.appliedFilterMask() | filterBit;
		double totalWork = prefix.totalWork() + filterWorkRows;
		double maxIntermediateRows = Math.max(prefix.costVector().maxIntermediateRows(),
				maxFinite(prefix.estimate().outputRows(), nextEstimate.outputRows(), 0.0));
		double uncertaintyRows = prefix.costVector().uncertaintyRows()
				+ filterUncertaintyRows(filter, prefix.estimate(), prefix.mask());
		JoinCostVector costVector = costVector(totalWork, nextEstimate.outputRows(),
				maxIntermediateRows, uncertaintyRows, prefix.costVector().cartesianWorkRows());
		// Filter actions are numbered after all factors (factors.size() + filterIndex), so factor
		// and filter actions never share an index.
		return new StatePlan(prefix.mask(), prefix, -1, factors.size() + filterIndex, null,
				prefix.orderSize(), nextEstimate, totalWork, costVector, nextAppliedFilterMask,
				prefix.actionSize() + 1, currentBoundVarMask);
	}

	/**
	 * No work is charged without a finite row estimate, or for a plain filter whose condition cost
	 * is zero or less.
	 */
	private double filterActionWorkRows(JoinOrderPlanner.FilterConstraint filter,
			SketchBasedJoinEstimator.TuplePlanEstimate estimate,
			long boundVarMask) {
		if (estimate == null || !isFiniteNonNegative(estimate.outputRows())) {
			return 0.0;
		}
		if (!filter.hasNestedTupleExpression() && filter.getConditionCost() <= 0) {
			return 0.0;
		}
		return nestedFilterWorkRows(filter, estimate.outputRows(), estimate, boundVarMask);
	}

	/**
	 * Adds the access cost of subject type guard factors that are not yet placed, whose subject is
	 * a bound variable this nested filter needs, and whose own variables are all already bound.
	 * Those guards would otherwise run after the filter.
	 */
	private double pendingBoundSubjectTypeGuardWorkRowsBeforeFilter(int filterIndex,
			StatePlan prefix) {
		JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(filterIndex);
		if (!filter.hasNestedTupleExpression() || prefix == null) {
			return 0.0;
		}
		long correlatedVars = deferredFilterRequiredVarMasks[filterIndex] & prefix.boundVarMask();
		if (correlatedVars == 0L) {
			return 0.0;
		}
		double workRows = 0.0;
		long guards = subjectTypeGuardFactorMask & ~prefix.mask();
		while (guards != 0L) {
			int guardIndex = Long.numberOfTrailingZeros(guards);
			guards &= guards - 1L;
			if ((subjectVarMask(guardIndex) & correlatedVars) == 0L) {
				continue;
			}
			if ((bindingVarMasks[guardIndex] & ~prefix.boundVarMask()) != 0L) {
				continue;
			}
			double guardWorkRows = rawFactorAccessWorkRows(guardIndex, prefix.mask(),
					prefix.boundVarMask(), prefix.estimate());
			if (isFiniteNonNegative(guardWorkRows)) {
				workRows += guardWorkRows;
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * Only ever shrinks the estimate. An invalid ratio or a ratio of 1 or more returns it
	 * unchanged. Example: 200 rows at a ratio of 0.25 become 50.
	 */
	private SketchBasedJoinEstimator.TuplePlanEstimate filterAdjustedEstimate(
			JoinOrderPlanner.FilterConstraint filter,
			SketchBasedJoinEstimator.TuplePlanEstimate estimate,
			long factorMask) {
		double passRatio = filterPassRatio(filter, estimate, factorMask);
		if (!isValidPassRatio(passRatio) || passRatio >= 1.0) {
			return estimate;
		}
		double filteredRows = estimate.outputRows() * passRatio;
		if (!isFiniteNonNegative(filteredRows)) {
			return estimate;
		}
		return estimator.withOutputRowsForJoinOrdering(estimate, filteredRows);
	}

	/**
	 * A nested filter with no valid ratio counts as 1.0, meaning no reduction. For other filters,
	 * a finite-domain ratio takes precedence over the filter's own estimate.
	 */
	private double filterPassRatio(JoinOrderPlanner.FilterConstraint filter,
			SketchBasedJoinEstimator.TuplePlanEstimate estimate,
			long factorMask) {
		if (filter.hasNestedTupleExpression()) {
			double nestedPassRatio = nestedTupleFilterPassRatio(filter, estimate);
			if (isValidPassRatio(nestedPassRatio)) {
				return nestedPassRatio;
			}
			return 1.0;
		}
		if (!canApplyPassRatioToOutputRows(filter)) {
			return 1.0;
		}
		double finiteDomainPassRatio = finiteDomainFilterPassRatio(filter, factorMask);
		if (isValidPassRatio(finiteDomainPassRatio)) {
			return finiteDomainPassRatio;
		}
		return filter.getEstimatedPassRatio();
	}

	/**
	 * An exact finite-domain ratio adds no uncertainty. Having no ratio at all makes every row
	 * uncertain. Otherwise the spread between the raw ratio and the upper bound counts. Example:
	 * 1000 rows with raw 0.1 and upper 0.4 give 300.
	 */
	private double filterUncertaintyRows(JoinOrderPlanner.FilterConstraint filter,
			SketchBasedJoinEstimator.TuplePlanEstimate estimate,
			long factorMask) {
		if (estimate == null || !isFiniteNonNegative(estimate.outputRows())) {
			return 0.0;
		}
		if (isValidPassRatio(finiteDomainFilterPassRatio(filter, factorMask))) {
			return 0.0;
		}
		if (!isValidPassRatio(filter.getEstimatedPassRatio())
				&& !isValidPassRatio(nestedTupleFilterPassRatio(filter, estimate))) {
			return estimate.outputRows();
		}
		double rawPassRatio = filter.getRawEstimatedPassRatio();
		double upperPassRatio = filter.getEstimatedPassRatioUpperBound();
		if (!isValidPassRatio(rawPassRatio)
				|| !isValidPassRatio(upperPassRatio)
				|| upperPassRatio <= rawPassRatio) {
			return 0.0;
		}
		double uncertaintyRows = estimate.outputRows() * (upperPassRatio - rawPassRatio);
		return isFiniteNonNegative(uncertaintyRows) ? uncertaintyRows : 0.0;
	}

	/**
	 * NaN means no finite-domain ratio is available, which includes filters without a condition.
	 */
	private double finiteDomainFilterPassRatio(JoinOrderPlanner.FilterConstraint filter, long factorMask) {
		Optional<ValueExpr> condition = filter.getCondition();
		if (condition.isEmpty()) {
			return Double.NaN;
		}
		return finiteDomainConditionPassRatio(condition.get(), factorMask);
	}

	/**
	 * Memoised by the identity of the condition object, then by factor mask, because the finite
	 * domains depend on which factors are placed. NaN results are cached as well, so a failed
	 * enumeration is not repeated.
	 */
	private double finiteDomainConditionPassRatio(ValueExpr condition, long factorMask) {
		Map<Long, Double> ratiosByMask = finiteDomainConditionPassRatioMemo
				.computeIfAbsent(condition, ignored -> new HashMap<>());
		Double ratio = ratiosByMask.get(factorMask);
		if (ratio != null) {
			return ratio;
		}
		ratio = computeFiniteDomainConditionPassRatio(condition, factorMask);
		ratiosByMask.put(factorMask, ratio);
		return ratio;
	}

	/**
	 * Enumeration is tried first. Equality, inequality and sameTerm between variables are the only
	 * fallbacks, and every other form yields NaN.
	 */
	private double computeFiniteDomainConditionPassRatio(ValueExpr condition, long factorMask) {
		double enumeratedRatio = finiteDomainConditionPassRatioByEnumeration(condition, factorMask);
		if (isValidPassRatio(enumeratedRatio)) {
			return enumeratedRatio;
		}
		if (condition instanceof Compare compare) {
			if (compare.getOperator() == Compare.CompareOp.EQ) {
				return finiteDomainVariableEqualityPassRatio(compare.getLeftArg(), compare.getRightArg(),
						factorMask, true);
			}
			if (compare.getOperator() == Compare.CompareOp.NE) {
				return finiteDomainVariableEqualityPassRatio(compare.getLeftArg(), compare.getRightArg(),
						factorMask, false);
			}
			return Double.NaN;
		}
		if (condition instanceof SameTerm sameTerm) {
			return finiteDomainVariableEqualityPassRatio(sameTerm.getLeftArg(), sameTerm.getRightArg(),
					factorMask, true);
		}
		return Double.NaN;
	}

	/**
	 * Evaluates the condition over every combination of the finite domains its variables have
	 * under this factor mask. It yields NaN for a variable unknown to the planner or with an empty
	 * domain.
	 */
	private double finiteDomainConditionPassRatioByEnumeration(ValueExpr condition, long factorMask) {
		LinkedHashSet<String> variableNames = new LinkedHashSet<>();
		collectFiniteConditionVariables(condition, variableNames);
		if (variableNames.isEmpty()) {
			return Double.NaN;
		}
		List<String> names = new ArrayList<>(variableNames);
		List<List<Value>> domains = new ArrayList<>(names.size());
		int totalBindings = 1;
		for (String name : names) {
			Integer variableId = variableIds.get(name);
			if (variableId == null) {
				return Double.NaN;
			}
			Set<Value> values = finiteBindingVariableValues(factorMask, variableId);
			// give up when the cross product of the domains would exceed 4096 bindings
			if (values.isEmpty() || totalBindings > 4096 / values.size()) {
				return Double.NaN;
			}
			// Cannot overflow, because the check above keeps the product at or below 4096 (for
			// example 64 * 64).
			totalBindings *= values.size();
			domains.add(new ArrayList<>(values));
		}
		if (totalBindings <= 0) {
			return Double.NaN;
		}
		Value[] bindings = new Value[names.size()];
		int matchingBindings = enumerateFiniteConditionMatches(condition, names, domains, bindings, 0);
		// A negative count means the condition could not be evaluated on some binding.
		if (matchingBindings < 0) {
			return Double.NaN;
		}
		// Example: 3 matching out of 12 bindings gives 0.25.
		return Math.clamp((double) matchingBindings / (double) totalBindings, 0.0, 1.0);
	}
}
