package org.eclipse.rdf4j.query.algebra.evaluation.sketch;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;

@Experimental
final class SketchJoinOrderPlanner {

	private final List<PlanFactor> factors;
	private final double initialPrefixRows;
	private final String[] variableNames;
	private final long[] bindingVarMasks;
	private final long[] runtimeVarMasks;
	private final double[] factorOutputRows;
	private final BindingSetAssignment[] bindingSetAssignments;
	private final long factorUniverseMask;
	private final long variableUniverseMask;
	private final long bindingSetAssignmentFactorMask;
	private final long smallBindingSetAssignmentFactorMask;
	private final long subjectTypeGuardFactorMask;
	private final long[] deferredFilterRequiredVarMasks;
	private final long automaticFilterMask;
	private final double[] finiteBindingAssignmentPrefixRowsByState;
	private final Set<Value>[][] finiteBindingVariableValuesByState;
	/**
	 * Memo used for masks that have no per-state array slot.
	 */
	private final Map<Long, Double> finiteBindingAssignmentPrefixRowsMemo = new HashMap<>();
	private final Map<FiniteBindingVariableValuesKey, Set<Value>> finiteBindingVariableValuesMemo = new HashMap<>();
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

	private double finiteBindingVariableDistinctRows(long mask, int variableId) {
		Set<Value> values = finiteBindingVariableValues(mask, variableId);
		// An empty domain is reported as NaN, not 0, so callers can tell "no finite domain" apart
		// from a count.
		return values.isEmpty() ? Double.NaN : values.size();
	}

	private Set<Value> finiteBindingVariableValues(long mask, int variableId) {
		if (variableId < 0 || variableId >= variableNames.length) {
			return Set.of();
		}

		long variableBit = bit(variableId);
		int stateIndex = stateMemoIndex(mask);
		// A negative index means the mask has no per-state slot, so the (mask, variableId) hash
		// memo is used instead.
		if (stateIndex >= 0) {
			Set<Value>[] valuesByVariable = finiteBindingVariableValuesByState[stateIndex];
			if (valuesByVariable == null) {
				valuesByVariable = newValueSetArray(variableNames.length);
				finiteBindingVariableValuesByState[stateIndex] = valuesByVariable;
			}
			Set<Value> values = valuesByVariable[variableId];
			if (values == null) {
				values = finiteBindingVariableValuesUncached(mask, variableId, variableBit);
				valuesByVariable[variableId] = values;
			}
			return values;
		}

		FiniteBindingVariableValuesKey key = new FiniteBindingVariableValuesKey(mask, variableId);
		Set<Value> values = finiteBindingVariableValuesMemo.get(key);
		if (values == null) {
			values = finiteBindingVariableValuesUncached(mask, variableId, variableBit);
			finiteBindingVariableValuesMemo.put(key, values);
		}
		return values;
	}

	private Set<Value> finiteBindingVariableValuesUncached(long mask, int variableId, long variableBit) {
		String variableName = variableNames[variableId];
		long assignments = smallBindingSetAssignmentFactorMask & mask;
		// Set bits are visited lowest first. Each pass clears the lowest set bit.
		while (assignments != 0L) {
			int i = Long.numberOfTrailingZeros(assignments);
			assignments &= assignments - 1L;
			if ((bindingVarMasks[i] & variableBit) == 0L) {
				continue;
			}

			BindingSetAssignment assignment = bindingSetAssignments[i];
			// Only repeatable binding sets are iterated here. Other assignments are passed over.
			if (assignment == null || !assignment.hasRepeatableBindingSets()) {
				continue;
			}

			Set<Value> values = new HashSet<>();
			for (BindingSet bindingSet : assignment.getBindingSets()) {
				Value value = bindingSet.getValue(variableName);
				if (value != null) {
					values.add(value);
				}
			}
			// The first assignment in bit order that gives the variable a non-null value wins.
			// Values from later assignments are not merged in.
			if (!values.isEmpty()) {
				return Set.copyOf(values);
			}
		}

		return Set.of();
	}

	private double applyPendingSmallBindingAssignmentDomainWork(int factorIndex, long mask,
			long currentlyBoundVarMask, double accessWorkRows,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		// Binding-set assignments are not charged for pending assignment domains.
		if (!isFiniteNonNegative(accessWorkRows) || isBindingSetAssignment(factorIndex)) {
			return accessWorkRows;
		}

		double pendingDomainRows = pendingSmallBindingAssignmentRows(factorIndex, mask, currentlyBoundVarMask);
		// The negated comparison also rejects NaN.
		if (!(pendingDomainRows > 0.0)) {
			return accessWorkRows;
		}

		// For example, 10 access rows plus 3 pending domain rows over 100 invocations gives 10 +
		// 300 = 310.
		double adjustedWorkRows = accessWorkRows
				+ pendingDomainRows * effectiveInvocationRows(mask, prefixEstimate);
		// The result is never below the input. An overflowing or NaN sum leaves the input
		// unchanged.
		return isFiniteNonNegative(adjustedWorkRows) && adjustedWorkRows > accessWorkRows
				? adjustedWorkRows
				: accessWorkRows;
	}

	private double pendingSmallBindingAssignmentRows(int factorIndex, long mask, long currentlyBoundVarMask) {
		// Only variables this factor newly introduces can pull in pending assignments.
		long introducedVars = bindingVarMasks[factorIndex] & ~currentlyBoundVarMask;
		if (introducedVars == 0L) {
			return 0.0;
		}

		double rows = 0.0;
		long assignments = remainingSmallBindingSetAssignmentMask(mask, factorIndex);
		while (assignments != 0L) {
			int i = Long.numberOfTrailingZeros(assignments);
			assignments &= assignments - 1L;
			if ((bindingVarMasks[i] & introducedVars) == 0L) {
				continue;
			}

			double assignmentRows = factorOutputRows[i];
			if (isFiniteNonNegative(assignmentRows)) {
				rows += assignmentRows;
			}
		}
		return rows;
	}

	private double finiteBindingAssignmentPrefixRows(long mask) {
		int stateIndex = stateMemoIndex(mask);
		if (stateIndex >= 0) {
			double rows = finiteBindingAssignmentPrefixRowsByState[stateIndex];
			// Zero marks a slot that has not been computed yet. A computed result starts from 1.0
			// and grows only by factors above 1, so only a filter ratio can bring it below 1.
			if (rows == 0.0) {
				rows = finiteBindingAssignmentPrefixRowsUncached(mask);
				finiteBindingAssignmentPrefixRowsByState[stateIndex] = rows;
			}
			return rows;
		}

		Double rows = finiteBindingAssignmentPrefixRowsMemo.get(mask);
		if (rows == null) {
			rows = finiteBindingAssignmentPrefixRowsUncached(mask);
			finiteBindingAssignmentPrefixRowsMemo.put(mask, rows);
		}
		return rows;
	}

	/**
	 * This is the row multiplier from the small binding-set assignments already in the mask. For
	 * example, assignments of 3 and 4 rows give 12. If the product overflows, it is capped at
	 * Double.MAX_VALUE rather than becoming infinite.
	 */
	private double finiteBindingAssignmentPrefixRowsUncached(long mask) {
		double rows = 1.0;
		long finiteVars = 0L;
		long assignments = smallBindingSetAssignmentFactorMask & mask;
		while (assignments != 0L) {
			int i = Long.numberOfTrailingZeros(assignments);
			assignments &= assignments - 1L;
			finiteVars |= bindingVarMasks[i] & variableUniverseMask;
			double assignmentRows = factorOutputRows[i];
			// Rows of 1 or fewer cannot enlarge the product, so they are skipped. Their variables
			// still count as finite.
			if (!isFiniteNonNegative(assignmentRows) || assignmentRows <= 1.0) {
				continue;
			}
			rows *= assignmentRows;
			if (!Double.isFinite(rows)) {
				return Double.MAX_VALUE;
			}
		}

		return finiteBindingAssignmentFilterRows(mask, finiteVars, rows);
	}

	private double finiteBindingAssignmentFilterRows(long mask, long finiteVars, double rows) {
		if (automaticFilterMask == 0L || finiteVars == 0L || !isFiniteNonNegative(rows) || rows <= 1.0) {
			return rows;
		}

		double filteredRows = rows;
		long filters = automaticFilterMask;
		while (filters != 0L) {
			int filterIndex = Long.numberOfTrailingZeros(filters);
			filters &= filters - 1L;

			long requiredVars = deferredFilterRequiredVarMasks[filterIndex];
			// A filter applies only when every variable it needs is fixed by finite assignments.
			// Filters that need no variables are skipped.
			if (requiredVars == 0L || (requiredVars & ~finiteVars) != 0L) {
				continue;
			}

			// For example, 12 rows with a pass ratio of 0.5 become 6. Ratios of 1 or more never
			// raise the count.
			double passRatio = finiteDomainFilterPassRatio(deferredFilters.get(filterIndex), mask);
			if (isValidPassRatio(passRatio) && passRatio < 1.0) {
				filteredRows *= passRatio;
				if (!Double.isFinite(filteredRows)) {
					return rows;
				}
			}
		}

		return isFiniteNonNegative(filteredRows) ? filteredRows : rows;
	}

	private double effectiveInvocationRows(long mask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		// A missing, non-finite or non-positive estimate counts as one invocation.
		double rows = prefixEstimate == null ? 1.0 : prefixEstimate.outputRows();
		if (!Double.isFinite(rows) || rows <= 0.0) {
			rows = 1.0;
		}

		// The larger of the prefix estimate and initialPrefixRows times the finite assignment
		// product is used. For example, 2 × 12 = 24 beats a prefix estimate of 10.
		double prefixRows = initialPrefixRows * finiteBindingAssignmentPrefixRows(mask);
		if (Double.isFinite(prefixRows) && prefixRows > rows) {
			rows = prefixRows;
		}

		return rows;
	}

	private double filteredFiniteBindingInvocationRows(SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		double rows = prefixEstimate == null ? 1.0 : prefixEstimate.outputRows();
		if (!Double.isFinite(rows) || rows <= 0.0) {
			rows = 1.0;
		}

		// Unlike effectiveInvocationRows, this multiplies initialPrefixRows into the prefix
		// estimate instead of taking a maximum.
		double prefixedRows = initialPrefixRows * rows;
		if (Double.isFinite(prefixedRows) && prefixedRows > 0.0) {
			rows = prefixedRows;
		}

		return rows;
	}

	private double rawFactorAccessWorkRows(int factorIndex, long mask, long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		JoinFactorCostModel.FactorCostEstimate factorCostEstimate =
				factorCostEstimate(factorIndex, mask, currentlyBoundVarMask, prefixEstimate);
		// The cost model's estimate is preferred. Its absence or an invalid value falls back to
		// the generic access estimate.
		if (factorCostEstimate != null && isFiniteNonNegative(factorCostEstimate.getWorkRows())) {
			return factorCostEstimate.getWorkRows();
		}

		return factorAccessWorkRows(
				factorIndex,
				mask,
				currentlyBoundVarMask,
				factorOutputRows[factorIndex],
				prefixEstimate);
	}

	private double applyPendingBoundSubjectTypeGuardWork(int factorIndex, long mask, long currentlyBoundVarMask,
			double accessWorkRows, SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		// Guards are not charged for other pending guards.
		if (!isFiniteNonNegative(accessWorkRows) || isSubjectTypeGuard(factorIndex)) {
			return accessWorkRows;
		}

		double pendingGuardWorkRows = pendingBoundSubjectTypeGuardWorkRows(factorIndex, mask, currentlyBoundVarMask,
				prefixEstimate);
		if (!(pendingGuardWorkRows > 0.0)) {
			return accessWorkRows;
		}

		double adjustedWorkRows = accessWorkRows + pendingGuardWorkRows;
		return isFiniteNonNegative(adjustedWorkRows) && adjustedWorkRows > accessWorkRows
				? adjustedWorkRows
				: accessWorkRows;
	}

	private double pendingBoundSubjectTypeGuardWorkRows(int factorIndex, long mask, long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		// Guards are charged only for subject variables that are already bound.
		long boundSubjectVars = subjectVarMask(factorIndex) & currentlyBoundVarMask;
		if (boundSubjectVars == 0L) {
			return 0.0;
		}

		double rows = 0.0;
		long guards = remainingSubjectTypeGuardMask(mask, factorIndex);
		while (guards != 0L) {
			int i = Long.numberOfTrailingZeros(guards);
			guards &= guards - 1L;
			if ((subjectVarMask(i) & boundSubjectVars) == 0L) {
				continue;
			}

			// Each guard's work is costed against the same mask and bound variables as this
			// factor.
			double guardWorkRows = rawFactorAccessWorkRows(i, mask, currentlyBoundVarMask, prefixEstimate);
			if (isFiniteNonNegative(guardWorkRows)) {
				rows += guardWorkRows;
			}
		}
		return rows;
	}

	private double applyDisconnectedCartesianExpansionWork(int factorIndex, long mask,
			double accessWorkRows, SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		// Factors that are connected to the prefix, are small assignments, or have no runtime
		// variables get no Cartesian penalty.
		if (mask == 0L
				|| prefixEstimate == null
				|| !isFiniteNonNegative(accessWorkRows)
				|| isSmallBindingSetAssignment(factorIndex)
				|| runtimeVarMasks[factorIndex] == 0L
				|| hasConnection(mask, factorIndex)) {
			return accessWorkRows;
		}

		// When a broad bridge is still pending, the Cartesian penalty is not charged, unless a
		// smaller endpoint guard is already prepared.
		if (hasBroadPendingEndpointBridge(mask, factorIndex, prefixEstimate)
				&& !hasPreparedSmallerEndpointGuard(mask, factorIndex)) {
			return accessWorkRows;
		}

		double prefixRows = effectiveInvocationRows(mask, prefixEstimate);
		// A prefix of at most one row repeats nothing.
		if (!Double.isFinite(prefixRows) || prefixRows <= 1.0) {
			return accessWorkRows;
		}

		// For example, 50 prefix rows × 4 access rows gives 200.
		double repeatedWorkRows = prefixRows * accessWorkRows;
		return isFiniteNonNegative(repeatedWorkRows) && repeatedWorkRows > accessWorkRows
				? repeatedWorkRows
				: accessWorkRows;
	}

	private boolean hasBroadPendingEndpointBridge(long mask, int factorIndex,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		long prefixVars = boundVariableMask(mask) & variableUniverseMask;
		long factorVars = bindingVarMasks[factorIndex] & variableUniverseMask;
		if (prefixVars == 0L || factorVars == 0L) {
			return false;
		}

		double prefixRows = effectiveInvocationRows(mask, prefixEstimate);
		double factorRows = factorOutputRows[factorIndex];
		if (!isFiniteNonNegative(prefixRows)
				|| prefixRows <= 0.0
				|| !isFiniteNonNegative(factorRows)
				|| factorRows <= 0.0) {
			return false;
		}

		// Candidate bridges are factors not yet placed, other than this one, and not binding-set
		// assignments. Only statement patterns are considered.
		long candidates = factorUniverseMask & ~mask & ~bit(factorIndex) & ~bindingSetAssignmentFactorMask;
		while (candidates != 0L) {
			int bridge = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			if (statementPatternBase(factors.get(bridge).tupleExpr()) == null) {
				continue;
			}

			long subjectVars = statementSubjectVarMask(bridge) & variableUniverseMask;
			long objectVars = statementObjectVarMask(bridge) & variableUniverseMask;
			// The subject and object variable sets must both be non-empty and must not overlap.
			if (subjectVars == 0L || objectVars == 0L || (subjectVars & objectVars) != 0L) {
				continue;
			}

			// The bridge may join the two endpoints in either orientation.
			boolean connectsEndpoints = ((subjectVars & prefixVars) != 0L && (objectVars & factorVars) != 0L)
					|| ((objectVars & prefixVars) != 0L && (subjectVars & factorVars) != 0L);
			// Bridge rows are estimated without a prefix.
			if (connectsEndpoints && isBroadEndpointBridge(bridgeRows(bridge, null), prefixRows, factorRows)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts the rows of remaining subject type guards whose subject is introduced by this factor.
	 */
	private double pendingSubjectTypeGuardRows(int factorIndex, long mask, long currentlyBoundVarMask) {
		long introducedVars = bindingVarMasks[factorIndex] & ~currentlyBoundVarMask;
		if (introducedVars == 0L) {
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
			if (isFiniteNonNegative(typeRows)) {
				rows += typeRows;
			}
		}
		return rows;
	}

	private double factorStepWorkRows(FactorPhysicalEstimate physicalEstimate, double rowsProcessed) {
		// When subject, predicate and object are all part of the lookup, the output rows are not
		// added to the work.
		if (isExactDirectLookup(physicalEstimate)) {
			return physicalEstimate.workRows();
		}
		return factorStepWorkRows(physicalEstimate.workRows(), rowsProcessed);
	}

	private boolean isExactDirectLookup(FactorPhysicalEstimate physicalEstimate) {
		if (physicalEstimate == null || !physicalEstimate.directLookup()) {
			return false;
		}

		// Subject, predicate and object must all be part of the lookup.
		int exactStatementMask =
				componentBit(SketchBasedJoinEstimator.Component.S)
						| componentBit(SketchBasedJoinEstimator.Component.P)
						| componentBit(SketchBasedJoinEstimator.Component.O);
		return (physicalEstimate.lookupComponentMask() & exactStatementMask) == exactStatementMask;
	}

	private double factorStepWorkRows(double accessWorkRows, double rowsProcessed) {
		double outputWorkRows = outputWorkRows(rowsProcessed);
		// If the sum is non-finite or negative, only the access work is kept.
		double totalWorkRows = accessWorkRows + outputWorkRows;
		if (Double.isFinite(totalWorkRows) && totalWorkRows >= 0.0) {
			return totalWorkRows;
		}
		return accessWorkRows;
	}

	private double rowsProcessedByStep(int factorIndex, long previousMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate, double estimatedRows) {
		// A preparation step is charged the factor's own domain rows instead of the joined
		// estimate.
		if (isEndpointDomainPreparationStep(factorIndex, previousMask, prefixEstimate)) {
			double domainRows = factorOutputRows[factorIndex];
			if (isFiniteNonNegative(domainRows) && domainRows > 0.0) {
				return domainRows;
			}
		}

		if (!isSmallBindingSetAssignment(factorIndex)) {
			return estimatedRows;
		}

		double domainRows = factorOutputRows[factorIndex];
		if (!isFiniteNonNegative(domainRows)) {
			return estimatedRows;
		}

		double prefixRows = filteredFiniteBindingInvocationRows(prefixEstimate);
		// For example, 20 prefix rows × 3 domain rows gives 60. The max with 1 keeps a domain of 0
		// rows from zeroing the expansion.
		double expandedRows = prefixRows * Math.max(1.0, domainRows);
		if (!isFiniteNonNegative(expandedRows)) {
			return estimatedRows;
		}
		if (!isFiniteNonNegative(estimatedRows)) {
			return expandedRows;
		}
		// The result is never below the estimate.
		return Math.max(estimatedRows, expandedRows);
	}

	private boolean isEndpointDomainPreparationStep(int factorIndex, long previousMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		// A preparation step needs a non-empty prefix and an estimate, and the factor must have
		// variables and not be a small assignment.
		if (prefixEstimate == null
				|| previousMask == 0L
				|| isSmallBindingSetAssignment(factorIndex)
				|| (bindingVarMasks[factorIndex] & variableUniverseMask) == 0L) {
			return false;
		}

		if (hasPendingBoundSubjectTypeGuard(previousMask, factorIndex)) {
			return false;
		}

		if (hasPreparedSmallerEndpointGuard(previousMask, factorIndex)) {
			return false;
		}

		long directlySharedVars = boundVariableMask(previousMask)
				& bindingVarMasks[factorIndex]
				& variableUniverseMask;
		// The factor shares no bound variable with the prefix and reaches it only through a broad
		// pending bridge.
		return directlySharedVars == 0L
				&& hasBroadPendingEndpointBridge(previousMask, factorIndex, prefixEstimate);
	}

	/**
	 * A subject type guard counts as prepared when a smaller guard on different subject variables
	 * is already placed and a broad bridge links the two.
	 */
	private boolean hasPreparedSmallerEndpointGuard(long mask, int factorIndex) {
		if (mask == 0L || !isSubjectTypeGuard(factorIndex)) {
			return false;
		}

		long factorSubjectVars = subjectVarMask(factorIndex) & variableUniverseMask;
		double factorRows = factorOutputRows[factorIndex];
		if (factorSubjectVars == 0L || !isFiniteNonNegative(factorRows) || factorRows <= 0.0) {
			return false;
		}

		long guards = subjectTypeGuardFactorMask & mask;
		while (guards != 0L) {
			int guardIndex = Long.numberOfTrailingZeros(guards);
			guards &= guards - 1L;
			long guardSubjectVars = subjectVarMask(guardIndex) & variableUniverseMask;
			double guardRows = factorOutputRows[guardIndex];
			if (guardSubjectVars == 0L
					|| (guardSubjectVars & factorSubjectVars) != 0L
					|| !isFiniteNonNegative(guardRows)
					|| guardRows <= 0.0
					|| guardRows >= factorRows) {
				continue;
			}

			if (hasBroadBridgeBetweenEndpointGuards(factorSubjectVars, guardSubjectVars, factorRows, guardRows,
					factorIndex, guardIndex)) {
				return true;
			}
		}

		return false;
	}

	private boolean hasPendingBoundSubjectTypeGuard(long mask, int excludedFactorIndex) {
		long boundVars = boundVariableMask(mask) & variableUniverseMask;
		if (boundVars == 0L) {
			return false;
		}

		long guards = remainingSubjectTypeGuardMask(mask, excludedFactorIndex);
		while (guards != 0L) {
			int guardIndex = Long.numberOfTrailingZeros(guards);
			guards &= guards - 1L;
			if ((subjectVarMask(guardIndex) & boundVars) != 0L) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Keys compare by value, so equal (mask, variableId) pairs share one memo entry.
	 */
	private record FiniteBindingVariableValuesKey(long mask, int variableId) {
	}
}
