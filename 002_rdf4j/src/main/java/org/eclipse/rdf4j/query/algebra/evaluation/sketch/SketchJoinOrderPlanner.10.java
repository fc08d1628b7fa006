package org.eclipse.rdf4j.query.algebra.evaluation.sketch;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;

@Experimental
final class SketchJoinOrderPlanner {

	/**
	 * Cached once because values() returns a fresh array on every call.
	 */
	private static final SketchBasedJoinEstimator.Component[] COMPONENT_VALUES = SketchBasedJoinEstimator.Component
			.values();
	private final JoinFactorCostModel factorCostModel;
	private final List<PlanFactor> factors;
	private final double initialPrefixRows;
	private final Map<String, Integer> variableIds;
	private final String[] variableNames;
	private final long initiallyBoundVarMask;
	private final double[] factorOutputRows;
	private final long variableUniverseMask;
	private final JoinFactorCostModel.FactorCostEstimate[][] factorCostByState;
	/**
	 * Per-state flags, needed because a null estimate is a valid cached result.
	 */
	private final boolean[][] factorCostLoadedByState;
	private final Map<FactorCostKey, Optional<JoinFactorCostModel.FactorCostEstimate>> factorCostMemo = new HashMap<>();
	private final Map<ContextualFactorCostKey, Optional<JoinFactorCostModel.FactorCostEstimate>> contextualFactorCostMemo = new HashMap<>();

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

	private record FactorCostKey(long mask, int factorIndex) {
	}

	/**
	 * Double-valued inputs are stored as doubleKey bits so that the record's equality is exact.
	 */
	private record ContextualFactorCostKey(
			long mask,
			int factorIndex,
			long boundVarMask,
			long outerPrefixRows,
			long distinctLookupBindings,
			boolean nestedIteratorInvocation) {
	}

	/**
	 * Combines the cost model estimate, when there is one, with local fallbacks into the work and
	 * output rows for placing this factor after the given mask.
	 */
	private FactorPhysicalEstimate factorPhysicalEstimate(
			int factorIndex,
			long mask,
			long currentlyBoundVarMask,
			double defaultFactorRows,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		double factorRows = defaultFactorRows;
		double accessWorkRows = Double.NaN;
		boolean physicalComparable = false;
		int missingLookupComponents = 0;
		int lookupComponents = 0;
		int lookupComponentMask = 0;
		boolean directLookup = false;
		double accessRowsBeforeFilter = Double.NaN;
		// An endpoint-domain preparation step is costed as not running inside a nested iterator.
		// Plain binding-set assignments are not sent to the cost model.
		boolean endpointDomainPreparation = isEndpointDomainPreparationStep(factorIndex, mask, prefixEstimate);
		JoinFactorCostModel.FactorCostEstimate factorCostEstimate = isPlainBindingSetAssignment(factorIndex) ? null
				: factorCostEstimate(
						factorIndex,
						mask,
						currentlyBoundVarMask,
						prefixEstimate,
						!endpointDomainPreparation);
		if (factorCostEstimate != null) {
			if (isFiniteNonNegative(factorCostEstimate.getOutputRows())) {
				factorRows = factorCostEstimate.getOutputRows();
			}
			if (isFiniteNonNegative(factorCostEstimate.getWorkRows())) {
				accessWorkRows = factorCostEstimate.getWorkRows();
			}
			// The && binds before ||, so a path is comparable if it has a physical access path or
			// reports a planned index access mode.
			physicalComparable = factorCostEstimate.hasPhysicalAccessPath()
					|| !factorCostEstimate.getStringMetrics().isEmpty()
							&& factorCostEstimate.getStringMetrics().containsKey("plannedIndexAccessMode");
			if (physicalComparable) {
				if (factorCostEstimate.hasPhysicalAccessPath()) {
					directLookup = factorCostEstimate.isDirectLookup();
					int missingLookupComponentMask = factorCostEstimate.getMissingLookupComponentMask();
					missingLookupComponents = Integer.bitCount(missingLookupComponentMask);
					lookupComponentMask = factorCostEstimate.getLookupComponentMask();
					lookupComponents = Integer.bitCount(lookupComponentMask);
					accessRowsBeforeFilter = factorCostEstimate.getAccessRowsBeforeFilter();
				} else {
					directLookup = "directLookup"
							.equals(factorCostEstimate.getStringMetrics().get("plannedIndexAccessMode"));
					missingLookupComponents = componentCount(
							factorCostEstimate.getStringMetrics().get("plannedMissingLookupComponents"));
					String plannedLookupComponents = factorCostEstimate.getStringMetrics()
							.get("plannedLookupComponents");
					lookupComponents = componentCount(plannedLookupComponents);
					lookupComponentMask = componentMask(plannedLookupComponents);
					accessRowsBeforeFilter = factorCostEstimate.getDoubleMetrics()
							.getOrDefault("plannedAccessRows", Double.NaN);
				}
			}
		}
		// Without usable work rows from the cost model, work is derived locally, including any
		// repeated-lookup amplification.
		if (!isFiniteNonNegative(accessWorkRows)) {
			accessWorkRows = factorAccessWorkRows(factorIndex, mask, currentlyBoundVarMask, factorRows, prefixEstimate);
		} else if (!costModelChargedRepeatedInvocations(factorCostEstimate)
				&& shouldAmplifyRepeatedLookup(factorIndex, mask, currentlyBoundVarMask, prefixEstimate)) {
			SketchBasedJoinEstimator.AccessShape accessShape = accessShape(factorIndex, mask, currentlyBoundVarMask);
			double perInvocationWorkRows = accessWorkRows;
			if (isFiniteNonNegative(accessRowsBeforeFilter)) {
				// Per-invocation work is at least the rows read before filtering.
				perInvocationWorkRows = Math.max(perInvocationWorkRows, accessRowsBeforeFilter);
			}
			accessWorkRows = repeatedLookupWorkRows(
					factorIndex,
					mask,
					prefixEstimate,
					perInvocationWorkRows,
					accessShape,
					lookupComponentMask);
		}
		// These adjustments are applied in order to the work rows, after any amplification.
		accessWorkRows = applyPendingSmallBindingAssignmentDomainWork(
				factorIndex,
				mask,
				currentlyBoundVarMask,
				accessWorkRows,
				prefixEstimate);
		accessWorkRows = applyPendingBoundSubjectTypeGuardWork(
				factorIndex,
				mask,
				currentlyBoundVarMask,
				accessWorkRows,
				prefixEstimate);
		accessWorkRows = applyDisconnectedCartesianExpansionWork(
				factorIndex,
				mask,
				accessWorkRows,
				prefixEstimate);
		if (!isFiniteNonNegative(factorRows)) {
			factorRows = defaultFactorRows;
		}
		return new FactorPhysicalEstimate(
				accessWorkRows,
				factorRows,
				physicalComparable,
				missingLookupComponents,
				lookupComponents,
				lookupComponentMask,
				directLookup,
				accessRowsBeforeFilter,
				factorCostEstimate);
	}

	private JoinFactorCostModel.FactorCostEstimate factorCostEstimate(
			int factorIndex,
			long mask,
			long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		return factorCostEstimate(factorIndex, mask, currentlyBoundVarMask, prefixEstimate, true);
	}

	private JoinFactorCostModel.FactorCostEstimate factorCostEstimate(
			int factorIndex,
			long mask,
			long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			boolean nestedIteratorInvocation) {
		// Without a cost model every factor estimate is null, and callers fall back to their
		// defaults.
		if (factorCostModel == null) {
			return null;
		}
		if (prefixEstimate != null) {
			double outerPrefixRows = effectiveInvocationRows(mask, prefixEstimate);
			SketchBasedJoinEstimator.AccessShape accessShape = accessShape(factorIndex, mask, currentlyBoundVarMask);
			double distinctLookupBindings = distinctLookupBindings(
					factorIndex,
					mask,
					prefixEstimate,
					accessShape,
					accessShape == null ? 0 : accessShape.lookupBoundComponentMask());
			// The row counts are keyed through doubleKey so that NaN and signed zeros each map to
			// a single entry.
			ContextualFactorCostKey key = new ContextualFactorCostKey(
					mask,
					factorIndex,
					currentlyBoundVarMask,
					doubleKey(outerPrefixRows),
					doubleKey(distinctLookupBindings),
					nestedIteratorInvocation);
			// A null from the map means not computed yet. An empty Optional memoizes "no
			// estimate", so the cost model is not asked again.
			Optional<JoinFactorCostModel.FactorCostEstimate> estimate = contextualFactorCostMemo.get(key);
			if (estimate == null) {
				estimate = Optional.ofNullable(estimateFactorCostUncached(
						factorIndex,
						currentlyBoundVarMask,
						outerPrefixRows,
						distinctLookupBindings,
						nestedIteratorInvocation));
				contextualFactorCostMemo.put(key, estimate);
			}
			return estimate.orElse(null);
		} else {
			// A non-negative state index uses the dense per-state arrays. Other masks use the hash
			// memo.
			int stateIndex = stateMemoIndex(mask);
			if (stateIndex >= 0) {
				JoinFactorCostModel.FactorCostEstimate[] estimates = factorCostByState[stateIndex];
				boolean[] loaded = factorCostLoadedByState[stateIndex];
				// Arrays for a state are allocated on first use.
				if (estimates == null) {
					estimates = new JoinFactorCostModel.FactorCostEstimate[factors.size()];
					factorCostByState[stateIndex] = estimates;
					loaded = new boolean[factors.size()];
					factorCostLoadedByState[stateIndex] = loaded;
				}
				// The loaded flags separate "computed as null" from "not computed".
				if (!loaded[factorIndex]) {
					estimates[factorIndex] = estimateFactorCostUncached(
							factorIndex,
							mask,
							currentlyBoundVarMask,
							null);
					loaded[factorIndex] = true;
				}
				return estimates[factorIndex];
			} else {
				FactorCostKey key = new FactorCostKey(mask, factorIndex);
				Optional<JoinFactorCostModel.FactorCostEstimate> estimate = factorCostMemo.get(key);
				if (estimate == null) {
					estimate = Optional.ofNullable(
							estimateFactorCostUncached(factorIndex, mask, currentlyBoundVarMask, null));
					factorCostMemo.put(key, estimate);
				}
				return estimate.orElse(null);
			}
		}
	}

	private JoinFactorCostModel.FactorCostEstimate estimateFactorCostUncached(
			int factorIndex,
			long mask,
			long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		double outerPrefixRows = effectiveInvocationRows(mask, prefixEstimate);
		double distinctLookupBindings = Double.NaN;
		if (prefixEstimate != null) {
			SketchBasedJoinEstimator.AccessShape accessShape = accessShape(factorIndex, mask, currentlyBoundVarMask);
			distinctLookupBindings = distinctLookupBindings(
					factorIndex,
					mask,
					prefixEstimate,
					accessShape,
					accessShape == null ? 0 : accessShape.lookupBoundComponentMask());
		}
		// The factor is treated as a nested iterator invocation only when a prefix estimate is
		// present.
		return estimateFactorCostUncached(
				factorIndex,
				currentlyBoundVarMask,
				outerPrefixRows,
				distinctLookupBindings,
				prefixEstimate != null);
	}

	private JoinFactorCostModel.FactorCostEstimate estimateFactorCostUncached(
			int factorIndex,
			long currentlyBoundVarMask,
			double outerPrefixRows,
			double distinctLookupBindings,
			boolean nestedIteratorInvocation) {
		JoinFactorCostModel.CostContext context = JoinFactorCostModel.CostContext.of(
				variableNames,
				currentlyBoundVarMask,
				outerPrefixRows,
				distinctLookupBindings,
				nestedIteratorInvocation,
				false);
		Optional<JoinFactorCostModel.FactorCostEstimate> estimate = factorCostModel.estimateFactorCost(
				factors.get(factorIndex).tupleExpr(),
				context);
		return estimate.orElse(null);
	}

	// Memo key for a double: all NaNs share one key and -0.0 maps to the same key as 0.0.
	private static long doubleKey(double value) {
		if (Double.isNaN(value)) {
			return Long.MAX_VALUE;
		}
		if (value == 0.0d) {
			return 0L;
		}
		return Double.doubleToLongBits(value);
	}

	private boolean shouldAmplifyRepeatedLookup(
			int factorIndex,
			long mask,
			long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		// With an empty mask or no prefix estimate there is no outer loop to repeat the lookup.
		if (mask == 0L || prefixEstimate == null) {
			return false;
		}
		SketchBasedJoinEstimator.AccessShape accessShape = accessShape(factorIndex, mask, currentlyBoundVarMask);
		return accessShape != null && accessShape.joinBoundComponentMask() != 0;
	}

	private boolean costModelChargedRepeatedInvocations(
			JoinFactorCostModel.FactorCostEstimate factorCostEstimate) {
		return factorCostEstimate != null && factorCostEstimate.isRepeatedInvocationsCosted();
	}

	private double factorAccessWorkRows(
			int factorIndex,
			long mask,
			long currentlyBoundVarMask,
			double factorRows,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		SketchBasedJoinEstimator.AccessShape accessShape = accessShape(factorIndex, mask, currentlyBoundVarMask);
		double accessWorkRows = adjustedWorkRows(accessShape, factorRows);
		if (!shouldAmplifyRepeatedLookup(factorIndex, mask, currentlyBoundVarMask, prefixEstimate)) {
			return accessWorkRows;
		}
		return repeatedLookupWorkRows(
				factorIndex,
				mask,
				prefixEstimate,
				accessWorkRows,
				accessShape,
				accessShape.lookupBoundComponentMask());
	}

	private double repeatedLookupWorkRows(
			int factorIndex,
			long mask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			double lookupWorkRows,
			SketchBasedJoinEstimator.AccessShape accessShape,
			int lookupComponentMask) {
		double invocationRows = effectiveInvocationRows(mask, prefixEstimate);
		// With at most one invocation, or an unknown count, there is nothing to multiply.
		if (!Double.isFinite(invocationRows) || invocationRows <= 1.0d) {
			return lookupWorkRows;
		}
		invocationRows = disconnectedEndpointBridgeLookupRows(
				factorIndex,
				mask,
				accessShape,
				lookupComponentMask,
				invocationRows);
		double repeatedLookupWorkRows = lookupWorkRows * invocationRows;
		double predicateBoundedWorkRows = predicateBoundedRepeatedPrefixWorkRows(
				accessShape,
				lookupComponentMask,
				invocationRows);
		if (isFiniteNonNegative(predicateBoundedWorkRows)) {
			repeatedLookupWorkRows = Math.min(repeatedLookupWorkRows, predicateBoundedWorkRows);
		}
		// An amplified cost is never below one row per invocation. If amplification does not raise
		// the cost, the per-invocation cost is kept.
		return Double.isFinite(repeatedLookupWorkRows) && repeatedLookupWorkRows > lookupWorkRows
				? Math.max(invocationRows, repeatedLookupWorkRows)
				: lookupWorkRows;
	}

	private double predicateBoundedRepeatedPrefixWorkRows(
			SketchBasedJoinEstimator.AccessShape accessShape,
			int lookupComponentMask,
			double invocationRows) {
		if (accessShape == null || !isFiniteNonNegative(invocationRows)) {
			return Double.NaN;
		}
		int predicateComponentMask = componentBit(SketchBasedJoinEstimator.Component.P);
		int lookupBoundComponentMask = accessShape.lookupBoundComponentMask();
		// This bound only applies when the predicate is lookup-bound and is not already part of
		// the lookup components.
		if ((lookupBoundComponentMask & predicateComponentMask) == 0
				|| (lookupComponentMask & predicateComponentMask) != 0) {
			return Double.NaN;
		}
		StatementPattern pattern = accessShape.pattern();
		Var predicateVar = pattern == null ? null : pattern.getPredicateVar();
		if (predicateVar == null || !predicateVar.hasValue()) {
			return Double.NaN;
		}
		double predicateRows = accessShape.estimateAccessRows(predicateComponentMask);
		if (!isFiniteNonNegative(predicateRows)) {
			return Double.NaN;
		}
		// With the predicate constant bound but not used as an index lookup component, the
		// repeated work is bounded by scanning the predicate's rows once plus one probe per
		// invocation. For example, 10000 predicate rows and 500 invocations gives 10500.
		return Math.max(invocationRows, predicateRows + invocationRows);
	}

	private double disconnectedEndpointBridgeLookupRows(
			int factorIndex,
			long mask,
			SketchBasedJoinEstimator.AccessShape accessShape,
			int lookupComponentMask,
			double maxLookupRows) {
		long lookupVarMask = lookupVarMask(accessShape, lookupComponentMask);
		if (lookupVarMask == 0L) {
			return maxLookupRows;
		}
		double cappedRows = capDisconnectedEndpointBridgeLookupBindings(
				factorIndex,
				mask,
				lookupVarMask,
				maxLookupRows);
		// Only a positive, finite capped value replaces the invocation count.
		return isFiniteNonNegative(cappedRows) && cappedRows > 0.0d ? cappedRows : maxLookupRows;
	}

	private double lookupInvocationRows(
			int factorIndex,
			long mask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.AccessShape accessShape,
			int lookupComponentMask,
			double prefixRows) {
		if (!isFiniteNonNegative(prefixRows) || prefixRows <= 1.0d) {
			return prefixRows;
		}
		if (accessShape == null || accessShape.joinBoundComponentMask() == 0) {
			return prefixRows;
		}
		double distinctLookupBindings = distinctLookupBindings(
				factorIndex,
				mask,
				prefixEstimate,
				accessShape,
				lookupComponentMask);
		if (!isFiniteNonNegative(distinctLookupBindings) || distinctLookupBindings <= 0.0d) {
			return prefixRows;
		}
		// Invocations are capped by the number of distinct lookup bindings, because repeated
		// bindings hit the same lookup. For example, 1000 prefix rows with 50 distinct bindings
		// gives 50; with 0.5 prefix rows the row count is returned unchanged.
		return Math.clamp(prefixRows, 1.0d, distinctLookupBindings);
	}

	private double distinctLookupBindings(
			int factorIndex,
			long mask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.AccessShape accessShape,
			int lookupComponentMask) {
		if (accessShape == null) {
			return effectiveInvocationRows(mask, prefixEstimate);
		}
		long lookupVarMask = lookupVarMask(accessShape, lookupComponentMask);
		double maxLookupRows = effectiveInvocationRows(mask, prefixEstimate);
		if (lookupVarMask == 0L) {
			// With no planner variables among the lookup components (only constants), every
			// invocation uses the same single binding.
			return 1.0d;
		}
		// Finite-binding counts are tried first. NaN signals that they are unavailable, and the
		// sketch's distinct counts are used instead.
		double distinctBindings = finiteBindingLookupDistinctRows(mask, lookupVarMask, maxLookupRows);
		if (!isFiniteNonNegative(distinctBindings) || distinctBindings <= 0.0d) {
			distinctBindings = estimatedLookupDistinctRows(prefixEstimate, lookupVarMask, maxLookupRows);
		}
		// When every lookup variable is bound before planning, distinct bindings are limited to
		// the initial prefix rows, with a floor of 1.
		if (lookupVarMask != 0L
				&& (initiallyBoundVarMask & lookupVarMask) == lookupVarMask
				&& isFiniteNonNegative(initialPrefixRows)) {
			distinctBindings = Math.clamp(initialPrefixRows, 1.0d, distinctBindings);
		}
		distinctBindings = capDisconnectedEndpointBridgeLookupBindings(
				factorIndex,
				mask,
				lookupVarMask,
				distinctBindings);
		return distinctBindings;
	}

	private long lookupVarMask(SketchBasedJoinEstimator.AccessShape accessShape, int lookupComponentMask) {
		if (accessShape == null) {
			return 0L;
		}
		long lookupVarMask = 0L;
		// A lookup component mask of 0 means the access shape's own lookup-bound components are
		// used.
		int effectiveLookupComponentMask = lookupComponentMask == 0
				? accessShape.lookupBoundComponentMask()
				: lookupComponentMask;
		for (SketchBasedJoinEstimator.Component component : COMPONENT_VALUES) {
			// Component masks use one bit per ordinal, matching the masks from the access shape.
			int componentBit = 1 << component.ordinal();
			if ((effectiveLookupComponentMask & componentBit) != 0) {
				String varName = accessShape.joinBoundVarName(component);
				if (isPlannerVariableName(varName)) {
					Integer variableId = variableIds.get(varName);
					if (variableId != null) {
						lookupVarMask |= bit(variableId);
					}
				}
			}
		}
		return lookupVarMask;
	}

	private double capDisconnectedEndpointBridgeLookupBindings(
			int factorIndex,
			long mask,
			long lookupVarMask,
			double distinctBindings) {
		if (!isFiniteNonNegative(distinctBindings) || distinctBindings <= 0.0d) {
			return distinctBindings;
		}
		if (statementPatternBase(factors.get(factorIndex).tupleExpr()) == null) {
			return distinctBindings;
		}
		long subjectVars = statementSubjectVarMask(factorIndex) & lookupVarMask & variableUniverseMask;
		long objectVars = statementObjectVarMask(factorIndex) & lookupVarMask & variableUniverseMask;
		// The cap only applies when the lookup binds both subject and object variables and no
		// variable is shared between them.
		if (subjectVars == 0L || objectVars == 0L || (subjectVars & objectVars) != 0L) {
			return distinctBindings;
		}
		// If other factors in the mask already connect subject and object, the bindings are
		// correlated and this factor is not a bridge, so no cap is applied.
		if (hasFactorPathWithinMask(mask, subjectVars, objectVars)) {
			return distinctBindings;
		}
		// A disconnected bridge cannot be probed with more distinct bindings than it has output
		// rows. For example, 40 bridge rows cap 900 bindings to 40.
		double bridgeRows = factorOutputRows[factorIndex];
		return isFiniteNonNegative(bridgeRows) && bridgeRows > 0.0d
				? Math.clamp(bridgeRows, 1.0d, distinctBindings)
				: distinctBindings;
	}

	/**
	 * Breadth-first search over variables, expanding through factors in the mask. Returns true as
	 * soon as any target variable is reached and false once no new variable is added.
	 */
	private boolean hasFactorPathWithinMask(long mask, long sourceVars, long targetVars) {
		long visited = sourceVars & variableUniverseMask;
		for (long frontier = visited; frontier != 0L;) {
			long added = factorInteractionNeighbors(frontier, mask, variableUniverseMask) & ~visited;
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

	private double estimatedLookupDistinctRows(
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			long lookupVarMask,
			double maxLookupRows) {
		double rows = 1.0d;
		// Iterates the set bits of the mask. The distinct count is the product of per-variable
		// distinct counts, capped at the maximum. For example, 20 × 30 gives 600, which is capped
		// by 400 prefix rows to 400.
		for (long remaining = lookupVarMask; remaining != 0L; remaining &= remaining - 1L) {
			int variableId = Long.numberOfTrailingZeros(remaining);
			double distinct = prefixEstimate.distinctBinding(variableId, variableNames);
			if (!isFiniteNonNegative(distinct) || distinct <= 0.0d) {
				// An unknown distinct count falls back to the full invocation rows, so it never
				// underestimates.
				return maxLookupRows;
			}
			rows *= Math.max(1.0d, distinct);
			if (!isFiniteNonNegative(rows)) {
				return maxLookupRows;
			}
		}
		return Math.min(rows, maxLookupRows);
	}

	private double finiteBindingLookupDistinctRows(long mask, long lookupVarMask, double maxLookupRows) {
		double rows = 1.0d;
		for (long remaining = lookupVarMask; remaining != 0L; remaining &= remaining - 1L) {
			int variableId = Long.numberOfTrailingZeros(remaining);
			double distinct = finiteBindingVariableDistinctRows(mask, variableId);
			if (!isFiniteNonNegative(distinct) || distinct <= 0.0d) {
				// Unlike the sketch variant, this returns NaN so that the caller can fall back.
				return Double.NaN;
			}
			rows *= Math.max(1.0d, distinct);
			if (!isFiniteNonNegative(rows)) {
				return maxLookupRows;
			}
		}
		return Math.min(rows, maxLookupRows);
	}
}
