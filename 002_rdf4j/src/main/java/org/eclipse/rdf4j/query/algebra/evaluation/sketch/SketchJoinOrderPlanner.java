/*
 * Chooses a join order for a list of tuple expressions by costing partial plans with sketch-based
 * row estimates and, when given, a factor cost model. The constructor turns each expression into a
 * PlanFactor and gives every planner variable a bit, which allows at most 64 factors and 64
 * variables. It then precomputes bit masks for factor variables, binding set assignments, subject
 * type guards and deferred filters. plan() hands seedPlan and extendAction to a
 * ParetoJoinMemoPlanner, which grows immutable StatePlan chains one factor or filter action at a
 * time; estimateFixedOrder() instead costs the order it is given. Memo arrays and hash maps keyed
 * by factor mask or variable mask fill up as planning runs, and nothing in them is locked.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plans join order for sketch-based estimation. Holds precomputed variable, factor and memo state and the top-level
 * plan entry point.
 */
@Experimental
final class SketchJoinOrderPlanner {

    /**
     * Selects which of a PlanFactor's three variable sets buildFactorMasks turns into a per-factor
     * bit mask.
     */
    private enum PlanFactorMaskKind {
        JOIN,
        CONNECTIVITY,
        BINDING
    }

    /**
     * First-pass factor record built by buildFactors. It holds the estimate and binding variables
     * before connectivity variables can be derived, because those depend on the union of every
     * factor's binding variables.
     */
    private record PendingPlanFactor(
            int index,
            TupleExpr tupleExpr,
            SketchBasedJoinEstimator.TuplePlanEstimate estimate,
            Set<String> joinVars
    ) {
    }

    /**
     * Factor as the planner sees it. buildFactors passes the same set as joinVars and bindingVars,
     * while connectivityVars also holds filter-condition variables that some factor or the initial
     * bindings provide, so it can be wider than the other two.
     */
    private record PlanFactor(int index, TupleExpr tupleExpr, SketchBasedJoinEstimator.TuplePlanEstimate estimate,
            Set<String> joinVars, Set<String> connectivityVars, Set<String> bindingVars) {
        /**
         * Every component except index must be non-null, so the masks built from these sets never
         * meet a missing set.
         */
        private PlanFactor {
            Objects.requireNonNull(tupleExpr, "tupleExpr");
            Objects.requireNonNull(estimate, "estimate");
            Objects.requireNonNull(joinVars, "joinVars");
            Objects.requireNonNull(connectivityVars, "connectivityVars");
            Objects.requireNonNull(bindingVars, "bindingVars");
        }

        /**
         * Number of variable edges this factor adds to the factor/variable graph that
         * classifyGraph counts; filter-condition variables count as edges too.
         */
        int arity() {
            return connectivityVars().size();
        }
    }

	/**
	 * One node in a persistent chain of partial plans. Each extension creates a new node whose
	 * parent is the prefix, so sibling plans share their common prefix. Mask, order, applied
	 * filters and bound variables are delegated to JoinPlanningState; work, estimate and cost
	 * vector are kept here.
	 */
	private static final class StatePlan {

		private final JoinPlanningState planningState;

		/**
		 * Link to the prefix node; buildPlanSteps walks these links from the final node back to
		 * the seed.
		 */
		private final StatePlan parent;

		/**
		 * Physical estimate of the factor this node added; filter-action nodes pass null, and
		 * buildPlanSteps throws if a factor action lacks it.
		 */
		private final FactorPhysicalEstimate lastPhysicalEstimate;

		/**
		 * Row estimate after this node's action, including any filters applied by it.
		 */
		private final SketchBasedJoinEstimator.TuplePlanEstimate estimate;

		/**
		 * Cumulative work rows of the whole chain; the work of one action is this value minus the
		 * parent's total.
		 */
		private final double totalWork;

		/**
		 * Multi-criteria cost that the Pareto memo planner compares; like totalWork, its
		 * components accumulate along the chain.
		 */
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
			// The parent's planning state is passed in, so the chain of JoinPlanningState values
			// mirrors the chain of StatePlan nodes, and a seed (null parent) starts a fresh state.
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
			// A null estimate or cost vector would break every later extension, so construction
			// fails immediately.
			this.estimate = Objects.requireNonNull(estimate, "estimate");
			this.totalWork = totalWork;
			this.costVector = Objects.requireNonNull(costVector, "costVector");
		}

		/**
		 * Bit set of the factors placed so far, one bit per factor index.
		 */
		private long mask() {
			return planningState.factorMask();
		}

		/**
		 * Number of factor steps only; filter actions are counted by actionSize instead.
		 */
		private int orderSize() {
			return planningState.orderedFactorCount();
		}

		/**
		 * Factor index placed at the given position of the order, counting factor steps only.
		 */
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

		/**
		 * Bit set of the deferred filters this chain has applied, indexed like deferredFilters.
		 */
		private long appliedFilterMask() {
			return planningState.appliedDeferredFilterMask();
		}

		/**
		 * Number of actions of either kind, factors and filters together.
		 */
		private int actionSize() {
			return planningState.planStepCount();
		}

		/**
		 * Action recorded by the newest step: a factor index below factors.size(), or
		 * factors.size() plus a filter index for a filter action.
		 */
		private int lastAction() {
			return planningState.actionAt(planningState.planStepCount() - 1);
		}

		/**
		 * Variables bound after this node, including initially bound ones.
		 */
		private long boundVarMask() {
			return planningState.boundVarMask();
		}
	}

	/**
	 * Mutable step under construction in buildPlanSteps. Later filter actions fold their work,
	 * output rows and descriptions into the most recent draft before it is frozen into a PlanStep.
	 */
	private static final class PlanStepDraft {

		/**
		 * Variables bound before the factor ran, as a set of names.
		 */
		private final Set<String> boundBefore;

		/**
		 * Output rows of the factor on its own, taken from its physical estimate.
		 */
		private final double factorOutputRows;

		/**
		 * Not final: a following filter action replaces it with the filtered output rows of that
		 * filter node.
		 */
		private double resultRows;

		/**
		 * Not final: each following filter action adds its own work to this step.
		 */
		private double stepWorkRows;

		private final Map<String, String> stringMetrics;

		private final Map<String, Double> doubleMetrics;

		/**
		 * Human-readable labels of filters folded into this step, kept in application order.
		 */
		private final List<String> unlockedFilters = new ArrayList<>();

		/**
		 * Filter indexes folded into this step; it stays in step with unlockedFilters because both
		 * are appended together.
		 */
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
		 * Filters without a description are skipped, so their index is not recorded either. The
		 * metric entry is rewritten on every call and lists all unlocked filters so far.
		 */
		private void addUnlockedFilter(int filterIndex, String filterDescription) {
			if (filterDescription == null || filterDescription.isEmpty()) {
				return;
			}
			appliedFilterIndexes.add(filterIndex);
			unlockedFilters.add(filterDescription);
			stringMetrics.put("unlockedFilters", String.join(", ", unlockedFilters));
		}

		/**
		 * Copies doubleMetrics before adding plannedWorkRows, which leaves the map passed to the
		 * constructor unchanged; a NaN or negative step work is not written as a metric.
		 */
		private JoinOrderPlanner.PlanStep toPlanStep() {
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

	/**
	 * Per-step access estimate. workRows is the access cost after all adjustments in
	 * factorPhysicalEstimate, lookupComponentMask has one bit per Component ordinal used by the
	 * index lookup, and factorCostEstimate is the raw cost-model answer or null.
	 */
	private record FactorPhysicalEstimate(double workRows, double factorOutputRows, boolean physicalComparable,
			int missingLookupComponents, int lookupComponents, int lookupComponentMask, boolean directLookup,
			double accessRowsBeforeFilter, JoinFactorCostModel.FactorCostEstimate factorCostEstimate) {
	}

	/**
	 * Adjusts the rows that a small binding set assignment step processes. If the step unlocks a
	 * filter with pass ratio at most 0.5, the filtered entering rows cap the estimate; otherwise
	 * the estimate is raised to at least prefix rows times domain rows. For example, 10 prefix
	 * rows, initialPrefixRows 1 and a 5-row assignment give 50, so an estimate of 20 becomes 50.
	 */
	private double delayedBindingAssignmentRowsProcessed(StatePlan prefix, int factorIndex, long nextMask,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate, double estimatedRows) {
		// Non-assignment steps and seeds keep the given estimate unchanged.
		if (prefix == null || !isSmallBindingSetAssignment(factorIndex)) {
			return estimatedRows;
		}
		if (unlocksHighlySelectiveOutputFilter(prefix.mask(), nextMask, rowsEnteringEstimate)) {
			double filteredRows = rowsEnteringEstimate.outputRows();
			if (isFiniteNonNegative(filteredRows)) {
				// The capped branch may lower the estimate, while the expansion branch below may
				// only raise it.
				return isFiniteNonNegative(estimatedRows) ? Math.min(estimatedRows, filteredRows) : filteredRows;
			}
		}
		double domainRows = factorOutputRows[factorIndex];
		double filteredPrefixRows = filteredFiniteBindingInvocationRows(prefix.estimate());
		// The expansion is only applied when both the domain and the prefix exceed one row, since
		// a factor of one changes nothing.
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
		return isFiniteNonNegative(estimatedRows) ? Math.max(estimatedRows, filteredRows) : filteredRows;
	}

	/**
	 * Extra work for placing a multi-row small binding set assignment whose new variables share no
	 * statement pattern with the bound ones, but reach them through a finite-domain filter now or
	 * through a variable path later. The base charge is prefix rows times domain rows times the
	 * cheapest pending assignment that would bridge to a statement neighbour. Any failed
	 * precondition returns 0.
	 */
	private double filterOnlyFiniteExpansionWorkRows(StatePlan prefix, int factorIndex) {
		if (prefix == null || !isSmallBindingSetAssignment(factorIndex)) {
			return 0;
		}
		long boundVars = prefix.boundVarMask();
		// Only variables the assignment would newly bind count; already bound ones add no
		// expansion.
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
		// A delayed path is only considered when no filter connects the two sides immediately.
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
		// Worked example: 10 prefix rows, a 4-row domain and a 3-row bridge assignment give 10 * 4
		// * 3 = 120 work rows.
		double workRows = prefixRows * domainRows * Math.max(1.0, bridgeRows);
		if (hasDelayedFilterPath) {
			double futureWorkRows = delayedFiniteFilterPathWorkRows(factorIndex, prefix.mask(), boundVars,
					introducedVars, prefix.estimate());
			if (futureWorkRows > 0.0 && isFiniteNonNegative(workRows)) {
				// The future work is charged once per domain row beyond the first; with 4 domain
				// rows and 50 future rows this adds 150.
				workRows += (domainRows - 1.0) * futureWorkRows;
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0;
	}

	/**
	 * Work caused by placing a multi-row small assignment whose new variables meet no bound
	 * variable, no remaining statement pattern and no finite filter: every remaining statement
	 * pattern then runs once per extra domain row per prefix row. For example, a 3-row domain, 5
	 * prefix rows and 40 remaining statement work rows give 2 * 5 * 40 = 400. extendPlan also adds
	 * this amount to the cartesian component.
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
		// Prefix rows of one or less, or invalid ones, count as a single repetition.
		double repeatedPrefixRows = isFiniteNonNegative(prefixRows) && prefixRows > 1.0 ? prefixRows : 1.0;
		double extraWorkRows = (domainRows - 1.0) * repeatedPrefixRows * futureStatementWorkRows;
		return isFiniteNonNegative(extraWorkRows) ? extraWorkRows : 0;
	}

	/**
	 * Sums the delayed step work of every unplaced statement-pattern factor, binding set
	 * assignments excluded, as if each were placed directly after mask. Each counts at least one
	 * row, so a pattern with zero estimated work still adds 1.
	 */
	private double remainingStatementWorkRows(long mask, SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		double workRows = 0.0;
		long candidates = factorUniverseMask & ~mask & ~bindingSetAssignmentFactorMask;
		while (candidates != 0L) {
			// Lowest set bit first; clearing it with candidates & (candidates - 1) visits each
			// factor once.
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

	/**
	 * Sums the raw access work of unplaced non-assignment factors whose variables link both to the
	 * previously bound variables and to the newly introduced ones in the variable interaction
	 * graph. Each is costed with both variable sets bound and the assignment placed.
	 */
	private double delayedFiniteFilterPathWorkRows(int factorIndex, long mask, long boundVars, long introducedVars,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		long nextMask = mask | bit(factorIndex);
		long nextBoundVars = boundVars | introducedVars;
		double workRows = 0.0;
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
	 * Charges extra work when a non-assignment factor leaves some selected variables (bound by the
	 * plan, not initially) unreachable from the factor through placed factors and filters, so they
	 * are carried along as a separate component. The charge is the largest of rows processed,
	 * access work and pre-filter access rows.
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
		// Selected variables that the search did not reach are the ones carried along.
		long carriedVars = selectedVars & ~reachableSelectedVars;
		// If everything is reachable but the step unlocks a selective non-nested filter,
		// reachability is computed again without newly placed nested filters, which can leave some
		// variables carried.
		if (carriedVars == 0L && hasNewlyUnlockedSelectiveNonNestedFilter(prefix.mask(), nextMask)) {
			long reachableWithoutNewNested = reachableSelectedComponentVars(prefix, factorIndex, nextMask,
					selectedVars, factorVars, false);
			carriedVars = selectedVars & ~reachableWithoutNewNested;
		}
		// Carried variables that can never interact with the factor are not charged.
		if (carriedVars == 0L || !hasPotentialVariableInteraction(carriedVars, factorVars)) {
			return 0;
		}
		double workRows = maxFinite(rowsProcessed, physicalEstimate.workRows(),
				physicalEstimate.accessRowsBeforeFilter());
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * Breadth-first search over variableInteractionMasks starting at sourceVars, true as soon as a
	 * newly reached variable is in targetVars or the sets overlap directly. Example: with
	 * interactions a-b and b-c, source {a} reaches {b} and then {c}, so target {c} returns true in
	 * the second round.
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
				// Ids outside the interaction array contribute no neighbours instead of throwing.
				if (variableId >= 0 && variableId < variableInteractionMasks.length) {
					neighbors |= variableInteractionMasks[variableId];
				}
			}
			// Only variables not visited before form the next frontier, so the loop ends after at
			// most one round per variable.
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
	 * Flood-fills from the factor's variables within selectedVars plus factorVars, using variables
	 * shared by placed factors (the candidate included) and by deferred filters, and returns the
	 * selected variables reached.
	 */
	private long reachableSelectedComponentVars(StatePlan prefix, int factorIndex, long nextMask, long selectedVars,
			long factorVars, boolean includeNewlyPlacedNestedFilters) {
		long previousMask = prefix.mask();
		long factorMask = previousMask | bit(factorIndex);
		long availableVars = selectedVars | factorVars;
		long previousBound = prefix.boundVarMask();
		// Bound variables after the step decide which nested filters count as newly placed.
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

	/**
	 * Unions the available variables of every factor in factorMask that touches the frontier; this
	 * is the edge relation for the reachability searches.
	 */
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
	 * Returns the required variables of each planned deferred filter that lies wholly within the
	 * available variables and touches the frontier.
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
			// A nested filter is skipped when it is not yet applied and either newly placed nested
			// filters are excluded or this one is not newly placed.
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
	 * True when a non-nested planned filter becomes fully bound by this step, not before, and its
	 * finite-domain or estimated pass ratio is below 0.5.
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
				// Falls back to the filter's own estimate when the domains cannot be enumerated.
				passRatio = filter.getEstimatedPassRatio();
			}
			if (isValidPassRatio(passRatio) && passRatio < 0.5) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when some statement pattern binds one of leftVars together with one of rightVars,
	 * according to the precomputed statementInteractionMasks.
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
	 * True when a planned filter needs at least one bound and one introduced variable, is fully
	 * covered by the two sets together, and its enumerated pass ratio is below 1, so it removes
	 * some combinations.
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
	 * Finds variables that share a statement pattern with the introduced ones but are still
	 * unbound, then returns the row count of the smallest unplaced small assignment binding any of
	 * them. Returns 1.0 when there is no such neighbour or assignment, which leaves the caller's
	 * product unchanged.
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

	/**
	 * Union of the statement interaction masks of the given variables.
	 */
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

	/**
	 * True when the entering estimate has finite rows and the combined pass ratio of the filters
	 * newly unlocked between the two masks is at most DEFERRED_FILTER_ORDERING_MAX_PASS_RATIO
	 * (0.5).
	 */
	private boolean unlocksHighlySelectiveOutputFilter(long previousMask, long nextMask,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		if (rowsEnteringEstimate == null || !isFiniteNonNegative(rowsEnteringEstimate.outputRows())) {
			return false;
		}

		double passRatio = newlyUnlockedFilterPassRatio(previousMask, nextMask);
		return hasSelectiveOrderingPassRatio(passRatio);
	}

	/**
	 * An invalid row count counts as zero output work.
	 */
	private static double outputWorkRows(double rowsEnteringFilter) {
		return isFiniteNonNegative(rowsEnteringFilter) ? rowsEnteringFilter : 0;
	}

	/**
	 * Cost of running a filter's nested expression once per entering row. Invocations are the
	 * larger of rowsEnteringFilter and the estimate's rows, at least one, times the per-invocation
	 * nested work, also at least one. Example: 200 entering rows and 15 nested work rows give
	 * 3000. Whenever the nested work is unknown or overflows, rowsEnteringFilter is returned.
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
		invocations = Math.max(1.0, invocations);

		double perInvocationWorkRows = nestedTupleWorkRows(filter.getNestedTupleExpression().get(), nextBound);
		if (!isFiniteNonNegative(perInvocationWorkRows)) {
			return rowsEnteringFilter;
		}

		double repeatedWorkRows = invocations * Math.max(1.0, perInvocationWorkRows);
		if (!isFiniteNonNegative(repeatedWorkRows)) {
			return rowsEnteringFilter;
		}
		// The result is never below rowsEnteringFilter.
		return Math.max(rowsEnteringFilter, repeatedWorkRows);
	}

	/**
	 * Tries, in order, the factor cost model, the estimator's bound-mask output rows, a nested
	 * join-order plan when the cost model is also a JoinOrderPlanner, and finally the estimator
	 * with bound variable names. NaN when none gives a finite non-negative answer.
	 */
	private double nestedTupleWorkRows(TupleExpr nestedTupleExpression, long boundVarMask) {
		if (nestedTupleExpression == null) {
			return Double.NaN;
		}

		if (factorCostModel != null) {
			// Costed as one nested-iterator invocation with a single outer row and no known
			// distinct lookup count.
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
		// The nested expression is split at joins that do not change variable scope and planned
		// with dynamic programming; its estimated total work becomes the per-invocation cost.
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

	/**
	 * For EXISTS filters, the joined-to-entering row ratio; for NOT EXISTS its complement, floored
	 * at NESTED_NOT_EXISTS_MIN_PASS_RATIO. Example: an exists ratio of 0.98 gives max(0.05, 0.02)
	 * = 0.05 for NOT EXISTS.
	 */
	private double nestedTupleFilterPassRatio(JoinOrderPlanner.FilterConstraint filter,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		double existsPassRatio = nestedExistsPassRatio(filter, rowsEnteringEstimate);
		if (!isValidPassRatio(existsPassRatio)) {
			return Double.NaN;
		}
		if (!filter.isNotExists()) {
			return existsPassRatio;
		}
		return Math.max(NESTED_NOT_EXISTS_MIN_PASS_RATIO, 1.0 - existsPassRatio);
	}

	/**
	 * NaN rather than zero when no placed assignment supplies values, so callers fall back to
	 * other estimates.
	 */
	private double finiteBindingVariableDistinctRows(long mask, int variableId) {
		Set<Value> values = finiteBindingVariableValues(mask, variableId);
		return values.isEmpty() ? Double.NaN : values.size();
	}

	/**
	 * Memoized per (mask, variable): masks inside the state arrays use a per-state array of sets,
	 * other masks use a hash map. An empty set means no placed small assignment supplies
	 * repeatable values for the variable, and it is cached like any other result.
	 */
	private Set<Value> finiteBindingVariableValues(long mask, int variableId) {
		// Out-of-range ids have no domain.
		if (variableId < 0 || variableId >= variableNames.length) {
			return Set.of();
		}

		long variableBit = bit(variableId);
		int stateIndex = stateMemoIndex(mask);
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

	/**
	 * Returns the distinct non-null values of the first placed small, repeatable assignment that
	 * binds the variable and supplies at least one value. Assignments are visited by increasing
	 * factor index, and later ones are not merged in.
	 */
	private Set<Value> finiteBindingVariableValuesUncached(long mask, int variableId, long variableBit) {
		String variableName = variableNames[variableId];
		long assignments = smallBindingSetAssignmentFactorMask & mask;
		while (assignments != 0L) {
			int i = Long.numberOfTrailingZeros(assignments);
			assignments &= assignments - 1L;
			if ((bindingVarMasks[i] & variableBit) == 0L) {
				continue;
			}

			BindingSetAssignment assignment = bindingSetAssignments[i];
			// Assignments whose binding sets cannot be iterated repeatedly are not read.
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
			if (!values.isEmpty()) {
				// An immutable copy is cached and shared between callers.
				return Set.copyOf(values);
			}
		}

		return Set.of();
	}

	/**
	 * For a non-assignment factor, adds one invocation per prefix row for each row of every
	 * unplaced small assignment that would bind one of the factor's new variables. Example: access
	 * work 100, pending domains of 3 and 4 rows and 10 invocation rows add 70, giving 170. The
	 * original value stays when the sum is not larger or not finite.
	 */
	private double applyPendingSmallBindingAssignmentDomainWork(int factorIndex, long mask,
			long currentlyBoundVarMask, double accessWorkRows,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		if (!isFiniteNonNegative(accessWorkRows) || isBindingSetAssignment(factorIndex)) {
			return accessWorkRows;
		}

		double pendingDomainRows = pendingSmallBindingAssignmentRows(factorIndex, mask, currentlyBoundVarMask);
		// The negated comparison also rejects NaN.
		if (!(pendingDomainRows > 0.0)) {
			return accessWorkRows;
		}

		double adjustedWorkRows = accessWorkRows
				+ pendingDomainRows * effectiveInvocationRows(mask, prefixEstimate);
		return isFiniteNonNegative(adjustedWorkRows) && adjustedWorkRows > accessWorkRows
				? adjustedWorkRows
				: accessWorkRows;
	}

	/**
	 * Sums the output rows of unplaced small assignments, this factor excluded, that bind any
	 * variable this factor would introduce.
	 */
	private double pendingSmallBindingAssignmentRows(int factorIndex, long mask, long currentlyBoundVarMask) {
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

	/**
	 * Memoized product of placed small assignment domains. In the array form 0.0 marks an entry
	 * that is not yet computed, so a computed value of zero is recomputed on each call.
	 */
	private double finiteBindingAssignmentPrefixRows(long mask) {
		int stateIndex = stateMemoIndex(mask);
		if (stateIndex >= 0) {
			double rows = finiteBindingAssignmentPrefixRowsByState[stateIndex];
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
	 * Multiplies the row counts of placed small assignments with more than one row while
	 * collecting their variables, then applies the automatic filters fully covered by those
	 * variables. Example: placed assignments of 3 and 5 rows give 15 before filtering. An
	 * overflowing product returns Double.MAX_VALUE.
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
			// One-row and zero-row domains do not change the product, though their variables still
			// count as finite.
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

	/**
	 * Applies the enumerated pass ratio of each automatic filter whose required variables all come
	 * from placed assignments; 15 rows with a ratio of 0.2 give 3. Invalid ratios and ratios of 1
	 * are skipped.
	 */
	private double finiteBindingAssignmentFilterRows(long mask, long finiteVars, double rows) {
		// No automatic filters, no finite variables or at most one row leave the rows unchanged.
		if (automaticFilterMask == 0L || finiteVars == 0L || !isFiniteNonNegative(rows) || rows <= 1.0) {
			return rows;
		}

		double filteredRows = rows;
		long filters = automaticFilterMask;
		while (filters != 0L) {
			int filterIndex = Long.numberOfTrailingZeros(filters);
			filters &= filters - 1L;

			long requiredVars = deferredFilterRequiredVarMasks[filterIndex];
			if (requiredVars == 0L || (requiredVars & ~finiteVars) != 0L) {
				continue;
			}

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

	/**
	 * How many times a factor placed after mask is invoked: the prefix output rows (1 when unknown
	 * or not positive), raised to initialPrefixRows times the finite assignment product when that
	 * is larger. Example: a 4-row prefix, initialPrefixRows 2 and an assignment product of 6 give
	 * max(4, 12) = 12.
	 */
	private double effectiveInvocationRows(long mask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		double rows = prefixEstimate == null ? 1.0 : prefixEstimate.outputRows();
		if (!Double.isFinite(rows) || rows <= 0.0) {
			rows = 1.0;
		}

		double prefixRows = initialPrefixRows * finiteBindingAssignmentPrefixRows(mask);
		if (Double.isFinite(prefixRows) && prefixRows > rows) {
			rows = prefixRows;
		}

		return rows;
	}

	/**
	 * Unlike effectiveInvocationRows, this scales the prefix rows by initialPrefixRows instead of
	 * comparing with the assignment product; 4 prefix rows and initialPrefixRows 2 give 8.
	 */
	private double filteredFiniteBindingInvocationRows(SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		double rows = prefixEstimate == null ? 1.0 : prefixEstimate.outputRows();
		if (!Double.isFinite(rows) || rows <= 0.0) {
			rows = 1.0;
		}

		double prefixedRows = initialPrefixRows * rows;
		if (Double.isFinite(prefixedRows) && prefixedRows > 0.0) {
			rows = prefixedRows;
		}

		return rows;
	}

	/**
	 * Access work without the pending-guard and cartesian adjustments of factorPhysicalEstimate:
	 * the cost model's work rows when finite, otherwise factorAccessWorkRows on the factor's
	 * unconditioned rows.
	 */
	private double rawFactorAccessWorkRows(int factorIndex, long mask, long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		JoinFactorCostModel.FactorCostEstimate factorCostEstimate =
				factorCostEstimate(factorIndex, mask, currentlyBoundVarMask, prefixEstimate);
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

	/**
	 * For a factor that is not itself an rdf:type guard, adds the raw access work of unplaced
	 * guards whose subject this factor binds and which is already bound. The input is kept when
	 * the sum is not larger or not finite.
	 */
	private double applyPendingBoundSubjectTypeGuardWork(int factorIndex, long mask, long currentlyBoundVarMask,
			double accessWorkRows, SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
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

	/**
	 * Sums the raw access work of unplaced type guards that share a bound subject variable with
	 * this factor.
	 */
	private double pendingBoundSubjectTypeGuardWorkRows(int factorIndex, long mask, long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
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

			double guardWorkRows = rawFactorAccessWorkRows(i, mask, currentlyBoundVarMask, prefixEstimate);
			if (isFiniteNonNegative(guardWorkRows)) {
				rows += guardWorkRows;
			}
		}
		return rows;
	}

	/**
	 * When the factor shares no variable and completes no filter connection with the prefix, its
	 * access is repeated once per prefix row, a cartesian product. Example: 50 access rows after a
	 * 20-row prefix give 1000. The first step, small assignments and factors without runtime
	 * variables are exempt.
	 */
	private double applyDisconnectedCartesianExpansionWork(int factorIndex, long mask,
			double accessWorkRows, SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		if (mask == 0L
				|| prefixEstimate == null
				|| !isFiniteNonNegative(accessWorkRows)
				|| isSmallBindingSetAssignment(factorIndex)
				|| runtimeVarMasks[factorIndex] == 0L
				|| hasConnection(mask, factorIndex)) {
			return accessWorkRows;
		}

		// A pending broad bridge exempts the factor from repetition unless a smaller guard on
		// another endpoint is already placed.
		if (hasBroadPendingEndpointBridge(mask, factorIndex, prefixEstimate)
				&& !hasPreparedSmallerEndpointGuard(mask, factorIndex)) {
			return accessWorkRows;
		}

		double prefixRows = effectiveInvocationRows(mask, prefixEstimate);
		// Prefixes of one row or fewer cannot multiply the work.
		if (!Double.isFinite(prefixRows) || prefixRows <= 1.0) {
			return accessWorkRows;
		}

		double repeatedWorkRows = prefixRows * accessWorkRows;
		return isFiniteNonNegative(repeatedWorkRows) && repeatedWorkRows > accessWorkRows
				? repeatedWorkRows
				: accessWorkRows;
	}

	/**
	 * Looks for an unplaced statement pattern with distinct subject and object variables, one on
	 * the prefix side and the other on the factor, whose rows are at least three times the larger
	 * of prefix rows and factor rows.
	 */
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

		// Bridges are searched among unplaced factors other than the factor itself and other than
		// binding set assignments.
		long candidates = factorUniverseMask & ~mask & ~bit(factorIndex) & ~bindingSetAssignmentFactorMask;
		while (candidates != 0L) {
			int bridge = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			if (statementPatternBase(factors.get(bridge).tupleExpr()) == null) {
				continue;
			}

			long subjectVars = statementSubjectVarMask(bridge) & variableUniverseMask;
			long objectVars = statementObjectVarMask(bridge) & variableUniverseMask;
			// Patterns with a constant endpoint or the same variable at both ends cannot bridge
			// two sides.
			if (subjectVars == 0L || objectVars == 0L || (subjectVars & objectVars) != 0L) {
				continue;
			}

			boolean connectsEndpoints = ((subjectVars & prefixVars) != 0L && (objectVars & factorVars) != 0L)
					|| ((objectVars & prefixVars) != 0L && (subjectVars & factorVars) != 0L);
			if (connectsEndpoints && isBroadEndpointBridge(bridgeRows(bridge, null), prefixRows, factorRows)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sums the output rows of unplaced type guards whose subject this factor would introduce; a
	 * positive result marks the step as leaving a guard pending.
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

	/**
	 * An exact direct lookup on subject, predicate and object is charged only its access work; any
	 * other step also pays for every row it processes.
	 */
	private double factorStepWorkRows(FactorPhysicalEstimate physicalEstimate, double rowsProcessed) {
		if (isExactDirectLookup(physicalEstimate)) {
			return physicalEstimate.workRows();
		}
		return factorStepWorkRows(physicalEstimate.workRows(), rowsProcessed);
	}

	/**
	 * True for a direct lookup whose mask covers all three of S, P and O.
	 */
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

	/**
	 * Adds output rows to access work; if the sum is not finite or negative, the access work alone
	 * is returned, even when it is itself NaN.
	 */
	private double factorStepWorkRows(double accessWorkRows, double rowsProcessed) {
		double outputWorkRows = outputWorkRows(rowsProcessed);
		double totalWorkRows = accessWorkRows + outputWorkRows;
		if (Double.isFinite(totalWorkRows) && totalWorkRows >= 0.0) {
			return totalWorkRows;
		}
		return accessWorkRows;
	}

	/**
	 * Rows a step processes for work accounting. An endpoint preparation step counts only its own
	 * domain rows; a small assignment counts at least prefix rows times domain rows. Example: a
	 * 6-row assignment after 10 prefix rows processes at least 60 rows.
	 */
	private double rowsProcessedByStep(int factorIndex, long previousMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate, double estimatedRows) {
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
		// A domain below one row still counts as one copy of the prefix.
		double expandedRows = prefixRows * Math.max(1.0, domainRows);
		if (!isFiniteNonNegative(expandedRows)) {
			return estimatedRows;
		}
		if (!isFiniteNonNegative(estimatedRows)) {
			return expandedRows;
		}
		return Math.max(estimatedRows, expandedRows);
	}

	/**
	 * A step prepares an endpoint domain when it shares no variable with the prefix, no bound type
	 * guard is pending, no smaller guard on another endpoint is placed, and a broad unplaced
	 * bridge would join it to the prefix. Such a step is costed by its own rows rather than as a
	 * cartesian product.
	 */
	private boolean isEndpointDomainPreparationStep(int factorIndex, long previousMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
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
		return directlySharedVars == 0L
				&& hasBroadPendingEndpointBridge(previousMask, factorIndex, prefixEstimate);
	}

	/**
	 * For a type guard factor, true when a placed guard on a different subject has fewer rows than
	 * this one and a broad bridge links the two subjects.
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
			// Guards sharing the subject, with invalid rows, or at least as large as this factor
			// are not smaller endpoints.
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

	/**
	 * True when an unplaced type guard, the excluded factor aside, already has its subject bound.
	 */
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
	 * Summary of a plan's last factor step: the variables it introduced and whether it extended a
	 * pattern from bound subject to new object.
	 */
	private record ForwardChainState(long lastIntroducedVars, boolean previousStepForwardExpansion) {
	}

	/**
	 * For each unplaced non-assignment bridge that shares a variable with this factor and would
	 * introduce new variables, sums the rows of unplaced small assignments that bind one of the
	 * bridge's new variables but none of the factor's.
	 */
	private double delayedFiniteDomainBridgeRows(int factorIndex, long mask, long currentlyBoundVarMask) {
		long factorVars = bindingVarMasks[factorIndex];
		if (factorVars == 0L) {
			return 0.0;
		}
		// Records assignments already counted, so one assignment adds its rows once even when it
		// matches several bridges.
		long chargedAssignments = 0L;
		double rows = 0.0;
		long bridgeCandidates = factorUniverseMask & ~mask & ~bit(factorIndex)
				& ~bindingSetAssignmentFactorMask;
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
		return isFiniteNonNegative(rows) ? rows : 0.0;
	}

	/**
	 * For each unplaced small assignment disjoint from this factor, finds the cheapest legal
	 * bridge that would join both once this factor and the assignment are placed, and sums those
	 * cheapest raw access costs. Assignments with no such bridge add nothing.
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
	 * Multiplies the domains of unplaced small assignments, in index order, until all missing
	 * variables are covered. Returns 0 when coverage stays incomplete or a domain is invalid, and
	 * 1 when nothing is missing. Example: missing {x, y} with a 3-row assignment on x and a 4-row
	 * one on y gives 12.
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
			rows *= Math.max(1.0, assignmentRows);
			remainingMissingVars &= ~coveredVars;
			if (remainingMissingVars == 0L) {
				return isFiniteNonNegative(rows) ? rows : 0.0;
			}
		}
		return 0.0;
	}

	/**
	 * When the candidate walks a pattern backwards (object bound, subject not), finds the cheapest
	 * unplaced pattern with the same constant predicate that would extend forward from an anchored
	 * subject. It charges that pattern's delayed work plus the candidate's own work again; without
	 * such a continuation the charge is 0.
	 */
	private double delayedForwardContinuationWorkRows(StatePlan prefix, int candidate, double candidateWorkRows) {
		if (prefix == null || prefix.orderSize() == 0 || !isFiniteNonNegative(candidateWorkRows)
				|| !isReverseExpansion(candidate, prefix.mask())) {
			return 0.0;
		}
		// Without a placed statement pattern there is no chain to continue.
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

	/**
	 * True when any placed factor is a statement pattern, possibly wrapped in filters.
	 */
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
	 * When the candidate is a leaf on the variables the last step introduced, or a weakly filtered
	 * factor joining them, finds the cheapest legal unplaced bridge continuing from those
	 * variables whose work is within three times the candidate's plus four rows. That bridge's
	 * work is charged, and a weak filtered leaf is also charged its own work again.
	 */
	private double delayedLatestBridgeUnlockWorkRows(StatePlan prefix, int candidate, double candidateWorkRows) {
		if (prefix == null || prefix.orderSize() == 0 || !isFiniteNonNegative(candidateWorkRows)) {
			return 0.0;
		}
		ForwardChainState chain = forwardChainState(prefix);
		long lastIntroducedVars = chain.lastIntroducedVars();
		// A plan whose last step introduced nothing has no latest variables to continue from.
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
			if (stepWorkComparable(bridgeWorkRows, candidateWorkRows, ANCHOR_BRIDGE_MAX_STEP_WORK_RATIO)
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
	 * A filter-wrapped factor that joins the latest variables, passes more than half of its rows
	 * through its local filter, and is either an anchor leaf or has no future join connections.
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
	 * Replays the plan order from an empty mask to find the variables introduced by the final
	 * factor step and whether that step was a forward expansion.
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

	/**
	 * Thin wrapper so cost vectors in this class are built in one place.
	 */
	private JoinCostVector costVector(
			double totalWorkRows,
			double finalRows,
			double maxIntermediateRows,
			double uncertaintyRows,
			double cartesianWorkRows) {
		return JoinCostVector.of(totalWorkRows, finalRows, maxIntermediateRows, uncertaintyRows, cartesianWorkRows);
	}

	/**
	 * Cartesian component charged for a step. It is zero when the candidate connects to the
	 * prefix, when the candidate or the whole prefix is singleton assignments, or when a variable
	 * path will link the two later; otherwise it is the larger of step work and the rows entering
	 * the step.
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
		// Endpoint preparation steps are charged without checking for a later variable path.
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
	 * An empty mask returns false; otherwise every placed factor must be a singleton assignment.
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
	 * A small assignment estimated at one row or fewer; unlike singleBindingSetAssignmentFactors
	 * this uses the estimate rather than counting binding sets.
	 */
	private boolean isSingletonBindingSetAssignment(int factorIndex) {
		return isSmallBindingSetAssignment(factorIndex) && isFiniteNonNegative(factorOutputRows[factorIndex])
				&& factorOutputRows[factorIndex] <= 1.0;
	}

	/**
	 * When a non-guard step introduces a variable that an unplaced type guard will later narrow,
	 * reports the entering rows (or the factor's rows, or 1) as uncertainty. Guards themselves and
	 * steps with no pending guard report 0.
	 */
	private double pendingSubjectTypeGuardUncertaintyRows(
			int factorIndex,
			long mask,
			long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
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
	 * Charges the pending-guard rows as extra work only when a physically comparable access uses
	 * the predicate but neither subject nor object, that is, a predicate scan.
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
	 * Penalizes seeding with a non-guard factor whose new variables a smaller pending type guard
	 * would narrow, unless the seed unlocks a nested filter, is strongly filtered locally, or
	 * unlocks a strong deferred filter. The charge is seed rows times the larger of the narrower
	 * guard rows and the rows of factors continuing from the guarded subject. Example: 1000 seed
	 * rows and a 10-row guard with 30 continuation rows give 30000.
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
		double workRows = seedRows * delayedRows;
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * Sums the rows of unplaced guards on introduced variables that are smaller than the seed
	 * rows; larger guards would not narrow the seed.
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

	/**
	 * Strong means a local pass ratio of at most 0.25.
	 */
	private boolean hasStrongSelectiveLocalFilter(int factorIndex, long currentlyBoundVarMask) {
		double passRatio = localFilterPassRatio(factorIndex, currentlyBoundVarMask);
		return isValidPassRatio(passRatio) && passRatio <= 0.25;
	}

	/**
	 * Checks the filters unlocked by this factor alone against the 0.25 seed threshold.
	 */
	private boolean unlocksStrongSelectiveDeferredFilterOnSeed(int factorIndex) {
		double passRatio = newlyUnlockedFilterPassRatio(0L, bit(factorIndex));
		return isValidPassRatio(passRatio) && passRatio <= SEED_FILTER_ROW_FLOW_MAX_PASS_RATIO;
	}

	/**
	 * For a seed whose filtering is weak, charges each unplaced non-guard statement bridge with
	 * one endpoint among the seed's new variables and a type guard on the other endpoint: the
	 * bridge's delayed work (at least 1) plus the cheapest guard's work.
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
			// When both endpoints or neither are seed variables, guardedEndpointVars stays 0, the
			// guard work is 0 and the bridge is skipped.
			if ((subjectVars & seedVars) != 0L && (objectVars & seedVars) == 0L) {
				guardedEndpointVars = objectVars;
			} else if ((objectVars & seedVars) != 0L && (subjectVars & seedVars) == 0L) {
				guardedEndpointVars = subjectVars;
			}
			double guardWorkRows = cheapestPendingSubjectTypeGuardWorkRows(guardedEndpointVars, seedMask | bit(bridge),
					seedEstimate);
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

	/**
	 * Builds the next StatePlan by appending candidate to prefix, or returns null when the
	 * candidate needs variables that are still unbound. It estimates the join, caps the entering
	 * rows, applies newly unlocked filters, computes processed rows and base step work, then adds
	 * each look-ahead penalty that is positive while step work is finite. The new node finally
	 * absorbs every eligible automatic filter.
	 */
	private StatePlan extendPlan(StatePlan prefix, int candidate) {
		long mask = prefix.mask();
		long currentBoundVarMask = prefix.boundVarMask();
		if (!isFactorActionLegal(candidate, currentBoundVarMask)) {
			return null;
		}
		// The join estimate comes from the prefix and the candidate's unconditioned estimate,
		// using the shared sketch intersection cache.
		SketchBasedJoinEstimator.JoinStepEstimate step = estimateTransition(prefix.estimate(), candidate);
		long nextMask = mask | bit(candidate);
		SketchBasedJoinEstimator.TuplePlanEstimate conditionedEstimate = conditionedFactorEstimate(candidate,
				currentBoundVarMask);
		// Physical cost uses the candidate conditioned on the variables bound before it.
		FactorPhysicalEstimate physicalEstimate = factorPhysicalEstimate(candidate, mask, currentBoundVarMask,
				conditionedEstimate.outputRows(), prefix.estimate());
		// Entering rows start from the join estimate, capped for exact lookups that bind nothing
		// new and then for small assignment row flow.
		SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate = rowsEnteringEstimate(mask, candidate,
				prefix.estimate(), step);
		rowsEnteringEstimate = finiteBindingAssignmentRowFlowEstimate(candidate, prefix.estimate(),
				rowsEnteringEstimate);
		// Kept before unlocked filters are applied; cartesian work and intermediate rows use this
		// unfiltered count.
		SketchBasedJoinEstimator.TuplePlanEstimate rowsBeforeUnlockedFilters = rowsEnteringEstimate;
		// Computed before filters shrink the estimate, so physical row flow is compared with
		// unfiltered rows.
		double physicalRowFlowRows = physicalRowFlowRows(candidate, mask, currentBoundVarMask, prefix.estimate(),
				rowsEnteringEstimate, physicalEstimate);
		rowsEnteringEstimate = applyUnlockedFilters(mask, nextMask, rowsEnteringEstimate);
		boolean endpointDomainPreparation = isEndpointDomainPreparationStep(candidate, mask, prefix.estimate());
		double rowsProcessed = rowsProcessedByStep(candidate, mask, prefix.estimate(),
				rowsEnteringEstimate.outputRows());
		// Physical row flow may only raise the processed rows.
		if (isFiniteNonNegative(physicalRowFlowRows) && physicalRowFlowRows > rowsProcessed) {
			rowsProcessed = physicalRowFlowRows;
		}
		rowsProcessed = delayedBindingAssignmentRowsProcessed(prefix, candidate, nextMask, rowsEnteringEstimate,
				rowsProcessed);
		double stepWorkRows = factorStepWorkRows(physicalEstimate, rowsProcessed);
		double filterOnlyFiniteExpansionWorkRows = filterOnlyFiniteExpansionWorkRows(prefix, candidate);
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
		// Both forward continuation penalties take stepWorkRows as it stands here, before
		// cartesian and guard penalties are added.
		double forwardContinuationWorkRows = delayedForwardContinuationWorkRows(prefix, candidate, stepWorkRows)
				+ delayedLatestBridgeUnlockWorkRows(prefix, candidate, stepWorkRows);
		if (forwardContinuationWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += forwardContinuationWorkRows;
		}
		// The filtered entering estimate becomes the node's output estimate.
		SketchBasedJoinEstimator.TuplePlanEstimate nextEstimate = rowsEnteringEstimate;
		double cartesianStepWorkRows = cartesianWorkRows(mask, candidate, stepWorkRows,
				rowsBeforeUnlockedFilters, endpointDomainPreparation);
		if (cartesianStepWorkRows > 0.0 && isFiniteNonNegative(stepWorkRows)) {
			stepWorkRows += cartesianStepWorkRows;
		}
		// Cartesian cost accumulates along the chain; disconnected finite expansion counts as
		// cartesian work as well as step work.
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
		// Uncertainty accumulates the delayed penalties that were added to step work, plus the
		// pending guard rows, on top of the prefix's uncertainty.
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
		// The step's largest row count among processed, unfiltered, filtered and output rows feeds
		// the running maximum.
		double stepIntermediateRows = maxFinite(rowsProcessed,
				rowsBeforeUnlockedFilters.outputRows(),
				rowsEnteringEstimate.outputRows(),
				nextEstimate.outputRows());
		double maxIntermediateRows = Math.max(prefix.costVector().maxIntermediateRows(), stepIntermediateRows);
		JoinCostVector costVector = costVector(prefix.totalWork() + stepWorkRows,
				nextEstimate.outputRows(), maxIntermediateRows, uncertaintyRows, cartesianWorkRows);
		// lastFactor and lastAction are both the candidate for a factor step; the bound mask is
		// recomputed from the new factor mask, and applied filters are inherited.
		StatePlan extended = new StatePlan(nextMask, prefix, candidate, candidate, physicalEstimate,
				prefix.orderSize() + 1, nextEstimate, prefix.totalWork() + stepWorkRows, costVector,
				prefix.appliedFilterMask(), prefix.actionSize() + 1, boundVariableMask(nextMask));
		// Automatic filters are applied at once, so the memo planner never offers them as separate
		// choices.
		return applyAutomaticFilterActions(extended);
	}

	/**
	 * Sums the action work of eligible, unapplied, non-automatic EXISTS filters whose required
	 * variables the candidate does not introduce, priced at the prefix's rows and bindings.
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
	 * Returns a node that applies one deferred filter to the prefix, or the prefix itself when the
	 * filter is already applied or not fully bound; callers detect no progress by identity. The
	 * new node keeps the factor mask and order, sets the filter bit, adds filter work plus the
	 * work of bound pending type guards for nested filters, and shrinks rows by the pass ratio.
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
		// The maximum intermediate rows consider the rows both before and after filtering.
		double maxIntermediateRows = Math.max(prefix.costVector().maxIntermediateRows(),
				maxFinite(prefix.estimate().outputRows(), nextEstimate.outputRows(), 0.0));
		double uncertaintyRows = prefix.costVector().uncertaintyRows()
				+ filterUncertaintyRows(filter, prefix.estimate(), prefix.mask());
		JoinCostVector costVector = costVector(totalWork, nextEstimate.outputRows(),
				maxIntermediateRows, uncertaintyRows, prefix.costVector().cartesianWorkRows());
		// -1 as lastFactor, factors.size() + filterIndex as action and a null physical estimate
		// encode a filter step; order size stays the same and action size grows by one.
		return new StatePlan(prefix.mask(), prefix, -1, factors.size() + filterIndex, null,
				prefix.orderSize(), nextEstimate, totalWork, costVector, nextAppliedFilterMask,
				prefix.actionSize() + 1, currentBoundVarMask);
	}

	/**
	 * Zero for non-nested filters whose condition cost is not positive; otherwise nested
	 * invocation work or, for a costly non-nested filter, the entering rows.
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
	 * For a nested filter, sums the raw access work of unplaced type guards whose subject is one
	 * of the filter's bound required variables and whose own variables are all bound already.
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
	 * Scales the estimate's rows by the filter's pass ratio; invalid ratios and ratios of 1 leave
	 * it unchanged.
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
	 * Nested filters use the sketch-based EXISTS ratio, or 1 when unknown; other filters prefer
	 * the enumerated finite-domain ratio over their own estimate.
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
	 * No uncertainty when the ratio is enumerated exactly; all entering rows when no ratio is
	 * known at all; otherwise entering rows times the gap between the upper bound and the raw
	 * ratio. Example: 1000 rows with raw 0.1 and upper bound 0.3 give 200.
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
	 * A filter without a condition expression has no enumerable ratio.
	 */
	private double finiteDomainFilterPassRatio(JoinOrderPlanner.FilterConstraint filter, long factorMask) {
		Optional<ValueExpr> condition = filter.getCondition();
		if (condition.isEmpty()) {
			return Double.NaN;
		}
		return finiteDomainConditionPassRatio(condition.get(), factorMask);
	}

	/**
	 * Memoized per condition object identity and factor mask, including NaN results, so each pair
	 * is computed once.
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
	 * Tries full enumeration first; otherwise handles variable-to-variable =, != and sameTerm by
	 * comparing the two domains.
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
	 * Enumerates every combination of the condition's variable domains from placed small
	 * assignments and returns the fraction that satisfies it. Example: x in {a, b} and y in {a, c}
	 * with x = y match 1 of 4 combinations, giving 0.25. NaN when any variable lacks a domain or
	 * evaluation hits an unsupported expression.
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
			if (values.isEmpty() || totalBindings > FINITE_DOMAIN_FILTER_MAX_ENUMERATED_BINDINGS / values.size()) {
				return Double.NaN;
			}
			totalBindings *= values.size();
			domains.add(new ArrayList<>(values));
		}
		if (totalBindings <= 0) {
			return Double.NaN;
		}
		Value[] bindings = new Value[names.size()];
		// The bindings array is reused across the whole recursion, one slot per variable.
		int matchingBindings = enumerateFiniteConditionMatches(condition, names, domains, bindings, 0);
		if (matchingBindings < 0) {
			return Double.NaN;
		}
		return Math.clamp((double) matchingBindings / (double) totalBindings, 0.0, 1.0);
	}

	/**
	 * Counts physical components, the components that need planning (those not made only of small
	 * assignments), edges and variables, and flags the factor/variable graph as cyclic or dense
	 * when edges differ from nodes minus components. Example: two factors whose only variable is
	 * ?x form one component of 3 nodes and 2 edges, so the graph is acyclic. The result is only
	 * recorded as a debug line, and null is returned, so plan() continues.
	 */
	private SketchBasedJoinEstimator.SketchPlannerPath classifyGraph() {
		List<Set<Integer>> physicalComponents = physicalComponents();
		int physicalComponentCount = physicalComponents.size();
		Set<Integer> requiredFactors = new LinkedHashSet<>();
		int requiredPhysicalComponentCount = 0;
		for (Set<Integer> component : physicalComponents) {
			if (!isIgnorableSmallBindingSetAssignmentComponent(component)) {
				requiredPhysicalComponentCount++;
				requiredFactors.addAll(component);
			}
		}
		int edgeCount = 0;
		Set<String> allVariables = new LinkedHashSet<>();
		for (PlanFactor factor : factors) {
			edgeCount += factor.arity();
			allVariables.addAll(factor.connectivityVars());
		}

		// an acyclic factor/variable graph has exactly nodes - components edges
		int graphRank = factors.size() + allVariables.size() - physicalComponentCount;
		boolean cyclicOrDense = edgeCount != graphRank;

		recordDebug("graph classification: physicalComponents=" + physicalComponentCount
				+ " requiredPhysicalComponents=" + requiredPhysicalComponentCount
				+ " variables=" + new TreeSet<>(allVariables)
				+ " edgeCount=" + edgeCount
				+ " cyclicOrDense=" + cyclicOrDense);

		return null;
	}

	/**
	 * Splits factors into connected components over shared connectivity variables, started from
	 * the lowest unvisited factor index.
	 */
	private List<Set<Integer>> physicalComponents() {
		Set<Integer> seenFactors = new LinkedHashSet<>();
		List<Set<Integer>> components = new ArrayList<>();
		for (int i = 0; i < factors.size(); i++) {
			if (!seenFactors.contains(i)) {
				components.add(physicalComponent(i, seenFactors));
			}
		}
		return List.copyOf(components);
	}

	/**
	 * Breadth-first search that alternates factor nodes (Integer) and variable nodes (String) in
	 * one queue, marking each reached factor in seenFactors so the caller starts new components
	 * only from unvisited ones. Each variable node scans all factors, so the cost grows with
	 * variables times factors.
	 */
	private Set<Integer> physicalComponent(int startFactor, Set<Integer> seenFactors) {
		Set<Integer> component = new LinkedHashSet<>();
		Set<String> seenVariables = new LinkedHashSet<>();
		ArrayDeque<Object> queue = new ArrayDeque<>();
		queue.add(startFactor);
		seenFactors.add(startFactor);
		component.add(startFactor);
		while (!queue.isEmpty()) {
			Object node = queue.removeFirst();
			if (node instanceof Integer i) {
				for (String variable : factors.get(i).connectivityVars()) {
					if (seenVariables.add(variable)) {
						queue.addLast(variable);
					}
				}
			} else {
				String variable = (String) node;
				for (int i = 0; i < factors.size(); i++) {
					if (seenFactors.contains(i)) {
						continue;
					}
					if (factors.get(i).connectivityVars().contains(variable)) {
						seenFactors.add(i);
						component.add(i);
						queue.addLast(i);
					}
				}
			}
		}
		return Set.copyOf(component);
	}

	/**
	 * An empty component is not ignorable; otherwise every member must be a small assignment.
	 */
	private boolean isIgnorableSmallBindingSetAssignmentComponent(Set<Integer> component) {
		if (component.isEmpty()) {
			return false;
		}
		for (Integer factorIndex : component) {
			if (!isSmallBindingSetAssignment(factorIndex)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the lowest-index assignment among those given that is legal under mask, or -1.
	 */
	private int firstLegalSingleBindingSetAssignment(long assignments, long mask) {
		while (assignments != 0L) {
			int factorIndex = Long.numberOfTrailingZeros(assignments);
			assignments &= assignments - 1L;
			if (isFactorActionLegal(factorIndex, mask)) {
				return factorIndex;
			}
		}
		return -1;
	}

	/**
	 * Search seeding applies every delay rule.
	 */
	private StatePlan seedPlan(int factorIndex) {
		return seedPlan(factorIndex, true);
	}

	/**
	 * Builds a one-factor plan, or null when the factor is illegal or, during search, delayed.
	 * Base work comes from rows processed and the physical estimate, then each seed look-ahead
	 * penalty is added when positive. Fixed-order estimation passes applySearchDelays false, so
	 * only legality can reject its seed.
	 */
	private StatePlan seedPlan(int factorIndex, boolean applySearchDelays) {
		if (!isFactorActionLegal(factorIndex, initiallyBoundVarMask)) {
			return null;
		}
		int singleAssignment = firstLegalSingleBindingSetAssignment(singleBindingSetAssignmentFactorMask,
				initiallyBoundVarMask);
		// During search, when a legal single-row binding set assignment exists, only that
		// assignment may seed.
		if (applySearchDelays && singleAssignment >= 0 && factorIndex != singleAssignment) {
			// A legal single-row assignment therefore always comes first in searched plans.
			return null;
		}
		if (applySearchDelays && shouldDelayUnfilteredFiniteSeed(factorIndex)) {
			return null;
		}
		if (applySearchDelays && shouldDelayFiniteLookupGuardedSeed(factorIndex)) {
			return null;
		}
		long mask = bit(factorIndex);
		PlanFactor factor = factors.get(factorIndex);
		SketchBasedJoinEstimator.TuplePlanEstimate conditionedEstimate =
				conditionedFactorEstimate(factorIndex, initiallyBoundVarMask);
		FactorPhysicalEstimate physicalEstimate = factorPhysicalEstimate(
				factorIndex, 0L, initiallyBoundVarMask, conditionedEstimate.outputRows(), null);
		SketchBasedJoinEstimator.TuplePlanEstimate rowsProcessedEstimate = factor.estimate();
		// Only strongly selective unlocked filters (combined pass ratio at most 0.25) shrink the
		// seed's rows here.
		if (appliesSelectiveSeedFilterRowFlow(mask)) {
			rowsProcessedEstimate = applyUnlockedFilters(0L, mask, rowsProcessedEstimate);
		}
		// A seed has no prefix, so a small assignment counts just its own domain.
		double rowsProcessed = rowsProcessedByStep(factorIndex, 0L, null, rowsProcessedEstimate.outputRows());
		double stepWorkRows = factorStepWorkRows(physicalEstimate, rowsProcessed);
		SketchBasedJoinEstimator.TuplePlanEstimate planEstimate = rowsProcessedEstimate;
		double delayedNestedFilterExpansionWorkRows = delayedNestedFilterExpansionWorkRows(
				factorIndex, 0L, initiallyBoundVarMask, null);
		if (delayedNestedFilterExpansionWorkRows > 0.0) {
			if (isFiniteNonNegative(stepWorkRows)) {
				stepWorkRows += delayedNestedFilterExpansionWorkRows;
			}
		}
		double delayedFiniteDomainWorkRows = delayedFiniteDomainWorkRows(
				factorIndex, 0L, initiallyBoundVarMask, null, rowsProcessedEstimate);
		if (delayedFiniteDomainWorkRows > 0.0) {
			if (isFiniteNonNegative(stepWorkRows)) {
				stepWorkRows += delayedFiniteDomainWorkRows;
			}
		}
		double delayedFiniteInteractionWorkRows = delayedFiniteInteractionWorkRows(
				factorIndex, 0L, initiallyBoundVarMask, null, planEstimate);
		if (delayedFiniteInteractionWorkRows > 0.0) {
			if (isFiniteNonNegative(stepWorkRows)) {
				stepWorkRows += delayedFiniteInteractionWorkRows;
			}
		}
		double anchoredSeedWorkRows = delayedAnchoredSeedWorkRows(factorIndex, mask, planEstimate);
		if (anchoredSeedWorkRows > 0.0) {
			if (isFiniteNonNegative(stepWorkRows)) {
				stepWorkRows += anchoredSeedWorkRows;
			}
		}
		double pendingSubjectTypeGuardUncertaintyRows = pendingSubjectTypeGuardUncertaintyRows(
				factorIndex, 0L, initiallyBoundVarMask, rowsProcessedEstimate);
		double pendingPredicateOnlySubjectTypeGuardWorkRows = pendingPredicateOnlySubjectTypeGuardWorkRows(
				physicalEstimate, pendingSubjectTypeGuardUncertaintyRows);
		if (pendingPredicateOnlySubjectTypeGuardWorkRows > 0.0) {
			if (isFiniteNonNegative(stepWorkRows)) {
				stepWorkRows += pendingPredicateOnlySubjectTypeGuardWorkRows;
			}
		}
		double subjectTypeGuardSeedWorkRows = delayedSubjectTypeGuardSeedWorkRows(
				factorIndex, initiallyBoundVarMask, planEstimate);
		if (subjectTypeGuardSeedWorkRows > 0.0) {
			if (isFiniteNonNegative(stepWorkRows)) {
				stepWorkRows += subjectTypeGuardSeedWorkRows;
			}
		}
		double endpointSubjectTypeGuardSeedWorkRows = delayedEndpointSubjectTypeGuardSeedWorkRows(
				factorIndex, initiallyBoundVarMask, mask, planEstimate);
		if (endpointSubjectTypeGuardSeedWorkRows > 0.0) {
			if (isFiniteNonNegative(stepWorkRows)) {
				stepWorkRows += endpointSubjectTypeGuardSeedWorkRows;
			}
		}
		double delayedSubjectBridgeWorkRows = delayedSubjectBridgeWorkRows(
				factorIndex, 0L, initiallyBoundVarMask, planEstimate);
		if (delayedSubjectBridgeWorkRows > 0.0) {
			if (isFiniteNonNegative(stepWorkRows)) {
				stepWorkRows += delayedSubjectBridgeWorkRows;
			}
		}
		double delayedNestedEndpointBridgeWorkRows = delayedNestedEndpointBridgeWorkRows(
				factorIndex, mask, planEstimate);
		if (delayedNestedEndpointBridgeWorkRows > 0.0) {
			if (isFiniteNonNegative(stepWorkRows)) {
				stepWorkRows += delayedNestedEndpointBridgeWorkRows;
			}
		}
		double delayedBroadBridgeEndpointPrepWorkRows = delayedBroadBridgeEndpointPrepWorkRows(
				factorIndex, mask, planEstimate);
		if (delayedBroadBridgeEndpointPrepWorkRows > 0.0) {
			if (isFiniteNonNegative(stepWorkRows)) {
				stepWorkRows += delayedBroadBridgeEndpointPrepWorkRows;
			}
		}
		double disconnectedSeedPreparationRows = delayedDisconnectedFiniteSeedWorkRows(factorIndex, mask,
				planEstimate);
		if (disconnectedSeedPreparationRows > 0.0) {
			if (isFiniteNonNegative(stepWorkRows)) {
				stepWorkRows += disconnectedSeedPreparationRows;
			}
		}
		// Seed uncertainty sums the pending guard rows and most penalties; predicate-only guard
		// work, broad bridge endpoint preparation and disconnected seed preparation are left out.
		double finiteDomainProductRows = pendingSubjectTypeGuardUncertaintyRows
				+ anchoredSeedWorkRows
				+ delayedNestedFilterExpansionWorkRows
				+ delayedFiniteDomainWorkRows
				+ delayedFiniteInteractionWorkRows
				+ delayedSubjectBridgeWorkRows
				+ delayedNestedEndpointBridgeWorkRows
				+ subjectTypeGuardSeedWorkRows
				+ endpointSubjectTypeGuardSeedWorkRows;
		// The seed's maximum intermediate rows start at its processed rows, and its cartesian work
		// at its disconnected preparation rows.
		JoinCostVector costVector = costVector(stepWorkRows, planEstimate.outputRows(), rowsProcessed,
				finiteDomainProductRows, disconnectedSeedPreparationRows);
		StatePlan plan = new StatePlan(mask,
				null,
				factorIndex,
				factorIndex,
				physicalEstimate,
				1,
				planEstimate,
				stepWorkRows,
				costVector,
				0L,
				1,
				boundVariableMask(mask));
		return applyAutomaticFilterActions(plan);
	}

	/**
	 * Delays seeding with a multi-row small assignment whose variables appear in no multi-variable
	 * filter while another small assignment does, so filter-linked domains seed first.
	 */
	private boolean shouldDelayUnfilteredFiniteSeed(int factorIndex) {
		if (isSingleBindingSetAssignment(factorIndex)) {
			return false;
		}
		if (!isSmallBindingSetAssignment(factorIndex)) {
			return false;
		}
		long seedVars = bindingVarMasks[factorIndex] & variableUniverseMask;
		if (finiteFilterParticipationCount(seedVars) > 0) {
			return false;
		}
		long pendingAssignments = smallBindingSetAssignmentFactorMask & ~bit(factorIndex);
		while (pendingAssignments != 0L) {
			int assignmentIndex = Long.numberOfTrailingZeros(pendingAssignments);
			pendingAssignments &= pendingAssignments - 1L;
			if (finiteFilterParticipationCount(bindingVarMasks[assignmentIndex] & variableUniverseMask) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Delays seeding with a statement pattern that is not an exact direct lookup when legal small
	 * assignments could bind its missing lookup variables first: always when they cover all
	 * missing variables, otherwise only for broad lookups of at least 1000 access rows.
	 */
	private boolean shouldDelayFiniteLookupGuardedSeed(int factorIndex) {
		if (isBindingSetAssignment(factorIndex)) {
			return false;
		}
		if (statementPatternFactor(factorIndex) == null) {
			return false;
		}
		long pendingAssignments = smallBindingSetAssignmentFactorMask;
		if (pendingAssignments == 0L) {
			return false;
		}
		long legalPendingAssignments = 0L;
		while (pendingAssignments != 0L) {
			int assignmentIndex = Long.numberOfTrailingZeros(pendingAssignments);
			pendingAssignments &= pendingAssignments - 1L;
			if (isFactorActionLegal(assignmentIndex, initiallyBoundVarMask)) {
				legalPendingAssignments |= bit(assignmentIndex);
			}
		}
		if (legalPendingAssignments == 0L) {
			return false;
		}
		// Only variables that the assignments bind and that are not bound initially can help the
		// lookup.
		long pendingAssignmentVars = assignmentVariableMask(legalPendingAssignments)
				& ~initiallyBoundVarMask;
		if (pendingAssignmentVars == 0L) {
			return false;
		}
		SketchBasedJoinEstimator.TuplePlanEstimate conditionedEstimate =
				conditionedFactorEstimate(factorIndex, initiallyBoundVarMask);
		FactorPhysicalEstimate physicalEstimate = factorPhysicalEstimate(
				factorIndex, 0L, initiallyBoundVarMask, conditionedEstimate.outputRows(), null);
		if (isExactStatementDirectLookup(physicalEstimate)) {
			return false;
		}
		long missingLookupVars = missingExactLookupVariableMask(
				factorIndex, physicalEstimate.lookupComponentMask(), initiallyBoundVarMask);
		if (missingLookupVars != 0L && (missingLookupVars & ~pendingAssignmentVars) == 0L) {
			return true;
		}
		return shouldDelayBroadLookupForFinitePrefixGuard(
				physicalEstimate, missingLookupVars, pendingAssignmentVars);
	}

	/**
	 * True when the filters this seed alone unlocks have a combined pass ratio of at most 0.25.
	 */
	private boolean appliesSelectiveSeedFilterRowFlow(long seedMask) {
		double newlyUnlockedPassRatio = newlyUnlockedFilterPassRatio(0L, seedMask);
		return isValidPassRatio(newlyUnlockedPassRatio) && newlyUnlockedPassRatio <= SEED_FILTER_ROW_FLOW_MAX_PASS_RATIO;
	}

	/**
	 * With initially bound variables on the seed's endpoints, charges each other same-predicate
	 * pattern also anchored on an initial binding whose seed cost is below this seed's, by how
	 * much more it would cost after this seed than as a seed. Example: a rival seeding at 10 rows
	 * but costing 60 after this seed adds 50.
	 */
	private double delayedAnchoredSeedWorkRows(
			int factorIndex,
			long seedMask,
			SketchBasedJoinEstimator.TuplePlanEstimate seedEstimate) {
		if (initiallyBoundVarMask == 0L || seedEstimate == null) {
			return 0.0;
		}
		long seedEndpointVars = statementEndpointVarMask(factorIndex) & initiallyBoundVarMask;
		if (seedEndpointVars == 0L) {
			return 0.0;
		}
		double currentSeedWorkRows = seedStepWorkRows(factorIndex);
		if (!isFiniteNonNegative(currentSeedWorkRows)) {
			return 0.0;
		}
		double delayedWorkRows = 0.0;
		long candidates = factorUniverseMask & ~bit(factorIndex);
		while (candidates != 0L) {
			int candidate = Long.numberOfTrailingZeros(candidates);
			candidates &= candidates - 1L;
			if (!sameConstantPredicate(factorIndex, candidate)) {
				continue;
			}
			if ((statementEndpointVarMask(candidate) & initiallyBoundVarMask) == 0L) {
				continue;
			}
			double delayedCandidateSeedWorkRows = seedStepWorkRows(candidate);
			double delayedCandidateStepWorkRows = delayedStepWorkRows(candidate, seedMask, seedEstimate);
			if (isFiniteNonNegative(delayedCandidateSeedWorkRows)
					&& delayedCandidateSeedWorkRows < currentSeedWorkRows
					&& isFiniteNonNegative(delayedCandidateStepWorkRows)
					&& delayedCandidateStepWorkRows > delayedCandidateSeedWorkRows) {
				delayedWorkRows += delayedCandidateStepWorkRows - delayedCandidateSeedWorkRows;
			}
		}
		return isFiniteNonNegative(delayedWorkRows) ? delayedWorkRows : 0.0;
	}

	/**
	 * Base seed work with no look-ahead penalties or seed filters; rows processed use the
	 * unconditioned factor estimate.
	 */
	private double seedStepWorkRows(int factorIndex) {
		SketchBasedJoinEstimator.TuplePlanEstimate conditionedEstimate =
				conditionedFactorEstimate(factorIndex, initiallyBoundVarMask);
		FactorPhysicalEstimate physicalEstimate = factorPhysicalEstimate(
				factorIndex, 0L, initiallyBoundVarMask, conditionedEstimate.outputRows(), null);
		SketchBasedJoinEstimator.TuplePlanEstimate factorEstimate = factors.get(factorIndex).estimate();
		double rowsProcessed = rowsProcessedByStep(factorIndex, 0L, null, factorEstimate.outputRows());
		return factorStepWorkRows(physicalEstimate, rowsProcessed);
	}

	/**
	 * Base work the factor would have if placed directly after previousMask, with no look-ahead
	 * penalties or unlocked filters; many penalties use it to price a future step.
	 */
	private double delayedStepWorkRows(
			int factorIndex,
			long previousMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		long prefixVars = boundVariableMask(previousMask);
		SketchBasedJoinEstimator.JoinStepEstimate estimate =
				estimateTransition(prefixEstimate, factorIndex);
		SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate =
				rowsEnteringEstimate(previousMask, factorIndex, prefixEstimate, estimate);
		SketchBasedJoinEstimator.TuplePlanEstimate conditionedEstimate =
				conditionedFactorEstimate(factorIndex, prefixVars);
		FactorPhysicalEstimate physicalEstimate = factorPhysicalEstimate(
				factorIndex, previousMask, prefixVars, conditionedEstimate.outputRows(), prefixEstimate);
		double rowsProcessed = rowsProcessedByStep(
				factorIndex, previousMask, prefixEstimate, rowsEnteringEstimate.outputRows());
		return factorStepWorkRows(physicalEstimate, rowsProcessed);
	}

    /**
     * Result of plan() or estimateFixedOrder(): either an empty plan with a rejection path or a
     * plan with ROBUST_USED, always with a copy of the diagnostics recorded so far and the
     * rejected factor's description when known.
     */
    record PlanOutcome(Optional<JoinOrderPlanner.JoinOrderPlan> plan, SketchBasedJoinEstimator.SketchPlannerPath path,
            List<String> diagnostics, String rejectedFactor) {
    }

    /**
     * Factors on success, or an empty list with the rejection path and the offending expression.
     */
    private record FactorBuildResult(List<PlanFactor> factors, SketchBasedJoinEstimator.SketchPlannerPath rejectionPath,
            TupleExpr rejectedFactor) {
    }

    /**
     * Costs the factors in their given order instead of searching. The first is seeded without
     * search delays, each later one is appended, and after every step each available non-automatic
     * filter action is applied in index order. A null step means a factor needed variables not yet
     * bound, which rejects the whole order.
     */
    PlanOutcome estimateFixedOrder(JoinOrderPlanner.Algorithm algorithm) {
        if (factorRejectionPath != null) {
            recordDebug("fixed rejected: path=" + factorRejectionPath
                    + " factor=" + (rejectedFactor == null ? "<unknown>" : describeTupleExpr(rejectedFactor)));
            return new PlanOutcome(Optional.empty(), factorRejectionPath, List.copyOf(diagnostics),
                    rejectedFactor == null ? null : describeTupleExpr(rejectedFactor));
        }
        if (factors.isEmpty()) {
            recordDebug("fixed rejected: path=" + SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE
                    + " factors=[]");
            return new PlanOutcome(Optional.empty(), SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE,
                    List.copyOf(diagnostics), null);
        }

        StatePlan result = null;
        for (int i = 0; i < factors.size(); i++) {
            // Factor i is always appended in list order; no candidate narrowing is applied here.
            result = result == null ? seedPlan(i, false) : extendPlan(result, i);
            if (result == null) {
                recordDebug("fixed rejected: factor requires unbound external filter vars factor=" + i);
                return new PlanOutcome(Optional.empty(), SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE,
                        List.copyOf(diagnostics), describeTupleExpr(factors.get(i).tupleExpr()));
            }
            result = applyFixedOrderFilterActions(result);
        }

        // Exploration statistics are set by hand so the summary metrics describe a single path
        // with one frontier entry.
        logicalExplorationMode = "fixed-order";
        logicalCandidateCount = factors.size();
        logicalAcceptedCount = factors.size();
        logicalFinalFrontierWidth = 1;
        logicalMaxFrontierWidth = 1;
        logicalFinalFrontierSummary = "[{order=" + describeFactorOrder(result)
                + ", vector=" + result.costVector() + "}]";
        recordDebug("fixed result: order=" + describeFactorOrder(result)
                + " estimate=" + result.estimate().summary()
                + " workRows=" + result.totalWork());
        return new PlanOutcome(Optional.of(toJoinOrderPlan(result, algorithm)),
                SketchBasedJoinEstimator.SketchPlannerPath.ROBUST_USED, List.copyOf(diagnostics), null);
    }

    /**
     * Applies available filter actions, lowest index first, until none remain or an action makes
     * no progress because applyFilterAction returned the same node.
     */
    private StatePlan applyFixedOrderFilterActions(StatePlan plan) {
        StatePlan current = plan;
        while (current != null) {
            long actions = availableFilterActionMask(current);
            if (actions == 0L) {
                return current;
            }
            StatePlan next = extendAction(current, Long.numberOfTrailingZeros(actions));
            if (next == current) {
                return current;
            }
            current = next;
        }
        return plan;
    }

    /**
     * Converts the winning chain into a JoinOrderPlan: ordered factor expressions, final rows,
     * per-step breakdown and summary metrics. plannedWorkRows is first set from the chain total
     * and then replaced by the sum of step work, which is NaN when any step work is invalid.
     */
    private JoinOrderPlanner.JoinOrderPlan toJoinOrderPlan(StatePlan result, JoinOrderPlanner.Algorithm algorithm) {
        List<TupleExpr> orderedArgs = new ArrayList<>(result.orderSize());
        for (int i = 0; i < result.orderSize(); i++) {
            orderedArgs.add(factors.get(result.orderAt(i)).tupleExpr());
        }
        Map<String, String> summaryStringMetrics = new HashMap<>();
        summaryStringMetrics.put("plannerId", "sketch");
        summaryStringMetrics.put("plannerAlgorithm", algorithm.name());
        summaryStringMetrics.put("plannerPath", SketchBasedJoinEstimator.SketchPlannerPath.ROBUST_USED.name());
        summaryStringMetrics.put("optimizer.logicalExploration", logicalExplorationSummary(result.costVector()));
        summaryStringMetrics.put("optimizer.runtimeHints", runtimeCorrectionHints());
        summaryStringMetrics.put("optimizer.runtimeFeedback", runtimeFeedbackSummary());
        // The diagnostics summary is attached only when tracing is on.
        if (traceDiagnostics && !diagnostics.isEmpty()) {
            summaryStringMetrics.put("optimizer.plannerDiagnostics", summarizeDiagnostics(diagnostics));
        }
        Map<String, Double> summaryDoubleMetrics = new HashMap<>();
        summaryDoubleMetrics.put("plannedWorkRows", result.totalWork());
        double runtimeFeedbackConfidence = runtimeFeedbackConfidence();
        if (Double.isFinite(runtimeFeedbackConfidence)) {
            summaryDoubleMetrics.put("optimizer.runtimeFeedbackConfidence", runtimeFeedbackConfidence);
        }
        List<JoinOrderPlanner.PlanStep> steps = buildPlanSteps(result);
        double totalWork = sumStepWorkRows(steps);
        summaryDoubleMetrics.put("plannedWorkRows", totalWork);
        summaryDoubleMetrics.put("plannedUncertaintyRows", result.costVector().uncertaintyRows());
        return new JoinOrderPlanner.JoinOrderPlan(List.copyOf(orderedArgs), result.estimate().outputRows(),
                totalWork, List.copyOf(diagnostics), summaryStringMetrics, summaryDoubleMetrics, steps);
    }

    /**
     * A single invalid step makes the whole total NaN rather than a partial sum.
     */
    private double sumStepWorkRows(List<JoinOrderPlanner.PlanStep> steps) {
        double total = 0d;
        for (JoinOrderPlanner.PlanStep step : steps) {
            double stepWorkRows = step.getStepWorkRows();
            if (!isFiniteNonNegative(stepWorkRows)) {
                return Double.NaN;
            }
            total += stepWorkRows;
        }
        return total;
    }

    /**
     * Estimates each expression with the initial bindings and fails the whole build on the first
     * one the estimator cannot estimate. Connectivity variables are derived in a second pass
     * because they depend on the union of all binding variables.
     */
    private FactorBuildResult buildFactors(List<TupleExpr> expressions) {
        // factor sets are tracked as 64-bit masks
        if (expressions.size() > 64) {
            // expressions.get(64) is reported as the first expression beyond the mask capacity.
            return new FactorBuildResult(List.of(), SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE,
                    expressions.get(64));
        }
        List<PendingPlanFactor> pendingFactors = new ArrayList<>(expressions.size());
        // Starts from the initial bindings, so filter conditions on those variables also become
        // connectivity variables.
        LinkedHashSet<String> providedVars = new LinkedHashSet<>(initiallyBoundVars);
        for (int i = 0; i < expressions.size(); i++) {
            TupleExpr tupleExpr = expressions.get(i);
            SketchBasedJoinEstimator.TuplePlanEstimate estimate =
                    estimator.factorEstimateForJoinOrdering(tupleExpr, initiallyBoundVars);
            if (estimate == null) {
                return new FactorBuildResult(List.of(), unsupportedPath(tupleExpr), tupleExpr);
            }
            Set<String> bindingVars = factorBindingVars(tupleExpr);
            providedVars.addAll(bindingVars);
            pendingFactors.add(new PendingPlanFactor(i, tupleExpr, estimate, bindingVars));
        }

        List<PlanFactor> builtFactors = new ArrayList<>(pendingFactors.size());
        for (PendingPlanFactor pending : pendingFactors) {
            Set<String> connectivityVars = connectivityVars(pending.tupleExpr(), pending.joinVars(), providedVars);
            builtFactors.add(new PlanFactor(pending.index(), pending.tupleExpr(), pending.estimate(),
                    pending.joinVars(), connectivityVars, pending.joinVars()));
        }
        return new FactorBuildResult(List.copyOf(builtFactors), null, null);
    }

    /**
     * Binding names for assignments, the argument's variables for filters (condition variables
     * excluded), and all collected variable names otherwise, with _const_ names removed.
     */
    private static Set<String> factorBindingVars(TupleExpr tupleExpr) {
        if (tupleExpr instanceof BindingSetAssignment) {
            return plannerVariables(tupleExpr.getBindingNames());
        }
        if (tupleExpr instanceof Filter) {
            return factorBindingVars(((Filter) tupleExpr).getArg());
        }
        return plannerVariables(VarNameCollector.process(tupleExpr));
    }

    /**
     * Returns an immutable set without _const_ names; null or empty input gives an empty set.
     */
    private static Set<String> plannerVariables(Set<String> variables) {
        if (variables == null || variables.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<String> plannerVariables = new LinkedHashSet<>();
        for (String variable : variables) {
            if (isPlannerVariableName(variable)) {
                plannerVariables.add(variable);
            }
        }
        return Set.copyOf(plannerVariables);
    }

    /**
     * Join variables plus filter-condition variables that some factor or initial binding provides,
     * so a filter on another factor's variable links the two factors.
     */
    private static Set<String> connectivityVars(TupleExpr tupleExpr, Set<String> joinVars,
            Set<String> providedVars) {
        LinkedHashSet<String> variables = new LinkedHashSet<>(joinVars);
        addProvidedFilterConditionVars(tupleExpr, providedVars, variables);
        return Set.copyOf(variables);
    }

    /**
     * Recurses through stacked filters, collecting provided condition variables at each level.
     */
    private static void addProvidedFilterConditionVars(TupleExpr tupleExpr, Set<String> providedVars,
            Set<String> variables) {
        if (tupleExpr instanceof Filter) {
            Filter filter = (Filter) tupleExpr;
            for (String conditionVar : VarNameCollector.process(filter.getCondition())) {
                if (providedVars.contains(conditionVar)) {
                    variables.add(conditionVar);
                }
            }
            addProvidedFilterConditionVars(filter.getArg(), providedVars, variables);
        }
    }

    /**
     * Assigns ids in order: initial bindings, filter requirements, then each factor's three sets;
     * within a set, its iteration order decides the ids.
     */
    private static Map<String, Integer> buildVariableIds(Set<String> initiallyBoundVars,
            List<JoinOrderPlanner.FilterConstraint> deferredFilters,
            List<PlanFactor> factors) {
        Map<String, Integer> ids = new HashMap<>();
        registerVariables(ids, initiallyBoundVars);
        for (JoinOrderPlanner.FilterConstraint filter : deferredFilters) {
            registerVariables(ids, filter.getRequiredVars());
        }
        for (PlanFactor factor : factors) {
            registerVariables(ids, factor.joinVars());
            registerVariables(ids, factor.connectivityVars());
            registerVariables(ids, factor.bindingVars());
        }
        return Map.copyOf(ids);
    }

    /**
     * Once 64 ids exist, the remaining new variables of this set get no id and are left out of
     * every mask.
     */
    private static void registerVariables(Map<String, Integer> ids, Set<String> variables) {
        for (String variable : variables) {
            if (!isPlannerVariableName(variable)) {
                continue;
            }
            if (!ids.containsKey(variable)) {
                // variable sets are tracked as 64-bit masks
                if (ids.size() >= 64) {
                    return;
                }
                ids.put(variable, ids.size());
            }
        }
    }

    /**
     * Names with the _const_ prefix are excluded from planning variables.
     */
    private static boolean isPlannerVariableName(String variable) {
        return variable != null && !variable.startsWith("_const_");
    }

    /**
     * Inverts the id map; ids are dense from 0, so every slot is filled.
     */
    private static String[] buildVariableNames(Map<String, Integer> variableIds) {
        String[] names = new String[variableIds.size()];
        for (Map.Entry<String, Integer> entry : variableIds.entrySet()) {
            names[entry.getValue()] = entry.getKey();
        }
        return names;
    }

    /**
     * One mask per factor for the chosen variable set; variables without an id are dropped.
     */
    private static long[] buildFactorMasks(List<PlanFactor> factors, Map<String, Integer> variableIds,
            PlanFactorMaskKind kind) {
        long[] masks = new long[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            PlanFactor factor = factors.get(i);
            Set<String> variables;
            switch (kind) {
                case JOIN:
                    variables = factor.joinVars();
                    break;
                case CONNECTIVITY:
                    variables = factor.connectivityVars();
                    break;
                case BINDING:
                    variables = factor.bindingVars();
                    break;
                default:
                    throw new IllegalStateException("Unknown factor mask kind: " + kind);
            }
            masks[i] = variableMask(variables, variableIds);
        }
        return masks;
    }

    /**
     * Variables a factor needs bound before it may run: connectivity variables it does not bind
     * itself, which are filter-condition variables from elsewhere. isFactorActionLegal checks
     * against these.
     */
    private static long[] buildFactorRequiredBeforeVarMasks(List<PlanFactor> factors,
            Map<String, Integer> variableIds) {
        long[] masks = new long[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            PlanFactor factor = factors.get(i);
            Set<String> requiredBeforeVars = new LinkedHashSet<>(factor.connectivityVars());
            requiredBeforeVars.removeAll(factor.bindingVars());
            masks[i] = variableMask(requiredBeforeVars, variableIds);
        }
        return masks;
    }

    /**
     * Computes binding variables again from each expression rather than reading the stored set.
     */
    private static long[] buildRuntimeVarMasks(List<PlanFactor> factors, Map<String, Integer> variableIds) {
        long[] masks = new long[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            masks[i] = variableMask(factorBindingVars(factors.get(i).tupleExpr()), variableIds);
        }
        return masks;
    }

    /**
     * Base output rows of each factor, indexed like factors.
     */
    private static double[] buildFactorOutputRows(List<PlanFactor> factors) {
        double[] rows = new double[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            rows[i] = factors.get(i).estimate().outputRows();
        }
        return rows;
    }

    /**
     * Slots for factors that are not binding set assignments stay null.
     */
    private static BindingSetAssignment[] buildBindingSetAssignments(List<PlanFactor> factors) {
        BindingSetAssignment[] assignments = new BindingSetAssignment[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            BindingSetAssignment assignment = bindingSetAssignmentBase(factors.get(i).tupleExpr());
            if (assignment != null) {
                assignments[i] = assignment;
            }
        }
        return assignments;
    }

    private static boolean[] buildBindingSetAssignmentFactors(List<PlanFactor> factors) {
        boolean[] assignments = new boolean[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            assignments[i] = bindingSetAssignmentBase(factors.get(i).tupleExpr()) != null;
        }
        return assignments;
    }

    /**
     * Sees through any number of filters wrapped around a BindingSetAssignment.
     */
    private static BindingSetAssignment bindingSetAssignmentBase(TupleExpr tupleExpr) {
        if (tupleExpr instanceof BindingSetAssignment) {
            return (BindingSetAssignment) tupleExpr;
        }
        if (tupleExpr instanceof Filter) {
            return bindingSetAssignmentBase(((Filter) tupleExpr).getArg());
        }
        return null;
    }

    /**
     * Sees through any number of filters wrapped around a StatementPattern.
     */
    private static StatementPattern statementPatternBase(TupleExpr tupleExpr) {
        if (tupleExpr instanceof StatementPattern) {
            return (StatementPattern) tupleExpr;
        }
        if (tupleExpr instanceof Filter) {
            return statementPatternBase(((Filter) tupleExpr).getArg());
        }
        return null;
    }

    /**
     * Small means a finite estimate between 0 and SMALL_BINDING_SET_ASSIGNMENT_MAX_ROWS (64) rows.
     */
    private static boolean[] buildSmallBindingSetAssignmentFactors(List<PlanFactor> factors,
            boolean[] assignments) {
        boolean[] smallAssignments = new boolean[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            if (assignments[i]) {
                double outputRows = factors.get(i).estimate().outputRows();
                smallAssignments[i] = Double.isFinite(outputRows)
                        && outputRows >= 0d
                        && outputRows <= SMALL_BINDING_SET_ASSIGNMENT_MAX_ROWS;
            }
        }
        return smallAssignments;
    }

    private static boolean[] buildSingleBindingSetAssignmentFactors(BindingSetAssignment[] assignments) {
        boolean[] singleAssignments = new boolean[assignments.length];
        for (int i = 0; i < assignments.length; i++) {
            singleAssignments[i] = hasExactlyOneBindingSet(assignments[i]);
        }
        return singleAssignments;
    }

    /**
     * Counts by iteration and stops after the second element; non-repeatable binding sets are
     * never iterated.
     */
    private static boolean hasExactlyOneBindingSet(BindingSetAssignment assignment) {
        if (assignment == null || assignment.getBindingSets() == null
                || !assignment.hasRepeatableBindingSets()) {
            return false;
        }
        Iterator<BindingSet> iterator = assignment.getBindingSets().iterator();
        if (!iterator.hasNext()) {
            return false;
        }
        iterator.next();
        return !iterator.hasNext();
    }

    /**
     * Only bare statement patterns get a subject mask; filtered patterns, constant subjects and
     * names without an id give 0.
     */
    private static long[] buildSubjectVarMasks(List<PlanFactor> factors, Map<String, Integer> variableIds) {
        long[] masks = new long[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            TupleExpr tupleExpr = factors.get(i).tupleExpr();
            if (tupleExpr instanceof StatementPattern) {
                Var subject = ((StatementPattern) tupleExpr).getSubjectVar();
                if (subject != null && !subject.hasValue()) {
                    Integer id = variableIds.get(subject.getName());
                    masks[i] = id == null ? 0L : bit(id);
                }
            }
        }
        return masks;
    }

    /**
     * A type guard is a bare pattern with a variable subject, the constant predicate rdf:type and
     * a constant object.
     */
    private static boolean[] buildSubjectTypeGuardFactors(List<PlanFactor> factors, long[] subjectVarMasks) {
        boolean[] guards = new boolean[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            if (subjectVarMasks[i] == 0L) {
                continue;
            }
            TupleExpr tupleExpr = factors.get(i).tupleExpr();
            if (!(tupleExpr instanceof StatementPattern)) {
                continue;
            }
            StatementPattern pattern = (StatementPattern) tupleExpr;
            Var predicate = pattern.getPredicateVar();
            Var object = pattern.getObjectVar();
            guards[i] = predicate != null
                    && predicate.hasValue()
                    && RDF.TYPE.equals(predicate.getValue())
                    && object != null
                    && object.hasValue();
        }
        return guards;
    }

    /**
     * Turns a per-factor flag array into a bit mask.
     */
    private static long factorMask(boolean[] factors) {
        long mask = 0L;
        for (int i = 0; i < factors.length; i++) {
            if (factors[i]) {
                mask |= bit(i);
            }
        }
        return mask;
    }

    /**
     * Mask of the lowest factorCount bits; 64 or more gives all ones because 1L << 64 equals 1 in
     * Java and would yield 0.
     */
    private static long factorUniverseMask(int factorCount) {
        return factorCount >= Long.SIZE ? -1L : (1L << factorCount) - 1L;
    }

    /**
     * One mask per deferred filter of the required variables that have ids.
     */
    private static long[] buildDeferredFilterRequiredVarMasks(
            List<JoinOrderPlanner.FilterConstraint> deferredFilters,
            Map<String, Integer> variableIds) {
        long[] masks = new long[deferredFilters.size()];
        for (int i = 0; i < deferredFilters.size(); i++) {
            masks[i] = variableMask(deferredFilters.get(i).getRequiredVars(), variableIds);
        }
        return masks;
    }

    /**
     * Two variables interact when they occur together in one factor's runtime variables or in one
     * filter's required variables.
     */
    private static long[] buildVariableInteractionMasks(long[] runtimeVarMasks,
            long[] deferredFilterRequiredVarMasks, int variableCount) {
        long[] interactionMasks = new long[variableCount];
        for (long runtimeVarMask : runtimeVarMasks) {
            addVariableInteractions(interactionMasks, runtimeVarMask);
        }
        for (long requiredVarMask : deferredFilterRequiredVarMasks) {
            addVariableInteractions(interactionMasks, requiredVarMask);
        }
        return interactionMasks;
    }

    /**
     * Like the variable interaction masks, but built from statement-pattern factors only.
     */
    private static long[] buildStatementInteractionMasks(List<PlanFactor> factors,
            Map<String, Integer> variableIds, int variableCount) {
        long[] interactionMasks = new long[variableCount];
        for (PlanFactor factor : factors) {
            if (statementPatternBase(factor.tupleExpr()) != null) {
                addVariableInteractions(interactionMasks,
                        variableMask(factorBindingVars(factor.tupleExpr()), variableIds));
            }
        }
        return interactionMasks;
    }

    /**
     * Links every variable in the mask to all the others in it, never to itself.
     */
    private static void addVariableInteractions(long[] interactionMasks, long variableMask) {
        long remaining = variableMask;
        while (remaining != 0L) {
            int variableIndex = Long.numberOfTrailingZeros(remaining);
            long bit = bit(variableIndex);
            interactionMasks[variableIndex] |= variableMask & ~bit;
            remaining &= remaining - 1L;
        }
    }

    /**
     * Names without an id are skipped.
     */
    private static long variableMask(Set<String> variables,
            Map<String, Integer> variableIds) {
        long mask = 0L;
        for (String variable : variables) {
            Integer id = variableIds.get(variable);
            if (id != null) {
                mask |= 1L << id;
            }
        }
        return mask;
    }

    /**
     * Memo key for access shapes; the bound mask is not part of it.
     */
    private record AccessShapeKey(long mask, int factorIndex) {
    }

    private record FactorCostKey(long mask, int factorIndex) {
    }

    /**
     * Memo key for cost model answers given a prefix; the two doubles are stored as doubleKey
     * values.
     */
    private record ContextualFactorCostKey(long mask, int factorIndex, long boundVarMask, long outerPrefixRows,
            long distinctLookupBindings, boolean nestedIteratorInvocation) {
    }

	/**
	 * Computes access work and lookup shape for placing a factor after mask. Cost model results
	 * are used when available, with lookup components read from the access path or from string
	 * metrics; otherwise the estimator's access shape supplies work. The work then passes through
	 * repeated-lookup amplification, pending assignment domains, pending bound guards and
	 * disconnected cartesian expansion, in that order.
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
		boolean endpointDomainPreparation = isEndpointDomainPreparationStep(factorIndex, mask, prefixEstimate);
		// Bare binding set assignments skip the cost model; an endpoint preparation step is costed
		// as a single invocation rather than a nested iterator.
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
			// Physical comparability needs an access path or a plannedIndexAccessMode metric.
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
		// Without cost model work the fallback already amplifies repeated lookups; with it,
		// amplification is applied here unless the cost model reports having charged repeated
		// invocations.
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
		// An invalid cost model row count falls back to the caller's default rows.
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

	/**
	 * Memoized cost model lookup. With a prefix, the key includes bound variables, invocation rows
	 * and distinct lookup bindings, since these change the answer; without one, results are cached
	 * per mask in arrays for small factor counts or in a map. Missing answers are cached as empty
	 * Optionals or loaded flags, so the model is asked once per key.
	 */
	private JoinFactorCostModel.FactorCostEstimate factorCostEstimate(
			int factorIndex,
			long mask,
			long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			boolean nestedIteratorInvocation) {
		// Without a cost model every caller falls back to sketch-based estimates.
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
			ContextualFactorCostKey key = new ContextualFactorCostKey(
					mask,
					factorIndex,
					currentlyBoundVarMask,
					doubleKey(outerPrefixRows),
					doubleKey(distinctLookupBindings),
					nestedIteratorInvocation);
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
			int stateIndex = stateMemoIndex(mask);
			if (stateIndex >= 0) {
				JoinFactorCostModel.FactorCostEstimate[] estimates = factorCostByState[stateIndex];
				boolean[] loaded = factorCostLoadedByState[stateIndex];
				if (estimates == null) {
					estimates = new JoinFactorCostModel.FactorCostEstimate[factors.size()];
					factorCostByState[stateIndex] = estimates;
					loaded = new boolean[factors.size()];
					factorCostLoadedByState[stateIndex] = loaded;
				}
				// The loaded flag distinguishes a cached null answer from an unfilled slot.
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

	/**
	 * Without a prefix, distinct bindings stay NaN and the call is not a nested invocation.
	 */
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
		return estimateFactorCostUncached(
				factorIndex,
				currentlyBoundVarMask,
				outerPrefixRows,
				distinctLookupBindings,
				prefixEstimate != null);
	}

	/**
	 * Builds the cost context and asks the cost model about this factor's expression.
	 */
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

	/**
	 * Only a non-first step whose access shape binds some component through a join variable
	 * repeats its lookup per prefix row.
	 */
	private boolean shouldAmplifyRepeatedLookup(
			int factorIndex,
			long mask,
			long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate) {
		if (mask == 0L || prefixEstimate == null) {
			return false;
		}
		SketchBasedJoinEstimator.AccessShape accessShape = accessShape(factorIndex, mask, currentlyBoundVarMask);
		return accessShape != null && accessShape.joinBoundComponentMask() != 0;
	}

	/**
	 * True only when the cost model reports that repeated invocations are already in its work
	 * rows.
	 */
	private boolean costModelChargedRepeatedInvocations(
			JoinFactorCostModel.FactorCostEstimate factorCostEstimate) {
		return factorCostEstimate != null && factorCostEstimate.isRepeatedInvocationsCosted();
	}

	/**
	 * Fallback access work: factor rows adjusted by workAdjuster for the access shape, amplified
	 * for repeated lookups when the shape is join-bound.
	 */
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

	/**
	 * Multiplies per-lookup work by invocation rows, first capped by the bridge rows when the
	 * lookup joins two endpoints not yet connected, then by a predicate-scan bound when that is
	 * lower. Example: 5 work rows per lookup and 100 invocations give 500, unless a 200-row
	 * predicate scan plus 100 invocations, 300, is cheaper.
	 */
	private double repeatedLookupWorkRows(
			int factorIndex,
			long mask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			double lookupWorkRows,
			SketchBasedJoinEstimator.AccessShape accessShape,
			int lookupComponentMask) {
		double invocationRows = effectiveInvocationRows(mask, prefixEstimate);
		// A single invocation needs no amplification.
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
		// An amplified result is at least the invocation count and must exceed the single-lookup
		// work to be used.
		return Double.isFinite(repeatedLookupWorkRows) && repeatedLookupWorkRows > lookupWorkRows
				? Math.max(invocationRows, repeatedLookupWorkRows)
				: lookupWorkRows;
	}

	/**
	 * When the predicate is a constant the lookup does not use, bounds repeated work by one scan
	 * of the predicate's rows plus one step per invocation.
	 */
	private double predicateBoundedRepeatedPrefixWorkRows(
			SketchBasedJoinEstimator.AccessShape accessShape,
			int lookupComponentMask,
			double invocationRows) {
		if (accessShape == null || !isFiniteNonNegative(invocationRows)) {
			return Double.NaN;
		}
		int predicateComponentMask = componentBit(SketchBasedJoinEstimator.Component.P);
		int lookupBoundComponentMask = accessShape.lookupBoundComponentMask();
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
		return Math.max(invocationRows, predicateRows + invocationRows);
	}

	/**
	 * Caps invocation rows with the bridge cap when lookup variables are known; otherwise keeps
	 * them.
	 */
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
		return isFiniteNonNegative(cappedRows) && cappedRows > 0.0d ? cappedRows : maxLookupRows;
	}

	/**
	 * Number of distinct lookups: prefix rows, capped by the distinct bindings of the lookup
	 * variables when the lookup is join-bound. Example: 1000 prefix rows but only 20 distinct
	 * subject values give 20.
	 */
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
		return Math.min(Math.max(prefixRows, 1.0d), distinctLookupBindings);
	}

	/**
	 * Distinct lookup keys: first from finite assignment domains, else from the prefix estimate's
	 * per-variable distinct counts; capped by initialPrefixRows when all lookup variables are
	 * initially bound, and by bridge rows for disconnected endpoint bridges. A shape without
	 * lookup variables needs a single key.
	 */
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
			return 1.0d;
		}
		double distinctBindings = finiteBindingLookupDistinctRows(mask, lookupVarMask, maxLookupRows);
		if (!isFiniteNonNegative(distinctBindings) || distinctBindings <= 0.0d) {
			distinctBindings = estimatedLookupDistinctRows(prefixEstimate, lookupVarMask, maxLookupRows);
		}
		if (lookupVarMask != 0L
				&& (initiallyBoundVarMask & lookupVarMask) == lookupVarMask
				&& isFiniteNonNegative(initialPrefixRows)) {
			distinctBindings = Math.min(Math.max(initialPrefixRows, 1.0d), distinctBindings);
		}
		distinctBindings = capDisconnectedEndpointBridgeLookupBindings(
				factorIndex,
				mask,
				lookupVarMask,
				distinctBindings);
		return distinctBindings;
	}

	/**
	 * Maps each component in the lookup mask, or in the shape's own bound components when the mask
	 * is 0, to the id of the join-bound variable in that position.
	 */
	private long lookupVarMask(SketchBasedJoinEstimator.AccessShape accessShape, int lookupComponentMask) {
		if (accessShape == null) {
			return 0L;
		}
		long lookupVarMask = 0L;
		int effectiveLookupComponentMask = lookupComponentMask == 0
				? accessShape.lookupBoundComponentMask()
				: lookupComponentMask;
		for (SketchBasedJoinEstimator.Component component : COMPONENT_VALUES) {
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

	/**
	 * For a statement pattern whose subject and object are distinct lookup variables that no
	 * placed factor path connects, distinct keys cannot exceed the pattern's own rows. Example:
	 * 5000 keys with a 300-row pattern are capped at 300.
	 */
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
		if (subjectVars == 0L || objectVars == 0L || (subjectVars & objectVars) != 0L) {
			return distinctBindings;
		}
		if (hasFactorPathWithinMask(mask, subjectVars, objectVars)) {
			return distinctBindings;
		}
		double bridgeRows = factorOutputRows[factorIndex];
		return isFiniteNonNegative(bridgeRows) && bridgeRows > 0.0d
				? Math.min(Math.max(bridgeRows, 1.0d), distinctBindings)
				: distinctBindings;
	}

	/**
	 * Breadth-first search from sourceVars over the variables of factors in mask; true when
	 * targetVars is reached.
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

	/**
	 * Multiplies per-variable distinct counts from the prefix estimate, capped at maxLookupRows;
	 * any unknown count returns the cap.
	 */
	private double estimatedLookupDistinctRows(
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			long lookupVarMask,
			double maxLookupRows) {
		double rows = 1.0d;
		for (long remaining = lookupVarMask; remaining != 0L; remaining &= remaining - 1L) {
			int variableId = Long.numberOfTrailingZeros(remaining);
			double distinct = prefixEstimate.distinctBinding(variableId, variableNames);
			if (!isFiniteNonNegative(distinct) || distinct <= 0.0d) {
				return maxLookupRows;
			}
			rows *= Math.max(1.0d, distinct);
			if (!isFiniteNonNegative(rows)) {
				return maxLookupRows;
			}
		}
		return Math.min(rows, maxLookupRows);
	}

	/**
	 * The same product using finite assignment domains; NaN when a variable has none, so the
	 * caller falls back to the estimate.
	 */
	private double finiteBindingLookupDistinctRows(long mask, long lookupVarMask, double maxLookupRows) {
		double rows = 1.0d;
		for (long remaining = lookupVarMask; remaining != 0L; remaining &= remaining - 1L) {
			int variableId = Long.numberOfTrailingZeros(remaining);
			double distinct = finiteBindingVariableDistinctRows(mask, variableId);
			if (!isFiniteNonNegative(distinct) || distinct <= 0.0d) {
				return Double.NaN;
			}
			rows *= Math.max(1.0d, distinct);
			if (!isFiniteNonNegative(rows)) {
				return maxLookupRows;
			}
		}
		return Math.min(rows, maxLookupRows);
	}

    /**
     * Memo key for conditioned estimates outside the variable-mask arrays.
     */
    private record ConditionedFactorEstimateKey(int factorIndex, long boundVarMask) {
    }

    private record LocalFilterPassRatioKey(int factorIndex, long boundVarMask) {
    }

	private record FiniteBindingVariableValuesKey(long mask, int variableId) {
	}

    /**
     * plan() rejects dynamic programming above this many factors.
     */
    static final int MAX_DYNAMIC_PROGRAMMING_JOIN_ARGS = 20;
    /**
     * Marks unfilled entries in the long state arrays; boundVariableMask tests for this same
     * value.
     */
    private static final long UNCOMPUTED_MASK = Long.MIN_VALUE;
    /**
     * State arrays have 2^n entries, so they are only built for up to 16 factors (65536 slots);
     * the same limit applies to variable-mask arrays.
     */
    private static final int ARRAY_MEMO_MAX_FACTORS = 16;
    /**
     * Largest factor-plus-filter bit count for which the memo planner gets a group array.
     */
    private static final int MEMO_GROUP_ARRAY_MAX_BITS = 20;
    /**
     * Pareto frontier size handed to the memo planner.
     */
    private static final int FRONTIER_LIMIT = 8;
    /**
     * Beam width handed to the memo planner for greedy search.
     */
    private static final int GREEDY_BEAM_WIDTH = 8;
    /**
     * Additive slack in stepWorkComparable, so tiny steps always compare as similar.
     */
    private static final double STRUCTURAL_WORK_EQUIVALENCE_ROWS = 4.0;
    /**
     * A bridge may cost up to this multiple of the candidate's work and still count as a competing
     * continuation.
     */
    private static final double ANCHOR_BRIDGE_MAX_STEP_WORK_RATIO = 3.0;
    /**
     * Pass ratio at or below which unlocked filters shrink seed rows and count as strong for a
     * seed.
     */
    private static final double SEED_FILTER_ROW_FLOW_MAX_PASS_RATIO = 0.25;
    private static final double NESTED_NOT_EXISTS_MIN_PASS_RATIO = 0.05;
    /**
     * A bridge is broad when its rows reach this multiple of its larger endpoint.
     */
    private static final double BROAD_BRIDGE_ENDPOINT_PREP_MIN_RATIO = 3.0;
    /**
     * Access rows from which a non-exact lookup waits for pending finite assignments.
     */
    private static final double FINITE_DOMAIN_PREFIX_GUARD_MIN_ACCESS_ROWS = 1000.0;
    private static final int FINITE_DOMAIN_FILTER_MAX_ENUMERATED_BINDINGS = 4096;
    /**
     * Weight a fully completed ordering filter adds to future connection counts.
     */
    private static final int COMPLETED_DEFERRED_FILTER_CONNECTIONS = 2;
    /**
     * Pass ratios at or below this count as selective for ordering.
     */
    private static final double DEFERRED_FILTER_ORDERING_MAX_PASS_RATIO = 0.5;
    /**
     * Either system property set to true turns on full diagnostics in plan metrics.
     */
    private static final String TRACE_DIAGNOSTICS_PROPERTY = "rdf4j.optimizer.sketchPlanner.traceDiagnostics";
    private static final String LMDB_PLAN_ALTERNATIVES_PROPERTY = "rdf4j.optimizer.lmdb.planAlternatives";
    /**
     * Largest estimated row count for which a binding set assignment counts as small; small
     * assignments drive most finite-domain logic here.
     */
    static final double SMALL_BINDING_SET_ASSIGNMENT_MAX_ROWS = 64.0;
    private static final SketchBasedJoinEstimator.Component[] COMPONENT_VALUES = SketchBasedJoinEstimator.Component
            .values();
    private static final Logger logger = LoggerFactory.getLogger(SketchJoinOrderPlanner.class);

    /**
     * Supplies every row, join and access-shape estimate used by the planner.
     */
    private final SketchBasedJoinEstimator estimator;
    private final SketchBasedJoinEstimator.JoinOrderWorkAdjuster workAdjuster;
    /**
     * May be null; then only sketch-based estimates are used.
     */
    private final JoinFactorCostModel factorCostModel;
    /**
     * Created once per planner and passed to every join step estimate so sketch intersections are
     * reused.
     */
    private final SketchBasedJoinEstimator.JoinOrderingSketchIntersectionCache sketchIntersectionCache;
    private final List<PlanFactor> factors;
    private final Set<String> initiallyBoundVars;
    /**
     * Rows entering the planned join from outside; always positive and finite.
     */
    private final double initialPrefixRows;
    /**
     * Planner variable name to bit index, at most 64 entries.
     */
    private final Map<String, Integer> variableIds;
    private final String[] variableNames;
    /**
     * Bits of the initially bound variables; every bound mask starts from it.
     */
    private final long initiallyBoundVarMask;
    /**
     * Per factor, the bits of its join variables.
     */
    private final long[] joinVarMasks;
    /**
     * Per factor, the bits of its connectivity variables, used by hasConnection.
     */
    private final long[] connectivityVarMasks;

	/**
	 * Unplaced small assignments reachable from a step's variables, the variables they reach, the
	 * product of their domains and the number of filters linking them.
	 */
	private record FiniteInteractionClosure(long assignmentMask, long variableMask, double domainRows,
			int filterCount) {
		private static final FiniteInteractionClosure EMPTY = new FiniteInteractionClosure(0L, 0L, 0.0, 0);
	}
    /**
     * Per factor, the variables it binds once placed; boundVariableMask ORs these together.
     */
    private final long[] bindingVarMasks;
    /**
     * Per factor, the variables that must be bound before it is legal.
     */
    private final long[] factorRequiredBeforeVarMasks;
    /**
     * Per factor, the variables recomputed from its expression for interaction and binding checks.
     */
    private final long[] runtimeVarMasks;
    private final double[] factorOutputRows;
    /**
     * Per factor, its binding set assignment or null.
     */
    private final BindingSetAssignment[] bindingSetAssignments;
    private final boolean[] bindingSetAssignmentFactors;
    private final boolean[] smallBindingSetAssignmentFactors;
    private final boolean[] singleBindingSetAssignmentFactors;
    /**
     * Per factor, whether it is an rdf:type guard with a variable subject.
     */
    private final boolean[] subjectTypeGuardFactors;
    /**
     * Per factor, the bit of its subject variable, or 0.
     */
    private final long[] subjectVarMasks;
	/**
	 * One bit per factor; its complement with a plan's mask gives unplaced factors.
	 */
	private final long factorUniverseMask;
    /**
     * One bit per planner variable.
     */
    private final long variableUniverseMask;
    private final long bindingSetAssignmentFactorMask;
	private final long smallBindingSetAssignmentFactorMask;
    private final long singleBindingSetAssignmentFactorMask;
    private final long subjectTypeGuardFactorMask;

    /**
     * Classifies a step relative to the variables the last step introduced; joinStepRole tests the
     * cases in declaration order.
     */
    private enum JoinStepRole {
        ANCHOR_BRIDGE,
        ANCHOR_LEAF,
        CONTINUE_LATEST_BRIDGE,
        OLDER_BOUND_JOIN,
        OTHER
    }

    /**
     * Joins the entering estimate with the nested expression's estimate, made with no bindings,
     * and returns joined rows over entering rows, at most 1. Example: 40 joined rows from 200
     * entering rows give 0.2. Zero entering rows give NaN rather than a division by zero.
     */
    private double nestedExistsPassRatio(
            JoinOrderPlanner.FilterConstraint filter,
            SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
        if (!filter.hasNestedTupleExpression()
                || rowsEnteringEstimate == null
                || !isFiniteNonNegative(rowsEnteringEstimate.outputRows())
                || rowsEnteringEstimate.outputRows() == 0) {
            return Double.NaN;
        }
        Optional<TupleExpr> nestedTupleExpression = filter.getNestedTupleExpression();
        if (nestedTupleExpression.isEmpty()) {
            return Double.NaN;
        }
        SketchBasedJoinEstimator.TuplePlanEstimate nestedEstimate = estimator.planEstimateForJoinOrdering(
                nestedTupleExpression.get(), Set.of());
        if (nestedEstimate == null || !isFiniteNonNegative(nestedEstimate.outputRows())) {
            return Double.NaN;
        }
        SketchBasedJoinEstimator.JoinStepEstimate joinedEstimate = estimator.estimateJoinStepForJoinOrdering(
                rowsEnteringEstimate, nestedEstimate, sketchIntersectionCache);
        double joinedRows = joinedEstimate.outputRows();
        if (!isFiniteNonNegative(joinedRows)) {
            return Double.NaN;
        }
        return Math.min(1.0d, joinedRows / rowsEnteringEstimate.outputRows());
    }

    /**
     * Descends only through joins that do not change variable scope, so a scoped join stays a
     * single factor.
     */
    private void flattenJoinFactors(TupleExpr tupleExpr, List<TupleExpr> factors) {
        if (tupleExpr instanceof Join && !TupleExprs.isVariableScopeChange(tupleExpr)) {
            Join join = (Join) tupleExpr;
            flattenJoinFactors(join.getLeftArg(), factors);
            flattenJoinFactors(join.getRightArg(), factors);
        } else {
            factors.add(tupleExpr);
        }
    }

    /**
     * True when all the filter's variables are bound after the step but were not all bound before.
     */
    private boolean isDeferredFilterNewlyPlaced(
            int filterIndex, long previousBound, long nextBound) {
        long requiredVars = deferredFilterRequiredVarMasks[filterIndex];
        if (requiredVars == 0L || (nextBound & requiredVars) != requiredVars) {
            return false;
        }
        JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(filterIndex);
        if (!filter.hasNestedTupleExpression()) {
            return (previousBound & requiredVars) != requiredVars;
        }
        return (previousBound & requiredVars) != requiredVars;
    }

    /**
     * Reads the precomputed flag for small assignments.
     */
    private boolean isSmallBindingSetAssignment(int factorIndex) {
        return smallBindingSetAssignmentFactors[factorIndex];
    }

    private boolean isSingleBindingSetAssignment(int factorIndex) {
        return singleBindingSetAssignmentFactors[factorIndex];
    }

    private boolean isBindingSetAssignment(int factorIndex) {
        return bindingSetAssignmentFactors[factorIndex];
    }

    /**
     * True only for a bare assignment, not one wrapped in a filter.
     */
    private boolean isPlainBindingSetAssignment(int factorIndex) {
        return factors.get(factorIndex).tupleExpr() instanceof BindingSetAssignment;
    }

    private boolean isSubjectTypeGuard(int factorIndex) {
        return subjectTypeGuardFactors[factorIndex];
    }

    private long subjectVarMask(int factorIndex) {
        return subjectVarMasks[factorIndex];
    }

    /**
     * Unplaced small assignments, excluding the given factor.
     */
    private long remainingSmallBindingSetAssignmentMask(long mask, int excludedFactorIndex) {
        return smallBindingSetAssignmentFactorMask & ~mask & ~bit(excludedFactorIndex);
    }

    /**
     * Unplaced type guards, excluding the given factor.
     */
    private long remainingSubjectTypeGuardMask(long mask, int excludedFactorIndex) {
        return subjectTypeGuardFactorMask & ~mask & ~bit(excludedFactorIndex);
    }

    /**
     * Scales rows by the product of the pass ratios of filters that become fully bound between the
     * two masks.
     */
    private SketchBasedJoinEstimator.TuplePlanEstimate applyUnlockedFilters(
            long previousMask, long nextMask, SketchBasedJoinEstimator.TuplePlanEstimate estimate) {
        double passRatio = newlyUnlockedFilterPassRatio(previousMask, nextMask);
        if (passRatio >= 1.0d) {
            return estimate;
        }
        double filteredRows = estimate.outputRows() * passRatio;
        if (!Double.isFinite(filteredRows) || filteredRows < 0.0d) {
            return estimate;
        }
        return estimator.withOutputRowsForJoinOrdering(estimate, filteredRows);
    }

    /**
     * Multiplies the pass ratios of non-nested filters whose variables become fully bound between
     * previousMask and nextMask, preferring enumerated ratios over estimates; 1 when none apply.
     * Example: two unlocked filters at 0.5 and 0.2 give 0.1.
     */
    private double newlyUnlockedFilterPassRatio(long previousMask, long nextMask) {
        if (deferredFilters.isEmpty()) {
            return 1.0d;
        }
        // A first step that binds no initially bound variable, while some factor uses one, gets no
        // filter credit.
        if (isDisconnectedCorrelatedSeed(previousMask, nextMask)) {
            return 1.0d;
        }
        long previousBound = effectiveFilterBoundVariableMask(previousMask);
        long nextBound = effectiveFilterBoundVariableMask(nextMask);
        double passRatio = 1.0d;
        boolean found = false;
        for (int i = 0; i < deferredFilters.size(); i++) {
            JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(i);
            long requiredVars = deferredFilterRequiredVarMasks[i];
            if ((previousBound & requiredVars) != requiredVars
                    && (nextBound & requiredVars) == requiredVars) {
                if (!canApplyPassRatioToOutputRows(filter)) {
                    continue;
                }
                double filterPassRatio = finiteDomainFilterPassRatio(filter, nextMask);
                if (!isValidPassRatio(filterPassRatio)) {
                    filterPassRatio = filter.getEstimatedPassRatio();
                }
                if (Double.isFinite(filterPassRatio)
                        && filterPassRatio >= 0.0d
                        && filterPassRatio <= 1.0d) {
                    passRatio *= filterPassRatio;
                    found = true;
                }
            }
        }
        return found ? passRatio : 1.0d;
    }

    private long effectiveFilterBoundVariableMask(long mask) {
        return boundVariableMask(mask);
    }

    private boolean canApplyPassRatioToOutputRows(JoinOrderPlanner.FilterConstraint filter) {
        // Filters with a nested tuple expression do not shrink the estimated output rows.
        return !filter.hasNestedTupleExpression();
    }

    /**
     * A seed that binds none of the initially bound variables while another factor does.
     */
    private boolean isDisconnectedCorrelatedSeed(long previousMask, long nextMask) {
        return previousMask == 0L
                && initiallyBoundVarMask != 0L
                && (boundVariableMask(nextMask) & initiallyBoundVarMask) == 0L
                && hasFactorConnectedToInitiallyBoundVars();
    }

    private boolean hasFactorConnectedToInitiallyBoundVars() {
        for (long runtimeVarMask : runtimeVarMasks) {
            if ((runtimeVarMask & initiallyBoundVarMask) != 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when an unplaced type guard, other than alternativeIndex, has its subject among
     * introducedVars.
     */
    private boolean introducedVarsHasPendingSubjectTypeGuard(
            int alternativeIndex, long previousMask, long introducedVars) {
        long guards = remainingSubjectTypeGuardMask(previousMask, alternativeIndex);
        while (guards != 0L) {
            int i = Long.numberOfTrailingZeros(guards);
            guards &= guards - 1;
            if ((subjectVarMask(i) & introducedVars) != 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * A forward expansion whose subject is initially bound, comes from a placed finite assignment,
     * or was introduced by a previous forward step, so it continues a chain.
     */
    private boolean anchoredForwardExpansion(
            int factorIndex,
            long previousMask,
            long lastIntroducedVars,
            boolean previousStepForwardExpansion) {
        if (!isForwardExpansion(factorIndex, previousMask)) {
            return false;
        }
        long subjectMask = statementSubjectVarMask(factorIndex);
        return (subjectMask & initiallyBoundVarMask) != 0L
                || (subjectMask & finiteBindingAssignmentVariableMask(previousMask)) != 0L
                || previousStepForwardExpansion && (subjectMask & lastIntroducedVars) != 0L;
    }

    /**
     * Variables bound by placed small assignments.
     */
    private long finiteBindingAssignmentVariableMask(long mask) {
        long vars = 0L;
        long assignments = smallBindingSetAssignmentFactorMask & mask;
        while (assignments != 0L) {
            int i = Long.numberOfTrailingZeros(assignments);
            assignments &= assignments - 1;
            vars |= bindingVarMasks[i] & variableUniverseMask;
        }
        return vars;
    }

    /**
     * Subject bound and object not yet bound; both must be variables with ids.
     */
    private boolean isForwardExpansion(int factorIndex, long previousMask) {
        long subjectMask = statementSubjectVarMask(factorIndex);
        long objectMask = statementObjectVarMask(factorIndex);
        long boundBefore = boundVariableMask(previousMask);
        return subjectMask != 0L
                && objectMask != 0L
                && (subjectMask & boundBefore) != 0L
                && (objectMask & boundBefore) == 0L;
    }

    /**
     * Mirror of isForwardExpansion: object bound and subject not yet bound.
     */
    private boolean isReverseExpansion(int factorIndex, long previousMask) {
        long subjectMask = statementSubjectVarMask(factorIndex);
        long objectMask = statementObjectVarMask(factorIndex);
        long boundBefore = boundVariableMask(previousMask);
        return subjectMask != 0L
                && objectMask != 0L
                && (objectMask & boundBefore) != 0L
                && (subjectMask & boundBefore) == 0L;
    }

    /**
     * True when both factors are statement patterns, possibly filtered, with equal constant
     * predicates.
     */
    private boolean sameConstantPredicate(int leftIndex, int rightIndex) {
        StatementPattern left = statementPatternFactor(leftIndex);
        StatementPattern right = statementPatternFactor(rightIndex);
        if (left == null || right == null) {
            return false;
        }
        Var leftPredicate = left.getPredicateVar();
        Var rightPredicate = right.getPredicateVar();
        return leftPredicate != null
                && rightPredicate != null
                && leftPredicate.hasValue()
                && rightPredicate.hasValue()
                && leftPredicate.getValue().equals(rightPredicate.getValue());
    }

    /**
     * Sees through any filter wrapping to the underlying pattern, or null.
     */
    private StatementPattern statementPatternFactor(int factorIndex) {
        TupleExpr tupleExpr = factors.get(factorIndex).tupleExpr();
        if (tupleExpr instanceof StatementPattern statementPattern) {
            return statementPattern;
        }
        if (tupleExpr instanceof Filter filter) {
            return unwrapFilterPattern(filter);
        }
        return null;
    }

    private long statementEndpointVarMask(int factorIndex) {
        return statementSubjectVarMask(factorIndex) | statementObjectVarMask(factorIndex);
    }

    private long statementSubjectVarMask(int factorIndex) {
        StatementPattern statementPattern = statementPatternFactor(factorIndex);
        return statementPattern == null ? 0L : variableMask(statementPattern.getSubjectVar());
    }

    private long statementObjectVarMask(int factorIndex) {
        StatementPattern statementPattern = statementPatternFactor(factorIndex);
        return statementPattern == null ? 0L : variableMask(statementPattern.getObjectVar());
    }

    /**
     * Constant variables and names without an id give 0.
     */
    private long variableMask(Var var) {
        if (var == null || var.hasValue()) {
            return 0L;
        }
        Integer id = variableIds.get(var.getName());
        return id == null ? 0L : 1L << id;
    }

    /**
     * ANCHOR_BRIDGE joins only the latest variables, introduces new ones and has future
     * connections; ANCHOR_LEAF joins the latest and has none; OLDER_BOUND_JOIN joins only older
     * bound variables. Checks run in the order written, so the first match wins.
     */
    private JoinStepRole joinStepRole(int factorIndex, long previousMask, long lastIntroducedVars) {
        long boundBefore = boundVariableMask(previousMask);
        long introducedByFactor = bindingVarMasks[factorIndex] & ~boundBefore;
        long olderBoundVars = boundBefore & ~lastIntroducedVars;
        boolean joinsLatest = (joinVarMasks[factorIndex] & lastIntroducedVars) != 0L;
        boolean joinsOlder = (joinVarMasks[factorIndex] & olderBoundVars) != 0L;
        boolean introducesNew = introducedByFactor != 0L;
        int futureConnections = futureConnectionCount(
                factorIndex,
                previousMask | bit(factorIndex),
                previousMask);

        if (joinsLatest && introducesNew && !joinsOlder && futureConnections > 0) {
            return JoinStepRole.ANCHOR_BRIDGE;
        }
        if (joinsLatest && futureConnections == 0) {
            return JoinStepRole.ANCHOR_LEAF;
        }
        if (joinsLatest && introducesNew && !joinsOlder) {
            return JoinStepRole.CONTINUE_LATEST_BRIDGE;
        }
        if (joinsOlder && !joinsLatest) {
            return JoinStepRole.OLDER_BOUND_JOIN;
        }
        return JoinStepRole.OTHER;
    }

    /**
     * preferred <= alternative * maxRatio + 4 rows; with ratio 3, a 100-row alternative accepts up
     * to 304 preferred rows.
     */
    private boolean stepWorkComparable(
            double preferredWorkRows, double alternativeWorkRows, double maxRatio) {
        if (!isFiniteNonNegative(preferredWorkRows)
                || !isFiniteNonNegative(alternativeWorkRows)
                || !Double.isFinite(maxRatio)
                || maxRatio <= 0.0d) {
            return false;
        }
        return preferredWorkRows <= (alternativeWorkRows * maxRatio) + STRUCTURAL_WORK_EQUIVALENCE_ROWS;
    }

    /**
     * Builds a one-line label with pass ratio, its source and evidence count; a sketch-based
     * nested ratio replaces the filter's own estimate and source.
     */
    private String describeUnlockedFilter(JoinOrderPlanner.FilterConstraint filter,
            SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
        String label = singleLineMetricValue(filter.getDebugLabel());
        double passRatio = filter.getEstimatedPassRatio();
        String selectivitySource = filter.getSelectivitySource();
        double nestedPassRatio = nestedTupleFilterPassRatio(filter, rowsEnteringEstimate);
        if (isValidPassRatio(nestedPassRatio)) {
            passRatio = nestedPassRatio;
            selectivitySource = filter.isNotExists() ? "sketch_nested_not_exists" : "sketch_nested_exists";
        }
        if (Double.isFinite(passRatio) && passRatio >= 0.0d && passRatio <= 1.0d) {
            label = label + " passRatio=" + passRatio;
        }
        if (selectivitySource != null) {
            label = label + " source=" + selectivitySource;
        }
        if (filter.getEvidenceCount() >= 0L) {
            label = label + " evidence=" + filter.getEvidenceCount();
        }
        return label;
    }

    /**
     * Collapses each whitespace run to one space and drops leading and trailing whitespace.
     */
    private String singleLineMetricValue(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(value.length());
        boolean previousWhitespace = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isWhitespace(c)) {
                if (!previousWhitespace && builder.length() > 0) {
                    builder.append(' ');
                }
                previousWhitespace = true;
            } else {
                builder.append(c);
                previousWhitespace = false;
            }
        }

        int length = builder.length();
        if (length > 0 && builder.charAt(length - 1) == ' ') {
            builder.setLength(length - 1);
        }
        return builder.toString();
    }

    /**
     * Walks from the final node up to the seed, pushing nodes on a stack so they are replayed from
     * the first step. Factor nodes open a new draft, while filter nodes fold their work, output
     * rows, description and uncertainty into the latest draft. Each node's work is the difference
     * of cumulative totals.
     */
    private List<JoinOrderPlanner.PlanStep> buildPlanSteps(StatePlan result) {
        List<PlanStepDraft> drafts = new ArrayList<>(result.orderSize());
        ArrayDeque<StatePlan> nodes = new ArrayDeque<>(result.actionSize());
        for (StatePlan current = result; current != null; current = current.parent) {
            nodes.push(current);
        }

        long mask = 0L;
        while (!nodes.isEmpty()) {
            StatePlan node = nodes.pop();
            int action = node.lastAction();
            double actionWorkRows = actionWorkRows(node);
            if (action >= factors.size()) {
                int filterIndex = action - factors.size();
                // Filter nodes without a parent or with an out-of-range index are skipped.
                if (filterIndex < 0
                        || filterIndex >= deferredFilters.size()
                        || node.parent == null) {
                    continue;
                }
                // A filter-only action gets no plan step of its own; its work and row reduction are
                // added to the last factor step.
                if (!drafts.isEmpty()) {
                    PlanStepDraft draft = drafts.get(drafts.size() - 1);
                    draft.stepWorkRows += actionWorkRows;
                    draft.resultRows = node.estimate().outputRows();
                    draft.addUnlockedFilter(
                            filterIndex,
                            describeUnlockedFilter(deferredFilters.get(filterIndex), node.parent.estimate()));
                    double uncertaintyRows = uncertaintyDeltaRows(node);
                    if (uncertaintyRows > 0.0d) {
                        draft.doubleMetrics.merge("plannedUncertaintyRows", uncertaintyRows, Double::sum);
                    }
                }
                continue;
            }

            int factorIndex = action;
            // Bound variables come from the mask before this factor and include the initially
            // bound ones.
            Set<String> boundBefore = boundVariables(mask);
            FactorPhysicalEstimate physicalEstimate = node.lastPhysicalEstimate;
            if (physicalEstimate == null) {
                throw new IllegalStateException("factor action missing physical estimate: " + action);
            }
            Map<String, String> stringMetrics = new HashMap<>();
            Map<String, Double> doubleMetrics = new HashMap<>();
            addPhysicalMetrics(stringMetrics, doubleMetrics, physicalEstimate);
            Set<String> sharedJoinVars = sharedJoinVars(factors.get(factorIndex).tupleExpr(), boundBefore);
            if (!sharedJoinVars.isEmpty()) {
                stringMetrics.put("sharedJoinVars", sharedJoinVars.toString());
            }
            double uncertaintyRows = uncertaintyDeltaRows(node);
            if (uncertaintyRows > 0.0d) {
                doubleMetrics.put("plannedUncertaintyRows", uncertaintyRows);
            }
            drafts.add(new PlanStepDraft(
                    boundBefore,
                    physicalEstimate.factorOutputRows(),
                    node.estimate().outputRows(),
                    actionWorkRows,
                    stringMetrics,
                    doubleMetrics));
            // The mask is advanced only on factor steps.
            mask = node.mask();
        }

        List<JoinOrderPlanner.PlanStep> steps = new ArrayList<>(drafts.size());
        for (PlanStepDraft draft : drafts) {
            steps.add(draft.toPlanStep());
        }
        return List.copyOf(steps);
    }

    /**
     * Negative or invalid differences are reported as 0.
     */
    private double actionWorkRows(StatePlan node) {
        double parentWorkRows = node.parent == null ? 0.0d : node.parent.totalWork();
        double actionWorkRows = node.totalWork() - parentWorkRows;
        return isFiniteNonNegative(actionWorkRows) ? actionWorkRows : 0.0d;
    }

    /**
     * Uncertainty added by one node, as the difference from its parent; invalid differences give
     * 0.
     */
    private double uncertaintyDeltaRows(StatePlan node) {
        if (node == null || node.costVector() == null) {
            return 0.0d;
        }
        double parentUncertaintyRows = node.parent == null
                ? 0.0d
                : node.parent.costVector().uncertaintyRows();
        double uncertaintyRows = node.costVector().uncertaintyRows() - parentUncertaintyRows;
        return isFiniteNonNegative(uncertaintyRows) ? uncertaintyRows : 0.0d;
    }

    /**
     * Copies the cost model's metrics and adds the adjusted access work when the estimate is
     * physically comparable.
     */
    private void addPhysicalMetrics(
            Map<String, String> stringMetrics,
            Map<String, Double> doubleMetrics,
            FactorPhysicalEstimate physicalEstimate) {
        JoinFactorCostModel.FactorCostEstimate factorCostEstimate = physicalEstimate.factorCostEstimate();
        if (factorCostEstimate == null) {
            return;
        }
        stringMetrics.putAll(factorCostEstimate.getStringMetrics());
        doubleMetrics.putAll(factorCostEstimate.getDoubleMetrics());
        if (physicalEstimate.physicalComparable()
                && isFiniteNonNegative(physicalEstimate.workRows())) {
            doubleMetrics.put("plannedAccessWorkRows",
                    physicalEstimate.workRows());
        }
    }

    /**
     * Sorted so the metric string is stable across runs.
     */
    private Set<String> sharedJoinVars(TupleExpr tupleExpr, Set<String> boundBefore) {
        TreeSet<String> shared = new TreeSet<>();
        for (String bindingName : tupleExpr.getBindingNames()) {
            if (!bindingName.startsWith("_const_") && boundBefore.contains(bindingName)) {
                shared.add(bindingName);
            }
        }
        return shared;
    }

    /**
     * Factor indexes 0..n-1 for describing the unplanned order.
     */
    private List<Integer> indices() {
        List<Integer> indices = new ArrayList<>(factors.size());
        for (int i = 0; i < factors.size(); i++) {
            indices.add(i);
        }
        return List.copyOf(indices);
    }
    /**
     * Per deferred filter, the bits of its required variables.
     */
    private final long[] deferredFilterRequiredVarMasks;
    /**
     * Per variable, the filter-action bits that require it; eligibleDeferredFilterMask ORs these
     * for unbound variables.
     */
    private final long[] deferredFiltersByRequiredVariable;
    /**
     * Bits of the deferred filters that can be plan actions.
     */
    private final long plannedFilterMask;
    /**
     * Planned filters applied automatically as soon as they are bound.
     */
    private final long automaticFilterMask;
    /**
     * Per variable, the variables it occurs with in a factor or a filter.
     */
    private final long[] variableInteractionMasks;
    /**
     * Per variable, the variables it occurs with in a statement pattern.
     */
    private final long[] statementInteractionMasks;
    /**
     * Number of array slots for factor-mask memos, 2^factors or 0.
     */
    private final int stateMemoSize;
    private final long[] variablesMaskByState;
	/**
	 * Bound variable masks per factor mask, prefilled with UNCOMPUTED_MASK.
	 */
	private final long[] boundVariableMaskByState;
    private final double[] finiteBindingAssignmentPrefixRowsByState;
    /**
     * Cached name-set views per variable mask, for small variable counts.
     */
    private final Set<String>[] variableSetsByMask;
    private final SketchBasedJoinEstimator.AccessShape[][] accessShapeByState;
    private final boolean[][] accessShapeLoadedByState;
    private final JoinFactorCostModel.FactorCostEstimate[][] factorCostByState;
	private final boolean[][] factorCostLoadedByState;
    private final SketchBasedJoinEstimator.TuplePlanEstimate[][] conditionedFactorEstimateByVarMask;
    private final boolean[][] conditionedFactorEstimateLoadedByVarMask;
    private final double[][] localFilterPassRatioByVarMask;
    private final boolean[][] localFilterPassRatioLoadedByVarMask;
    private final Set<Value>[][] finiteBindingVariableValuesByState;
    private final Map<Long, Long> boundVariableMaskMemo = new HashMap<>();
    private final Map<Long, Set<String>> variableMaskSetMemo = new HashMap<>();
    private final Map<AccessShapeKey, SketchBasedJoinEstimator.AccessShape> accessShapeMemo = new HashMap<>();
    private final Map<FactorCostKey, Optional<JoinFactorCostModel.FactorCostEstimate>> factorCostMemo = new HashMap<>();
    private final Map<ContextualFactorCostKey, Optional<JoinFactorCostModel.FactorCostEstimate>> contextualFactorCostMemo = new HashMap<>();
    private final Map<ConditionedFactorEstimateKey, SketchBasedJoinEstimator.TuplePlanEstimate> conditionedFactorEstimateMemo = new HashMap<>();
    private final Map<LocalFilterPassRatioKey, Double> localFilterPassRatioMemo = new HashMap<>();

	/**
	 * Join estimate of appending the candidate's base estimate to the prefix estimate.
	 */
	private SketchBasedJoinEstimator.JoinStepEstimate estimateTransition(
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			int candidate) {
		SketchBasedJoinEstimator.TuplePlanEstimate candidateEstimate = factors.get(candidate).estimate();
		return estimator.estimateJoinStepForJoinOrdering(prefixEstimate, candidateEstimate, sketchIntersectionCache);
	}

	/**
	 * Caps the joined rows for an exact lookup that binds nothing new.
	 */
	private SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate(
			long mask,
			int candidate,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.JoinStepEstimate step) {
		SketchBasedJoinEstimator.TuplePlanEstimate estimate = estimator.joinedPlanEstimate(step);
		double outputCap = noNewBindingsDirectLookupOutputCap(mask, candidate, prefixEstimate);
		if (isFiniteNonNegative(outputCap) && estimate.outputRows() > outputCap) {
			return estimator.withOutputRowsForJoinOrdering(estimate, outputCap);
		}
		return estimate;
	}

	/**
	 * Rows actually streamed by a step that introduces variables: distinct lookups times rows per
	 * lookup, where pre-filter access rows are raised to output rows when lookup components are
	 * missing. NaN unless this exceeds the estimate, so it can only raise processed rows. Example:
	 * 50 distinct lookups of 40 rows each give 2000.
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
	 * Caps a small assignment's output at prefix rows times its domain; 10 prefix rows and a 4-row
	 * assignment cap an estimate of 100 at 40.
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
	 * When the candidate binds nothing new and is an exact S-P-O direct lookup, output is capped
	 * at prefix rows times matches per lookup (at least one).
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
		double rowsPerInvocation = isFiniteNonNegative(accessRows) ? Math.max(1.0d, accessRows) : 1.0d;
		double cap = prefixEstimate.outputRows() * rowsPerInvocation;
		return isFiniteNonNegative(cap) ? cap : Double.NaN;
	}

	/**
	 * True when the shape binds S, P and O for lookup and reports a direct lookup for that mask.
	 */
	private boolean isExactStatementDirectLookup(SketchBasedJoinEstimator.AccessShape accessShape) {
		if (accessShape == null) {
			return false;
		}
		int exactStatementMask = componentBit(SketchBasedJoinEstimator.Component.S)
				| componentBit(SketchBasedJoinEstimator.Component.P)
				| componentBit(SketchBasedJoinEstimator.Component.O);
		int lookupBoundComponentMask = accessShape.lookupBoundComponentMask();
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
	 * One bit per Component ordinal, the same layout used by lookup masks.
	 */
	private int componentBit(SketchBasedJoinEstimator.Component component) {
		return 1 << component.ordinal();
	}

	/**
	 * Connected when the candidate shares a bound connectivity variable or completes a weighted
	 * filter spanning both sides.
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
	 * Returns a label for the first filter that has connection weight for the combined mask, is
	 * not already bound by the prefix, and becomes complete only with both prefix and candidate
	 * variables; null otherwise.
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
			// Filters the prefix already satisfies cannot connect the candidate.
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
	 * Weight 1 - ratio for an enumerated ratio below 1, so 0.3 gives 0.7; otherwise the ordering
	 * weight.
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
	 * Initial bindings plus the binding variables of every factor in mask, memoized per mask.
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

	private long computeBoundVariableMask(long mask) {
		long bound = initiallyBoundVarMask;
		while (mask != 0) {
			int i = Long.numberOfTrailingZeros(mask);
			mask &= mask - 1;
			bound |= bindingVarMasks[i];
		}
		return bound;
	}

	/**
	 * Returns a cached lazy set view of the mask; masks in the array range use the array, all
	 * others the map.
	 */
	private Set<String> variableNames(long variableMask) {
		if (variableMask == 0) {
			return Set.of();
		}
		// A mask with the sign bit set is negative and always goes to the map.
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
		/**
		 * Iteration yields names in increasing id order, read from variableNames on demand.
		 */
		private final long variableMask;
		private final int size;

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
					int bit = Long.numberOfTrailingZeros(remaining);
					remaining &= remaining - 1;
					return variableNames[bit];
				}
			};
		}

		@Override
		public boolean contains(Object value) {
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
	 * Cached per factor and mask; the bound mask is not part of the key, so the first call for a
	 * mask decides the cached shape.
	 */
	private SketchBasedJoinEstimator.AccessShape accessShape(int factorIndex, long mask, long currentlyBoundVarMask) {
		int stateIndex = stateMemoIndex(mask);
		if (stateIndex >= 0) {
			SketchBasedJoinEstimator.AccessShape[] shapes = accessShapeByState[stateIndex];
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
	 * -1 when the arrays are not allocated or mask lies outside them.
	 */
	private int stateMemoIndex(long mask) {
		return stateMemoSize > 0 && mask >= 0 && mask < stateMemoSize ? (int) mask : -1;
	}

	/**
	 * Same as stateMemoIndex but for the variable-mask arrays.
	 */
	private int variableMaskMemoIndex(long mask) {
		return variableSetsByMask.length > 0 && mask >= 0 && mask < variableSetsByMask.length
				? (int) mask
				: -1;
	}

	/**
	 * Uses the adjuster's value only when it is finite and positive.
	 */
	private double adjustedWorkRows(SketchBasedJoinEstimator.AccessShape accessShape, double defaultWorkRows) {
		double adjustedWorkRows = workAdjuster.adjustedWorkRows(accessShape, defaultWorkRows);
		if (Double.isFinite(adjustedWorkRows) && adjustedWorkRows > 0.0d) {
			return adjustedWorkRows;
		}
		return defaultWorkRows;
	}

	/**
	 * Cached per bound-variable mask; conditioning failures fall back to the factor's base
	 * estimate.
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
		return estimate == null ? factors.get(factorIndex).estimate() : estimate;
	}

	/**
	 * For a filter-wrapped factor, conditioned rows with the filter divided by rows without it,
	 * clamped to [0, 1]; NaN for other factors. Example: 30 filtered rows over 120 unfiltered give
	 * 0.25.
	 */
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
	/**
	 * Map form of finiteBindingAssignmentPrefixRows for masks outside the arrays.
	 */
	private final Map<Long, Double> finiteBindingAssignmentPrefixRowsMemo = new HashMap<>();
    private final Map<FiniteBindingVariableValuesKey, Set<Value>> finiteBindingVariableValuesMemo = new HashMap<>();
    /**
     * Keyed by object identity, so equal but distinct condition trees are cached separately.
     */
    private final Map<ValueExpr, Map<Long, Double>> finiteDomainConditionPassRatioMemo = new IdentityHashMap<>();
    /**
     * Non-null when buildFactors failed; plan and estimateFixedOrder then return at once.
     */
    private final SketchBasedJoinEstimator.SketchPlannerPath factorRejectionPath;
    private final TupleExpr rejectedFactor;
    private final List<JoinOrderPlanner.FilterConstraint> deferredFilters;
    /**
     * Number of leading deferred filters that become plan actions.
     */
    private final int plannedFilterActionCount;

	/** The cheapest factor that binds one endpoint of a bridge, with its estimated rows. */
	private record EndpointDomain(int factorIndex, double rows) {
	}

	/**
	 * For a filtered factor, true when its local filter passes more than half the rows; otherwise
	 * true when a non-nested deferred filter involving its new variables becomes complete with a
	 * pass ratio above 0.5 or unknown.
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
			if (filter.hasNestedTupleExpression()) {
				continue;
			}
			long requiredVars = deferredFilterRequiredVarMasks[i];
			if ((requiredVars & introducedVars) != 0L
					&& (previousBound & requiredVars) != requiredVars
					&& (nextBound & requiredVars) == requiredVars) {
				double passRatio = filter.getEstimatedPassRatio();
				if (!isValidPassRatio(passRatio)) {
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
	 * Cheapest delayed work, at least 1, among unplaced guards on the endpoint; 0 when there is
	 * none.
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
				cheapestRows = Math.max(1.0, guardWorkRows);
			}
		}
		return Double.isFinite(cheapestRows) ? cheapestRows : 0.0;
	}

	/**
	 * For each unplaced guard on a variable this factor introduces, sums the rows of non-guard,
	 * non-assignment factors that use the guarded subject; a factor counts once per guard it
	 * matches.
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
	 * True when a nested filter needs one of the factor's new non-subject variables, is not
	 * complete before, and is complete after the factor.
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

	/**
	 * True when some broad bridge joins the two guard endpoints.
	 */
	private boolean hasBroadBridgeBetweenEndpointGuards(long leftEndpointVars, long rightEndpointVars, double leftEndpointRows, double rightEndpointRows, int leftGuardIndex, int rightGuardIndex) {
		return broadBridgeRowsBetweenEndpointGuards(leftEndpointVars, rightEndpointVars, leftEndpointRows, rightEndpointRows, leftGuardIndex, rightGuardIndex) > 0.0;
	}

	/**
	 * Largest row count among statement bridges joining the two endpoint sets that are broad
	 * relative to both sides; 0 when none.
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
			if (subjectVars == 0L || objectVars == 0L || (subjectVars & objectVars) != 0L) {
				continue;
			}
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
	 * When a type guard introduces its subject after other variables are bound, charges the access
	 * work of unplaced factors that use both the new subject and the older bound variables, as if
	 * placed right after the guard.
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
	 * For a statement step from one bound endpoint to a new one, charges bridge rows times
	 * preparation rows for each unplaced pattern on the bound endpoint's subject that introduces
	 * other variables and is narrow compared with this step. Example: 300 bridge rows and a 20-row
	 * preparation give 6000.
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
			if (preparationIntroducedVars == 0L || (preparationVars & introducedEndpointVars) != 0L) {
				continue;
			}
			double preparationRows = factorOutputRows[i];
			if (!isBroadEndpointBridge(bridgeRows, prefixRows, preparationRows)) {
				continue;
			}
			double delayedWorkRows = bridgeRows * Math.max(1.0, preparationRows);
			if (isFiniteNonNegative(delayedWorkRows)) {
				workRows += delayedWorkRows;
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * For a type guard seed, sums the delayed work of unplaced bridges from its subject whose
	 * other variables would complete an EXISTS filter.
	 */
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
	 * With no initial bindings, penalizes seeding with a bridge that is broad compared with the
	 * cheapest factor on each endpoint: bridge rows minus the larger endpoint, plus both endpoint
	 * steps' delayed work. Example: a 900-row bridge with endpoints of 50 and 100 rows and
	 * endpoint work of 60 and 120 gives 800 + 180 = 980.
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
	 * Cheapest unplaced statement factor binding the endpoint but not the other endpoint; its rows
	 * are floored at 1.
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

	/**
	 * Larger of the factor's base rows and the estimate's rows; 0 when invalid.
	 */
	private double bridgeRows(int factorIndex, SketchBasedJoinEstimator.TuplePlanEstimate estimate) {
		double rows = factorOutputRows[factorIndex];
		if (estimate != null && isFiniteNonNegative(estimate.outputRows())) {
			rows = Math.max(rows, estimate.outputRows());
		}
		return isFiniteNonNegative(rows) ? rows : 0.0;
	}

	/** A bridge is broad when it yields at least three times the rows of its larger endpoint. */
	private boolean isBroadEndpointBridge(double bridgeRows, double leftEndpointRows, double rightEndpointRows) {
		if (!isFiniteNonNegative(bridgeRows)
				|| bridgeRows <= 0.0
				|| !isFiniteNonNegative(leftEndpointRows)
				|| leftEndpointRows <= 0.0
				|| !isFiniteNonNegative(rightEndpointRows)
				|| rightEndpointRows <= 0.0) {
			return false;
		}
		double endpointRows = Math.max(leftEndpointRows, rightEndpointRows);
		return bridgeRows >= endpointRows * BROAD_BRIDGE_ENDPOINT_PREP_MIN_RATIO;
	}

	/**
	 * For a multi-row small assignment seed linked to no remaining statement or non-nested filter,
	 * every remaining statement runs once per domain row: domain rows times their summed delayed
	 * work, for example 4 * 250 = 1000.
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

	/**
	 * True when an unplaced statement pattern shares a variable with the seed.
	 */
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
	 * True when a non-nested filter links a seed variable with a variable of some unplaced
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
	 * Unplaced non-guard statement patterns with the given subject whose other variables would
	 * complete an EXISTS filter.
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

	/**
	 * Collects variable names through Compare, SameTerm, And and Or only; other operators
	 * contribute none and later make evaluation return null.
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
		if (index == names.size()) {
			Boolean result = evaluateFiniteCondition(condition, names, bindings);
			if (result == null) {
				return -1;
			}
			return result ? 1 : 0;
		}
		int matches = 0;
		// Depth-first, one variable per level; a single unsupported combination aborts the whole
		// count with -1.
		for (Value value : domains.get(index)) {
			bindings[index] = value;
			int branchMatches = enumerateFiniteConditionMatches(condition, names, domains, bindings, index + 1);
			if (branchMatches < 0) {
				return -1;
			}
			matches += branchMatches;
		}
		return matches;
	}

	/**
	 * Three-valued: null for anything beyond And, Or, =, != and sameTerm or for a missing operand.
	 * And and Or decide on the left side first, so an unsupported right side is not reached when
	 * the left decides.
	 */
	private Boolean evaluateFiniteCondition(ValueExpr condition, List<String> names, Value[] bindings) {
		if (condition instanceof And) {
			And and = (And) condition;
			Boolean left = evaluateFiniteCondition(and.getLeftArg(), names, bindings);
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

	/**
	 * Constants and constant vars give their value; other vars read their slot in bindings;
	 * anything else gives null.
	 */
	private Value finiteConditionValue(ValueExpr valueExpr, List<String> names, Value[] bindings) {
		if (valueExpr instanceof ValueConstant) {
			return ((ValueConstant) valueExpr).getValue();
		}
		if (valueExpr instanceof Var) {
			Var var = (Var) valueExpr;
			if (var.hasValue()) {
				return var.getValue();
			}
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
	 * Fraction of value pairs across the two domains that are equal, or unequal for !=. Example:
	 * {a, b, c} and {b, c, d} share 2 values among 9 pairs, giving 2/9 for = and 7/9 for !=. The
	 * same variable on both sides gives 1 or 0.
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

	/**
	 * For a multi-row small assignment, charges nested filters still waiting on other unplaced
	 * assignments: extra prefix copies (domain - 1) times the missing domains times the nested
	 * work. Example: 10 prefix rows, a 3-row assignment, a 4-row missing domain and nested work 5
	 * give 20 * 4 * 5 = 400.
	 */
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
				perInvocationWorkRows = 1.0;
			}
			double delayedWorkRows = expandedPrefixRows * missingDomainRows * Math.max(1.0, perInvocationWorkRows);
			if (isFiniteNonNegative(delayedWorkRows)) {
				workRows += delayedWorkRows;
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * For a non-assignment step, entering rows times pending and bridged assignment domains, plus
	 * the cheapest bridge access cost per disjoint assignment.
	 */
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

	/**
	 * Larger of invocation rows and entering rows, at least 1.
	 */
	private double deferredDomainRows(long mask, SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		double rows = effectiveInvocationRows(mask, prefixEstimate);
		if (rowsEnteringEstimate != null && isFiniteNonNegative(rowsEnteringEstimate.outputRows())) {
			rows = Math.max(rows, rowsEnteringEstimate.outputRows());
		}
		return isFiniteNonNegative(rows) ? Math.max(1.0, rows) : 1.0;
	}

	/**
	 * For each unplaced small assignment whose new variables would complete filters with already
	 * bound variables, charges prefix rows times the filter-connected assignment closure times the
	 * number of such filters. Example: 8 prefix rows, a closure of 12 and two filters give 192.
	 */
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
			double delayedWorkRows = prefixRows * Math.max(1.0, closureRows) * delayedFilterCount;
			if (isFiniteNonNegative(delayedWorkRows)) {
				workRows += delayedWorkRows;
			}
		}
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	/**
	 * Charges row flow times the product of reachable pending assignment domains times the number
	 * of linking filters and statement continuations, at least 1.
	 */
	private double delayedFiniteInteractionWorkRows(int factorIndex, long mask, long currentlyBoundVarMask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		if (isBindingSetAssignment(factorIndex)) {
			return 0.0;
		}
		FiniteInteractionClosure closure = delayedFiniteInteractionClosure(factorIndex, mask, currentlyBoundVarMask);
		if (closure.assignmentMask() == 0L || closure.domainRows() <= 1.0) {
			return 0.0;
		}
		double rowFlowRows = delayedFiniteInteractionRowFlowRows(mask, prefixEstimate, rowsEnteringEstimate);
		if (!isFiniteNonNegative(rowFlowRows) || rowFlowRows <= 0.0) {
			return 0.0;
		}
		int statementContinuationCount =
				delayedFiniteInteractionStatementCount(factorIndex, mask, currentlyBoundVarMask, closure);
		double filterWeight = Math.max(1.0, closure.filterCount() + statementContinuationCount);
		double workRows = rowFlowRows * closure.domainRows() * filterWeight;
		return isFiniteNonNegative(workRows) ? workRows : 0.0;
	}

	private double delayedFiniteInteractionRowFlowRows(long mask,
			SketchBasedJoinEstimator.TuplePlanEstimate prefixEstimate,
			SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
		double rows = effectiveInvocationRows(mask, prefixEstimate);
		if (rowsEnteringEstimate != null && isFiniteNonNegative(rowsEnteringEstimate.outputRows())) {
			rows = Math.max(rows, rowsEnteringEstimate.outputRows());
		}
		return rows;
	}

	/**
	 * Counts unplaced non-assignment factors outside the closure that use closure variables and
	 * are reachable from the step's variables.
	 */
	private int delayedFiniteInteractionStatementCount(int factorIndex, long mask, long currentlyBoundVarMask,
			FiniteInteractionClosure closure) {
		long seedVars = currentlyBoundVarMask | bindingVarMasks[factorIndex];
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

	/**
	 * Finds pending assignment variables reachable from the step's variables, the unplaced
	 * assignments binding them and the product of their domains; EMPTY when nothing is reachable.
	 */
	private FiniteInteractionClosure delayedFiniteInteractionClosure(int factorIndex, long mask,
			long currentlyBoundVarMask) {
		long seedVars = currentlyBoundVarMask | bindingVarMasks[factorIndex];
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
			domainRows *= Math.max(1.0, assignmentRows);
			// An overflowed product stops at Double.MAX_VALUE.
			if (!Double.isFinite(domainRows)) {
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
			next &= ~visited;
			visited |= next;
			frontier = next;
		}
		return visited;
	}

	/**
	 * Counts filters over at least two variables that touch pending variables, lie within scope
	 * and have an enumerated ratio below 1.
	 */
	private int finiteInteractionFilterCount(long seedVars, long reachablePendingVars, long factorMask) {
		if (deferredFilters.isEmpty()) {
			return 0;
		}
		long scopeVars = seedVars | reachablePendingVars;
		int count = 0;
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			long requiredVars = deferredFilterRequiredVarMasks[i];
			if ((requiredVars & reachablePendingVars) == 0L || (requiredVars & scopeVars) != requiredVars) {
				continue;
			}
			if (Long.bitCount(requiredVars) < 2) {
				continue;
			}
			double passRatio = finiteDomainFilterPassRatio(deferredFilters.get(i), factorMask);
			if (!isValidPassRatio(passRatio) || passRatio >= 1.0) {
				continue;
			}
			count++;
		}
		return count;
	}

	/**
	 * Fixed-point growth: from one assignment, repeatedly adds unplaced assignments linked to the
	 * connected variables by a filter with an enumerated ratio below 1, multiplying their domains,
	 * until a pass adds nothing.
	 */
	private double delayedFiniteAssignmentClosureRows(long mask, long currentlyBoundVarMask, long seedVars,
			int seedAssignment) {
		double seedRows = factorOutputRows[seedAssignment];
		if (!isFiniteNonNegative(seedRows)) {
			return 1.0;
		}
		long includedAssignments = bit(seedAssignment);
		long connectedVars = seedVars;
		double rows = Math.max(1.0, seedRows);
		boolean changed;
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
	 * True when a filter touching both sets has an enumerated ratio below 1.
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

	/**
	 * Counts filters not yet complete that the assignment's variables would complete together with
	 * bound variables.
	 */
	private int delayedFiniteFilterCount(long currentlyBoundVarMask, long assignmentVars) {
		long combinedVars = currentlyBoundVarMask | assignmentVars;
		int count = 0;
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			long requiredVars = deferredFilterRequiredVarMasks[i];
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

    private final boolean traceDiagnostics;
    /**
     * Grows during one planning run; every outcome copies it.
     */
    private final List<String> diagnostics = new ArrayList<>();
    private int logicalCandidateCount;
    private int logicalAcceptedCount;
    private int logicalRejectedAlternatives;
    private int logicalMaxFrontierWidth;
    private int logicalFinalFrontierWidth;
    private int logicalDominatedCount;
    private int logicalTrimmedCount;
    /**
     * Search mode shown in the exploration summary.
     */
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
	 * Always stores the message, regardless of log level, and also logs it at debug.
	 */
	private void recordDebug(String message) {
		diagnostics.add(message);
		logger.debug("Sketch join reorder {}", message);
	}

	/**
	 * Frontier and beam values are written as the literal 8, matching FRONTIER_LIMIT and
	 * GREEDY_BEAM_WIDTH.
	 */
	private String logicalExplorationSummary(JoinCostVector finalVector) {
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

	/**
	 * Counts filters per selectivity source, filters with a valid ratio and total positive
	 * evidence.
	 */
	private String runtimeFeedbackSummary() {
		if (deferredFilters.isEmpty()) {
			return "filterFeedback=none";
		}
		Map<String, Integer> sources = new TreeMap<>();
		int knownPassRatios = 0;
		long totalEvidence = 0L;
		for (JoinOrderPlanner.FilterConstraint filter : deferredFilters) {
			String source = filter.getSelectivitySource();
			if (source == null || source.isEmpty()) {
				source = "unknown";
			}
			sources.merge(source, 1, Integer::sum);
			double passRatio = filter.getEstimatedPassRatio();
			if (isValidPassRatio(passRatio)) {
				knownPassRatios++;
			}
			long evidenceCount = filter.getEvidenceCount();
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
	 * Minimum confidence over deferred filters; NaN with no filters, so toJoinOrderPlan omits the
	 * metric.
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

	/**
	 * An evidence count n gives n / (n + 64), so 64 observations give 0.5; without a count the
	 * selectivity source picks 0.25, 0.5 or 0.
	 */
	private double filterFeedbackConfidence(JoinOrderPlanner.FilterConstraint filter) {
		long evidenceCount = filter.getEvidenceCount();
		if (evidenceCount >= 0) {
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
	 * Joins every message when tracing, otherwise keeps only the first and last.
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

	/**
	 * Accepts 0 and positive finite values only.
	 */
	private static boolean isFiniteNonNegative(double value) {
		return Double.isFinite(value) && value >= 0.0;
	}

	/**
	 * Accepts finite values in [0, 1].
	 */
	private static boolean isValidPassRatio(double value) {
		return Double.isFinite(value) && value >= 0.0 && value <= 1.0;
	}

	private static long bit(int index) {
		return 1L << index;
	}

	private boolean isFilteredFactor(int factorIndex) {
		return factors.get(factorIndex).tupleExpr() instanceof Filter;
	}

	/**
	 * Selective means at most 0.5.
	 */
	private static boolean hasSelectiveOrderingPassRatio(double passRatio) {
		return Double.isFinite(passRatio) && passRatio >= 0.0 && passRatio <= DEFERRED_FILTER_ORDERING_MAX_PASS_RATIO;
	}

	/**
	 * Weight 1 + (0.5 - ratio) for non-nested, non-lookup-compatible filters with ratio at most
	 * 0.5; a ratio of 0.1 gives 1.4.
	 */
	private double deferredFilterOrderingWeight(JoinOrderPlanner.FilterConstraint filter) {
		if (!canApplyPassRatioToOutputRows(filter) || filter.isLookupCompatible()) {
			return 0.0;
		}
		double passRatio = filter.getEstimatedPassRatio();
		if (!hasSelectiveOrderingPassRatio(passRatio)) {
			return 0.0;
		}
		return 1.0 + (DEFERRED_FILTER_ORDERING_MAX_PASS_RATIO - passRatio);
	}

	/**
	 * Counts comma-separated entries in a list string such as [S, P]; [] or null gives 0.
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
	 * Sets a bit for each component name contained in the string.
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
	 * Counts unplaced factors that join on a variable this factor introduces and would still bind
	 * something new.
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
			remaining &= (remaining - 1);
			if ((joinVarMasks[i] & introducedVars) != 0 && (bindingVarMasks[i] & ~nextBound) != 0) {
				futureConnections++;
			}
		}
		return futureConnections;
	}

	/**
	 * Completed weighted filters add 2 each; incomplete ones add one per unplaced factor that
	 * binds a missing variable.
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
			if ((nextBound & requiredVars) == requiredVars) {
				futureConnections += completedDeferredFilterConnectionWeight(deferredFilters.get(i));
			} else {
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

	private int completedDeferredFilterConnectionWeight(JoinOrderPlanner.FilterConstraint filter) {
		return deferredFilterOrderingWeight(filter) > 0.0 ? COMPLETED_DEFERRED_FILTER_CONNECTIONS : 0;
	}

	/**
	 * Lexicographic by factor index with the shorter order first, giving the memo planner a
	 * deterministic tie-break.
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
	 * Statement patterns, assignments and filtered patterns are unsupported shapes; everything
	 * else is an unsupported wrapper.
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

	/**
	 * Assignments with non-repeatable binding sets are not iterated, so their row count prints as
	 * unknown.
	 */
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
		return value == null ? "?" + Objects.toString(var.getName(), "_") : value.stringValue();
	}

	/**
	 * True when an EXISTS filter needing one of the endpoint variables is fully bound by the mask.
	 */
	private boolean unlocksPositiveNestedFilter(long factorMask, long introducedEndpointVars) {
		long boundVars = boundVariableMask(factorMask);
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(i);
			if (!filter.hasNestedTupleExpression() || filter.isNotExists()) {
				continue;
			}
			long requiredVars = deferredFilterRequiredVarMasks[i];
			if ((requiredVars & introducedEndpointVars) != 0L && (requiredVars & ~boundVars) == 0L) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unplaced non-assignment factors using both the new subject and already bound variables.
	 */
	private long remainingBoundSubjectBridgeMask(int factorIndex, long mask, long introducedSubjectVars,
			long currentlyBoundVarMask) {
		long bridges = 0L;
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
		return maxFinite(first, second, Double.NaN);
	}

	private double maxFinite(double first, double second, double third, double fourth) {
		return maxFinite(maxFinite(first, second, third), fourth, Double.NaN);
	}

	/**
	 * Ignores invalid arguments and returns 0 when all are invalid.
	 */
	private double maxFinite(double first, double second, double third) {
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

	/**
	 * Runs the memo planner in beam mode, records its statistics and frontier, and returns the
	 * best plan or null.
	 */
	private StatePlan optimizeGreedy() {
		logicalExplorationMode = "pareto-beam";
		ParetoJoinMemoPlanner.Result<StatePlan> result = memoPlanner().planBeam();
		applyPlannerStats(result.stats());
		captureFinalFrontierSummary(result);
		recordDebug("pareto beam: finalWidth=" + logicalFinalFrontierWidth
				+ " limit=8"
				+ " bestOrder="
				+ (result.best() == null ? "<none>" : describeFactorOrder(result.best())));
		recordFinalFrontierDiagnostics(result);
		return result.best();
	}

	/**
	 * Same as optimizeGreedy but with the exhaustive memo search.
	 */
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

	/**
	 * Prints at most eight entries, followed by ", ..." when more exist.
	 */
	private void captureFinalFrontierSummary(ParetoJoinMemoPlanner.Result<StatePlan> result) {
		if (result == null || result.finalEntries().isEmpty()) {
			logicalFinalFrontierSummary = "[]";
			return;
		}
		StringBuilder builder = new StringBuilder("[");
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

	/**
	 * Wires this planner's callbacks into a new ParetoJoinMemoPlanner: seeding, extension by
	 * factor or filter action, state keys, candidate actions, cost vectors, canonical ordering and
	 * the final-plan test.
	 */
	private ParetoJoinMemoPlanner<StatePlan> memoPlanner() {
		return new ParetoJoinMemoPlanner<>(
				factors.size(),
				maxPlanActionCount(),
				FRONTIER_LIMIT,
				GREEDY_BEAM_WIDTH,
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

	/**
	 * 2^(factors + filter actions) slots when that is at most 20 bits, otherwise 0.
	 */
	private int memoGroupArraySize() {
		int bits = factors.size() + plannedFilterActionCount();
		return bits >= 0 && bits <= MEMO_GROUP_ARRAY_MAX_BITS ? 1 << bits : 0;
	}

	/**
	 * The group key combines factor mask and applied filter mask.
	 */
	private long memoGroupKey(StatePlan plan) {
		return JoinPlanningState.memoGroupKey(plan.mask(), plan.appliedFilterMask(), factors.size());
	}

	private int maxPlanActionCount() {
		return factors.size() + plannedFilterActionCount();
	}

	private int plannedFilterActionCount() {
		return plannedFilterActionCount;
	}

	/**
	 * Leading filters before the first cost-only one become actions, limited by the bits left
	 * after the factor bits in a 64-bit action mask. Example: 60 factors leave room for 4 filter
	 * actions.
	 */
	private static int computePlannedFilterActionCount(List<JoinOrderPlanner.FilterConstraint> deferredFilters,
			int factorCount) {
		int remainingActionBits = Long.SIZE - factorCount;
		if (remainingActionBits <= 0) {
			return 0;
		}
		int maxFilterActions = Math.min(deferredFilters.size(), remainingActionBits);
		int count = 0;
		while (count < maxFilterActions && !deferredFilters.get(count).isCostOnly()) {
			count++;
		}
		return count;
	}

	/**
	 * Cheap non-nested filters, with a condition cost that is not positive, are applied
	 * automatically once bound.
	 */
	private static long buildAutomaticFilterMask(List<JoinOrderPlanner.FilterConstraint> deferredFilters,
			int filterActionCount) {
		long mask = 0L;
		for (int i = 0; i < filterActionCount; i++) {
			JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(i);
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
				if (variableId < filtersByVariable.length) {
					filtersByVariable[variableId] |= bit(i);
				}
			}
		}
		return filtersByVariable;
	}

	/**
	 * Action indexes below factors.size() are factors; higher ones are filter indexes offset by
	 * factors.size().
	 */
	private StatePlan extendAction(StatePlan prefix, int action) {
		if (action < factors.size()) {
			return extendPlan(prefix, action);
		}
		return applyFilterAction(prefix, action - factors.size());
	}

	/**
	 * Final when every factor is placed and no action remains.
	 */
	private boolean isFinalPlan(StatePlan plan) {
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

	/**
	 * Unplaced factors whose required variables are bound.
	 */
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

	/**
	 * Legal when no required-before variable is unbound.
	 */
	private boolean isFactorActionLegal(int factorIndex, long boundVarMask) {
		return (factorRequiredBeforeVarMasks[factorIndex] & ~boundVarMask) == 0L;
	}

	/**
	 * Legal factors pass through four narrowing rules in order, then available filter actions are
	 * added as high bits.
	 */
	private long candidateActionsMask(StatePlan plan) {
		long candidates = candidatesMask(plan);
		candidates = preferSingleBindingSetAssignmentCandidates(candidates);
		candidates = delayFiniteCompletableLookupCandidates(plan, candidates);
		candidates = delayUnfilteredFiniteAssignmentsUntilExactLookupGuards(plan, candidates);
		candidates = preferBoundSubjectTypeGuards(plan.mask(), candidates);
		return candidates | availableFilterActionMask(plan);
	}

	/**
	 * If any single-row assignment is a candidate, only the lowest one is offered.
	 */
	private long preferSingleBindingSetAssignmentCandidates(long candidates) {
		long singleAssignments = candidates & singleBindingSetAssignmentFactorMask;
		if (singleAssignments == 0L) {
			return candidates;
		}
		return bit(Long.numberOfTrailingZeros(singleAssignments));
	}

	/**
	 * Removes non-exact statement lookups whose missing lookup variables pending assignments would
	 * fully bind, and broad ones of at least 1000 rows that are partly covered.
	 */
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
			if (isExactStatementDirectLookup(physicalEstimate)) {
				continue;
			}
			long missingLookupVars = missingExactLookupVariableMask(candidate, physicalEstimate.lookupComponentMask(),
					boundVarMask);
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
		if (!isFiniteNonNegative(currentAccessRows)) {
			currentAccessRows = physicalEstimate.workRows();
		}
		if (!isFiniteNonNegative(currentAccessRows)) {
			currentAccessRows = physicalEstimate.factorOutputRows();
		}
		return isFiniteNonNegative(currentAccessRows) && currentAccessRows >= FINITE_DOMAIN_PREFIX_GUARD_MIN_ACCESS_ROWS;
	}

	/**
	 * Sorts multi-row pending assignments into filter-unlocking, filter-participating and
	 * unfiltered, and withholds the unfiltered ones while either other kind or an exact lookup
	 * guard is available.
	 */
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
			if (isSingleBindingSetAssignment(assignment)) {
				continue;
			}
			long assignmentVars = bindingVarMasks[assignment] & ~boundVarMask;
			if (assignmentVars == 0L) {
				continue;
			}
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
		if (unfilteredAssignments != 0L
				&& (preferredFiniteAssignments != 0L || pendingBoundExactLookupGuardMask(plan) != 0L)) {
			return candidates & ~unfilteredAssignments;
		}
		return candidates;
	}

	/**
	 * Counts planned filters over at least two variables that touch the given variables.
	 */
	private int finiteFilterParticipationCount(long assignmentVars) {
		if (deferredFilters.isEmpty() || assignmentVars == 0L) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < plannedFilterActionCount(); i++) {
			long requiredVars = deferredFilterRequiredVarMasks[i];
			if (Long.bitCount(requiredVars) >= 2 && (requiredVars & assignmentVars) != 0L) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Variables bound by the assignments in the mask.
	 */
	private long assignmentVariableMask(long assignmentMask) {
		long variables = 0L;
		for (long assignments = assignmentMask; assignments != 0L; assignments &= assignments - 1L) {
			int assignment = Long.numberOfTrailingZeros(assignments);
			variables |= bindingVarMasks[assignment] & variableUniverseMask;
		}
		return variables;
	}

	/**
	 * Unbound variables in S, P or O positions that the lookup does not use.
	 */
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

	/**
	 * Eligible non-automatic filters shifted above the factor bits; nested ones wait while
	 * assignments or exact lookup guards are pending.
	 */
	private long availableFilterActionMask(StatePlan plan) {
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

	/**
	 * Blocks nested filters while a small assignment or exact lookup guard is a candidate.
	 */
	private long delayNestedFilterActionsUntilBoundExactLookupGuardsRun(StatePlan plan, long filters) {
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

	/**
	 * Legal non-assignment factors that bind nothing new and are exact direct lookups.
	 */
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

	/**
	 * Applies eligible automatic filters, lowest index first, until none remain or one makes no
	 * progress.
	 */
	private StatePlan applyAutomaticFilterActions(StatePlan plan) {
		StatePlan current = plan;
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

	/**
	 * Removes filters that require any unbound variable by ORing per-variable filter masks,
	 * stopping early once everything is blocked.
	 */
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
			blocked |= deferredFiltersByRequiredVariable[variableId];
			if ((eligible & ~blocked) == 0L) {
				return 0L;
			}
		}
		return eligible & ~blocked;
	}

	/**
	 * When a candidate type guard has a bound subject, drops non-guard candidates on that subject
	 * unless they introduce a variable with its own pending guard; if nothing would remain, all
	 * candidates are kept.
	 */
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
			if ((subjectVarMask(i) & guardSubjects) != 0L && !introducesPendingSubjectTypeGuard(i, mask)) {
				filtered &= ~bit(i);
			}
		}
		return filtered == 0L ? candidates : filtered;
	}

	/**
	 * True when the factor introduces a variable that an unplaced guard will narrow.
	 */
	private boolean introducesPendingSubjectTypeGuard(int factorIndex, long mask) {
		long introducedVars = bindingVarMasks[factorIndex] & ~boundVariableMask(mask);
		return introducedVars != 0L && introducedVarsHasPendingSubjectTypeGuard(factorIndex, mask, introducedVars);
	}

    /**
     * Delegating constructors default to no deferred filters, one initial prefix row, a no-op work
     * adjuster or no cost model.
     */
    SketchJoinOrderPlanner(SketchBasedJoinEstimator estimator,
            SketchBasedJoinEstimator.JoinOrderWorkAdjuster workAdjuster, List<TupleExpr> expressions,
            Set<String> initiallyBoundVars) {
        this(estimator, workAdjuster, expressions, initiallyBoundVars, List.of());
    }

    SketchJoinOrderPlanner(SketchBasedJoinEstimator estimator,
            SketchBasedJoinEstimator.JoinOrderWorkAdjuster workAdjuster, List<TupleExpr> expressions,
            Set<String> initiallyBoundVars, List<JoinOrderPlanner.FilterConstraint> deferredFilters) {
        this(estimator, workAdjuster, expressions, initiallyBoundVars, deferredFilters, 1.0);
    }

    SketchJoinOrderPlanner(SketchBasedJoinEstimator estimator,
            SketchBasedJoinEstimator.JoinOrderWorkAdjuster workAdjuster, List<TupleExpr> expressions,
            Set<String> initiallyBoundVars, List<JoinOrderPlanner.FilterConstraint> deferredFilters,
            double initialPrefixRows) {
        this(estimator, workAdjuster, null, expressions, initiallyBoundVars, deferredFilters, initialPrefixRows);
    }

    SketchJoinOrderPlanner(SketchBasedJoinEstimator estimator, JoinFactorCostModel factorCostModel,
            List<TupleExpr> expressions, Set<String> initiallyBoundVars,
            List<JoinOrderPlanner.FilterConstraint> deferredFilters) {
        this(estimator, SketchBasedJoinEstimator.JoinOrderWorkAdjuster.NO_OP, factorCostModel, expressions,
                initiallyBoundVars, deferredFilters, 1.0);
    }

    SketchJoinOrderPlanner(SketchBasedJoinEstimator estimator, JoinFactorCostModel factorCostModel,
            List<TupleExpr> expressions, Set<String> initiallyBoundVars,
            List<JoinOrderPlanner.FilterConstraint> deferredFilters, double initialPrefixRows) {
        this(estimator, SketchBasedJoinEstimator.JoinOrderWorkAdjuster.NO_OP, factorCostModel, expressions,
                initiallyBoundVars, deferredFilters, initialPrefixRows);
    }

    /**
     * Order matters: factors must exist before variable ids, ids before masks, and the planned
     * filter count before the filter masks.
     */
    private SketchJoinOrderPlanner(SketchBasedJoinEstimator estimator,
            SketchBasedJoinEstimator.JoinOrderWorkAdjuster workAdjuster, JoinFactorCostModel factorCostModel,
            List<TupleExpr> expressions, Set<String> initiallyBoundVars,
            List<JoinOrderPlanner.FilterConstraint> deferredFilters, double initialPrefixRows) {
        this.estimator = Objects.requireNonNull(estimator, "estimator");
        this.workAdjuster = Objects.requireNonNull(workAdjuster, "workAdjuster");
        this.factorCostModel = factorCostModel;
        this.sketchIntersectionCache = estimator.newJoinOrderingSketchIntersectionCache();
        this.initiallyBoundVars = initiallyBoundVars == null || initiallyBoundVars.isEmpty() ? Set.of()
                : Set.copyOf(initiallyBoundVars);
        // initialPrefixRows falls back to 1 when not positive and finite.
        this.initialPrefixRows = Double.isFinite(initialPrefixRows) && initialPrefixRows > 0
                ? initialPrefixRows
                : 1.0;
        this.deferredFilters = deferredFilters == null || deferredFilters.isEmpty() ? List.of()
                : List.copyOf(deferredFilters);
        this.traceDiagnostics = Boolean.getBoolean(TRACE_DIAGNOSTICS_PROPERTY)
                || Boolean.getBoolean(LMDB_PLAN_ALTERNATIVES_PROPERTY);

        FactorBuildResult factorBuildResult = buildFactors(expressions);
        this.factors = factorBuildResult.factors();
        this.factorRejectionPath = factorBuildResult.rejectionPath();
        this.rejectedFactor = factorBuildResult.rejectedFactor();
        this.variableIds = buildVariableIds(this.initiallyBoundVars, this.deferredFilters, this.factors);
        this.variableNames = buildVariableNames(this.variableIds);
        this.initiallyBoundVarMask = variableMask(this.initiallyBoundVars, this.variableIds);
        this.joinVarMasks = buildFactorMasks(this.factors, this.variableIds, PlanFactorMaskKind.JOIN);
        this.connectivityVarMasks = buildFactorMasks(this.factors, this.variableIds, PlanFactorMaskKind.CONNECTIVITY);
        this.bindingVarMasks = buildFactorMasks(this.factors, this.variableIds, PlanFactorMaskKind.BINDING);
        this.factorRequiredBeforeVarMasks = buildFactorRequiredBeforeVarMasks(this.factors, this.variableIds);
        this.runtimeVarMasks = buildRuntimeVarMasks(this.factors, this.variableIds);
        this.factorOutputRows = buildFactorOutputRows(this.factors);
        this.bindingSetAssignments = buildBindingSetAssignments(this.factors);
        this.bindingSetAssignmentFactors = buildBindingSetAssignmentFactors(this.factors);
        this.smallBindingSetAssignmentFactors = buildSmallBindingSetAssignmentFactors(this.factors,
                this.bindingSetAssignmentFactors);
        this.singleBindingSetAssignmentFactors = buildSingleBindingSetAssignmentFactors(this.bindingSetAssignments);
        this.subjectVarMasks = buildSubjectVarMasks(this.factors, this.variableIds);
        this.subjectTypeGuardFactors = buildSubjectTypeGuardFactors(this.factors, this.subjectVarMasks);
        this.factorUniverseMask = factorUniverseMask(this.factors.size());
        this.variableUniverseMask = factorUniverseMask(this.variableNames.length);
        this.bindingSetAssignmentFactorMask = factorMask(this.bindingSetAssignmentFactors);
        this.smallBindingSetAssignmentFactorMask = factorMask(this.smallBindingSetAssignmentFactors);
        this.singleBindingSetAssignmentFactorMask = factorMask(this.singleBindingSetAssignmentFactors);
        this.subjectTypeGuardFactorMask = factorMask(this.subjectTypeGuardFactors);
        this.deferredFilterRequiredVarMasks = buildDeferredFilterRequiredVarMasks(this.deferredFilters,
                this.variableIds);
        this.plannedFilterActionCount = computePlannedFilterActionCount(this.deferredFilters, this.factors.size());
        this.plannedFilterMask = factorUniverseMask(this.plannedFilterActionCount);
        this.automaticFilterMask = buildAutomaticFilterMask(this.deferredFilters, this.plannedFilterActionCount);
        this.deferredFiltersByRequiredVariable = buildDeferredFiltersByRequiredVariable(
                this.deferredFilterRequiredVarMasks, this.plannedFilterActionCount, this.variableNames.length);
        this.variableInteractionMasks = buildVariableInteractionMasks(this.runtimeVarMasks,
                this.deferredFilterRequiredVarMasks, this.variableNames.length);
        this.statementInteractionMasks = buildStatementInteractionMasks(this.factors, this.variableIds,
                this.variableNames.length);
        this.stateMemoSize = stateMemoSize(this.factors.size());
        this.variablesMaskByState = new long[this.stateMemoSize];
        this.boundVariableMaskByState = new long[this.stateMemoSize];
        this.finiteBindingAssignmentPrefixRowsByState = new double[this.stateMemoSize];
        this.variableSetsByMask = variableSetMemoSize(this.variableNames.length);
        // Long arrays are prefilled with UNCOMPUTED_MASK so empty slots differ from a real zero
        // mask.
        Arrays.fill(this.variablesMaskByState, UNCOMPUTED_MASK);
        Arrays.fill(this.boundVariableMaskByState, UNCOMPUTED_MASK);
        this.accessShapeByState = new SketchBasedJoinEstimator.AccessShape[this.stateMemoSize][];
        this.accessShapeLoadedByState = new boolean[this.stateMemoSize][];
        this.factorCostByState = new JoinFactorCostModel.FactorCostEstimate[this.stateMemoSize][];
        this.factorCostLoadedByState = new boolean[this.stateMemoSize][];
        this.conditionedFactorEstimateByVarMask = new SketchBasedJoinEstimator.TuplePlanEstimate[this.variableSetsByMask.length][];
        this.conditionedFactorEstimateLoadedByVarMask = new boolean[this.variableSetsByMask.length][];
        this.localFilterPassRatioByVarMask = new double[this.variableSetsByMask.length][];
        this.localFilterPassRatioLoadedByVarMask = new boolean[this.variableSetsByMask.length][];
        this.finiteBindingVariableValuesByState = newValueSetMatrix(this.stateMemoSize);
    }

    // Array-backed memos are only allocated for small factor counts; larger plans use no state arrays.
    private static int stateMemoSize(int factorCount) {
        return factorCount >= 0 && factorCount <= ARRAY_MEMO_MAX_FACTORS ? 1 << factorCount : 0;
    }

    /**
     * The same limit of 16 applies to variable-mask arrays, otherwise an empty array is used.
     */
    private static Set<String>[] variableSetMemoSize(int variableCount) {
        return variableCount >= 0 && variableCount <= ARRAY_MEMO_MAX_FACTORS ? newSetArray(1 << variableCount)
                : newSetArray(0);
    }

    @SuppressWarnings("unchecked")
    private static Set<String>[] newSetArray(int size) {
        return new Set[size];
    }

    @SuppressWarnings("unchecked")
    private static Set<Value>[][] newValueSetMatrix(int size) {
        return new Set[size][];
    }

    @SuppressWarnings("unchecked")
    private static Set<Value>[] newValueSetArray(int size) {
        return new Set[size];
    }

    /**
     * Rejects on factor build failure, no factors, a graph classification, or dynamic programming
     * above 20 factors; otherwise runs the chosen search and converts the best plan.
     */
    PlanOutcome plan(JoinOrderPlanner.Algorithm algorithm) {
        if (factorRejectionPath != null) {
            recordDebug("rejected: path=" + factorRejectionPath + " factor="
                    + (rejectedFactor == null ? "<unknown>" : describeTupleExpr(rejectedFactor)));
            return new PlanOutcome(Optional.empty(), factorRejectionPath, List.copyOf(diagnostics),
                    rejectedFactor == null ? null : describeTupleExpr(rejectedFactor));
        }

        if (factors.isEmpty()) {
            recordDebug("fallback reason=" + SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE
                    + " factors=[]");
            return new PlanOutcome(Optional.empty(), SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE,
                    List.copyOf(diagnostics), null);
        }

        logFactorEstimates();
        SketchBasedJoinEstimator.SketchPlannerPath classification = classifyGraph();
        if (classification != null) {
            recordDebug("rejected: path=" + classification + " factors=" + describeFactorOrder(indices()));
            return new PlanOutcome(Optional.empty(), classification, List.copyOf(diagnostics), null);
        }
        if (algorithm == JoinOrderPlanner.Algorithm.DYNAMIC_PROGRAMMING
                && factors.size() > MAX_DYNAMIC_PROGRAMMING_JOIN_ARGS) {
            recordDebug("rejected: path=" + SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE
                    + " factorCount=" + factors.size() + " maxDynamicProgrammingArgs="
                    + MAX_DYNAMIC_PROGRAMMING_JOIN_ARGS);
            return new PlanOutcome(Optional.empty(), SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE,
                    List.copyOf(diagnostics), null);
        }
        StatePlan result = switch (algorithm) {
        case GREEDY -> optimizeGreedy();
        case DYNAMIC_PROGRAMMING -> optimizeDynamicProgramming();
        };
        if (result == null) {
            recordDebug("rejected: path=" + SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE + " factors="
                    + describeFactorOrder(indices()));
            return new PlanOutcome(Optional.empty(), SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE,
                    List.copyOf(diagnostics), null);
        }
        recordDebug("result: order=" + describeFactorOrder(result) + " estimate=" + result.estimate().summary()
                + " vector=" + result.costVector());
        return new PlanOutcome(Optional.of(toJoinOrderPlan(result, algorithm)),
                SketchBasedJoinEstimator.SketchPlannerPath.ROBUST_USED, List.copyOf(diagnostics), null);
    }
}
