package org.eclipse.rdf4j.query.algebra.evaluation.sketch;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plans join order for sketch-based estimation. Holds precomputed variable, factor and memo state and the top-level
 * plan entry point.
 */
@Experimental
final class SketchJoinOrderPlanner {

    private enum PlanFactorMaskKind {
        JOIN,
        CONNECTIVITY,
        BINDING
    }

    /**
     * A join input with its estimate and three variable views. The compact constructor rejects
     * null for every field except index.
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
         * Arity counts connectivity variables, not join or binding variables.
         */
        int arity() {
            return connectivityVars().size();
        }
    }

    /**
     * plan is empty on every rejection. rejectedFactor is a description string, set only when
     * factor building failed.
     */
    record PlanOutcome(Optional<JoinOrderPlanner.JoinOrderPlan> plan, SketchBasedJoinEstimator.SketchPlannerPath path,
            List<String> diagnostics, String rejectedFactor) {
    }

    /**
     * A non-null rejectionPath means factor building failed, and plan(...) reports that path
     * before any other check.
     */
    private record FactorBuildResult(List<PlanFactor> factors, SketchBasedJoinEstimator.SketchPlannerPath rejectionPath,
            TupleExpr rejectedFactor) {
    }

    private record AccessShapeKey(long mask, int factorIndex) {
    }

    private record FactorCostKey(long mask, int factorIndex) {
    }

    /**
     * Contextual cost depends on bound variables, outer prefix rows, distinct lookup bindings and
     * nested invocation. All of them are part of the key, so entries for different contexts never
     * collide.
     */
    private record ContextualFactorCostKey(long mask, int factorIndex, long boundVarMask, long outerPrefixRows,
            long distinctLookupBindings, boolean nestedIteratorInvocation) {
    }

    private record ConditionedFactorEstimateKey(int factorIndex, long boundVarMask) {
    }

    private record LocalFilterPassRatioKey(int factorIndex, long boundVarMask) {
    }

    private record FiniteBindingVariableValuesKey(long mask, int variableId) {
    }

    static final int MAX_DYNAMIC_PROGRAMMING_JOIN_ARGS = 20;
    /**
     * Sentinel for a mask memo slot that has not been computed yet. A sentinel is needed because 0
     * is a valid mask, the empty variable set.
     */
    private static final long UNCOMPUTED_MASK = Long.MIN_VALUE;
    private static final int ARRAY_MEMO_MAX_FACTORS = 16;
    private static final int MEMO_GROUP_ARRAY_MAX_BITS = 20;
    private static final int FRONTIER_LIMIT = 8;
    private static final int GREEDY_BEAM_WIDTH = 8;
    private static final double STRUCTURAL_WORK_EQUIVALENCE_ROWS = 4.0;
    private static final double ANCHOR_BRIDGE_MAX_STEP_WORK_RATIO = 3.0;
    private static final double SEED_FILTER_ROW_FLOW_MAX_PASS_RATIO = 0.25;
    private static final double NESTED_NOT_EXISTS_MIN_PASS_RATIO = 0.05;
    private static final double BROAD_BRIDGE_ENDPOINT_PREP_MIN_RATIO = 3.0;
    private static final double FINITE_DOMAIN_PREFIX_GUARD_MIN_ACCESS_ROWS = 1000.0;
    private static final int FINITE_DOMAIN_FILTER_MAX_ENUMERATED_BINDINGS = 4096;
    private static final int COMPLETED_DEFERRED_FILTER_CONNECTIONS = 2;
    private static final double DEFERRED_FILTER_ORDERING_MAX_PASS_RATIO = 0.5;
    private static final String TRACE_DIAGNOSTICS_PROPERTY = "rdf4j.optimizer.sketchPlanner.traceDiagnostics";
    private static final String LMDB_PLAN_ALTERNATIVES_PROPERTY = "rdf4j.optimizer.lmdb.planAlternatives";
    static final double SMALL_BINDING_SET_ASSIGNMENT_MAX_ROWS = 64.0;
    /**
     * Cached once because an enum's values() returns a new array on every call.
     */
    private static final SketchBasedJoinEstimator.Component[] COMPONENT_VALUES = SketchBasedJoinEstimator.Component
            .values();
    private static final Logger logger = LoggerFactory.getLogger(SketchJoinOrderPlanner.class);

    private final SketchBasedJoinEstimator estimator;
    private final SketchBasedJoinEstimator.JoinOrderWorkAdjuster workAdjuster;
    private final JoinFactorCostModel factorCostModel;
    private final SketchBasedJoinEstimator.JoinOrderingSketchIntersectionCache sketchIntersectionCache;
    private final List<PlanFactor> factors;
    private final Set<String> initiallyBoundVars;
    private final double initialPrefixRows;
    private final Map<String, Integer> variableIds;
    private final String[] variableNames;
    private final long initiallyBoundVarMask;
    private final long[] joinVarMasks;
    private final long[] connectivityVarMasks;
    private final long[] bindingVarMasks;
    private final long[] factorRequiredBeforeVarMasks;
    private final long[] runtimeVarMasks;
    private final double[] factorOutputRows;
    private final BindingSetAssignment[] bindingSetAssignments;
    private final boolean[] bindingSetAssignmentFactors;
    private final boolean[] smallBindingSetAssignmentFactors;
    private final boolean[] singleBindingSetAssignmentFactors;
    private final boolean[] subjectTypeGuardFactors;
    private final long[] subjectVarMasks;
    private final long factorUniverseMask;
    private final long variableUniverseMask;
    private final long bindingSetAssignmentFactorMask;
    private final long smallBindingSetAssignmentFactorMask;
    private final long singleBindingSetAssignmentFactorMask;
    private final long subjectTypeGuardFactorMask;
    private final long[] deferredFilterRequiredVarMasks;
    private final long[] deferredFiltersByRequiredVariable;
    private final long plannedFilterMask;
    private final long automaticFilterMask;
    private final long[] variableInteractionMasks;
    private final long[] statementInteractionMasks;
    private final int stateMemoSize;
    private final long[] variablesMaskByState;
    private final long[] boundVariableMaskByState;
    private final double[] finiteBindingAssignmentPrefixRowsByState;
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
    /**
     * These HashMap memos, like the counters and diagnostics below, make the planner stateful and
     * unsynchronised, so one instance must not be shared between threads.
     */
    private final Map<Long, Long> boundVariableMaskMemo = new HashMap<>();
    private final Map<Long, Set<String>> variableMaskSetMemo = new HashMap<>();
    private final Map<AccessShapeKey, SketchBasedJoinEstimator.AccessShape> accessShapeMemo = new HashMap<>();
    private final Map<FactorCostKey, Optional<JoinFactorCostModel.FactorCostEstimate>> factorCostMemo = new HashMap<>();
    private final Map<ContextualFactorCostKey, Optional<JoinFactorCostModel.FactorCostEstimate>> contextualFactorCostMemo = new HashMap<>();
    private final Map<ConditionedFactorEstimateKey, SketchBasedJoinEstimator.TuplePlanEstimate> conditionedFactorEstimateMemo = new HashMap<>();
    private final Map<LocalFilterPassRatioKey, Double> localFilterPassRatioMemo = new HashMap<>();
    private final Map<Long, Double> finiteBindingAssignmentPrefixRowsMemo = new HashMap<>();
    private final Map<FiniteBindingVariableValuesKey, Set<Value>> finiteBindingVariableValuesMemo = new HashMap<>();
    /**
     * Keyed by object identity, so two equal-looking conditions from different expression
     * instances keep separate per-mask pass-ratio entries.
     */
    private final Map<ValueExpr, Map<Long, Double>> finiteDomainConditionPassRatioMemo = new IdentityHashMap<>();
    private final SketchBasedJoinEstimator.SketchPlannerPath factorRejectionPath;
    private final TupleExpr rejectedFactor;
    private final List<JoinOrderPlanner.FilterConstraint> deferredFilters;
    private final int plannedFilterActionCount;

    private final boolean traceDiagnostics;
    private final List<String> diagnostics = new ArrayList<>();
    private int logicalCandidateCount;
    private int logicalAcceptedCount;
    private int logicalRejectedAlternatives;
    private int logicalMaxFrontierWidth;
    private int logicalFinalFrontierWidth;
    private int logicalDominatedCount;
    private int logicalTrimmedCount;
    private String logicalExplorationMode;
    /**
     * Starts as an empty list so the summary reads sensibly before any exploration runs.
     */
    private String logicalFinalFrontierSummary = "[]";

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
        // This chain passes no cost model. factorCostModel is optional and may stay null.
        this(estimator, workAdjuster, null, expressions, initiallyBoundVars, deferredFilters, initialPrefixRows);
    }

    SketchJoinOrderPlanner(SketchBasedJoinEstimator estimator, JoinFactorCostModel factorCostModel,
            List<TupleExpr> expressions, Set<String> initiallyBoundVars,
            List<JoinOrderPlanner.FilterConstraint> deferredFilters) {
        // Cost-model constructors use the no-op work adjuster and, unless given one, an initial
        // prefix of 1.0 rows.
        this(estimator, SketchBasedJoinEstimator.JoinOrderWorkAdjuster.NO_OP, factorCostModel, expressions,
                initiallyBoundVars, deferredFilters, 1.0);
    }

    SketchJoinOrderPlanner(SketchBasedJoinEstimator estimator, JoinFactorCostModel factorCostModel,
            List<TupleExpr> expressions, Set<String> initiallyBoundVars,
            List<JoinOrderPlanner.FilterConstraint> deferredFilters, double initialPrefixRows) {
        this(estimator, SketchBasedJoinEstimator.JoinOrderWorkAdjuster.NO_OP, factorCostModel, expressions,
                initiallyBoundVars, deferredFilters, initialPrefixRows);
    }

    private SketchJoinOrderPlanner(SketchBasedJoinEstimator estimator,
            SketchBasedJoinEstimator.JoinOrderWorkAdjuster workAdjuster, JoinFactorCostModel factorCostModel,
            List<TupleExpr> expressions, Set<String> initiallyBoundVars,
            List<JoinOrderPlanner.FilterConstraint> deferredFilters, double initialPrefixRows) {
        this.estimator = Objects.requireNonNull(estimator, "estimator");
        this.workAdjuster = Objects.requireNonNull(workAdjuster, "workAdjuster");
        this.factorCostModel = factorCostModel;
        // A fresh intersection cache per planner, so cached results are never shared between
        // planner instances.
        this.sketchIntersectionCache = estimator.newJoinOrderingSketchIntersectionCache();
        // Null and empty both normalise to an immutable empty set. Non-empty input is copied, so
        // later changes by the caller do not affect planning.
        this.initiallyBoundVars = initiallyBoundVars == null || initiallyBoundVars.isEmpty() ? Set.of()
                : Set.copyOf(initiallyBoundVars);
        // NaN, infinite, zero or negative prefix rows fall back to 1.0, e.g. 0 or -3 both become
        // 1.0.
        this.initialPrefixRows = Double.isFinite(initialPrefixRows) && initialPrefixRows > 0
                ? initialPrefixRows
                : 1.0;
        this.deferredFilters = deferredFilters == null || deferredFilters.isEmpty() ? List.of()
                : List.copyOf(deferredFilters);
        // Read once per planner. Either system property set to "true" turns tracing on.
        this.traceDiagnostics = Boolean.getBoolean(TRACE_DIAGNOSTICS_PROPERTY)
                || Boolean.getBoolean(LMDB_PLAN_ALTERNATIVES_PROPERTY);

        // Step order matters. Variable ids need the built factors. Every mask below uses those ids
        // as bit positions. The filter masks need plannedFilterActionCount first. The memo arrays
        // need the final factor and variable counts.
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
        // The same universe helper is applied to the variable count, giving the mask of all known
        // variables.
        this.variableUniverseMask = factorUniverseMask(this.variableNames.length);
        this.bindingSetAssignmentFactorMask = factorMask(this.bindingSetAssignmentFactors);
        this.smallBindingSetAssignmentFactorMask = factorMask(this.smallBindingSetAssignmentFactors);
        this.singleBindingSetAssignmentFactorMask = factorMask(this.singleBindingSetAssignmentFactors);
        this.subjectTypeGuardFactorMask = factorMask(this.subjectTypeGuardFactors);
        this.deferredFilterRequiredVarMasks = buildDeferredFilterRequiredVarMasks(this.deferredFilters,
                this.variableIds);
        this.plannedFilterActionCount = computePlannedFilterActionCount(this.deferredFilters, this.factors.size());
        // Filter actions get their own bit space, sized by the planned action count rather than by
        // the factor count.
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
        // Arrays start at 0, which would read as a computed empty mask, so both mask memos are
        // pre-filled with the sentinel.
        Arrays.fill(this.variablesMaskByState, UNCOMPUTED_MASK);
        Arrays.fill(this.boundVariableMaskByState, UNCOMPUTED_MASK);
        // Inner arrays stay null until a state is first touched. The parallel boolean "Loaded"
        // arrays tell "not computed" apart from a computed null or zero value.
        this.accessShapeByState = new SketchBasedJoinEstimator.AccessShape[this.stateMemoSize][];
        this.accessShapeLoadedByState = new boolean[this.stateMemoSize][];
        this.factorCostByState = new JoinFactorCostModel.FactorCostEstimate[this.stateMemoSize][];
        this.factorCostLoadedByState = new boolean[this.stateMemoSize][];
        this.conditionedFactorEstimateByVarMask = new SketchBasedJoinEstimator.TuplePlanEstimate[this.variableSetsByMask.length][];
        this.conditionedFactorEstimateLoadedByVarMask = new boolean[this.variableSetsByMask.length][];
        // A pass ratio of 0.0 is a real result, so only the matching loaded flag shows whether the
        // slot has been filled.
        this.localFilterPassRatioByVarMask = new double[this.variableSetsByMask.length][];
        this.localFilterPassRatioLoadedByVarMask = new boolean[this.variableSetsByMask.length][];
        this.finiteBindingVariableValuesByState = newValueSetMatrix(this.stateMemoSize);
    }

    // Array-backed memos are only allocated for small factor counts; larger plans use no state arrays.
    private static int stateMemoSize(int factorCount) {
        // One slot per possible factor subset: 12 factors give 1 << 12 = 4096 slots and 16 give
        // 65,536. Above ARRAY_MEMO_MAX_FACTORS, or for a negative count, the size is 0, so every
        // per-state array becomes zero-length.
        return factorCount >= 0 && factorCount <= ARRAY_MEMO_MAX_FACTORS ? 1 << factorCount : 0;
    }

    private static Set<String>[] variableSetMemoSize(int variableCount) {
        // The variable-mask memo reuses the factor cap: up to 16 variables give 1 << 16 entries,
        // and more give an empty array. The conditioned-estimate and filter-pass arrays take their
        // length from this array, so they are empty too.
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
     * Checks run in a fixed order: factor build rejection, no factors, graph classification,
     * dynamic-programming size limit, then the search itself. Every early exit returns an empty
     * plan with its path and a snapshot of the diagnostics.
     */
    PlanOutcome plan(JoinOrderPlanner.Algorithm algorithm) {
        if (factorRejectionPath != null) {
            recordDebug("rejected: path=" + factorRejectionPath + " factor="
                    + (rejectedFactor == null ? "<unknown>" : describeTupleExpr(rejectedFactor)));
            // The rejected factor's description is only reported on this path. Every other outcome
            // passes null.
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
        // Dynamic programming is capped at 20 factors, where 2^20 is about one million subsets.
        // Greedy has no cap here.
        if (algorithm == JoinOrderPlanner.Algorithm.DYNAMIC_PROGRAMMING
                && factors.size() > MAX_DYNAMIC_PROGRAMMING_JOIN_ARGS) {
            recordDebug("rejected: path=" + SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE
                    + " factorCount=" + factors.size() + " maxDynamicProgrammingArgs="
                    + MAX_DYNAMIC_PROGRAMMING_JOIN_ARGS);
            return new PlanOutcome(Optional.empty(), SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE,
                    List.copyOf(diagnostics), null);
        }
        // This switch expression has no default, so a new Algorithm constant fails to compile
        // until it is handled.
        StatePlan result = switch (algorithm) {
        case GREEDY -> optimizeGreedy();
        case DYNAMIC_PROGRAMMING -> optimizeDynamicProgramming();
        };
        // A null search result means no plan was found. It is reported as an unsupported shape,
        // not as an error.
        if (result == null) {
            recordDebug("rejected: path=" + SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE + " factors="
                    + describeFactorOrder(indices()));
            return new PlanOutcome(Optional.empty(), SketchBasedJoinEstimator.SketchPlannerPath.UNSUPPORTED_SHAPE,
                    List.copyOf(diagnostics), null);
        }
        recordDebug("result: order=" + describeFactorOrder(result) + " estimate=" + result.estimate().summary()
                + " vector=" + result.costVector());
        // ROBUST_USED is returned only when a plan was actually produced.
        return new PlanOutcome(Optional.of(toJoinOrderPlan(result, algorithm)),
                SketchBasedJoinEstimator.SketchPlannerPath.ROBUST_USED, List.copyOf(diagnostics), null);
    }
}
