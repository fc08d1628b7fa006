package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;

@Experimental
final class SketchJoinOrderPlanner {

	private final List<PlanFactor> factors;
	private final long[] joinVarMasks;
	private final long[] bindingVarMasks;
	private final double[] factorOutputRows;
	private final long factorUniverseMask;
	private final long variableUniverseMask;
	private final long bindingSetAssignmentFactorMask;
	private final long smallBindingSetAssignmentFactorMask;
	private final long subjectTypeGuardFactorMask;

	private enum JoinStepRole {
		ANCHOR_BRIDGE,
		ANCHOR_LEAF,
		CONTINUE_LATEST_BRIDGE,
		OLDER_BOUND_JOIN,
		OTHER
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

	/**
	 * Rows of remaining small binding-set assignments that a bridge could bind. A bridge shares
	 * variables with this factor, and each counted assignment shares none with the factor.
	 */
	private double delayedFiniteDomainBridgeRows(int factorIndex, long mask, long currentlyBoundVarMask) {
		long factorVars = bindingVarMasks[factorIndex];
		if (factorVars == 0L) {
			return 0.0;
		}
		long chargedAssignments = 0L;
		double rows = 0.0;
		long bridgeCandidates = factorUniverseMask & ~mask & ~bit(factorIndex)
				& ~bindingSetAssignmentFactorMask;
		// Each pass of x &= x - 1 clears the lowest set bit, so every factor index is visited once
		// in ascending order.
		while (bridgeCandidates != 0L) {
			int bridge = Long.numberOfTrailingZeros(bridgeCandidates);
			bridgeCandidates &= bridgeCandidates - 1L;
			if ((bindingVarMasks[bridge] & factorVars) == 0L) {
				continue;
			}
			long bridgeVars = bindingVarMasks[bridge] & ~currentlyBoundVarMask;
			if (bridgeVars == 0L) {
				continue;
			}
			// An assignment reachable through several bridges is charged only once. For example,
			// assignments of 3 and 5 rows reached by two bridges add 8, not 16.
			long assignments = smallBindingSetAssignmentFactorMask & ~mask & ~chargedAssignments & ~bit(factorIndex)
					& ~bit(bridge);
			while (assignments != 0L) {
				int assignment = Long.numberOfTrailingZeros(assignments);
				assignments &= assignments - 1L;
				long assignmentVars = bindingVarMasks[assignment] & ~currentlyBoundVarMask;
				if (assignmentVars != 0L
						&& (assignmentVars & factorVars) == 0L
						&& (assignmentVars & bridgeVars) != 0L) {
					double assignmentRows = factorOutputRows[assignment];
					if (isFiniteNonNegative(assignmentRows)) {
						rows += assignmentRows;
						chargedAssignments |= bit(assignment);
					}
				}
			}
		}
		// Overflow to infinity or NaN yields 0 instead of poisoning the cost.
		return isFiniteNonNegative(rows) ? rows : 0.0;
	}

	/**
	 * For each remaining small assignment disjoint from this factor's variables, adds the cheapest
	 * legal bridge access, assuming the factor and the assignment are already placed. An
	 * assignment with no legal bridge adds nothing.
	 */
	private double delayedFiniteDomainBridgeWorkRows(int factorIndex, long mask, long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		long factorVars = bindingVarMasks[factorIndex];
		if (factorVars == 0L) {
			return 0.0;
		}
		long nextMask = mask | bit(factorIndex);
		long nextBoundVarMask = currentlyBoundVarMask | bindingVarMasks[factorIndex];
		double workRows = 0.0;
		long assignments = smallBindingSetAssignmentFactorMask & ~mask & ~bit(factorIndex);
		while (assignments != 0L) {
			int assignment = Long.numberOfTrailingZeros(assignments);
			assignments &= assignments - 1L;
			long assignmentVars = bindingVarMasks[assignment] & ~currentlyBoundVarMask;
			if (assignmentVars == 0L || (assignmentVars & factorVars) != 0L) {
				continue;
			}
			long bridgeMask = nextMask | bit(assignment);
			long bridgeBoundVarMask = nextBoundVarMask | assignmentVars;
			double cheapestBridgeWorkRows = Double.POSITIVE_INFINITY;
			long bridgeCandidates = factorUniverseMask & ~bridgeMask & ~bindingSetAssignmentFactorMask;
			while (bridgeCandidates != 0L) {
				int bridge = Long.numberOfTrailingZeros(bridgeCandidates);
				bridgeCandidates &= bridgeCandidates - 1L;
				long bridgeVars = bindingVarMasks[bridge] & ~currentlyBoundVarMask;
				if ((bridgeVars & factorVars) == 0L
						|| (bridgeVars & assignmentVars) == 0L
						|| !isFactorActionLegal(bridge, bridgeBoundVarMask)) {
					continue;
				}
				double bridgeWorkRows = rawFactorAccessWorkRows(
						bridge,
						bridgeMask,
						bridgeBoundVarMask,
						rowsEnteringEstimate);
				if (isFiniteNonNegative(bridgeWorkRows) && bridgeWorkRows < cheapestBridgeWorkRows) {
					cheapestBridgeWorkRows = bridgeWorkRows;
				}
			}
			if (Double.isFinite(cheapestBridgeWorkRows)) {
				workRows += cheapestBridgeWorkRows;
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * Multiplies max(1, rows) over the remaining small assignments that cover the missing
	 * variables, taking them in index order. It returns 0, not an empty product, when a covering
	 * assignment has non-finite or negative rows, or when some missing variable stays uncovered.
	 * With no missing variables it returns 1. For example, x covered by 3 rows and y by 0.5 rows
	 * gives 3.
	 */
	private double remainingSmallBindingAssignmentDomainRows(long missingVars, int factorIndex, long mask) {
		if (missingVars == 0L) {
			return 1.0;
		}
		long remainingMissingVars = missingVars;
		double rows = 1.0;
		long assignments = remainingSmallBindingSetAssignmentMask(mask, factorIndex);
		while (assignments != 0L) {
			int i = Long.numberOfTrailingZeros(assignments);
			assignments &= assignments - 1L;
			long coveredVars = bindingVarMasks[i] & remainingMissingVars;
			if (coveredVars == 0L) {
				continue;
			}
			double assignmentRows = factorOutputRows[i];
			if (!isFiniteNonNegative(assignmentRows)) {
				return 0.0;
			}
			// The floor of 1 keeps an empty or fractional assignment from shrinking the domain
			// product.
			rows *= Math.max(1.0, assignmentRows);
			remainingMissingVars &= ~coveredVars;
			if (remainingMissingVars == 0L) {
				return isFiniteNonNegative(rows) ? rows : 0.0;
			}
		}
		return 0.0;
	}

	/**
	 * Applies only to a reverse expansion after a prefix holding a statement pattern. It returns
	 * the cheapest anchored forward continuation on the same constant predicate plus the
	 * candidate's own work, or 0 when none exists.
	 */
	private double delayedForwardContinuationWorkRows(StatePlan prefix, int candidate, double candidateWorkRows) {
		if (prefix == null || prefix.orderSize() == 0 || !isFiniteNonNegative(candidateWorkRows)
				|| !isReverseExpansion(candidate, prefix.mask())) {
			return 0.0;
		}
		if (!hasStatementFactor(prefix.mask())) {
			return 0.0;
		}
		ForwardChainState chain = forwardChainState(prefix);
		double cheapestContinuationWorkRows = Double.POSITIVE_INFINITY;
		long mask = prefix.mask();
		boundVariableMask(mask);
		long remaining = factorUniverseMask & ~mask & ~bit(candidate);
		while (remaining != 0L) {
			int i = Long.numberOfTrailingZeros(remaining);
			remaining &= remaining - 1L;
			if (!sameConstantPredicate(candidate, i)
					|| !anchoredForwardExpansion(i, mask, chain.lastIntroducedVars(),
							chain.previousStepForwardExpansion())) {
				continue;
			}
			double workRows = delayedStepWorkRows(i, mask, prefix.estimate());
			if (isFiniteNonNegative(workRows) && workRows < cheapestContinuationWorkRows) {
				cheapestContinuationWorkRows = workRows;
			}
		}
		return Double.isFinite(cheapestContinuationWorkRows) ? cheapestContinuationWorkRows + candidateWorkRows : 0.0;
	}

	private boolean hasStatementFactor(long mask) {
		long remaining = mask;
		while (remaining != 0L) {
			int i = Long.numberOfTrailingZeros(remaining);
			remaining &= remaining - 1L;
			if (statementPatternBase(factors.get(i).tupleExpr()) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only anchor leaves and weak filtered leaves are delayed. A weak leaf also pays its own work,
	 * while an anchor leaf pays just the bridge it postpones.
	 */
	private double delayedLatestBridgeUnlockWorkRows(StatePlan prefix, int candidate, double candidateWorkRows) {
		if (prefix == null || prefix.orderSize() == 0 || !isFiniteNonNegative(candidateWorkRows)) {
			return 0.0;
		}
		ForwardChainState chain = forwardChainState(prefix);
		long lastIntroducedVars = chain.lastIntroducedVars();
		// When the last step bound nothing new, there is no latest bridge to unlock.
		if (lastIntroducedVars == 0L) {
			return 0.0;
		}
		long mask = prefix.mask();
		JoinStepRole candidateRole = joinStepRole(candidate, mask, lastIntroducedVars);
		boolean weakFilteredLeaf = isWeakFilteredLatestLeaf(candidate, mask, prefix.boundVarMask(), lastIntroducedVars,
				candidateRole);
		if (candidateRole != JoinStepRole.ANCHOR_LEAF && !weakFilteredLeaf) {
			return 0.0;
		}
		long boundBefore = prefix.boundVarMask();
		double cheapestBridgeWorkRows = Double.POSITIVE_INFINITY;
		long remaining = factorUniverseMask & ~mask & ~bit(candidate);
		while (remaining != 0L) {
			int i = Long.numberOfTrailingZeros(remaining);
			remaining &= remaining - 1L;
			if (!isFactorActionLegal(i, boundBefore)) {
				continue;
			}
			JoinStepRole role = joinStepRole(i, mask, lastIntroducedVars);
			if (role != JoinStepRole.ANCHOR_BRIDGE && role != JoinStepRole.CONTINUE_LATEST_BRIDGE) {
				continue;
			}
			double bridgeWorkRows = delayedStepWorkRows(i, mask, prefix.estimate());
			// Only bridges whose work is comparable to the candidate's under ratio 3.0 count.
			if (stepWorkComparable(bridgeWorkRows, candidateWorkRows, 3.0)
					&& bridgeWorkRows < cheapestBridgeWorkRows) {
				cheapestBridgeWorkRows = bridgeWorkRows;
			}
		}
		if (!Double.isFinite(cheapestBridgeWorkRows)) {
			return 0.0;
		}
		if (weakFilteredLeaf) {
			return cheapestBridgeWorkRows + candidateWorkRows;
		}
		return cheapestBridgeWorkRows;
	}

	/**
	 * A filtered factor joining on the latest variables counts here when it is an anchor leaf or
	 * has no future connections, and its filter is not selective.
	 */
	private boolean isWeakFilteredLatestLeaf(
			int factorIndex,
			long previousMask,
			long currentlyBoundVarMask,
			long lastIntroducedVars,
			JoinStepRole role) {
		if (!isFilteredFactor(factorIndex) || lastIntroducedVars == 0L) {
			return false;
		}
		if ((joinVarMasks[factorIndex] & lastIntroducedVars) == 0L) {
			return false;
		}
		if (role != JoinStepRole.ANCHOR_LEAF
				&& futureJoinConnectionCount(factorIndex, previousMask | bit(factorIndex), previousMask) > 0) {
			return false;
		}
		double passRatio = localFilterPassRatio(factorIndex, currentlyBoundVarMask);
		return !hasSelectiveOrderingPassRatio(passRatio);
	}

	/**
	 * Replays the plan order, keeping only the final step's values. Bound variables are taken
	 * before the step is added, so lastIntroducedVars holds exactly what the last factor newly
	 * binds. An empty plan yields (0, false).
	 */
	private ForwardChainState forwardChainState(StatePlan plan) {
		long mask = 0L;
		long lastIntroducedVars = 0L;
		boolean previousStepForwardExpansion = false;
		for (int i = 0; i < plan.orderSize(); i++) {
			int index = plan.orderAt(i);
			long boundBeforeStep = boundVariableMask(mask);
			previousStepForwardExpansion = isForwardExpansion(index, mask);
			mask |= bit(index);
			lastIntroducedVars = bindingVarMasks[index] & ~boundBeforeStep;
		}
		return new ForwardChainState(lastIntroducedVars, previousStepForwardExpansion);
	}

	private JoinCostVector costVector(
			double totalWorkRows,
			double finalRows,
			double maxIntermediateRows,
			double uncertaintyRows,
			double cartesianWorkRows) {
		return JoinCostVector.of(totalWorkRows, finalRows, maxIntermediateRows, uncertaintyRows, cartesianWorkRows);
	}

	/**
	 * Charged only when the candidate connects to nothing already placed. The first step,
	 * singleton assignments and, outside endpoint preparation, possible variable interaction all
	 * cost nothing.
	 */
	private double cartesianWorkRows(
			long mask,
			int candidate,
			double stepWorkRows,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsBeforeUnlockedFilters,
			boolean endpointDomainPreparation) {
		if (mask == 0L || !isFiniteNonNegative(stepWorkRows) || hasConnection(mask, candidate)) {
			return 0.0;
		}
		if (isSingletonBindingSetAssignment(candidate) || containsOnlySingletonBindingSetAssignments(mask)) {
			return 0.0;
		}
		if (endpointDomainPreparation) {
			double rows = rowsBeforeUnlockedFilters == null ? Double.NaN : rowsBeforeUnlockedFilters.outputRows();
			return maxFinite(stepWorkRows, rows);
		}
		if (hasPotentialVariableInteraction(boundVariableMask(mask), bindingVarMasks[candidate])) {
			return 0.0;
		}
		double rows = rowsBeforeUnlockedFilters == null ? Double.NaN : rowsBeforeUnlockedFilters.outputRows();
		return maxFinite(stepWorkRows, rows);
	}

	/**
	 * An empty mask yields false rather than being vacuously all-singleton.
	 */
	private boolean containsOnlySingletonBindingSetAssignments(long mask) {
		if (mask == 0L) {
			return false;
		}
		long remaining = mask;
		while (remaining != 0L) {
			int factorIndex = Long.numberOfTrailingZeros(remaining);
			remaining &= remaining - 1L;
			if (!isSingletonBindingSetAssignment(factorIndex)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A singleton assignment is a small assignment with at most one row.
	 */
	private boolean isSingletonBindingSetAssignment(int factorIndex) {
		return isSmallBindingSetAssignment(factorIndex) && isFiniteNonNegative(factorOutputRows[factorIndex])
				&& factorOutputRows[factorIndex] <= 1.0;
	}

	private double pendingSubjectTypeGuardUncertaintyRows(
			int factorIndex,
			long mask,
			long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		// Guards themselves carry no pending-guard uncertainty. Otherwise the rows entering are
		// used, falling back to the factor's rows and then to 1.
		if (isSubjectTypeGuard(factorIndex)
				|| pendingSubjectTypeGuardRows(factorIndex, mask, currentlyBoundVarMask) <= 0.0) {
			return 0.0;
		}
		if (rowsEnteringEstimate != null && isFiniteNonNegative(rowsEnteringEstimate.outputRows())) {
			return rowsEnteringEstimate.outputRows();
		}
		double factorRows = factorOutputRows[factorIndex];
		return isFiniteNonNegative(factorRows) ? factorRows : 1.0;
	}

	/**
	 * Charges pending guard rows only when the lookup binds the predicate but neither subject nor
	 * object. The !(x > 0.0) test also rejects NaN.
	 */
	private double pendingPredicateOnlySubjectTypeGuardWorkRows(
			FactorPhysicalEstimate physicalEstimate,
			double pendingSubjectTypeGuardRows) {
		if (!(pendingSubjectTypeGuardRows > 0.0) || physicalEstimate == null
				|| !physicalEstimate.physicalComparable()) {
			return 0.0;
		}
		int subjectBit = componentBit(SketchBasedJoinEstimator.Component.S);
		int predicateBit = componentBit(SketchBasedJoinEstimator.Component.P);
		int objectBit = componentBit(SketchBasedJoinEstimator.Component.O);
		int lookupMask = physicalEstimate.lookupComponentMask();
		boolean predicateOnly = (lookupMask & predicateBit) != 0
				&& (lookupMask & (subjectBit | objectBit)) == 0;
		return predicateOnly ? pendingSubjectTypeGuardRows : 0.0;
	}

	/**
	 * Charges seed rows times the larger of the narrower pending guard rows and the continuation
	 * rows. It is zero for guards themselves, for seeds already cut by a filter with pass ratio at
	 * most 0.25, and for seeds of at most one row.
	 */
	private double delayedSubjectTypeGuardSeedWorkRows(
			int factorIndex,
			long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		if (isSubjectTypeGuard(factorIndex)
				|| unlocksNestedFilterOnIntroducedNonSubjectEndpoint(factorIndex, currentlyBoundVarMask)
				|| hasStrongSelectiveLocalFilter(factorIndex, currentlyBoundVarMask)
				|| unlocksStrongSelectiveDeferredFilterOnSeed(factorIndex)) {
			return 0.0;
		}
		double seedRows = rowsEnteringEstimate == null ? Double.NaN : rowsEnteringEstimate.outputRows();
		if (!isFiniteNonNegative(seedRows)) {
			seedRows = factorOutputRows[factorIndex];
		}
		if (!isFiniteNonNegative(seedRows) || seedRows <= 1.0) {
			return 0.0;
		}
		double pendingDomainRows = pendingNarrowerSubjectTypeGuardRows(factorIndex, 0L, currentlyBoundVarMask,
				seedRows);
		if (pendingDomainRows <= 0.0) {
			return 0.0;
		}
		double pendingContinuationRows = pendingSubjectTypeGuardContinuationRows(factorIndex, currentlyBoundVarMask);
		double delayedRows = Math.max(pendingDomainRows, pendingContinuationRows);
		// For example, a 1000-row seed with 20 pending guard rows and 5 continuation rows costs
		// 20000.
		double workRows = seedRows * delayedRows;
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * Sums the rows of remaining type guards on a variable this factor introduces, counting only
	 * guards smaller than the seed. For example, with seed 100 and guards of 30 and 150 rows, the
	 * result is 30.
	 */
	private double pendingNarrowerSubjectTypeGuardRows(
			int factorIndex,
			long mask,
			long currentlyBoundVarMask,
			double seedRows) {
		long introducedVars = bindingVarMasks[factorIndex] & ~currentlyBoundVarMask;
		if (introducedVars == 0L || !isFiniteNonNegative(seedRows)) {
			return 0.0;
		}
		double rows = 0.0;
		long guards = remainingSubjectTypeGuardMask(mask, factorIndex);
		while (guards != 0L) {
			int i = Long.numberOfTrailingZeros(guards);
			guards &= guards - 1L;
			if ((subjectVarMask(i) & introducedVars) == 0L) {
				continue;
			}
			double typeRows = factorOutputRows[i];
			if (isFiniteNonNegative(typeRows) && typeRows < seedRows) {
				rows += typeRows;
			}
		}
		return rows;
	}

	private boolean hasStrongSelectiveLocalFilter(int factorIndex, long currentlyBoundVarMask) {
		double passRatio = localFilterPassRatio(factorIndex, currentlyBoundVarMask);
		// A pass ratio of at most 0.25 counts as strongly selective.
		return isValidPassRatio(passRatio) && passRatio <= 0.25;
	}

	private boolean unlocksStrongSelectiveDeferredFilterOnSeed(int factorIndex) {
		double passRatio = newlyUnlockedFilterPassRatio(0L, bit(factorIndex));
		return isValidPassRatio(passRatio) && passRatio <= 0.25;
	}

	/**
	 * For each statement-pattern bridge with distinct subject and object variables, exactly one of
	 * which the seed binds, this charges max(1, bridge work) plus the cheapest pending guard work
	 * on the other endpoint.
	 */
	private double delayedEndpointSubjectTypeGuardSeedWorkRows(
			int factorIndex,
			long currentlyBoundVarMask,
			long seedMask,
			SketchBasedJoinEstimator.TuplePlanEstimate seedEstimate) {
		if (isSubjectTypeGuard(factorIndex)
				|| !unlocksWeakLocalFilterOnStep(factorIndex, 0L, seedMask, currentlyBoundVarMask)) {
			return 0.0;
		}
		long seedVars = bindingVarMasks[factorIndex] & ~currentlyBoundVarMask & variableUniverseMask;
		if (seedVars == 0L) {
			return 0.0;
		}
		double seedRows = seedEstimate == null ? Double.NaN : seedEstimate.outputRows();
		if (!isFiniteNonNegative(seedRows)) {
			seedRows = factorOutputRows[factorIndex];
		}
		if (!isFiniteNonNegative(seedRows) || seedRows <= 1.0) {
			return 0.0;
		}
		double workRows = 0.0;
		long bridges = factorUniverseMask & ~seedMask & ~bindingSetAssignmentFactorMask & ~subjectTypeGuardFactorMask;
		while (bridges != 0L) {
			int bridge = Long.numberOfTrailingZeros(bridges);
			bridges &= bridges - 1L;
			if (statementPatternBase(factors.get(bridge).tupleExpr()) == null) {
				continue;
			}
			long subjectVars = statementSubjectVarMask(bridge) & variableUniverseMask;
			long objectVars = statementObjectVarMask(bridge) & variableUniverseMask;
			if (subjectVars == 0L || objectVars == 0L
					|| (subjectVars & objectVars) != 0L) {
				continue;
			}
			long guardedEndpointVars = 0L;
			if ((subjectVars & seedVars) != 0L && (objectVars & seedVars) == 0L) {
				guardedEndpointVars = objectVars;
			} else if ((objectVars & seedVars) != 0L && (subjectVars & seedVars) == 0L) {
				guardedEndpointVars = subjectVars;
			}
			double guardWorkRows = cheapestPendingSubjectTypeGuardWorkRows(guardedEndpointVars, seedMask | bit(bridge),
					seedEstimate);
			// This test rejects zero and NaN alike.
			if (!(guardWorkRows > 0.0)) {
				continue;
			}
			double bridgeWorkRows = delayedStepWorkRows(bridge, seedMask, seedEstimate);
			if (isFiniteNonNegative(bridgeWorkRows)) {
				workRows += Math.max(1.0, bridgeWorkRows) + guardWorkRows;
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}
}
