package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;

/**
 * Plans join order over factors held as bit masks: factor index i is bit i of a long, so the masks
 * can only describe indices 0 to 63.
 */
@Experimental
final class SketchJoinOrderPlanner {
	private final List<PlanFactor> factors;
	private final long initiallyBoundVarMask;
	private final long[] bindingVarMasks;
	/**
	 * Bit set for every factor index in the plan; candidate loops clear the current factor from
	 * this mask.
	 */
	private final long factorUniverseMask;
	private final long variableUniverseMask;
	/**
	 * Small binding set assignments can seed a plan only under the delay rules in seedPlan.
	 */
	private final long smallBindingSetAssignmentFactorMask;
	private final long singleBindingSetAssignmentFactorMask;

	/**
	 * connectivityVars decide graph connectivity; joinVars and bindingVars are kept separately
	 * because they can differ from it.
	 */
	private record PlanFactor(int index, TupleExpr tupleExpr, SketchBasedJoinEstimator.TuplePlanEstimate estimate,
			Set<String> joinVars, Set<String> connectivityVars, Set<String> bindingVars) {
		private PlanFactor {
			Objects.requireNonNull(tupleExpr, "tupleExpr");
			Objects.requireNonNull(estimate, "estimate");
			Objects.requireNonNull(joinVars, "joinVars");
			Objects.requireNonNull(connectivityVars, "connectivityVars");
			Objects.requireNonNull(bindingVars, "bindingVars");
		}

		/**
		 * Number of factor-to-variable edges this factor adds to the join graph.
		 */
		int arity() {
			return connectivityVars().size();
		}
	}

	private record FactorPhysicalEstimate(double workRows, double factorOutputRows, boolean physicalComparable,
			int missingLookupComponents, int lookupComponents, int lookupComponentMask, boolean directLookup,
			double accessRowsBeforeFilter, JoinFactorCostModel.FactorCostEstimate factorCostEstimate) {
	}

	/**
	 * Counts components, edges and variables of the bipartite factor/variable graph and records
	 * them for debugging.
	 */
	private SketchBasedJoinEstimator.SketchPlannerPath classifyGraph() {
		List<Set<Integer>> physicalComponents = physicalComponents();
		int physicalComponentCount = physicalComponents.size();
		Set<Integer> requiredFactors = new LinkedHashSet<>();
		int requiredPhysicalComponentCount = 0;
		// A component made only of small binding set assignments does not count as required.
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
		// Example: two factors sharing one variable give 3 nodes, 1 component, rank 2 and 2 edges,
		// so acyclic; sharing two variables gives rank 3 but 4 edges, so cyclic.
		boolean cyclicOrDense = edgeCount != graphRank;

		recordDebug("graph classification: physicalComponents=" + physicalComponentCount
				+ " requiredPhysicalComponents=" + requiredPhysicalComponentCount
				+ " variables=" + new TreeSet<>(allVariables)
				+ " edgeCount=" + edgeCount
				+ " cyclicOrDense=" + cyclicOrDense);

		return null;
	}

	/**
	 * Each factor lands in exactly one component because seenFactors is shared across calls; a
	 * factor with no connectivity variables forms its own singleton component.
	 */
	private List<Set<Integer>> physicalComponents() {
		Set<Integer> seenFactors = new LinkedHashSet<>();
		List<Set<Integer>> components = new ArrayList<>();
		for (int i = 0; i < factors.size(); i++) {
			if (!seenFactors.contains(i)) {
				components.add(physicalComponent(i, seenFactors));
			}
		}
		// Returned list is unmodifiable.
		return List.copyOf(components);
	}

	/**
	 * Breadth-first search over factors and variables; the queue mixes Integer factor indices and
	 * String variable names, told apart by type.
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
				// Each variable scans every factor, so one search costs factors times variables.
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
		// Returned set is unmodifiable; iteration order is not kept.
		return Set.copyOf(component);
	}

	/**
	 * An empty component is never ignorable.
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
	 * Visits set bits lowest index first; for 0b1010 it tries factor 1, then 3, and returns -1 if
	 * none is legal under the bound variables.
	 */
	private int firstLegalSingleBindingSetAssignment(long assignments, long mask) {
		while (assignments != 0L) {
			int factorIndex = Long.numberOfTrailingZeros(assignments);
			// Clears the lowest set bit so the loop ends.
			assignments &= assignments - 1L;
			if (isFactorActionLegal(factorIndex, mask)) {
				return factorIndex;
			}
		}
		return -1;
	}

	/**
	 * Returns null when the factor may not start a plan under the initially bound variables.
	 */
	private StatePlan seedPlan(int factorIndex) {
		if (!isFactorActionLegal(factorIndex, initiallyBoundVarMask)) {
			return null;
		}
		int singleAssignment = firstLegalSingleBindingSetAssignment(singleBindingSetAssignmentFactorMask,
				initiallyBoundVarMask);
		// When a legal single-row binding set assignment exists, only that assignment may seed.
		if (singleAssignment >= 0 && factorIndex != singleAssignment) {
			return null;
		}
		if (shouldDelayUnfilteredFiniteSeed(factorIndex)) {
			return null;
		}
		if (shouldDelayFiniteLookupGuardedSeed(factorIndex)) {
			return null;
		}
		long mask = bit(factorIndex);
		PlanFactor factor = factors.get(factorIndex);
		SketchBasedJoinEstimator.TuplePlanEstimate conditionedEstimate =
				conditionedFactorEstimate(factorIndex, initiallyBoundVarMask);
		FactorPhysicalEstimate physicalEstimate = factorPhysicalEstimate(
				factorIndex, 0L, initiallyBoundVarMask, conditionedEstimate.outputRows(), null);
		SketchBasedJoinEstimator.TuplePlanEstimate rowsProcessedEstimate = factor.estimate();
		// The unconditioned estimate is narrowed by newly unlocked filters only when they pass at
		// most a quarter of rows.
		if (appliesSelectiveSeedFilterRowFlow(mask)) {
			rowsProcessedEstimate = applyUnlockedFilters(0L, mask, rowsProcessedEstimate);
		}
		double rowsProcessed = rowsProcessedByStep(factorIndex, 0L, null, rowsProcessedEstimate.outputRows());
		double stepWorkRows = factorStepWorkRows(physicalEstimate, rowsProcessed);
		SketchBasedJoinEstimator.TuplePlanEstimate planEstimate = rowsProcessedEstimate;
		double delayedNestedFilterExpansionWorkRows = delayedNestedFilterExpansionWorkRows(
				factorIndex, 0L, initiallyBoundVarMask, null);
		// Every penalty below is added only while stepWorkRows is finite and non-negative, so a
		// NaN or infinite cost stays as it is.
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
		// Sums the finite-domain related penalties without checking finiteness; it uses the raw
		// uncertainty rows, not the predicate-only guard work, and leaves out broad bridge prep
		// and disconnected seed rows.
		double finiteDomainProductRows = pendingSubjectTypeGuardUncertaintyRows
				+ anchoredSeedWorkRows
				+ delayedNestedFilterExpansionWorkRows
				+ delayedFiniteDomainWorkRows
				+ delayedFiniteInteractionWorkRows
				+ delayedSubjectBridgeWorkRows
				+ delayedNestedEndpointBridgeWorkRows
				+ subjectTypeGuardSeedWorkRows
				+ endpointSubjectTypeGuardSeedWorkRows;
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
		// Filters that become applicable once this seed is bound are folded in before the plan is
		// returned.
		return applyAutomaticFilterActions(plan);
	}

	/**
	 * A small, non-single assignment that no finite filter touches is held back while another
	 * small assignment does feed a finite filter.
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
	 * Delays a statement pattern seed whose missing exact-lookup variables could all be bound
	 * first by legal pending small assignments.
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
		// Only variables not already bound at the start count as supplied by the assignments.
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
		// Example: missing {x}, pending {x,y} gives an empty remainder, so the seed waits.
		if (missingLookupVars != 0L && (missingLookupVars & ~pendingAssignmentVars) == 0L) {
			return true;
		}
		return shouldDelayBroadLookupForFinitePrefixGuard(
				physicalEstimate, missingLookupVars, pendingAssignmentVars);
	}

	private boolean appliesSelectiveSeedFilterRowFlow(long seedMask) {
		double newlyUnlockedPassRatio = newlyUnlockedFilterPassRatio(0L, seedMask);
		return isValidPassRatio(newlyUnlockedPassRatio) && newlyUnlockedPassRatio <= 0.25;
	}

	/**
	 * Extra work caused by seeding here: for each other anchored factor with the same constant
	 * predicate that would be a cheaper seed, adds how much more it costs when joined after this
	 * seed.
	 */
	private double delayedAnchoredSeedWorkRows(
			int factorIndex,
			long seedMask,
			SketchBasedJoinEstimator.TuplePlanEstimate seedEstimate) {
		// Without initial bindings or a seed estimate there is no anchor, so no penalty.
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
	 * Cost of the factor as the first step, with only the initially bound variables.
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
	 * Cost of the factor joined after the factors in previousMask, using the prefix estimate.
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
}
