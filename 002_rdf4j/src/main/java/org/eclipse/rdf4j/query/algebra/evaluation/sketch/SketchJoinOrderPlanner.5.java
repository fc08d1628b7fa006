package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;

@Experimental
final class SketchJoinOrderPlanner {

	/**
	 * Summary of the small binding-set assignments reachable from a factor: which assignments
	 * (assignmentMask) and variables are involved, the product of their row counts, and how many
	 * selective filters link them.
	 */
	private record FiniteInteractionClosure(long assignmentMask, long variableMask, double domainRows,
			int filterCount) {
		/**
		 * Shared result for "no closure": zero masks make callers add no delayed work.
		 */
		private static final FiniteInteractionClosure EMPTY = new FiniteInteractionClosure(0L, 0L, 0.0, 0);
	}

	private final long[] bindingVarMasks;
	private final double[] factorOutputRows;
	private final long factorUniverseMask;
	private final long bindingSetAssignmentFactorMask;
	private final long smallBindingSetAssignmentFactorMask;
	private final Map<String, Integer> variableIds;
	private final long[] deferredFilterRequiredVarMasks;
	private final List<JoinOrderPlanner.FilterConstraint> deferredFilters;
	private final long[] variableInteractionMasks;
	private final int plannedFilterActionCount;

	/**
	 * Collects only named variables accepted by isPlannerVariableName, and descends only through
	 * comparisons, SameTerm, And and Or; other expressions contribute nothing. The set removes
	 * duplicates.
	 */
	private void collectFiniteConditionVariables(ValueExpr condition, Set<String> names) {
		if (condition instanceof Var) {
			String name = ((Var) condition).getName();
			if (isPlannerVariableName(name)) {
				names.add(name);
			}
		} else if (condition instanceof Compare) {
			Compare compare = (Compare) condition;
			collectFiniteConditionVariables(compare.getLeftArg(), names);
			collectFiniteConditionVariables(compare.getRightArg(), names);
		} else if (condition instanceof SameTerm) {
			SameTerm sameTerm = (SameTerm) condition;
			collectFiniteConditionVariables(sameTerm.getLeftArg(), names);
			collectFiniteConditionVariables(sameTerm.getRightArg(), names);
		} else if (condition instanceof And) {
			And and = (And) condition;
			collectFiniteConditionVariables(and.getLeftArg(), names);
			collectFiniteConditionVariables(and.getRightArg(), names);
		} else if (condition instanceof Or) {
			Or or = (Or) condition;
			collectFiniteConditionVariables(or.getLeftArg(), names);
			collectFiniteConditionVariables(or.getRightArg(), names);
		}
	}

	/**
	 * Counts the combinations of the given variable domains that satisfy the condition, or returns -1 when the
	 * condition cannot be evaluated for some combination.
	 */
	private int enumerateFiniteConditionMatches(
			ValueExpr condition,
			List<String> names,
			List<List<Value>> domains,
			Value[] bindings,
			int index) {
		// Every variable is bound at this point. With no names, the condition is evaluated once
		// against constants only.
		if (index == names.size()) {
			Boolean result = evaluateFiniteCondition(condition, names, bindings);
			if (result == null) {
				return -1;
			}
			return result ? 1 : 0;
		}
		int matches = 0;
		// An empty domain contributes zero matches, not -1.
		for (Value value : domains.get(index)) {
			bindings[index] = value;
			int branchMatches = enumerateFiniteConditionMatches(condition, names, domains, bindings, index + 1);
			// One undecidable combination makes the whole count -1, so a partial count is never
			// returned.
			if (branchMatches < 0) {
				return -1;
			}
			matches += branchMatches;
		}
		return matches;
	}

	/**
	 * Three-valued: null means the condition cannot be decided here, and callers treat that as
	 * unusable rather than false.
	 */
	private Boolean evaluateFiniteCondition(ValueExpr condition, List<String> names, Value[] bindings) {
		if (condition instanceof And) {
			And and = (And) condition;
			Boolean left = evaluateFiniteCondition(and.getLeftArg(), names, bindings);
			// A null left side stops evaluation even when the right side alone would decide the
			// result.
			if (left == null) {
				return null;
			}
			if (!left) {
				return Boolean.FALSE;
			}
			return evaluateFiniteCondition(and.getRightArg(), names, bindings);
		}
		if (condition instanceof Or) {
			Or or = (Or) condition;
			Boolean left = evaluateFiniteCondition(or.getLeftArg(), names, bindings);
			if (left == null) {
				return null;
			}
			if (left) {
				return Boolean.TRUE;
			}
			return evaluateFiniteCondition(or.getRightArg(), names, bindings);
		}
		if (condition instanceof Compare) {
			Compare compare = (Compare) condition;
			Value left = finiteConditionValue(compare.getLeftArg(), names, bindings);
			Value right = finiteConditionValue(compare.getRightArg(), names, bindings);
			if (left == null || right == null) {
				return null;
			}
			// Uses Value.equals, so terms are compared as terms, not by SPARQL value comparison;
			// only EQ and NE are decidable, and any other operator yields null.
			if (compare.getOperator() == Compare.CompareOp.EQ) {
				return left.equals(right);
			}
			if (compare.getOperator() == Compare.CompareOp.NE) {
				return !left.equals(right);
			}
			return null;
		}
		if (condition instanceof SameTerm) {
			SameTerm sameTerm = (SameTerm) condition;
			Value left = finiteConditionValue(sameTerm.getLeftArg(), names, bindings);
			Value right = finiteConditionValue(sameTerm.getRightArg(), names, bindings);
			if (left == null || right == null) {
				return null;
			}
			return left.equals(right);
		}
		return null;
	}

	private Value finiteConditionValue(ValueExpr valueExpr, List<String> names, Value[] bindings) {
		if (valueExpr instanceof ValueConstant) {
			return ((ValueConstant) valueExpr).getValue();
		}
		if (valueExpr instanceof Var) {
			Var var = (Var) valueExpr;
			if (var.hasValue()) {
				return var.getValue();
			}
			// An unbound variable not in names yields null, which makes the enclosing comparison
			// undecidable.
			String name = var.getName();
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).equals(name)) {
					return bindings[i];
				}
			}
		}
		return null;
	}

	/**
	 * Estimates the share of value pairs that pass ?a = ?b (or != when equality is false),
	 * treating every pair as equally likely. NaN means no estimate. Example: left {a,b,c}, right
	 * {b,c,d,e} gives 12 pairs and 2 equal pairs, so 0.167 for equality and 0.833 for inequality.
	 */
	private double finiteDomainVariableEqualityPassRatio(ValueExpr left, ValueExpr right, long factorMask,
			boolean equality) {
		if (!(left instanceof Var) || !(right instanceof Var)) {
			return Double.NaN;
		}
		String leftName = ((Var) left).getName();
		String rightName = ((Var) right).getName();
		if (!isPlannerVariableName(leftName) || !isPlannerVariableName(rightName)) {
			return Double.NaN;
		}
		// A variable compared with itself always matches, whatever its domain.
		if (leftName.equals(rightName)) {
			return equality ? 1.0 : 0.0;
		}
		Integer leftId = variableIds.get(leftName);
		Integer rightId = variableIds.get(rightName);
		if (leftId == null || rightId == null) {
			return Double.NaN;
		}
		Set<Value> leftValues = finiteBindingVariableValues(factorMask, leftId);
		Set<Value> rightValues = finiteBindingVariableValues(factorMask, rightId);
		if (leftValues.isEmpty() || rightValues.isEmpty()) {
			return Double.NaN;
		}
		double totalPairs = (double) leftValues.size() * (double) rightValues.size();
		if (!Double.isFinite(totalPairs) || totalPairs <= 0.0) {
			return Double.NaN;
		}
		int equalPairs = 0;
		// Probing the larger set with the smaller one gives the same count with fewer lookups.
		Set<Value> smaller = leftValues.size() <= rightValues.size() ? leftValues : rightValues;
		Set<Value> larger = smaller == leftValues ? rightValues : leftValues;
		for (Value value : smaller) {
			if (larger.contains(value)) {
				equalPairs++;
			}
		}
		double equalRatio = Math.min(1.0, equalPairs / totalPairs);
		return equality ? equalRatio : 1.0 - equalRatio;
	}

	private double delayedNestedFilterExpansionWorkRows(int factorIndex, long mask, long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		if (deferredFilters.isEmpty() || !isSmallBindingSetAssignment(factorIndex)) {
			return 0.0;
		}
		long introducedVars = bindingVarMasks[factorIndex] & ~currentlyBoundVarMask;
		if (introducedVars == 0L) {
			return 0.0;
		}
		double factorRows = factorOutputRows[factorIndex];
		if (!isFiniteNonNegative(factorRows) || factorRows <= 1.0) {
			return 0.0;
		}
		double prefixRows = effectiveInvocationRows(mask, prefixEstimate);
		if (!isFiniteNonNegative(prefixRows) || prefixRows <= 0.0) {
			return 0.0;
		}
		// The first assignment row is not counted as extra work. Example: 10 prefix rows and a
		// 4-row assignment give 30 expanded rows.
		double expandedPrefixRows = prefixRows * (factorRows - 1.0);
		if (!isFiniteNonNegative(expandedPrefixRows)) {
			return 0.0;
		}
		double workRows = 0.0;
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(i);
			if (!filter.hasNestedTupleExpression()) {
				continue;
			}
			long requiredVars = deferredFilterRequiredVarMasks[i];
			// Filters already fully bound, or that this factor itself helps bind, are not delayed
			// by it.
			if ((currentlyBoundVarMask & requiredVars) == requiredVars) {
				continue;
			}
			if ((introducedVars & requiredVars) != 0L) {
				continue;
			}
			long missingVars = requiredVars & ~currentlyBoundVarMask;
			double missingDomainRows = remainingSmallBindingAssignmentDomainRows(missingVars, factorIndex, mask);
			if (!(missingDomainRows > 0.0)) {
				continue;
			}
			double perInvocationWorkRows = filter.getNestedTupleExpression()
					.map(tupleExpr -> nestedTupleWorkRows(tupleExpr, currentlyBoundVarMask | missingVars))
					.orElse(Double.NaN);
			if (!isFiniteNonNegative(perInvocationWorkRows)) {
				// An unknown nested cost falls back to one row per invocation rather than dropping
				// the filter.
				perInvocationWorkRows = 1.0;
			}
			double delayedWorkRows = expandedPrefixRows * missingDomainRows * Math.max(1.0, perInvocationWorkRows);
			if (isFiniteNonNegative(delayedWorkRows)) {
				workRows += delayedWorkRows;
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	private double delayedFiniteDomainWorkRows(int factorIndex, long mask, long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		if (isBindingSetAssignment(factorIndex)) {
			return 0.0;
		}
		double rows = deferredDomainRows(mask, prefixEstimate, rowsEnteringEstimate);
		if (!(rows > 0.0)) {
			return 0.0;
		}
		double pendingRows = pendingSmallBindingAssignmentRows(factorIndex, mask, currentlyBoundVarMask);
		double bridgeRows = delayedFiniteDomainBridgeRows(factorIndex, mask, currentlyBoundVarMask);
		double bridgeWorkRows = delayedFiniteDomainBridgeWorkRows(factorIndex, mask, currentlyBoundVarMask,
				rowsEnteringEstimate);
		double workRows = rows * (pendingRows + bridgeRows) + bridgeWorkRows;
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	private double deferredDomainRows(long mask, SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		// Uses the larger of the prefix and entering row counts, floored at 1, so a non-finite or
		// tiny estimate still leaves a positive multiplier.
		double rows = effectiveInvocationRows(mask, prefixEstimate);
		if (rowsEnteringEstimate != null && isFiniteNonNegative(rowsEnteringEstimate.outputRows())) {
			rows = Math.max(rows, rowsEnteringEstimate.outputRows());
		}
		return isFiniteNonNegative(rows) ? Math.max(1.0, rows) : 1.0;
	}

	private double delayedFiniteFilterWorkRows(int factorIndex, long mask, long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		if (deferredFilters.isEmpty() || isBindingSetAssignment(factorIndex)) {
			return 0.0;
		}
		double prefixRows = effectiveInvocationRows(mask, prefixEstimate);
		if (!isFiniteNonNegative(prefixRows) || prefixRows <= 0.0) {
			return 0.0;
		}
		double workRows = 0.0;
		long assignments = remainingSmallBindingSetAssignmentMask(mask, factorIndex);
		while (assignments != 0L) {
			// Walks set bits from lowest to highest; clearing the lowest bit guarantees the loop
			// ends.
			int assignment = Long.numberOfTrailingZeros(assignments);
			assignments &= assignments - 1L;
			long assignmentVars = bindingVarMasks[assignment] & ~currentlyBoundVarMask;
			if (assignmentVars == 0L) {
				continue;
			}
			int delayedFilterCount = delayedFiniteFilterCount(currentlyBoundVarMask, assignmentVars);
			if (delayedFilterCount == 0) {
				continue;
			}
			double assignmentRows = factorOutputRows[assignment];
			if (!isFiniteNonNegative(assignmentRows)) {
				continue;
			}
			double closureRows =
					delayedFiniteAssignmentClosureRows(mask, currentlyBoundVarMask, assignmentVars, assignment);
			// Each delayed filter is charged once per prefix row for every row of the connected
			// assignment closure.
			double delayedWorkRows = prefixRows * Math.max(1.0, closureRows) * delayedFilterCount;
			if (isFiniteNonNegative(delayedWorkRows)) {
				workRows += delayedWorkRows;
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	private double delayedFiniteInteractionWorkRows(int factorIndex, long mask, long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		if (isBindingSetAssignment(factorIndex)) {
			return 0.0;
		}
		FiniteInteractionClosure closure = delayedFiniteInteractionClosure(factorIndex, mask, currentlyBoundVarMask);
		// A closure of at most one row multiplies nothing, so there is no delayed cost.
		if (closure.assignmentMask() == 0L || closure.domainRows() <= 1.0) {
			return 0.0;
		}
		double rowFlowRows = delayedFiniteInteractionRowFlowRows(mask, prefixEstimate, rowsEnteringEstimate);
		if (!isFiniteNonNegative(rowFlowRows) || rowFlowRows <= 0.0) {
			return 0.0;
		}
		int statementContinuationCount =
				delayedFiniteInteractionStatementCount(factorIndex, mask, currentlyBoundVarMask, closure);
		// At least 1, so a closure with no filters or continuations still costs its domain
		// expansion. Example: 100 rows, domain 6, 2 filters and 1 statement give 1800.
		double filterWeight = Math.max(1.0, closure.filterCount() + statementContinuationCount);
		double workRows = rowFlowRows * closure.domainRows() * filterWeight;
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * Unlike deferredDomainRows this has no floor of 1; the caller rejects non-positive or
	 * non-finite values.
	 */
	private double delayedFiniteInteractionRowFlowRows(long mask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		double rows = effectiveInvocationRows(mask, prefixEstimate);
		if (rowsEnteringEstimate != null && isFiniteNonNegative(rowsEnteringEstimate.outputRows())) {
			rows = Math.max(rows, rowsEnteringEstimate.outputRows());
		}
		return rows;
	}

	private int delayedFiniteInteractionStatementCount(int factorIndex, long mask, long currentlyBoundVarMask,
			FiniteInteractionClosure closure) {
		long seedVars = currentlyBoundVarMask | bindingVarMasks[factorIndex];
		// Counts only statement factors not yet placed, other than this one and the closure; all
		// binding-set assignments are excluded.
		long remaining = factorUniverseMask & ~mask & ~bit(factorIndex) & ~closure.assignmentMask()
				& ~bindingSetAssignmentFactorMask;
		int count = 0;
		while (remaining != 0L) {
			int i = Long.numberOfTrailingZeros(remaining);
			remaining &= remaining - 1L;
			long vars = bindingVarMasks[i];
			if ((vars & closure.variableMask()) == 0L) {
				continue;
			}
			if (!hasPotentialVariableInteraction(seedVars, vars)) {
				continue;
			}
			count++;
		}
		return count;
	}

	private FiniteInteractionClosure delayedFiniteInteractionClosure(int factorIndex, long mask,
			long currentlyBoundVarMask) {
		long seedVars = currentlyBoundVarMask | bindingVarMasks[factorIndex];
		// Masks are longs, so variable and factor indexes must stay below 64.
		if (seedVars == 0L || variableInteractionMasks.length == 0) {
			return FiniteInteractionClosure.EMPTY;
		}
		long pendingFiniteVars = pendingSmallBindingAssignmentVariableMask(factorIndex, mask, currentlyBoundVarMask);
		if (pendingFiniteVars == 0L) {
			return FiniteInteractionClosure.EMPTY;
		}
		long reachablePendingVars = reachableInteractionVariables(seedVars) & pendingFiniteVars;
		if (reachablePendingVars == 0L) {
			return FiniteInteractionClosure.EMPTY;
		}
		long assignmentMask = 0L;
		double domainRows = 1.0;
		long assignments = remainingSmallBindingSetAssignmentMask(mask, factorIndex);
		while (assignments != 0L) {
			int assignment = Long.numberOfTrailingZeros(assignments);
			assignments &= assignments - 1L;
			long assignmentVars = bindingVarMasks[assignment];
			if ((assignmentVars & reachablePendingVars) == 0L) {
				continue;
			}
			double assignmentRows = factorOutputRows[assignment];
			if (!isFiniteNonNegative(assignmentRows)) {
				continue;
			}
			assignmentMask |= bit(assignment);
			// Each assignment counts at least one row. Example: assignments of 3 and 2 rows give
			// 6.
			domainRows *= Math.max(1.0, assignmentRows);
			if (!Double.isFinite(domainRows)) {
				// On overflow the product saturates and the loop stops, so later assignments stay
				// out of assignmentMask.
				domainRows = Double.MAX_VALUE;
				break;
			}
		}
		if (assignmentMask == 0L) {
			return FiniteInteractionClosure.EMPTY;
		}
		int filterCount =
				finiteInteractionFilterCount(seedVars, reachablePendingVars, mask | bit(factorIndex) | assignmentMask);
		return new FiniteInteractionClosure(assignmentMask, reachablePendingVars, domainRows, filterCount);
	}

	private long pendingSmallBindingAssignmentVariableMask(int factorIndex, long mask, long currentlyBoundVarMask) {
		long variables = 0L;
		long assignments = remainingSmallBindingSetAssignmentMask(mask, factorIndex);
		while (assignments != 0L) {
			int assignment = Long.numberOfTrailingZeros(assignments);
			assignments &= assignments - 1L;
			variables |= bindingVarMasks[assignment] & ~currentlyBoundVarMask;
		}
		return variables;
	}

	/**
	 * Returns every variable reachable from the seed variables through the variable interaction graph.
	 */
	private long reachableInteractionVariables(long seedVars) {
		// The seeds are part of the result. Visited only grows and is bounded by 64 bits, so the
		// search ends.
		long visited = seedVars;
		long frontier = seedVars;
		while (frontier != 0L) {
			long next = 0L;
			long remaining = frontier;
			while (remaining != 0L) {
				int variableIndex = Long.numberOfTrailingZeros(remaining);
				remaining &= remaining - 1L;
				next |= variableInteractionMasks[variableIndex];
			}
			// Only newly reached variables are expanded in the next round.
			next &= ~visited;
			visited |= next;
			frontier = next;
		}
		return visited;
	}

	private int finiteInteractionFilterCount(long seedVars, long reachablePendingVars, long factorMask) {
		if (deferredFilters.isEmpty()) {
			return 0;
		}
		long scopeVars = seedVars | reachablePendingVars;
		int count = 0;
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			long requiredVars = deferredFilterRequiredVarMasks[i];
			// A filter counts only if it touches a pending finite variable and every variable it
			// needs is within scope.
			if ((requiredVars & reachablePendingVars) == 0L || (requiredVars & scopeVars) != requiredVars) {
				continue;
			}
			// Single-variable filters do not link variables, so they are skipped.
			if (Long.bitCount(requiredVars) < 2) {
				continue;
			}
			double passRatio = finiteDomainFilterPassRatio(deferredFilters.get(i), factorMask);
			// Filters with no valid estimate, or that pass every row, add no interaction.
			if (!isValidPassRatio(passRatio) || passRatio >= 1.0) {
				continue;
			}
			count++;
		}
		return count;
	}

	private double delayedFiniteAssignmentClosureRows(long mask, long currentlyBoundVarMask, long seedVars,
			int seedAssignment) {
		double seedRows = factorOutputRows[seedAssignment];
		if (!isFiniteNonNegative(seedRows)) {
			// A seed with an unusable row count acts as a neutral single row.
			return 1.0;
		}
		long includedAssignments = bit(seedAssignment);
		long connectedVars = seedVars;
		double rows = Math.max(1.0, seedRows);
		boolean changed;
		// Repeats until a full pass adds nothing, because an assignment added later can connect
		// others that an earlier pass skipped.
		do {
			changed = false;
			long assignments = smallBindingSetAssignmentFactorMask & ~mask & ~includedAssignments;
			while (assignments != 0L) {
				int assignment = Long.numberOfTrailingZeros(assignments);
				assignments &= assignments - 1L;
				long assignmentVars = bindingVarMasks[assignment] & ~currentlyBoundVarMask;
				if (assignmentVars == 0L
						|| !hasFiniteDomainFilterConnection(connectedVars, assignmentVars,
								mask | includedAssignments | bit(assignment))) {
					continue;
				}
				double assignmentRows = factorOutputRows[assignment];
				if (!isFiniteNonNegative(assignmentRows)) {
					continue;
				}
				rows *= Math.max(1.0, assignmentRows);
				if (!Double.isFinite(rows)) {
					// Saturates instead of returning infinity, so callers still get a finite
					// value.
					return Double.MAX_VALUE;
				}
				connectedVars |= assignmentVars;
				includedAssignments |= bit(assignment);
				changed = true;
			}
		} while (changed);
		return rows;
	}

	/**
	 * True when some selective filter touches both the connected variables and the candidate
	 * assignment.
	 */
	private boolean hasFiniteDomainFilterConnection(long connectedVars, long assignmentVars, long factorMask) {
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			long requiredVars = deferredFilterRequiredVarMasks[i];
			if ((requiredVars & connectedVars) == 0L || (requiredVars & assignmentVars) == 0L) {
				continue;
			}
			double passRatio = finiteDomainFilterPassRatio(deferredFilters.get(i), factorMask);
			if (isValidPassRatio(passRatio) && passRatio < 1.0) {
				return true;
			}
		}
		return false;
	}

	private int delayedFiniteFilterCount(long currentlyBoundVarMask, long assignmentVars) {
		long combinedVars = currentlyBoundVarMask | assignmentVars;
		int count = 0;
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			long requiredVars = deferredFilterRequiredVarMasks[i];
			// Counts filters not yet satisfiable that become satisfiable once the assignment is
			// bound and that need both already-bound and assignment variables; filters on
			// assignment variables alone are not counted.
			if ((currentlyBoundVarMask & requiredVars) == requiredVars
					|| (combinedVars & requiredVars) != requiredVars
					|| (requiredVars & currentlyBoundVarMask) == 0L
					|| (requiredVars & assignmentVars) == 0L) {
				continue;
			}
			count++;
		}
		return count;
	}
}
