package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

@Experimental
final class SketchJoinOrderPlanner {

    private final SketchBasedJoinEstimator estimator;
    private final List<PlanFactor> factors;
    private final Set<String> initiallyBoundVars;
    /**
     * At most 64 entries, because every variable set is kept as a 64-bit mask.
     */
    private final Map<String, Integer> variableIds;
    private final long[] runtimeVarMasks;
    private final long[] subjectVarMasks;
    private final long factorUniverseMask;
    private final long[] deferredFilterRequiredVarMasks;
    private final SketchBasedJoinEstimator.SketchPlannerPath factorRejectionPath;
    private final TupleExpr rejectedFactor;
    private final List<JoinOrderPlanner.FilterConstraint> deferredFilters;

    private final List<String> diagnostics = new ArrayList<>();
    private final boolean traceDiagnostics;

    private int logicalCandidateCount;

    private int logicalAcceptedCount;

    private int logicalMaxFrontierWidth;

    private int logicalFinalFrontierWidth;

    private String logicalExplorationMode;

    private String logicalFinalFrontierSummary = "[]";

    /**
     * estimateFixedOrder returns a plan only together with ROBUST_USED. Every rejection carries an
     * empty plan.
     */
    record PlanOutcome(
            Optional<JoinOrderPlanner.JoinOrderPlan> plan,
            SketchBasedJoinEstimator.SketchPlannerPath path,
            List<String> diagnostics,
            String rejectedFactor
    ) {
    }

    private enum PlanFactorMaskKind {
        JOIN,
        CONNECTIVITY,
        BINDING
    }

    /**
     * Holds a factor until every factor's binding vars are known. Only then can its connectivity
     * vars be computed.
     */
    private record PendingPlanFactor(
            int index,
            TupleExpr tupleExpr,
            SketchBasedJoinEstimator.TuplePlanEstimate estimate,
            Set<String> joinVars
    ) {
    }

    private record PlanFactor(
            int index,
            TupleExpr tupleExpr,
            SketchBasedJoinEstimator.TuplePlanEstimate estimate,
            Set<String> joinVars,
            Set<String> connectivityVars,
            Set<String> bindingVars
    ) {
        private PlanFactor {
            Objects.requireNonNull(tupleExpr, "tupleExpr");
            Objects.requireNonNull(estimate, "estimate");
            Objects.requireNonNull(joinVars, "joinVars");
            Objects.requireNonNull(connectivityVars, "connectivityVars");
            Objects.requireNonNull(bindingVars, "bindingVars");
        }

        /**
         * Arity counts the connectivity vars, including provided filter condition vars, not just
         * the join vars.
         */
        int arity() {
            return connectivityVars().size();
        }
    }

    private record FactorBuildResult(
            List<PlanFactor> factors,
            SketchBasedJoinEstimator.SketchPlannerPath rejectionPath,
            TupleExpr rejectedFactor
    ) {
    }

    PlanOutcome estimateFixedOrder(JoinOrderPlanner.Algorithm algorithm) {
        // A rejection found while building factors wins over every other check, and its path is
        // reported unchanged.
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
            // The first factor seeds the plan and every later one extends it, strictly in input
            // order.
            result = result == null ? seedPlan(i) : extendPlan(result, i);
            // A null plan ends the fixed order at this factor and reports it as an unsupported
            // shape.
            if (result == null) {
                recordDebug("fixed rejected: factor requires unbound external filter vars factor=" + i);
                return new PlanOutcome(Optional.empty(), SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE,
                        List.copyOf(diagnostics), describeTupleExpr(factors.get(i).tupleExpr()));
            }
            // Pending filter actions are applied after each factor, as soon as their vars are
            // bound, not only at the end.
            result = applyFixedOrderFilterActions(result);
        }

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

    private StatePlan applyFixedOrderFilterActions(StatePlan plan) {
        StatePlan current = plan;
        while (current != null) {
            long actions = availableFilterActionMask(current);
            if (actions == 0L) {
                return current;
            }
            // Always applies the lowest-numbered available filter action first, so repeated runs
            // on the same input pick the same sequence.
            StatePlan next = extendAction(current, Long.numberOfTrailingZeros(actions));
            // Stops when extendAction makes no progress, so the lowest pending action cannot be
            // retried forever.
            if (next == current) {
                return current;
            }
            current = next;
        }
        // Reached only when extendAction returned null. The plan passed in is returned, discarding
        // any filter actions applied during this call.
        return plan;
    }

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
        // Replaces the earlier plannedWorkRows with the sum of the step work rows, so this metric
        // and the plan's total agree. It is NaN if any step is invalid.
        summaryDoubleMetrics.put("plannedWorkRows", totalWork);
        summaryDoubleMetrics.put("plannedUncertaintyRows", result.costVector().uncertaintyRows());
        return new JoinOrderPlanner.JoinOrderPlan(List.copyOf(orderedArgs), result.estimate().outputRows(),
                totalWork, List.copyOf(diagnostics), summaryStringMetrics, summaryDoubleMetrics, steps);
    }

    private double sumStepWorkRows(List<JoinOrderPlanner.PlanStep> steps) {
        double total = 0d;
        for (JoinOrderPlanner.PlanStep step : steps) {
            double stepWorkRows = step.getStepWorkRows();
            // One negative or non-finite step makes the whole total NaN, rather than giving a
            // total that is too low.
            if (!isFiniteNonNegative(stepWorkRows)) {
                return Double.NaN;
            }
            total += stepWorkRows;
        }
        return total;
    }

    private FactorBuildResult buildFactors(List<TupleExpr> expressions) {
        // factor sets are tracked as 64-bit masks
        if (expressions.size() > 64) {
            // Index 64 is the first expression that no longer fits in a 64-bit factor mask, so it
            // is the one reported as rejected.
            return new FactorBuildResult(List.of(), SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE,
                    expressions.get(64));
        }
        List<PendingPlanFactor> pendingFactors = new ArrayList<>(expressions.size());
        // All factors' binding vars are gathered before any connectivity set is built. A filter
        // can then count a variable as provided even when only a later factor binds it.
        LinkedHashSet<String> providedVars = new LinkedHashSet<>(initiallyBoundVars);
        for (int i = 0; i < expressions.size(); i++) {
            TupleExpr tupleExpr = expressions.get(i);
            // Each factor is estimated against the initially bound vars only, not against vars
            // bound by other factors, so the estimate does not depend on order.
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

    private static Set<String> factorBindingVars(TupleExpr tupleExpr) {
        if (tupleExpr instanceof BindingSetAssignment) {
            return plannerVariables(tupleExpr.getBindingNames());
        }
        // Only the filter's argument contributes binding vars. Condition vars are not bound by the
        // filter itself.
        if (tupleExpr instanceof Filter) {
            return factorBindingVars(((Filter) tupleExpr).getArg());
        }
        return plannerVariables(VarNameCollector.process(tupleExpr));
    }

    private static Set<String> plannerVariables(Set<String> variables) {
        // Null or empty input yields an immutable empty set.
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

    private static Set<String> connectivityVars(TupleExpr tupleExpr, Set<String> joinVars,
            Set<String> providedVars) {
        LinkedHashSet<String> variables = new LinkedHashSet<>(joinVars);
        addProvidedFilterConditionVars(tupleExpr, providedVars, variables);
        return Set.copyOf(variables);
    }

    private static void addProvidedFilterConditionVars(TupleExpr tupleExpr, Set<String> providedVars,
            Set<String> variables) {
        if (tupleExpr instanceof Filter) {
            Filter filter = (Filter) tupleExpr;
            // Condition vars that neither the initial bindings nor any factor provide are left
            // out, so they never force an ordering.
            for (String conditionVar : VarNameCollector.process(filter.getCondition())) {
                if (providedVars.contains(conditionVar)) {
                    variables.add(conditionVar);
                }
            }
            // Nested filters are walked all the way down, collecting condition vars from each
            // level.
            addProvidedFilterConditionVars(filter.getArg(), providedVars, variables);
        }
    }

    private static Map<String, Integer> buildVariableIds(Set<String> initiallyBoundVars,
            List<JoinOrderPlanner.FilterConstraint> deferredFilters,
            List<PlanFactor> factors) {
        // Ids follow registration order: initially bound vars first, then deferred filter vars,
        // then factor vars. They run densely from 0, so buildVariableNames fills every slot.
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

    private static void registerVariables(Map<String, Integer> ids, Set<String> variables) {
        for (String variable : variables) {
            if (!isPlannerVariableName(variable)) {
                continue;
            }
            if (!ids.containsKey(variable)) {
                // variable sets are tracked as 64-bit masks
                if (ids.size() >= 64) {
                    // Once 64 ids exist, every later unseen variable is skipped here and in all
                    // later calls. It gets no id, and variableMask silently leaves it out of every
                    // mask.
                    return;
                }
                ids.put(variable, ids.size());
            }
        }
    }

    private static boolean isPlannerVariableName(String variable) {
        // Names starting with "_const_" never get an id or mask bit.
        return variable != null && !variable.startsWith("_const_");
    }

    private static String[] buildVariableNames(Map<String, Integer> variableIds) {
        String[] names = new String[variableIds.size()];
        for (Map.Entry<String, Integer> entry : variableIds.entrySet()) {
            names[entry.getValue()] = entry.getKey();
        }
        return names;
    }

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

    private static long[] buildRuntimeVarMasks(List<PlanFactor> factors, Map<String, Integer> variableIds) {
        long[] masks = new long[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            // Recomputes the binding vars from the expression, giving the same set as the factor's
            // bindingVars.
            masks[i] = variableMask(factorBindingVars(factors.get(i).tupleExpr()), variableIds);
        }
        return masks;
    }

    private static double[] buildFactorOutputRows(List<PlanFactor> factors) {
        double[] rows = new double[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            rows[i] = factors.get(i).estimate().outputRows();
        }
        return rows;
    }

    private static BindingSetAssignment[] buildBindingSetAssignments(List<PlanFactor> factors) {
        // Slots for factors whose base is not a BindingSetAssignment stay null.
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

    private static BindingSetAssignment bindingSetAssignmentBase(TupleExpr tupleExpr) {
        if (tupleExpr instanceof BindingSetAssignment) {
            return (BindingSetAssignment) tupleExpr;
        }
        if (tupleExpr instanceof Filter) {
            return bindingSetAssignmentBase(((Filter) tupleExpr).getArg());
        }
        return null;
    }

    private static StatementPattern statementPatternBase(TupleExpr tupleExpr) {
        if (tupleExpr instanceof StatementPattern) {
            return (StatementPattern) tupleExpr;
        }
        if (tupleExpr instanceof Filter) {
            return statementPatternBase(((Filter) tupleExpr).getArg());
        }
        return null;
    }

    private static boolean[] buildSmallBindingSetAssignmentFactors(List<PlanFactor> factors,
            boolean[] assignments) {
        boolean[] smallAssignments = new boolean[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            if (assignments[i]) {
                double outputRows = factors.get(i).estimate().outputRows();
                // Counts as small only with a finite estimate in [0, 64] rows. NaN, infinite or
                // negative estimates do not qualify.
                smallAssignments[i] = Double.isFinite(outputRows)
                        && outputRows >= 0d
                        && outputRows <= 64d;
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

    private static boolean hasExactlyOneBindingSet(BindingSetAssignment assignment) {
        // Repeatable binding sets are required because the sets are iterated here and must still
        // be readable later.
        if (assignment == null || assignment.getBindingSets() == null
                || !assignment.hasRepeatableBindingSets()) {
            return false;
        }
        Iterator<BindingSet> iterator = assignment.getBindingSets().iterator();
        if (!iterator.hasNext()) {
            return false;
        }
        // Consumes the first binding set; the result is true only when no second one follows.
        iterator.next();
        return !iterator.hasNext();
    }

    private static long[] buildSubjectVarMasks(List<PlanFactor> factors, Map<String, Integer> variableIds) {
        long[] masks = new long[factors.size()];
        for (int i = 0; i < factors.size(); i++) {
            TupleExpr tupleExpr = factors.get(i).tupleExpr();
            // Only a bare StatementPattern counts here, not one wrapped in a Filter. A constant
            // subject or a subject with no id leaves the mask at 0.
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
            // Marks a pattern whose predicate is rdf:type and whose object is constant, on a
            // variable subject.
            guards[i] = predicate != null
                    && predicate.hasValue()
                    && RDF.TYPE.equals(predicate.getValue())
                    && object != null
                    && object.hasValue();
        }
        return guards;
    }

    private static long factorMask(boolean[] factors) {
        long mask = 0L;
        for (int i = 0; i < factors.length; i++) {
            if (factors[i]) {
                mask |= bit(i);
            }
        }
        return mask;
    }

    private static long factorUniverseMask(int factorCount) {
        // Shifting 1L by 64 wraps to a shift of 0 and would give 0, so a full 64-factor universe
        // is special-cased to all bits set. With 3 factors the mask is (1 << 3) - 1 = 0b111 = 7.
        return factorCount >= Long.SIZE ? -1L : (1L << factorCount) - 1L;
    }

    private static long[] buildDeferredFilterRequiredVarMasks(
            List<JoinOrderPlanner.FilterConstraint> deferredFilters,
            Map<String, Integer> variableIds) {
        long[] masks = new long[deferredFilters.size()];
        for (int i = 0; i < deferredFilters.size(); i++) {
            masks[i] = variableMask(deferredFilters.get(i).getRequiredVars(), variableIds);
        }
        return masks;
    }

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

    private static long[] buildStatementInteractionMasks(List<PlanFactor> factors,
            Map<String, Integer> variableIds, int variableCount) {
        long[] interactionMasks = new long[variableCount];
        for (PlanFactor factor : factors) {
            // Filter-wrapped statement patterns count too, unlike in buildSubjectVarMasks.
            if (statementPatternBase(factor.tupleExpr()) != null) {
                addVariableInteractions(interactionMasks,
                        variableMask(factorBindingVars(factor.tupleExpr()), variableIds));
            }
        }
        return interactionMasks;
    }

    /**
     * Links every variable in the mask to all the others, symmetrically. For mask 0b1011, index 0
     * gets 0b1010, index 1 gets 0b1001, and index 3 gets 0b0011.
     */
    private static void addVariableInteractions(long[] interactionMasks, long variableMask) {
        long remaining = variableMask;
        while (remaining != 0L) {
            int variableIndex = Long.numberOfTrailingZeros(remaining);
            long bit = bit(variableIndex);
            interactionMasks[variableIndex] |= variableMask & ~bit;
            // Clears the lowest set bit, so the loop runs once per variable in the mask.
            remaining &= remaining - 1L;
        }
    }

    private static long variableMask(Set<String> variables,
            Map<String, Integer> variableIds) {
        long mask = 0L;
        for (String variable : variables) {
            Integer id = variableIds.get(variable);
            if (id != null) {
                // Ids are always below 64, so the shift cannot wrap. Variables without an id are
                // skipped.
                mask |= 1L << id;
            }
        }
        return mask;
    }

}
