package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;

/**
 * Join prefixes are identified by long factor masks in which bit i stands for factor i. Per-prefix
 * and per-binding estimates are memoized in arrays for small masks and in hash maps otherwise.
 */
@Experimental
final class SketchJoinOrderPlanner {
	private final SketchBasedJoinEstimator estimator;
	private final SketchBasedJoinEstimator.JoinOrderWorkAdjuster workAdjuster;
	private final SketchBasedJoinEstimator.JoinOrderingSketchIntersectionCache sketchIntersectionCache;
	private final List<PlanFactor> factors;
	private final List<JoinOrderPlanner.FilterConstraint> deferredFilters;
	/**
	 * A variable's id is both its bit in every variable mask and its index into variableNames.
	 */
	private final Map<String, Integer> variableIds;
	private final String[] variableNames;
	private final long initiallyBoundVarMask;
	private final long[] connectivityVarMasks;
	private final long[] bindingVarMasks;
	private final long[] runtimeVarMasks;
	private final double[] factorOutputRows;
	private final long[] deferredFilterRequiredVarMasks;
	private final int stateMemoSize;
	/**
	 * Entries equal to Long.MIN_VALUE count as not yet computed.
	 */
	private final long[] boundVariableMaskByState;
	private final Set<String>[] variableSetsByMask;
	private final SketchBasedJoinEstimator.AccessShape[][] accessShapeByState;
	private final boolean[][] accessShapeLoadedByState;
	private final SketchBasedJoinEstimator.TuplePlanEstimate[][] conditionedFactorEstimateByVarMask;
	private final boolean[][] conditionedFactorEstimateLoadedByVarMask;
	private final double[][] localFilterPassRatioByVarMask;
	private final boolean[][] localFilterPassRatioLoadedByVarMask;
	/**
	 * These maps hold entries whose masks fall outside the array caches.
	 */
	private final Map<Long, Long> boundVariableMaskMemo = new HashMap<>();
	private final Map<Long, Set<String>> variableMaskSetMemo = new HashMap<>();
	private final Map<AccessShapeKey, SketchBasedJoinEstimator.AccessShape> accessShapeMemo = new HashMap<>();
	private final Map<ConditionedFactorEstimateKey, SketchBasedJoinEstimator.TuplePlanEstimate> conditionedFactorEstimateMemo =
			new HashMap<>();
	private final Map<LocalFilterPassRatioKey, Double> localFilterPassRatioMemo = new HashMap<>();

	/**
	 * The candidate enters with its unconditioned factor estimate, not one conditioned on the
	 * prefix bindings.
	 */
	private SketchBasedJoinEstimator.JoinStepEstimate estimateTransition(
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			int candidate) {
		SketchBasedJoinEstimator.TuplePlanEstimate candidateEstimate = factors.get(candidate).estimate();
		return estimator.estimateJoinStepForJoinOrdering(prefixEstimate, candidateEstimate, sketchIntersectionCache);
	}

	private SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate(
			long mask,
			int candidate,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.JoinStepEstimate step) {
		SketchBasedJoinEstimator.TuplePlanEstimate estimate = estimator.joinedPlanEstimate(step);
		double outputCap = noNewBindingsDirectLookupOutputCap(mask, candidate, prefixEstimate);
		// The cap only ever lowers the estimate, and a NaN cap leaves it as is.
		if (isFiniteNonNegative(outputCap) && estimate.outputRows() > outputCap) {
			return estimator.withOutputRowsForJoinOrdering(estimate, outputCap);
		}
		return estimate;
	}

	/**
	 * Returns NaN for "no estimate" when the factor is a small binding set assignment, binds no
	 * new runtime variable, or is an endpoint domain step. It also returns NaN when the flow would
	 * not exceed the join estimate. Example: 50 invocations at 4 rows each give 200 rows, which is
	 * returned only if the estimate is below 200.
	 */
	private double physicalRowFlowRows(
			int factorIndex,
			long mask,
			long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.TuplePlanEstimate estimate,
			FactorPhysicalEstimate physicalEstimate) {
		if (estimate == null
				|| prefixEstimate == null
				|| physicalEstimate == null
				|| isSmallBindingSetAssignment(factorIndex)
				|| (runtimeVarMasks[factorIndex] & ~currentlyBoundVarMask) == 0
				|| isEndpointDomainPreparationStep(factorIndex, mask, prefixEstimate)) {
			return Double.NaN;
		}
		double rowsPerInvocation = physicalEstimate.accessRowsBeforeFilter();
		if (!isFiniteNonNegative(rowsPerInvocation)) {
			rowsPerInvocation = physicalEstimate.factorOutputRows();
		} else if (physicalEstimate.missingLookupComponents() > 0
				&& isFiniteNonNegative(physicalEstimate.factorOutputRows())) {
			rowsPerInvocation = Math.max(rowsPerInvocation, physicalEstimate.factorOutputRows());
		}
		if (!isFiniteNonNegative(rowsPerInvocation) || rowsPerInvocation <= 0.0d) {
			return Double.NaN;
		}
		SketchBasedJoinEstimator.AccessShape accessShape = accessShape(factorIndex, mask, currentlyBoundVarMask);
		double prefixRows = effectiveInvocationRows(mask, prefixEstimate);
		// With at most one invocation there is no repeated lookup to amplify, so the result is
		// NaN.
		if (!isFiniteNonNegative(prefixRows) || prefixRows <= 1.0d) {
			return Double.NaN;
		}
		double lookupInvocationRows = lookupInvocationRows(factorIndex, mask, prefixEstimate,
				accessShape,
				accessShape == null ? 0 : accessShape.lookupBoundComponentMask(),
				prefixRows);
		double rowFlow = lookupInvocationRows * rowsPerInvocation;
		if (!isFiniteNonNegative(rowFlow) || rowFlow <= estimate.outputRows()) {
			return Double.NaN;
		}
		return rowFlow;
	}

	/**
	 * Caps the join output at prefix rows times the assignment's domain size, with the domain
	 * counted as at least 1. Example: 10 prefix rows and a domain of 3 give 30, so an estimate of
	 * 80 becomes 30 while an estimate of 20 is kept.
	 */
	private SketchBasedJoinEstimator.TuplePlanEstimate finiteBindingAssignmentRowFlowEstimate(
			int factorIndex,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.TuplePlanEstimate estimate) {
		if (estimate == null
				|| prefixEstimate == null
				|| !isSmallBindingSetAssignment(factorIndex)) {
			return estimate;
		}
		double domainRows = factorOutputRows[factorIndex];
		if (!isFiniteNonNegative(domainRows)) {
			return estimate;
		}
		double prefixRows = filteredFiniteBindingInvocationRows(prefixEstimate);
		if (!isFiniteNonNegative(prefixRows)) {
			return estimate;
		}
		double rowFlow = prefixRows * Math.max(1.0d, domainRows);
		if (!isFiniteNonNegative(rowFlow) || rowFlow <= 0.0d || estimate.outputRows() <= rowFlow) {
			return estimate;
		}
		return estimator.withOutputRowsForJoinOrdering(estimate, rowFlow);
	}

	/**
	 * A cap applies only when the candidate binds no new runtime variable and its lookup binds S,
	 * P and O directly. Each prefix row then matches at most about max(1, accessRows) statements.
	 * Example: 40 prefix rows and accessRows 0.2 give a cap of 40.
	 */
	private double noNewBindingsDirectLookupOutputCap(
			long mask,
			int candidate,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		if (prefixEstimate == null || !isFiniteNonNegative(prefixEstimate.outputRows())) {
			return Double.NaN;
		}
		long currentlyBoundVarMask = boundVariableMask(mask);
		if ((runtimeVarMasks[candidate] & ~currentlyBoundVarMask) != 0) {
			return Double.NaN;
		}
		SketchBasedJoinEstimator.AccessShape accessShape = accessShape(candidate, mask,
				currentlyBoundVarMask);
		if (!isExactStatementDirectLookup(accessShape)) {
			return Double.NaN;
		}
		double accessRows = accessShape.estimateAccessRows(accessShape.lookupBoundComponentMask());
		// Non-finite access estimates count as one row per lookup.
		double rowsPerInvocation = isFiniteNonNegative(accessRows) ? Math.max(1.0d, accessRows) : 1.0d;
		double cap = prefixEstimate.outputRows() * rowsPerInvocation;
		return isFiniteNonNegative(cap) ? cap : Double.NaN;
	}

	private boolean isExactStatementDirectLookup(SketchBasedJoinEstimator.AccessShape accessShape) {
		if (accessShape == null) {
			return false;
		}
		int exactStatementMask = componentBit(SketchBasedJoinEstimator.Component.S)
				| componentBit(SketchBasedJoinEstimator.Component.P)
				| componentBit(SketchBasedJoinEstimator.Component.O);
		int lookupBoundComponentMask = accessShape.lookupBoundComponentMask();
		// Extra bound components beyond S, P and O are allowed and do not prevent a match.
		return (lookupBoundComponentMask & exactStatementMask) == exactStatementMask
				&& accessShape.isDirectLookup(lookupBoundComponentMask);
	}

	private boolean isExactStatementDirectLookup(FactorPhysicalEstimate physicalEstimate) {
		if (physicalEstimate == null || !physicalEstimate.directLookup()) {
			return false;
		}
		int exactStatementMask = componentBit(SketchBasedJoinEstimator.Component.S)
				| componentBit(SketchBasedJoinEstimator.Component.P)
				| componentBit(SketchBasedJoinEstimator.Component.O);
		return (physicalEstimate.lookupComponentMask() & exactStatementMask) == exactStatementMask;
	}

	/**
	 * Bit positions follow the Component enum order, so reordering the enum changes every
	 * component mask.
	 */
	private int componentBit(SketchBasedJoinEstimator.Component component) {
		return 1 << component.ordinal();
	}

	/**
	 * A candidate is connected when it shares a bound variable with the prefix or completes a
	 * deferred filter across both.
	 */
	private boolean hasConnection(long mask, int candidateIndex) {
		if (sharedVariableMask(mask, candidateIndex) != 0) {
			return true;
		}
		return deferredFilterConnection(mask, candidateIndex) != null;
	}

	private long sharedVariableMask(long mask, int candidateIndex) {
		return boundVariableMask(mask) & connectivityVarMasks[candidateIndex];
	}

	/**
	 * Returns a label for the first deferred filter that the candidate completes by joining prefix
	 * variables with its own, or null if there is none. Filters with no positive weight for the
	 * combined factors are ignored.
	 */
	private String deferredFilterConnection(long mask, int candidateIndex) {
		if (deferredFilters.isEmpty()) {
			return null;
		}
		long prefixVars = boundVariableMask(mask);
		long candidateVars = bindingVarMasks[candidateIndex];
		long combinedVars = prefixVars | candidateVars;
		long combinedMask = mask | bit(candidateIndex);
		for (int i = 0; i < deferredFilters.size(); i++) {
			JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(i);
			if (deferredFilterConnectionWeight(filter, combinedMask) <= 0.0d) {
				continue;
			}
			long requiredVars = deferredFilterRequiredVarMasks[i];
			// Filters already fully bound by the prefix gain nothing from this candidate.
			if ((prefixVars & requiredVars) == requiredVars) {
				continue;
			}
			// the candidate completes a filter whose variables span both the prefix and the candidate
			if ((combinedVars & requiredVars) == requiredVars
					&& (requiredVars & prefixVars) != 0
					&& (requiredVars & candidateVars) != 0) {
				return "filter:" + filter.getDebugLabel();
			}
		}
		return null;
	}

	/**
	 * A finite-domain pass ratio below 1 turns into a weight of one minus that ratio, so 0.25
	 * gives 0.75. Otherwise the generic ordering weight is used.
	 */
	private double deferredFilterConnectionWeight(JoinOrderPlanner.FilterConstraint filter, long factorMask) {
		double finiteDomainPassRatio = finiteDomainFilterPassRatio(filter, factorMask);
		if (isValidPassRatio(finiteDomainPassRatio) && finiteDomainPassRatio < 1.0d) {
			return 1.0d - finiteDomainPassRatio;
		}
		return deferredFilterOrderingWeight(filter);
	}

	private Set<String> boundVariables(long mask) {
		return variableNames(boundVariableMask(mask));
	}

	/**
	 * Factor masks below stateMemoSize use the array cache, and all others, including negative
	 * masks, go through the hash map.
	 */
	private long boundVariableMask(long mask) {
		int stateIndex = stateMemoIndex(mask);
		if (stateIndex >= 0) {
			long bound = boundVariableMaskByState[stateIndex];
			// Long.MIN_VALUE marks an entry that has not been computed yet
			if (bound == Long.MIN_VALUE) {
				bound = computeBoundVariableMask(mask);
				boundVariableMaskByState[stateIndex] = bound;
			}
			return bound;
		}
		Long boundVariableMask = boundVariableMaskMemo.get(mask);
		if (boundVariableMask == null) {
			boundVariableMask = computeBoundVariableMask(mask);
			boundVariableMaskMemo.put(mask, boundVariableMask);
		}
		return boundVariableMask;
	}

	/**
	 * Bit i of the factor mask selects factor i. Example: mask 0b101 yields the initially bound
	 * variables OR those bound by factors 0 and 2.
	 */
	private long computeBoundVariableMask(long mask) {
		long bound = initiallyBoundVarMask;
		while (mask != 0) {
			int i = Long.numberOfTrailingZeros(mask);
			// Clears the lowest set bit so each factor is visited once.
			mask &= mask - 1;
			bound |= bindingVarMasks[i];
		}
		return bound;
	}

	private Set<String> variableNames(long variableMask) {
		if (variableMask == 0) {
			return Set.of();
		}
		// The positive check keeps masks with bit 63 set out of the array path, since their int
		// index would be negative.
		if (variableSetsByMask.length > 0 && variableMask > 0 && variableMask < variableSetsByMask.length) {
			int index = (int) variableMask;
			Set<String> variables = variableSetsByMask[index];
			if (variables == null) {
				variables = new VariableMaskSet(variableMask);
				variableSetsByMask[index] = variables;
			}
			return variables;
		}
		Set<String> variables = variableMaskSetMemo.get(variableMask);
		if (variables == null) {
			variables = new VariableMaskSet(variableMask);
			variableMaskSetMemo.put(variableMask, variables);
		}
		return variables;
	}

	/**
	 * Read-only view of the variable names whose bits are set in a variable mask.
	 */
	private final class VariableMaskSet extends AbstractSet<String> {
		private final long variableMask;
		private final int size;

		/**
		 * Size is fixed from the bit count, which relies on every set bit having a name in
		 * variableNames.
		 */
		private VariableMaskSet(long variableMask) {
			this.variableMask = variableMask;
			this.size = Long.bitCount(variableMask);
		}

		@Override
		public Iterator<String> iterator() {
			return new Iterator<>() {
				private long remaining = variableMask;

				@Override
				public boolean hasNext() {
					return remaining != 0;
				}

				@Override
				public String next() {
					if (remaining == 0) {
						throw new NoSuchElementException();
					}
					// Iteration runs in ascending variable id order.
					int bit = Long.numberOfTrailingZeros(remaining);
					remaining &= remaining - 1;
					return variableNames[bit];
				}
			};
		}

		@Override
		public boolean contains(Object value) {
			// Non-String values and names without an id are never members.
			if (!(value instanceof String name)) {
				return false;
			}
			Integer variableId = variableIds.get(name);
			return variableId != null && (variableMask & bit(variableId)) != 0;
		}

		@Override
		public int size() {
			return size;
		}
	}

	/**
	 * The cache key is the factor mask alone, so callers must pass the bound-variable mask derived
	 * from that same factor mask, as boundVariableMask(mask) gives. A different bound mask for the
	 * same factor mask would get a stale shape.
	 */
	private SketchBasedJoinEstimator.AccessShape accessShape(int factorIndex, long mask, long currentlyBoundVarMask) {
		int stateIndex = stateMemoIndex(mask);
		if (stateIndex >= 0) {
			SketchBasedJoinEstimator.AccessShape[] shapes = accessShapeByState[stateIndex];
			// The loaded flags let a null shape count as computed, so it is not requested again
			// for this state.
			boolean[] loaded = accessShapeLoadedByState[stateIndex];
			if (shapes == null) {
				shapes = new SketchBasedJoinEstimator.AccessShape[factors.size()];
				accessShapeByState[stateIndex] = shapes;
				loaded = new boolean[factors.size()];
				accessShapeLoadedByState[stateIndex] = loaded;
			}
			if (!loaded[factorIndex]) {
				shapes[factorIndex] = estimator.accessShapeForJoinOrdering(factors.get(factorIndex).tupleExpr(),
						variableNames, currentlyBoundVarMask);
				loaded[factorIndex] = true;
			}
			return shapes[factorIndex];
		}
		AccessShapeKey key = new AccessShapeKey(mask, factorIndex);
		SketchBasedJoinEstimator.AccessShape accessShape = accessShapeMemo.get(key);
		if (accessShape == null) {
			accessShape = estimator.accessShapeForJoinOrdering(factors.get(factorIndex).tupleExpr(), variableNames,
					currentlyBoundVarMask);
			accessShapeMemo.put(key, accessShape);
		}
		return accessShape;
	}

	/**
	 * Returns -1 when the mask cannot index the state arrays, which sends callers to the hash map
	 * caches.
	 */
	private int stateMemoIndex(long mask) {
		return stateMemoSize > 0 && mask >= 0 && mask < stateMemoSize ? (int) mask : -1;
	}

	private int variableMaskMemoIndex(long mask) {
		return variableSetsByMask.length > 0 && mask >= 0 && mask < variableSetsByMask.length
				? (int) mask
				: -1;
	}

	/**
	 * Falls back to the default when the adjuster returns a non-finite or non-positive value.
	 */
	private double adjustedWorkRows(SketchBasedJoinEstimator.AccessShape accessShape, double defaultWorkRows) {
		double adjustedWorkRows = workAdjuster.adjustedWorkRows(accessShape, defaultWorkRows);
		if (Double.isFinite(adjustedWorkRows) && adjustedWorkRows > 0.0d) {
			return adjustedWorkRows;
		}
		return defaultWorkRows;
	}

	/**
	 * Entries are keyed by the bound-variable mask, not the factor mask, so different prefixes
	 * that bind the same variables share one estimate.
	 */
	private SketchBasedJoinEstimator.TuplePlanEstimate conditionedFactorEstimate(int factorIndex, long currentlyBoundVarMask) {
		int variableMaskIndex = variableMaskMemoIndex(currentlyBoundVarMask);
		if (variableMaskIndex >= 0) {
			SketchBasedJoinEstimator.TuplePlanEstimate[] estimates =
					conditionedFactorEstimateByVarMask[variableMaskIndex];
			boolean[] loaded = conditionedFactorEstimateLoadedByVarMask[variableMaskIndex];
			if (estimates == null) {
				estimates = new SketchBasedJoinEstimator.TuplePlanEstimate[factors.size()];
				conditionedFactorEstimateByVarMask[variableMaskIndex] = estimates;
				loaded = new boolean[factors.size()];
				conditionedFactorEstimateLoadedByVarMask[variableMaskIndex] = loaded;
			}
			if (!loaded[factorIndex]) {
				estimates[factorIndex] = computeConditionedFactorEstimate(factorIndex, currentlyBoundVarMask);
				loaded[factorIndex] = true;
			}
			return estimates[factorIndex];
		}
		ConditionedFactorEstimateKey key = new ConditionedFactorEstimateKey(factorIndex, currentlyBoundVarMask);
		SketchBasedJoinEstimator.TuplePlanEstimate estimate = conditionedFactorEstimateMemo.get(key);
		if (estimate == null) {
			estimate = computeConditionedFactorEstimate(factorIndex, currentlyBoundVarMask);
			conditionedFactorEstimateMemo.put(key, estimate);
		}
		return estimate;
	}

	private SketchBasedJoinEstimator.TuplePlanEstimate computeConditionedFactorEstimate(int factorIndex,
			long currentlyBoundVarMask) {
		SketchBasedJoinEstimator.TuplePlanEstimate estimate = estimator.conditionedFactorEstimateForJoinOrdering(
				factors.get(factorIndex).tupleExpr(),
				variableNames,
				currentlyBoundVarMask);
		// If no conditioned estimate is available, the factor's unconditioned estimate is used
		// instead.
		return estimate == null ? factors.get(factorIndex).estimate() : estimate;
	}

	private double localFilterPassRatio(int factorIndex, long currentlyBoundVarMask) {
		if (!isFilteredFactor(factorIndex)) {
			return Double.NaN;
		}
		int variableMaskIndex = variableMaskMemoIndex(currentlyBoundVarMask);
		if (variableMaskIndex >= 0) {
			double[] ratios = localFilterPassRatioByVarMask[variableMaskIndex];
			boolean[] loaded = localFilterPassRatioLoadedByVarMask[variableMaskIndex];
			if (ratios == null) {
				ratios = new double[factors.size()];
				localFilterPassRatioByVarMask[variableMaskIndex] = ratios;
				loaded = new boolean[factors.size()];
				localFilterPassRatioLoadedByVarMask[variableMaskIndex] = loaded;
			}
			if (!loaded[factorIndex]) {
				ratios[factorIndex] = computeLocalFilterPassRatio(factorIndex, currentlyBoundVarMask);
				loaded[factorIndex] = true;
			}
			return ratios[factorIndex];
		}
		LocalFilterPassRatioKey key = new LocalFilterPassRatioKey(factorIndex, currentlyBoundVarMask);
		Double ratio = localFilterPassRatioMemo.get(key);
		if (ratio == null) {
			ratio = computeLocalFilterPassRatio(factorIndex, currentlyBoundVarMask);
			localFilterPassRatioMemo.put(key, ratio);
		}
		return ratio;
	}

	/**
	 * The pass ratio is filtered rows over the rows of the filter's argument under the same
	 * bindings, clamped to [0, 1]. Example: 30 of 120 rows gives 0.25. It is NaN for non-Filter
	 * factors, zero unfiltered rows or non-finite inputs.
	 */
	private double computeLocalFilterPassRatio(int factorIndex, long currentlyBoundVarMask) {
		TupleExpr tupleExpr = factors.get(factorIndex).tupleExpr();
		if (!(tupleExpr instanceof Filter filter)) {
			return Double.NaN;
		}
		SketchBasedJoinEstimator.TuplePlanEstimate filteredEstimate = conditionedFactorEstimate(factorIndex,
				currentlyBoundVarMask);
		SketchBasedJoinEstimator.TuplePlanEstimate unfilteredEstimate =
				estimator.conditionedFactorEstimateForJoinOrdering(
						filter.getArg(),
						variableNames,
						currentlyBoundVarMask);
		if (filteredEstimate == null || unfilteredEstimate == null) {
			return Double.NaN;
		}
		double unfilteredRows = unfilteredEstimate.outputRows();
		double filteredRows = filteredEstimate.outputRows();
		if (unfilteredRows <= 0.0d
				|| !isFiniteNonNegative(unfilteredRows)
				|| !isFiniteNonNegative(filteredRows)) {
			return Double.NaN;
		}
		double ratio = filteredRows / unfilteredRows;
		if (!Double.isFinite(ratio)) {
			return Double.NaN;
		}
		if (ratio < 0.0d) {
			return 0.0d;
		}
		return Math.min(1.0d, ratio);
	}

	private record FactorPhysicalEstimate(double workRows, double factorOutputRows, boolean physicalComparable,
			int missingLookupComponents, int lookupComponents, int lookupComponentMask, boolean directLookup,
			double accessRowsBeforeFilter, JoinFactorCostModel.FactorCostEstimate factorCostEstimate) {
	}

	private record AccessShapeKey(long mask, int factorIndex) {
	}

	private record ConditionedFactorEstimateKey(int factorIndex, long boundVarMask) {
	}

	private record LocalFilterPassRatioKey(int factorIndex, long boundVarMask) {
	}
}
