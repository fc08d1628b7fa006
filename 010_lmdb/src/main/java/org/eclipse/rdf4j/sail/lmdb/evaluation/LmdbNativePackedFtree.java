/*
 * Plans and runs conjunctive joins of statement patterns as a packed factorized tree (f-tree).
 * Planner turns a MultiJoinPlan into a Plan: a tree of join variables linked by primary edges,
 * with the other edges, unary patterns, filters and existence witnesses attached to the node they
 * restrict. Runtime opens the adjacencies and a root producer, then builds one Chunk per batch of
 * roots. Each chunk holds, per node, values, weights, live-lane bitsets and CSR offsets, and
 * Cascade removes lanes whose subtrees became empty. Callers compute subtree counts (and outside
 * counts where needed) before reading multiplicities, and every entry point returns null to
 * decline, so the scalar path can take over.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongUnaryOperator;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.PackedFtreeContext;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorEnvironment;

/**
 * Packed factorized-tree evaluation for conjunctive {@code MultiJoinPlan} inputs: row, factor, projection and
 * aggregate entry points that decline by returning {@code null} when the plan shape is not supported.
 */
@Experimental
final class LmdbNativePackedFtree {

    /**
     * One join variable of the f-tree. The ordinal is the node's position in the chosen variable
     * order, and a node is placed only after its parent, so a parent's ordinal is always below its
     * children's; the count passes rely on this. The slot is the row slot the node binds.
     */
    static final class NodePlan {
        final int ordinal;
        final int slot;

        /**
         * Root node has a null parent and depth 0; every other node has depth equal to its
         * parent's depth plus one.
         */
        NodePlan parent;
        NodePlan[] children = new NodePlan[0];
        /**
         * Edge from the parent's variable to this node's variable whose run under the parent value
         * enumerates this node's candidate values; null on the root.
         */
        EdgePlan primary;
        /**
         * Other edges to ancestors, each checked against the candidate value and multiplied into
         * its weight.
         */
        EdgePlan[] constraintEdges = new EdgePlan[0];
        /**
         * Patterns that join this variable to a constant; each match count multiplies a
         * candidate's weight, and a zero count rejects it.
         */
        UnaryPlan[] unary = new UnaryPlan[0];
        /**
         * Filters placed at this node because it is the deepest plan node among the filter's
         * variables; they are evaluated with the whole ancestor path bound.
         */
        MaskedFilter[] filters = new MaskedFilter[0];
        /**
         * Existence filters rewritten into adjacency lookups on this node's value.
         */
        WitnessPlan[] witnesses = new WitnessPlan[0];
        /**
         * Root only: the cheapest seed, or null when there is none. The seeds array holds every
         * candidate, cheapest first, and the runtime tries them in that order.
         */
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

        /**
         * Suppression and stack traces are both disabled, so a decline costs only the allocation
         * and carries no suppressed exceptions.
         */
        PackedDecline(String message) {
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
     * Number of partial orders kept after each step of the beam search, which is used once the
     * variable count exceeds EXACT_ORDER_VARIABLE_LIMIT; never below 8, 128 by default.
     */
    static final int ORDER_BEAM_WIDTH = Math.max(8, Integer.getInteger("rdf4j.lmdb.packedFtree.orderBeamWidth", 128));

    private static final int[] EMPTY_INT_ARRAY = new int[0];
    private static final long[] EMPTY_LONG_ARRAY = new long[0];
    /**
     * Neighbour count copied per step when scanning a primary run, and window size for
     * borrowed-batch cursors.
     */
    static final int RUN_COPY_WINDOW = 4096;
    static final int PARALLEL_OVERSPLIT = 4;

    /**
     * Any value other than exactly "false", including a missing property, enables borrowing. The
     * other feature switches below follow the same rule.
     */
    static boolean borrowedFactorsEnabled() {
        return !"false".equals(System.getProperty("rdf4j.lmdb.factor.borrowed.enabled"));
    }

    private LmdbNativePackedFtree() {
    }

    /**
     * Clamps to [64, 65536], then keeps the highest one bit. For example 2048 stays 2048, 3000
     * becomes 2048, 10 becomes 64 and 100000 becomes 65536. The power of two lets PackedLongBlocks
     * find a lane's offset with a mask.
     */
    private static int normalizedVectorSize(int requested) {
        int bounded = Math.max(64, Math.min(1 << 16, requested));
        return Integer.highestOneBit(bounded);
    }

    /**
     * Bit for a lane inside its 64-bit selector word; lane 70 gives bit 6 of word 1.
     */
    private static long bitMask(int lane) {
        return 1L << (lane & 63);
    }

    /**
     * All bits at or above the given position; bit 3 gives a word whose three lowest bits are
     * clear.
     */
    private static long highMaskInclusive(int bit) {
        return -1L << (bit & 63);
    }

    /**
     * All bits below the given position. A position that is a multiple of 64 yields the full word:
     * a size of 128 keeps all 64 lanes of the last word, while a size of 70 keeps only the six
     * lowest bits.
     */
    private static long lowMaskExclusive(int bitExclusive) {
        int bit = bitExclusive & 63;
        return bit == 0 ? -1L : (1L << bit) - 1L;
    }

    /**
     * Adds a lane count to an end position and rejects negative inputs or a sum above
     * Integer.MAX_VALUE, since lanes index Java arrays.
     */
    private static int checkedLaneEnd(int current, int additional) {
        if (current < 0 || additional < 0 || current > Integer.MAX_VALUE - additional) {
            throw new QueryEvaluationException(
                    "packed f-tree physical lane count exceeds the Java array-addressable range");
        }
        return current + additional;
    }

    /**
     * Master switch checked by every packed entry point taking a MultiJoinPlan.
     */
    static boolean enabled() {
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
        // Long.getLong yields null when the property is missing or not a number, so both cases use
        // the 1024 default, as do zero and negative values.
        Long configured = Long.getLong("rdf4j.lmdb.packedFtree.parallel.minRootsPerPartition");
        return configured == null || configured <= 0L ? 1024L : configured;
    }

    /**
     * Counts grouped aggregations completed by the parallel fold: incremented once per successful
     * merge of all partitions.
     */
    static final AtomicLong PARALLEL_GROUP_RUNS = new AtomicLong();

    /**
     * Dispatches on plan shape. A MultiJoinPlan that the factor algebra does not take is estimated
     * with the packed planner; algebra candidates report their own estimate under the row's bound
     * slots; anything else is UNKNOWN.
     */
    static LmdbNativeWork estimateAggregateWork(SlotPlan plan, RowState row, int[] groupSlots,
            AggregateSpec[] aggregates) {
        if (plan instanceof MultiJoinPlan multi && !LmdbNativeFactorAlgebra.candidate(plan)) {
            return estimateAggregateWork(multi, row, groupSlots, aggregates);
        }
        return LmdbNativeFactorAlgebra.candidate(plan)
                ? plan.estimateWork(row, row.boundMask())
                : LmdbNativeWork.UNKNOWN;
    }

    /**
     * Same dispatch as estimateAggregateWork. For algebra candidates the proposal opens parallel
     * morsel rows first and falls back to factor projections; the work estimate is computed now,
     * the opening only when the proposal's supplier runs.
     */
    static LmdbNativeStrategyProposal<NativeUnorderedInput> proposeRows(SlotPlan input, RowState row, int[] retainedSlots,
            boolean distinct, TupleExpr explainTarget) {
        if (input instanceof MultiJoinPlan multi && !LmdbNativeFactorAlgebra.candidate(input)) {
            return proposeRows(multi, row, retainedSlots, distinct, explainTarget);
        }
        if (!LmdbNativeFactorAlgebra.candidate(input)) {
            return null;
        }
        // The supplier records the chosen path on the runtime plan and in explain output only
        // after a cursor exists.
        return new LmdbNativeStrategyProposal<>(() -> {
            FactorizedRowCursor rows = LmdbNativePackedMorsels.tryRows(input, row, retainedSlots, distinct,
                    explainTarget);
            if (rows == null) {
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

    /**
     * A MultiJoinPlan outside the factor algebra uses the packed fold below; every other input
     * goes to the algebra aggregate, which may itself decline with null.
     */
    static List<BindingSet> tryEvaluateAggregate(SlotPlan input, RowState row, int[] groups,
            AggregateSpec[] aggregates, NativeGroupIteration owner, TupleExpr explainTarget) throws IOException {
        return input instanceof MultiJoinPlan multi && !LmdbNativeFactorAlgebra.candidate(input)
                ? tryEvaluateAggregate(multi, row, groups, aggregates, owner, explainTarget)
                : LmdbNativePackedAlgebraAggregate.evaluate(input, row, groups, aggregates, owner, explainTarget);
    }

    /**
     * Estimates the work of the packed aggregate fold, or UNKNOWN when the feature is off or the
     * join cannot be planned.
     */
    static LmdbNativeWork estimateAggregateWork(MultiJoinPlan multiJoin, RowState row, int[] groupSlots,
            AggregateSpec[] aggregates) {
        if (!enabled() || multiJoin == null) {
            return LmdbNativeWork.UNKNOWN;
        }
        // The plan must be able to supply every group slot and aggregate operand slot, so only
        // those are demanded.
        int[] demandedSlots = aggregateDemandedSlots(groupSlots, aggregates);
        Plan plan = Planner.plan(multiJoin, row, demandedSlots);
        if (plan == null) {
            return LmdbNativeWork.UNKNOWN;
        }
        // Ungrouped folds only need counts, so the full physical estimate applies; grouped folds
        // expand only subtrees that hold a demanded slot. For a plan where the group slot sits on
        // the root and one leaf is undemanded, that leaf adds to the physical term but not to the
        // projected rows.
        return groupSlots.length == 0
                ? plan.estimateWork(row.source)
                : plan.estimateProjectedWork(row.source, localDemandedMask(plan, demandedSlots));
    }

    /**
     * Proposes the packed row path for a MultiJoinPlan. Declines are recorded with a reason so
     * explain output shows why the scalar path ran.
     */
    static LmdbNativeStrategyProposal<NativeUnorderedInput> proposeRows(MultiJoinPlan multiJoin, RowState row,
            int[] retainedSlots, boolean distinct, TupleExpr explainTarget) {
        if (!enabled() || multiJoin == null) {
            return null;
        }
        // Planning with the retained slots makes the planner reject joins that cannot supply one
        // of them.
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
        // Row work counts both stored values to decode and logical rows to emit, because this
        // cursor expands every tuple.
        LmdbNativeWork work = plan.estimateRowWork(row.source);
        // At open time parallel morsels are tried first; the serial PackedRowCursor is the
        // fallback, and when it cannot open (no root producer), the supplier returns null with an
        // adjacency-unavailable decline.
        return new LmdbNativeStrategyProposal<>(() -> {
            FactorizedRowCursor cursor = LmdbNativePackedMorsels.tryRows(multiJoin, row, retainedSlots, distinct,
                    explainTarget);
            if (cursor == null) {
                cursor = PackedRowCursor.open(plan, row);
            }
            if (cursor == null) {
                LmdbNativeAttemptMetrics.recordDecline(explainTarget, "packedFtree", "adjacency-unavailable");
                return null;
            }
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
        // Every slot the join produces is demanded, because the factor cursor binds all of them.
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
            // Factor transport only pays off when some child leaf can hand out borrowed neighbour
            // groups; without one the runtime is closed here, since no cursor has taken ownership
            // of it.
            boolean capable = false;
            for (NodePlan node : plan.nodes) {
                if (node.parent != null && runtime.borrowableTerminal(node)
                        && runtime.primaryEdges[node.ordinal].factorSource() != null) {
                    capable = true;
                    break;
                }
            }
            if (!capable) {
                runtime.close();
                return null;
            }
            // The cursor owns the runtime from here and closes it in its own close.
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
        // The synthetic check reads the current row values of each pattern's four terms.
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
        // Bound slots become constant terms so the planner treats them as fixed bindings instead
        // of rejecting them as bound variables; null means some child is not a pattern.
        MultiJoinPlan join = specializeEntry(input, row);
        if (join == null) {
            return null;
        }
        // All produced slots are demanded, since the grouped cursor binds every one.
        Plan plan = Planner.plan(join, row, LmdbNativeAggregateCompiler.slotsOf(join.producedMask()));
        if (plan == null) {
            return null;
        }
        Runtime runtime = null;
        try {
            runtime = Runtime.open(plan, row);
            // A null runtime means no root producer could open. The cursor owns the runtime once
            // created; failures close it with the close failure suppressed.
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
        // Example: if the row binds slot 2 and the join produces slots 1 and 2, every pattern is
        // rebuilt with slot 2 as a constant, while a join producing only slots 3 and 4 is returned
        // as is.
        if ((input.producedMask() & row.boundMask()) == 0L) {
            return input;
        }
        // Only patterns can be specialized; a join with any other child kind is rejected as a
        // whole.
        SlotPlan[] children = new SlotPlan[input.children.length];
        for (int i = 0; i < children.length; i++) {
            if (!(input.children[i] instanceof PatternPlan pattern)) {
                return null;
            }
            children[i] = new PatternPlan(specialize(pattern.s, row), specialize(pattern.p, row),
                    specialize(pattern.o, row), specialize(pattern.c, row), pattern.contexts,
                    pattern.namedContextScope, pattern.statementOrder, pattern.indexName, pattern.range,
                    pattern.staticEstimate, pattern.accessProfile);
        }
        // Pattern metadata such as access profile and estimates are carried over unchanged; only
        // the four terms change.
        return new MultiJoinPlan(children, input.filters);
    }

    /**
     * A term is left alone when it has no slot, is already constant, or its slot is unbound, which
     * -1 marks throughout this file; otherwise it becomes a constant that still remembers its
     * slot.
     */
    private static Term specialize(Term term, RowState row) {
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
        // Encounter-order replay is incompatible with the marginal rewrite, so both the row flag
        // and the join's own replay safety must allow it.
        if (!enabled() || row.encounterOrderRequired || !SlotPlan.encounterOrderReplaySafe(join)) {
            return false;
        }
        // The codegen switch for factor marginals must not be set to "false".
        if ("false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.factorMarginals"))) {
            return false;
        }
        // A single ungrouped COUNT DISTINCT is left to another path.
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
        // The join must plan with all group and operand slots available.
        Plan plan = Planner.plan(join, row, aggregateDemandedSlots(groups, aggregates));
        if (plan == null) {
            return false;
        }
        // Marginals only help when the tree branches: a node with two or more children means
        // independent sub-relations whose product is never expanded.
        for (NodePlan node : plan.nodes) {
            if (node.children.length > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a projection cursor that yields one marginal per outputs entry from each chunk;
     * exactWeights says per output whether multiplicities must be exact counts.
     */
    static NativeFactorProjections openProjections(MultiJoinPlan join, RowState row, int[][] outputs, boolean[] exactWeights)
            throws IOException {
        if (!enabled() || row.encounterOrderRequired || join == null) {
            return null;
        }
        if (!SlotPlan.encounterOrderReplaySafe(join)) {
            return null;
        }
        // Each output needs a matching weight flag, and at least one output is required.
        if (outputs.length != exactWeights.length || outputs.length == 0) {
            throw new IllegalArgumentException("projection schema mismatch");
        }
        // Unions every output slot into one demand mask; a slot outside the row throws from
        // checkIndex.
        long demand = 0L;
        for (int[] output : outputs) {
            for (int slot : output) {
                Objects.checkIndex(slot, row.slots.length);
                demand |= 1L << slot;
            }
        }
        // Turns the mask into ascending slots, so demand 0b1010 yields {1, 3}.
        int[] slots = new int[Long.bitCount(demand)];
        int n = 0;
        for (long rest = demand; rest != 0L; rest &= rest - 1L) {
            slots[n++] = Long.numberOfTrailingZeros(rest);
        }
        Plan plan = Planner.plan(join, row, slots);
        // A plan variable the row already binds would require correlated evaluation, which this
        // path does not do.
        if (plan == null || (plan.variableMask & row.boundMask()) != 0L) {
            return null;
        }
        // Every demanded slot must come from a plan node, a fixed constant or the row.
        for (int slot : slots) {
            if (!slotAvailable(plan, row, slot)) {
                return null;
            }
        }
        Runtime runtime = null;
        try {
            runtime = Runtime.open(plan, row);
            // The projection cursor owns the runtime and closes it on close.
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
                    // The identity check avoids addSuppressed on the failure itself, which
                    // Throwable rejects.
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
        // Mask of output slots; slots past 63 are not expected here because the planner declines
        // rows with more than 64 slots.
        long observed = 0L;
        for (int slot : outputSlots) {
            observed |= 1L << slot;
        }
        if ((join.producedMask() & ~observed) == 0L) {
            return null;
        }
        // Planning with the outputs makes sure each is available; bound plan variables are
        // declined as elsewhere.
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
            // The projected cursor wraps the runtime in a single-output exact projection and
            // closes it with the cursor.
            Runtime runtime = Runtime.open(plan, row);
            return runtime == null ? null : new ProjectedRowCursor(plan, row, runtime, outputSlots);
        } catch (PackedDecline unsupported) {
            return null;
        }
    }

    static List<BindingSet> tryEvaluateAggregate(MultiJoinPlan multiJoin, RowState row, int[] groupSlots,
            AggregateSpec[] aggregates, NativeGroupIteration owner, TupleExpr explainTarget) throws IOException {
        // Packed aggregation entry for a MultiJoinPlan: returns the result rows, or null to
        // decline so another path evaluates the aggregate.
        if (!enabled() || multiJoin == null) {
            return null;
        }
        // Demanding group and operand slots makes the planner reject joins that cannot supply
        // them.
        Plan plan = Planner.plan(multiJoin, row, aggregateDemandedSlots(groupSlots, aggregates));
        if (plan == null) {
            return null;
        }
        if ((plan.variableMask & row.boundMask()) != 0L) {
            return null;
        }
        // Group slots and aggregate operands must each come from a plan node, a fixed constant or
        // the row; a negative operand slot means the aggregate has no slot operand.
        for (int slot : groupSlots) {
            if (!slotAvailable(plan, row, slot)) {
                return null;
            }
        }
        for (AggregateSpec aggregate : aggregates) {
            if (aggregate.slot >= 0 && !slotAvailable(plan, row, aggregate.slot)) {
                return null;
            }
            // Reducers with an opaque spill encoding are not handled here.
            if (aggregate.reducer.spillEncoding == NativeReducerCapabilities.SpillEncoding.OPAQUE) {
                return null;
            }
        }
        // The filter lease hands the morsel path its own view of the join's filters. The lease is
        // committed when the morsel path produces the result, discarded when it declines with
        // null, and aborted with the failure otherwise.
        NativeFilterLease parallelLease = new NativeFilterLease();
        try {
            // The parallel morsel path is tried before the serial fold; only when it returns null
            // does evaluation continue here.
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
            // A null from the morsel path is a decline, not a failure, so the lease is discarded.
            parallelLease.discard();
        } catch (EncounterOrderFallback fallback) {
            // Discard the lease when the fallback carries no real failure, otherwise abort it with that failure.
            Throwable real = EncounterOrderFallback.realFailure(fallback);
            if (real == null) {
                parallelLease.discard();
            } else {
                parallelLease.abort(real);
            }
            throw fallback;
        } catch (IOException | RuntimeException | Error problem) {
            parallelLease.abort(problem);
            throw problem;
        }
        // These checks apply only to the serial fold: reducers that keep per-row state or read the
        // visible mapping are declined here.
        for (AggregateSpec aggregate : aggregates) {
            if (aggregate.reducer.rowState
                    || aggregate.reducer.inputDomain == NativeReducerCapabilities.InputDomain.VISIBLE_MAPPING) {
                return null;
            }
        }
        // The serial fold needs every group slot on one root path of the tree.
        if (groupSlots.length > 0 && StructuredGroupLayout.analyze(plan, groupSlots, aggregates) == null) {
            return null;
        }
        // Try-with-resources skips close on a null resource, so a runtime that could not open ends
        // in a null decline without a close call.
        try (Runtime runtime = Runtime.open(plan, row)) {
            if (runtime == null) {
                return null;
            }
            // The aggregation context is closed in the finally below, whichever fold runs.
            AggContext context = new AggContext(row.source, owner.strictCompare, true, true);
            List<BindingSet> result;
            // Ungrouped aggregates fold into one state; grouped ones first try the parallel
            // partition fold.
            try {
                result = groupSlots.length == 0
                        ? evaluateUngrouped(runtime, plan, row, aggregates, owner, context)
                        : evaluateGrouped(multiJoin, runtime, plan, row, groupSlots, aggregates, owner, context);
            } finally {
                context.close();
            }
            if (row.runtimePlan != null) {
                row.runtimePlan.activate("packedFtreeAggregate", multiJoin.children);
            }
            LmdbNativeExplain.recordExecutionPath(explainTarget, "packedFtreeAggregate");
            return result;
        }
    }

    /**
     * Folds every chunk into one AggState and returns exactly one binding set. The sawRow flag
     * tells the owner whether any joined row existed, even though the state was created up front.
     */
    private static List<BindingSet> evaluateUngrouped(Runtime runtime, Plan plan, RowState row,
            AggregateSpec[] aggregates, NativeGroupIteration owner, AggContext context) throws IOException {
        AggState state = new AggState(aggregates, 64, context, AggregateDistinctChannels.allHash(aggregates));
        boolean sawRow = false;
        // Only aggregate slots that are plan nodes need borrowed leaves expanded into lanes;
        // constants and outside slots use the chunk total.
        long valueDemand = localDemandedMask(plan, aggregateDemandedSlots(EMPTY_INT_ARRAY, aggregates));
        for (Chunk chunk; (chunk = runtime.nextChunk()) != null;) {
            chunk.materializeBorrowed(valueDemand);
            // Outside counts are only needed when some aggregate reads a plan node, because
            // accumulateChunk weights such lanes by outside times subtree count.
            long rows = chunk.computeSubtreeCounts(row, valueDemand != 0L);
            if (rows == 0L) {
                continue;
            }
            sawRow = true;
            accumulateChunk(chunk, row, aggregates, state);
        }
        return List.of(owner.toBindingSet(null, state, sawRow));
    }

    /**
     * Grouped fold: the parallel partition fold runs first; when it returns null the serial fold
     * runs over the same runtime, which has not produced a chunk yet, since planning partitions
     * needs that.
     */
    private static List<BindingSet> evaluateGrouped(MultiJoinPlan multiJoin, Runtime runtime, Plan plan, RowState row,
            int[] groupSlots, AggregateSpec[] aggregates, NativeGroupIteration owner, AggContext context)
            throws IOException {
        // The finisher turns the merged groups into binding sets inside the parallel call.
        List<BindingSet> parallel = collectGroupsParallel(multiJoin, plan, runtime, row, groupSlots, aggregates,
                owner.strictCompare, groups -> toBindingSets(groups, owner));
        if (parallel != null) {
            return parallel;
        }
        HashMap<GroupKey, AggState> groups = collectGroups(runtime, plan, row, groupSlots, aggregates, context);
        return toBindingSets(groups, owner);
    }

    /**
     * One binding set per group, in HashMap iteration order, so the output order is unspecified.
     */
    private static List<BindingSet> toBindingSets(HashMap<GroupKey, AggState> groups, NativeGroupIteration owner) {
        ArrayList<BindingSet> result = new ArrayList<>(groups.size());
        for (Map.Entry<GroupKey, AggState> entry : groups.entrySet()) {
            result.add(owner.toBindingSet(entry.getKey(), entry.getValue(), true));
        }
        return result;
    }

    /** Serial structured fold: every chunk of the runtime is counted and folded into one group map. */
    private static HashMap<GroupKey, AggState> collectGroups(Runtime runtime, Plan plan, RowState row,
            int[] groupSlots, AggregateSpec[] aggregates, AggContext context) throws IOException {
        // The caller already checked the layout, so a null here means the plan and the layout
        // analysis disagree.
        StructuredGroupLayout layout = StructuredGroupLayout.analyze(plan, groupSlots, aggregates);
        if (layout == null) {
            throw new IllegalStateException("packed grouping admitted a plan without a group path");
        }
        // The serial fold never uses the popcount shortcut for distinct specs.
        StructuredGroupSink sink = new StructuredGroupSink(plan, row, layout, groupSlots, aggregates, context,
                false);
        // Borrowed leaves are expanded only when a group or aggregate slot lives on them.
        long valueDemand = localDemandedMask(plan, aggregateDemandedSlots(groupSlots, aggregates));
        for (Chunk chunk; (chunk = runtime.nextChunk()) != null;) {
            chunk.materializeBorrowed(valueDemand);
            // Outside counts are always requested here because the sink weights each group lane by
            // outside times subtree count; chunks whose count is zero are skipped.
            if (chunk.computeSubtreeCounts(row, true) != 0L) {
                sink.accumulate(chunk);
            }
        }
        return sink.groups;
    }

    /**
     * Splits the runtime's roots into partitions, folds each on a worker of the parallel pool over its own source
     * and runtime, and merges the workers' groups; null when the plan or the pool declines.
     */
    private static List<BindingSet> collectGroupsParallel(MultiJoinPlan multiJoin, Plan plan, Runtime runtime,
            RowState row, int[] groupSlots, AggregateSpec[] aggregates, boolean strictCompare,
            java.util.function.Function<HashMap<GroupKey, AggState>, List<BindingSet>> finisher) throws IOException {
        // Requires a group path, morsel eligibility for the join, and an id space on the source,
        // which the workers' separate sources need.
        StructuredGroupLayout layout = StructuredGroupLayout.analyze(plan, groupSlots, aggregates);
        if (layout == null || !LmdbNativePackedMorsels.eligible(multiJoin, row) || row.source.idSpace() == null) {
            return null;
        }
        // Partitions come from the coordinator's runtime, which must not have produced a chunk
        // yet.
        RootPartition[] partitions = runtime.planRootPartitions(LmdbNativeParallelPipelines.configuredThreads(),
                parallelMinRootsPerPartition());
        if (partitions == null) {
            return null;
        }
        // Every partition needs its own worker; a partial grant declines rather than running some
        // partitions serially.
        try (LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines
                .tryReserveTasks(false, partitions.length)) {
            if (reservation == null || reservation.grantedWorkers() < partitions.length) {
                return null;
            }
            // One parallel source per partition; a null or short result closes whatever opened and
            // declines.
            NativeLmdbQuerySource.ParallelSource[] sources = row.source.openParallelSources(partitions.length);
            if (sources == null || sources.length != partitions.length) {
                LmdbNativeParallelPipelines.closeSources(sources);
                return null;
            }
            List<java.util.concurrent.Future<HashMap<GroupKey, AggState>>> futures = new ArrayList<>();
            List<AggContext> contexts = new ArrayList<>();
            List<AtomicBoolean> claims = new ArrayList<>();
            List<CountDownLatch> finished = new ArrayList<>();
            try {
                for (int i = 0; i < partitions.length; i++) {
                    RootPartition partition = partitions[i];
                    // Each worker gets its own row over its own source, with the coordinator's
                    // slot values copied and the bound mask recomputed from them.
                    RowState worker = new RowState(sources[i], row.layout, row.base, (ExactValuesRuntimeMetrics) null,
                            row.cancellation);
                    System.arraycopy(row.slots, 0, worker.slots, 0, row.slots.length);
                    worker.recomputeBoundMask();
                    worker.parallelOwnership = RowState.ParallelOwnership.OUTER_PIPELINE;
                    AggContext context = new AggContext(sources[i], strictCompare, true, true);
                    contexts.add(context);
                    // Claim and latch protocol: a task runs only if it flips its claim first, and
                    // counts its latch down when done. In the finally block below, a task not yet
                    // started is claimed by the coordinator and will throw when it starts, while
                    // one that claimed is awaited.
                    AtomicBoolean claim = new AtomicBoolean();
                    CountDownLatch done = new CountDownLatch(1);
                    claims.add(claim);
                    finished.add(done);
                    futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
                        if (!claim.compareAndSet(false, true)) {
                            throw new CancellationException("parallel partition abandoned");
                        }
                        // The worker runtime opens without roots; resetRoots installs the producer
                        // for this partition before any chunk is read.
                        try (Runtime part = Runtime.openForWorker(plan, worker)) {
                            part.resetRoots(partition.openFor(part));
                            return collectGroups(part, plan, worker, groupSlots, aggregates, context);
                        } finally {
                            done.countDown();
                        }
                    }));
                }
                // The first state seen for a key is kept and later states for the same key are
                // merged into it.
                HashMap<GroupKey, AggState> merged = new HashMap<>();
                for (java.util.concurrent.Future<HashMap<GroupKey, AggState>> future : futures) {
                    HashMap<GroupKey, AggState> groups;
                    try {
                        groups = future.get();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new QueryEvaluationException(e);
                    } catch (java.util.concurrent.ExecutionException e) {
                        if (e.getCause() instanceof IOException io) {
                            throw io;
                        }
                        if (e.getCause() instanceof RuntimeException runtimeFailure) {
                            throw runtimeFailure;
                        }
                        throw new QueryEvaluationException(e.getCause());
                    }
                    groups.forEach((key, state) -> {
                        AggState existing = merged.putIfAbsent(key, state);
                        if (existing != null) {
                            existing.mergeFrom(state, row.cancellation);
                        }
                    });
                }
                // Counted only after every partition merged without failure.
                PARALLEL_GROUP_RUNS.incrementAndGet();
                return finisher.apply(merged);
            } finally {
                // Cancels all tasks whatever the outcome; cancel alone does not stop a task that
                // already claimed.
                for (java.util.concurrent.Future<HashMap<GroupKey, AggState>> future : futures) {
                    future.cancel(true);
                }
                // Workers that already started must finish before their contexts and sources close.
                boolean interrupted = false;
                // A failed compareAndSet means the worker had claimed its partition, so the
                // coordinator waits for its latch; interrupts during the wait are remembered and
                // restored afterwards instead of abandoning the wait.
                for (int i = 0; i < claims.size(); i++) {
                    if (!claims.get(i).compareAndSet(false, true)) {
                        while (true) {
                            try {
                                finished.get(i).await();
                                break;
                            } catch (InterruptedException e) {
                                interrupted = true;
                            }
                        }
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                // Contexts and sources close only after every started worker has finished.
                contexts.forEach(AggContext::close);
                LmdbNativeParallelPipelines.closeSources(sources);
            }
        }
    }

	/**
	 * Serial grouped fold over one chunk at a time. It walks the group path from the root to the
	 * deepest group node, filling the reusable probe key at each level, and at the deepest lane
	 * adds each aggregate weighted by the number of joined rows through that lane.
	 */
	private static final class StructuredGroupSink {
		final Plan plan;
		final RowState row;
		final StructuredGroupLayout layout;
		final AggregateSpec[] aggregates;
		final AggContext context;
		/**
		 * Group map shared by every chunk the sink accumulates.
		 */
		final HashMap<GroupKey, AggState> groups = new HashMap<>();
		/**
		 * Reused key: its ids are overwritten during the descent, so a stored copy is put in the
		 * map when a new group appears.
		 */
		final GroupKey probe;
		/** Lane selected at each level of the group path during the current descent. */
		final int[] pathLanes;
		final AggregateDistinctChannels hashChannels;
		/** Hash-free popcount channels, or {@code null} when the sink is not popcount-capable. */
		final AggregateDistinctChannels popcountChannels;
		Chunk chunk;
		/** Channel set the current chunk accumulates with — fixed per chunk by {@link #popcount}. */
		AggregateDistinctChannels channels;
		/** Whether the current chunk takes distinct specs through the per-group set-bit popcount. */
		boolean popcount;

		/**
		 * Group slots outside the plan are constant for every row, so their ids are written into
		 * the probe once here; projectedValue with no projection returns the fixed constant or the
		 * row's value for them.
		 */
		StructuredGroupSink(Plan plan, RowState row, StructuredGroupLayout layout, int[] groupSlots,
				AggregateSpec[] aggregates, AggContext context, boolean popcountCapable) {
			this.plan = plan;
			this.row = row;
			this.layout = layout;
			this.aggregates = aggregates;
			this.context = context;
			probe = new GroupKey(new long[groupSlots.length]);
			for (int i = 0; i < groupSlots.length; i++) {
				if (layout.groupPathIndex[i] < 0) {
					probe.ids[i] = projectedValue(plan, row, null, null, groupSlots[i]);
				}
			}
			pathLanes = new int[layout.path.length];
			hashChannels = AggregateDistinctChannels.allHash(aggregates);
			// The popcount channel set is built only when the caller allows it; this file passes
			// false.
			popcountChannels = popcountCapable ? channelFreeChannels(aggregates) : null;
		}

		/** Channels with no distinct hash sets: distinct specs are counted by the popcount of their slices. */
		private static AggregateDistinctChannels channelFreeChannels(AggregateSpec[] aggregates) {
			int[] specChannels = new int[aggregates.length];
			Arrays.fill(specChannels, -1);
			return new AggregateDistinctChannels(specChannels, new int[0], new long[0],
					new NativeDistinctChannelMode[0]);
		}

		/**
		 * Entry point per chunk: the popcount decision is fixed for the whole chunk before the
		 * descent starts at level 0 with no parent lane.
		 */
		void accumulate(Chunk chunk) {
			this.chunk = chunk;
			popcount = popcountChannels != null && popcountChunkEligible();
			channels = popcount ? popcountChannels : hashChannels;
			descend(0, -1);
		}

		/**
		 * {@code false} when any distinct spec's first chain node does not carry distinct slice values
		 * in the current chunk; such a chunk is accumulated with the hash channels instead.
		 */
		private boolean popcountChunkEligible() {
			// Checks every distinct spec's first chain node; a spec on the group path has no
			// chain, so popcount-capable callers are expected to keep distinct specs below the
			// deepest group node.
			for (int i = 0; i < aggregates.length; i++) {
				if (aggregates[i].distinct
						&& !chunk.data[layout.specChains[i][0].ordinal].sliceValuesDistinct) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Visits each live lane of the path node at this level under the parent lane chosen one
		 * level up.
		 */
		private void descend(int level, int parentLane) {
			NodeData data = chunk.data[layout.path[level].ordinal];
			if (level == 0) {
				// Root level: walk the set lanes of the chunk's own lane range.
				for (int lane = data.state.nextSetBit(data.startLane()); lane >= 0 && lane < data.endLane(); lane =
						data.state.nextSetBit(lane + 1)) {
					visit(level, lane);
				}
			} else if (data.sharedWithParent) {
				if (data.state.isSet(parentLane)) {
					visit(level, parentLane);
				}
			} else {
				// A CSR child owns the lanes offsets[parentLane] up to but excluding
				// offsets[parentLane + 1]; only live ones are visited.
				final int to = data.offsets[parentLane + 1];
				for (int lane = data.state.nextSetBit(data.offsets[parentLane]); lane >= 0 && lane < to; lane =
						data.state.nextSetBit(lane + 1)) {
					visit(level, lane);
				}
			}
		}

		/**
		 * Records the lane, writes its value into the probe when this level carries a group slot,
		 * then either descends or, at the deepest level, folds the group.
		 */
		private void visit(int level, int lane) {
			pathLanes[level] = lane;
			final int groupIndex = layout.groupSlotAtLevel[level];
			if (groupIndex >= 0) {
				probe.ids[groupIndex] = chunk.data[layout.path[level].ordinal].value(lane);
			}
			if (level == layout.path.length - 1) {
				group(lane);
			} else {
				descend(level + 1, lane);
			}
		}

		/**
		 * The rows through the deepest lane are its outside count times its subtree count: with
		 * outside 3 and subtree 4 the group receives 12 rows. A zero product means no joined row
		 * passes through the lane.
		 */
		private void group(int deepestLane) {
			final NodeData deepestData = chunk.data[layout.deepest.ordinal];
			final long rows = FactorizedTail.multiplyCounts(deepestData.outsideCounts[deepestLane],
					deepestData.subtreeCounts[deepestLane]);
			if (rows == 0) {
				return;
			}
			// The probe's ids changed during the descent, so its hash is recomputed before lookup.
			probe.rehash();
			AggState state = groups.get(probe);
			if (state == null) {
				state = new AggState(aggregates, 16, context, channels);
				// A stored copy becomes the map key so later probe writes do not alter it; the new
				// state uses the channel set chosen for this chunk.
				groups.put(probe.storedCopy(), state);
			}
			for (int i = 0; i < aggregates.length; i++) {
				AggregateSpec spec = aggregates[i];
				if (!layout.specInPlan[i]) {
					// Operand is a constant or a slot outside the plan: same value for every row.
					long id = spec.slot >= 0 ? projectedValue(plan, row, null, null, spec.slot)
							: spec.constant;
					if (id == -1L) {
						continue;
					}
					if (spec.distinct) {
						addDistinctWeighted(state, i, id, rows);
					} else {
						state.addWeighted(i, id, rows);
					}
					continue;
				}
				if (!spec.distinct && spec.kind == AggKind.COUNT) {
					// Plain COUNT: add the number of joined rows of this group lane.
					state.addWeighted(i, 0L, rows);
					continue;
				}
				// A spec whose node is on the group path has one value for the whole group lane,
				// so it is added once with the lane's row count as weight.
				int pathIndex = layout.specPathIndex[i];
				if (pathIndex >= 0) {
					long id = chunk.data[layout.path[pathIndex].ordinal].value(pathLanes[pathIndex]);
					if (spec.distinct) {
						addDistinctWeighted(state, i, id, rows);
					} else {
						state.addWeighted(i, id, rows);
					}
				} else if (popcount && spec.distinct) {
					// Hash-free distinct count: the number of set lanes in the first chain node's
					// slice under the deepest lane.
					NodePlan[] chain = layout.specChains[i];
					NodeData child = chunk.data[chain[0].ordinal];
					int matches = child.sharedWithParent ? (child.state.isSet(deepestLane) ? 1 : 0)
							: child.state.cardinality(child.offsets[deepestLane],
									child.offsets[deepestLane + 1]);
					if (matches > 0) {
						state.addWeighted(i, 0L, matches);
					}
				} else {
					// Specs below the deepest group node are folded per lane of their chain.
					foldChain(layout.specChains[i], 0, deepestLane, state, i, spec.distinct);
				}
			}
		}

		/**
		 * Fold of one spec whose node sits below the group path: walk the chain from the parent's
		 * selected slice down to the spec node and add the weighted value at the spec node.
		 */
		private void foldChain(NodePlan[] chain, int at, int parentLane, AggState state, int index,
				boolean distinct) {
			// Chain nodes are read like the group path: a shared node reuses the parent's lane,
			// otherwise the parent's CSR slice is walked.
			NodeData data = chunk.data[chain[at].ordinal];
			boolean lastLevel = at == chain.length - 1;
			if (data.sharedWithParent) {
				if (data.state.isSet(parentLane)) {
					foldChainLane(data, chain, at, parentLane, state, index, distinct, lastLevel);
				}
			} else {
				final int to = data.offsets[parentLane + 1];
				for (int lane = data.state.nextSetBit(data.offsets[parentLane]); lane >= 0
						&& lane < to; lane = data.state.nextSetBit(lane + 1)) {
					foldChainLane(data, chain, at, lane, state, index, distinct, lastLevel);
				}
			}
		}

		/**
		 * Intermediate chain levels only recurse; the value and weight are read at the spec node
		 * itself.
		 */
		private void foldChainLane(NodeData data, NodePlan[] chain, int at, int lane,
				AggState state, int index, boolean distinct, boolean lastLevel) {
			if (!lastLevel) {
				foldChain(chain, at + 1, lane, state, index, distinct);
				return;
			}
			// The spec lane's outside count already includes the multiplicity of every ancestor
			// and sibling branch, so outside times subtree is the number of joined rows that carry
			// this value.
			long weight = FactorizedTail.multiplyCounts(data.outsideCounts[lane],
					data.subtreeCounts[lane]);
			if (weight == 0) {
				return;
			}
			long id = data.value(lane);
			if (distinct) {
				addDistinctWeighted(state, index, id, weight);
			} else {
				state.addWeighted(index, id, weight);
			}
		}
	}

	/**
	 * Path analysis for the structured multi-node fold: the path runs from the plan root to the
	 * deepest group node and must hold every in-plan group slot; in-plan spec slots either lie on
	 * that path or descend from the deepest group node.
	 */
	static final class StructuredGroupLayout {
		/**
		 * Nodes from the root down to the deepest group node, indexed by depth.
		 */
		final NodePlan[] path;
		final NodePlan deepest;
		/**
		 * Per group slot, the path level of its node, or -1 when the slot is not a plan node.
		 */
		final int[] groupPathIndex;
		/** Group slot index carried at each path level, or -1. */
		final int[] groupSlotAtLevel;
		/**
		 * Per spec, the nodes from the deepest group node's child down to the spec node; null for
		 * specs on the group path and specs outside the plan.
		 */
		final NodePlan[][] specChains;
		/** Path level of each spec node that lies on the path, or -1. */
		final int[] specPathIndex;
		/**
		 * Whether each spec's operand slot is a plan node; false for constants and slots outside
		 * the plan.
		 */
		final boolean[] specInPlan;

		private StructuredGroupLayout(NodePlan[] path, NodePlan deepest, int[] groupPathIndex,
				int[] groupSlotAtLevel, NodePlan[][] specChains, int[] specPathIndex, boolean[] specInPlan) {
			this.path = path;
			this.deepest = deepest;
			this.groupPathIndex = groupPathIndex;
			this.groupSlotAtLevel = groupSlotAtLevel;
			this.specChains = specChains;
			this.specPathIndex = specPathIndex;
			this.specInPlan = specInPlan;
		}

		/**
		 * Builds the layout, or returns null when grouping cannot be done in one descent. Example:
		 * with root x, child y of x and child z of y, grouping on x and y while aggregating z
		 * gives path [x, y] and chain [z]; aggregating a sibling w of y instead returns null.
		 */
		static StructuredGroupLayout analyze(Plan plan, int[] groupSlots, AggregateSpec[] aggregates) {
			NodePlan deepest = null;
			// The deepest group node decides the path; ties keep the first slot found.
			for (int slot : groupSlots) {
				NodePlan node = plan.bySlot.get(slot);
				if (node != null && (deepest == null || node.depth > deepest.depth)) {
					deepest = node;
				}
			}
			if (deepest == null) {
				return null; // no group slot lives in the plan
			}
			// Filling the path by walking parents from the deepest node places each ancestor at
			// its own depth.
			NodePlan[] path = new NodePlan[deepest.depth + 1];
			for (NodePlan current = deepest; current != null; current = current.parent) {
				path[current.depth] = current;
			}
			int[] groupPathIndex = new int[groupSlots.length];
			int[] groupSlotAtLevel = new int[path.length];
			Arrays.fill(groupSlotAtLevel, -1);
			// Each in-plan group slot must be the path node at its depth, and two group slots
			// cannot share a level, since one node binds one slot.
			for (int i = 0; i < groupSlots.length; i++) {
				NodePlan node = plan.bySlot.get(groupSlots[i]);
				if (node == null) {
					groupPathIndex[i] = -1;
				} else if (path[node.depth] != node) {
					return null; // group slot on a branch off the path
				} else {
					groupPathIndex[i] = node.depth;
					if (groupSlotAtLevel[node.depth] >= 0) {
						return null;
					}
					groupSlotAtLevel[node.depth] = i;
				}
			}
			NodePlan[][] specChains = new NodePlan[aggregates.length][];
			int[] specPathIndex = new int[aggregates.length];
			boolean[] specInPlan = new boolean[aggregates.length];
			// Aggregate operands are classified as outside the plan, on the path, or below the
			// deepest group node.
			for (int i = 0; i < aggregates.length; i++) {
				specPathIndex[i] = -1;
				AggregateSpec spec = aggregates[i];
				NodePlan node = spec.slot < 0 ? null : plan.bySlot.get(spec.slot);
				if (node == null) {
					continue;
				}
				specInPlan[i] = true;
				if (node.depth < path.length && path[node.depth] == node) {
					specPathIndex[i] = node.depth;
					continue;
				}
				// The chain length is the depth gap between the spec node and the deepest group
				// node; zero or less means the spec node is not below it.
				int length = node.depth - deepest.depth;
				if (length <= 0) {
					return null; // spec node not below the deepest group node
				}
				// Walking up from the spec node fills the chain from its last entry back to the
				// child of the deepest group node; the walk must end exactly at the deepest group
				// node.
				NodePlan[] chain = new NodePlan[length];
				NodePlan current = node;
				for (int at = length - 1; at >= 0; at--) {
					chain[at] = current;
					current = current.parent;
				}
				if (current != deepest) {
					return null; // spec node does not descend from the deepest group node
				}
				specChains[i] = chain;
			}
			return new StructuredGroupLayout(path, deepest, groupPathIndex, groupSlotAtLevel, specChains,
					specPathIndex, specInPlan);
		}
	}

	/**
	 * Reads a slot's value for the current projection. A plan node needs a projection lane, and -1
	 * comes back when there is no projection or no lane; a fixed slot returns its constant;
	 * anything else is read from the row, which may itself hold -1.
	 */
	private static long projectedValue(Plan plan, RowState row, Chunk chunk, PackedProjectionCursor projected,
			int slot) {
		NodePlan node = plan.bySlot.get(slot);
		if (node != null) {
			if (projected == null) {
				return -1L;
			}
			int lane = projected.lanes[node.ordinal];
			return lane < 0 ? -1L : chunk.data[node.ordinal].value(lane);
		}
		for (int i = 0; i < plan.fixedSlots.length; i++) {
			if (plan.fixedSlots[i] == slot) {
				return plan.fixedValues[i];
			}
		}
		return row.slots[slot];
	}

	/**
	 * A negative slot stands for an aggregate without a slot operand and is always available;
	 * otherwise the slot must be a plan node, bound in the row, or fixed by a constant term.
	 */
	private static boolean slotAvailable(Plan plan, RowState row, int slot) {
		if (slot < 0) {
			return true;
		}
		if (plan.bySlot.containsKey(slot) || row.slots[slot] != -1L) {
			return true;
		}
		for (int fixed : plan.fixedSlots) {
			if (fixed == slot) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unions group slots and non-negative operand slots into ascending order, merging duplicates:
	 * groups {3} with operands on slots 1 and 3 give {1, 3}.
	 */
	private static int[] aggregateDemandedSlots(int[] groupSlots, AggregateSpec[] aggregates) {
		long mask = 0L;
		for (int slot : groupSlots) {
			if (slot >= 0) {
				mask |= 1L << slot;
			}
		}
		for (AggregateSpec spec : aggregates) {
			if (spec.slot >= 0) {
				mask |= 1L << spec.slot;
			}
		}
		int[] slots = new int[Long.bitCount(mask)];
		int at = 0;
		for (long bits = mask; bits != 0; bits &= bits - 1) {
			slots[at++] = Long.numberOfTrailingZeros(bits);
		}
		return slots;
	}

	/**
	 * Keeps only the demanded slots that are plan nodes, as a bit mask over slot numbers.
	 */
	private static long localDemandedMask(Plan plan, int[] demandedSlots) {
		long mask = 0L;
		for (int slot : demandedSlots) {
			if (plan.bySlot.containsKey(slot)) {
				mask |= 1L << slot;
			}
		}
		return mask;
	}

	/**
	 * Folds one counted chunk into an ungrouped state. Constant operands and slots outside the
	 * plan count every row of the chunk; plan-node operands are added per live lane with weight
	 * outside times subtree count.
	 */
	private static void accumulateChunk(Chunk chunk, RowState row, AggregateSpec[] specs, AggState state) {
		for (int i = 0; i < specs.length; i++) {
			AggregateSpec spec = specs[i];
			if (spec.slot < 0) {
				if (spec.constant == -1L) {
					continue;
				}
				// totalRows is the chunk's row count from computeSubtreeCounts, already including
				// the constant pattern multiplicity.
				long rows = chunk.totalRows;
				if (spec.distinct) {
					addDistinctWeighted(state, i, spec.constant, rows);
				} else {
					state.addWeighted(i, spec.constant, rows);
				}
				continue;
			}
			NodePlan node = chunk.plan.bySlot.get(spec.slot);
			if (node == null) {
				long id = projectedValue(chunk.plan, row, chunk, null, spec.slot);
				if (id == -1L) {
					continue;
				}
				if (spec.distinct) {
					addDistinctWeighted(state, i, id, chunk.totalRows);
				} else {
					state.addWeighted(i, id, chunk.totalRows);
				}
			} else {
				NodeData data = chunk.data[node.ordinal];
				for (int lane = data.state.nextSetBit(data.startLane()); lane >= 0 && lane < data.endLane(); lane =
						data.state.nextSetBit(lane + 1)) {
					// Missing count arrays are read as zero, so such lanes are skipped.
					long outside = data.outsideCounts == null ? 0L : data.outsideCounts[lane];
					long subtree = data.subtreeCounts == null ? 0L : data.subtreeCounts[lane];
					if (outside == 0 || subtree == 0) {
						continue;
					}
					long weight = FactorizedTail.multiplyCounts(outside, subtree);
					long id = data.value(lane);
					if (spec.distinct) {
						addDistinctWeighted(state, i, id, weight);
					} else {
						state.addWeighted(i, id, weight);
					}
				}
			}
		}
	}

	/**
	 * Add one distinct id. When the spec's channel has a hash set, ids already seen are skipped;
	 * otherwise the value is folded directly. The weight is ignored.
	 */
	private static void addDistinctWeighted(AggState state, int index, long id, @SuppressWarnings("unused") long weight) {
		// A channel of -1 means no distinct set exists for the spec, so the id is added once
		// without deduplication.
		int channel = state.distinctChannels.specChannels[index];
		if (channel < 0) {
			state.addWeighted(index, id, 1L); // no distinct channel: plain add of one
			return;
		}
		// A present set drops ids already seen; a null set lets the id through.
		LongHashSet set = state.channelSets[channel];
		if (set != null && !set.add(id)) {
			return;
		}
		// Only SUM, AVG, MIN and MAX fold the value here; for other kinds, such as COUNT, the id
		// only enters the set.
		switch (state.specs[index].kind) {
		case SUM:
			state.addSum(index, id);
			break;
		case AVG:
			state.addAvg(index, id);
			break;
		case MIN:
			state.addExtreme(index, id, true);
			break;
		case MAX:
			state.addExtreme(index, id, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Immutable result of planning: the tree, constant patterns, fixed slot bindings and a
	 * structural score, which is the summed node depth of the chosen order. Runtimes and chunks
	 * index their arrays by node ordinal.
	 */
	static final class Plan {
		final MultiJoinPlan sourcePlan;
		final NodePlan root;
		final NodePlan[] nodes;
		/**
		 * Child ordinals per node ordinal, in ascending ordinal order.
		 */
		final int[][] childOrdinals;
		/**
		 * Maps each plan variable's slot to its node; copied into an unmodifiable map.
		 */
		final Map<Integer, NodePlan> bySlot;
		final ConstantPattern[] constants;
		/**
		 * Bit mask of all plan variable slots.
		 */
		final long variableMask;
		final int[] fixedSlots;
		final long[] fixedValues;
		final double structuralScore;

		Plan(MultiJoinPlan sourcePlan, NodePlan root, NodePlan[] nodes, ConstantPattern[] constants, long variableMask,
				int[] fixedSlots, long[] fixedValues, double structuralScore) {
			this.sourcePlan = sourcePlan;
			this.root = root;
			this.nodes = nodes;
			this.childOrdinals = new int[nodes.length][];
			for (NodePlan node : nodes) {
				int[] children = new int[node.children.length];
				for (int i = 0; i < children.length; i++) {
					children[i] = node.children[i].ordinal;
				}
				this.childOrdinals[node.ordinal] = children;
			}
			this.constants = constants;
			this.variableMask = variableMask;
			this.fixedSlots = fixedSlots;
			this.fixedValues = fixedValues;
			this.structuralScore = structuralScore;
			HashMap<Integer, NodePlan> map = new HashMap<>();
			for (NodePlan node : nodes) {
				map.put(node.slot, node);
			}
			this.bySlot = Map.copyOf(map);
		}

		/**
		 * Centers the interval on the physical value estimate, at least 64, and spans 0.65 to 1.8
		 * times it. Physical 1000 gives 650 to 1800; physical 10 is raised to 64 and gives 41.6 to
		 * 115.2.
		 */
		LmdbNativeWork estimateWork(NativeLmdbQuerySource source) {
			double physical = physicalValueEstimate(source);
			if (!Double.isFinite(physical)) {
				return LmdbNativeWork.UNKNOWN;
			}
			double center = Math.max(64.0, physical);
			return LmdbNativeWork.between(center * 0.65, center * 1.8);
		}

		/**
		 * Row enumeration pays for decoded values and emitted rows, so both estimates are added
		 * before centering.
		 */
		LmdbNativeWork estimateRowWork(NativeLmdbQuerySource source) {
			double physical = physicalValueEstimate(source);
			double logical = logicalRowsEstimate(source);
			if (!Double.isFinite(physical) || !Double.isFinite(logical)) {
				return LmdbNativeWork.UNKNOWN;
			}
			double center = Math.max(64.0, physical + logical);
			return LmdbNativeWork.between(center * 0.65, center * 1.8);
		}

		/**
		 * Estimated enumeration work for projection that decodes only plan nodes inside
		 * {@code demandedMask}. Children whose subtree holds no demanded slot are not expanded.
		 */
		LmdbNativeWork estimateProjectedWork(NativeLmdbQuerySource source, long demandedMask) {
			// The projected row count multiplies only children whose subtree holds a demanded
			// slot.
			double physical = physicalValueEstimate(source);
			double projected = projectedRows(root, rootDomainEstimate(source), source, demandedMask);
			if (!Double.isFinite(physical) || !Double.isFinite(projected)) {
				return LmdbNativeWork.UNKNOWN;
			}
			double center = Math.max(64.0, physical + projected);
			return LmdbNativeWork.between(center * 0.65, center * 1.8);
		}

		/**
		 * Each demanded child contributes its own projected rows per parent lane, at least 1, and
		 * the product scales the lanes of this node; an overflow to infinity returns at once.
		 */
		private double projectedRows(NodePlan node, double lanes, NativeLmdbQuerySource source, long demandedMask) {
			double factor = 1.0;
			for (NodePlan child : node.children) {
				if ((subtreeMask(child) & demandedMask) == 0L) {
					continue;
				}
				double childRows = projectedRows(child, meanDegree(source, child.primary), source, demandedMask);
				factor *= Math.max(1.0, childRows);
				if (!Double.isFinite(factor)) {
					return Double.POSITIVE_INFINITY;
				}
			}
			return lanes * factor;
		}

		/**
		 * Slots of the node and all its descendants.
		 */
		private static long subtreeMask(NodePlan node) {
			long mask = 1L << node.slot;
			for (NodePlan child : node.children) {
				mask |= subtreeMask(child);
			}
			return mask;
		}

		double logicalRowsEstimate(NativeLmdbQuerySource source) {
			double rootRows = rootDomainEstimate(source);
			return logicalRows(root, rootRows, source);
		}

		/**
		 * Rows under a node are its lanes times, for each child, the child's rows per lane. A root
		 * with 100 lanes and two children of mean degree 3 and 5 gives 100 × 3 × 5 = 1500 rows.
		 */
		private double logicalRows(NodePlan node, double lanes, NativeLmdbQuerySource source) {
			double factor = 1.0;
			for (NodePlan child : node.children) {
				double degree = meanDegree(source, child.primary);
				double childLogical = logicalRows(child, degree, source);
				factor *= Math.max(1.0, childLogical);
				if (!Double.isFinite(factor)) {
					return Double.POSITIVE_INFINITY;
				}
			}
			return lanes * factor;
		}

		double physicalValueEstimate(NativeLmdbQuerySource source) {
			double roots = rootDomainEstimate(source);
			return physicalValues(root, roots, source);
		}

		/**
		 * Values stored per level: a child has its parent's lanes times its mean degree. With 100
		 * roots and children of degree 3 and 5, the total is 100 + 300 + 500 = 900.
		 */
		private double physicalValues(NodePlan node, double lanes, NativeLmdbQuerySource source) {
			double total = lanes;
			for (NodePlan child : node.children) {
				double childLanes = lanes * meanDegree(source, child.primary);
				total += physicalValues(child, childLanes, source);
			}
			return total;
		}

		/**
		 * Root lane estimate from the chosen seed: the key domain size when the root enumerates
		 * adjacency keys, the exact run length when it is the neighbour set of a constant, and
		 * 1024 otherwise.
		 */
		private double rootDomainEstimate(NativeLmdbQuerySource source) {
			if (root.seed != null && root.seed.variableIsKey) {
				OptionalLong cardinality = source.adjacencyKeyDomainCardinality(
						root.seed.pattern.p.constant, root.seed.bySubjectForVariableKey);
				if (cardinality.isPresent()) {
					return Math.max(1.0, cardinality.getAsLong());
				}
			}
			if (root.seed != null && !root.seed.variableIsKey) {
				OptionalLong degree = source.exactDegree(root.seed.pattern.p.constant, root.seed.constantNeighbor,
						root.seed.bySubjectForConstantKey);
				if (degree.isPresent()) {
					return Math.max(1.0, degree.getAsLong());
				}
			}
			return 1024.0;
		}

		/**
		 * Mean fan-out of the edge's predicate in the edge's key direction, at least 1; 8 when no
		 * statistic exists or it is negative.
		 */
		private static double meanDegree(NativeLmdbQuerySource source, EdgePlan edge) {
			OptionalDouble mean = source.meanFanOut(edge.pattern.p.constant, edge.keyIsSubject);
			return mean.isPresent() && mean.getAsDouble() >= 0.0 ? Math.max(1.0, mean.getAsDouble()) : 8.0;
		}
	}

	/**
	 * One pattern joining two plan variables. The key slot is the side looked up in the adjacency,
	 * the value slot the side enumerated; keyIsSubject tells whether the key is the pattern's
	 * subject, which picks the adjacency direction.
	 */
	static final class EdgePlan {
		final PatternPlan pattern;
		final int keySlot;
		final int valueSlot;
		final boolean keyIsSubject;

		EdgePlan(PatternPlan pattern, int keySlot, int valueSlot, boolean keyIsSubject) {
			this.pattern = pattern;
			this.keySlot = keySlot;
			this.valueSlot = valueSlot;
			this.keyIsSubject = keyIsSubject;
		}
	}

	/**
	 * Pattern joining one variable to a constant; variableIsSubject says which end the variable
	 * is.
	 */
	static final class UnaryPlan {
		final PatternPlan pattern;
		final int slot;
		final long constantNeighbor;
		final boolean variableIsSubject;

		UnaryPlan(PatternPlan pattern, int slot, long constantNeighbor, boolean variableIsSubject) {
			this.pattern = pattern;
			this.slot = slot;
			this.constantNeighbor = constantNeighbor;
			this.variableIsSubject = variableIsSubject;
		}
	}

	/**
	 * Existence check on a node value: predicate and key direction pick the adjacency,
	 * otherConstant is -1 when the far end is not a constant, and negated inverts the result. The
	 * fallback filter runs when the adjacency cannot answer.
	 */
	static final class WitnessPlan {
		final long predicate;
		final long otherConstant;
		final boolean keyIsSubject;
		final boolean negated;
		final StatementPatternExistsFilter fallback;

		WitnessPlan(long predicate, boolean keyIsSubject, long otherConstant, boolean negated,
				StatementPatternExistsFilter fallback) {
			this.predicate = predicate;
			this.keyIsSubject = keyIsSubject;
			this.otherConstant = otherConstant;
			this.negated = negated;
			this.fallback = fallback;
		}
	}

	/**
	 * Pattern with constant subject and object; its match count multiplies every row.
	 */
	static final class ConstantPattern {
		final PatternPlan pattern;
		final long subject;
		final long object;

		ConstantPattern(PatternPlan pattern, long subject, long object) {
			this.pattern = pattern;
			this.subject = subject;
			this.object = object;
		}
	}

	/**
	 * Way to enumerate root values. With variableIsKey the root ranges over the keys of the
	 * predicate's adjacency in the bySubjectForVariableKey direction; otherwise it ranges over the
	 * neighbours of constantNeighbor in the bySubjectForConstantKey direction.
	 */
	static final class RootSeed {
		final PatternPlan pattern;
		final boolean variableIsKey;
		final boolean bySubjectForVariableKey;
		final boolean bySubjectForConstantKey;
		final long constantNeighbor;

		RootSeed(PatternPlan pattern, boolean variableIsKey, boolean bySubjectForVariableKey,
				boolean bySubjectForConstantKey, long constantNeighbor) {
			this.pattern = pattern;
			this.variableIsKey = variableIsKey;
			this.bySubjectForVariableKey = bySubjectForVariableKey;
			this.bySubjectForConstantKey = bySubjectForConstantKey;
			this.constantNeighbor = constantNeighbor;
		}

		/**
		 * Patterns compare by identity, matching the identity hash below, so two seeds are equal
		 * only for the same pattern object and the same flags.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof RootSeed)) {
				return false;
			}
			RootSeed seed = (RootSeed) other;
			return pattern == seed.pattern && variableIsKey == seed.variableIsKey
					&& bySubjectForVariableKey == seed.bySubjectForVariableKey
					&& bySubjectForConstantKey == seed.bySubjectForConstantKey
					&& constantNeighbor == seed.constantNeighbor;
		}

		@Override
		public int hashCode() {
			int result = System.identityHashCode(pattern);
			result = 31 * result + Boolean.hashCode(variableIsKey);
			result = 31 * result + Boolean.hashCode(bySubjectForVariableKey);
			result = 31 * result + Boolean.hashCode(bySubjectForConstantKey);
			return 31 * result + Long.hashCode(constantNeighbor);
		}
	}

	static final class Planner {
		private Planner() {
		}

		/**
		 * Returns null whenever the join cannot be packed. Steps: classify patterns, build the
		 * variable graph, choose a tree order, attach primary and constraint edges, choose root
		 * seeds, place filters, then check demanded and fixed slots.
		 */
		static Plan plan(MultiJoinPlan multiJoin, RowState row, int[] demandedSlots) {
			// Slot masks are single longs, so rows with more than 64 slots decline.
			if (multiJoin.children.length == 0 || row.layout.slotNames().length > 64) {
				return null;
			}
			List<PatternPlan> patterns = new ArrayList<>(multiJoin.children.length);
			for (SlotPlan child : multiJoin.children) {
				if (!(child instanceof PatternPlan)) {
					return null;
				}
				PatternPlan pattern = (PatternPlan) child;
				if (!admissiblePattern(pattern)) {
					return null;
				}
				patterns.add(pattern);
			}

			Map<Integer, List<UnaryPlan>> unary = new HashMap<>();
			Map<Long, List<EdgePlan>> edgesByPair = new HashMap<>();
			List<ConstantPattern> constants = new ArrayList<>();
			Set<Integer> variables = new HashSet<>();
			Map<Integer, Long> fixedBindings = new HashMap<>();

			// Each pattern becomes an edge (both ends variables), a unary restriction (one
			// variable end, other end constant), or a constant pattern (both ends constant);
			// constant terms that carry a slot are also recorded as fixed bindings.
			for (PatternPlan pattern : patterns) {
				if (!collectFixed(pattern.s, fixedBindings) || !collectFixed(pattern.p, fixedBindings)
						|| !collectFixed(pattern.o, fixedBindings) || !collectFixed(pattern.c, fixedBindings)) {
					return null;
				}
				int sSlot = variableSlot(pattern.s);
				int oSlot = variableSlot(pattern.o);
				if (sSlot >= 0 && oSlot >= 0) {
					// A pattern joining a variable to itself cannot be an edge between two nodes.
					if (sSlot == oSlot) {
						return null;
					}
					variables.add(sSlot);
					variables.add(oSlot);
					// Parallel edges between the same two variables share one list, whatever their
					// direction; each keeps its subject as the key.
					edgesByPair.computeIfAbsent(pairKey(sSlot, oSlot), key -> new ArrayList<>())
							.add(new EdgePlan(pattern, sSlot, oSlot, true));
				} else if (sSlot >= 0) {
					if (!pattern.o.isConstant()) {
						return null;
					}
					variables.add(sSlot);
					unary.computeIfAbsent(sSlot, key -> new ArrayList<>())
							.add(new UnaryPlan(pattern, sSlot, pattern.o.constant, true));
				} else if (oSlot >= 0) {
					if (!pattern.s.isConstant()) {
						return null;
					}
					variables.add(oSlot);
					unary.computeIfAbsent(oSlot, key -> new ArrayList<>())
							.add(new UnaryPlan(pattern, oSlot, pattern.s.constant, false));
				} else if (pattern.s.isConstant() && pattern.o.isConstant()) {
					constants.add(new ConstantPattern(pattern, pattern.s.constant, pattern.o.constant));
				} else {
					return null;
				}
			}
			// A join with no variables at all, only constant patterns, is left to other paths.
			if (variables.isEmpty()) {
				return null;
			}
			long variableMask = 0L;
			for (int slot : variables) {
				variableMask |= 1L << slot;
			}
			// A variable the row already binds would make the tree correlated with the outer row.
			if ((variableMask & row.boundMask()) != 0L) {
				return null;
			}
			Map<Integer, Set<Integer>> graph = new HashMap<>();
			for (int variable : variables) {
				graph.put(variable, new HashSet<>());
			}
			for (long pair : edgesByPair.keySet()) {
				int left = (int) (pair >>> 32);
				int right = (int) pair;
				graph.get(left).add(right);
				graph.get(right).add(left);
			}
			// Disconnected variables would require a cross product between trees.
			if (!connected(graph)) {
				return null;
			}
			TreeChoice choice = chooseFtree(graph, unary, edgesByPair, row.source);
			if (choice == null) {
				return null;
			}
			// A node's ordinal is its position in the chosen order, so the root is ordinal 0.
			Map<Integer, NodePlan> nodes = new HashMap<>();
			for (int ordinal = 0; ordinal < choice.order.length; ordinal++) {
				int slot = choice.order[ordinal];
				nodes.put(slot, new NodePlan(ordinal, slot));
			}
			NodePlan root = nodes.get(choice.order[0]);
			root.depth = 0;
			Map<Integer, List<NodePlan>> children = new HashMap<>();
			for (int ordinal = 1; ordinal < choice.order.length; ordinal++) {
				int slot = choice.order[ordinal];
				// The search guarantees the parent was placed earlier, so the parent node exists;
				// the null check only guards the lookup.
				int parentSlot = choice.parentByOrdinal[ordinal];
				NodePlan node = nodes.get(slot);
				NodePlan parent = nodes.get(parentSlot);
				if (parent == null) {
					return null;
				}
				node.parent = parent;
				node.depth = parent.depth + 1;
				List<EdgePlan> pairEdges = edgesByPair.get(pairKey(parentSlot, slot));
				if (pairEdges == null || pairEdges.isEmpty()) {
					return null;
				}
				// Among parallel edges between parent and node, the one with the lowest estimated
				// fan-out enumerates the node.
				node.primary = choosePrimary(pairEdges, parentSlot, slot, row.source);
				children.computeIfAbsent(parentSlot, key -> new ArrayList<>()).add(node);
			}
			// Children are kept in ordinal order, which the count passes and cursors follow.
			for (NodePlan node : nodes.values()) {
				List<NodePlan> nodeChildren = children.getOrDefault(node.slot, new ArrayList<>());
				nodeChildren.sort(Comparator.comparingInt(child -> child.ordinal));
				node.children = nodeChildren.toArray(new NodePlan[0]);
				List<UnaryPlan> nodeUnary = unary.get(node.slot);
				if (nodeUnary != null) {
					node.unary = nodeUnary.toArray(new UnaryPlan[0]);
				}
			}
			// Every edge to an ancestor, except the one used as the node's primary edge, becomes a constraint.
			for (int ordinal = 1; ordinal < choice.order.length; ordinal++) {
				NodePlan node = nodes.get(choice.order[ordinal]);
				List<EdgePlan> constraints = new ArrayList<>();
				for (int neighbour : graph.get(node.slot)) {
					if (!isAncestor(nodes.get(neighbour), node)) {
						continue;
					}
					List<EdgePlan> relationEdges = edgesByPair.get(pairKey(neighbour, node.slot));
					boolean skippedPrimary = false;
					// Exactly one edge of the primary pattern on the parent pair is skipped; every
					// other edge to an ancestor is oriented from the ancestor to this node.
					for (EdgePlan raw : relationEdges) {
						EdgePlan oriented = orient(raw, neighbour, node.slot);
						if (neighbour == node.parent.slot && !skippedPrimary
								&& raw.pattern == node.primary.pattern) {
							skippedPrimary = true;
						} else {
							constraints.add(oriented);
						}
					}
				}
				node.constraintEdges = constraints.toArray(new EdgePlan[0]);
			}
			// Seeds are tried cheapest first; without any seed the root cannot be enumerated
			// unless the row binds it.
			root.seeds = chooseSeeds(root, graph, edgesByPair, unary, row.source);
			root.seed = root.seeds.length == 0 ? null : root.seeds[0];
			if (root.seed == null && row.slots[root.slot] == -1L) {
				return null;
			}
			// Filter placement can still decline the plan, for example for volatile filters.
			if (!placeFilters(multiJoin.filters, nodes, root)) {
				return null;
			}
			// Every demanded slot must be a plan variable, a fixed constant or bound in the row.
			for (int slot : demandedSlots) {
				if (slot >= 0 && (variableMask & (1L << slot)) == 0L && !fixedBindings.containsKey(slot)
						&& (row.boundMask() & (1L << slot)) == 0L) {
					return null;
				}
			}
			int[] fixedSlots = new int[fixedBindings.size()];
			long[] fixedValues = new long[fixedBindings.size()];
			int fixedIndex = 0;
			// A constant slot binding must agree with the row's value: slot 4 fixed to id 10 while
			// the row binds it to 12 declines.
			for (Map.Entry<Integer, Long> entry : fixedBindings.entrySet()) {
				long alreadyBound = row.slots[entry.getKey()];
				if (alreadyBound != -1L && alreadyBound != entry.getValue()) {
					return null;
				}
				fixedSlots[fixedIndex] = entry.getKey();
				fixedValues[fixedIndex] = entry.getValue();
				fixedIndex++;
			}
			NodePlan[] nodeArray = new NodePlan[nodes.size()];
			for (NodePlan node : nodes.values()) {
				nodeArray[node.ordinal] = node;
			}
			// The depth sum from the search becomes the structural score.
			return new Plan(multiJoin, root, nodeArray, constants.toArray(new ConstantPattern[0]), variableMask,
					fixedSlots, fixedValues, choice.depthSum);
		}

		/**
		 * Copies an already chosen plan's tree for a worker's join plan without recomputing it. Filters are placed
		 * again from the worker plan instead of being copied.
		 */
		static Plan rebindForWorker(Plan parent, MultiJoinPlan workerPlan) {
			// Builds fresh NodePlan objects, because placeFilters writes filter and witness arrays
			// into nodes, and workers place their own filter instances.
			if (parent == null || workerPlan == null) {
				return null;
			}
			NodePlan[] nodes = new NodePlan[parent.nodes.length];
			for (NodePlan original : parent.nodes) {
				nodes[original.ordinal] = new NodePlan(original.ordinal, original.slot);
			}
			for (NodePlan original : parent.nodes) {
				NodePlan rebound = nodes[original.ordinal];
				rebound.depth = original.depth;
				rebound.parent = original.parent == null ? null : nodes[original.parent.ordinal];
				rebound.children = new NodePlan[original.children.length];
				for (int i = 0; i < original.children.length; i++) {
					rebound.children[i] = nodes[original.children[i].ordinal];
				}
				rebound.primary = copyEdge(original.primary);
				rebound.constraintEdges = copyEdges(original.constraintEdges);
				rebound.unary = copyUnary(original.unary);
				// The selected seed is matched by identity so the copy selects the corresponding
				// copied seed.
				RootSeed[] seeds = new RootSeed[original.seeds.length];
				RootSeed selected = null;
				for (int i = 0; i < original.seeds.length; i++) {
					seeds[i] = copySeed(original.seeds[i]);
					if (original.seeds[i] == original.seed) {
						selected = seeds[i];
					}
				}
				rebound.seeds = seeds;
				rebound.seed = selected == null ? copySeed(original.seed) : selected;
			}
			ConstantPattern[] constants = new ConstantPattern[parent.constants.length];
			for (int i = 0; i < constants.length; i++) {
				ConstantPattern constant = parent.constants[i];
				constants[i] = new ConstantPattern(constant.pattern, constant.subject, constant.object);
			}
			Plan rebound = new Plan(workerPlan, nodes[parent.root.ordinal], nodes, constants, parent.variableMask,
					parent.fixedSlots.clone(), parent.fixedValues.clone(), parent.structuralScore);
			if (!placeFilters(workerPlan.filters, rebound.bySlot, rebound.root)) {
				return null;
			}
			return rebound;
		}
		private static EdgePlan copyEdge(EdgePlan edge) {
			return edge == null ? null : new EdgePlan(edge.pattern, edge.keySlot, edge.valueSlot, edge.keyIsSubject);
		}

		private static EdgePlan[] copyEdges(EdgePlan[] edges) {
			EdgePlan[] copies = new EdgePlan[edges.length];
			for (int i = 0; i < copies.length; i++) {
				copies[i] = copyEdge(edges[i]);
			}
			return copies;
		}

		private static UnaryPlan[] copyUnary(UnaryPlan[] unary) {
			UnaryPlan[] copies = new UnaryPlan[unary.length];
			for (int i = 0; i < copies.length; i++) {
				UnaryPlan original = unary[i];
				copies[i] = new UnaryPlan(original.pattern, original.slot, original.constantNeighbor,
						original.variableIsSubject);
			}
			return copies;
		}

		private static RootSeed copySeed(RootSeed seed) {
			return seed == null ? null
					: new RootSeed(seed.pattern, seed.variableIsKey, seed.bySubjectForVariableKey,
							seed.bySubjectForConstantKey, seed.constantNeighbor);
		}

		/**
		 * Admissible patterns have a constant predicate, no range or statement order, a non-empty
		 * context set, no slot used twice, a context that is either unslotted or constant, and a
		 * subject and object that are each a variable or a constant.
		 */
		private static boolean admissiblePattern(PatternPlan pattern) {
			return pattern.p.isConstant() && pattern.range == null && pattern.statementOrder == null
					&& !pattern.contexts.isEmpty() && !pattern.hasRepeatedSlot() && (!pattern.c.hasSlot()
							|| pattern.c.isConstant()) && !isWildcard(pattern.s) && !isWildcard(pattern.o);
		}

		private static boolean isWildcard(Term term) {
			return !term.hasSlot() && !term.isConstant();
		}

		private static int variableSlot(Term term) {
			return term.hasSlot() && !term.isConstant() ? term.slot : -1;
		}

		/**
		 * Terms without a slot or without a constant add nothing; a constant with a slot fixes
		 * that slot, and two different constants for one slot make the plan impossible.
		 */
		private static boolean collectFixed(Term term, Map<Integer, Long> fixed) {
			if (!term.hasSlot() || !term.isConstant()) {
				return true;
			}
			Long previous = fixed.putIfAbsent(term.slot, term.constant);
			return previous == null || previous.longValue() == term.constant;
		}

		/**
		 * Orders the pair so both directions share a key: (7, 3) and (3, 7) both give 3 in the
		 * high word and 7 in the low word.
		 */
		private static long pairKey(int left, int right) {
			int low = Math.min(left, right);
			int high = Math.max(left, right);
			return ((long) low << 32) | ((long) high & 0xffff_ffffL);
		}

		/**
		 * Returns a copy of the edge whose key is the requested ancestor slot; keyIsSubject is
		 * true when that slot is the pattern's subject.
		 */
		private static EdgePlan orient(EdgePlan edge, int keySlot, int valueSlot) {
			PatternPlan pattern = edge.pattern;
			if (variableSlot(pattern.s) == keySlot && variableSlot(pattern.o) == valueSlot) {
				return new EdgePlan(pattern, keySlot, valueSlot, true);
			}
			if (variableSlot(pattern.o) == keySlot && variableSlot(pattern.s) == valueSlot) {
				return new EdgePlan(pattern, keySlot, valueSlot, false);
			}
			throw new IllegalStateException("edge does not connect requested f-tree ancestor and value");
		}

		/**
		 * Breadth-first search from any variable; the graph is connected when it reaches every
		 * variable.
		 */
		private static boolean connected(Map<Integer, Set<Integer>> graph) {
			if (graph.size() <= 1) {
				return true;
			}
			int first = graph.keySet().iterator().next();
			Set<Integer> seen = new HashSet<>();
			ArrayDeque<Integer> queue = new ArrayDeque<>();
			queue.add(first);
			seen.add(first);
			while (!queue.isEmpty()) {
				for (int neighbour : graph.get(queue.removeFirst())) {
					if (seen.add(neighbour)) {
						queue.addLast(neighbour);
					}
				}
			}
			return seen.size() == graph.size();
		}

		/**
		 * Lowest fan-out wins; ties go to the lower predicate id so the choice does not depend on
		 * list order.
		 */
		private static EdgePlan choosePrimary(List<EdgePlan> edges, int keySlot, int valueSlot,
				NativeLmdbQuerySource source) {
			EdgePlan best = null;
			double bestFanout = Double.POSITIVE_INFINITY;
			for (EdgePlan raw : edges) {
				EdgePlan candidate = orient(raw, keySlot, valueSlot);
				double fanout = fanoutEstimate(candidate, source);
				if (best == null || fanout < bestFanout || (fanout == bestFanout
						&& candidate.pattern.p.constant < best.pattern.p.constant)) {
					best = candidate;
					bestFanout = fanout;
				}
			}
			return best;
		}

		/**
		 * Fan-out from the source's statistic, then the pattern's static estimate, then 8, each
		 * raised to at least 1.
		 */
		private static double fanoutEstimate(EdgePlan edge, NativeLmdbQuerySource source) {
			OptionalDouble mean = source.meanFanOut(edge.pattern.p.constant, edge.keyIsSubject);
			if (mean.isPresent() && Double.isFinite(mean.getAsDouble()) && mean.getAsDouble() >= 0.0) {
				return Math.max(1.0, mean.getAsDouble());
			}
			return Double.isFinite(edge.pattern.staticEstimate) && edge.pattern.staticEstimate >= 0.0 ? Math.max(1.0,
					edge.pattern.staticEstimate) : 8.0;
		}

		/**
		 * Chosen order of slots, parent slot per ordinal (-1 for the root), estimated physical
		 * values and summed depth.
		 */
		private static final class TreeChoice {
			final int[] order;
			final int[] parentByOrdinal;
			final double physical;
			final int depthSum;

			TreeChoice(int[] order, int[] parentByOrdinal, double physical, int depthSum) {
				this.order = order;
				this.parentByOrdinal = parentByOrdinal;
				this.physical = physical;
				this.depthSum = depthSum;
			}
		}

		/**
		 * Maps variables to local indices 0..n-1 in ascending slot order so neighbour sets fit in
		 * one long each; small graphs are searched exactly, larger ones with the beam.
		 */
		private static TreeChoice chooseFtree(Map<Integer, Set<Integer>> graph,
				Map<Integer, List<UnaryPlan>> unary, Map<Long, List<EdgePlan>> edgesByPair,
				NativeLmdbQuerySource source) {
			int[] slots = graph.keySet().stream().mapToInt(Integer::intValue).sorted().toArray();
			int n = slots.length;
			Map<Integer, Integer> localBySlot = new HashMap<>();
			for (int i = 0; i < n; i++) {
				localBySlot.put(slots[i], i);
			}
			long[] neighbours = new long[n];
			for (int i = 0; i < n; i++) {
				long mask = 0L;
				for (int neighbour : graph.get(slots[i])) {
					mask |= 1L << localBySlot.get(neighbour);
				}
				neighbours[i] = mask;
			}
			OrderSearch search = new OrderSearch(slots, neighbours, graph, unary, edgesByPair, source);
			return n <= EXACT_ORDER_VARIABLE_LIMIT ? search.exact() : search.beam();
		}

		/**
		 * Strict ancestor test: a node is not its own ancestor.
		 */
		private static boolean isAncestor(NodePlan ancestor, NodePlan descendant) {
			if (ancestor == null || descendant == null) {
				return false;
			}
			for (NodePlan current = descendant.parent; current != null; current = current.parent) {
				if (current == ancestor) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Collects seeds from unary patterns on the root (root as a neighbour of a constant key)
		 * and from every edge touching the root (root as the adjacency key).
		 */
		private static RootSeed[] chooseSeeds(NodePlan root, Map<Integer, Set<Integer>> graph,
				Map<Long, List<EdgePlan>> edgesByPair, Map<Integer, List<UnaryPlan>> unary,
				NativeLmdbQuerySource source) {
			List<RootSeed> seeds = new ArrayList<>();
			for (UnaryPlan unaryPlan : unary.getOrDefault(root.slot, List.of())) {
				// For a unary pattern the constant is the key: when the variable is the object,
				// the constant is the subject, so the subject-keyed direction is used.
				seeds.add(new RootSeed(unaryPlan.pattern, false, false, !unaryPlan.variableIsSubject, unaryPlan.constantNeighbor));
			}
			for (int neighbour : graph.get(root.slot)) {
				for (EdgePlan edge : edgesByPair.get(pairKey(root.slot, neighbour))) {
					EdgePlan oriented = orient(edge, root.slot, neighbour);
					seeds.add(new RootSeed(oriented.pattern, true, oriented.keyIsSubject, false, -1L));
				}
			}
			// Drop duplicates while keeping their first order, then try the cheapest seed first.
			seeds = new ArrayList<>(new LinkedHashSet<>(seeds));
			seeds.sort(Comparator.comparingDouble(seed -> seedEstimate(seed, source)));
			return seeds.toArray(new RootSeed[0]);
		}

		/**
		 * Cost of a seed in roots: key domain size for key seeds, exact degree or static estimate
		 * for constant-key seeds, and 1024 when nothing is known.
		 */
		private static double seedEstimate(RootSeed seed, NativeLmdbQuerySource source) {
			if (seed.variableIsKey) {
				OptionalLong cardinality = source.adjacencyKeyDomainCardinality(seed.pattern.p.constant,
						seed.bySubjectForVariableKey);
				return cardinality.isPresent() ? Math.max(1.0, cardinality.getAsLong()) : 1024.0;
			}
			OptionalLong degree = source.exactDegree(seed.pattern.p.constant, seed.constantNeighbor,
					seed.bySubjectForConstantKey);
			return degree.isPresent() ? Math.max(1.0, degree.getAsLong())
					: Double.isFinite(seed.pattern.staticEstimate) ? Math.max(1.0, seed.pattern.staticEstimate)
							: 1024.0;
		}

		/**
		 * Cheapest root lane estimate for a candidate root over all its edge key domains and unary
		 * degrees; 1024 when no estimate exists.
		 */
		private static double rootDomainEstimate(final int slot,
				final Map<Integer, Set<Integer>> graph,
				final Map<Integer, List<UnaryPlan>> unary,
				final Map<Long, List<EdgePlan>> edgesByPair,
				final NativeLmdbQuerySource source) {
			double best = Double.POSITIVE_INFINITY;
			for (final int neighbour : graph.get(slot)) {
				for (EdgePlan raw : edgesByPair.get(pairKey(slot, neighbour))) {
					final EdgePlan edge = orient(raw, slot, neighbour);
					final OptionalLong domain = source.adjacencyKeyDomainCardinality(
							edge.pattern.p.constant, edge.keyIsSubject);
					if (domain.isPresent()) {
						best = Math.min(best, Math.max(1.0, domain.getAsLong()));
					}
				}
			}
			for (final UnaryPlan unaryPlan : unary.getOrDefault(slot, List.of())) {
				final OptionalLong degree = source.exactDegree(unaryPlan.pattern.p.constant,
						unaryPlan.constantNeighbor, !unaryPlan.variableIsSubject);
				if (degree.isPresent()) {
					best = Math.min(best, Math.max(1.0, degree.getAsLong()));
				} else if (Double.isFinite(unaryPlan.pattern.staticEstimate)) {
					best = Math.min(best, Math.max(1.0, unaryPlan.pattern.staticEstimate));
				}
			}
			return Double.isFinite(best) ? best : 1024.0;
		}

		/**
		 * Attaches each filter to the deepest node among its variables, or to the root when it
		 * uses none. A filter that also needs a plan variable off that node's root path declines
		 * the plan, since that variable is not bound when the node is built.
		 */
		private static boolean placeFilters(final MaskedFilter[] filters,
				final Map<Integer, NodePlan> nodes, final NodePlan root) {
			final Map<NodePlan, List<MaskedFilter>> placed = new HashMap<>();
			final Map<NodePlan, List<WitnessPlan>> placedWitnesses = new HashMap<>();
			long localVariableMask = 0;
			for (int slot : nodes.keySet()) {
				localVariableMask |= 1L << slot;
			}
			for (final MaskedFilter filter : filters) {
				// Volatile filters decline the whole plan.
				if (filter.adaptive.declineReason == AdaptiveDeclineReason.VOLATILE_FILTER) {
					return false;
				}
				NodePlan deepest = null;
				for (final NodePlan node : nodes.values()) {
					if ((filter.mask & (1L << node.slot)) != 0
							&& (deepest == null || node.depth > deepest.depth)) {
						deepest = node;
					}
				}
				if (deepest == null) {
					placed.computeIfAbsent(root, ignored -> new ArrayList<>()).add(filter);
					continue;
				}
				long pathMask = 0;
				for (NodePlan node = deepest; node != null; node = node.parent) {
					pathMask |= 1L << node.slot;
				}
				// The filter uses a local variable that is not bound on the path to its site.
				if ((filter.mask & localVariableMask & ~pathMask) != 0) {
					return false;
				}
				// Filters that reduce to an existence check on the node's own value become
				// adjacency witnesses; all others stay row filters.
				final WitnessPlan witness = tryConvertWitness(filter, deepest);
				if (witness != null) {
					placedWitnesses.computeIfAbsent(deepest, ignored -> new ArrayList<>())
							.add(witness);
				} else {
					placed.computeIfAbsent(deepest, ignored -> new ArrayList<>())
							.add(filter);
				}
			}
			// Only nodes that received filters or witnesses have their arrays replaced; the rest
			// keep the empty defaults.
			for (final var entry : placed.entrySet()) {
				entry.getKey().filters = entry.getValue().toArray(MaskedFilter[]::new);
			}
			for (final var entry : placedWitnesses.entrySet()) {
				entry.getKey().witnesses = entry.getValue().toArray(WitnessPlan[]::new);
			}
			return true;
		}

		/**
		 * Recognizes a possibly wrapped and possibly negated existence filter over one pattern
		 * whose only slotted end is the target node's variable; returns null for any other shape.
		 */
		private static WitnessPlan tryConvertWitness(final MaskedFilter filter, final NodePlan target) {
			NativeBooleanFilter inner = NativeFilterLease.inspect(filter.filter);
			boolean negated = false;
			while (true) {
				if (inner instanceof final RecordingNativeBooleanFilter recording) {
					inner = NativeFilterLease.inspect(recording.delegate);
				} else if (inner instanceof final NegatedNativeBooleanFilter negation) {
					// Each negation flips the polarity of the witness.
					inner = NativeFilterLease.inspect(negation.delegate);
					negated = !negated;
				} else {
					break;
				}
			}
			if (!(inner instanceof final StatementPatternExistsFilter exists)) {
				return null;
			}
			// Requires an unscoped pattern with a free context and a constant, unslotted
			// predicate.
			if (exists.namedContextScope || exists.contexts.isFixed()
					|| !exists.p.isConstant() || exists.p.hasSlot()
					|| exists.c.hasSlot() || exists.c.isConstant()) {
				return null;
			}
			final Term key, other;
			final boolean keyIsSubject;
			// Exactly one of subject and object may carry a slot; that end becomes the key looked
			// up with the target's value.
			if (exists.s.hasSlot() && !exists.o.hasSlot()) {
				key = exists.s;
				other = exists.o;
				keyIsSubject = true;
			} else if (exists.o.hasSlot() && !exists.s.hasSlot()) {
				key = exists.o;
				other = exists.s;
				keyIsSubject = false;
			} else {
				return null;
			}
			if (key.isConstant() || key.slot != target.slot) {
				return null;
			}
			// A non-constant far end becomes -1, which asks only whether the key has any
			// neighbour.
			final long otherConstant = other.isConstant() ? other.constant : -1;
			return new WitnessPlan(exists.p.constant, keyIsSubject, otherConstant, negated,
					exists);
		}

		/**
		 * Searches variable orders for a tree that minimizes estimated physical values, then
		 * summed depth, then the slot order; every node's earlier neighbours must all be its
		 * ancestors.
		 */
		private static final class OrderSearch {
			final int[] slots;
			final long[] neighbours;
			final Map<Integer, Set<Integer>> graph;
			final Map<Integer, List<UnaryPlan>> unary;
			final Map<Long, List<EdgePlan>> edgesByPair;
			final NativeLmdbQuerySource source;
			final int n;
			TreeChoice best;

			OrderSearch(final int[] slots,
					final long[] neighbours,
					final Map<Integer, Set<Integer>> graph,
					final Map<Integer, List<UnaryPlan>> unary,
					final Map<Long, List<EdgePlan>> edgesByPair,
					final NativeLmdbQuerySource source) {
				this.slots = slots;
				this.neighbours = neighbours;
				this.graph = graph;
				this.unary = unary;
				this.edgesByPair = edgesByPair;
				this.source = source;
				this.n = slots.length;
			}

			TreeChoice exact() {
				// parent holds -1 for the root and -2 for variables not yet placed.
				final int[] order = new int[n], parent = new int[n], depth = new int[n];
				final double[] lanes = new double[n];
				Arrays.fill(parent, -2);
				for (int root = 0; root < n; root++) {
					order[0] = root;
					parent[root] = -1;
					depth[root] = 0;
					lanes[root] = rootDomainEstimate(slots[root], graph, unary, edgesByPair, source);
					recurse(1, 1L << root, order, parent, depth, lanes, lanes[root], 0);
					parent[root] = -2;
				}
				return best;
			}

			/**
			 * Depth-first branch and bound: a partial order already costlier than the best
			 * complete one is cut. Equal costs continue so the depth and order tie-breaks still
			 * apply.
			 */
			private void recurse(final int at, final long placed, final int[] order,
					final int[] parent, final int[] depth, final double[] lanes,
					final double physical, final int depthSum) {
				if (best != null && physical > best.physical) {
					return;
				}
				if (at == n) {
					consider(order, parent, lanes, physical, depthSum);
					return;
				}
				final int[] candidates = new int[n - at];
				final double[] increments = new double[n - at];
				int count = 0;
				for (int candidate = 0; candidate < n; candidate++) {
					if ((placed & (1L << candidate)) != 0) {
						continue;
					}
					final int candidateParent = validParent(candidate, placed, parent, depth);
					if (candidateParent < 0) {
						continue;
					}
					candidates[count] = candidate;
					// The increment is the candidate's own lanes: its parent's lanes times the
					// primary fan-out.
					increments[count] = childLanes(candidateParent, candidate, lanes[candidateParent]);
					count++;
				}
				// Insertion sort by increment, then by slot, so cheaper children are tried first
				// and the bound tightens early.
				for (int i = 1; i < count; i++) {
					final int candidate = candidates[i];
					final double increment = increments[i];
					int j = i - 1;
					while (j >= 0 && (increments[j] > increment
							|| increments[j] == increment && slots[candidates[j]] > slots[candidate])) {
						candidates[j + 1] = candidates[j];
						increments[j + 1] = increments[j];
						j--;
					}
					candidates[j + 1] = candidate;
					increments[j + 1] = increment;
				}
				for (int i = 0; i < count; i++) {
					final int candidate = candidates[i];
					final int candidateParent = validParent(candidate, placed, parent, depth);
					final double childLanes = increments[i];
					// An infinite estimate is skipped rather than explored.
					if (!Double.isFinite(childLanes)) {
						continue;
					}
					order[at] = candidate;
					parent[candidate] = candidateParent;
					depth[candidate] = depth[candidateParent] + 1;
					lanes[candidate] = childLanes;
					recurse(at + 1, placed | (1L << candidate), order, parent, depth, lanes,
							physical + childLanes, depthSum + depth[candidate]);
					// Unplaces the candidate again before the next sibling branch; depth and lanes
					// entries are simply overwritten later.
					parent[candidate] = -2;
				}
			}

			/**
			 * Beam search: every state grows by every valid candidate, the results are sorted by
			 * physical cost, depth sum and position, and only the first ORDER_BEAM_WIDTH are kept.
			 * When no state can grow, the frontier empties and null is returned.
			 */
			TreeChoice beam() {
				List<OrderState> frontier = new ArrayList<>(n);
				for (int root = 0; root < n; root++) {
					final OrderState state = new OrderState(n);
					state.order[0] = root;
					state.parent[root] = -1;
					state.depth[root] = 0;
					state.lanes[root] = rootDomainEstimate(slots[root], graph, unary, edgesByPair,
							source);
					state.physical = state.lanes[root];
					state.placed = 1L << root;
					state.at = 1;
					frontier.add(state);
				}
				// All states grow by one node per step, so checking the first state's position is
				// enough.
				while (!frontier.isEmpty() && frontier.get(0).at < n) {
					final List<OrderState> next = new ArrayList<>(frontier.size() * 4);
					for (final OrderState state : frontier) {
						for (int candidate = 0; candidate < n; candidate++) {
							if ((state.placed & (1L << candidate)) != 0) {
								continue;
							}
							final int candidateParent = validParent(candidate, state.placed, state.parent,
									state.depth);
							if (candidateParent < 0) {
								continue;
							}
							final double childLanes = childLanes(candidateParent, candidate,
									state.lanes[candidateParent]);
							if (!Double.isFinite(childLanes)) {
								continue;
							}
							final OrderState expanded = state.copy();
							expanded.order[expanded.at++] = candidate;
							expanded.parent[candidate] = candidateParent;
							expanded.depth[candidate] = expanded.depth[candidateParent] + 1;
							expanded.lanes[candidate] = childLanes;
							expanded.placed |= 1L << candidate;
							expanded.physical += childLanes;
							expanded.depthSum += expanded.depth[candidate];
							next.add(expanded);
						}
					}
					next.sort(OrderState.ORDER);
					if (next.size() > ORDER_BEAM_WIDTH) {
						next.subList(ORDER_BEAM_WIDTH, next.size()).clear();
					}
					frontier = next;
				}
				for (final OrderState state : frontier) {
					consider(state.order, state.parent, state.lanes, state.physical, state.depthSum);
				}
				return best;
			}

			/**
			 * Returns the candidate's parent, or -1. The parent is the deepest placed neighbour,
			 * and every other placed neighbour must be its ancestor. With x as root and y and z
			 * both children of x, a candidate joined to y and z has no valid parent, because z is
			 * not an ancestor of y.
			 */
			private int validParent(final int candidate, final long placed, final int[] parent, final int[] depth) {
				final long boundNeighbours = neighbours[candidate] & placed;
				if (boundNeighbours == 0) {
					return -1;
				}
				// The deepest bound neighbour is the parent; every other bound neighbour must be
				// one of its ancestors.
				int deepest = -1;
				for (long bits = boundNeighbours; bits != 0; bits &= bits - 1) {
					final int neighbour = Long.numberOfTrailingZeros(bits);
					if (deepest < 0 || depth[neighbour] > depth[deepest]) {
						deepest = neighbour;
					}
				}
				for (long bits = boundNeighbours; bits != 0; bits &= bits - 1) {
					if (!isAncestorLocal(Long.numberOfTrailingZeros(bits), deepest, parent)) {
						return -1;
					}
				}
				return deepest;
			}

			private static boolean isAncestorLocal(final int ancestor, final int descendant,
					final int[] parent) {
				// Walks up from the descendant, so a node counts as its own ancestor here.
				for (int current = descendant; current >= 0; current = parent[current]) {
					if (current == ancestor) {
						return true;
					}
				}
				return false;
			}

			/**
			 * A child's lanes are its parent's lanes times the fan-out of the primary edge the
			 * planner would choose for that pair.
			 */
			private double childLanes(final int parentLocal, final int childLocal, final double parentLanes) {
				final List<EdgePlan> edges = edgesByPair
						.get(pairKey(slots[parentLocal], slots[childLocal]));
				final EdgePlan primary = choosePrimary(edges, slots[parentLocal], slots[childLocal],
						source);
				final double lanes = parentLanes * fanoutEstimate(primary, source);
				return Double.isFinite(lanes) ? lanes : Double.POSITIVE_INFINITY;
			}

			/**
			 * Converts local indices back to slots and keeps the candidate if it beats the best by
			 * physical cost, then depth sum, then lexicographic slot order.
			 */
			private void consider(final int[] localOrder, final int[] localParent, final double[] lanes,
					final double physical, final int depthSum) {
				final int[] order = new int[n], parentByOrdinal = new int[n];
				for (int ordinal = 0; ordinal < n; ordinal++) {
					final int local = localOrder[ordinal];
					order[ordinal] = slots[local];
					parentByOrdinal[ordinal] = localParent[local] < 0 ? -1 : slots[localParent[local]];
				}
				final TreeChoice candidate = new TreeChoice(order, parentByOrdinal, physical,
						depthSum);
				if (best == null || candidate.physical < best.physical
						|| candidate.physical == best.physical && candidate.depthSum < best.depthSum
						|| candidate.physical == best.physical && candidate.depthSum == best.depthSum
								&& lexicographicallyBefore(candidate.order, best.order)) {
					best = candidate;
				}
			}

			private static boolean lexicographicallyBefore(final int[] left, final int[] right) {
				for (int i = 0; i < left.length; i++) {
					final int comparison = Integer.compare(left[i], right[i]);
					if (comparison != 0) {
						return comparison < 0;
					}
				}
				return false;
			}
		}

		private static final class OrderState {
			/**
			 * Sorts expansions by cost, then depth sum, then position.
			 */
			static final Comparator<OrderState> ORDER = Comparator
					.comparingDouble((OrderState state) -> state.physical)
					.thenComparingInt(state -> state.depthSum)
					.thenComparingInt(state -> state.at);

			final int[] order, parent, depth;
			final double[] lanes;
			int at;
			long placed;
			double physical;
			int depthSum;

			OrderState(final int n) {
				order = new int[n];
				parent = new int[n];
				depth = new int[n];
				lanes = new double[n];
				Arrays.fill(parent, -2);
			}

			OrderState copy() {
				final OrderState copy = new OrderState(order.length);
				System.arraycopy(order, 0, copy.order, 0, order.length);
				System.arraycopy(parent, 0, copy.parent, 0, parent.length);
				System.arraycopy(depth, 0, copy.depth, 0, depth.length);
				System.arraycopy(lanes, 0, copy.lanes, 0, lanes.length);
				copy.at = at;
				copy.placed = placed;
				copy.physical = physical;
				copy.depthSum = depthSum;
				return copy;
			}
		}
	}

	/*
	 * Stages root rows in batches and fills chunks in which the root and one split child are packed, while the
	 * other root children are borrowed per root lane.
	 */
	static final class ProjectionChunkBuilder implements AutoCloseable {
		/**
		 * The builder turns off when this property is "false"; it is on by default.
		 */
		static final String ENABLED =
				"rdf4j.lmdb.packedProjectionBuild.enabled";
		static final String MAX_LANES =
				"rdf4j.lmdb.packedProjectionBuild.maxLanes";
		/**
		 * A spine of nodes from the root, each with at most one non-leaf child, is required. The
		 * root and the next spine node are packed as lanes, while leaf children are stored as
		 * borrowed neighbour groups per parent lane.
		 */
		static final int WINDOW = 256;

		final Runtime runtime;
		final NestedContinuation nested;
		static final String NESTED =
				"rdf4j.lmdb.packedProjectionBuild.nested.enabled";
		/**
		 * First spine node below the root, whose members are read one by one and appended as
		 * lanes.
		 */
		final NodePlan split;
		/**
		 * Upper bound on members read per chunk, from the maxLanes property (default 2048).
		 */
		final int maximum;
		/**
		 * Staging area for a batch of root values with their restrictions already applied;
		 * rootLane walks its live lanes.
		 */
		final Chunk stagedRoots;
		final BorrowedFactorBatch[] siblings;
		/**
		 * stagedCount is the number of staged roots; ticks feeds the deadline and cancellation
		 * polls.
		 */
		int rootLane = -1, stagedCount, ticks;
		/**
		 * activeRoot means the current root still has unread split members; fallbackRoot means one
		 * of its edges could not be borrowed, so it is built through the generic path instead.
		 */
		boolean activeRoot, fallbackRoot, rootsEnded, closed;
		/**
		 * remaining counts the split weight still unread for the current root; it reaches zero
		 * when the run is done.
		 */
		long rootId, rootWeight, remaining;

		/**
		 * Reader state for the split run: a borrowed batch and cursor, a store cursor when the
		 * adjacency cannot answer, or raw neighbour windows.
		 */
		BorrowedFactorBatch inputGroup;
		BorrowedFactorBatch.Cursor inputReader;
		BorrowedFactorBatch.Source inputSource;
		NativeLmdbQuerySource.NativeProbe storeProbe;
		PatternCursor storeCursor;
		long[] inputIds, inputWeights, rawIds;
		int inputAt, inputEnd;
		long rawOffset, value, weight;
		boolean borrowedInput;

		/**
		 * Returns null when borrowing or the builder is off, or when the tree is not a spine whose
		 * non-leaf children are unfiltered and context-free and whose leaves are all borrowable
		 * with a factor source.
		 */
		static ProjectionChunkBuilder open(final Runtime runtime) {
			if (!runtime.borrowEnabled || !Boolean.parseBoolean(System.getProperty(ENABLED, "true"))) {
				return null;
			}
			final ArrayList<NodePlan> chain = new ArrayList<>();
			NodePlan next;
			for (NodePlan node = runtime.plan.root; node != null; node = next) {
				chain.add(node);
				next = null;
				// Each level may have one non-leaf child, which continues the spine; a second one
				// declines.
				for (NodePlan child : node.children) {
					if (child.children.length != 0) {
						if (next != null || child.filters.length != 0
								|| !contextFree(child.primary.pattern)) {
							return null;
						}
						next = child;
					} else if (!runtime.borrowableTerminal(child)
							|| runtime.primaryEdges[child.ordinal].factorSource() == null) {
						return null;
					}
				}
			}
			// A root without a non-leaf child has nothing to split.
			if (chain.size() < 2) {
				return null;
			}
			if (chain.size() > 2 && !Boolean.parseBoolean(System.getProperty(NESTED, "true"))) {
				return null;
			}
			// The lane bound is validated here, so a bad setting fails loudly instead of silently
			// changing chunk sizes.
			final int maximum = Integer.getInteger(MAX_LANES, 2048);
			if (maximum < 1 || maximum > 65536) {
				throw new IllegalArgumentException("invalid projection lane bound");
			}
			return new ProjectionChunkBuilder(runtime,
					chain.toArray(NodePlan[]::new), maximum);
		}

		ProjectionChunkBuilder(final Runtime runtime, final NodePlan[] spine, final int maximum) {
			this.runtime = runtime;
			split = spine[1];
			this.maximum = maximum;
			stagedRoots = new Chunk(runtime.plan, runtime.constantMultiplicity);
			siblings = new BorrowedFactorBatch[runtime.plan.nodes.length];
			// Spines deeper than two levels are built by the nested continuation instead of the
			// flat loop below.
			nested = spine.length > 2 ? new NestedContinuation(spine) : null;
		}

		/**
		 * Produces the next chunk, or null when roots are exhausted. A root whose split run is not
		 * finished when the lane bound is reached stays active and continues in the next chunk
		 * under a new root lane with the same value.
		 */
		Chunk next() throws IOException {
			if (closed) {
				throw new IllegalStateException("closed projection builder");
			}
			if (nested != null) {
				return nested.next();
			}
			if (runtime.exhausted && !activeRoot) {
				return null;
			}
			runtime.chunksStarted = true;
			// Bindings made while building the previous chunk are undone first.
			runtime.row.rollback(runtime.entryMark);
			Chunk chunk = runtime.reusableChunk;
			if (chunk == null) {
				runtime.reusableChunk = chunk = new Chunk(runtime.plan, runtime.constantMultiplicity);
			} else {
				chunk.reset();
			}
			NodeData root = chunk.data[runtime.plan.root.ordinal];
			NodeData child = chunk.data[split.ordinal];
			// Offsets are sized for ROOT_BATCH_SIZE parents, so the loop stops at that many root
			// lanes.
			root.ensureCapacity(ROOT_BATCH_SIZE);
			child.ensureOffsets(ROOT_BATCH_SIZE + 1);
			child.offsets[0] = 0;
			child.sliceValuesDistinct = false;
			root.sliceValuesDistinct = false;
			// Each sibling leaf gets a batch for ROOT_BATCH_SIZE lanes, filled lane by lane from
			// the one-lane groups borrowed per root.
			for (NodePlan sibling : runtime.plan.root.children) {
				if (sibling != split) {
					NodeData data = chunk.data[sibling.ordinal];
					data.borrowed = Runtime.ensureBorrowed(data, runtime.primaryEdges[sibling.ordinal].factorSource(),
							ROOT_BATCH_SIZE);
					data.borrowed.reset(ROOT_BATCH_SIZE);
				}
			}
			int examined = 0;
			while (examined < maximum && root.size < ROOT_BATCH_SIZE) {
				poll();
				if (!activeRoot && !openNextRoot()) {
					break;
				}
				if (!fallbackRoot) {
					// The root's value is written at the next free lane, but root.size advances
					// only when some split member was accepted, so a rejected root's lane is
					// simply overwritten by the next root.
					int parent = root.size;
					int start = child.size;
					root.setValue(parent, rootId);
					root.setWeight(parent, rootWeight);
					child.offsets[parent] = start;
					while (examined < maximum && nextMember()) {
						examined++;
						// Members pass the split node's constraints, unary patterns and filters
						// before becoming lanes under this root lane.
						runtime.appendScannedValue(chunk, split, parent, runtime.constraintEdges[split.ordinal],
								runtime.unaryRuntimes[split.ordinal], value, weight);
					}
					if (child.size != start) {
						root.size++;
						child.offsets[root.size] = child.size;
						for (NodePlan sibling : runtime.plan.root.children) {
							if (sibling != split) {
								// Copies each sibling's group for this root into the chunk batch
								// at the same lane as the root.
								chunk.data[sibling.ordinal].borrowed.copyLaneFrom(parent, siblings[sibling.ordinal], 0);
							}
						}
					}
					// Only the counted path ends a root here; the store path ends it inside
					// nextMember.
					if (storeCursor == null && remaining == 0L) {
						activeRoot = false;
					}
					continue;
				}
				// A root that needs the generic path gets a chunk of its own: built now when the
				// chunk is still empty, otherwise on the next call, since activeRoot and
				// fallbackRoot stay set.
				if (root.size == 0) {
					return fallback(chunk);
				}
				break;
			}
			if (root.size == 0 && rootsEnded && !activeRoot) {
				return null;
			}
			// Every appended lane starts live; building the leaves under the split and cascading
			// from leaves upward then clears lanes without rows.
			root.state.reset(root.size);
			child.state.reset(child.size);
			for (NodePlan leaf : split.children) {
				runtime.buildSubtree(chunk, leaf);
				chunk.cascade.propagateFrom(leaf);
			}
			chunk.cascade.propagateFrom(split);
			chunk.cascade.propagateFrom(runtime.plan.root);
			chunk.releaseBuildParents();
			return chunk;
		}

		/**
		 * Advances to the next staged root that can produce rows, refilling the staging batch when
		 * needed. Returns true with either a split reader prepared or fallbackRoot set, and false
		 * when roots run out.
		 */
		private boolean openNextRoot() throws IOException {
			for (;;) {
				poll();
				NodeData roots = stagedRoots.data[runtime.plan.root.ordinal];
				rootLane = roots.state.nextSetBit(rootLane + 1);
				if (rootLane < 0 || rootLane >= stagedCount) {
					if (rootsEnded) {
						return false;
					}
					stagedRoots.reset();
					roots.ensureCapacity(ROOT_BATCH_SIZE);
					stagedCount = this.runtime.roots.fill(roots, ROOT_BATCH_SIZE);
					if (stagedCount == 0) {
						this.runtime.exhausted = true;
						rootsEnded = true;
						return false;
					}
					roots.size = stagedCount;
					roots.state.reset(stagedCount);
					// Constant pattern counts multiply every root weight, so a root of weight 2
					// under a constant multiplicity of 3 gets weight 6.
					if (runtime.constantMultiplicity != 1L) {
						for (int i = 0; i < stagedCount; i++) {
							roots.setWeight(i,
									FactorizedTail.multiplyCounts(roots.weight(i), runtime.constantMultiplicity));
						}
					}
					// Unary patterns, witnesses and filters on the root are applied once per
					// staged batch.
					this.runtime.applyNodeRestrictions(stagedRoots, runtime.plan.root);
					rootLane = -1;
					continue;
				}
				rootId = roots.value(rootLane);
				rootWeight = roots.weight(rootLane);
				activeRoot = true;
				fallbackRoot = false;
				boolean rejected = false;
				// A sibling whose adjacency cannot answer (-2) or cannot be borrowed forces the
				// fallback; an empty sibling run rejects the root, since it has no joined row.
				for (NodePlan sibling : runtime.plan.root.children) {
					if (sibling != split) {
						EdgeRuntime edge = runtime.primaryEdges[sibling.ordinal];
						long count = edge.bind(rootId);
						if (count == -2L) {
							fallbackRoot = true;
							break;
						}
						if (count <= 0L) {
							rejected = true;
							break;
						}
						BorrowedFactorBatch group = siblings[sibling.ordinal];
						if (group == null) {
							siblings[sibling.ordinal] = group = new BorrowedFactorBatch(edge.factorSource(), 1);
						}
						group.reset(1);
						if (!edge.cursor.borrow(group, 0)) {
							fallbackRoot = true;
							break;
						}
					}
				}
				if (rejected) {
					activeRoot = false;
					continue;
				}
				if (fallbackRoot) {
					return true;
				}
				EdgeRuntime edge = runtime.primaryEdges[split.ordinal];
				remaining = edge.bind(rootId);
				rawOffset = 0L;
				inputEnd = inputAt = 0;
				borrowedInput = false;
				// -2 means the split edge is read through a store cursor instead of counted adjacency
				if (remaining == -2L) {
					if (storeProbe == null) {
						storeProbe = this.runtime.row.source.newProbe();
					}
					storeCursor = edge.openStore(this.runtime, rootId, -1L, storeProbe);
					return true;
				}
				if (remaining <= 0L) {
					activeRoot = false;
					continue;
				}
				// With a factor source the split run is read through a borrowed group, whose count
				// already merges repeated values into weights; otherwise raw neighbour windows are
				// copied.
				BorrowedFactorBatch.Source source = edge.factorSource();
				if (source != null) {
					if (inputGroup == null || inputGroup.source() != source) {
						inputGroup = new BorrowedFactorBatch(source, 1);
					}
					inputGroup.reset(1);
					if (edge.cursor.borrow(inputGroup, 0)) {
						// The reader cursor is reused while the source stays the same and
						// replaced, closing the old one, when it changes.
						if (source != inputSource) {
							BorrowedFactorBatch.Cursor previous = inputReader;
							inputReader = null;
							inputSource = null;
							if (previous != null) {
								previous.close();
							}
							inputReader = inputGroup.cursor(256);
							inputSource = source;
						}
						inputReader.bind(inputGroup, 0);
						remaining = inputGroup.count(0);
						borrowedInput = true;
					}
				}
				return true;
			}
		}

		/**
		 * Reads the next split member into value and weight, or returns false and ends the root.
		 * Weights must be positive and fit in remaining: a run of count 5 read as weights 2 and 3
		 * goes 5, 3, 0.
		 */
		private boolean nextMember() throws IOException {
			poll();
			if (storeCursor != null) {
				long[] quad = storeCursor.next();
				if (quad == null) {
					PatternCursor previous = storeCursor;
					storeCursor = null;
					activeRoot = false;
					remaining = 0L;
					previous.close();
					return false;
				}
				// Of the store quad, index 2 is the object and index 0 the subject; the member is
				// the end that is not the key.
				value = quad[split.primary.keyIsSubject ? 2 : 0];
				weight = 1L;
				return true;
			}
			if (remaining == 0L) {
				activeRoot = false;
				return false;
			}
			if (inputAt == inputEnd) {
				if (borrowedInput) {
					int count = inputReader.nextWindow();
					if (count == 0) {
						throw new IllegalStateException("short borrowed nonterminal relation");
					}
					inputAt = inputReader.windowStart();
					inputEnd = inputAt + count;
					inputIds = inputReader.windowValues();
					inputWeights = inputReader.windowWeights();
				} else {
					if (rawIds == null) {
						rawIds = new long[256];
					}
					// Raw windows copy up to 256 neighbours from the current offset, each with
					// weight 1.
					int count = (int) Math.min(256L, remaining);
					if (runtime.primaryEdges[split.ordinal].copyNeighbors(rawOffset, count, rawIds, 0) != count) {
						throw new IllegalStateException("short nonterminal adjacency window");
					}
					rawOffset += count;
					inputAt = 0;
					inputEnd = count;
					inputIds = rawIds;
					inputWeights = null;
				}
			}
			value = inputIds[inputAt];
			weight = inputWeights == null ? 1L : inputWeights[inputAt];
			inputAt++;
			if (weight <= 0L || weight > remaining) {
				throw new IllegalStateException("invalid nonterminal weight");
			}
			remaining -= weight;
			return true;
		}

		/**
		 * Builds a one-root chunk with every child through the generic build, then clears both
		 * flags so the next call reads a new root.
		 */
		private Chunk fallback(Chunk chunk) throws IOException {
			chunk.reset();
			NodeData root = chunk.data[runtime.plan.root.ordinal];
			root.ensureCapacity(1);
			root.setValue(0, rootId);
			root.setWeight(0, rootWeight);
			root.size = 1;
			root.state.reset(1);
			for (NodePlan child : runtime.plan.root.children) {
				runtime.buildSubtree(chunk, child);
				chunk.cascade.propagateFrom(child);
			}
			chunk.cascade.propagateFrom(runtime.plan.root);
			chunk.releaseBuildParents();
			fallbackRoot = false;
			activeRoot = false;
			return chunk;
		}

		/**
		 * Checks the probe deadline, then cancellation, on every call.
		 */
		private void poll() {
			LmdbNativeProbeDeadline.poll(++ticks);
			if (runtime.row.cancellation.isCancellationRequested()) {
				throw new CancellationException("projection construction cancelled");
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			try {
				if (nested != null) {
					nested.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
			try {
				if (storeCursor != null) {
					storeCursor.close();
				}
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			} finally {
				storeCursor = null;
			}
			try {
				if (inputReader != null) {
					inputReader.close();
				}
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			} finally {
				inputReader = null;
			}
			try {
				if (storeProbe != null) {
					storeProbe.close();
				}
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			} finally {
				storeProbe = null;
			}
			if (failure instanceof RuntimeException) {
				throw (RuntimeException) failure;
			}
			if (failure instanceof Error) {
				throw (Error) failure;
			}
		}

        /**
         * Depth-first walk down a spine of three or more nodes. The path chunk holds one lane per
         * spine level for the current prefix, plus each level's leaf groups borrowed for that
         * single lane. Complete prefixes are published into the output chunk, and the bottom
         * level's members become lanes under them.
         */
        final class NestedContinuation implements AutoCloseable {
            final NodePlan[] spine;
            /**
             * Per spine level, its children other than the next spine node; all are borrowable
             * leaves.
             */
            final NodePlan[][] terminals;
            /**
             * Per level below the root, the reader of that node's primary run under the value
             * above it; index 0 stays null because roots come from the staged batch.
             */
            final MemberInput[] inputs;
            final Chunk path;
            /**
             * Per level, the lane of the current prefix value in the output chunk, or -1 when not
             * yet published there.
             */
            final int[] published;

            /**
             * Spine level currently being read; pendingFallback is the level that must be emitted
             * on its own chunk next, or -1.
             */
            int depth;
            int pendingFallback = -1;
            boolean ended;

            NestedContinuation(NodePlan[] spine) {
                this.spine = spine;
                terminals = new NodePlan[spine.length][];
                inputs = new MemberInput[spine.length];
                published = new int[spine.length];
                path = new Chunk(runtime.plan, runtime.constantMultiplicity);
                for (int i = 0; i < spine.length; i++) {
                    NodePlan next = i + 1 < spine.length ? spine[i + 1] : null;
                    int n = 0;
                    for (NodePlan child : spine[i].children) {
                        if (child != next) {
                            n++;
                        }
                    }
                    terminals[i] = new NodePlan[n];
                    int at = 0;
                    for (NodePlan child : spine[i].children) {
                        if (child != next) {
                            terminals[i][at++] = child;
                        }
                    }
                    if (i != 0) {
                        inputs[i] = new MemberInput(spine[i]);
                    }
                }
            }

            /**
             * Returns the next chunk, or null at the end. Each call republishes the current prefix
             * into a fresh chunk, so a prefix may span several chunks with different members under
             * it.
             */
            Chunk next() throws IOException {
                if (ended) {
                    return null;
                }
                // Borrowed inputs kept open across calls must still refer to the batch contents
                // they were opened on.
                for (int i = 1; i < inputs.length; i++) {
                    inputs[i].validateRetained();
                }
                runtime.chunksStarted = true;
                runtime.row.rollback(runtime.entryMark);
                Chunk chunk = runtime.reusableChunk;
                if (chunk == null) {
                    runtime.reusableChunk = chunk = new Chunk(runtime.plan, runtime.constantMultiplicity);
                } else {
                    chunk.reset();
                }
                // Nothing is published in the new chunk yet.
                Arrays.fill(published, -1);
                if (pendingFallback >= 0) {
                    return fallbackPrefix(chunk);
                }
                int examined = 0;
                while (examined < maximum) {
                    poll();
                    NodePlan node = spine[depth];
                    NodeData current = path.data[node.ordinal];
                    // Bottom level: each accepted member becomes a lane directly under the
                    // published parent, after publishing the prefix if needed.
                    if (depth + 1 == spine.length) {
                        MemberInput input = inputs[depth];
                        if (!input.opened) {
                            input.open(path.data[spine[depth - 1].ordinal].value(0));
                        }
                        // An exhausted bottom run closes its store cursor and resumes at the level
                        // above.
                        if (!input.next()) {
                            input.finishRun();
                            depth--;
                            continue;
                        }
                        examined++;
                        publishPath(chunk);
                        NodeData out = chunk.data[node.ordinal];
                        // The parent lane is the bottom's parent as published in this chunk.
                        int parent = published[depth - 1];
                        out.ensureOffsets(parent + 2);
                        if (parent == 0 && out.size == 0) {
                            out.offsets[0] = 0;
                        }
                        // Constraints, unary patterns and filters decide acceptance;
                        // offsets[parent + 1] then tracks the bottom's current size.
                        runtime.appendScannedValue(chunk, node, parent, runtime.constraintEdges[node.ordinal],
                                runtime.unaryRuntimes[node.ordinal], input.value, input.weight);
                        out.offsets[parent + 1] = out.size;
                        out.sliceValuesDistinct = false;
                        continue;
                    }
                    // The root level reads the next staged root, and the walk ends when none is
                    // left.
                    if (depth == 0) {
                        if (!readRoot()) {
                            ended = true;
                            break;
                        }
                        examined++;
                    } else {
                        MemberInput input = inputs[depth];
                        if (!input.opened) {
                            input.open(path.data[spine[depth - 1].ordinal].value(0));
                        }
                        if (!input.next()) {
                            // Slice exhausted: close it and resume at the parent level.
                            input.finishRun();
                            depth--;
                            continue;
                        }
                        examined++;
                        // The level's single path lane is rebuilt for the new value; a value
                        // rejected by its restrictions leaves nothing and the loop reads the next
                        // one.
                        current.resetForBuild();
                        if (runtime.appendScannedValue(path, node, 0, runtime.constraintEdges[node.ordinal],
                                runtime.unaryRuntimes[node.ordinal], input.value, input.weight) == 0) {
                            // Value rejected by this node's restrictions.
                            continue;
                        }
                        current.state.reset(1);
                    }
                    // A new value at this level invalidates the publication of this and every
                    // deeper level.
                    Arrays.fill(published, depth, published.length, -1);
                    // The prefix's leaves are borrowed for this single lane before going deeper.
                    int ready = prepareTerminals(depth);
                    if (ready == 0) {
                        // A terminal cleared this prefix; skip it.
                        continue;
                    }
                    // Ready means either descending one level, whose input must not be open yet,
                    // or publishing a complete prefix when this is the last spine level.
                    if (ready >= 0) {
                        if (depth + 1 < spine.length) {
                            depth++;
                            if (inputs[depth].opened) {
                                throw new IllegalStateException("undrained nested prefix");
                            }
                            continue;
                        }
                        // Complete path; publish it into the chunk.
                        publishPath(chunk);
                        continue;
                    }
                    // A terminal could not be borrowed: emit this prefix on its own chunk, then resume at this level.
                    pendingFallback = depth;
                    if (chunk.data[spine[0].ordinal].size == 0) {
                        return fallbackPrefix(chunk);
                    }
                    break;
                }
                // Ending with nothing published returns null.
                if (ended && chunk.data[spine[0].ordinal].size == 0) {
                    return null;
                }
                // All lanes start live before empty parents are cleared.
                for (NodeData data : chunk.data) {
                    data.state.reset(data.size);
                }
                NodePlan bottomPlan = spine[spine.length - 1];
                NodeData bottom = chunk.data[bottomPlan.ordinal];
                NodeData parents = chunk.data[bottomPlan.parent.ordinal];
                // A bottom parent with an empty member slice has no rows, so it is cleared and the
                // clear cascades up.
                for (int p = 0; p < parents.size; p++) {
                    if (bottom.offsets[p] == bottom.offsets[p + 1]) {
                        parents.state.clear(p);
                    }
                }
                chunk.cascade.propagateFrom(bottomPlan.parent);
                // Build the bottom level's terminal subtrees, then cascade up the spine.
                for (NodePlan leaf : terminals[spine.length - 1]) {
                    runtime.buildSubtree(chunk, leaf);
                    chunk.cascade.propagateFrom(leaf);
                }
                for (int i = spine.length - 1; i >= 0; i--) {
                    chunk.cascade.propagateFrom(spine[i]);
                }
                chunk.releaseBuildParents();
                return chunk;
            }

            /**
             * Reads the next live staged root into the path's root lane, staging a new batch with
             * constant multiplicity and root restrictions when the current one is used up.
             */
            private boolean readRoot() throws IOException {
                for (;;) {
                    poll();
                    NodeData staged = stagedRoots.data[runtime.plan.root.ordinal];
                    rootLane = staged.state.nextSetBit(rootLane + 1);
                    if (rootLane >= 0 && rootLane < stagedCount) {
                        NodeData out = path.data[spine[0].ordinal];
                        out.resetForBuild();
                        Runtime.appendLane(out, -1, staged.value(rootLane), staged.weight(rootLane));
                        out.state.reset(1);
                        return true;
                    }
                    if (rootsEnded) {
                        return false;
                    }
                    stagedRoots.reset();
                    staged.ensureCapacity(ROOT_BATCH_SIZE);
                    stagedCount = runtime.roots.fill(staged, ROOT_BATCH_SIZE);
                    if (stagedCount == 0) {
                        runtime.exhausted = true;
                        rootsEnded = true;
                        return false;
                    }
                    staged.size = stagedCount;
                    staged.state.reset(stagedCount);
                    if (runtime.constantMultiplicity != 1L) {
                        for (int i = 0; i < stagedCount; i++) {
                            staged.setWeight(i, FactorizedTail.multiplyCounts(staged.weight(i),
                                    runtime.constantMultiplicity));
                        }
                    }
                    runtime.applyNodeRestrictions(stagedRoots, runtime.plan.root);
                    rootLane = -1;
                }
            }

            /**
             * Borrows every leaf of a level for the path's single lane. Returns -1 when a leaf
             * cannot be borrowed, 0 when a leaf has no neighbours (tryBorrowTerminal then clears
             * the path lane), and 1 when all are ready.
             */
            private int prepareTerminals(int level) {
                NodeData parent = path.data[spine[level].ordinal];
                for (NodePlan leaf : terminals[level]) {
                    poll();
                    NodeData out = path.data[leaf.ordinal];
                    out.resetForBuild();
                    if (!runtime.tryBorrowTerminal(path, leaf)) {
                        return -1;
                    }
                    if (!parent.state.isSet(0)) {
                        return 0;
                    }
                }
                return 1;
            }

            /**
             * Appends the current prefix values above the bottom level into the output chunk,
             * skipping levels already published, and copies their borrowed leaf groups to the new
             * lane.
             */
            private void publishPath(Chunk chunk) {
                int parent = -1;
                for (int i = 0; i + 1 < spine.length; i++) {
                    if (published[i] >= 0) {
                        parent = published[i];
                        continue;
                    }
                    NodeData from = path.data[spine[i].ordinal];
                    NodeData out = chunk.data[spine[i].ordinal];
                    int lane = Runtime.appendLane(out, parent, from.value(0), from.weight(0));
                    out.sliceValuesDistinct = false;
                    if (i != 0) {
                        // A new lane under parent p extends p's slice: offsets[p + 1] becomes the
                        // new lane plus one.
                        out.ensureOffsets(parent + 2);
                        if (parent == 0 && lane == 0) {
                            out.offsets[0] = 0;
                        }
                        out.offsets[parent + 1] = lane + 1;
                    }
                    published[i] = lane;
                    for (NodePlan leaf : terminals[i]) {
                        NodeData target = chunk.data[leaf.ordinal];
                        BorrowedFactorBatch original = path.data[leaf.ordinal].borrowed;
                        // Output leaf batches are created on first use with capacity for maximum
                        // lanes.
                        if (target.borrowed == null) {
                            target.borrowed = Runtime.ensureBorrowed(target, original.source(),
                                    maximum);
                            target.borrowed.reset(maximum);
                        }
                        target.borrowed.copyLaneFrom(lane, original, 0);
                    }
                    parent = lane;
                }
            }

            /**
             * Emits the pending prefix alone: one lane per level down to the failing level,
             * borrowed leaves above it, and every child of the failing level built through the
             * generic path.
             */
            private Chunk fallbackPrefix(Chunk chunk) throws IOException {
                int level = pendingFallback;
                pendingFallback = -1;
                chunk.reset();
                for (int i = 0; i <= level; i++) {
                    NodeData from = path.data[spine[i].ordinal];
                    NodeData out = chunk.data[spine[i].ordinal];
                    Runtime.appendLane(out, i == 0 ? -1 : 0, from.value(0), from.weight(0));
                    out.state.reset(1);
                    out.sliceValuesDistinct = false;
                    if (i != 0) {
                        out.ensureOffsets(2);
                        out.offsets[0] = 0;
                        out.offsets[1] = 1;
                    }
                    if (i < level) {
                        for (NodePlan leaf : terminals[i]) {
                            NodeData target = chunk.data[leaf.ordinal];
                            target.borrowed = Runtime.ensureBorrowed(target,
                                    path.data[leaf.ordinal].borrowed.source(), 1);
                            target.borrowed.reset(1);
                            target.borrowed.copyLaneFrom(0, path.data[leaf.ordinal].borrowed, 0);
                        }
                    }
                }
                // Open inputs are kept; the next call resumes at this level.
                for (NodePlan child : spine[level].children) {
                    runtime.buildSubtree(chunk, child);
                    chunk.cascade.propagateFrom(child);
                }
                for (int i = level; i >= 0; i--) {
                    chunk.cascade.propagateFrom(spine[i]);
                }
                chunk.releaseBuildParents();
                // The next call continues reading members at the failing level.
                depth = level;
                return chunk;
            }

            @Override
            public void close() {
                Throwable failure = null;
                // Closes inputs from the deepest level up; failures are gathered as in the
                // builder's close.
                for (int i = inputs.length - 1; i > 0; i--) {
                    try {
                        inputs[i].close();
                    } catch (RuntimeException | Error problem) {
                        if (failure == null) {
                            failure = problem;
                        } else if (failure != problem) {
                            failure.addSuppressed(problem);
                        }
                    }
                }
                if (failure instanceof RuntimeException problem) {
                    throw problem;
                }
                if (failure instanceof Error error) {
                    throw error;
                }
            }

            /**
             * Reads the members of one spine node under a parent value: from the store when the
             * edge returns -2, from a borrowed group when the factor source can borrow, and
             * otherwise from raw neighbour windows.
             */
            final class MemberInput implements AutoCloseable {
                final NodePlan node;
                final EdgeRuntime edge;
                BorrowedFactorBatch group;
                BorrowedFactorBatch.Cursor reader;
                BorrowedFactorBatch.Source source;
                NativeLmdbQuerySource.NativeProbe probe;
                PatternCursor store;
                long[] ids;
                long[] weights;
                long[] raw;
                int at;
                int end;
                long remaining;
                long offset;
                long value;
                long weight;
                long generation;
                boolean opened;
                boolean borrowed;

                MemberInput(NodePlan node) {
                    this.node = node;
                    this.edge = runtime.primaryEdges[node.ordinal];
                }

                /**
                 * Binds the edge to the parent value and prepares the reader; a non-positive count
                 * leaves remaining at zero, so next returns false.
                 */
                void open(long parent) throws IOException {
                    if (opened) {
                        throw new IllegalStateException("nested input already positioned");
                    }
                    poll();
                    opened = true;
                    at = end = 0;
                    offset = 0L;
                    borrowed = false;
                    remaining = edge.bind(parent);
                    // -2 means the edge has to be read from the store.
                    if (remaining == -2L) {
                        if (probe == null) {
                            probe = runtime.row.source.newProbe();
                        }
                        store = edge.openStore(runtime, parent, -1L, probe);
                        return;
                    }
                    if (remaining <= 0L) {
                        remaining = 0L;
                        return;
                    }
                    BorrowedFactorBatch.Source nextSource = edge.factorSource();
                    if (nextSource == null) {
                        return;
                    }
                    if (group == null || group.source() != nextSource) {
                        group = new BorrowedFactorBatch(nextSource, 1);
                    }
                    group.reset(1);
                    if (!edge.cursor.borrow(group, 0)) {
                        return;
                    }
                    // The cursor is reused while the factor source stays the same.
                    if (reader == null || source != nextSource) {
                        BorrowedFactorBatch.Cursor previous = reader;
                        reader = null;
                        source = null;
                        if (previous != null) {
                            previous.close();
                        }
                        reader = group.cursor(256);
                        source = nextSource;
                    }
                    reader.bind(group, 0);
                    remaining = group.count(0);
                    // The batch generation is recorded so validateRetained can detect a reset of
                    // the borrowed batch.
                    generation = group.generation();
                    borrowed = true;
                }

                /**
                 * Throws when a borrowed batch kept across calls was reset since open, then reads
                 * its lane count again.
                 */
                void validateRetained() {
                    if (opened && borrowed) {
                        if (group.generation() != generation) {
                            throw new IllegalStateException("stale nested input");
                        }
                        group.count(0);
                    }
                }

                /**
                 * Same contract as nextMember: positive weights, each at most the remaining count,
                 * subtracted from it.
                 */
                boolean next() throws IOException {
                    poll();
                    if (store != null) {
                        long[] quad = store.next();
                        if (quad == null) {
                            return false;
                        }
                        value = quad[node.primary.keyIsSubject ? 2 : 0];
                        weight = 1L;
                        return true;
                    }
                    if (remaining == 0L) {
                        return false;
                    }
                    if (at == end) {
                        if (borrowed) {
                            int n = reader.nextWindow();
                            if (n == 0) {
                                throw new IllegalStateException("short nested borrowed relation");
                            }
                            at = reader.windowStart();
                            end = at + n;
                            ids = reader.windowValues();
                            weights = reader.windowWeights();
                        } else {
                            if (raw == null) {
                                raw = new long[256];
                            }
                            int n = (int) Math.min(raw.length, remaining);
                            if (edge.copyNeighbors(offset, n, raw, 0) != n) {
                                throw new IllegalStateException("short nested adjacency window");
                            }
                            offset += n;
                            at = 0;
                            end = n;
                            ids = raw;
                            weights = null;
                        }
                    }
                    value = ids[at];
                    weight = weights == null ? 1L : weights[at];
                    at++;
                    if (weight <= 0L || weight > remaining) {
                        throw new IllegalStateException("invalid nested weight");
                    }
                    remaining -= weight;
                    return true;
                }

                /**
                 * Ends the current run and closes only the store cursor; the reader and probe stay
                 * for reuse.
                 */
                void finishRun() {
                    opened = false;
                    remaining = 0L;
                    at = end = 0;
                    PatternCursor previous = store;
                    store = null;
                    if (previous != null) {
                        previous.close();
                    }
                }

                @Override
                public void close() {
                    Throwable failure = null;
                    try {
                        finishRun();
                    } catch (RuntimeException | Error problem) {
                        failure = problem;
                    }
                    BorrowedFactorBatch.Cursor previous = reader;
                    reader = null;
                    source = null;
                    try {
                        if (previous != null) {
                            previous.close();
                        }
                    } catch (RuntimeException | Error problem) {
                        if (failure == null) {
                            failure = problem;
                        } else if (failure != problem) {
                            failure.addSuppressed(problem);
                        }
                    }
                    NativeLmdbQuerySource.NativeProbe previousProbe = probe;
                    probe = null;
                    try {
                        if (previousProbe != null) {
                            previousProbe.close();
                        }
                    } catch (RuntimeException | Error problem) {
                        if (failure == null) {
                            failure = problem;
                        } else if (failure != problem) {
                            failure.addSuppressed(problem);
                        }
                    }
                    if (failure instanceof RuntimeException problem) {
                        throw problem;
                    }
                    if (failure instanceof Error error) {
                        throw error;
                    }
                }
            }
        }
	}

    /**
     * Cache key for adjacencies: predicate id and direction.
     */
    record AdjKey(long predicate, boolean bySubject) {
    }

    interface RootProducer extends AutoCloseable {
        /**
         * Writes up to limit root values into lanes starting at 0 and returns how many; 0 means
         * the producer is exhausted.
         */
        int fill(NodeData out, int limit);

        /**
         * Pattern the producer has already enforced on every value it yields, so root restrictions
         * skip its unary plan.
         */
        default PatternPlan coveredPattern() {
            return null;
        }

		/**
		 * True when the produced keys are distinct across calls.
		 */
		default boolean distinctKeys() {
			return true;
		}

        @Override
        default void close() {
        }
    }

    /**
     * Per-evaluation state for one Plan: the probe, cached adjacencies, the root producer and
     * per-node edge, unary and witness runtimes. It builds chunks one root batch at a time and
     * reuses one Chunk object, so a chunk is only valid until the next call.
     */
    static final class Runtime implements AutoCloseable {
        final Plan plan;
        final RowState row;
        final NativeLmdbQuerySource.NativeProbe probe;
		/**
		 * A second probe, opened on first use by lookupProbe() and kept apart from the query probe.
		 */
		private NativeLmdbQuerySource.NativeProbe lookupProbe;
        /**
         * Row mark taken at open; each chunk build starts by rolling the row back to it.
         */
        final int entryMark;
        final Map<AdjKey, NativeLmdbQuerySource.NativeAdjacency> adjacency = new HashMap<>();
        RootProducer roots;
        final PatternRuntime[] constantPatterns;
        final EdgeRuntime[] primaryEdges;
        final EdgeRuntime[][] constraintEdges;
        final UnaryRuntime[][] unaryRuntimes;
        final WitnessRuntime[][] witnessRuntimes;
        final boolean borrowEnabled;
        /**
         * Scratch arrays for scanned neighbours and contexts, grown on demand and reused across
         * runs.
         */
        long[] runNeighborScratch = EMPTY_LONG_ARRAY;
        long[] runContextScratch = EMPTY_LONG_ARRAY;
        Chunk reusableChunk;
        /**
         * Product of every constant pattern's match count, multiplied into root weights: counts 2
         * and 3 make every root weigh 6 times its own weight.
         */
        long constantMultiplicity = 1L;
        boolean exhausted;
        boolean closed;
		// Root selection and progress. Root partitions and morsels can only be planned
		// before the first chunk, while chunksStarted is still false.
		RootSeed rootSeed;
        boolean constantsExhausted;
        boolean chunksStarted;
        ProjectionChunkBuilder projectionBuilder;
        /**
         * Guards the one-time builder lookup; reset by resetRoots.
         */
        boolean projectionBuilderChecked;

        Chunk nextProjectionChunk() throws IOException {
            // The projection builder is looked up once; without one, plain chunks are produced.
            if (!projectionBuilderChecked) {
                projectionBuilderChecked = true;
                projectionBuilder = ProjectionChunkBuilder.open(this);
            }
            return projectionBuilder == null ? nextChunk() : projectionBuilder.next();
        }

        /**
         * Per-node runtime arrays are filled by open; the constructor only sizes them.
         */
        private Runtime(Plan plan, RowState row, NativeLmdbQuerySource.NativeProbe probe, RootProducer roots,
                PatternRuntime[] constantPatterns) {
            this.plan = plan;
            this.row = row;
            borrowEnabled = borrowedFactorsEnabled();
            this.probe = probe;
            entryMark = row.mark();
            this.roots = roots;
            this.constantPatterns = constantPatterns;
            primaryEdges = new EdgeRuntime[plan.nodes.length];
            constraintEdges = new EdgeRuntime[plan.nodes.length][];
            unaryRuntimes = new UnaryRuntime[plan.nodes.length][];
            witnessRuntimes = new WitnessRuntime[plan.nodes.length][];
        }

        static Runtime open(Plan plan, RowState row) throws IOException {
            return open(plan, row, true);
        }

        /**
         * Worker runtimes start with the empty producer; the caller must install a partition's
         * producer with resetRoots before reading chunks.
         */
        static Runtime openForWorker(Plan plan, RowState row) throws IOException {
            return open(plan, row, false);
        }

		NativeLmdbQuerySource.NativeProbe lookupProbe() {
			NativeLmdbQuerySource.NativeProbe result = lookupProbe;
			if (result == null) {
				result = row.source.newProbe();
				lookupProbe = result;
			}
			return result;
		}

		/**
		 * Opens the probe and root producer, then each node's unary, witness, primary and
		 * constraint runtimes, then counts constant patterns. A root producer that cannot open
		 * closes the runtime and returns null.
		 */
		private static Runtime open(Plan plan, RowState row, boolean openRoots) throws IOException {
			NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
			Runtime runtime = new Runtime(plan, row, probe, null, new PatternRuntime[plan.constants.length]);
			try {
				runtime.roots = openRoots ? runtime.openRootProducer() : EmptyRootProducer.INSTANCE;
				if (runtime.roots == null) {
					runtime.close();
					return null;
				}
				for (NodePlan node : plan.nodes) {
					UnaryRuntime[] urs = new UnaryRuntime[node.unary.length];
					for (int i = 0; i < urs.length; i++) {
						urs[i] = UnaryRuntime.open(runtime, node.unary[i]);
					}
					runtime.unaryRuntimes[node.ordinal] = urs;
					WitnessRuntime[] wrs = new WitnessRuntime[node.witnesses.length];
					for (int i = 0; i < wrs.length; i++) {
						wrs[i] = WitnessRuntime.open(runtime, node.witnesses[i]);
					}
					runtime.witnessRuntimes[node.ordinal] = wrs;
					if (node.parent != null) {
						runtime.primaryEdges[node.ordinal] = EdgeRuntime.open(runtime, node.primary);
						EdgeRuntime[] ers = new EdgeRuntime[node.constraintEdges.length];
						for (int i = 0; i < ers.length; i++) {
							ers[i] = EdgeRuntime.open(runtime, node.constraintEdges[i]);
						}
						runtime.constraintEdges[node.ordinal] = ers;
					}
				}
				for (int i = 0; i < plan.constants.length; i++) {
					runtime.constantPatterns[i] = runtime.openConstant(plan.constants[i]);
					long count = runtime.constantPatterns[i].countConstant(runtime, plan.constants[i]);
					// A constant pattern without matches empties the whole result: the runtime is
					// returned exhausted, not declined.
					if (count == 0L) {
						runtime.exhausted = true;
						runtime.constantsExhausted = true;
						return runtime;
					}
					runtime.constantMultiplicity = FactorizedTail.multiplyCounts(runtime.constantMultiplicity,
							count);
				}
				return runtime;
			} catch (Throwable t) {
				try {
					runtime.close();
				} catch (Throwable closing) {
					if (closing != t) {
						t.addSuppressed(closing);
					}
				}
				throw t;
			}
		}

		private RootProducer openRootProducer() throws IOException {
			NodePlan root = plan.root;
			// A root bound in the row yields just that one value.
			if (row.slots[root.slot] != -1L) {
				return new SingletonRootProducer(row.slots[root.slot]);
			}
			// Two passes: first an adjacency-backed producer for any seed, then a scan
			// producer. Each pass moves on to the next seed while no producer opens.
			for (RootSeed seed : root.seeds) {
				RootProducer producer = tryOpenRootProducer(seed);
				if (producer != null) {
					rootSeed = seed;
					return producer;
				}
			}
			for (RootSeed seed : root.seeds) {
				RootProducer producer = ScanRootProducer.open(this, seed);
				if (producer != null) {
					rootSeed = seed;
					return producer;
				}
			}
			return null;
		}

		/** Switches to a new root producer, dropping the projection builder and closing the previous producer. */
		void resetRoots(RootProducer next) {
			if (projectionBuilder != null) {
				projectionBuilder.close();
			}
			projectionBuilder = null;
			projectionBuilderChecked = false;
			RootProducer previous = roots;
			roots = next;
			exhausted = constantsExhausted;
			if (previous != null && previous != next) {
				previous.close();
			}
		}

		/**
		 * Divides the root range of a not-yet-started scan into up to {@code
		 * maxPartitions} slices. Returns null when the root producer cannot be
		 * subdivided, chunks have already been produced, or the runtime is exhausted.
		 */
		RootPartition[] planRootPartitions(int maxPartitions, long minRootsPerPartition) throws IOException {
			// Partitions need an unstarted, non-exhausted runtime with a seeded root and at least
			// two partitions allowed.
			if (exhausted || chunksStarted || rootSeed == null || maxPartitions < 2) {
				return null;
			}
			if (roots instanceof RunRootProducer run) {
				long total = run.size;
				// Example: 5000 roots, at most 8 partitions and a minimum of 1024 roots each give
				// 4 partitions.
				int target = partitionTarget(total, maxPartitions, minRootsPerPartition);
				if (target < 2) {
					return null;
				}
				long[] cuts = new long[target + 1];
				int at = 0;
				// For an ordered run, each cut moves past equal neighbours so that
				// one value is not split across partitions.
				long step = total / target;
				// Cuts are multiples of total / target, each past the previous cut. With 10 roots
				// and 3 partitions the step is 3, giving [0,3), [3,6) and [6,10); on an ordered
				// run whose positions 2 and 3 hold the same neighbour, the first cut moves to 4.
				for (int i = 1; i < target; i++) {
					long cut = Math.max(cuts[at] + 1L, step * i);
					if (run.ordered) {
						while (cut < total && run.adjacency.neighborAt(run.handle, cut)
								== run.adjacency.neighborAt(run.handle, cut - 1L)) {
							cut++;
						}
					}
					if (cut > cuts[at] && cut < total) {
						cuts[++at] = cut;
					}
				}
				cuts[++at] = total;
				// Merged cuts can leave fewer than two partitions, which declines.
				if (at < 2) {
					return null;
				}
				RootPartition[] partitions = new RootPartition[at];
				for (int i = 0; i < at; i++) {
					partitions[i] = RootPartition.runRange(rootSeed, cuts[i], cuts[i + 1], total);
				}
				return partitions;
			}
			if (roots instanceof KeyRootProducer) {
				// Split the adjacency's key range evenly.
				NativeLmdbQuerySource.NativeAdjacency a = adjacency(rootSeed.pattern.p.constant,
						rootSeed.bySubjectForVariableKey);
				if (a == null || !a.supportsKeyEnumeration()) {
					return null;
				}
				long total = a.keyCount();
				int target = partitionTarget(total, maxPartitions, minRootsPerPartition);
				if (target < 2) {
					return null;
				}
				RootPartition[] partitions = new RootPartition[target];
				long step = total / target;
				long from = 0L;
				// Key ranges are even slices of the key count, with the last one taking the
				// remainder.
				for (int i = 0; i < target; i++) {
					long to = (i == target - 1) ? total : (i + 1) * step;
					partitions[i] = RootPartition.keyRange(rootSeed, from, to, total);
					from = to;
				}
				return partitions;
			}
			if (roots instanceof ScanRootProducer scan) {
				// Split the scanned value array evenly.
				int total = scan.values.length;
				int target = partitionTarget(total, maxPartitions, minRootsPerPartition);
				if (target < 2) {
					return null;
				}
				RootPartition[] partitions = new RootPartition[target];
				int step = total / target;
				int from = 0;
				for (int i = 0; i < target; i++) {
					// Array slices work the same way over the scanned values.
					int to = (i == target - 1) ? total : (i + 1) * step;
					partitions[i] = RootPartition.arrayRange(scan, from, to);
					from = to;
				}
				return partitions;
			}
			return null;
		}

		/**
		 * Wraps the whole root range in root morsels for the given row count. Returns
		 * null when the root cannot be split, chunks have started, or the runtime is exhausted.
		 */
		RootMorsels planRootMorsels(long rows) throws IOException {
			// Wraps the whole root domain as one range that workers claim morsels from; ordered
			// runs keep duplicates together when cut.
			if (exhausted || chunksStarted || rootSeed == null) {
				return null;
			}
			if (roots instanceof RunRootProducer run) {
				return new RootMorsels(RootPartition.runRange(rootSeed, 0L, run.size, run.size), rows,
						run.ordered);
			}
			if (roots instanceof KeyRootProducer) {
				NativeLmdbQuerySource.NativeAdjacency a = adjacency(rootSeed.pattern.p.constant,
						rootSeed.bySubjectForVariableKey);
				if (a == null || !a.supportsKeyEnumeration()) {
					return null;
				}
				long total = a.keyCount();
				return new RootMorsels(RootPartition.keyRange(rootSeed, 0L, total, total), rows, false);
			}
			if (roots instanceof ScanRootProducer scan) {
				return new RootMorsels(RootPartition.arrayRange(scan, 0, scan.values.length), rows, false);
			}
			return null;
		}

		/**
		 * Partition count is the smaller of the maximum and total / minimum; zero for an empty
		 * domain or a non-positive minimum.
		 */
		private static int partitionTarget(long total, int maxPartitions, long minRootsPerPartition) {
			if (total <= 0L || minRootsPerPartition <= 0L) {
				return 0;
			}
			return (int) Math.min(maxPartitions, total / minRootsPerPartition);
		}

		/**
		 * Adjacency-backed root for a seed: a key cursor when the root is the key, otherwise the
		 * run of the constant key. A handle of -2 means the adjacency cannot answer for that key,
		 * which lets the caller try a scan; a handle of 0 or less means an empty run.
		 */
		private RootProducer tryOpenRootProducer(RootSeed seed) throws IOException {
			NativeLmdbQuerySource.NativeAdjacency a = adjacency(seed.pattern.p.constant,
					seed.variableIsKey ? seed.bySubjectForVariableKey : seed.bySubjectForConstantKey);
			if (a == null) {
				return null;
			}
			if (seed.variableIsKey) {
				// The root variable is the adjacency key: enumerate the keys with a cursor.
				if (!a.supportsKeyEnumeration()) {
					return null;
				}
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = a.openKeyRunCursor();
				return cursor == null ? null : new KeyRootProducer(cursor);
			}
			long handle = a.find(seed.constantNeighbor);
			if (handle == -2L) {
				return null;
			}
			return handle <= 0L ? EmptyRootProducer.INSTANCE : new RunRootProducer(a, handle, seed.pattern);
		}

		/**
		 * Opens the subject-keyed adjacency of a constant pattern's predicate.
		 */
		private PatternRuntime openConstant(ConstantPattern constant) throws IOException {
			NativeLmdbQuerySource.NativeAdjacency a = adjacency(constant.pattern.p.constant, true);
			return new PatternRuntime(a, constant.pattern, true);
		}

		@SuppressWarnings("PMD.CloseResource")
		NativeLmdbQuerySource.NativeAdjacency adjacency(long predicate, boolean bySubject) throws IOException {
			AdjKey key = new AdjKey(predicate, bySubject);
			NativeLmdbQuerySource.NativeAdjacency cached = adjacency.get(key);
			if (cached != null) {
				return cached;
			}
			NativeLmdbQuerySource.NativeAdjacency a = probe.adjacency(predicate, bySubject);
			if (a != null) {
				// Only adjacencies that exist are cached.
				adjacency.put(key, a);
			}
			return a;
		}

		@SuppressWarnings("PMD.CloseResource")
		Chunk nextChunk() throws IOException {
			chunksStarted = true;
			if (exhausted) {
				return null;
			}
			// Undo the previous chunk's row changes back to the entry mark.
			row.rollback(entryMark);
			Chunk chunk = reusableChunk;
			if (chunk == null) {
				chunk = new Chunk(plan, constantMultiplicity);
				reusableChunk = chunk;
			} else {
				chunk.reset();
			}
			NodeData rootData = chunk.data[plan.root.ordinal];
			rootData.ensureCapacity(ROOT_BATCH_SIZE);
			NodeData seedGroup = prepareSeedBorrowing(chunk);
			int n;
			if (seedGroup == null) {
				n = roots.fill(rootData, ROOT_BATCH_SIZE);
			} else {
				// While keys are enumerated, the seed child's groups are borrowed from the same
				// cursor; if borrowing fails partway, the groups are not installed and the child
				// is built normally.
				KeyRootProducer producer = (KeyRootProducer) roots;
				n = producer.fillBorrowed(rootData, ROOT_BATCH_SIZE, seedGroup.retainedBorrowed);
				if (!producer.borrowUnsupported) {
					seedGroup.borrowed = seedGroup.retainedBorrowed;
				}
			}
			if (n == 0) {
				exhausted = true;
				return null;
			}
			rootData.size = n;
			rootData.state.reset(n);
			// Root values are distinct only when the producer reports distinct keys.
			rootData.sliceValuesDistinct = roots.distinctKeys();
			// Root weights start at 1 and are raised to the constant multiplicity.
			if (constantMultiplicity != 1L) {
				rootData.ensureWeights();
				for (int i = 0; i < n; i++) {
					rootData.weights[i] = FactorizedTail.multiplyCounts(rootData.weight(i),
							constantMultiplicity);
				}
			}
			applyNodeRestrictions(chunk, plan.root);
			for (NodePlan child : plan.root.children) {
				buildSubtree(chunk, child);
				chunk.cascade.propagateFrom(child);
			}
			chunk.cascade.propagateFrom(plan.root);
			// Parent lane indexes are only needed while building, for ancestor lookups and filter
			// bindings.
			chunk.releaseBuildParents();
			return chunk;
		}

		/**
		 * Builds a node, cascades clears it made in the parent to the parent's already built
		 * children, then builds and cascades each child of the node.
		 */
		private void buildSubtree(Chunk chunk, NodePlan node) throws IOException {
			buildNode(chunk, node);
			if (node.parent != null && chunk.data[node.parent.ordinal].state.invalidatedSize > 0) {
				chunk.cascade.propagateFrom(node.parent);
			}
			for (NodePlan child : node.children) {
				buildSubtree(chunk, child);
				chunk.cascade.propagateFrom(child);
			}
		}

		/**
		 * Fills the node's lanes under each live parent lane with the cheapest fitting strategy; a
		 * parent lane that gets no child lane is cleared. When every live parent received exactly
		 * one lane, the node switches to the parent's state.
		 */
		private void buildNode(Chunk chunk, NodePlan node) throws IOException {
			if (tryBorrowTerminal(chunk, node)) {
				return;
			}
			NodePlan parentPlan = node.parent;
			NodeData parent = chunk.data[parentPlan.ordinal];
			NodeData out = chunk.data[node.ordinal];
			EdgeRuntime primary = primaryEdges[node.ordinal];
			EdgeRuntime[] constraints = constraintEdges[node.ordinal];
			UnaryRuntime[] unary = unaryRuntimes[node.ordinal];
			out.ensureOffsets(parent.size + 1);
			out.offsets[0] = 0;
			out.size = 0;
			boolean possibleShared = true;
			for (int parentLane = 0; parentLane < parent.size; parentLane++) {
				out.offsets[parentLane] = out.size;
				if (!parent.state.isSet(parentLane)) {
					out.offsets[parentLane + 1] = out.size;
					continue;
				}
				long primaryKey = parent.value(parentLane);
				long primarySize = primary.bind(primaryKey);
				int acceptedForParent;
				// -2 means no adjacency cursor, so the store is scanned for this key.
				if (primarySize == -2L) {
					acceptedForParent = buildNodeFromStore(chunk, node, parentLane, primary, constraints, unary);
				} else if (primarySize <= 0L) {
					acceptedForParent = 0;
				} else if (primarySize <= Integer.MAX_VALUE && constraints.length == 0
						&& unary.length == 0 && node.filters.length == 0
						&& node.witnesses.length == 0
						&& contextFree(node.primary.pattern)) {
					acceptedForParent = copyDirectRun(out, parentLane, primary, (int) primarySize);
				} else if (constraints.length > 0 && primary.ordered && allOrdered(constraints)) {
					acceptedForParent = intersectRuns(chunk, node, parentLane, primary, primarySize,
							constraints, unary);
				} else {
					acceptedForParent = scanPrimaryRun(chunk, node, parentLane, primary, primarySize,
							constraints, unary);
				}
				out.offsets[parentLane + 1] = out.size;
				if (acceptedForParent == 0) {
					parent.state.clear(parentLane);
				} else if (acceptedForParent > 1) {
					possibleShared = false;
				}
			}
			out.state.reset(out.size);
			// Sharing requires no parent with more than one accepted child lane and exactly one
			// lane per live parent.
			if (possibleShared && canShareState(parent, out)) {
				out.convertToShared(parent);
			}
		}

		// Prepares a borrowed batch on the root child that shares the key-enumerating
		// seed pattern; returns null when seed borrowing does not apply.
		private NodeData prepareSeedBorrowing(Chunk chunk) {
			if (!borrowEnabled || !(roots instanceof KeyRootProducer producer)
					|| producer.borrowUnsupported || rootSeed == null || !rootSeed.variableIsKey) {
				return null;
			}
			for (NodePlan child : plan.root.children) {
				if (child.primary.pattern != rootSeed.pattern || !borrowableTerminal(child)) {
					continue;
				}
				EdgeRuntime edge = primaryEdges[child.ordinal];
				BorrowedFactorBatch.Source source = edge.factorSource();
				if (source == null) {
					return null;
				}
				NodeData data = chunk.data[child.ordinal];
				ensureBorrowed(data, source, ROOT_BATCH_SIZE).reset(ROOT_BATCH_SIZE);
				return data;
			}
			return null;
		}

		/**
		 * A leaf whose values need no checks: no children, constraints, unary patterns, filters or
		 * witnesses, a context-free pattern, and borrowing enabled.
		 */
		private boolean borrowableTerminal(NodePlan node) {
			return borrowEnabled && node.children.length == 0
					&& node.constraintEdges.length == 0
					&& node.unary.length == 0
					&& node.filters.length == 0
					&& node.witnesses.length == 0
					&& contextFree(node.primary.pattern);
		}

		/**
		 * The retained batch is reused while its source matches, otherwise replaced.
		 */
		private static BorrowedFactorBatch ensureBorrowed(
				NodeData data, BorrowedFactorBatch.Source source, int capacity) {
			if (data.retainedBorrowed == null || data.retainedBorrowed.source() != source) {
				data.retainedBorrowed = new BorrowedFactorBatch(source, capacity);
			}
			return data.retainedBorrowed;
		}

		// Fills a borrowable leaf node with borrowed neighbour groups instead of copying
		// its values; returns false when borrowing is not possible.
		private boolean tryBorrowTerminal(Chunk chunk, NodePlan node) {
			if (!borrowableTerminal(node)) {
				return false;
			}
			EdgeRuntime primary = primaryEdges[node.ordinal];
			BorrowedFactorBatch.Source source = primary.factorSource();
			if (source == null) {
				return false;
			}
			NodeData parent = chunk.data[node.parent.ordinal];
			NodeData out = chunk.data[node.ordinal];
			// Groups already installed by seed borrowing or the nested builder are reused;
			// otherwise every live parent lane is bound and borrowed. A -2 or a failed borrow
			// returns false so the caller builds the leaf normally.
			BorrowedFactorBatch groups = out.borrowed;
			if (groups == null) {
				groups = ensureBorrowed(out, source, parent.size);
				groups.reset(parent.size);
				for (int lane = parent.state.nextSetBit(parent.startLane());
						lane >= 0 && lane < parent.endLane();
						lane = parent.state.nextSetBit(lane + 1)) {
					LmdbNativeProbeDeadline.poll(lane);
					long count = primary.bind(parent.value(lane));
					if (count == -2L) {
						return false;
					}
					if (count > 0L && !primary.cursor.borrow(groups, lane)) {
						return false;
					}
				}
			}
			out.borrowed = groups;
			out.size = 0;
			out.offsets = null;
			// The leaf holds no lanes of its own; parent lanes whose group is empty are cleared.
			for (int lane = parent.state.nextSetBit(parent.startLane());
					lane >= 0 && lane < parent.endLane();
					lane = parent.state.nextSetBit(lane + 1)) {
				if (groups.count(lane) == 0L) {
					parent.state.clear(lane);
				}
			}
			return true;
		}

		/**
		 * Copies the whole run under one parent lane and returns the lanes added. Ordered runs
		 * merge equal neighbours into one lane: [5, 5, 9] gives 5 with weight 2 and 9 with weight
		 * 1, returning 2.
		 */
		private int copyDirectRun(NodeData out, int parentLane, EdgeRuntime primary, int count) {
			// Borrowed fibers give ordered windows of values with weights that are copied and
			// merged the same way.
			BorrowedFactorBatch.Cursor fibers = borrowEnabled && primary.ordered
					? primary.packedFibers() : null;
			if (fibers != null) {
				int start = out.size;
				out.ensureBuildParents();
				int tick = 0;
				long[] values = fibers.windowValues();
				long[] weights = fibers.windowWeights();
				int copied;
				while ((copied = fibers.nextWindow()) != 0) {
					int from = fibers.windowStart();
					int end = from + copied;
					out.ensureCapacity(checkedLaneEnd(out.size, copied));
					// Adjacent equal values merge into one lane, summing their weights.
					for (int i = from; i < end; i++) {
						LmdbNativeProbeDeadline.poll(++tick);
						long value = values[i];
						if (out.size > start && out.value(out.size - 1) == value) {
							out.setWeight(out.size - 1,
									FactorizedTail.addCounts(out.weight(out.size - 1), weights[i]));
						} else {
							out.setValue(out.size, value);
							out.setWeight(out.size, weights[i]);
							out.buildParentLane[out.size++] = parentLane;
						}
					}
				}
				return out.size - start;
			}
			int from = out.size;
			int end = checkedLaneEnd(from, count);
			int copied = out.copyNeighbors(primary, 0L, count, from);
			if (copied != count) {
				throw new IllegalStateException("native adjacency returned a short neighbour copy");
			}
			out.ensureBuildParents();
			// Ordered merge in place: write trails read and flushes each value when the next
			// differs.
			if (primary.ordered && count > 1) {
				int write = from;
				long previous = out.value(from);
				long multiplicity = 1L;
				for (int read = from + 1; read < end; read++) {
					long value = out.value(read);
					if (value == previous) {
						// A repeated value is counted into the weight of one lane.
						multiplicity = FactorizedTail.addCounts(multiplicity, 1L);
					} else {
						out.setValue(write, previous);
						out.buildParentLane[write] = parentLane;
						out.setWeight(write, multiplicity);
						write++;
						previous = value;
						multiplicity = 1L;
					}
				}
				out.setValue(write, previous);
				out.buildParentLane[write] = parentLane;
				out.setWeight(write, multiplicity);
				write++;
				out.size = write;
				return write - from;
			}
			// Unordered runs may repeat a value within a slice.
			if (!primary.ordered && count > 1) {
				out.sliceValuesDistinct = false;
			}
			Arrays.fill(out.buildParentLane, from, end, parentLane);
			out.size = end;
			return count;
		}

		private static boolean allOrdered(EdgeRuntime[] edges) {
			for (EdgeRuntime edge : edges) {
				if (!edge.ordered) {
					return false;
				}
			}
			return true;
		}

        /**
         * Intersects ordered runs of the primary and every constraint by repeatedly seeking all
         * runs to the largest current value. Weights multiply the runs' multiplicities: primary
         * [2, 4, 4, 7] with constraint [4, 7, 9] gives 4 with weight 2 and 7 with weight 1.
         */
        private int intersectRuns(final Chunk chunk, final NodePlan node, final int parentLane,
                final EdgeRuntime primary, final long primarySize, final EdgeRuntime[] constraints,
                final UnaryRuntime[] unary) throws IOException {
            final DistinctRun[] runs = new DistinctRun[constraints.length + 1];
            runs[0] = new DistinctRun(primary, primarySize);
            for (int i = 0; i < constraints.length; i++) {
                final EdgeRuntime constraint = constraints[i];
                // Each constraint's key is the value of its ancestor on this parent lane's path.
                final long key = ancestorValue(chunk, node.parent, parentLane, constraint.plan.keySlot);
                final long size = constraint.bind(key);
                // A constraint that needs the store falls back to scanning for the whole parent
                // lane.
                if (size == -2L) {
                    return scanPrimaryRun(chunk, node, parentLane, primary, primarySize, constraints, unary);
                }
                if (size <= 0L) {
                    return 0;
                }
                runs[i + 1] = new DistinctRun(constraint, size);
            }
            for (final DistinctRun run : runs) {
                if (!run.advance()) {
                    return 0;
                }
            }
            int accepted = 0;
            while (true) {
                long target = runs[0].value;
                for (int i = 1; i < runs.length; i++) {
                    // Unsigned comparison matches the order of the runs and the unsigned sort used
                    // for scanned roots.
                    if (Long.compareUnsigned(runs[i].value, target) > 0) {
                        target = runs[i].value;
                    }
                }
                boolean aligned = true;
                for (final DistinctRun run : runs) {
                    if (Long.compareUnsigned(run.value, target) < 0 && !run.seekAtLeast(target)) {
                        return accepted;
                    }
                    if (run.value != target) {
                        aligned = false;
                        if (Long.compareUnsigned(run.value, target) > 0) {
                            target = run.value;
                        }
                    }
                }
                if (!aligned) {
                    continue;
                }
                long weight = 1L;
                for (final DistinctRun run : runs) {
                    weight = FactorizedTail.multiplyCounts(weight, run.multiplicity);
                }
                if (appendCandidate(chunk, node, parentLane, target, weight, unary)) {
                    accepted++;
                }
                for (final DistinctRun run : runs) {
                    if (!run.advance()) {
                        return accepted;
                    }
                }
            }
        }

        /**
         * Scans the primary run in windows, checking contexts when the pattern is context
         * sensitive. Ordered runs coalesce equal neighbours and count only accepted occurrences:
         * [3, 3, 5] with the second 3 rejected gives 3 and 5, each with weight 1.
         */
        private int scanPrimaryRun(final Chunk chunk, final NodePlan node, final int parentLane,
                final EdgeRuntime primary, final long runSize, final EdgeRuntime[] constraints,
                final UnaryRuntime[] unary) throws IOException {
            if (!primary.ordered) {
                // An unordered run may yield the same value more than once.
                chunk.data[node.ordinal].sliceValuesDistinct = false;
            }
            final boolean contextSensitive = !contextFree(primary.pattern);
            final int window = (int) Math.min(runSize, RUN_COPY_WINDOW);
            if (runNeighborScratch.length < window) {
                runNeighborScratch = new long[window];
            }
            final long[] neighbors = runNeighborScratch;
            long[] contexts = null;
            final NativeLmdbQuerySource.RunView.ContextSpan span = primary.scanSpan;
            int accepted = 0;
            boolean pendingPresent = false;
            long pendingValue = -1L;
            long pendingMultiplicity = 0L;
            long base = 0L;
            while (base < runSize) {
                long end = runSize;
                boolean common = false;
                // A span sharing one rejected context is skipped without copying.
                if (contextSensitive) {
                    primary.contextSpan(base, runSize, span);
                    end = span.end();
                    common = span.hasCommonContext();
                    if (common && !contextAccepted(primary.pattern, span.commonContext())) {
                        base = end;
                        LmdbNativeProbeDeadline.poll(0);
                        continue;
                    }
                }
                final int count = (int) Math.min(window, end - base);
                if (contextSensitive && !common) {
                    if (runContextScratch.length < window) {
                        runContextScratch = new long[window];
                    }
                    contexts = runContextScratch;
                }
                final int copied = contextSensitive
                        ? primary.copyContextSpan(base, count, neighbors, 0, common ? null : contexts, 0)
                        : primary.copyNeighbors(base, count, neighbors, 0);
                if (copied != count) {
                    throw new IllegalStateException("native adjacency returned a short neighbour copy");
                }
                base += count;
                for (int i = 0; i < count; i++) {
                    final long childId = neighbors[i];
                    final boolean contextOk = !contextSensitive || common || contextAccepted(primary.pattern, contexts[i]);
                    if (!primary.ordered) {
                        if (contextOk) {
                            accepted += appendScannedValue(chunk, node, parentLane, constraints, unary, childId, 1L);
                        }
                    } else if (pendingPresent && childId == pendingValue) {
                        if (contextOk) {
                            pendingMultiplicity = FactorizedTail.addCounts(pendingMultiplicity, 1L);
                        }
                    } else {
                        // A pending value is flushed when a new value starts, unless none of its
                        // occurrences was accepted.
                        if (pendingPresent && pendingMultiplicity != 0L) {
                            accepted += appendScannedValue(chunk, node, parentLane, constraints, unary, pendingValue,
                                    pendingMultiplicity);
                        }
                        pendingPresent = true;
                        pendingValue = childId;
                        pendingMultiplicity = contextOk ? 1L : 0L;
                    }
                }
            }
            if (pendingPresent && pendingMultiplicity != 0L) {
                accepted += appendScannedValue(chunk, node, parentLane, constraints, unary, pendingValue,
                        pendingMultiplicity);
            }
            return accepted;
        }

        /**
         * A candidate's weight is its multiplicity times each constraint's match count times each
         * unary count; any zero, or a failing witness or filter, rejects it. Returns 1 when a lane
         * was appended.
         */
        private int appendScannedValue(final Chunk chunk, final NodePlan node, final int parentLane,
                final EdgeRuntime[] constraints, final UnaryRuntime[] unary, final long childId,
                final long multiplicity) throws IOException {
            long weight = multiplicity;
            for (final EdgeRuntime constraint : constraints) {
                final long key = ancestorValue(chunk, node.parent, parentLane, constraint.plan.keySlot);
                final long count = constraint.count(this, key, childId);
                if (count == 0L) {
                    return 0;
                }
                weight = FactorizedTail.multiplyCounts(weight, count);
            }
            weight = applyUnary(unary, childId, weight);
            if (weight != 0L && witnessesAccept(node, childId) && filtersAccept(chunk, node, childId, parentLane)) {
                appendLane(chunk.data[node.ordinal], parentLane, childId, weight);
                return 1;
            }
            return 0;
        }

        private boolean witnessesAccept(final NodePlan node, final long childId) {
            for (final WitnessRuntime witness : witnessRuntimes[node.ordinal]) {
                if (!witness.accept(childId)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Store fallback for one parent lane: each returned quad is a candidate of weight 1,
         * checked as in appendScannedValue, so values may repeat within the slice.
         */
        private int buildNodeFromStore(final Chunk chunk, final NodePlan node, final int parentLane,
                final EdgeRuntime primary, final EdgeRuntime[] constraints, final UnaryRuntime[] unary)
                throws IOException {
            chunk.data[node.ordinal].sliceValuesDistinct = false;
            int accepted = 0;
            final long primaryKey = ancestorValue(chunk, node.parent, parentLane, primary.plan.keySlot);
            try (PatternCursor cursor = primary.openStore(this, primaryKey, -1L, probe)) {
                long[] quad;
                while ((quad = cursor.next()) != null) {
                    final long childId = primary.plan.keyIsSubject ? quad[2] : quad[0];
                    long weight = 1L;
                    boolean matches = true;
                    for (final EdgeRuntime constraint : constraints) {
                        final long key = ancestorValue(chunk, node.parent, parentLane, constraint.plan.keySlot);
                        final long count = constraint.count(this, key, childId);
                        if (count == 0L) {
                            matches = false;
                            break;
                        }
                        weight = FactorizedTail.multiplyCounts(weight, count);
                    }
                    if (matches) {
                        weight = applyUnary(unary, childId, weight);
                        if (weight != 0L && witnessesAccept(node, childId)
                                && filtersAccept(chunk, node, childId, parentLane)) {
                            appendLane(chunk.data[node.ordinal], parentLane, childId, weight);
                            accepted++;
                        }
                    }
                }
            }
            return accepted;
        }

        private boolean appendCandidate(final Chunk chunk, final NodePlan node, final int parentLane,
                final long childId, final long edgeWeight, final UnaryRuntime[] unary) throws IOException {
            final long weight = applyUnary(unary, childId, edgeWeight);
            if (weight == 0L || !witnessesAccept(node, childId) || !filtersAccept(chunk, node, childId, parentLane)) {
                return false;
            }
            appendLane(chunk.data[node.ordinal], parentLane, childId, weight);
            return true;
        }

        /**
         * Multiplies the weight by each unary pattern's count: weight 2 with counts 3 and 1 gives
         * 6; a zero count returns 0 at once.
         */
        private long applyUnary(final UnaryRuntime[] unary, final long childId, long weight)
                throws IOException {
            for (final UnaryRuntime constraint : unary) {
                final long count = constraint.count(this, childId);
                if (count == 0L) {
                    return 0L;
                }
                weight = FactorizedTail.multiplyCounts(weight, count);
            }
            return weight;
        }

        /**
         * Appends one lane recording its parent lane; returns the new lane's index.
         */
        private static int appendLane(final NodeData out, final int parentLane, final long value, final long weight) {
            final int lane = out.size;
            final int end = checkedLaneEnd(lane, 1);
            out.ensureCapacity(end);
            out.setValue(lane, value);
            out.ensureBuildParents();
            out.buildParentLane[lane] = parentLane;
            out.setWeight(lane, weight);
            out.size = end;
            return lane;
        }

        /**
         * Follows lanes up from the given node to the ancestor binding the target slot: a shared
         * node keeps the lane, others map it through their parent lane index. Only valid during
         * the build, while those indexes exist.
         */
        private static long ancestorValue(final Chunk chunk, final NodePlan node, int lane,
                final int targetSlot) {
            for (NodePlan current = node; current != null; current = current.parent) {
                final NodeData data = chunk.data[current.ordinal];
                if (current.slot == targetSlot) {
                    return data.value(lane);
                }
                lane = data.sharedWithParent ? lane : data.buildParentLane != null && lane >= 0
                        ? data.buildParentLane[lane] : -1;
                if (lane < 0) {
                    break;
                }
            }
            throw new IllegalStateException("constraint key is not on the f-tree ancestor path");
        }

        /**
         * Sharing is possible when the child holds exactly one lane per live parent.
         */
        private boolean canShareState(final NodeData parent, final NodeData out) {
            final int activeParents = parent.state.cardinality(0, parent.size);
            return out.size == activeParents;
        }

        /**
         * Applies unary patterns, witnesses and filters to every lane of a node without a parent
         * slice, such as the root or staged roots; rejected lanes are cleared and accepted ones
         * take the multiplied weight.
         */
        private void applyNodeRestrictions(final Chunk chunk, final NodePlan node) throws IOException {
            final NodeData data = chunk.data[node.ordinal];
            final UnaryRuntime[] unary = unaryRuntimes[node.ordinal];
            for (int lane = 0; lane < data.size; lane++) {
                long weight = data.weight(lane);
                boolean accepted = true;
                for (final UnaryRuntime constraint : unary) {
                    if (node == plan.root && constraint.plan.pattern == roots.coveredPattern()) {
                        // The root producer already applied this pattern.
                        continue;
                    }
                    final long matches = constraint.count(this, data.value(lane));
                    if (matches == 0L) {
                        accepted = false;
                        break;
                    }
                    weight = FactorizedTail.multiplyCounts(weight, matches);
                }
                if (!accepted || !witnessesAccept(node, data.value(lane))
                        || !filtersAccept(chunk, node, data.value(lane), -1)) {
                    data.state.clear(lane);
                } else if (weight != 1L) {
                    data.ensureWeights();
                    data.weights[lane] = weight;
                }
            }
        }

        /**
         * Evaluates a node's filters with the fixed constants, the ancestor path and the candidate
         * value bound, rolling the row back afterwards. A candidate that conflicts with an
         * existing binding is rejected.
         */
        private boolean filtersAccept(final Chunk chunk, final NodePlan node, final long value,
                final int parentLane) {
            if (node.filters.length == 0) {
                return true;
            }
            final int mark = row.mark();
            try {
                for (int i = 0; i < plan.fixedSlots.length; i++) {
                    row.bind(plan.fixedSlots[i], plan.fixedValues[i]);
                }
                bindPath(chunk, node.parent, parentLane);
                if (!row.bind(node.slot, value)) {
                    return false;
                }
                for (final MaskedFilter filter : node.filters) {
                    if (!filter.filter.accept(row)) {
                        return false;
                    }
                }
                return true;
            } finally {
                row.rollback(mark);
            }
        }

        /**
         * Binds ancestors root first, following parent lane indexes or shared lanes.
         */
        private void bindPath(final Chunk chunk, final NodePlan node, final int lane) {
            if (node == null || lane < 0) {
                return;
            }
            final NodeData data = chunk.data[node.ordinal];
            final int parentLane = data.sharedWithParent ? lane
                    : data.buildParentLane == null ? -1 : data.buildParentLane[lane];
            bindPath(chunk, node.parent, parentLane);
            row.bind(node.slot, data.value(lane));
        }

        /**
         * Closes every part even when one throws: the builder and edges first, collecting
         * failures, then roots, probes and node filters in nested finally blocks.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                Throwable failure = null;
                if (projectionBuilder != null) {
                    try {
                        projectionBuilder.close();
                    } catch (final RuntimeException | Error e) {
                        failure = e;
                    }
                }
                for (final EdgeRuntime edge : primaryEdges) {
                    failure = closeEdge(edge, failure);
                }
                for (final EdgeRuntime[] edges : constraintEdges) {
                    if (edges != null) {
                        for (final EdgeRuntime edge : edges) {
                            failure = closeEdge(edge, failure);
                        }
                    }
                }
                if (failure instanceof RuntimeException) {
                    throw (RuntimeException) failure;
                }
                if (failure instanceof Error) {
                    throw (Error) failure;
                }
            } finally {
                try {
                    if (roots != null) {
                        roots.close();
                    }
                } finally {
                    try {
                        probe.close();
                    } finally {
                        try {
                            if (lookupProbe != null) {
                                lookupProbe.close();
                                lookupProbe = null;
                            }
                        } finally {
                            closeNodeFilters();
                        }
                    }
                }
            }
        }

        private static Throwable closeEdge(final EdgeRuntime edge, Throwable failure) {
            if (edge != null) {
                try {
                    edge.close();
                } catch (final RuntimeException | Error e) {
                    if (failure == null) {
                        failure = e;
                    } else if (failure != e) {
                        failure.addSuppressed(e);
                    }
                }
            }
            return failure;
        }

        private void closeNodeFilters() {
            Throwable failure = null;
            for (final NodePlan node : plan.nodes) {
                for (final MaskedFilter filter : node.filters) {
                    try {
                        filter.filter.close();
                    } catch (final RuntimeException | Error e) {
                        if (failure == null) {
                            failure = e;
                        } else if (failure != e) {
                            failure.addSuppressed(e);
                        }
                    }
                }
            }
            if (failure instanceof Error) {
                throw (Error) failure;
            }
            if (failure != null) {
                throw (RuntimeException) failure;
            }
        }
    }

	/**
	 * Yields its single value once; weights stay unset, so the lane weighs 1.
	 */
	static final class SingletonRootProducer implements RootProducer {
		final long id;
		boolean emitted;

		SingletonRootProducer(long id) {
			this.id = id;
		}

		@Override
		public int fill(NodeData target, int maximum) {
			if (emitted || maximum == 0) {
				return 0;
			}
			emitted = true;
			target.setValue(0, id);
			return 1;
		}
	}

	enum EmptyRootProducer implements RootProducer {
		INSTANCE;

		@Override
		public int fill(NodeData target, int maximum) {
			return 0;
		}
	}

    /**
     * Roots are the neighbours of one constant key, read from offset up to limit.
     * Context-sensitive patterns are checked span by span, and ordered runs merge equal neighbours
     * into one weighted root.
     */
    static final class RunRootProducer implements RootProducer {
        final NativeLmdbQuerySource.NativeAdjacency adjacency;
        final long handle;
        final long size;
        final long limit;
        final PatternPlan pattern;
        final boolean ordered;
        final boolean contextSensitive;
        final NativeLmdbQuerySource.RunView.ContextSpan span = new NativeLmdbQuerySource.RunView.ContextSpan();
        /**
         * Start of the cached context span, or -1 when none is cached.
         */
        long spanStart = -1L;
        final long[] neighborWindow = new long[ROOT_BATCH_SIZE];
        long[] contextWindow;
        long windowBase = -1L;
        int windowLength;
        long offset;
        final boolean buffered;

        /**
         * Whole-run constructor: reads from 0 to the run size.
         */
        RunRootProducer(final NativeLmdbQuerySource.NativeAdjacency adjacency, final long handle,
                final PatternPlan pattern) {
            this(adjacency, handle, pattern, 0L, adjacency.size(handle));
        }

        RunRootProducer(final NativeLmdbQuerySource.NativeAdjacency adjacency, final long handle,
                final PatternPlan pattern, final long from, final long to) {
            this.adjacency = adjacency;
            this.handle = handle;
            this.size = adjacency.size(handle);
            this.limit = to;
            this.offset = from;
            this.pattern = pattern;
            ordered = adjacency.runsNeighborOrdered();
            contextSensitive = !LmdbNativePackedFtree.contextFree(pattern);
            buffered = bulkRunsEnabled();
        }

        @Override
        public boolean distinctKeys() {
            return ordered;
        }

        @Override
        public PatternPlan coveredPattern() {
            return pattern;
        }

        /**
         * Reloads the context span only when the position falls outside the cached one.
         */
        private void ensureSpan(final long at) {
            if (contextSensitive && (at < spanStart || at >= span.end())) {
                adjacency.contextSpan(handle, at, span);
                spanStart = at;
            }
        }

        /**
         * Skips whole spans whose shared context the pattern rejects; returns false at the limit.
         */
        private boolean advanceAcceptedSpan() {
            while (offset < limit) {
                ensureSpan(offset);
                if (!contextSensitive || !span.hasCommonContext()
                        || LmdbNativePackedFtree.contextAccepted(pattern, span.commonContext())) {
                    return true;
                }
                offset = Math.min(limit, span.end());
                LmdbNativeProbeDeadline.poll(0);
            }
            return false;
        }

        private long neighborAtBuffered(final long at) {
            ensureSpan(at);
            if (!buffered) {
                return contextSensitive ? adjacency.neighborInContextSpan(handle, at)
                        : adjacency.neighborAt(handle, at);
            }
            if (at < windowBase || at >= windowBase + windowLength) {
                fillWindow(at);
            }
            return neighborWindow[(int) (at - windowBase)];
        }

        private long contextAtBuffered(final long at) {
            ensureSpan(at);
            if (span.hasCommonContext()) {
                return span.commonContext();
            }
            if (!buffered) {
                return adjacency.contextInContextSpan(handle, at);
            }
            if (at < windowBase || at >= windowBase + windowLength) {
                fillWindow(at);
            }
            return contextWindow[(int) (at - windowBase)];
        }

        /**
         * For context-sensitive runs a window never crosses a span end, so one span's shared
         * context covers the whole window.
         */
        private void fillWindow(final long at) {
            ensureSpan(at);
            final int length = (int) Math.min(ROOT_BATCH_SIZE,
                    (contextSensitive ? Math.min(limit, span.end()) : limit) - at);
            if (contextSensitive && !span.hasCommonContext() && contextWindow == null) {
                contextWindow = new long[ROOT_BATCH_SIZE];
            }
            final int copied = contextSensitive
                    ? adjacency.copyContextSpan(handle, at, length, neighborWindow, 0,
                            span.hasCommonContext() ? null : contextWindow, 0)
                    : adjacency.copyNeighbors(handle, at, length, neighborWindow, 0);
            if (copied != length) {
                throw new IllegalStateException("native adjacency returned a short neighbour copy");
            }
            windowBase = at;
            windowLength = length;
        }

        @Override
        public int fill(final NodeData target, final int maximum) {
            int n = 0;
            while (n < maximum && advanceAcceptedSpan()) {
                final long neighbor = neighborAtBuffered(offset);
                if (!ordered) {
                    final boolean accepted = !contextSensitive
                            || LmdbNativePackedFtree.contextAccepted(pattern, contextAtBuffered(offset));
                    offset += 1L;
                    if (accepted) {
                        target.setValue(n++, neighbor);
                    }
                    continue;
                }
                // Counts the accepted occurrences of the current neighbour across equal positions.
                long multiplicity = 0L;
                while (advanceAcceptedSpan() && neighborAtBuffered(offset) == neighbor) {
                    if (!contextSensitive
                            || LmdbNativePackedFtree.contextAccepted(pattern, contextAtBuffered(offset))) {
                        multiplicity = FactorizedTail.addCounts(multiplicity, 1L);
                    }
                    offset += 1L;
                }
                if (multiplicity == 0L) {
                    // Every occurrence of this neighbour was rejected by its context.
                    continue;
                }
                target.setValue(n, neighbor);
                if (multiplicity != 1L) {
                    target.ensureWeights();
                    target.weights[n] = multiplicity;
                } else if (target.weights != null) {
                    target.weights[n] = 1L;
                }
                n++;
            }
            return n;
        }
    }

    /**
     * Roots are the keys of an adjacency, enumerated by a key cursor; keys yield no weights.
     */
    static final class KeyRootProducer implements RootProducer {
        final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
        final long[] scratch = new long[ROOT_BATCH_SIZE];
        boolean borrowUnsupported;

        KeyRootProducer(final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public int fill(final NodeData target, final int maximum) {
            final int count = cursor.fillKeys(scratch, 0, Math.min(maximum, scratch.length));
            target.copyValues(scratch, 0, 0, count);
            return count;
        }

        /**
         * Like fill, but also borrows each key's run into groups at the key's lane. After one
         * failed borrow no further borrows are tried for this producer.
         */
        int fillBorrowed(final NodeData target, final int maximum, final BorrowedFactorBatch groups) {
            int count = 0;
            final int limit = Math.min(maximum, scratch.length);
            while (count < limit && cursor.advance()) {
                LmdbNativeProbeDeadline.poll(count);
                scratch[count] = cursor.key();
                if (!borrowUnsupported && !cursor.borrow(groups, count)) {
                    borrowUnsupported = true;
                }
                count++;
            }
            target.copyValues(scratch, 0, 0, count);
            return count;
        }

        @Override
        public void close() {
            cursor.close();
        }
    }

	/**
	 * Thrown when a worker's snapshot differs from the one the root partitions were planned on.
	 */
	static final class PackedParallelDecline extends RuntimeException {
		private static final long serialVersionUID = 1L;

		PackedParallelDecline(String message) {
			super(message);
		}
	}

	/**
	 * Roots materialized from a full scan of the seed pattern, sorted unsigned. Key seeds keep
	 * distinct keys; constant-key seeds count how often each neighbour occurs and use the count as
	 * weight. from and to bound the range read.
	 */
	static final class ScanRootProducer implements RootProducer {
		final long[] values;
		final long[] multiplicities;
		final PatternPlan coveredPattern;
		final int limit;
		int offset;

		private ScanRootProducer(long[] values, long[] multiplicities, PatternPlan coveredPattern) {
			this(values, multiplicities, coveredPattern, 0, values.length);
		}

		ScanRootProducer(long[] values, long[] multiplicities, PatternPlan coveredPattern, int from, int to) {
			this.values = values;
			this.multiplicities = multiplicities;
			this.coveredPattern = coveredPattern;
			offset = from;
			limit = to;
		}

		/**
		 * The scan binds nothing extra: it reads every quad of the seed pattern through the
		 * runtime's probe.
		 */
		static RootProducer open(Runtime runtime, RootSeed seed) throws IOException {
			LongMultiplicityMap domain = new LongMultiplicityMap();
			try (PatternCursor cursor = seed.pattern.openRaw(runtime.row, runtime.probe)) {
				long[] quad;
				while ((quad = cursor.next()) != null) {
					if (seed.variableIsKey) {
						long value = seed.bySubjectForVariableKey ? quad[0] : quad[2];
						domain.putOne(value);
					} else {
						long value = seed.bySubjectForConstantKey ? quad[2] : quad[0];
						domain.increment(value);
					}
				}
			}
			long[] values = domain.keysSortedUnsigned();
			long[] multiplicities = seed.variableIsKey ? null : new long[values.length];
			if (multiplicities != null) {
				for (int i = 0; i < values.length; i++) {
					multiplicities[i] = domain.get(values[i]);
				}
			}
			// Only constant-key seeds enforce their pattern fully, so only they report it as
			// covered.
			return new ScanRootProducer(values, multiplicities, seed.variableIsKey ? null : seed.pattern);
		}

		@Override
		public PatternPlan coveredPattern() {
			return coveredPattern;
		}

		@Override
		public int fill(NodeData target, int maximum) {
			// Returns at most maximum values from the current offset, with weights from the
			// counted multiplicities or reset to 1.
			int count = Math.min(maximum, limit - offset);
			if (count <= 0) {
				return 0;
			}
			target.copyValues(values, offset, 0, count);
			if (multiplicities != null) {
				for (int i = 0; i < count; i++) {
					long weight = multiplicities[offset + i];
					if (weight != 1L) {
						target.ensureWeights();
						target.weights[i] = weight;
					} else if (target.weights != null) {
						target.weights[i] = 1L;
					}
				}
			} else if (target.weights != null) {
				Arrays.fill(target.weights, 0, count, 1L);
			}
			offset += count;
			return count;
		}
	}

	/**
	 * A range of the root domain: over adjacency keys, over one adjacency run, or over a materialized array.
	 * Partitions hold no worker-local cursors; each worker opens its own producer.
	 */
	static final class RootPartition {
		/**
		 * Partition kinds: a key range, a range of one constant key's run, or a slice of a scanned
		 * array.
		 */
		private static final int KEY_RANGE = 0;
		private static final int RUN_RANGE = 1;
		private static final int ARRAY_RANGE = 2;

		final int kind;
		final RootSeed seed;
		final long from;
		final long to;
		/**
		 * Domain size seen by the planner; workers compare it with their own snapshot.
		 */
		final long expectedTotal;
		final long[] values;
		final long[] multiplicities;
		final PatternPlan coveredPattern;

		private RootPartition(int kind, RootSeed seed, long from, long to, long expectedTotal, long[] values,
				long[] multiplicities, PatternPlan coveredPattern) {
			this.kind = kind;
			this.seed = seed;
			this.from = from;
			this.to = to;
			this.expectedTotal = expectedTotal;
			this.values = values;
			this.multiplicities = multiplicities;
			this.coveredPattern = coveredPattern;
		}

		static RootPartition keyRange(RootSeed seed, long from, long to, long expectedTotal) {
			return new RootPartition(KEY_RANGE, seed, from, to, expectedTotal, null, null, null);
		}

		static RootPartition runRange(RootSeed seed, long from, long to, long expectedTotal) {
			return new RootPartition(RUN_RANGE, seed, from, to, expectedTotal, null, null, null);
		}

		static RootPartition arrayRange(ScanRootProducer scan, int from, int to) {
			return new RootPartition(ARRAY_RANGE, null, from, to, scan.values.length, scan.values,
					scan.multiplicities, scan.coveredPattern);
		}

		/**
		 * Opens this range on a worker's own adjacency. Key and run ranges throw
		 * PackedParallelDecline when the worker's domain size differs from the planned one.
		 */
		RootProducer openFor(Runtime worker) throws IOException {
			if (kind == ARRAY_RANGE) {
				return new ScanRootProducer(values, multiplicities, coveredPattern, (int) from, (int) to);
			}
			if (kind == KEY_RANGE) {
				NativeLmdbQuerySource.NativeAdjacency adjacency =
						worker.adjacency(seed.pattern.p.constant, seed.bySubjectForVariableKey);
				if (adjacency == null || !adjacency.supportsKeyEnumeration()
						|| adjacency.keyCount() != expectedTotal) {
					throw new PackedParallelDecline("worker key domain diverged from the partition plan");
				}
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = adjacency.openKeyRunCursor(from, to);
				if (cursor == null) {
					throw new PackedParallelDecline("worker key-run cursor unavailable");
				}
				return new KeyRootProducer(cursor);
			}
			NativeLmdbQuerySource.NativeAdjacency adjacency =
					worker.adjacency(seed.pattern.p.constant, seed.bySubjectForConstantKey);
			if (adjacency == null) {
				throw new PackedParallelDecline("worker run adjacency unavailable");
			}
			long handle = adjacency.find(seed.constantNeighbor);
			if (handle <= 0L || adjacency.size(handle) != expectedTotal) {
				throw new PackedParallelDecline("worker run diverged from the partition plan");
			}
			return new RunRootProducer(adjacency, handle, seed.pattern, from, to);
		}
	}

	/**
	 * Hands out morsels of one root domain to workers on demand.
	 */
	static final class RootMorsels {
		final RootPartition domain;
		final LmdbNativeMorselRange ranges;
		final boolean ordered;

		RootMorsels(RootPartition domain, long rows, boolean ordered) {
			this.domain = domain;
			ranges = new LmdbNativeMorselRange(domain.expectedTotal, rows);
			this.ordered = ordered;
		}

		RootProducer claim(Runtime worker) throws IOException {
			Claim claim = claimWithOrdinal(worker);
			return claim == null ? null : claim.producer;
		}

		/**
		 * Claims the next range and returns its start together with a producer for it. When ordered, range cuts
		 * are moved past duplicate neighbors so equal values stay in one range.
		 */
		Claim claimWithOrdinal(Runtime worker) throws IOException {
			// For ordered runs the claim boundary is pushed past equal neighbours on the worker's
			// own adjacency, after checking its run size against the domain.
			LongUnaryOperator boundary = null;
			if (ordered) {
				NativeLmdbQuerySource.NativeAdjacency adjacency =
						worker.adjacency(domain.seed.pattern.p.constant, domain.seed.bySubjectForConstantKey);
				if (adjacency == null) {
					throw new PackedParallelDecline("worker root adjacency unavailable");
				}
				long handle = adjacency.find(domain.seed.constantNeighbor);
				if (handle <= 0L || adjacency.size(handle) != domain.expectedTotal) {
					throw new PackedParallelDecline("worker root snapshot differs from the morsel domain");
				}
				boundary = cut -> LmdbNativeMorselRange.afterDuplicates(
						position -> adjacency.neighborAt(handle, position), cut, domain.expectedTotal);
			}
			LmdbNativeMorselRange.Range range = ranges.claim(boundary);
			return range == null ? null : new Claim(range.from(), new RootPartition(domain.kind, domain.seed, range.from(), range.to(),
					domain.expectedTotal, domain.values, domain.multiplicities, domain.coveredPattern).openFor(worker));
		}

		record Claim(long from, RootProducer producer) {
		}
	}

	/**
	 * Small open-addressed long-keyed counters for root-domain construction. Keeping a live bitset allows key 0
	 * to be represented without a sentinel.
	 */
	static final class LongMultiplicityMap {
		long[] keys = new long[64];
		long[] values = new long[64];
		long[] used = new long[1];
		int size;

		/**
		 * Marks a key present without counting repeats.
		 */
		void putOne(long key) {
			int slot = findOrInsert(key);
			if (values[slot] == 0L) {
				values[slot] = 1L;
			}
		}

		void increment(long key) {
			int slot = findOrInsert(key);
			values[slot] = FactorizedTail.addCounts(values[slot], 1L);
		}

		long get(long key) {
			int mask = keys.length - 1;
			// Linear probing from the mixed hash; an unused slot ends the search with 0.
			for (int slot = mixLong(key) & mask; isUsed(slot); slot = slot + 1 & mask) {
				if (keys[slot] == key) {
					return values[slot];
				}
			}
			return 0L;
		}

		long[] keysSortedUnsigned() {
			long[] result = new long[size];
			int at = 0;
			for (int i = 0; i < keys.length; i++) {
				if (isUsed(i)) {
					result[at++] = keys[i];
				}
			}
			sortUnsigned(result, 0, result.length - 1);
			return result;
		}

		/**
		 * Grows before the load factor would exceed three quarters: with 64 slots the table
		 * doubles before the 49th key.
		 */
		private int findOrInsert(long key) {
			if ((size + 1) * 4 > keys.length * 3) {
				grow();
			}
			int mask = keys.length - 1;
			int slot = mixLong(key) & mask;
			while (isUsed(slot)) {
				if (keys[slot] == key) {
					return slot;
				}
				slot = slot + 1 & mask;
			}
			markUsed(slot);
			keys[slot] = key;
			size++;
			return slot;
		}

		/**
		 * Doubles and reinserts every used slot, keeping values; the size check confirms no entry
		 * was lost.
		 */
		private void grow() {
			long[] oldKeys = keys;
			long[] oldValues = values;
			long[] oldUsed = used;
			keys = new long[oldKeys.length << 1];
			values = new long[keys.length];
			used = new long[keys.length + 63 >>> 6];
			int oldSize = size;
			size = 0;
			for (int i = 0; i < oldKeys.length; i++) {
				if ((oldUsed[i >>> 6] & bitMask(i)) != 0L) {
					int slot = findOrInsert(oldKeys[i]);
					values[slot] = oldValues[i];
				}
			}
			if (size != oldSize) {
				throw new IllegalStateException("root-domain map lost an entry while growing");
			}
		}

		private boolean isUsed(int slot) {
			return (used[slot >>> 6] & bitMask(slot)) != 0L;
		}

		private void markUsed(int slot) {
			used[slot >>> 6] |= bitMask(slot);
		}
	}

	/** 64-bit Murmur3 finalizer, truncated to an int hash. */
	private static int mixLong(long value) {
		value ^= value >>> 33;
		value *= 0xff51afd7ed558ccdL;
		value ^= value >>> 33;
		value *= 0xc4ceb9fe1a85ec53L;
		value ^= value >>> 33;
		return (int) value;
	}

	/**
	 * Quicksort under unsigned order. It recurses into the smaller side and loops on the larger,
	 * keeping the stack depth logarithmic.
	 */
	private static void sortUnsigned(long[] values, int low, int high) {
		while (low < high) {
			int i = low;
			int j = high;
			long pivot = values[(low + high) >>> 1];
			while (i <= j) {
				while (Long.compareUnsigned(values[i], pivot) < 0) {
					i++;
				}
				while (Long.compareUnsigned(values[j], pivot) > 0) {
					j--;
				}
				if (i <= j) {
					long swap = values[i];
					values[i++] = values[j];
					values[j--] = swap;
				}
			}
			if (j - low < high - i) {
				if (low < j) {
					sortUnsigned(values, low, j);
				}
				low = i;
			} else {
				if (i < high) {
					sortUnsigned(values, i, high);
				}
				high = j;
			}
		}
	}

	/**
	 * Pattern with one side bound, answered by its adjacency or by scanning the store.
	 */
	static class PatternRuntime {
		final NativeLmdbQuerySource.NativeAdjacency adjacency;
		final PatternPlan pattern;
		final boolean bySubject;
		final NativeLmdbQuerySource.RunView.ContextSpan countSpan = new NativeLmdbQuerySource.RunView.ContextSpan();

		PatternRuntime(NativeLmdbQuerySource.NativeAdjacency adjacency, PatternPlan pattern, boolean bySubject) {
			this.adjacency = adjacency;
			this.pattern = pattern;
			this.bySubject = bySubject;
		}

		/**
		 * Counts a constant pattern from the subject-keyed adjacency when it can answer, otherwise
		 * by scanning the store with overflow-checked additions.
		 */
		long countConstant(Runtime runtime, ConstantPattern constant) throws IOException {
			if (adjacency != null) {
				long key = bySubject ? constant.subject : constant.object;
				long neighbor = bySubject ? constant.object : constant.subject;
				long handle = adjacency.find(key);
				if (handle != -2L) {
					return countNeighbor(adjacency, handle, neighbor, pattern);
				}
			}
			long count = 0L;
			try (PatternCursor cursor = pattern.openRaw(runtime.row, runtime.lookupProbe())) {
				while (cursor.next() != null) {
					count = FactorizedTail.addCounts(count, 1L);
				}
			}
			return count;
		}
	}

	static final class UnaryRuntime extends PatternRuntime {
		final UnaryPlan plan;

		UnaryRuntime(NativeLmdbQuerySource.NativeAdjacency adjacency, UnaryPlan plan) {
			super(adjacency, plan.pattern, plan.variableIsSubject);
			this.plan = plan;
		}

		static UnaryRuntime open(Runtime runtime, UnaryPlan plan) throws IOException {
			NativeLmdbQuerySource.NativeAdjacency adjacency =
					runtime.adjacency(plan.pattern.p.constant, plan.variableIsSubject);
			return new UnaryRuntime(adjacency, plan);
		}

		/**
		 * Counts the matches of the unary pattern for a variable value. The store fallback puts
		 * the value into the variable's slot only for the scan and restores the previous value
		 * afterwards.
		 */
		long count(Runtime runtime, long variable) throws IOException {
			if (adjacency != null) {
				long handle = adjacency.find(variable);
				if (handle != -2L) {
					return countNeighbor(adjacency, handle, plan.constantNeighbor, pattern, countSpan);
				}
			}
			long previous = runtime.row.replaceSlot(plan.slot, variable);
			try (PatternCursor cursor = pattern.openRaw(runtime.row, runtime.lookupProbe())) {
				long count = 0L;
				while (cursor.next() != null) {
					count = FactorizedTail.addCounts(count, 1L);
				}
				return count;
			} finally {
				runtime.row.replaceSlot(plan.slot, previous);
			}
		}
	}

	/**
	 * One oriented edge at run time: a bound-run cursor over the key's adjacency run, plus a
	 * lazily opened factor source for borrowing.
	 */
	static final class EdgeRuntime extends PatternRuntime {
		final EdgePlan plan;
		final NativeLmdbQuerySource.RunView.ContextSpan scanSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
		final NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor;
		final boolean ordered;
		BorrowedFactorBatch.Source borrowedSource;
		boolean borrowedSourceOpened;
		BorrowedFactorBatch packedGroups;
		BorrowedFactorBatch.Cursor packedReader;

		/**
		 * Borrows the run the cursor is bound to into a one-lane batch and returns a reader
		 * positioned on it, or null when it cannot be borrowed.
		 */
		BorrowedFactorBatch.Cursor packedFibers() {
			BorrowedFactorBatch.Source source = factorSource();
			if (source == null) {
				return null;
			}
			if (packedGroups == null) {
				packedGroups = new BorrowedFactorBatch(source, 1);
			}
			packedGroups.reset(1);
			if (!cursor.borrow(packedGroups, 0)) {
				return null;
			}
			if (packedReader == null) {
				packedReader = packedGroups.cursor(RUN_COPY_WINDOW);
			}
			packedReader.bind(0);
			return packedReader;
		}

		/**
		 * The factor source is opened at most once; null when there is no adjacency or it offers
		 * no source.
		 */
		BorrowedFactorBatch.Source factorSource() {
			if (!borrowedSourceOpened) {
				borrowedSourceOpened = true;
				borrowedSource = adjacency == null ? null : adjacency.openFactorSource();
			}
			return borrowedSource;
		}

		EdgeRuntime(NativeLmdbQuerySource.NativeAdjacency adjacency, EdgePlan plan) {
			super(adjacency, plan.pattern, plan.keyIsSubject);
			this.plan = plan;
			cursor = adjacency == null ? null : adjacency.openBoundRunCursor();
			ordered = adjacency != null && adjacency.runsNeighborOrdered();
		}

		static EdgeRuntime open(Runtime runtime, EdgePlan plan) throws IOException {
			NativeLmdbQuerySource.NativeAdjacency adjacency =
					runtime.adjacency(plan.pattern.p.constant, plan.keyIsSubject);
			return new EdgeRuntime(adjacency, plan);
		}

		/**
		 * Binds the cursor to a key and returns its run size; -2 means there is no cursor, so
		 * callers use the store.
		 */
		long bind(long parent) {
			return cursor == null ? -2L : cursor.bind(parent);
		}

		/**
		 * When the cursor has no span at the offset, the whole remaining run is treated as one
		 * span without a shared context.
		 */
		void contextSpan(long offset, long size, NativeLmdbQuerySource.RunView.ContextSpan target) {
			if (!cursor.contextSpan(offset, target)) {
				target.set(size, -1L);
			}
		}

		long neighborInContextSpan(long offset) {
			return cursor.neighborInContextSpan(offset);
		}

		long contextInContextSpan(long offset) {
			return cursor.contextInContextSpan(offset);
		}

		int copyContextSpan(long offset, int length, long[] neighbors, int neighborOffset, long[] contexts,
				int contextOffset) {
			return cursor.copyContextSpan(offset, length, neighbors, neighborOffset, contexts, contextOffset);
		}

		long neighborAt(long offset) {
			return cursor.neighborAt(offset);
		}

		long contextAt(long offset) {
			return cursor.contextAt(offset);
		}

		int copyNeighbors(long offset, int length, long[] target, int targetOffset) {
			return cursor.copyNeighbors(offset, length, target, targetOffset);
		}

		long lowerBound(long fromOffset, long neighbor) {
			return cursor == null ? -1L : cursor.lowerBound(fromOffset, neighbor, 0L);
		}

		int copyContexts(long offset, int length, long[] target, int targetOffset) {
			return cursor.copyContexts(offset, length, target, targetOffset);
		}

		/**
		 * Counts how often child occurs in parent's run, using the adjacency when it can answer
		 * and a store scan with both ends bound otherwise.
		 */
		long count(Runtime runtime, long parent, long child) throws IOException {
			if (adjacency != null) {
				long handle = adjacency.find(parent);
				if (handle != -2L) {
					return countNeighbor(adjacency, handle, child, pattern, countSpan);
				}
			}
			long count = 0L;
			try (PatternCursor scan = openStore(runtime, parent, child, runtime.lookupProbe())) {
				while (scan.next() != null) {
					count = FactorizedTail.addCounts(count, 1L);
				}
			}
			return count;
		}

		/**
		 * Opens a store cursor with key and, unless value is -1, value put into their slots. The
		 * previous slot values are restored as soon as openRaw returns.
		 */
		PatternCursor openStore(Runtime runtime, long key, long value, NativeLmdbQuerySource.NativeProbe probe)
				throws IOException {
			long previousKey = runtime.row.replaceSlot(plan.keySlot, key);
			long previousValue = -1L;
			boolean valueReplaced = value != -1L;
			try {
				if (valueReplaced) {
					previousValue = runtime.row.replaceSlot(plan.valueSlot, value);
				}
				return pattern.openRaw(runtime.row, probe);
			} finally {
				if (valueReplaced) {
					runtime.row.replaceSlot(plan.valueSlot, previousValue);
				}
				runtime.row.replaceSlot(plan.keySlot, previousKey);
			}
		}

		void close() {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} finally {
				try {
					if (packedReader != null) {
						packedReader.close();
					}
				} finally {
					if (borrowedSource != null) {
						borrowedSource.close();
					}
				}
			}
		}
	}

	static final class WitnessRuntime {
		final WitnessPlan plan;
		final NativeLmdbQuerySource.NativeAdjacency adjacency;
		final NativeLmdbQuerySource source;

		private WitnessRuntime(WitnessPlan plan, NativeLmdbQuerySource.NativeAdjacency adjacency,
				NativeLmdbQuerySource source) {
			this.plan = plan;
			this.adjacency = adjacency;
			this.source = source;
		}

		static WitnessRuntime open(Runtime runtime, WitnessPlan plan) throws IOException {
			return new WitnessRuntime(plan,
					runtime.adjacency(plan.predicate, plan.keyIsSubject),
					runtime.row.source);
		}

		/**
		 * Answers from the adjacency when it covers the key: any neighbour at all when the far end
		 * is -1, otherwise that exact neighbour. Otherwise the original existence filter is
		 * evaluated; the negation flag then inverts either answer.
		 */
		boolean accept(long key) {
			if (adjacency != null) {
				long handle = adjacency.find(key);
				if (handle != -2L) {
					boolean exists = plan.otherConstant == -1L
							? handle > 0L && adjacency.size(handle) > 0L
							: neighborPresent(adjacency, handle, plan.otherConstant);
					return exists != plan.negated;
				}
			}
			long subj = plan.keyIsSubject ? key : plan.otherConstant;
			long obj = plan.keyIsSubject ? plan.otherConstant : key;
			boolean exists = plan.fallback.evaluate(source, subj, plan.predicate, obj, -1L);
			return exists != plan.negated;
		}

		/**
		 * Ordered runs start at the lower bound and stop at the first larger neighbour; otherwise,
		 * or without a lower bound, the whole run is scanned.
		 */
		private static boolean neighborPresent(NativeLmdbQuerySource.NativeAdjacency adjacency, long handle,
				long neighbor) {
			if (handle <= 0L) {
				return false;
			}
			long size = adjacency.size(handle);
			if (adjacency.runsNeighborOrdered()) {
				long start = adjacency.lowerBound(handle, 0L, neighbor, 0L);
				if (start >= 0L) {
					for (long i = start; i < size; i++) {
						int cmp = Long.compareUnsigned(adjacency.neighborAt(handle, i), neighbor);
						if (cmp > 0) {
							return false;
						}
						if (cmp == 0) {
							return true;
						}
					}
					return false;
				}
			}
			for (long i = 0L; i < size; i++) {
				if (adjacency.neighborAt(handle, i) == neighbor) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Reads an ordered run as distinct values, each with the count of its context-accepted
	 * occurrences, for the intersection in intersectRuns.
	 */
	static final class DistinctRun {
		static final int WINDOW = 256;

		final EdgeRuntime runtime;
		final long size;
		final boolean contextSensitive;
		final NativeLmdbQuerySource.RunView.ContextSpan span = new NativeLmdbQuerySource.RunView.ContextSpan();
		long spanStart = -1L;
		final boolean buffered;
		long[] neighborWindow;
		long[] contextWindow;
		long windowBase = -1L;
		int windowLength;
		long offset;
		long value;
		long multiplicity;
		boolean valid;

		DistinctRun(final EdgeRuntime runtime, final long size) {
			this.runtime = runtime;
			this.size = size;
			this.contextSensitive = !contextFree(runtime.pattern);
			this.buffered = bulkRunsEnabled();
		}

		private void ensureSpan(final long at) {
			if (contextSensitive && (at < spanStart || at >= span.end())) {
				runtime.contextSpan(at, size, span);
				spanStart = at;
			}
		}

		private boolean advanceAcceptedSpan() {
			while (offset < size) {
				ensureSpan(offset);
				if (!contextSensitive || !span.hasCommonContext()
						|| contextAccepted(runtime.pattern, span.commonContext())) {
					return true;
				}
				offset = Math.min(size, span.end());
				LmdbNativeProbeDeadline.poll(0);
			}
			return false;
		}

		private long neighborAtBuffered(final long at) {
			ensureSpan(at);
			if (!buffered) {
				return contextSensitive ? runtime.neighborInContextSpan(at) : runtime.neighborAt(at);
			}
			if (at < windowBase || at >= windowBase + windowLength) {
				fillWindow(at);
			}
			return neighborWindow[(int) (at - windowBase)];
		}

		private long contextAtBuffered(final long at) {
			ensureSpan(at);
			if (span.hasCommonContext()) {
				return span.commonContext();
			}
			if (!buffered) {
				return runtime.contextInContextSpan(at);
			}
			if (at < windowBase || at >= windowBase + windowLength) {
				fillWindow(at);
			}
			return contextWindow[(int) (at - windowBase)];
		}

		private void fillWindow(final long at) {
			ensureSpan(at);
			if (neighborWindow == null) {
				neighborWindow = new long[WINDOW];
			}
			final int length = (int) Math.min(WINDOW, (contextSensitive ? Math.min(size, span.end()) : size) - at);
			if (contextSensitive && !span.hasCommonContext() && contextWindow == null) {
				contextWindow = new long[WINDOW];
			}
			final int copied = contextSensitive
					? runtime.copyContextSpan(at, length, neighborWindow, 0,
							!span.hasCommonContext() ? contextWindow : null, 0)
					: runtime.copyNeighbors(at, length, neighborWindow, 0);
			if (copied != length) {
				throw new IllegalStateException("native adjacency returned a short neighbour copy");
			}
			windowBase = at;
			windowLength = length;
		}

		/**
		 * Moves to the next value with at least one accepted occurrence, summing its occurrences
		 * into multiplicity; returns false at the run end.
		 */
		boolean advance() {
			valid = false;
			while (advanceAcceptedSpan()) {
				final long candidate = neighborAtBuffered(offset);
				long count = 0L;
				do {
					if (!contextSensitive || contextAccepted(runtime.pattern, contextAtBuffered(offset))) {
						count = FactorizedTail.addCounts(count, 1L);
					}
					offset++;
				} while (advanceAcceptedSpan() && neighborAtBuffered(offset) == candidate);
				if (count != 0L) {
					value = candidate;
					multiplicity = count;
					valid = true;
					return true;
				}
			}
			return false;
		}

		/**
		 * Positions on the first value not below target. Tries, in order: the current value, a
		 * linear walk inside the buffered window, a binary search per context span, the cursor's
		 * lower bound, and finally a linear walk.
		 */
		boolean seekAtLeast(final long target) {
			if (valid && Long.compareUnsigned(value, target) >= 0) {
				return true;
			}
			final long windowEnd = windowBase + windowLength;
			// The walk stays in the window when the window reaches the run end or its last value
			// is already at or past target.
			if (neighborWindow != null && offset >= windowBase && offset < windowEnd
					&& (windowEnd >= size || Long.compareUnsigned(neighborWindow[windowLength - 1], target) >= 0)) {
				while (advance()) {
					if (Long.compareUnsigned(value, target) >= 0) {
						return true;
					}
				}
				return false;
			}
			if (contextSensitive) {
				while (advanceAcceptedSpan()) {
					final long end = Math.min(size, span.end());
					long low = offset;
					long high = end;
					while (low < high) {
						final long mid = (low + high) >>> 1;
						if (Long.compareUnsigned(runtime.neighborInContextSpan(mid), target) < 0) {
							low = mid + 1L;
						} else {
							high = mid;
						}
					}
					offset = low;
					if (offset < end) {
						return advance();
					}
				}
				valid = false;
				return false;
			}
			final long sought = runtime.lowerBound(offset, target);
			if (sought >= 0L) {
				offset = sought;
				return advance();
			}
			while (advance()) {
				if (Long.compareUnsigned(value, target) >= 0) {
					return true;
				}
			}
			return false;
		}
	}

	static long countNeighbor(final NativeLmdbQuerySource.NativeAdjacency adjacency, final long handle,
			final long neighbor, final PatternPlan pattern) {
		return countNeighbor(adjacency, handle, neighbor, pattern, new NativeLmdbQuerySource.RunView.ContextSpan());
	}

	/**
	 * Counts a neighbour's occurrences in one run. A handle of -2 throws PackedDecline, because
	 * the caller needed adjacency coverage; a handle of 0 or less counts 0.
	 */
	private static long countNeighbor(final NativeLmdbQuerySource.NativeAdjacency adjacency, final long handle,
			final long neighbor, final PatternPlan pattern, final NativeLmdbQuerySource.RunView.ContextSpan span) {
		if (handle == -2L) {
			throw new PackedDecline("adjacency key not covered");
		}
		if (handle <= 0L) {
			return 0L;
		}
		final long size = adjacency.size(handle);
		long count = 0L;
		final boolean restricted = !contextFree(pattern);
		final boolean ordered = adjacency.runsNeighborOrdered();
		if (!restricted) {
			// Without context checks, ordered runs start at the lower bound and stop at the first
			// larger value.
			long from = ordered ? adjacency.lowerBound(handle, 0L, neighbor, 0L) : -1L;
			for (long at = Math.max(0L, from); at < size; at++) {
				final long value = adjacency.neighborAt(handle, at);
				final int comparison = Long.compareUnsigned(value, neighbor);
				if (ordered && comparison > 0) {
					break;
				}
				if (comparison == 0) {
					count = FactorizedTail.addCounts(count, 1L);
				}
			}
			return count;
		}
		// With context checks each span is handled alone: rejected shared contexts are skipped,
		// and ordered spans are binary searched for the first occurrence.
		for (long from = 0L; from < size; from = span.end()) {
			adjacency.contextSpan(handle, from, span);
			final boolean common = span.hasCommonContext();
			if (restricted && common && !contextAccepted(pattern, span.commonContext())) {
				LmdbNativeProbeDeadline.poll(0);
				continue;
			}
			long at = from;
			if (ordered) {
				long high = span.end();
				while (at < high) {
					final long mid = (at + high) >>> 1;
					if (Long.compareUnsigned(adjacency.neighborInContextSpan(handle, mid), neighbor) < 0) {
						at = mid + 1L;
					} else {
						high = mid;
					}
				}
			}
			for (; at < span.end(); at++) {
				final long value = adjacency.neighborInContextSpan(handle, at);
				final int comparison = Long.compareUnsigned(value, neighbor);
				if (ordered && comparison > 0) {
					return count;
				}
				if (comparison == 0 && (!restricted || common
						|| contextAccepted(pattern, adjacency.contextInContextSpan(handle, at)))) {
					count = FactorizedTail.addCounts(count, 1L);
				}
			}
		}
		return count;
	}

	/**
	 * A pattern needs no context check when it has no named-context scope, no fixed context set
	 * and no constant context.
	 */
	static boolean contextFree(final PatternPlan pattern) {
		return !pattern.namedContextScope && !pattern.contexts.isFixed() && !pattern.c.isConstant();
	}

	/**
	 * Rejects context id 0 under a named-context scope and any context other than a constant one;
	 * everything else is decided by the pattern's context set.
	 */
	static boolean contextAccepted(final PatternPlan pattern, final long context) {
		if (pattern.namedContextScope && context == 0L) {
			return false;
		}
		if (pattern.c.isConstant() && pattern.c.constant != context) {
			return false;
		}
		return pattern.contexts.contains(context);
	}

	/**
	 * Live-lane bitset with a live window [start, end) and a log of lanes cleared since the last
	 * take, which the cascade consumes.
	 */
	static final class PackedState {
		long[] selector;
		int start;
		int end;
		int[] invalidated = new int[16];
		int invalidatedSize;

		PackedState(final int capacity) {
			selector = new long[Math.max(1, capacity) + 63 >>> 6];
		}

		/**
		 * Grows by doubling, or to the exact word count when doubling would overflow.
		 */
		void ensureCapacity(final int capacity) {
			if (capacity < 0) {
				throw new QueryEvaluationException("negative packed selector capacity");
			}
			final int words = (int) ((capacity + 63L) >>> 6);
			if (words > selector.length) {
				final int doubled = selector.length <= (Integer.MAX_VALUE >> 1) ? selector.length << 1 : words;
				selector = Arrays.copyOf(selector, Math.max(words, doubled));
			}
		}

		/**
		 * Makes lanes 0..size-1 live and clears the rest: size 70 fills word 0 and the six low
		 * bits of word 1.
		 */
		void reset(final int size) {
			ensureCapacity(size);
			Arrays.fill(selector, 0L);
			final int words = (int) ((size + 63L) >>> 6);
			Arrays.fill(selector, 0, words, -1L);
			if (size > 0) { // clear the bits past size in the last word
				selector[words - 1] &= lowMaskExclusive(size);
			}
			start = 0;
			end = size;
			invalidatedSize = 0;
		}

		boolean isSet(final int lane) {
			return lane >= start && lane < end && (selector[lane >>> 6] & bitMask(lane)) != 0L;
		}

		/**
		 * Returns whether the lane was live; only real clears are logged as invalidated.
		 */
		boolean clear(final int lane) {
			if (lane < start || lane >= end) {
				return false;
			}
			final long mask = bitMask(lane);
			final int word = lane >>> 6;
			if ((selector[word] & mask) == 0L) {
				return false;
			}
			selector[word] &= ~mask;
			recordInvalidated(lane);
			return true;
		}

		/**
		 * First live lane at or after from within the window, or -1.
		 */
		int nextSetBit(final int from) {
			int fromWithinRange = Math.max(from, start);
			if (fromWithinRange >= end) {
				return -1;
			}
			int wordIndex = fromWithinRange >>> 6;
			long word = selector[wordIndex] & highMaskInclusive(fromWithinRange);
			while (true) {
				if (word != 0L) {
					final int bit = (wordIndex << 6) + Long.numberOfTrailingZeros(word);
					return bit < end ? bit : -1;
				}
				wordIndex++;
				if (wordIndex << 6 >= end) {
					return -1;
				}
				word = selector[wordIndex];
			}
		}

		boolean anySet(final int from, final int to) {
			final int a = Math.max(from, start);
			final int b = Math.min(to, end);
			if (a >= b) {
				return false;
			}
			final int firstWord = a >>> 6;
			final int lastWord = (b - 1) >>> 6;
			final long firstMask = highMaskInclusive(a);
			final long lastMask = lowMaskExclusive(b);
			if (firstWord == lastWord) {
				return (selector[firstWord] & firstMask & lastMask) != 0L;
			}
			if ((selector[firstWord] & firstMask) != 0L) {
				return true;
			}
			for (int word = firstWord + 1; word < lastWord; word++) {
				if (selector[word] != 0L) {
					return true;
				}
			}
			return (selector[lastWord] & lastMask) != 0L;
		}

		/**
		 * Live lanes in [from, to) within the window: bits {1, 3, 64} over [0, 65) give 3.
		 */
		int cardinality(final int from, final int to) {
			final int a = Math.max(from, start);
			final int b = Math.min(to, end);
			if (a >= b) {
				return 0;
			}
			final int firstWord = a >>> 6;
			final int lastWord = (b - 1) >>> 6;
			final long firstMask = highMaskInclusive(a);
			final long lastMask = lowMaskExclusive(b);
			if (firstWord == lastWord) {
				return Long.bitCount(selector[firstWord] & firstMask & lastMask);
			}
			int count = Long.bitCount(selector[firstWord] & firstMask);
			for (int word = firstWord + 1; word < lastWord; word++) {
				count += Long.bitCount(selector[word]);
			}
			return count + Long.bitCount(selector[lastWord] & lastMask);
		}

		void clearRange(final int from, final int to) {
			clearRange(from, to, true);
		}

		void clearRangeWithoutTrim(final int from, final int to) {
			clearRange(from, to, false);
		}

		/**
		 * Clears the range word by word and logs every lane that was live; trimming is optional so
		 * callers can clear many ranges before one trim.
		 */
		private void clearRange(final int from, final int to, final boolean trimAfter) {
			final int a = Math.max(from, start);
			final int b = Math.min(to, end);
			if (a >= b) {
				return;
			}
			final int firstWord = a >>> 6;
			final int lastWord = (b - 1) >>> 6;
			for (int word = firstWord; word <= lastWord; word++) {
				long mask = -1L;
				if (word == firstWord) {
					mask &= highMaskInclusive(a);
				}
				if (word == lastWord) {
					mask &= lowMaskExclusive(b);
				}
				long removed = selector[word] & mask;
				selector[word] &= ~mask;
				while (removed != 0L) {
					final int lane = (word << 6) + Long.numberOfTrailingZeros(removed);
					recordInvalidated(lane);
					removed &= removed - 1L;
				}
			}
			if (trimAfter) {
				trim();
			}
		}

		/**
		 * Returns and empties the invalidation log.
		 */
		int[] takeInvalidated() {
			if (invalidatedSize == 0) {
				return EMPTY_INT_ARRAY;
			}
			final int[] result = Arrays.copyOf(invalidated, invalidatedSize);
			invalidatedSize = 0;
			return result;
		}

		private void recordInvalidated(final int lane) {
			if (invalidatedSize == invalidated.length) {
				final int grown = invalidated.length <= (Integer.MAX_VALUE >> 1)
						? invalidated.length << 1
						: Integer.MAX_VALUE;
				if (grown == invalidated.length) {
					throw new QueryEvaluationException("too many packed selector invalidations");
				}
				invalidated = Arrays.copyOf(invalidated, grown);
			}
			invalidated[invalidatedSize++] = lane;
		}

		/**
		 * Shrinks the window to the first and last live lane: live lanes {5, 70} give start 5 and
		 * end 71; none leaves an empty window.
		 */
		void trim() {
			final int first = nextSetBit(start);
			if (first < 0) {
				end = 0;
				start = 0;
				return;
			}
			start = first;
			int word = (end - 1) >>> 6;
			long bits = selector[word] & lowMaskExclusive(end);
			while (bits == 0L && word > (start >>> 6)) {
				bits = selector[--word];
			}
			end = (word << 6) + 64 - Long.numberOfLeadingZeros(bits);
		}
	}

	/**
	 * Values split into fixed blocks of VECTOR_SIZE longs so growth never copies the data: with
	 * 2048 lanes per block, lane 5000 is block 2, offset 904.
	 */
	static final class PackedLongBlocks {
		long[][] blocks = new long[1][];
		int blockCount;

		PackedLongBlocks(final int initialCapacity) {
			ensureCapacity(initialCapacity);
		}

		void ensureCapacity(final int required) {
			if (required <= 0) {
				if (required < 0) {
					throw new QueryEvaluationException("negative packed vector capacity");
				}
				return;
			}
			// Block count rounds up, and the block table doubles until it holds them.
			final int requiredBlocks = (int) (((long) required + VECTOR_SIZE - 1L) / VECTOR_SIZE);
			if (requiredBlocks > blocks.length) {
				int capacity = blocks.length;
				while (capacity < requiredBlocks) {
					final int next = capacity <= (Integer.MAX_VALUE >> 1) ? capacity << 1 : requiredBlocks;
					capacity = next > capacity ? next : requiredBlocks;
				}
				blocks = Arrays.copyOf(blocks, capacity);
			}
			while (blockCount < requiredBlocks) {
				blocks[blockCount++] = new long[VECTOR_SIZE];
			}
		}

		long get(final int lane) {
			return blocks[lane / VECTOR_SIZE][lane & (VECTOR_SIZE - 1)];
		}

		void set(final int lane, final long value) {
			blocks[lane / VECTOR_SIZE][lane & (VECTOR_SIZE - 1)] = value;
		}

		/**
		 * Copies in pieces that never cross a block boundary.
		 */
		void copyFrom(final long[] source, final int sourceOffset, final int targetOffset, final int length) {
			ensureCapacity(checkedLaneEnd(targetOffset, length));
			int copied = 0;
			while (copied < length) {
				final int target = targetOffset + copied;
				final int blockOffset = target & (VECTOR_SIZE - 1);
				final int count = Math.min(length - copied, VECTOR_SIZE - blockOffset);
				System.arraycopy(source, sourceOffset + copied, blocks[target / VECTOR_SIZE], blockOffset, count);
				copied += count;
			}
		}

		/**
		 * Fills block by block from the edge cursor and stops at the first short copy, returning
		 * what was copied.
		 */
		int copyNeighbors(final EdgeRuntime source, final long sourceOffset, final int length,
				final int targetOffset) {
			ensureCapacity(checkedLaneEnd(targetOffset, length));
			int copied = 0;
			while (copied < length) {
				final int target = targetOffset + copied;
				final int blockOffset = target & (VECTOR_SIZE - 1);
				final int count = Math.min(length - copied, VECTOR_SIZE - blockOffset);
				final int actual = source.copyNeighbors(sourceOffset + copied, count,
						blocks[target / VECTOR_SIZE], blockOffset);
				copied += actual;
				if (actual != count) {
					break;
				}
			}
			return copied;
		}

		int segmentCount(final int size) {
			return size == 0 ? 0 : (int) (((long) size + VECTOR_SIZE - 1L) / VECTOR_SIZE);
		}
	}

	/**
	 * Lanes of one node in a chunk. Values and weights are per lane, and a missing or zero weight
	 * reads as 1. State marks live lanes and is the parent's own state when shared. For a
	 * non-shared child, offsets[p] up to offsets[p + 1] are the lanes under parent lane p.
	 */
	static final class NodeData {
		final NodePlan plan;
		PackedLongBlocks values = new PackedLongBlocks(INITIAL_NODE_CAPACITY);
		long[] weights;
		final PackedState ownedState = new PackedState(INITIAL_NODE_CAPACITY);
		PackedState state = ownedState;
		int[] offsets; // CSR row starts, allocated on demand
		/**
		 * Parent lane of each lane, kept only while building.
		 */
		int[] buildParentLane;
		int capacity = INITIAL_NODE_CAPACITY;
		int size;
		boolean sharedWithParent;
		boolean sliceValuesDistinct = true;
		/**
		 * Subtree count per lane, and outside count: the joined-row multiplicity outside the
		 * lane's subtree.
		 */
		long[] subtreeCounts;
		long[] outsideCounts;
		/**
		 * Borrowed neighbour groups per parent lane replacing a leaf's own lanes; retainedBorrowed
		 * keeps the batch for reuse.
		 */
		BorrowedFactorBatch borrowed;
		BorrowedFactorBatch retainedBorrowed;

		NodeData(final NodePlan plan) {
			this.plan = plan;
		}

		void resetForBuild() {
			borrowed = null;
			if (weights != null && size > 0) {
				// zeroed weights read back as 1
				Arrays.fill(weights, 0, size, 0L);
			}
			state = ownedState;
			ownedState.reset(0);
			size = 0;
			sharedWithParent = false;
			sliceValuesDistinct = true;
		}

		/**
		 * Grows values, state, weights and parent indexes together by doubling.
		 */
		void ensureCapacity(final int required) {
			if (required < 0) {
				throw new QueryEvaluationException("negative packed node capacity");
			}
			if (required <= capacity) {
				return;
			}
			int grown = capacity;
			while (grown < required) {
				final int doubled = grown <= (Integer.MAX_VALUE >> 1) ? grown << 1 : required;
				grown = Math.max(required, doubled);
			}
			capacity = grown;
			values.ensureCapacity(grown);
			state.ensureCapacity(grown);
			if (weights != null) {
				weights = Arrays.copyOf(weights, grown);
			}
			if (buildParentLane != null) {
				buildParentLane = Arrays.copyOf(buildParentLane, grown);
			}
		}

		/**
		 * Existing lanes read 1; lanes past size stay 0, which also reads as 1.
		 */
		void ensureWeights() {
			if (weights == null) {
				weights = new long[capacity];
				Arrays.fill(weights, 0, size, 1L);
			}
		}

		long weight(final int lane) {
			return weights == null ? 1L : (weights[lane] == 0L ? 1L : weights[lane]);
		}

		void setWeight(final int lane, final long weight) {
			if (weight != 1L) {
				ensureWeights();
				weights[lane] = weight;
			} else if (weights != null) {
				weights[lane] = 1L;
			}
		}

		void ensureOffsets(final int required) {
			if (required < 0) {
				throw new QueryEvaluationException("negative packed offset capacity");
			}
			if (offsets == null || offsets.length < required) {
				final int previous = offsets == null ? 64 : offsets.length;
				final int doubled = previous <= (Integer.MAX_VALUE >> 1) ? previous << 1 : required;
				// The old contents are copied into the larger array. Example: with no array yet
				// and required 10, 128 slots are allocated.
				offsets = offsets == null ? new int[Math.max(required, doubled)]
						: Arrays.copyOf(offsets, Math.max(required, doubled));
			}
		}

		void ensureBuildParents() {
			if (buildParentLane == null) {
				buildParentLane = new int[capacity];
			}
		}

		/**
		 * Moves each live parent's single child lane to the parent's own lane index and adopts the
		 * parent's state. Walking parents downward is safe because a child lane's index never
		 * exceeds its parent's. It returns unchanged if any live parent has more than one child
		 * lane.
		 */
		void convertToShared(final NodeData parent) {
			ensureCapacity(parent.size);
			for (int parentLane = parent.size - 1; parentLane >= 0; parentLane--) {
				if (!parent.state.isSet(parentLane)) {
					continue;
				}
				final int from = offsets[parentLane];
				final int to = offsets[parentLane + 1];
				if (to - from != 1) {
					return;
				}
				setValue(parentLane, value(from));
				if (weights != null) {
					weights[parentLane] = weight(from);
				}
			}
			ownedState.ensureCapacity(parent.size);
			state = parent.state;
			size = parent.size;
			sharedWithParent = true;
			offsets = null;
			buildParentLane = null;
		}

		long value(final int lane) {
			return values.get(lane);
		}

		void setValue(final int lane, final long value) {
			values.set(lane, value);
		}

		void copyValues(final long[] source, final int sourceOffset, final int targetOffset, final int length) {
			ensureCapacity(checkedLaneEnd(targetOffset, length));
			values.copyFrom(source, sourceOffset, targetOffset, length);
		}

		int copyNeighbors(final EdgeRuntime source, final long sourceOffset, final int length,
				final int targetOffset) {
			ensureCapacity(checkedLaneEnd(targetOffset, length));
			return values.copyNeighbors(source, sourceOffset, length, targetOffset);
		}

		int segmentCount() {
			return values.segmentCount(size);
		}

		/**
		 * Live window bounds used by lane loops; the end is capped at size.
		 */
		int startLane() {
			return state.start;
		}

		int endLane() {
			return Math.min(size, state.end);
		}
	}

	/**
	 * One batch of the f-tree: per-node data indexed by ordinal, the cascade, and the row total
	 * from the last count pass.
	 */
	static final class Chunk {
		final Plan plan;
		final NodeData[] data;
		final Cascade cascade;
		final long constantMultiplicity;
		long totalRows;
		PackedFtreeContext packedContext;

		Chunk(Plan plan, long constantMultiplicity) {
			this.plan = plan;
			this.constantMultiplicity = constantMultiplicity;
			data = new NodeData[plan.nodes.length];
			for (NodePlan node : plan.nodes) {
				data[node.ordinal] = new NodeData(node);
			}
			cascade = new Cascade(this);
		}

		void reset() {
			for (NodeData node : data) {
				node.resetForBuild();
			}
			totalRows = 0L;
			if (packedContext != null) {
				packedContext.totalRows = 0L;
			}
		}

		void releaseBuildParents() {
			for (NodeData node : data) {
				node.buildParentLane = null;
			}
		}

		/**
		 * Turns demanded borrowed leaves into ordinary CSR lanes, merging adjacent equal values
		 * and summing their weights, then drops the borrowed groups.
		 */
		void materializeBorrowed(long demandedMask) {
			for (NodeData d : data) {
				if (d.borrowed == null || (demandedMask & (1L << d.plan.slot)) == 0L) {
					continue;
				}
				NodeData parent = data[d.plan.parent.ordinal];
				BorrowedFactorBatch groups = d.borrowed;
				d.ensureOffsets(parent.size + 1);
				d.size = 0;
				try (BorrowedFactorBatch.Cursor cursor = groups.cursor(RUN_COPY_WINDOW)) {
					int tick = 0;
					for (int p = 0; p < parent.size; p++) {
						d.offsets[p] = d.size;
						if (parent.state.isSet(p)) {
							cursor.bind(p);
							int start = d.size;
							long[] values = cursor.windowValues();
							long[] weights = cursor.windowWeights();
							int count;
							while ((count = cursor.nextWindow()) != 0) {
								int from = cursor.windowStart();
								int end = from + count;
								d.ensureCapacity(checkedLaneEnd(d.size, count));
								for (int i = from; i < end; i++) {
									tick++;
									LmdbNativeProbeDeadline.poll(tick);
									long value = values[i];
									if (d.size > start && d.value(d.size - 1) == value) {
										d.setWeight(d.size - 1,
												FactorizedTail.addCounts(d.weight(d.size - 1), weights[i]));
									} else {
										d.setValue(d.size, value);
										d.setWeight(d.size, weights[i]);
										d.size++;
									}
								}
							}
						}
						d.offsets[p + 1] = d.size;
					}
				}
				d.state.reset(d.size);
				d.borrowed = null;
			}
		}

		long computeSubtreeCounts(RowState row) {
			return computeSubtreeCounts(row, true);
		}

		/**
		 * Uses the generated counting code when it applies and the interpreted pass otherwise;
		 * both leave totalRows set.
		 */
		long computeSubtreeCounts(RowState row, boolean outsideNeeded) {
			if (LmdbNativePackedFtreeJanino.compute(plan, this, row, outsideNeeded)) {
				return totalRows;
			}
			return computeSubtreeCountsInterpreted(outsideNeeded, row);
		}

		long computeSubtreeCountsInterpreted() {
			return computeSubtreeCountsInterpreted(true);
		}

		long computeSubtreeCountsInterpreted(boolean outsideNeeded) {
			return computeSubtreeCountsInterpreted(outsideNeeded, null);
		}

		/**
		 * Walks nodes from the highest ordinal down, so children are counted before parents. A
		 * lane's count is its weight times the summed counts of each child's slice: weight 2 with
		 * child sums 3 and 4 gives 24, and any empty child gives 0. totalRows sums the root lanes.
		 */
		long computeSubtreeCountsInterpreted(boolean outsideNeeded, RowState row) {
			int countTicks = 0;
			prepareCountArrays(outsideNeeded);
			for (int i = plan.nodes.length - 1; i >= 0; i--) {
				NodePlan node = plan.nodes[i];
				NodeData d = data[node.ordinal];
				if (d.subtreeCounts == null || d.subtreeCounts.length < d.size) {
					d.subtreeCounts = new long[d.size];
				}
				Arrays.fill(d.subtreeCounts, 0, d.size, 0L);
				for (int lane = d.state.nextSetBit(d.startLane()); lane >= 0
						&& lane < d.endLane(); lane = d.state.nextSetBit(lane + 1)) {
					countTicks++;
					pollCount(row, countTicks);
					long count = d.weight(lane);
					for (NodePlan childPlan : node.children) {
						NodeData child = data[childPlan.ordinal];
						long sum = 0L;
						if (child.borrowed != null) {
							sum = child.borrowed.count(lane);
						} else if (child.sharedWithParent) {
							if (child.state.isSet(lane)) {
								sum = child.subtreeCounts[lane];
							}
						} else {
							int from = child.offsets[lane];
							int to = child.offsets[lane + 1];
							for (int c = child.state.nextSetBit(from); c >= 0
									&& c < to; c = child.state.nextSetBit(c + 1)) {
								countTicks++;
								pollCount(row, countTicks);
								sum = FactorizedTail.addCounts(sum, child.subtreeCounts[c]);
							}
						}
						if (sum == 0L) {
							count = 0L;
							break;
						}
						count = FactorizedTail.multiplyCounts(count, sum);
					}
					d.subtreeCounts[lane] = count;
				}
			}
			NodeData root = data[plan.root.ordinal];
			long total = 0L;
			for (int lane = root.state.nextSetBit(root.startLane()); lane >= 0
					&& lane < root.endLane(); lane = root.state.nextSetBit(lane + 1)) {
				countTicks++;
				pollCount(row, countTicks);
				total = FactorizedTail.addCounts(total, root.subtreeCounts[lane]);
			}
			totalRows = total;
			if (outsideNeeded) {
				computeOutsideCounts();
			}
			return total;
		}

		/**
		 * Checks the deadline and cancellation once every 1024 ticks.
		 */
		private static void pollCount(RowState row, int ticks) {
			if ((ticks & 1023) != 0) {
				return;
			}
			LmdbNativeProbeDeadline.poll(ticks);
			if (row != null && row.cancellation.isCancellationRequested()) {
				throw new CancellationException("factor cardinality cancelled");
			}
		}

		void prepareCountArrays() {
			prepareCountArrays(true);
		}

		void prepareCountArrays(boolean outsideNeeded) {
			for (NodeData d : data) {
				if (d.subtreeCounts == null || d.subtreeCounts.length < d.size) {
					d.subtreeCounts = new long[d.size];
				}
				if (outsideNeeded && (d.outsideCounts == null || d.outsideCounts.length < d.size)) {
					d.outsideCounts = new long[d.size];
				}
			}
		}

		/**
		 * Publishes the current arrays for generated code, refreshed on every call because arrays
		 * may have been reallocated.
		 */
		PackedFtreeContext packedContext() {
			int n = data.length;
			if (packedContext == null) {
				packedContext = new PackedFtreeContext(
						new long[n][], new long[n][], new long[n][], new long[n][], new int[n][], new int[n],
						new int[n], new int[n], new boolean[n]);
			}
			for (int i = 0; i < n; i++) {
				NodeData d = data[i];
				packedContext.selectors[i] = d.state.selector;
				packedContext.weights[i] = d.weights;
				packedContext.subtreeCounts[i] = d.subtreeCounts;
				packedContext.outsideCounts[i] = d.outsideCounts;
				packedContext.offsets[i] = d.offsets;
				packedContext.sizes[i] = d.size;
				packedContext.starts[i] = d.startLane();
				packedContext.ends[i] = d.endLane();
				packedContext.sharedWithParent[i] = d.sharedWithParent;
				packedContext.borrowedCounts[i] = d.borrowed == null ? null : d.borrowed.exactCounts();
			}
			return packedContext;
		}

		/**
		 * Root lanes get outside count 1. Each child lane's outside count is its parent's outside
		 * count times the parent weight times the other children's sums. With parent outside 2,
		 * weight 3 and child sums 4, 5 and 6, the children get 180, 144 and 120.
		 */
		private void computeOutsideCounts() {
			NodeData root = data[plan.root.ordinal];
			root.outsideCounts = ensureLongArray(root.outsideCounts, root.size);
			Arrays.fill(root.outsideCounts, 0, root.size, 0L);
			for (int lane = root.state.nextSetBit(root.startLane()); lane >= 0
					&& lane < root.endLane(); lane = root.state.nextSetBit(lane + 1)) {
				root.outsideCounts[lane] = 1L;
			}
			for (NodePlan node : plan.nodes) {
				int childCount = node.children.length;
				if (childCount == 0) {
					continue;
				}
				NodeData parent = data[node.ordinal];
				for (NodePlan childPlan : node.children) {
					NodeData child = data[childPlan.ordinal];
					child.outsideCounts = ensureLongArray(child.outsideCounts, child.size);
					Arrays.fill(child.outsideCounts, 0, child.size, 0L);
				}
				// Prefix and suffix products give every child the product of its siblings' sums
				// without division.
				long[] sums = new long[childCount];
				long[] prefix = new long[childCount];
				long[] suffix = new long[childCount];
				for (int p = parent.state.nextSetBit(parent.startLane()); p >= 0
						&& p < parent.endLane(); p = parent.state.nextSetBit(p + 1)) {
					long base = parent.outsideCounts[p];
					if (base == 0L) {
						continue;
					}
					base = FactorizedTail.multiplyCounts(base, parent.weight(p));
					for (int i = 0; i < childCount; i++) {
						sums[i] = childSum(data[node.children[i].ordinal], p);
					}
					prefix[0] = 1L;
					for (int i = 1; i < childCount; i++) {
						prefix[i] = FactorizedTail.multiplyCounts(prefix[i - 1], sums[i - 1]);
					}
					suffix[childCount - 1] = 1L;
					for (int i = childCount - 2; i >= 0; i--) {
						suffix[i] = FactorizedTail.multiplyCounts(sums[i + 1], suffix[i + 1]);
					}
					for (int i = 0; i < childCount; i++) {
						long outside = FactorizedTail.multiplyCounts(base,
								FactorizedTail.multiplyCounts(prefix[i], suffix[i]));
						NodeData child = data[node.children[i].ordinal];
						// Borrowed leaves have no lanes to store outside counts in.
						if (child.borrowed != null) {
							continue;
						}
						if (child.sharedWithParent) {
							if (child.state.isSet(p)) {
								child.outsideCounts[p] = outside;
							}
						} else {
							int from = child.offsets[p];
							int to = child.offsets[p + 1];
							for (int c = child.state.nextSetBit(from); c >= 0
									&& c < to; c = child.state.nextSetBit(c + 1)) {
								child.outsideCounts[c] = outside;
							}
						}
					}
				}
			}
		}

		/**
		 * Summed subtree counts of a child's slice under one parent lane, or the borrowed group
		 * count.
		 */
		long childSum(NodeData child, int parentLane) {
			if (child.borrowed != null) {
				return child.borrowed.count(parentLane);
			}
			if (child.sharedWithParent) {
				return child.state.isSet(parentLane) ? child.subtreeCounts[parentLane] : 0L;
			}
			long sum = 0L;
			int from = child.offsets[parentLane];
			int to = child.offsets[parentLane + 1];
			for (int c = child.state.nextSetBit(from); c >= 0
					&& c < to; c = child.state.nextSetBit(c + 1)) {
				sum = FactorizedTail.addCounts(sum, child.subtreeCounts[c]);
			}
			return sum;
		}

		private static long[] ensureLongArray(long[] array, int size) {
			return array == null || array.length < size ? new long[size] : array;
		}
	}

	/**
	 * Iterates the lane combinations of the demanded nodes and their ancestors, with the highest
	 * ordinal changing fastest. A hidden child of an included node contributes the sum of its
	 * slice to the weight when summarizeHidden is set, which needs subtree counts.
	 */
	static final class PackedProjectionCursor {
		final Chunk chunk;
		final boolean summarizeHidden;
		final boolean exactWeights;
		final boolean[] included;
		final int[] lanes;
		boolean initialized;
		long currentWeight;

		PackedProjectionCursor(Chunk chunk, long demandedMask) {
			this(chunk, demandedMask, true);
		}

		PackedProjectionCursor(Chunk chunk, long demandedMask, boolean summarizeHidden) {
			this(chunk, demandedMask, summarizeHidden, true);
		}

		PackedProjectionCursor(Chunk chunk, long demandedMask, boolean summarizeHidden,
				boolean exactWeights) {
			this.exactWeights = exactWeights;
			this.chunk = chunk;
			this.summarizeHidden = summarizeHidden;
			included = new boolean[chunk.plan.nodes.length];
			lanes = new int[chunk.plan.nodes.length];
			Arrays.fill(lanes, -1);
			// Walking down from the highest ordinal lets a demanded descendant pull in all its
			// ancestors.
			for (int i = chunk.plan.nodes.length - 1; i >= 0; i--) {
				NodePlan node = chunk.plan.nodes[i];
				boolean needed = (demandedMask & (1L << node.slot)) != 0L;
				for (NodePlan child : node.children) {
					needed |= included[child.ordinal];
				}
				included[node.ordinal] = needed;
			}
		}

		boolean next() {
			boolean present = !initialized ? initialize() : advance();
			initialized = true;
			if (!present) {
				return false;
			}
			currentWeight = exactWeights ? calculateWeight() : 1L;
			return true;
		}

		long weight() {
			return currentWeight;
		}

		private boolean initialize() {
			Arrays.fill(lanes, -1);
			for (NodePlan node : chunk.plan.nodes) {
				if (!included[node.ordinal]) {
					continue;
				}
				int lane = firstLane(node);
				if (lane < 0) {
					return false;
				}
				lanes[node.ordinal] = lane;
			}
			return true;
		}

		/**
		 * Odometer step: advance the highest included node that has another lane, then restart
		 * every later node at its first lane.
		 */
		private boolean advance() {
			for (int ordinal = chunk.plan.nodes.length - 1; ordinal >= 0; ordinal--) {
				NodePlan node = chunk.plan.nodes[ordinal];
				if (!included[ordinal]) {
					continue;
				}
				int next = nextLane(node, lanes[ordinal] + 1);
				if (next >= 0) {
					lanes[ordinal] = next;
					boolean reset = true;
					for (int later = ordinal + 1; later < chunk.plan.nodes.length; later++) {
						if (included[later]) {
							int first = firstLane(chunk.plan.nodes[later]);
							if (first < 0) {
								reset = false;
								break;
							}
							lanes[later] = first;
						}
					}
					if (reset) {
						return true;
					}
				}
			}
			return false;
		}

		private int firstLane(NodePlan node) {
			NodeData data = chunk.data[node.ordinal];
			if (node.parent == null) {
				int lane = data.state.nextSetBit(data.startLane());
				return lane >= 0 && lane < data.endLane() ? lane : -1;
			}
			int parentLane = lanes[node.parent.ordinal];
			if (data.sharedWithParent) {
				return data.state.isSet(parentLane) ? parentLane : -1;
			}
			int from = data.offsets[parentLane];
			int to = data.offsets[parentLane + 1];
			int lane = data.state.nextSetBit(from);
			return lane >= 0 && lane < to ? lane : -1;
		}

		private int nextLane(NodePlan node, int from) {
			NodeData data = chunk.data[node.ordinal];
			if (node.parent == null) {
				int lane = data.state.nextSetBit(from);
				return lane >= 0 && lane < data.endLane() ? lane : -1;
			}
			if (data.sharedWithParent) {
				return -1;
			}
			int parentLane = lanes[node.parent.ordinal];
			int end = data.offsets[parentLane + 1];
			int lane = data.state.nextSetBit(Math.max(from, data.offsets[parentLane]));
			return lane >= 0 && lane < end ? lane : -1;
		}

		/**
		 * Weight is the product of included lanes' weights, times hidden child sums when
		 * summarizeHidden is set.
		 */
		private long calculateWeight() {
			long weight = 1L;
			for (NodePlan node : chunk.plan.nodes) {
				if (!included[node.ordinal]) {
					continue;
				}
				int lane = lanes[node.ordinal];
				weight = FactorizedTail.multiplyCounts(weight, chunk.data[node.ordinal].weight(lane));
				for (NodePlan child : node.children) {
					if (!included[child.ordinal] && summarizeHidden) {
						weight = FactorizedTail.multiplyCounts(weight,
								chunk.childSum(chunk.data[child.ordinal], lane));
					}
				}
			}
			return weight;
		}
	}

	/**
	 * Propagates cleared lanes of one node through the tree: down by clearing the slices of
	 * cleared parent lanes, and up by clearing parent lanes whose slice lost every live lane.
	 */
	static final class Cascade {
		final Chunk chunk;

		Cascade(Chunk chunk) {
			this.chunk = chunk;
		}

		void propagateFrom(NodePlan changed) {
			NodeData changedData = chunk.data[changed.ordinal];
			int[] delta = changedData.state.takeInvalidated();
			if (delta.length == 0) {
				return;
			}
			scatterChildren(changed, delta, null);
			// Walks up from the changed node; a shared child's lanes map one to one onto its
			// parent, so the same delta applies, and each parent's other children are cleared as
			// well.
			for (NodePlan child = changed; child.parent != null && delta.length != 0; child = child.parent) {
				NodePlan parent = child.parent;
				NodeData childData = chunk.data[child.ordinal];
				NodeData parentData = chunk.data[parent.ordinal];
				if (childData.sharedWithParent) {
					scatterChildren(parent, delta, child);
					continue;
				}
				delta = aggregateToParent(childData, parentData, delta);
				if (delta.length == 0) {
					break;
				}
				scatterChildren(parent, delta, child);
			}
			// All windows are trimmed and the invalidation logs emptied once propagation finishes.
			for (NodeData data : chunk.data) {
				data.state.trim();
				data.state.invalidatedSize = 0;
			}
		}

		/**
		 * Maps cleared child lanes to their parent lanes and clears each live parent whose slice
		 * has no live lane left: clearing lanes 7 and 8 of slice [7, 9) clears that parent.
		 */
		private int[] aggregateToParent(NodeData child, NodeData parent, int[] childDelta) {
			if (child.offsets == null || childDelta.length == 0) {
				return EMPTY_INT_ARRAY;
			}
			int[] candidates = new int[childDelta.length];
			int candidateCount = 0;
			for (int invalidChild : childDelta) {
				int parentLane = parentLane(child.offsets, parent.size, invalidChild);
				if (parentLane >= 0) {
					candidates[candidateCount++] = parentLane;
				}
			}
			if (candidateCount == 0) {
				return EMPTY_INT_ARRAY;
			}
			Arrays.sort(candidates, 0, candidateCount);
			int previous = -1;
			for (int i = 0; i < candidateCount; i++) {
				int parentLane = candidates[i];
				if (parentLane == previous || !parent.state.isSet(parentLane)) {
					continue;
				}
				previous = parentLane;
				if (!child.state.anySet(child.offsets[parentLane], child.offsets[parentLane + 1])) {
					parent.state.clear(parentLane);
				}
			}
			return parent.state.takeInvalidated();
		}

		/**
		 * Binary search for the parent whose slice contains the child lane: offsets [0, 2, 2, 5]
		 * put child lane 3 under parent 2.
		 */
		private static int parentLane(int[] offsets, int parentSize, int childLane) {
			int low = 0;
			int high = parentSize;
			while (low < high) {
				int mid = (low + high) >>> 1;
				if (offsets[mid + 1] <= childLane) {
					low = mid + 1;
				} else {
					high = mid;
				}
			}
			return low < parentSize && offsets[low] <= childLane && childLane < offsets[low
					+ 1] ? low : -1;
		}

		/**
		 * Clears the slices under cleared parent lanes in every child except the excluded one,
		 * recursing into grandchildren; shared children pass the same lanes down.
		 */
		private void scatterChildren(NodePlan parentPlan, int[] parentDelta, NodePlan excludedChild) {
			if (parentDelta.length == 0) {
				return;
			}
			for (NodePlan childPlan : parentPlan.children) {
				if (childPlan == excludedChild) {
					continue;
				}
				NodeData child = chunk.data[childPlan.ordinal];
				if (child.sharedWithParent) {
					scatterChildren(childPlan, parentDelta, null);
					continue;
				}
				if (child.offsets == null) {
					continue;
				}
				for (int parentLane : parentDelta) {
					if (parentLane >= 0 && parentLane < child.offsets.length - 1) {
						child.state.clearRangeWithoutTrim(child.offsets[parentLane], child.offsets[parentLane + 1]);
					}
				}
				child.state.trim();
				int[] childDelta = child.state.takeInvalidated();
				if (childDelta.length != 0) {
					scatterChildren(childPlan, childDelta, null);
				}
			}
		}
	}

	/**
	 * Lazily memoized subtree counts for projection weights, filled only for lanes a projection
	 * visits until total() installs the full counts.
	 */
	static final class ProjectionCounts {
		final Chunk chunk;
		final long[][] memo;
		final long[][] childMemo;
		final RowState row;
		int ticks;
		boolean complete;

		ProjectionCounts(Chunk chunk, RowState row) {
			this.chunk = chunk;
			this.row = row;
			memo = new long[chunk.data.length][];
			childMemo = new long[chunk.data.length][];
		}

		private void poll() {
			LmdbNativeProbeDeadline.poll(++ticks);
			if ((ticks & 0xff) == 0 && row.cancellation.isCancellationRequested()) {
				throw new CancellationException("factor projection cancelled");
			}
		}

		long child(NodePlan child, int parentLane) {
			NodeData data = chunk.data[child.ordinal];
			if (data.borrowed != null) {
				return data.borrowed.count(parentLane);
			}
			if (data.sharedWithParent) {
				return data.state.isSet(parentLane) ? lane(child, parentLane) : 0L;
			}
			// Per parent lane, a cached child sum; 0 means not yet computed, so a computed zero is
			// stored as -1.
			long[] parentMemo = childMemo[child.ordinal];
			if (parentMemo == null) {
				childMemo[child.ordinal] = parentMemo = new long[chunk.data[child.parent.ordinal].size];
			}
			// A cached -1 marks a computed sum of zero.
			long cached = parentMemo[parentLane];
			if (cached != 0) {
				return cached < 0 ? 0 : cached;
			}
			long sum = 0;
			int to = data.offsets[parentLane + 1];
			int at = data.state.nextSetBit(data.offsets[parentLane]);
			while (at >= 0 && at < to) {
				sum = FactorizedTail.addCounts(sum, lane(child, at));
				at = data.state.nextSetBit(at + 1);
			}
			parentMemo[parentLane] = sum == 0 ? -1 : sum;
			return sum;
		}

		long lane(NodePlan node, int at) {
			poll();
			NodeData data = chunk.data[node.ordinal];
			long[] laneMemo = memo[node.ordinal];
			if (laneMemo == null) {
				memo[node.ordinal] = laneMemo = new long[data.size];
			}
			long value = laneMemo[at];
			if (value != 0) {
				return value;
			}
			value = data.weight(at);
			for (var child : node.children) {
				value = FactorizedTail.multiplyCounts(value, child(child, at));
			}
			return laneMemo[at] = value;
		}

		/**
		 * Runs the full count pass once and reuses its subtree counts as the lane memo.
		 */
		long total() {
			if (!complete) {
				chunk.computeSubtreeCounts(row, false);
				for (int i = 0; i < memo.length; ++i) {
					memo[i] = chunk.data[i].subtreeCounts;
				}
				complete = true;
			}
			return chunk.totalRows;
		}

		long weight(PackedProjectionCursor projection) {
			return projection == null ? total() : weightWithout(projection, null);
		}

		/**
		 * Multiplicity of the current projection row: included lanes' weights times the sums of
		 * hidden children, leaving out one child whose members carry their own weights.
		 */
		long weightWithout(PackedProjectionCursor projection, NodePlan excluded) {
			if (projection == null) {
				return 1;
			}
			long mass = 1;
			for (var node : chunk.plan.nodes) {
				if (projection.included[node.ordinal]) {
					poll();
					int at = projection.lanes[node.ordinal];
					mass = FactorizedTail.multiplyCounts(mass, chunk.data[node.ordinal].weight(at));
					for (var child : node.children) {
						if ((excluded == null || child.ordinal != excluded.ordinal)
								&& !projection.included[child.ordinal]) {
							mass = FactorizedTail.multiplyCounts(mass, child(child, at));
						}
					}
				}
			}
			return mass;
		}
	}

	/**
	 * Serves the marginals of several outputs from each chunk, one output at a time in index
	 * order: each must be read to the end before the next starts. An output is read either as rows
	 * or as windows of a leaf's values under each prefix.
	 */
	static final class ChunkProjectionCursor implements NativeFactorProjections {
		final Plan plan;
		final RowState row;
		final Runtime runtime;
		final boolean ownsRuntime;
		final int[][] outputs;
		final boolean[] exact;
		final long[] demands;
		final long unionDemand;
		static final int PROJECTION_WINDOW = 256;
		final boolean windowsEnabled = Boolean
				.parseBoolean(System.getProperty("rdf4j.lmdb.packedProjectionWindows.enabled", "true"));
		/**
		 * Per output, the leaf whose values can be served as windows, with the mask of its
		 * ancestors as the prefix; null when other demanded slots prevent it.
		 */
		final NodePlan[] windowNodes;
		final long[] windowPrefixes;
		NodePlan windowNode;
		long[] windowIds;
		long[] windowWeights;
		long[] packedWindowIds;
		long[] packedWindowWeights;
		long[] presenceWeights;
		BorrowedFactorBatch.Cursor borrowedWindow;
		BorrowedFactorBatch.Source borrowedWindowSource;
		BorrowedFactorBatch borrowedWindowBatch;
		long borrowedWindowGeneration;
		int borrowedWindowParent;
		// Start of the current window in its value array, and the scalar cursor's index within it.
		int windowOffset;
		int scalarWindowAt;
		boolean scalarWindow;
		boolean borrowedParent;
		// Next lane and lane bound of the packed window walk under the current parent.
		int windowLane;
		int windowEnd;
		int windowSize;
		boolean windowMode;
		boolean changedPrefix;
		Chunk chunk;
		PackedProjectionCursor projection;
		/**
		 * active is the output being read, completed the last output finished in this chunk.
		 */
		int active = -1;
		int completed = -1;
		int tick;
		boolean scalarPending;
		boolean positioned;
		boolean closed;
		boolean started;
		boolean prefixPartitions;
		ProjectionCounts counts;
		long weight;

		ChunkProjectionCursor(Plan plan, RowState row, Runtime runtime, int[][] outputs, boolean[] exact) {
			this(plan, row, runtime, outputs, exact, true);
		}

		ChunkProjectionCursor(Plan plan, RowState row, Runtime runtime, int[][] outputs, boolean[] exact,
				boolean ownsRuntime) {
			this.plan = plan;
			this.row = row;
			this.runtime = runtime;
			this.ownsRuntime = ownsRuntime;
			this.outputs = new int[outputs.length][];
			this.exact = exact.clone();
			demands = new long[outputs.length];
			long union = 0;
			for (int index = 0; index < outputs.length; ++index) {
				this.outputs[index] = outputs[index].clone();
				demands[index] = localDemandedMask(plan, outputs[index]);
				union |= demands[index];
			}
			unionDemand = union;

			windowNodes = new NodePlan[outputs.length];
			windowPrefixes = new long[outputs.length];
			for (int index = 0; index < outputs.length; ++index) {
				NodePlan deepest = null;
				// The highest-ordinal demanded node must be a leaf, and every other demanded slot
				// must be one of its ancestors.
				for (var node : plan.nodes) {
					if ((demands[index] & (1L << node.slot)) != 0) {
						deepest = node;
					}
				}
				if (deepest == null || deepest.children.length != 0) {
					continue;
				}
				long prefix = 0;
				for (var node = deepest.parent; node != null; node = node.parent) {
					prefix |= 1L << node.slot;
				}
				if ((demands[index] & ~(prefix | 1L << deepest.slot)) != 0) {
					continue;
				}
				windowNodes[index] = deepest;
				windowPrefixes[index] = prefix;
			}
		}

		/**
		 * Lets chunks come from the projection builder, whose chunks may split one prefix's
		 * members across chunks; must be set before reading.
		 */
		@Override
		public void permitPrefixPartitions() {
			if (started || closed) {
				throw new IllegalStateException("partition permission must precede input");
			}
			prefixPartitions = true;
		}

		/**
		 * Moves to the next chunk with a live root lane, after checking that every output of the
		 * previous chunk was finished. Loss of adjacency coverage during a build becomes a query
		 * failure.
		 */
		@Override
		public boolean nextBatch() throws IOException {
			if (closed) {
				return false;
			}
			if (chunk != null && completed != outputs.length - 1) {
				throw new IllegalStateException("unfinished chunk projection");
			}
			started = true;
			try {
				if (row.cancellation.isCancellationRequested()) {
					close();
					return false;
				}
				while (true) {
					chunk = prefixPartitions ? runtime.nextProjectionChunk() : runtime.nextChunk();
					if (chunk == null) {
						close();
						return false;
					}
					// Skip chunks whose root has no live lane.
					NodeData rootData = chunk.data[plan.root.ordinal];
					if (rootData.state.nextSetBit(rootData.startLane()) < 0
							|| rootData.state.nextSetBit(rootData.startLane()) >= rootData.endLane()) {
						if (row.cancellation.isCancellationRequested()) {
							close();
							return false;
						}
						continue;
					}
					completed = -1;
					active = -1;
					positioned = false;
					projection = null;
					windowMode = false;
					windowSize = 0;
					borrowedParent = false;
					scalarWindow = false;
					borrowedWindowBatch = null;
					counts = new ProjectionCounts(chunk, row);
					return true;
				}
			} catch (PackedDecline decline) {
				close();
				throw new QueryEvaluationException("factor marginal lost adjacency coverage", decline);
			} catch (IOException | RuntimeException | Error failure) {
				try {
					close();
				} catch (Throwable closeFailure) {
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				}
				throw failure;
			}
		}

		/**
		 * Advances the given output's row marginal. A demand of zero yields one empty row per
		 * chunk. A borrowed window leaf is read through its windows instead of being materialized.
		 */
		@Override
		public boolean next(int outputIndex) {
			if (closed || chunk == null) {
				throw new IllegalStateException("no projection chunk");
			}
			Objects.checkIndex(outputIndex, outputs.length);
			try {
				LmdbNativeProbeDeadline.poll(++tick);
				if ((tick & 0xff) == 0 && row.cancellation.isCancellationRequested()) {
					close();
					return false;
				}
				positioned = false;
				if (outputIndex == completed) {
					return false;
				}

				// Borrowed window nodes are read through their windows instead of being materialized.
				NodePlan borrowed = windowNodes[outputIndex];
				if ((active == outputIndex && scalarWindow)
						|| (active != outputIndex && windowsEnabled && borrowed != null
								&& chunk.data[borrowed.ordinal].borrowed != null)) {
					return nextBorrowedScalar(outputIndex);
				}

				if (active != outputIndex) {
					// Starting an output requires the previous one to be completed.
					if (outputIndex != completed + 1 || active != completed) {
						throw new IllegalStateException("unfinished marginal");
					}
					materializeForScalar(demands[outputIndex]);
					active = outputIndex;
					scalarWindow = false;
					windowMode = false;
					// A zero demand yields a single empty row per chunk.
					projection = demands[outputIndex] == 0 ? null
							: new PackedProjectionCursor(chunk, demands[outputIndex], false, false);
					scalarPending = true;
				}
				if (windowMode) {
					throw new IllegalStateException("cannot switch projection traversal mode");
				}
				boolean advanced;
				if (projection == null) {
					advanced = scalarPending;
					scalarPending = false;
					weight = 0;
				} else {
					advanced = projection.next();
					weight = 0;
				}
				if (!advanced) {
					completed = active;
					return false;
				}
				positioned = true;
				return true;
			} catch (RuntimeException | Error failure) {
				try {
					close();
				} catch (Throwable closeFailure) {
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				}
				throw failure;
			}
		}

		/**
		 * Slot of the output's window leaf, or -1 when windows are off, there is none, or the leaf
		 * shares its parent's lanes.
		 */
		@Override
		public int windowColumn(int outputIndex) {
			if (closed || chunk == null) {
				throw new IllegalStateException("no projection chunk");
			}
			Objects.checkIndex(outputIndex, outputs.length);
			var node = windowNodes[outputIndex];
			return windowsEnabled && node != null && !chunk.data[node.ordinal].sharedWithParent ? node.slot : -1;
		}

		/**
		 * Steps one member at a time inside the current window, fetching the next window when this
		 * one is used up.
		 */
		private boolean nextBorrowedScalar(int outputIndex) {
			if (active == outputIndex && scalarWindow && scalarWindowAt + 1 < windowOffset + windowSize) {
				validateBorrowedWindow();
				++scalarWindowAt;
				positioned = true;
				return true;
			}
			if (advanceWindow(outputIndex, true) == 0) {
				return false;
			}
			scalarWindowAt = windowOffset;
			return true;
		}

		/**
		 * Expands demanded borrowed leaves into lanes and rebuilds the counts, since the lanes
		 * changed.
		 */
		private void materializeForScalar(long demand) {
			boolean deferred = false;
			for (var node : plan.nodes) {
				deferred |= chunk.data[node.ordinal].borrowed != null && (demand & (1L << node.slot)) != 0;
			}
			if (deferred) {
				chunk.materializeBorrowed(demand);
				counts = new ProjectionCounts(chunk, row);
			}
		}

		@Override
		public int nextWindow(int outputIndex) {
			return advanceWindow(outputIndex, false);
		}

		/**
		 * Returns the next window of up to 256 member values with their weights under the current
		 * prefix, or 0 when the output is finished. Borrowed leaves read through a cursor bound to
		 * the prefix's parent lane.
		 */
		private int advanceWindow(int outputIndex, boolean scalar) {
			if (closed || chunk == null) {
				throw new IllegalStateException("no projection chunk");
			}
			Objects.checkIndex(outputIndex, outputs.length);
			try {
				pollWindow();
				positioned = false;
				windowSize = 0;
				changedPrefix = false;
				if (outputIndex == completed) {
					return 0;
				}
				if (active != outputIndex) {
					if (outputIndex != completed + 1 || active != completed) {
						throw new IllegalStateException("unfinished marginal");
					}
					if (windowColumn(outputIndex) < 0) {
						throw new IllegalStateException("no packed window capability");
					}
					active = outputIndex;
					windowMode = true;
					scalarWindow = scalar;
					windowNode = windowNodes[outputIndex];
					projection = windowPrefixes[outputIndex] == 0 ? null
							: new PackedProjectionCursor(chunk, windowPrefixes[outputIndex], false, false);
					scalarPending = true;
					windowLane = -1;
					windowEnd = 0;
					borrowedParent = false;
					borrowedWindowBatch = null;
				} else if (!windowMode || scalarWindow != scalar) {
					throw new IllegalStateException("cannot switch projection traversal mode");
				}

				NodeData owner = chunk.data[windowNode.ordinal];
				if (owner.borrowed != null) {
					return advanceBorrowedWindow(owner);
				}
				// Moves through prefixes until one has live members under it.
				while (windowLane < 0 || windowLane >= windowEnd) {
					pollWindow();
					if (!nextWindowParent()) {
						completed = active;
						return 0;
					}
					int ownerBegin;
					if (windowNode.parent == null) {
						ownerBegin = owner.startLane();
						windowEnd = owner.endLane();
					} else {
						int lane = projection.lanes[windowNode.parent.ordinal];
						ownerBegin = owner.offsets[lane];
						windowEnd = owner.offsets[lane + 1];
					}
					windowLane = owner.state.nextSetBit(ownerBegin);
				}

				if (packedWindowIds == null) {
					packedWindowIds = new long[PROJECTION_WINDOW];
					packedWindowWeights = new long[PROJECTION_WINDOW];
				}
				windowIds = packedWindowIds;
				windowWeights = packedWindowWeights;
				windowOffset = 0;
				int size = 0;
				while (size < PROJECTION_WINDOW && windowLane >= 0 && windowLane < windowEnd) {
					windowIds[size] = owner.value(windowLane);
					// Non-exact outputs report weight 1 per member.
					windowWeights[size] = exact[active] ? owner.weight(windowLane) : 1;
					if (windowWeights[size] <= 0) {
						throw new IllegalStateException("nonpositive packed member weight");
					}
					++size;
					windowLane = owner.state.nextSetBit(windowLane + 1);
				}
				pollWindow();
				windowSize = size;
				positioned = true;
				return size;
			} catch (RuntimeException | Error failure) {
				try {
					close();
				} catch (Throwable closeFailure) {
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				}
				throw failure;
			}
		}

		private boolean nextWindowParent() {
			boolean advanced;
			if (projection == null) {
				advanced = scalarPending;
				scalarPending = false;
			} else {
				advanced = projection.next();
			}
			if (advanced) {
				changedPrefix = true;
				weight = 0;
			}
			return advanced;
		}

		/**
		 * Binds the borrowed cursor to each new prefix's parent lane and returns its windows until
		 * that parent has none left.
		 */
		private int advanceBorrowedWindow(NodeData owner) {
			while (true) {
				pollWindow();
				if (!borrowedParent) {
					if (!nextWindowParent()) {
						completed = active;
						return 0;
					}
					BorrowedFactorBatch carriers = owner.borrowed;
					int parentLane = projection.lanes[windowNode.parent.ordinal];
					if (borrowedWindowSource != carriers.source()) {
						BorrowedFactorBatch.Cursor previous = borrowedWindow;
						borrowedWindow = null;
						borrowedWindowSource = null;
						if (previous != null) {
							previous.close();
						}
						borrowedWindow = carriers.cursor(PROJECTION_WINDOW);
						borrowedWindowSource = carriers.source();
					}
					borrowedWindow.bind(carriers, parentLane);
					borrowedWindowBatch = carriers;
					borrowedWindowGeneration = carriers.generation();
					borrowedWindowParent = parentLane;
					borrowedParent = true;
				}
				int size = borrowedWindow.nextWindow();
				if (size == 0) {
					borrowedParent = false;
					continue;
				}
				windowOffset = borrowedWindow.windowStart();
				windowIds = borrowedWindow.windowValues();
				if (exact[active]) {
					windowWeights = borrowedWindow.windowWeights();
				} else {
					if (presenceWeights == null) {
						presenceWeights = new long[PROJECTION_WINDOW];
						Arrays.fill(presenceWeights, 1);
					}
					windowWeights = presenceWeights;
				}
				pollWindow();
				windowSize = size;
				positioned = true;
				return size;
			}
		}

		/**
		 * Throws when the borrowed batch was reset after the window was read.
		 */
		private void validateBorrowedWindow() {
			if (borrowedWindowBatch != null) {
				if (borrowedWindowBatch.generation() != borrowedWindowGeneration) {
					throw new IllegalStateException("borrowed projection source was reset");
				}
				borrowedWindowBatch.count(borrowedWindowParent);
			}
		}

		private void pollWindow() {
			LmdbNativeProbeDeadline.poll(++tick);
			if (row.cancellation.isCancellationRequested()) {
				throw new CancellationException("packed projection window cancelled");
			}
		}

		private void checkWindow() {
			if (closed || !positioned || !windowMode || windowSize == 0) {
				throw new IllegalStateException("no packed projection window");
			}
			validateBorrowedWindow();
		}

		@Override
		public long[] windowValues() {
			checkWindow();
			return windowIds;
		}

		@Override
		public long[] windowWeights() {
			checkWindow();
			return windowWeights;
		}

		@Override
		public int windowStart() {
			checkWindow();
			return windowOffset;
		}

		@Override
		public boolean windowPrefixChanged() {
			checkWindow();
			return changedPrefix;
		}

		/**
		 * Multiplicity of the prefix without the window leaf; a member's row count is its weight
		 * times this scale, so weight 2 under scale 6 gives 12 rows.
		 */
		@Override
		public long windowScale() {
			checkWindow();
			if (!exact[active]) {
				return 1;
			}
			try {
				pollWindow();
				if (weight == 0) {
					weight = counts.weightWithout(projection, windowNode);
				}
				return weight;
			} catch (RuntimeException | Error failure) {
				try {
					close();
				} catch (Throwable closeFailure) {
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				}
				throw failure;
			}
		}

		/**
		 * Only slots requested by the active output may be read; the window leaf's value is only
		 * readable when the window is read member by member.
		 */
		@Override
		public long value(int canonicalSlot) {
			if (!positioned || closed) {
				throw new IllegalStateException("unpositioned marginal");
			}
			boolean selected = false;
			for (int slot : outputs[active]) {
				if (slot == canonicalSlot) {
					selected = true;
					break;
				}
			}
			if (!selected) {
				throw new IllegalArgumentException("unrequested projection slot");
			}
			if (windowMode && canonicalSlot == windowNode.slot) {
				if (!scalarWindow) {
					throw new IllegalStateException("read varying slot from window");
				}
				validateBorrowedWindow();
				return windowIds[scalarWindowAt];
			}
			return LmdbNativePackedFtree.projectedValue(plan, row, chunk, projection, canonicalSlot);
		}

		/**
		 * Exact outputs report the number of joined rows behind the current row, computed once per
		 * row; others report 1.
		 */
		@Override
		public long multiplicity() {
			if (!positioned || closed) {
				throw new IllegalStateException("unpositioned marginal");
			}
			try {
				if (windowMode) {
					if (!scalarWindow) {
						throw new IllegalStateException("window weight belongs to each member");
					}
					return exact[active]
							? FactorizedTail.multiplyCounts(windowWeights[scalarWindowAt], windowScale()) : 1L;
				}
				if (!exact[active]) {
					return 1;
				}
				if (row.cancellation.isCancellationRequested()) {
					throw new CancellationException("factor projection cancelled");
				}
				if (weight == 0) {
					weight = counts.weight(projection);
				}
				return weight;
			} catch (RuntimeException | Error failure) {
				try {
					close();
				} catch (Throwable closeFailure) {
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				}
				throw failure;
			}
		}

		/**
		 * Drops every chunk reference, closes the borrowed cursor, and closes the runtime only
		 * when this cursor owns it.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			chunk = null;
			projection = null;
			counts = null;
			windowNode = null;
			presenceWeights = null;
			packedWindowWeights = null;
			packedWindowIds = null;
			windowWeights = null;
			windowIds = null;
			borrowedWindowBatch = null;
			Throwable failure = null;
			try {
				if (borrowedWindow != null) {
					borrowedWindow.close();
				}
			} catch (RuntimeException | Error closeFailure) {
				failure = closeFailure;
			} finally {
				borrowedWindow = null;
				borrowedWindowSource = null;
			}
			try {
				if (ownsRuntime) {
					runtime.close();
				}
			} catch (RuntimeException | Error closeFailure) {
				if (failure == null) {
					failure = closeFailure;
				} else if (failure != closeFailure) {
					failure.addSuppressed(closeFailure);
				}
			}
			if (failure instanceof RuntimeException runtimeFailure) {
				throw runtimeFailure;
			}
			if (failure instanceof Error error) {
				throw error;
			}
		}
	}

    /**
     * Enumerates rows over the non-borrowed nodes of each chunk and binds borrowed leaves as
     * factors keyed by their parent lane, so their neighbour groups are never expanded.
     */
    static final class GroupedRowCursor implements LmdbNativeFactorCursor {
        final Plan plan;
        final RowState row;
        final Runtime runtime;
        final boolean ownsRuntime;
        final FactorEnvironment factors;
        final int mark;
        Chunk chunk;
        PackedProjectionCursor prefix;
        boolean closed;
        int tick;

        GroupedRowCursor(Plan plan, RowState row, Runtime runtime) {
            this(plan, row, runtime, true);
        }

        GroupedRowCursor(Plan plan, RowState row, Runtime runtime, boolean ownsRuntime) {
            this.ownsRuntime = ownsRuntime;
            this.plan = plan;
            this.row = row;
            this.runtime = runtime;
            factors = new FactorEnvironment(row.slots.length);
            mark = row.mark();
        }

        @Override
        public boolean next() throws IOException {
            if (closed) {
                return false;
            }
            try {
                while (true) {
                    if (LmdbNativeFactorRows.cancelled(row, ++tick)) {
                        close();
                        return false;
                    }
                    factors.clear();
                    row.rollback(mark);
                    if (chunk == null) {
                        chunk = runtime.nextChunk();
                        if (chunk == null) {
                            close();
                            return false;
                        }
                        // Nodes without borrowed groups are enumerated as scalars; their ancestors
                        // come along with them.
                        long scalarMask = 0L;
                        for (NodeData node : chunk.data) {
                            if (node.borrowed == null) {
                                scalarMask |= 1L << node.plan.slot;
                            }
                        }
                        prefix = new PackedProjectionCursor(chunk, scalarMask, false);
                    }
                    if (prefix.next()) {
                        break;
                    }
                    chunk = null;
                }
                // Fixed constants and scalar node values go into the row; each borrowed leaf is
                // bound as its groups under the parent's current lane.
                for (int i = 0; i < plan.fixedSlots.length; i++) {
                    row.bind(plan.fixedSlots[i], plan.fixedValues[i]);
                }
                for (NodeData node : chunk.data) {
                    if (node.borrowed == null) {
                        row.bind(node.plan.slot, node.value(prefix.lanes[node.plan.ordinal]));
                    } else {
                        factors.bind(node.plan.slot, node.borrowed, prefix.lanes[node.plan.parent.ordinal],
                                1L << node.plan.parent.slot);
                    }
                }
                return true;
            } catch (PackedDecline lostCoverage) {
                close();
                throw new QueryEvaluationException("factor transport lost adjacency coverage", lostCoverage);
            } catch (IOException | RuntimeException | Error failure) {
                try {
                    close();
                } catch (Throwable closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
        }

        @Override
        public long multiplicity() {
            // Product of the scalar lanes' weights; borrowed factors carry their own counts.
            return prefix.weight();
        }

        @Override
        public FactorEnvironment factors() {
            return factors;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            factors.clear();
            try {
                if (ownsRuntime) {
                    runtime.close();
                }
            } finally {
                row.rollback(mark);
            }
        }
    }

    /**
     * Expands a single exact projection into rows. A row of multiplicity 3 is returned three times
     * unless the caller takes the count with multiplicity(), which returns 3 and drops the pending
     * repeats.
     */
    static final class ProjectedRowCursor implements FactorizedRowCursor {
        final RowState row;
        final int[] outputSlots;
        final int baseMark;
        final NativeFactorProjections input;
        long repeatRemaining;
        boolean batch;
        boolean closed;
        int ticks;

        ProjectedRowCursor(Plan plan, RowState row, Runtime runtime, int[] outputSlots) {
            this.row = row;
            this.outputSlots = outputSlots.clone();
            baseMark = row.mark();
            input = new ChunkProjectionCursor(plan, row, runtime, new int[][] { outputSlots }, new boolean[] { true });
        }

        @Override
        public long multiplicity() {
            long weight = repeatRemaining + 1;
            repeatRemaining = 0;
            return weight;
        }

        @Override
        public boolean next() throws IOException {
            if (closed) {
                return false;
            }
            try {
                if (repeatRemaining > 0) {
                    LmdbNativeProbeDeadline.poll(++ticks);
                    if ((ticks & 0xff) == 0 && row.cancellation.isCancellationRequested()) {
                        close();
                        return false;
                    }
                    repeatRemaining--;
                    install();
                    return true;
                }
                while (true) {
                    if (!batch) {
                        batch = input.nextBatch();
                        if (!batch) {
                            close();
                            return false;
                        }
                    }
                    if (input.next(0)) {
                        repeatRemaining = input.multiplicity() - 1;
                        install();
                        return true;
                    }
                    batch = false;
                }
            } catch (IOException | RuntimeException | Error failure) {
                try {
                    close();
                } catch (Throwable closing) {
                    if (closing != failure) {
                        failure.addSuppressed(closing);
                    }
                }
                throw failure;
            }
        }

        /**
         * Unbound projection values (-1) are left unbound in the row.
         */
        private void install() {
            row.rollback(baseMark);
            for (int slot : outputSlots) {
                long id = input.value(slot);
                if (id != -1L) {
                    row.bind(slot, id);
                }
            }
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                input.close();
            } finally {
                row.rollback(baseMark);
            }
        }
    }

    /**
     * Expands every tuple of every chunk. By default a tuple's weight becomes repeats of one row;
     * with orderedOccurrences each node's weight is replayed as repeated lane visits in order,
     * which reserves query memory first.
     */
    static final class PackedRowCursor implements FactorizedRowCursor {
        final Plan plan;
        final RowState row;
        final Runtime runtime;
        final int baseMark;
        final boolean ownsRuntime;
        final boolean orderedOccurrences;
        final long[] nodeRepeats;
        final LmdbQueryMemoryManager.Reservation replayMemory;
        Chunk chunk;
        int[] lanes;
        long repeatRemaining;
        final BorrowedFactorBatch.Cursor[] borrowedReaders;
        int cancellationTick;
        boolean initialized;
        boolean closed;

        @Override
        public long multiplicity() {
            long transferred = repeatRemaining + 1;
            repeatRemaining = 0;
            return transferred;
        }

        PackedRowCursor(Plan plan, RowState row, Runtime runtime) {
            this(plan, row, runtime, true, false);
        }

        PackedRowCursor(Plan plan, RowState row, Runtime runtime, boolean ownsRuntime,
                boolean orderedOccurrences) {
            this.plan = plan;
            this.row = row;
            this.runtime = runtime;
            baseMark = row.mark();
            this.ownsRuntime = ownsRuntime;
            this.orderedOccurrences = orderedOccurrences;
            // The ordered mode reserves 128 plus 24 per node from the query memory ledger and
            // fails when the reservation is refused.
            replayMemory = orderedOccurrences ? row.memoryScope
                    .ledger(LmdbNativeHashJoin.queryMemory())
                    .reserve(128L + 24L * plan.nodes.length, null) : null;
            if (orderedOccurrences && replayMemory == null)
                throw new QueryEvaluationException(
                        "Query memory limit cannot retain ordered packed cursor state");
            try {
                nodeRepeats = orderedOccurrences ? new long[plan.nodes.length] : null;
                lanes = new int[plan.nodes.length];
                borrowedReaders = new BorrowedFactorBatch.Cursor[plan.nodes.length];
                Arrays.fill(lanes, -1);
            } catch (RuntimeException | Error failure) {
                if (replayMemory != null)
                    replayMemory.close();
                throw failure;
            }
        }

        /**
         * A decline while opening returns null; a decline after opening becomes a query failure in
         * next.
         */
        static PackedRowCursor open(Plan plan, RowState row) throws IOException {
            try {
                Runtime runtime = Runtime.open(plan, row);
                return runtime == null ? null : new PackedRowCursor(plan, row, runtime);
            } catch (PackedDecline decline) {
                return null;
            }
        }

        @Override
        public boolean next() throws IOException {
            LmdbNativeProbeDeadline.poll(++cancellationTick);
            row.cancellation.poll(cancellationTick);
            if (closed) {
                return false;
            }
            if (repeatRemaining > 0) {
                repeatRemaining--;
                installCurrentRow();
                return true;
            }
            while (true) {
                if (chunk == null) {
                    try {
                        chunk = runtime.nextChunk();
                    } catch (PackedDecline decline) {
                        throw new QueryEvaluationException(
                                "packed f-tree lost complete adjacency coverage during execution",
                                decline);
                    }
                    if (chunk == null) {
                        close();
                        return false;
                    }
                    initialized = false;
                }
                // An exhausted chunk resets the lanes and moves on to the next chunk.
                boolean has = !initialized ? initializeTuple() : advanceTuple();
                initialized = true;
                if (!has) {
                    chunk = null;
                    Arrays.fill(lanes, -1);
                    continue;
                }
                // Ordered replay emits one row per step, since the weights are replayed as
                // repeats.
                long multiplicity = orderedOccurrences ? 1 : tupleMultiplicity();
                if (multiplicity != 0) {
                    repeatRemaining = multiplicity - 1;
                    installCurrentRow();
                    return true;
                }
            }
        }

        private boolean initializeTuple() {
            Arrays.fill(lanes, -1);
            for (NodePlan node : plan.nodes) {
                int lane = firstLane(node);
                if (lane < 0)
                    return false;
                lanes[node.ordinal] = lane;
                if (orderedOccurrences)
                    nodeRepeats[node.ordinal] = nodeWeight(node) - 1;
            }
            return true;
        }

        /**
         * In ordered mode a node with repeats left revisits the same lane, so a deepest lane of
         * weight 3 is emitted three times before the walk advances.
         */
        private boolean advanceTuple() {
            for (int ordinal = plan.nodes.length - 1; ordinal >= 0; ordinal--) {
                NodePlan node = plan.nodes[ordinal];
                boolean repeat = orderedOccurrences && nodeRepeats[ordinal] > 0;
                int next = repeat ? lanes[ordinal] : nextLane(node, lanes[ordinal] + 1);
                if (next >= 0) {
                    lanes[ordinal] = next;
                    if (orderedOccurrences)
                        nodeRepeats[ordinal] = repeat ? nodeRepeats[ordinal] - 1
                                : nodeWeight(node) - 1;
                    boolean resetOk = true;
                    for (int later = ordinal + 1; later < plan.nodes.length; later++) {
                        NodePlan laterNode = plan.nodes[later];
                        int first = firstLane(laterNode);
                        if (first < 0) {
                            resetOk = false;
                            break;
                        }
                        lanes[later] = first;
                        if (orderedOccurrences)
                            nodeRepeats[later] = nodeWeight(laterNode) - 1;
                    }
                    if (resetOk) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * A borrowed leaf's reader is bound to the parent lane, and 0 stands for "has a current
         * member"; its value and weight come from the reader.
         */
        private int firstLane(NodePlan node) {
            NodeData d = chunk.data[node.ordinal];
            if (node.parent == null) {
                return d.state.nextSetBit(d.startLane());
            }
            int parentLane = lanes[node.parent.ordinal];
            if (parentLane < 0) {
                return -1;
            }
            if (d.borrowed != null) {
                BorrowedFactorBatch.Cursor reader = borrowedReaders[node.ordinal];
                if (reader == null) {
                    reader = d.borrowed.cursor(256);
                    borrowedReaders[node.ordinal] = reader;
                }
                reader.bind(parentLane);
                return reader.next() ? 0 : -1;
            }
            if (d.sharedWithParent) {
                return d.state.isSet(parentLane) ? parentLane : -1;
            }
            int from = d.offsets[parentLane];
            int to = d.offsets[parentLane + 1];
            int lane = d.state.nextSetBit(from);
            return lane >= 0 && lane < to ? lane : -1;
        }

        private int nextLane(NodePlan node, int from) {
            NodeData d = chunk.data[node.ordinal];
            if (node.parent == null) {
                int lane = d.state.nextSetBit(from);
                return lane >= 0 && lane < d.endLane() ? lane : -1;
            }
            if (d.borrowed != null)
                return borrowedReaders[node.ordinal].next() ? 0 : -1;
            if (d.sharedWithParent)
                return -1;
            int parentLane = lanes[node.parent.ordinal];
            int to = d.offsets[parentLane + 1];
            int lane = d.state.nextSetBit(Math.max(from, d.offsets[parentLane]));
            return lane >= 0 && lane < to ? lane : -1;
        }

        /**
         * Product of every node's current weight, with borrowed leaves contributing the reader's
         * weight.
         */
        private long tupleMultiplicity() {
            long weight = 1;
            for (NodePlan node : plan.nodes) {
                NodeData d = chunk.data[node.ordinal];
                weight = FactorizedTail.multiplyCounts(weight,
                        d.borrowed == null ? d.weight(lanes[node.ordinal])
                                : borrowedReaders[node.ordinal].weight());
            }
            return weight;
        }

        private long nodeWeight(NodePlan node) {
            NodeData data = chunk.data[node.ordinal];
            return data.borrowed == null ? data.weight(lanes[node.ordinal])
                    : borrowedReaders[node.ordinal].weight();
        }

        /**
         * Rebinds fixed constants and every node's current value from the base mark.
         */
        private void installCurrentRow() {
            row.rollback(baseMark);
            for (int i = 0; i < plan.fixedSlots.length; i++)
                row.bind(plan.fixedSlots[i], plan.fixedValues[i]);
            for (NodePlan node : plan.nodes) {
                NodeData d = chunk.data[node.ordinal];
                row.bind(node.slot, d.borrowed == null ? d.value(lanes[node.ordinal])
                        : borrowedReaders[node.ordinal].value());
            }
        }

        @Override
        public void close() {
            if (closed)
                return;
            closed = true;
            // Rolls back the row first, then closes readers, the runtime when owned, and the
            // memory reservation, each even if an earlier close throws.
            row.rollback(baseMark);
            try {
                for (BorrowedFactorBatch.Cursor reader : borrowedReaders) {
                    if (reader != null)
                        reader.close();
                }
            } finally {
                try {
                    if (ownsRuntime)
                        runtime.close();
                } finally {
                    if (replayMemory != null)
                        replayMemory.close();
                }
            }
        }
    }

}
