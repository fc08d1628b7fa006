package org.eclipse.rdf4j.query.algebra.evaluation.sketch;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;

@Experimental
final class SketchJoinOrderPlanner {

	private final SketchBasedJoinEstimator estimator;
	private final JoinFactorCostModel factorCostModel;
	private final List<PlanFactor> factors;
	private final String[] variableNames;
	private final long initiallyBoundVarMask;
	private final long[] bindingVarMasks;
	private final double[] factorOutputRows;
	private final long factorUniverseMask;
	private final long variableUniverseMask;
	private final long bindingSetAssignmentFactorMask;
	private final long[] deferredFilterRequiredVarMasks;
	private final long[] variableInteractionMasks;
	private final long[] statementInteractionMasks;
	private final List<JoinOrderPlanner.FilterConstraint> deferredFilters;
	private final int plannedFilterActionCount;

	private record FactorPhysicalEstimate(double workRows, double factorOutputRows, boolean physicalComparable,
			int missingLookupComponents, int lookupComponents, int lookupComponentMask, boolean directLookup,
			double accessRowsBeforeFilter, JoinFactorCostModel.FactorCostEstimate factorCostEstimate) {
	}

	/**
	 * A small binding-set assignment placed after a non-empty prefix is costed as a cross product
	 * with the prefix, unless it completes a highly selective filter. Example: 10 filtered prefix
	 * rows and 5 assignment rows give at least 50 rows.
	 */
	private double delayedBindingAssignmentRowsProcessed(StatePlan prefix, int factorIndex, long nextMask,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate, double estimatedRows) {
		if (prefix == null || !isSmallBindingSetAssignment(factorIndex)) {
			return estimatedRows;
		}
		// When a selective filter becomes evaluable here, the filtered output is the better bound,
		// so the estimate may only drop to it.
		if (unlocksHighlySelectiveOutputFilter(prefix.mask(), nextMask, rowsEnteringEstimate)) {
			double filteredRows = rowsEnteringEstimate.outputRows();
			if (isFiniteNonNegative(filteredRows)) {
				return isFiniteNonNegative(estimatedRows) ? Math.min(estimatedRows, filteredRows) : filteredRows;
			}
		}
		double domainRows = factorOutputRows[factorIndex];
		double filteredPrefixRows = filteredFiniteBindingInvocationRows(prefix.estimate());
		if (!isFiniteNonNegative(domainRows)
				|| domainRows <= 1.0
				|| !isFiniteNonNegative(filteredPrefixRows)
				|| filteredPrefixRows <= 1.0) {
			return estimatedRows;
		}
		double filteredRows = filteredPrefixRows * domainRows;
		if (!isFiniteNonNegative(filteredRows)) {
			return estimatedRows;
		}
		// This branch only ever raises the estimate to the cross-product size.
		return isFiniteNonNegative(estimatedRows) ? Math.max(estimatedRows, filteredRows) : filteredRows;
	}

	/**
	 * Charges the work of expanding a small assignment whose new variables reach the prefix only
	 * through filters or indirect links, never through a shared statement pattern. Returns 0
	 * whenever that charge does not apply.
	 */
	private double filterOnlyFiniteExpansionWorkRows(StatePlan prefix, int factorIndex) {
		if (prefix == null || !isSmallBindingSetAssignment(factorIndex)) {
			return 0;
		}
		long boundVars = prefix.boundVarMask();
		long introducedVars = bindingVarMasks[factorIndex] & ~boundVars;
		if (boundVars == 0L
				|| introducedVars == 0L
				|| hasStatementInteraction(boundVars, introducedVars)) {
			return 0;
		}
		double domainRows = factorOutputRows[factorIndex];
		if (!isFiniteNonNegative(domainRows) || domainRows <= 1.0) {
			return 0;
		}
		long nextMask = prefix.mask() | bit(factorIndex);
		boolean hasImmediateFilterInteraction = hasFiniteFilterInteraction(boundVars, introducedVars, nextMask);
		boolean hasDelayedFilterPath = !hasImmediateFilterInteraction
				&& hasPotentialVariableInteraction(boundVars, introducedVars);
		if (!hasImmediateFilterInteraction && !hasDelayedFilterPath) {
			return 0;
		}
		double prefixRows = effectiveInvocationRows(prefix.mask(), prefix.estimate());
		if (!isFiniteNonNegative(prefixRows) || prefixRows <= 0.0) {
			return 0;
		}
		double bridgeRows = cheapestPendingStatementBridgeDomainRows(introducedVars, boundVars, prefix.mask(),
				factorIndex);
		// A bridge multiplier of 1.0 is neutral when no pending assignment binds a statement
		// neighbour. Example: 100 prefix rows, 4 assignment rows and a bridge of 3 give 1200.
		double workRows = prefixRows * domainRows * Math.max(1.0, bridgeRows);
		if (hasDelayedFilterPath) {
			double futureWorkRows = delayedFiniteFilterPathWorkRows(factorIndex, prefix.mask(), boundVars,
					introducedVars, prefix.estimate());
			if (futureWorkRows > 0.0 && isFiniteNonNegative(workRows)) {
				// The first assignment row's future work is already counted elsewhere, so only the
				// other domainRows - 1 copies are added.
				workRows += (domainRows - 1.0) * futureWorkRows;
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0;
	}

	/**
	 * An assignment that shares no statement or filter with the prefix or the remaining statements
	 * repeats all remaining statement work once per extra row. Example: 3 rows, 10 prefix rows and
	 * 50 future rows add 2 * 10 * 50 = 1000.
	 */
	private double disconnectedFiniteExpansionWorkRows(StatePlan prefix, int factorIndex, long nextMask,
			SketchBasedJoinEstimator.TuplePlanEstimate nextEstimate) {
		if (prefix == null || !isSmallBindingSetAssignment(factorIndex)) {
			return 0;
		}
		double domainRows = factorOutputRows[factorIndex];
		if (!isFiniteNonNegative(domainRows) || domainRows <= 1.0) {
			return 0;
		}
		long boundVars = prefix.boundVarMask();
		long introducedVars = bindingVarMasks[factorIndex] & ~boundVars;
		if (boundVars == 0L
				|| introducedVars == 0L
				|| hasStatementInteraction(boundVars, introducedVars)
				|| hasRemainingStatementInteraction(introducedVars, nextMask)
				|| hasFiniteFilterInteraction(boundVars, introducedVars, nextMask)) {
			return 0;
		}
		double futureStatementWorkRows = remainingStatementWorkRows(nextMask, nextEstimate);
		if (!isFiniteNonNegative(futureStatementWorkRows) || futureStatementWorkRows <= 0.0) {
			return 0;
		}
		double prefixRows = effectiveInvocationRows(prefix.mask(), prefix.estimate());
		// Prefixes of one row or fewer, or with unusable estimates, count as a single repetition,
		// so the charge is never scaled down.
		double repeatedPrefixRows = isFiniteNonNegative(prefixRows) && prefixRows > 1.0 ? prefixRows : 1.0;
		double extraWorkRows = (domainRows - 1.0) * repeatedPrefixRows * futureStatementWorkRows;
		return isFiniteNonNegative(extraWorkRows) ? extraWorkRows : 0;
	}

	/**
	 * Each remaining statement-pattern factor counts at least one row, so an empty estimate still
	 * makes deferred work visible. Small binding-set assignments are excluded.
	 */
	private double remainingStatementWorkRows(long mask, SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		double workRows = 0.0;
		long candidates = factorUniverseMask & ~mask & ~bindingSetAssignmentFactorMask;
		while (candidates != 0L) {
			int i = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			if (statementPatternBase(factors.get(i).tupleExpr()) == null) {
				continue;
			}
			double stepWorkRows = delayedStepWorkRows(i, mask, prefixEstimate);
			if (isFiniteNonNegative(stepWorkRows)) {
				workRows += Math.max(1.0, stepWorkRows);
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	private double delayedFiniteFilterPathWorkRows(int factorIndex, long mask, long boundVars, long introducedVars,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		long nextMask = mask | bit(factorIndex);
		long nextBoundVars = boundVars | introducedVars;
		double workRows = 0.0;
		// Only non-assignment factors that link, directly or transitively, to both the prefix
		// variables and the newly introduced variables can close a delayed filter path.
		long candidates = factorUniverseMask & ~nextMask & ~bindingSetAssignmentFactorMask;
		while (candidates != 0L) {
			int i = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			long vars = bindingVarMasks[i] & variableUniverseMask;
			if (vars == 0L
					|| !hasPotentialVariableInteraction(boundVars, vars)
					|| !hasPotentialVariableInteraction(vars, introducedVars)) {
				continue;
			}
			double candidateWorkRows = rawFactorAccessWorkRows(i, nextMask, nextBoundVars, prefixEstimate);
			if (isFiniteNonNegative(candidateWorkRows)) {
				workRows += Math.max(1.0, candidateWorkRows);
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * Charges the work of carrying selected variables that are not connected to the newly placed
	 * factor through placed factors or applied filters. Variables that were bound initially never
	 * count as carried.
	 */
	private double disconnectedSelectedComponentCarryWorkRows(StatePlan prefix, int factorIndex, long nextMask,
			FactorPhysicalEstimate physicalEstimate, double rowsProcessed) {
		if (prefix == null || isSmallBindingSetAssignment(factorIndex)) {
			return 0;
		}
		long selectedVars = prefix.boundVarMask() & ~initiallyBoundVarMask;
		long factorVars = bindingVarMasks[factorIndex] & variableUniverseMask;
		if (selectedVars == 0L || factorVars == 0L) {
			return 0;
		}
		long reachableSelectedVars = reachableSelectedComponentVars(prefix, factorIndex, nextMask, selectedVars,
				factorVars, true);
		long carriedVars = selectedVars & ~reachableSelectedVars;
		// When nothing looks carried but a selective non-nested filter has just become evaluable,
		// reachability is checked again without newly placed nested filters. Otherwise those
		// filters could hide a disconnected component.
		if (carriedVars == 0L && hasNewlyUnlockedSelectiveNonNestedFilter(prefix.mask(), nextMask)) {
			long reachableWithoutNewNested = reachableSelectedComponentVars(prefix, factorIndex, nextMask,
					selectedVars, factorVars, false);
			carriedVars = selectedVars & ~reachableWithoutNewNested;
		}
		if (carriedVars == 0L || !hasPotentialVariableInteraction(carriedVars, factorVars)) {
			return 0;
		}
		double workRows = maxFinite(rowsProcessed, physicalEstimate.workRows(),
				physicalEstimate.accessRowsBeforeFilter());
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * Breadth-first walk over the variable interaction graph. It is true when targetVars shares a
	 * variable with sourceVars or is transitively reachable from it. Ids beyond the interaction
	 * table have no neighbours.
	 */
	private boolean hasPotentialVariableInteraction(long sourceVars, long targetVars) {
		if ((sourceVars & targetVars) != 0L) {
			return true;
		}
		long visited = sourceVars;
		long frontier = sourceVars;
		while (frontier != 0L) {
			long neighbors = 0L;
			long variables = frontier;
			while (variables != 0L) {
				int variableId = Long.numberOfTrailingZeros(variables);
				variables &= variables - 1L;
				if (variableId >= 0 && variableId < variableInteractionMasks.length) {
					neighbors |= variableInteractionMasks[variableId];
				}
			}
			long added = neighbors & ~visited;
			if ((added & targetVars) != 0L) {
				return true;
			}
			if (added == 0L) {
				return false;
			}
			visited |= added;
			frontier = added;
		}
		return false;
	}

	/**
	 * Breadth-first search from the factor's variables over placed factors and filters that lie
	 * wholly within the selected and factor variables. Returns the selected variables reached.
	 */
	private long reachableSelectedComponentVars(StatePlan prefix, int factorIndex, long nextMask, long selectedVars,
			long factorVars, boolean includeNewlyPlacedNestedFilters) {
		long previousMask = prefix.mask();
		long factorMask = previousMask | bit(factorIndex);
		long availableVars = selectedVars | factorVars;
		long previousBound = prefix.boundVarMask();
		long nextBound = boundVariableMask(nextMask);
		long visited = factorVars & availableVars;
		long frontier = visited;
		while (frontier != 0L) {
			long neighbors = factorInteractionNeighbors(frontier, factorMask, availableVars)
					| filterInteractionNeighbors(frontier, availableVars, previousBound, nextBound,
					prefix.appliedFilterMask(), includeNewlyPlacedNestedFilters);
			long added = neighbors & availableVars & ~visited;
			if (added == 0L) {
				break;
			}
			visited |= added;
			frontier = added;
		}
		return visited & selectedVars;
	}

	private long factorInteractionNeighbors(long frontierVars, long factorMask, long availableVars) {
		long neighbors = 0L;
		long remainingFactors = factorMask;
		while (remainingFactors != 0L) {
			int factorIndex = Long.numberOfTrailingZeros(remainingFactors);
			remainingFactors &= remainingFactors - 1L;
			long vars = bindingVarMasks[factorIndex] & availableVars;
			if ((vars & frontierVars) != 0L) {
				neighbors |= vars;
			}
		}
		return neighbors;
	}

	/**
	 * A filter links variables only if all its required variables are available and at least one
	 * is on the frontier. Filters with no required variables are ignored.
	 */
	private long filterInteractionNeighbors(long frontierVars, long availableVars, long previousBound, long nextBound,
			long appliedFilterMask, boolean includeNewlyPlacedNestedFilters) {
		if (deferredFilters.isEmpty()) {
			return 0L;
		}
		long neighbors = 0L;
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			long requiredVars = deferredFilterRequiredVarMasks[i];
			if (requiredVars == 0L
					|| (requiredVars & ~availableVars) != 0L
					|| (requiredVars & frontierVars) == 0L) {
				continue;
			}
			JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(i);
			if (filter.hasNestedTupleExpression()) {
				long filterBit = bit(i);
				// nested filters link variables only once applied, or when newly placed and requested
				if ((appliedFilterMask & filterBit) == 0L
						&& (!includeNewlyPlacedNestedFilters
								|| !isDeferredFilterNewlyPlaced(i, previousBound, nextBound))) {
					continue;
				}
			}
			neighbors |= requiredVars;
		}
		return neighbors;
	}

	/**
	 * True only for a filter whose required variables become fully bound by this step, not
	 * earlier, and that passes under half the rows. The filter's own estimate is used when no
	 * finite-domain ratio is valid.
	 */
	private boolean hasNewlyUnlockedSelectiveNonNestedFilter(long previousMask, long nextMask) {
		if (deferredFilters.isEmpty()) {
			return false;
		}
		long previousBound = boundVariableMask(previousMask);
		long nextBound = boundVariableMask(nextMask);
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(i);
			if (filter.hasNestedTupleExpression()) {
				continue;
			}
			long requiredVars = deferredFilterRequiredVarMasks[i];
			if (requiredVars == 0L
					|| (previousBound & requiredVars) == requiredVars
					|| (nextBound & requiredVars) != requiredVars) {
				continue;
			}
			double passRatio = finiteDomainFilterPassRatio(filter, nextMask);
			if (!isValidPassRatio(passRatio)) {
				passRatio = filter.getEstimatedPassRatio();
			}
			if (isValidPassRatio(passRatio) && passRatio < 0.5) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every set bit in leftVars must be a valid index into statementInteractionMasks.
	 */
	private boolean hasStatementInteraction(long leftVars, long rightVars) {
		long remaining = leftVars;
		while (remaining != 0L) {
			int variableIndex = Long.numberOfTrailingZeros(remaining);
			remaining &= remaining - 1L;
			if ((statementInteractionMasks[variableIndex] & rightVars) != 0L) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The filter must need variables from both sides and be fully covered by them. A pass ratio of
	 * 1.0 or more does not count because it removes nothing.
	 */
	private boolean hasFiniteFilterInteraction(long boundVars, long introducedVars, long factorMask) {
		if (deferredFilters.isEmpty()) {
			return false;
		}
		long availableVars = boundVars | introducedVars;
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			long requiredVars = deferredFilterRequiredVarMasks[i];
			if ((requiredVars & boundVars) == 0L
					|| (requiredVars & introducedVars) == 0L
					|| (requiredVars & availableVars) != requiredVars) {
				continue;
			}
			double passRatio = finiteDomainFilterPassRatio(deferredFilters.get(i), factorMask);
			if (isValidPassRatio(passRatio) && passRatio < 1.0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the smallest pending binding-set assignment that binds an unbound variable sharing a
	 * statement with the introduced variables. Returns 1.0 when there is none.
	 */
	private double cheapestPendingStatementBridgeDomainRows(long introducedVars, long boundVars, long mask,
			int factorIndex) {
		long statementNeighbors = statementNeighbors(introducedVars)
				& ~boundVars
				& ~introducedVars;
		if (statementNeighbors == 0L) {
			return 1.0;
		}
		double cheapestRows = Double.POSITIVE_INFINITY;
		long assignments = remainingSmallBindingSetAssignmentMask(mask, factorIndex);
		while (assignments != 0L) {
			int assignment = Long.numberOfTrailingZeros(assignments);
			assignments &= assignments - 1L;
			if ((bindingVarMasks[assignment] & statementNeighbors) == 0L) {
				continue;
			}
			double assignmentRows = factorOutputRows[assignment];
			if (isFiniteNonNegative(assignmentRows) && assignmentRows < cheapestRows) {
				cheapestRows = assignmentRows;
			}
		}
		return Double.isFinite(cheapestRows) ? cheapestRows : 1.0;
	}

	private long statementNeighbors(long vars) {
		long neighbors = 0L;
		long remaining = vars;
		while (remaining != 0L) {
			int variableIndex = Long.numberOfTrailingZeros(remaining);
			remaining &= remaining - 1L;
			neighbors |= statementInteractionMasks[variableIndex];
		}
		return neighbors;
	}

	private boolean unlocksHighlySelectiveOutputFilter(long previousMask, long nextMask,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		if (rowsEnteringEstimate == null || !isFiniteNonNegative(rowsEnteringEstimate.outputRows())) {
			return false;
		}

		double passRatio = newlyUnlockedFilterPassRatio(previousMask, nextMask);
		return hasSelectiveOrderingPassRatio(passRatio);
	}

	/**
	 * Non-finite or negative row counts become 0 so they cannot poison summed work.
	 */
	private static double outputWorkRows(double rowsEnteringFilter) {
		return isFiniteNonNegative(rowsEnteringFilter) ? rowsEnteringFilter : 0;
	}

	/**
	 * The result is never below rowsEnteringFilter. Example: 20 invocations with 5 nested work
	 * rows each give 100.
	 */
	private double nestedFilterWorkRows(JoinOrderPlanner.FilterConstraint filter, double rowsEnteringFilter,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate, long nextBound) {
		if (filter.getNestedTupleExpression().isEmpty()) {
			return rowsEnteringFilter;
		}
		double invocations = rowsEnteringFilter;
		if (rowsEnteringEstimate != null && isFiniteNonNegative(rowsEnteringEstimate.outputRows())) {
			invocations = Math.max(invocations, rowsEnteringEstimate.outputRows());
		}
		// Even an empty input evaluates the nested expression at least once.
		invocations = Math.max(1.0, invocations);

		double perInvocationWorkRows = nestedTupleWorkRows(filter.getNestedTupleExpression().get(), nextBound);
		if (!isFiniteNonNegative(perInvocationWorkRows)) {
			return rowsEnteringFilter;
		}

		double repeatedWorkRows = invocations * Math.max(1.0, perInvocationWorkRows);
		if (!isFiniteNonNegative(repeatedWorkRows)) {
			return rowsEnteringFilter;
		}
		return Math.max(rowsEnteringFilter, repeatedWorkRows);
	}

	/**
	 * Tries estimates in order: the cost model, the estimator with a variable mask, the
	 * dynamic-programming planner over flattened join factors, then the estimator with variable
	 * names. NaN means no finite estimate was found.
	 */
	private double nestedTupleWorkRows(TupleExpr nestedTupleExpression, long boundVarMask) {
		if (nestedTupleExpression == null) {
			return Double.NaN;
		}

		if (factorCostModel != null) {
			Optional<JoinFactorCostModel.FactorCostEstimate> estimate =
					factorCostModel.estimateFactorCost(
							nestedTupleExpression,
							JoinFactorCostModel.CostContext.of(variableNames, boundVarMask,
									1.0, Double.NaN, true, false));
			if (estimate.isPresent() && isFiniteNonNegative(estimate.get().getWorkRows())) {
				return estimate.get().getWorkRows();
			}
		}

		double rows = estimator.factorOutputRowsForJoinOrdering(nestedTupleExpression, variableNames, boundVarMask);
		if (isFiniteNonNegative(rows)) {
			return rows;
		}

		Set<String> boundVars = variableNames(boundVarMask);
		if (factorCostModel instanceof JoinOrderPlanner planner) {
			List<TupleExpr> flattened = new ArrayList<>();
			flattenJoinFactors(nestedTupleExpression, flattened);
			if (!flattened.isEmpty()) {
				Optional<JoinOrderPlanner.JoinOrderPlan> plan = planner.estimateJoinOrder(flattened, boundVars,
						JoinOrderPlanner.Algorithm.DYNAMIC_PROGRAMMING, List.of());
				if (plan.isPresent() && isFiniteNonNegative(plan.get().getEstimatedTotalWork())) {
					return plan.get().getEstimatedTotalWork();
				}
			}
		}

		rows = estimator.factorOutputRowsForJoinOrdering(nestedTupleExpression, boundVars);
		return isFiniteNonNegative(rows) ? rows : Double.NaN;
	}

	private double nestedTupleFilterPassRatio(JoinOrderPlanner.FilterConstraint filter,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		double existsPassRatio = nestedExistsPassRatio(filter, rowsEnteringEstimate);
		if (!isValidPassRatio(existsPassRatio)) {
			return Double.NaN;
		}
		if (!filter.isNotExists()) {
			return existsPassRatio;
		}
		// The NOT EXISTS ratio is the complement of the EXISTS ratio, floored at 0.05 so a
		// near-certain match never drives the estimate to zero. Example: 0.98 gives 0.05 rather
		// than 0.02.
		return Math.max(0.05, 1.0 - existsPassRatio);
	}

}
