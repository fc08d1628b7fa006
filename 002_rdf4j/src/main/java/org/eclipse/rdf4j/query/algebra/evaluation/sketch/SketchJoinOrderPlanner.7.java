package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;

/**
 * Factor and variable sets are long bitmasks indexed by position, so each universe holds at most
 * 64 entries. Loops below visit set bits in ascending index order by clearing the lowest bit each
 * pass.
 */
@Experimental
final class SketchJoinOrderPlanner {
	private final List<PlanFactor> factors;
	private final long initiallyBoundVarMask;
	private final long[] bindingVarMasks;
	private final double[] factorOutputRows;
	private final long factorUniverseMask;
	private final long variableUniverseMask;
	private final long bindingSetAssignmentFactorMask;
	private final long subjectTypeGuardFactorMask;
	private final long[] deferredFilterRequiredVarMasks;
	private final List<JoinOrderPlanner.FilterConstraint> deferredFilters;
	private final int plannedFilterActionCount;

	/** The cheapest factor that binds one endpoint of a bridge, with its estimated rows. */
	private record EndpointDomain(int factorIndex, double rows) {
	}

	/**
	 * True when this step completes the variables of a deferred filter whose pass ratio is not
	 * selective enough to be worth ordering for. A filtered factor is judged only by its own local
	 * pass ratio.
	 */
	private boolean unlocksWeakLocalFilterOnStep(int factorIndex, long previousMask, long nextMask, long currentlyBoundVarMask) {
		if (isFilteredFactor(factorIndex)) {
			return !hasSelectiveOrderingPassRatio(localFilterPassRatio(factorIndex, currentlyBoundVarMask));
		}
		if (deferredFilters.isEmpty()) {
			return false;
		}
		long previousBound = effectiveFilterBoundVariableMask(previousMask);
		long nextBound = effectiveFilterBoundVariableMask(nextMask);
		long introducedVars = bindingVarMasks[factorIndex] & ~currentlyBoundVarMask & variableUniverseMask;
		if (introducedVars == 0L) {
			return false;
		}
		for (int i = 0; i < deferredFilters.size(); i++) {
			JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(i);
			// Filters with a nested tuple expression are skipped here.
			// unlocksNestedFilterOnIntroducedNonSubjectEndpoint considers only those.
			if (filter.hasNestedTupleExpression()) {
				continue;
			}
			long requiredVars = deferredFilterRequiredVarMasks[i];
			// The factor must bind at least one required variable, and the filter must go from
			// incomplete before the step to complete after it.
			if ((requiredVars & introducedVars) != 0L
					&& (previousBound & requiredVars) != requiredVars
					&& (nextBound & requiredVars) == requiredVars) {
				double passRatio = filter.getEstimatedPassRatio();
				if (!isValidPassRatio(passRatio)) {
					// An invalid estimated ratio falls back to the finite-domain ratio for the
					// state after the step.
					passRatio = finiteDomainFilterPassRatio(filter, nextMask);
				}
				if (!hasSelectiveOrderingPassRatio(passRatio)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Cheapest delayed work among pending type guards on an endpoint subject. The result is 0 when
	 * no guard qualifies or the work is not finite.
	 */
	private double cheapestPendingSubjectTypeGuardWorkRows(long endpointVars, long mask, SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		if (endpointVars == 0L) {
			return 0.0;
		}
		double cheapestRows = Double.POSITIVE_INFINITY;
		long guards = subjectTypeGuardFactorMask & ~mask;
		while (guards != 0L) {
			int guard = Long.numberOfTrailingZeros(guards);
			guards &= guards - 1L;
			if ((subjectVarMask(guard) & endpointVars) == 0L) {
				continue;
			}
			double guardWorkRows = delayedStepWorkRows(guard, mask, prefixEstimate);
			if (isFiniteNonNegative(guardWorkRows) && guardWorkRows < cheapestRows) {
				// The stored minimum is clamped to 1, so later guards below 1 still leave it at 1.
				cheapestRows = Math.max(1.0, guardWorkRows);
			}
		}
		return Double.isFinite(cheapestRows) ? cheapestRows : 0.0;
	}

	/**
	 * Sums the output rows of plain factors that join on a subject variable this factor introduces
	 * and a remaining type guard checks. A continuation matched by several guards is counted once
	 * per guard.
	 */
	private double pendingSubjectTypeGuardContinuationRows(int factorIndex, long currentlyBoundVarMask) {
		long introducedVars = bindingVarMasks[factorIndex] & ~currentlyBoundVarMask;
		if (introducedVars == 0L) {
			return 0.0;
		}
		double rows = 0.0;
		long guards = remainingSubjectTypeGuardMask(0L, factorIndex);
		while (guards != 0L) {
			int guardIndex = Long.numberOfTrailingZeros(guards);
			guards &= guards - 1L;
			long guardedSubjectVars = subjectVarMask(guardIndex) & introducedVars;
			if (guardedSubjectVars == 0L) {
				continue;
			}
			// Continuations exclude this factor, the guard itself, binding-set assignments and all
			// type guards.
			long continuations = factorUniverseMask
					& ~bit(factorIndex)
					& ~bit(guardIndex)
					& ~bindingSetAssignmentFactorMask
					& ~subjectTypeGuardFactorMask;
			while (continuations != 0L) {
				int continuation = Long.numberOfTrailingZeros(continuations);
				continuations &= continuations - 1L;
				if ((bindingVarMasks[continuation] & guardedSubjectVars) == 0L) {
					continue;
				}
				double continuationRows = factorOutputRows[continuation];
				if (isFiniteNonNegative(continuationRows)) {
					rows += continuationRows;
				}
			}
		}
		return isFiniteNonNegative(rows) ? rows : 0.0;
	}

	/**
	 * True when this factor binds a non-subject variable that completes the variables of a
	 * nested-tuple filter. Only the first plannedFilterActionCount() filters are examined.
	 */
	private boolean unlocksNestedFilterOnIntroducedNonSubjectEndpoint(int factorIndex, long currentlyBoundVarMask) {
		if (deferredFilters.isEmpty()) {
			return false;
		}
		long introducedNonSubjectVars = bindingVarMasks[factorIndex]
				& ~currentlyBoundVarMask
				& ~subjectVarMask(factorIndex)
				& variableUniverseMask;
		if (introducedNonSubjectVars == 0L) {
			return false;
		}
		long boundAfterFactor = currentlyBoundVarMask | bindingVarMasks[factorIndex];
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(i);
			if (!filter.hasNestedTupleExpression()) {
				continue;
			}
			long requiredVars = deferredFilterRequiredVarMasks[i];
			if ((requiredVars & introducedNonSubjectVars) != 0L
					&& (requiredVars & ~currentlyBoundVarMask) != 0L
					&& (requiredVars & ~boundAfterFactor) == 0L) {
				return true;
			}
		}
		return false;
	}

	private boolean hasBroadBridgeBetweenEndpointGuards(long leftEndpointVars, long rightEndpointVars, double leftEndpointRows, double rightEndpointRows, int leftGuardIndex, int rightGuardIndex) {
		return broadBridgeRowsBetweenEndpointGuards(leftEndpointVars, rightEndpointVars, leftEndpointRows, rightEndpointRows, leftGuardIndex, rightGuardIndex) > 0.0;
	}

	/**
	 * Returns the rows of the broadest statement pattern linking the two endpoints, or 0 when none
	 * is broad. Only static factor rows are used, since no estimate is passed to bridgeRows.
	 */
	private double broadBridgeRowsBetweenEndpointGuards(long leftEndpointVars, long rightEndpointVars, double leftEndpointRows, double rightEndpointRows, int leftGuardIndex, int rightGuardIndex) {
		if (leftEndpointVars == 0L || rightEndpointVars == 0L) {
			return 0.0;
		}
		double broadBridgeRows = 0.0;
		long candidates = factorUniverseMask & ~bit(leftGuardIndex) & ~bit(rightGuardIndex) & ~bindingSetAssignmentFactorMask;
		while (candidates != 0L) {
			int bridge = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			if (statementPatternBase(factors.get(bridge).tupleExpr()) == null) {
				continue;
			}
			long subjectVars = statementSubjectVarMask(bridge) & variableUniverseMask;
			long objectVars = statementObjectVarMask(bridge) & variableUniverseMask;
			// Both endpoints must be variables and must not share a variable. Patterns with a
			// constant endpoint or the same variable on both sides are skipped.
			if (subjectVars == 0L || objectVars == 0L || (subjectVars & objectVars) != 0L) {
				continue;
			}
			// Either orientation counts: subject on the left and object on the right, or the
			// reverse.
			boolean connectsEndpoints = ((subjectVars & leftEndpointVars) != 0L && (objectVars & rightEndpointVars) != 0L)
					|| ((objectVars & leftEndpointVars) != 0L && (subjectVars & rightEndpointVars) != 0L);
			double rows = bridgeRows(bridge, null);
			if (connectsEndpoints && isBroadEndpointBridge(rows, leftEndpointRows, rightEndpointRows)) {
				broadBridgeRows = Math.max(broadBridgeRows, rows);
			}
		}
		return broadBridgeRows;
	}

	/**
	 * Extra work from bridges reachable only once this type guard binds a new subject variable.
	 * Each finite bridge costs at least 1.
	 */
	private double delayedSubjectBridgeWorkRows(int factorIndex, long mask, long currentlyBoundVarMask, SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		if (!isSubjectTypeGuard(factorIndex) || currentlyBoundVarMask == 0L) {
			return 0.0;
		}
		long introducedSubjectVars = subjectVarMask(factorIndex) & ~currentlyBoundVarMask;
		if (introducedSubjectVars == 0L) {
			return 0.0;
		}
		long nextMask = mask | bit(factorIndex);
		long nextBoundVarMask = currentlyBoundVarMask | bindingVarMasks[factorIndex];
		double workRows = 0.0;
		long bridges = remainingBoundSubjectBridgeMask(factorIndex, mask, introducedSubjectVars, currentlyBoundVarMask);
		while (bridges != 0L) {
			int i = Long.numberOfTrailingZeros(bridges);
			bridges &= bridges - 1L;
			double bridgeWorkRows = rawFactorAccessWorkRows(i, nextMask, nextBoundVarMask, rowsEnteringEstimate);
			if (isFiniteNonNegative(bridgeWorkRows)) {
				workRows += Math.max(1.0, bridgeWorkRows);
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * Cost of joining a pattern on exactly one bound endpoint before preparing that endpoint
	 * locally. It is 0 when both or neither endpoint is bound.
	 */
	private double delayedSubjectLocalPreparationWorkRows(StatePlan prefix, int factorIndex, SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		if (prefix == null || rowsEnteringEstimate == null || isBindingSetAssignment(factorIndex)) {
			return 0.0;
		}
		if (statementPatternBase(factors.get(factorIndex).tupleExpr()) == null) {
			return 0.0;
		}
		long previousBound = prefix.boundVarMask() & variableUniverseMask;
		if (previousBound == 0L) {
			return 0.0;
		}
		long subjectVars = statementSubjectVarMask(factorIndex) & variableUniverseMask;
		long objectVars = statementObjectVarMask(factorIndex) & variableUniverseMask;
		if (subjectVars == 0L || objectVars == 0L || (subjectVars & objectVars) != 0L) {
			return 0.0;
		}
		long boundEndpointVars;
		long introducedEndpointVars;
		if ((subjectVars & previousBound) != 0L && (objectVars & previousBound) == 0L) {
			boundEndpointVars = subjectVars & previousBound;
			introducedEndpointVars = objectVars & ~previousBound;
		} else if ((objectVars & previousBound) != 0L && (subjectVars & previousBound) == 0L) {
			boundEndpointVars = objectVars & previousBound;
			introducedEndpointVars = subjectVars & ~previousBound;
		} else {
			return 0.0;
		}
		if (introducedEndpointVars == 0L) {
			return 0.0;
		}
		double bridgeRows = rowsEnteringEstimate.outputRows();
		double prefixRows = effectiveInvocationRows(prefix.mask(), prefix.estimate());
		if (!isFiniteNonNegative(bridgeRows) || bridgeRows <= 1.0 || !isFiniteNonNegative(prefixRows) || prefixRows <= 0.0) {
			return 0.0;
		}
		long mask = prefix.mask();
		long candidates = factorUniverseMask
				& ~mask
				& ~bit(factorIndex)
				& ~bindingSetAssignmentFactorMask
				& ~subjectTypeGuardFactorMask;
		double workRows = 0.0;
		while (candidates != 0L) {
			int i = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			if (statementPatternBase(factors.get(i).tupleExpr()) == null) {
				continue;
			}
			long preparationSubjectVars = statementSubjectVarMask(i) & variableUniverseMask;
			if ((preparationSubjectVars & boundEndpointVars) == 0L) {
				continue;
			}
			long preparationVars = bindingVarMasks[i] & variableUniverseMask;
			long preparationIntroducedVars = preparationVars & ~previousBound;
			// A preparation pattern must add new variables and must not touch the endpoint this
			// pattern introduces.
			if (preparationIntroducedVars == 0L || (preparationVars & introducedEndpointVars) != 0L) {
				continue;
			}
			double preparationRows = factorOutputRows[i];
			// Broadness here compares the bridge against the prefix rows and the preparation rows.
			if (!isBroadEndpointBridge(bridgeRows, prefixRows, preparationRows)) {
				continue;
			}
			// Bridge 300, prefix 50, preparation 80: 300 ≥ 3 × 80, so 300 × 80 = 24000 is added.
			double delayedWorkRows = bridgeRows * Math.max(1.0, preparationRows);
			if (isFiniteNonNegative(delayedWorkRows)) {
				workRows += delayedWorkRows;
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	private double delayedNestedEndpointBridgeWorkRows(int factorIndex, long seedMask, SketchBasedJoinEstimator.TuplePlanEstimate seedEstimate) {
		if (!isSubjectTypeGuard(factorIndex) || deferredFilters.isEmpty()) {
			return 0.0;
		}
		long subjectVars = subjectVarMask(factorIndex) & variableUniverseMask;
		if (subjectVars == 0L) {
			return 0.0;
		}
		double workRows = 0.0;
		long bridges = remainingNestedEndpointBridgeMask(seedMask, subjectVars);
		while (bridges != 0L) {
			int bridge = Long.numberOfTrailingZeros(bridges);
			bridges &= bridges - 1L;
			double bridgeWorkRows = delayedStepWorkRows(bridge, seedMask, seedEstimate);
			if (isFiniteNonNegative(bridgeWorkRows)) {
				workRows += Math.max(1.0, bridgeWorkRows);
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * Applies only when nothing is bound at the start. Bridge 1000 with endpoint domains 100 and
	 * 200 gives 800, plus each domain's delayed work (at least 1 each).
	 */
	private double delayedBroadBridgeEndpointPrepWorkRows(int factorIndex, long seedMask, SketchBasedJoinEstimator.TuplePlanEstimate seedEstimate) {
		if (initiallyBoundVarMask != 0L || isBindingSetAssignment(factorIndex)) {
			return 0.0;
		}
		long subjectVars = statementSubjectVarMask(factorIndex) & variableUniverseMask;
		long objectVars = statementObjectVarMask(factorIndex) & variableUniverseMask;
		if (subjectVars == 0L || objectVars == 0L || (subjectVars & objectVars) != 0L) {
			return 0.0;
		}
		EndpointDomain subjectDomain = cheapestEndpointDomain(subjectVars, objectVars, factorIndex, seedMask);
		EndpointDomain objectDomain = cheapestEndpointDomain(objectVars, subjectVars, factorIndex, seedMask);
		if (subjectDomain == null || objectDomain == null) {
			return 0.0;
		}
		double bridgeRows = bridgeRows(factorIndex, seedEstimate);
		if (!isBroadEndpointBridge(bridgeRows, subjectDomain.rows(), objectDomain.rows())) {
			return 0.0;
		}
		double workRows = bridgeRows - Math.max(subjectDomain.rows(), objectDomain.rows());
		double subjectWorkRows = delayedStepWorkRows(subjectDomain.factorIndex(), seedMask, seedEstimate);
		if (isFiniteNonNegative(subjectWorkRows)) {
			workRows += Math.max(1.0, subjectWorkRows);
		}
		double objectWorkRows = delayedStepWorkRows(objectDomain.factorIndex(), seedMask, seedEstimate);
		if (isFiniteNonNegative(objectWorkRows)) {
			workRows += Math.max(1.0, objectWorkRows);
		}
		return isFiniteNonNegative(workRows) ? Math.max(0.0, workRows) : 0.0;
	}

	/**
	 * Picks the pending statement pattern that binds one endpoint without the other and has the
	 * fewest rows. Strict < keeps the lowest index on ties. Rows are clamped to at least 1.
	 * Returns null when no pattern qualifies.
	 */
	private EndpointDomain cheapestEndpointDomain(long endpointVars, long otherEndpointVars, int bridgeIndex, long mask) {
		double cheapestRows = Double.POSITIVE_INFINITY;
		int cheapestFactor = -1;
		long candidates = factorUniverseMask & ~mask & ~bit(bridgeIndex) & ~bindingSetAssignmentFactorMask;
		while (candidates != 0L) {
			int i = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			if (statementPatternBase(factors.get(i).tupleExpr()) == null) {
				continue;
			}
			long vars = bindingVarMasks[i] & variableUniverseMask;
			if ((vars & endpointVars) == 0L || (vars & otherEndpointVars) != 0L) {
				continue;
			}
			double rows = factorOutputRows[i];
			if (isFiniteNonNegative(rows) && rows < cheapestRows) {
				cheapestRows = rows;
				cheapestFactor = i;
			}
		}
		return cheapestFactor < 0 ? null : new EndpointDomain(cheapestFactor, Math.max(1.0, cheapestRows));
	}

	private double bridgeRows(int factorIndex, SketchBasedJoinEstimator.TuplePlanEstimate estimate) {
		double rows = factorOutputRows[factorIndex];
		if (estimate != null && isFiniteNonNegative(estimate.outputRows())) {
			// Math.max with a NaN operand yields NaN, so a NaN static row count ends as 0 even
			// when the estimate is valid.
			rows = Math.max(rows, estimate.outputRows());
		}
		return isFiniteNonNegative(rows) ? rows : 0.0;
	}

	/** A bridge is broad when it yields at least three times the rows of its larger endpoint. */
	private boolean isBroadEndpointBridge(double bridgeRows, double leftEndpointRows, double rightEndpointRows) {
		// Non-finite or non-positive inputs are never broad.
		if (!isFiniteNonNegative(bridgeRows)
				|| bridgeRows <= 0.0
				|| !isFiniteNonNegative(leftEndpointRows)
				|| leftEndpointRows <= 0.0
				|| !isFiniteNonNegative(rightEndpointRows)
				|| rightEndpointRows <= 0.0) {
			return false;
		}
		double endpointRows = Math.max(leftEndpointRows, rightEndpointRows);
		return bridgeRows >= endpointRows * 3.0;
	}

	/**
	 * A small binding-set seed with more than one row and no shared variable with remaining
	 * patterns or non-nested filters multiplies all remaining pattern work. Four rows over step
	 * works 10, 0.2 and 5 give 4 × (10 + 1 + 5) = 64.
	 */
	private double delayedDisconnectedFiniteSeedWorkRows(int factorIndex, long seedMask, SketchBasedJoinEstimator.TuplePlanEstimate seedEstimate) {
		if (!isSmallBindingSetAssignment(factorIndex)) {
			return 0.0;
		}
		double domainRows = factorOutputRows[factorIndex];
		if (!isFiniteNonNegative(domainRows) || domainRows <= 1.0) {
			return 0.0;
		}
		long seedVars = bindingVarMasks[factorIndex] & variableUniverseMask;
		if (seedVars == 0L || hasRemainingStatementInteraction(seedVars, seedMask) || hasNonNestedFilterInteraction(seedVars, seedMask)) {
			return 0.0;
		}
		double disconnectedWorkRows = 0.0;
		long candidates = factorUniverseMask & ~seedMask & ~bindingSetAssignmentFactorMask;
		while (candidates != 0L) {
			int i = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			if (statementPatternBase(factors.get(i).tupleExpr()) == null) {
				continue;
			}
			double stepWorkRows = delayedStepWorkRows(i, seedMask, seedEstimate);
			if (isFiniteNonNegative(stepWorkRows)) {
				disconnectedWorkRows += Math.max(1.0, stepWorkRows);
			}
		}
		double workRows = domainRows * disconnectedWorkRows;
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	private boolean hasRemainingStatementInteraction(long seedVars, long seedMask) {
		long candidates = factorUniverseMask & ~seedMask & ~bindingSetAssignmentFactorMask;
		while (candidates != 0L) {
			int i = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			if (statementPatternBase(factors.get(i).tupleExpr()) != null && (seedVars & bindingVarMasks[i] & variableUniverseMask) != 0L) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when a non-nested filter needs both a seed variable and a variable of some remaining
	 * statement pattern.
	 */
	private boolean hasNonNestedFilterInteraction(long seedVars, long seedMask) {
		if (deferredFilters.isEmpty()) {
			return false;
		}
		long remainingVars = 0L;
		long candidates = factorUniverseMask & ~seedMask & ~bindingSetAssignmentFactorMask;
		while (candidates != 0L) {
			int i = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			if (statementPatternBase(factors.get(i).tupleExpr()) != null) {
				remainingVars |= bindingVarMasks[i] & variableUniverseMask;
			}
		}
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(i);
			long requiredVars = deferredFilterRequiredVarMasks[i];
			if (!filter.hasNestedTupleExpression()
					&& (requiredVars & seedVars) != 0L
					&& (requiredVars & remainingVars) != 0L) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pending non-guard patterns whose subject shares the guard's subject variables and whose
	 * other variables unlock a positive nested filter.
	 */
	private long remainingNestedEndpointBridgeMask(long seedMask, long subjectVars) {
		long bridges = 0L;
		long candidates = factorUniverseMask
				& ~seedMask
				& ~bindingSetAssignmentFactorMask
				& ~subjectTypeGuardFactorMask;
		while (candidates != 0L) {
			int i = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			if (statementPatternBase(factors.get(i).tupleExpr()) == null) {
				continue;
			}
			long bridgeSubjectVars = statementSubjectVarMask(i) & variableUniverseMask;
			if ((bridgeSubjectVars & subjectVars) == 0L) {
				continue;
			}
			long bridgeVars = bindingVarMasks[i] & variableUniverseMask;
			long introducedEndpointVars = bridgeVars & ~subjectVars;
			if (introducedEndpointVars != 0L
					&& unlocksPositiveNestedFilter(seedMask | bit(i), introducedEndpointVars)) {
				bridges |= bit(i);
			}
		}
		return bridges;
	}

}
