package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Packed factorized-tree evaluation for conjunctive {@code MultiJoinPlan} inputs: row, factor, projection and
 * aggregate entry points that decline by returning {@code null} when the plan shape is not supported.
 */
@Experimental
final class LmdbNativePackedFtree {

    /**
     * Array fields start empty rather than null, so traversals need no null checks; a null parent
     * marks the root.
     */
    static final class NodePlan {
        final int ordinal;
        final int slot;
        NodePlan parent;
        NodePlan[] children = new NodePlan[0];
        EdgePlan primary;
        EdgePlan[] constraintEdges = new EdgePlan[0];
        UnaryPlan[] unary = new UnaryPlan[0];
        MaskedFilter[] filters = new MaskedFilter[0];
        WitnessPlan[] witnesses = new WitnessPlan[0];
        RootSeed seed;
        RootSeed[] seeds = new RootSeed[0];
        int depth;

        NodePlan(int ordinal, int slot) {
            this.ordinal = ordinal;
            this.slot = slot;
        }

    }

    /**
     * Signals that the packed path declines a plan; carries no stack trace.
     */
    static final class PackedDecline extends RuntimeException {
        private static final long serialVersionUID = 1L;

        PackedDecline(String message) {
            // No suppression and no writable stack trace, so throwing a decline on the normal
            // planning path stays cheap.
            super(message, null, false, false);
        }

    }

    /**
     * Rows per vector, clamped to [64, 65536] and rounded down to a power of two.
     */
    static final int VECTOR_SIZE = normalizedVectorSize(Integer
            .getInteger("rdf4j.lmdb.packedFtree.vectorRows", 2048));

    /**
     * Root rows per batch, at least 64 and at most {@link #VECTOR_SIZE}.
     */
    static final int ROOT_BATCH_SIZE = Math.min(VECTOR_SIZE,
            Math.max(64, Integer.getInteger("rdf4j.lmdb.packedFtree.rootBatchRows", 1024)));

    /**
     * Initial rows per node arena, at least 64 and at most {@link #VECTOR_SIZE}.
     */
    static final int INITIAL_NODE_CAPACITY = Math.min(VECTOR_SIZE,
            Math.max(64, Integer.getInteger("rdf4j.lmdb.packedFtree.initialNodeRows", VECTOR_SIZE)));

    /**
     * Variable count up to which join orders are searched exactly; at least 3.
     */
    static final int EXACT_ORDER_VARIABLE_LIMIT = Math
            .max(3, Integer.getInteger("rdf4j.lmdb.packedFtree.exactOrderVariables", 9));
    /**
     * Beam width is at least 8 and defaults to 128.
     */
    static final int ORDER_BEAM_WIDTH = Math.max(8, Integer.getInteger("rdf4j.lmdb.packedFtree.orderBeamWidth", 128));

    private static final int[] EMPTY_INT_ARRAY = new int[0];
    private static final long[] EMPTY_LONG_ARRAY = new long[0];
    static final int RUN_COPY_WINDOW = 4096;
    static final int PARALLEL_OVERSPLIT = 4;

    /**
     * Only the exact string "false" disables this; an absent property or any other value,
     * including "FALSE", keeps it enabled.
     */
    static boolean borrowedFactorsEnabled() {
        return !"false".equals(System.getProperty("rdf4j.lmdb.factor.borrowed.enabled"));
    }

    private LmdbNativePackedFtree() {
    }

    private static int normalizedVectorSize(int requested) {
        // Clamps to [64, 65536], then rounds down to a power of two: 3000 becomes 2048, 100000
        // becomes 65536, 10 becomes 64.
        int bounded = Math.max(64, Math.min(1 << 16, requested));
        return Integer.highestOneBit(bounded);
    }

    private static long bitMask(int lane) {
        // Only the lane's position within its 64-bit word counts, so lane 70 sets bit 6.
        return 1L << (lane & 63);
    }

    private static long highMaskInclusive(int bit) {
        // Sets the given bit and every higher one; bit 3 gives all ones except the low three bits.
        return -1L << (bit & 63);
    }

    private static long lowMaskExclusive(int bitExclusive) {
        int bit = bitExclusive & 63;
        // An exclusive end that is a multiple of 64, including 0, yields all ones, so an end at a
        // word boundary covers the whole word; an end of 5 gives 0b11111.
        return bit == 0 ? -1L : (1L << bit) - 1L;
    }

    private static int checkedLaneEnd(int current, int additional) {
        // The bound is checked as current > MAX_VALUE - additional so the test itself cannot
        // overflow int; negative inputs are rejected too.
        if (current < 0 || additional < 0 || current > Integer.MAX_VALUE - additional) {
            throw new QueryEvaluationException(
                    "packed f-tree physical lane count exceeds the Java array-addressable range");
        }
        return current + additional;
    }

    static boolean enabled() {
        // Same rule as the other switches: only the exact string "false" disables the packed path.
        return !"false".equals(System.getProperty("rdf4j.lmdb.packedFtree.enabled"));
    }

    /**
     * Structured group storage; enabled unless the property is set to {@code false}.
     */
    static boolean structuredGroupsEnabled() {
        return !"false".equals(System.getProperty("rdf4j.lmdb.packedFtree.structuredGroups.enabled"));
    }

    /**
     * Bulk source run copying; enabled unless the property is set to {@code false}.
     */
    static boolean bulkRunsEnabled() {
        return !"false".equals(System.getProperty("rdf4j.lmdb.packedFtree.bulkRuns.enabled"));
    }

    /**
     * Parallel group aggregation; enabled unless the property is set to {@code false}.
     */
    static boolean parallelGroupsEnabled() {
        return !"false".equals(System.getProperty("rdf4j.lmdb.packedFtree.parallel.enabled"));
    }

    /**
     * Minimum root count per parallel partition; non-positive or missing settings fall back to 1024.
     */
    static long parallelMinRootsPerPartition() {
        Long configured = Long.getLong("rdf4j.lmdb.packedFtree.parallel.minRootsPerPartition");
        // A zero, negative or missing setting falls back to 1024; 4096 is used as given.
        return configured == null || configured <= 0L ? 1024L : configured;
    }

    static final AtomicLong PARALLEL_GROUP_RUNS = new AtomicLong();

    static LmdbNativeWork estimateAggregateWork(SlotPlan plan, RowState row, int[] groupSlots,
            AggregateSpec[] aggregates) {
        // A multi-join that the factor algebra rejects goes to the packed planner; an algebra
        // candidate uses its own estimate; anything else is unknown.
        if (plan instanceof MultiJoinPlan multi && !LmdbNativeFactorAlgebra.candidate(plan)) {
            return estimateAggregateWork(multi, row, groupSlots, aggregates);
        }
        return LmdbNativeFactorAlgebra.candidate(plan)
                ? plan.estimateWork(row, row.boundMask())
                : LmdbNativeWork.UNKNOWN;
    }

    static LmdbNativeStrategyProposal<NativeUnorderedInput> proposeRows(SlotPlan input, RowState row, int[] retainedSlots,
            boolean distinct, TupleExpr explainTarget) {
        if (input instanceof MultiJoinPlan multi && !LmdbNativeFactorAlgebra.candidate(input)) {
            return proposeRows(multi, row, retainedSlots, distinct, explainTarget);
        }
        if (!LmdbNativeFactorAlgebra.candidate(input)) {
            return null;
        }
        // The cursor opens lazily; the morsel path is tried first and the factor projection is the
        // fallback.
        return new LmdbNativeStrategyProposal<>(() -> {
            FactorizedRowCursor rows = LmdbNativePackedMorsels.tryRows(input, row, retainedSlots, distinct,
                    explainTarget);
            if (rows == null) {
                // Duplicates are kept only when distinct is not requested.
                rows = LmdbNativeFactorProjections.openRows(input, row, retainedSlots, !distinct);
            }
            if (row.runtimePlan != null) {
                row.runtimePlan.activate("packedFtree", new SlotPlan[] { input });
            }
            LmdbNativeExplain.recordExecutionPath(explainTarget, "packedFtree");
            return NativeUnorderedInput.rows(row, rows);
        }, input.estimateWork(row, row.boundMask()), "packedFtree", () -> {
        });
    }

    static List<BindingSet> tryEvaluateAggregate(SlotPlan input, RowState row, int[] groups,
            AggregateSpec[] aggregates, NativeGroupIteration owner, TupleExpr explainTarget) throws IOException {
        return input instanceof MultiJoinPlan multi && !LmdbNativeFactorAlgebra.candidate(input)
                ? tryEvaluateAggregate(multi, row, groups, aggregates, owner, explainTarget)
                : LmdbNativePackedAlgebraAggregate.evaluate(input, row, groups, aggregates, owner, explainTarget);
    }

    static LmdbNativeWork estimateAggregateWork(MultiJoinPlan multiJoin, RowState row, int[] groupSlots,
            AggregateSpec[] aggregates) {
        if (!enabled() || multiJoin == null) {
            return LmdbNativeWork.UNKNOWN;
        }
        int[] demandedSlots = aggregateDemandedSlots(groupSlots, aggregates);
        Plan plan = Planner.plan(multiJoin, row, demandedSlots);
        if (plan == null) {
            return LmdbNativeWork.UNKNOWN;
        }
        // Without grouping the whole plan is estimated; with grouping only the demanded local
        // slots are costed.
        return groupSlots.length == 0
                ? plan.estimateWork(row.source)
                : plan.estimateProjectedWork(row.source, localDemandedMask(plan, demandedSlots));
    }

    static LmdbNativeStrategyProposal<NativeUnorderedInput> proposeRows(MultiJoinPlan multiJoin, RowState row,
            int[] retainedSlots, boolean distinct, TupleExpr explainTarget) {
        if (!enabled() || multiJoin == null) {
            return null;
        }
        Plan plan = Planner.plan(multiJoin, row, retainedSlots);
        if (plan == null) {
            LmdbNativeAttemptMetrics.recordDecline(explainTarget, "packedFtree", "unsupported-shape");
            return null;
        }
        // Decline when the row already binds any variable of the plan.
        if ((plan.variableMask & row.boundMask()) != 0L) {
            LmdbNativeAttemptMetrics.recordDecline(explainTarget, "packedFtree", "correlated-entry");
            return null;
        }
        // Work is estimated when the proposal is made, before any cursor is opened.
        LmdbNativeWork work = plan.estimateRowWork(row.source);
        return new LmdbNativeStrategyProposal<>(() -> {
            FactorizedRowCursor cursor = LmdbNativePackedMorsels.tryRows(multiJoin, row, retainedSlots, distinct,
                    explainTarget);
            if (cursor == null) {
                cursor = PackedRowCursor.open(plan, row);
            }
            // A null cursor from both paths means adjacency is unavailable, and the proposal then
            // yields null.
            if (cursor == null) {
                LmdbNativeAttemptMetrics.recordDecline(explainTarget, "packedFtree", "adjacency-unavailable");
                return null;
            }
            // The runtime plan is marked active only once a cursor exists.
            if (row.runtimePlan != null) {
                row.runtimePlan.activate("packedFtree", multiJoin.children);
            }
            LmdbNativeExplain.recordExecutionPath(explainTarget, "packedFtree");
            return NativeUnorderedInput.rows(row, cursor);
        }, work, "packedFtree", () -> {
        });
    }

    /**
     * Opens a factor cursor when at least one non-root node has a borrowable terminal edge with a factor source.
     * Declines under encounter-order replay or when the row binds any plan variable.
     */
    static LmdbNativeFactorCursor openFactors(MultiJoinPlan join, RowState row) throws IOException {
        if (!enabled() || !borrowedFactorsEnabled() || !LmdbNativeFactorRows.enabled()
                || row.encounterOrderRequired || join == null) {
            return null;
        }
        // Every slot the join produces is demanded, so the plan keeps all of them.
        Plan plan = Planner.plan(join, row, LmdbNativeAggregateCompiler.slotsOf(join.producedMask()));
        if (plan == null || (plan.variableMask & row.boundMask()) != 0L) {
            return null;
        }
        Runtime runtime = null;
        try {
            runtime = Runtime.open(plan, row);
            if (runtime == null) {
                return null;
            }
            boolean capable = false;
            for (NodePlan node : plan.nodes) {
                // Only non-root nodes count; the root has no parent edge whose factor could be
                // borrowed.
                if (node.parent != null && runtime.borrowableTerminal(node)
                        && runtime.primaryEdges[node.ordinal].factorSource() != null) {
                    capable = true;
                    break;
                }
            }
            if (!capable) {
                // No cursor takes ownership here, so the runtime must be closed before declining.
                runtime.close();
                return null;
            }
            return new GroupedRowCursor(plan, row, runtime);
        } catch (PackedDecline unsupported) {
            if (runtime != null) {
                runtime.close();
            }
            return null;
        } catch (IOException | RuntimeException | Error failure) {
            if (runtime != null) {
                try {
                    runtime.close();
                } catch (Throwable after) {
                    failure.addSuppressed(after);
                }
            }
            throw failure;
        }
    }

    /**
     * Opens a grouped row cursor over the join after specializing slots the row already binds. Declines under
     * encounter-order replay or when any pattern term resolves to a synthetic value.
     */
    static LmdbNativeFactorCursor openLeaf(MultiJoinPlan input, RowState row) throws IOException {
        if (!enabled()) {
            return null;
        }
        if (row.encounterOrderRequired) {
            return null;
        }
        // Pattern terms are looked up against the row before specialization, so a bound synthetic
        // value also declines.
        if (row.source instanceof SyntheticValueSource values) {
            // Synthetic values are left to the scalar path.
            for (SlotPlan child : input.children) {
                if (child instanceof PatternPlan pattern) {
                    if (values.anySynthetic(pattern.s.lookup(row.slots), pattern.p.lookup(row.slots),
                            pattern.o.lookup(row.slots), pattern.c.lookup(row.slots))) {
                        return null;
                    }
                }
            }
        }
        MultiJoinPlan join = specializeEntry(input, row);
        if (join == null) {
            return null;
        }
        Plan plan = Planner.plan(join, row, LmdbNativeAggregateCompiler.slotsOf(join.producedMask()));
        if (plan == null) {
            return null;
        }
        Runtime runtime = null;
        try {
            runtime = Runtime.open(plan, row);
            return runtime == null ? null : new GroupedRowCursor(plan, row, runtime);
        } catch (LmdbNativePackedFtree.PackedDecline unsupported) {
            if (runtime != null) {
                runtime.close();
            }
            return null;
        } catch (IOException | RuntimeException | Error failure) {
            if (runtime != null) {
                LmdbNativeFactorAlgebra.closeSuppressing(runtime, failure);
            }
            throw failure;
        }
    }

    /**
     * Replaces pattern slots already bound in the row with constants. Returns the input unchanged when the row binds
     * none of its slots, and {@code null} when a child is not a pattern.
     */
    static MultiJoinPlan specializeEntry(MultiJoinPlan input, RowState row) {
        // When the row binds none of the produced slots, the same instance is returned without
        // copying.
        if ((input.producedMask() & row.boundMask()) == 0L) {
            return input;
        }
        SlotPlan[] children = new SlotPlan[input.children.length];
        for (int i = 0; i < children.length; i++) {
            // Any non-pattern child makes specialization decline, and the caller then returns
            // null.
            if (!(input.children[i] instanceof PatternPlan pattern)) {
                return null;
            }
            children[i] = new PatternPlan(specialize(pattern.s, row), specialize(pattern.p, row),
                    specialize(pattern.o, row), specialize(pattern.c, row), pattern.contexts,
                    pattern.namedContextScope, pattern.statementOrder, pattern.indexName, pattern.range,
                    pattern.staticEstimate, pattern.accessProfile);
        }
        // Filters are carried over unchanged; only the patterns are rewritten.
        return new MultiJoinPlan(children, input.filters);
    }

    private static Term specialize(Term term, RowState row) {
        // A row slot value of -1L means unbound, so such slots stay variables; a bound slot
        // becomes a constant that keeps its slot number.
        if (!term.hasSlot() || term.isConstant() || row.slots[term.slot] == -1L) {
            return term;
        }
        return Term.constantSlot(term.slot, row.slots[term.slot]);
    }

    /**
     * Whether projection-based marginal aggregation applies: only COUNT, SUM, AVG, MIN and MAX, not a lone ungrouped
     * COUNT DISTINCT, and only when the plan has a node with more than one child.
     */
    static boolean projectionAggregateCandidate(MultiJoinPlan join, RowState row, int[] groups,
            AggregateSpec[] aggregates) {
        if (!enabled() || row.encounterOrderRequired || !SlotPlan.encounterOrderReplaySafe(join)) {
            return false;
        }
        // Only the exact string "false" disables marginal aggregation.
        if ("false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.factorMarginals"))) {
            return false;
        }
        // A lone ungrouped COUNT DISTINCT is excluded from marginal aggregation.
        if (groups.length == 0 && aggregates.length == 1
                && aggregates[0].kind == AggKind.COUNT && aggregates[0].distinct) {
            return false;
        }
        for (AggregateSpec spec : aggregates) {
            switch (spec.kind) {
                case COUNT, SUM, AVG, MIN, MAX ->
                {} // Candidate.
                default ->
                {
                    return false;
                }
            }
        }
        Plan plan = Planner.plan(join, row, aggregateDemandedSlots(groups, aggregates));
        if (plan == null) {
            return false;
        }
        // Marginals only help when some node branches into more than one child; a chain plan
        // returns false.
        for (NodePlan node : plan.nodes) {
            if (node.children.length > 1) {
                return true;
            }
        }
        return false;
    }

    static NativeFactorProjections openProjections(MultiJoinPlan join, RowState row, int[][] outputs, boolean[] exactWeights)
            throws IOException {
        if (!enabled() || row.encounterOrderRequired || join == null) {
            return null;
        }
        if (!SlotPlan.encounterOrderReplaySafe(join)) {
            return null;
        }
        // The schema is validated before planning; each output needs one weight flag, and at least
        // one output is required.
        if (outputs.length != exactWeights.length || outputs.length == 0) {
            throw new IllegalArgumentException("projection schema mismatch");
        }
        long demand = 0L;
        for (int[] output : outputs) {
            for (int slot : output) {
                // Every output slot must index into the row; an out-of-range slot fails here
                // rather than in the shift below.
                Objects.checkIndex(slot, row.slots.length);
                demand |= 1L << slot;
            }
        }
        int[] slots = new int[Long.bitCount(demand)];
        int n = 0;
        // Walks the set bits from lowest to highest, so slots come out ascending and repeated
        // slots count once: outputs {{3,1},{1}} give demand 0b1010 and slots [1,3].
        for (long rest = demand; rest != 0L; rest &= rest - 1L) {
            slots[n++] = Long.numberOfTrailingZeros(rest);
        }
        Plan plan = Planner.plan(join, row, slots);
        // A plan whose variables the row already binds is correlated and is declined.
        if (plan == null || (plan.variableMask & row.boundMask()) != 0L) {
            return null;
        }
        for (int slot : slots) {
            if (!slotAvailable(plan, row, slot)) {
                return null;
            }
        }
        Runtime runtime = null;
        try {
            runtime = Runtime.open(plan, row);
            return runtime == null ? null : new ChunkProjectionCursor(plan, row, runtime, outputs, exactWeights);
        } catch (PackedDecline decline) {
            if (runtime != null) {
                runtime.close();
            }
            return null;
        } catch (IOException | RuntimeException | Error failure) {
            if (runtime != null) {
                try {
                    runtime.close();
                } catch (Throwable closing) {
                    // Throwable.addSuppressed rejects the exception itself with
                    // IllegalArgumentException, so a close that rethrows the same failure must not
                    // be added to it.
                    if (closing != failure) {
                        failure.addSuppressed(closing);
                    }
                }
            }
            throw failure;
        }
    }

    /**
     * Opens a row cursor projected onto the output slots. Declines when the outputs cover every slot the join
     * produces.
     */
    static FactorizedRowCursor openProjected(MultiJoinPlan join, RowState row, int[] outputSlots) throws IOException {
        if (!enabled() || !borrowedFactorsEnabled() || join == null) {
            return null;
        }
        long observed = 0L;
        for (int slot : outputSlots) {
            observed |= 1L << slot;
        }
        // When the outputs cover every produced slot, nothing is projected away, so this path
        // declines.
        if ((join.producedMask() & ~observed) == 0L) {
            return null;
        }
        Plan plan = Planner.plan(join, row, outputSlots);
        if (plan == null || (plan.variableMask & row.boundMask()) != 0L) {
            return null;
        }
        for (int slot : outputSlots) {
            if (!slotAvailable(plan, row, slot)) {
                return null;
            }
        }
        try {
            Runtime runtime = Runtime.open(plan, row);
            return runtime == null ? null : new ProjectedRowCursor(plan, row, runtime, outputSlots);
        } catch (PackedDecline unsupported) {
            return null;
        }
    }

    static List<BindingSet> tryEvaluateAggregate(MultiJoinPlan multiJoin, RowState row, int[] groupSlots,
            AggregateSpec[] aggregates, NativeGroupIteration owner, TupleExpr explainTarget) throws IOException {
        if (!enabled() || multiJoin == null) {
            return null;
        }
        Plan plan = Planner.plan(multiJoin, row, aggregateDemandedSlots(groupSlots, aggregates));
        if (plan == null) {
            return null;
        }
        if ((plan.variableMask & row.boundMask()) != 0L) {
            return null;
        }
        for (int slot : groupSlots) {
            if (!slotAvailable(plan, row, slot)) {
                return null;
            }
        }
        for (AggregateSpec aggregate : aggregates) {
            // A negative aggregate slot skips the availability check.
            if (aggregate.slot >= 0 && !slotAvailable(plan, row, aggregate.slot)) {
                return null;
            }
            // Reducers with an opaque spill encoding are not handled here.
            if (aggregate.reducer.spillEncoding == NativeReducerCapabilities.SpillEncoding.OPAQUE) {
                return null;
            }
        }
        // The lease is committed only when the parallel path produces a result, discarded when it
        // declines, and aborted with the failure when it throws.
        NativeFilterLease parallelLease = new NativeFilterLease();
        try {
            List<BindingSet> parallel = LmdbNativePackedMorsels.tryAggregate(parallelLease.borrow(multiJoin), row, groupSlots,
                    aggregates, owner, explainTarget);
            if (parallel != null) {
                parallelLease.commit();
                if (row.runtimePlan != null) {
                    row.runtimePlan.activate("packedFtreeAggregate", multiJoin.children);
                }
                LmdbNativeExplain.recordExecutionPath(explainTarget, "packedFtreeAggregate");
                return parallel;
            }
            parallelLease.discard();
        } catch (EncounterOrderFallback fallback) {
            // Discard the lease when the fallback carries no real failure, otherwise abort it with that failure.
            Throwable real = EncounterOrderFallback.realFailure(fallback);
            if (real == null) {
                parallelLease.discard();
            } else {
                parallelLease.abort(real);
            }
            // The fallback is rethrown after the lease is settled, so the caller still replays in
            // encounter order.
            throw fallback;
        } catch (IOException | RuntimeException | Error problem) {
            parallelLease.abort(problem);
            throw problem;
        }
        // Row-state and visible-mapping reducers are only handled by the parallel path tried
        // above; the serial runtime declines them. This check must stay after that attempt or
        // those aggregates would never reach it.
        for (AggregateSpec aggregate : aggregates) {
            if (aggregate.reducer.rowState
                    || aggregate.reducer.inputDomain == NativeReducerCapabilities.InputDomain.VISIBLE_MAPPING) {
                return null;
            }
        }
        // A null resource is allowed in try-with-resources and is not closed, so the null check
        // below can return directly.
        try (Runtime runtime = Runtime.open(plan, row)) {
            if (runtime == null) {
                return null;
            }
            AggContext context = new AggContext(row.source, owner.strictCompare, true, true);
            List<BindingSet> result;
            try {
                result = groupSlots.length == 0
                        ? evaluateUngrouped(runtime, plan, row, aggregates, owner, context)
                        : evaluateGrouped(multiJoin, runtime, plan, row, groupSlots, aggregates, owner, context);
            } finally {
                // The aggregation context is closed in all cases, and before the runtime is
                // closed.
                context.close();
            }
            if (row.runtimePlan != null) {
                row.runtimePlan.activate("packedFtreeAggregate", multiJoin.children);
            }
            LmdbNativeExplain.recordExecutionPath(explainTarget, "packedFtreeAggregate");
            return result;
        }
    }

    private static List<BindingSet> evaluateUngrouped(Runtime runtime, Plan plan, RowState row,
            AggregateSpec[] aggregates, NativeGroupIteration owner, AggContext context) throws IOException {
        AggState state = new AggState(aggregates, 64, context, AggregateDistinctChannels.allHash(aggregates));
        boolean sawRow = false;
        long valueDemand = localDemandedMask(plan, aggregateDemandedSlots(EMPTY_INT_ARRAY, aggregates));
        for (Chunk chunk; (chunk = runtime.nextChunk()) != null;) {
            chunk.materializeBorrowed(valueDemand);
            // Chunks with no rows are skipped, so sawRow is true only when at least one row was
            // counted.
            long rows = chunk.computeSubtreeCounts(row, valueDemand != 0L);
            if (rows == 0L) {
                continue;
            }
            sawRow = true;
            accumulateChunk(chunk, row, aggregates, state);
        }
        // Exactly one binding set is returned even for empty input; sawRow tells the owner whether
        // any row was seen.
        return List.of(owner.toBindingSet(null, state, sawRow));
    }

    private static List<BindingSet> evaluateGrouped(MultiJoinPlan multiJoin, Runtime runtime, Plan plan, RowState row,
            int[] groupSlots, AggregateSpec[] aggregates, NativeGroupIteration owner, AggContext context)
            throws IOException {
        // The parallel collector is tried first; null means it declined and grouping falls back to
        // the serial pass on the same runtime.
        List<BindingSet> parallel = collectGroupsParallel(multiJoin, plan, runtime, row, groupSlots, aggregates,
                owner.strictCompare, groups -> toBindingSets(groups, owner));
        if (parallel != null) {
            return parallel;
        }
        HashMap<GroupKey, AggState> groups = collectGroups(runtime, plan, row, groupSlots, aggregates, context);
        return toBindingSets(groups, owner);
    }

    private static List<BindingSet> toBindingSets(HashMap<GroupKey, AggState> groups, NativeGroupIteration owner) {
        // Group order follows HashMap iteration and is therefore unspecified.
        ArrayList<BindingSet> result = new ArrayList<>(groups.size());
        for (Map.Entry<GroupKey, AggState> entry : groups.entrySet()) {
            result.add(owner.toBindingSet(entry.getKey(), entry.getValue(), true));
        }
        return result;
    }

}
