package org.eclipse.rdf4j.query.algebra.evaluation.sketch;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

/**
 * Plans a join order over flattened join factors. Variables and factors are tracked as bits in
 * long masks, one bit per id, so a set of factors or bound variables is a single long.
 */
@Experimental
final class SketchJoinOrderPlanner {

    private final SketchBasedJoinEstimator estimator;
    private final SketchBasedJoinEstimator.JoinOrderingSketchIntersectionCache sketchIntersectionCache;
    private final List<PlanFactor> factors;
    private final Map<String, Integer> variableIds;
    private final long initiallyBoundVarMask;
    private final long[] joinVarMasks;
    private final long[] bindingVarMasks;
    private final long[] runtimeVarMasks;
    private final boolean[] bindingSetAssignmentFactors;
    private final boolean[] smallBindingSetAssignmentFactors;
    private final boolean[] singleBindingSetAssignmentFactors;
    private final boolean[] subjectTypeGuardFactors;
    private final long[] subjectVarMasks;
    private final long variableUniverseMask;
    private final long smallBindingSetAssignmentFactorMask;
    private final long subjectTypeGuardFactorMask;
    private final long[] deferredFilterRequiredVarMasks;
    private final List<JoinOrderPlanner.FilterConstraint> deferredFilters;

    /**
     * How a candidate factor relates to the variables bound so far; joinStepRole assigns these,
     * checking them in declaration order.
     */
    private enum JoinStepRole {
        ANCHOR_BRIDGE,
        ANCHOR_LEAF,
        CONTINUE_LATEST_BRIDGE,
        OLDER_BOUND_JOIN,
        OTHER
    }

    /**
     * Returns NaN when no estimate can be made, including when zero rows enter, which would
     * otherwise divide by zero. Example: 200 rows entering and 50 joined rows give 0.25, while 300
     * joined rows are capped to 1.0.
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

    private void flattenJoinFactors(TupleExpr tupleExpr, List<TupleExpr> factors) {
        // A join that changes variable scope stays a single factor, so its arguments are never
        // reordered with factors outside that scope.
        if (tupleExpr instanceof Join && !TupleExprs.isVariableScopeChange(tupleExpr)) {
            Join join = (Join) tupleExpr;
            flattenJoinFactors(join.getLeftArg(), factors);
            flattenJoinFactors(join.getRightArg(), factors);
        } else {
            factors.add(tupleExpr);
        }
    }

    private boolean isDeferredFilterNewlyPlaced(
            int filterIndex, long previousBound, long nextBound) {
        long requiredVars = deferredFilterRequiredVarMasks[filterIndex];
        // A filter with no required variables never counts as newly placed. Otherwise it is newly
        // placed only on the step that completes its required variables.
        if (requiredVars == 0L || (nextBound & requiredVars) != requiredVars) {
            return false;
        }
        JoinOrderPlanner.FilterConstraint filter = deferredFilters.get(filterIndex);
        if (!filter.hasNestedTupleExpression()) {
            return (previousBound & requiredVars) != requiredVars;
        }
        return (previousBound & requiredVars) != requiredVars;
    }

    private boolean isSmallBindingSetAssignment(int factorIndex) {
        return smallBindingSetAssignmentFactors[factorIndex];
    }

    private boolean isSingleBindingSetAssignment(int factorIndex) {
        return singleBindingSetAssignmentFactors[factorIndex];
    }

    private boolean isBindingSetAssignment(int factorIndex) {
        return bindingSetAssignmentFactors[factorIndex];
    }

    private boolean isPlainBindingSetAssignment(int factorIndex) {
        return factors.get(factorIndex).tupleExpr() instanceof BindingSetAssignment;
    }

    private boolean isSubjectTypeGuard(int factorIndex) {
        return subjectTypeGuardFactors[factorIndex];
    }

    private long subjectVarMask(int factorIndex) {
        return subjectVarMasks[factorIndex];
    }

    private long remainingSmallBindingSetAssignmentMask(long mask, int excludedFactorIndex) {
        // The result is a factor-index mask of small binding set assignments not yet in the plan,
        // without the candidate factor itself.
        return smallBindingSetAssignmentFactorMask & ~mask & ~bit(excludedFactorIndex);
    }

    private long remainingSubjectTypeGuardMask(long mask, int excludedFactorIndex) {
        return subjectTypeGuardFactorMask & ~mask & ~bit(excludedFactorIndex);
    }

    private SketchBasedJoinEstimator.TuplePlanEstimate applyUnlockedFilters(
            long previousMask, long nextMask, SketchBasedJoinEstimator.TuplePlanEstimate estimate) {
        double passRatio = newlyUnlockedFilterPassRatio(previousMask, nextMask);
        if (passRatio >= 1.0d) {
            return estimate;
        }
        double filteredRows = estimate.outputRows() * passRatio;
        // Guards against a non-finite row estimate, for example infinite rows times a ratio of
        // zero giving NaN.
        if (!Double.isFinite(filteredRows) || filteredRows < 0.0d) {
            return estimate;
        }
        return estimator.withOutputRowsForJoinOrdering(estimate, filteredRows);
    }

    private double newlyUnlockedFilterPassRatio(long previousMask, long nextMask) {
        if (deferredFilters.isEmpty()) {
            return 1.0d;
        }
        // A first step that binds none of the initially bound variables, while some factor could
        // join on them, gets no filter reduction.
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
            // The ratio is applied only on the step where a filter's required variables first
            // become fully bound, so each filter counts once along a plan. Filters with an empty
            // mask never match here.
            if ((previousBound & requiredVars) != requiredVars
                    && (nextBound & requiredVars) == requiredVars) {
                if (!canApplyPassRatioToOutputRows(filter)) {
                    continue;
                }
                // A finite-domain ratio is preferred, with the filter's own estimate as fallback.
                // Ratios outside [0, 1] are ignored. Example: filters at 0.5 and 0.2 combine to
                // 0.1.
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

    private boolean introducedVarsHasPendingSubjectTypeGuard(
            int alternativeIndex, long previousMask, long introducedVars) {
        long guards = remainingSubjectTypeGuardMask(previousMask, alternativeIndex);
        while (guards != 0L) {
            // Visits the set bits from lowest to highest. Example: 0b1010 yields 1 and then 3,
            // because guards &= guards - 1 clears the lowest bit.
            int i = Long.numberOfTrailingZeros(guards);
            guards &= guards - 1;
            if ((subjectVarMask(i) & introducedVars) != 0L) {
                return true;
            }
        }
        return false;
    }

    private boolean anchoredForwardExpansion(
            int factorIndex,
            long previousMask,
            long lastIntroducedVars,
            boolean previousStepForwardExpansion) {
        if (!isForwardExpansion(factorIndex, previousMask)) {
            return false;
        }
        long subjectMask = statementSubjectVarMask(factorIndex);
        // A forward expansion counts as anchored if its subject is initially bound, bound by a
        // small binding set assignment already in the plan, or was just introduced by a previous
        // forward expansion.
        return (subjectMask & initiallyBoundVarMask) != 0L
                || (subjectMask & finiteBindingAssignmentVariableMask(previousMask)) != 0L
                || previousStepForwardExpansion && (subjectMask & lastIntroducedVars) != 0L;
    }

    private long finiteBindingAssignmentVariableMask(long mask) {
        long vars = 0L;
        long assignments = smallBindingSetAssignmentFactorMask & mask;
        while (assignments != 0L) {
            int i = Long.numberOfTrailingZeros(assignments);
            assignments &= assignments - 1;
            // Bits outside the variable universe are dropped.
            vars |= bindingVarMasks[i] & variableUniverseMask;
        }
        return vars;
    }

    private boolean isForwardExpansion(int factorIndex, long previousMask) {
        long subjectMask = statementSubjectVarMask(factorIndex);
        long objectMask = statementObjectVarMask(factorIndex);
        long boundBefore = boundVariableMask(previousMask);
        // Both endpoints must be variables. A constant subject or object gives mask 0, so such a
        // pattern is never an expansion.
        return subjectMask != 0L
                && objectMask != 0L
                && (subjectMask & boundBefore) != 0L
                && (objectMask & boundBefore) == 0L;
    }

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
     * Only patterns with constant, equal predicates match. A variable predicate never matches.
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

    private StatementPattern statementPatternFactor(int factorIndex) {
        TupleExpr tupleExpr = factors.get(factorIndex).tupleExpr();
        if (tupleExpr instanceof StatementPattern statementPattern) {
            return statementPattern;
        }
        // A filter factor is judged by the statement pattern it wraps.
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

    private long variableMask(Var var) {
        // Constants and names without an id contribute no bit. Java takes the shift count modulo
        // 64, so an id of 64 or more would land on a lower bit.
        if (var == null || var.hasValue()) {
            return 0L;
        }
        Integer id = variableIds.get(var.getName());
        return id == null ? 0L : 1L << id;
    }

    private JoinStepRole joinStepRole(int factorIndex, long previousMask, long lastIntroducedVars) {
        long boundBefore = boundVariableMask(previousMask);
        long introducedByFactor = bindingVarMasks[factorIndex] & ~boundBefore;
        long olderBoundVars = boundBefore & ~lastIntroducedVars;
        boolean joinsLatest = (joinVarMasks[factorIndex] & lastIntroducedVars) != 0L;
        boolean joinsOlder = (joinVarMasks[factorIndex] & olderBoundVars) != 0L;
        boolean introducesNew = introducedByFactor != 0L;
        // Counted with the candidate already added to the plan mask.
        int futureConnections = futureConnectionCount(
                factorIndex,
                previousMask | bit(factorIndex),
                previousMask);

        if (joinsLatest && introducesNew && !joinsOlder && futureConnections > 0) {
            return JoinStepRole.ANCHOR_BRIDGE;
        }
        // Reached also when the factor introduces new variables, because the bridge case above
        // needs future connections.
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

    private boolean stepWorkComparable(
            double preferredWorkRows, double alternativeWorkRows, double maxRatio) {
        if (!isFiniteNonNegative(preferredWorkRows)
                || !isFiniteNonNegative(alternativeWorkRows)
                || !Double.isFinite(maxRatio)
                || maxRatio <= 0.0d) {
            return false;
        }
        // The constant 4 gives slack for tiny counts. Example: preferred 10, alternative 4 and
        // ratio 1.5 give 10 <= 6 + 4, so they are comparable.
        return preferredWorkRows <= (alternativeWorkRows * maxRatio) + 4.0d;
    }

    private String describeUnlockedFilter(JoinOrderPlanner.FilterConstraint filter,
            SketchBasedJoinEstimator.TuplePlanEstimate rowsEnteringEstimate) {
        String label = singleLineMetricValue(filter.getDebugLabel());
        double passRatio = filter.getEstimatedPassRatio();
        String selectivitySource = filter.getSelectivitySource();
        double nestedPassRatio = nestedTupleFilterPassRatio(filter, rowsEnteringEstimate);
        if (isValidPassRatio(nestedPassRatio)) {
            passRatio = nestedPassRatio;
            // A nested-tuple estimate, when valid, replaces the filter's own ratio and source in
            // the label.
            selectivitySource = filter.isNotExists() ? "sketch_nested_not_exists" : "sketch_nested_exists";
        }
        if (Double.isFinite(passRatio) && passRatio >= 0.0d && passRatio <= 1.0d) {
            label = label + " passRatio=" + passRatio;
        }
        if (selectivitySource != null) {
            label = label + " source=" + selectivitySource;
        }
        // Negative evidence counts are left out of the label.
        if (filter.getEvidenceCount() >= 0L) {
            label = label + " evidence=" + filter.getEvidenceCount();
        }
        return label;
    }

    /**
     * Collapses each whitespace run into one space and drops leading and trailing whitespace.
     * Example: "  a\n\tb  " becomes "a b".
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

    private List<JoinOrderPlanner.PlanStep> buildPlanSteps(StatePlan result) {
        List<PlanStepDraft> drafts = new ArrayList<>(result.orderSize());
        ArrayDeque<StatePlan> nodes = new ArrayDeque<>(result.actionSize());
        // Pushing while walking up the parent chain makes pop return steps in root-first order.
        for (StatePlan current = result; current != null; current = current.parent) {
            nodes.push(current);
        }

        long mask = 0L;
        while (!nodes.isEmpty()) {
            StatePlan node = nodes.pop();
            int action = node.lastAction();
            double actionWorkRows = actionWorkRows(node);
            // Actions at or past factors.size() encode a deferred filter as action -
            // factors.size(). Example: with 5 factors, action 7 is filter 2.
            if (action >= factors.size()) {
                int filterIndex = action - factors.size();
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
                        // Several filters can fold into one step, so their uncertainty is summed.
                        draft.doubleMetrics.merge("plannedUncertaintyRows", uncertaintyRows, Double::sum);
                    }
                }
                continue;
            }

            int factorIndex = action;
            Set<String> boundBefore = boundVariables(mask);
            FactorPhysicalEstimate physicalEstimate = node.lastPhysicalEstimate;
            // Every factor action must carry a physical estimate.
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
            // Only factor actions advance the mask, so boundBefore never reflects filter-only
            // actions.
            mask = node.mask();
        }

        List<JoinOrderPlanner.PlanStep> steps = new ArrayList<>(drafts.size());
        for (PlanStepDraft draft : drafts) {
            steps.add(draft.toPlanStep());
        }
        return List.copyOf(steps);
    }

    /**
     * Step work is the difference between cumulative totals. A negative or non-finite difference
     * is reported as 0.
     */
    private double actionWorkRows(StatePlan node) {
        double parentWorkRows = node.parent == null ? 0.0d : node.parent.totalWork();
        double actionWorkRows = node.totalWork() - parentWorkRows;
        return isFiniteNonNegative(actionWorkRows) ? actionWorkRows : 0.0d;
    }

    /**
     * Same delta scheme as actionWorkRows, applied to uncertainty rows.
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
        // Access work is reported only when the estimate is physically comparable and finite.
        if (physicalEstimate.physicalComparable()
                && isFiniteNonNegative(physicalEstimate.workRows())) {
            doubleMetrics.put("plannedAccessWorkRows",
                    physicalEstimate.workRows());
        }
    }

    private Set<String> sharedJoinVars(TupleExpr tupleExpr, Set<String> boundBefore) {
        // TreeSet keeps the reported variables in sorted order. Names starting with "_const_" are
        // excluded.
        TreeSet<String> shared = new TreeSet<>();
        for (String bindingName : tupleExpr.getBindingNames()) {
            if (!bindingName.startsWith("_const_") && boundBefore.contains(bindingName)) {
                shared.add(bindingName);
            }
        }
        return shared;
    }

    private List<Integer> indices() {
        List<Integer> indices = new ArrayList<>(factors.size());
        for (int i = 0; i < factors.size(); i++) {
            indices.add(i);
        }
        return List.copyOf(indices);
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
}
