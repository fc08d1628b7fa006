/*
 * Evaluates a multi-way join by splitting its ordered children into a flat prefix, joined row by
 * row, and a tail of branches that read only prefix slots, so each tail child is evaluated once
 * per prefix row and memoized by the slots it reads. The static analysis (analyzeSplit,
 * plannedFlatCount and the order selectors) decides where the prefix ends. tryCreate then builds
 * one TailBranch per tail depth, with a role of enumerate, count or exists, and sets aside filters
 * that read only prefix slots. openPrefix picks a singleton, a keys-only root stream, a chunk
 * pipeline, the memoized ChunkedPrefixCursor or a plain chain. Cursor and FlatCursor advance the
 * prefix, ask every branch for a TailResult, multiply counts into a row multiplicity and walk
 * enumeration results with an odometer kept in arrays shared on the engine. A refused result makes
 * Cursor switch to the ordinary suffix for that prefix row, while FlatCursor throws
 * EnumMaterializationRefused.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.OptionalDouble;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Factorized-rows join engine: a flat join chain over the prefix, then tail branches that either enumerate output
 * values, count matches, or test existence, memoized per tail key. Each prefix row carries the product of the counting
 * branches as its multiplicity and the cross product of the enumerating branches as its value groups.
 *
 * <p>
 * A refused tail result switches the cursor to the ordinary suffix for that prefix row.
 */
@Experimental
final class LmdbNativeFactorizedRows {

    static final AtomicLong ENGAGED = new AtomicLong();
    /** Counter handed to the shared memo budget. */
    static final AtomicLong MEMO_BYPASSES = new AtomicLong();
    /**
     * Enumeration tail results left unmemoized because their adjacency is cache-backed.
     */
    static final AtomicLong CACHE_BACKED_MEMO_SKIPS = new AtomicLong();

    /**
     * Rows per pattern-cursor fill; at four longs per quad a full batch takes 4096 longs, the size
     * of quadBuffer and of each chunked-prefix batch array.
     */
    static final int BATCH_ROWS = 1024;
    static final int MEMO_MAX_ENTRIES = 65536;
    static final int MEMO_MAX_VALUES = 1_048_576;
    /**
     * Branch roles, fixed once per branch by tryCreate: ENUM when the child freshly binds a
     * projected slot, otherwise EXISTS under DISTINCT and COUNT without it.
     */
    static final int ROLE_ENUM = 0;
    static final int ROLE_COUNT = 1;
    static final int ROLE_EXISTS = 2;

    /**
     * Each switch reads its system property on every call; any value except the exact string
     * "false", including an unset property, leaves the feature on.
     */
    static boolean enabled() {
        return !"false".equals(System.getProperty("rdf4j.lmdb.factorizedRows.enabled"));
    }

    static boolean chunkedPrefixEnabled() {
        return !"false".equals(System.getProperty("rdf4j.lmdb.factorizedRows.chunkedPrefix.enabled"));
    }

    static boolean keysOnlyRootEnabled() {
        return !"false".equals(System.getProperty("rdf4j.lmdb.factorizedRows.keysOnlyRoot.enabled"));
    }

    /** Shared fill buffer for tail pattern scans. */
    final long[] quadBuffer = new long[4096];

    final MultiJoinPlan plan;
    final MultiJoinPlan.OrderedPlan derived;
    /**
     * Number of ordered children joined in the prefix; the children at depths flatCount to n-1
     * become branches, in the same order.
     */
    final int flatCount;
    /** Non-null only when the chunked prefix is enabled and every prefix depth is a pattern. */
    final PrefixDepth[] prefixDepths;
    final TailBranch[] branches;
    /** Tail-depth filters that read no fresh tail slot: applied once per prefix row. */
    final NativeBooleanFilter[] prefixOnlyTailFilters;
    /**
     * Per-row state shared by the cursors: the first enumCount entries hold the current row's
     * non-empty enumeration results and their branches in plan order, and odometer holds the
     * current match index into each.
     */
    final TailResult[] enumResults;
    final TailBranch[] enumBranches;
    final int[] odometer;
    /**
     * The single budget charged by every branch and chunked prefix depth of this engine; tryCreate
     * hands it to them after construction.
     */
    final FactorizedTail.MemoBudget memoBudget;
    final LmdbNativeAttemptMetrics metrics;
    /**
     * Set by openPrefix or openFrom and read by describeEngagement, so only the most recently
     * opened prefix is reported.
     */
    String prefixStrategy = "chain";
    /**
     * Non-null only under DISTINCT with the feature on and a root pattern that passes
     * detectKeysOnlyRoot.
     */
    KeysOnlyRoot keysOnlyRoot;
    int mergeStages;

    /**
     * Guards recordEngagement so the mode is marked and the metric counted at most once per
     * engine.
     */
    boolean engagementRecorded;
    /** Makes the prefix-only tail filters close only once, whichever cursor closes first. */
    boolean prefixOnlyTailFiltersClosed;

    private LmdbNativeFactorizedRows(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, int flatCount,
            PrefixDepth[] prefixDepths, TailBranch[] branches, NativeBooleanFilter[] prefixOnlyTailFilters) {
        // Uses direct attempt metrics when the caller supplies none.
        this(plan, derived, flatCount, prefixDepths, branches, prefixOnlyTailFilters,
                LmdbNativeAttemptMetrics.direct());
    }

    private LmdbNativeFactorizedRows(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, int flatCount,
            PrefixDepth[] prefixDepths, TailBranch[] branches, NativeBooleanFilter[] prefixOnlyTailFilters,
            LmdbNativeAttemptMetrics metrics) {
        // Sizes the per-row arrays at branches.length, the most enumeration results a single
        // prefix row can carry; the memo budget reports bypasses to MEMO_BYPASSES and to these
        // metrics.
        this.plan = plan;
        this.derived = derived;
        this.flatCount = flatCount;
        this.prefixDepths = prefixDepths;
        this.branches = branches;
        this.prefixOnlyTailFilters = prefixOnlyTailFilters;
        this.metrics = metrics;
        this.memoBudget = new FactorizedTail.MemoBudget(MEMO_BYPASSES, metrics);
        this.enumResults = new TailResult[branches.length];
        this.enumBranches = new TailBranch[branches.length];
        this.odometer = new int[branches.length];
    }

    /**
     * Creates the engine, or {@code null} when the plan has no factorizable tail so the caller falls through to its
     * ordinary pipeline.
     *
     * @param distinct
     *            whether the projection is deduplicated; tail branches without output slots then only test existence.
     */
    static LmdbNativeFactorizedRows tryCreate(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, RowState row,
            long seedMask, int[] sourceSlots, boolean distinct) {
        // Forwards with no required prefix slots and no minimum flat depth.
        return tryCreate(plan, derived, row, seedMask, sourceSlots, distinct, 0L, 0,
                LmdbNativeAttemptMetrics.direct());
    }

    /**
     * Selects the ordered plan for factorization: the base order, then a component-prefix reorder, then an optional
     * improvement from {@link LmdbNativeFactorizedReorder}.
     */
    static MultiJoinPlan.OrderedPlan selectFactorizedOrder(MultiJoinPlan plan, long seedMask, long requiredPrefixMask,
            int minimumFlatCount) {
        // Each stage gets the previous stage's choice; the final reorder step may return null,
        // which keeps the component-prefix result.
        MultiJoinPlan.OrderedPlan selected = selectFactorizedOrderBase(plan, seedMask, requiredPrefixMask,
                minimumFlatCount);
        selected = selectOrderedComponentPrefix(plan, selected, seedMask, requiredPrefixMask, minimumFlatCount);
        MultiJoinPlan.OrderedPlan improved = LmdbNativeFactorizedReorder
                .improveRows(plan, selected, seedMask, requiredPrefixMask, minimumFlatCount);
        return improved != null ? improved : selected;
    }

    /**
     * Within each run of reorderable children, moves those producing slots demanded by the required prefix
     * (transitively through filters and reads) ahead of the rest. The candidate is accepted only if it lowers the
     * planned flat count.
     */
    private static MultiJoinPlan.OrderedPlan selectOrderedComponentPrefix(MultiJoinPlan plan,
            MultiJoinPlan.OrderedPlan incumbent, long seedMask, long requiredPrefixMask, int minimumFlatCount) {
        // Nothing to reorder when the required prefix adds no slots beyond the seed, or when the
        // plan cannot replay rows in a changed encounter order.
        if ((requiredPrefixMask & ~seedMask) == 0L || !SlotPlan.encounterOrderReplaySafe(plan)) {
            return incumbent;
        }
        for (MaskedFilter filter : plan.filters) {
            // A filter mask with the sign bit set keeps the incumbent order unchanged.
            if (filter.mask < 0L) {
                return incumbent;
            }
        }
        SlotPlan[] order = incumbent.order;
        SlotPlan[] candidate = order.clone();
        // Runs are searched only from minimumFlatCount onward, so depths that must stay flat are
        // never moved.
        int start = minimumFlatCount;
        while (start < order.length) {
            if (!reorderableOrderComponent(order[start], seedMask)) {
                start++;
                continue;
            }
            // end is one past the last reorderable child of this run.
            int end = start + 1;
            while (end < order.length && reorderableOrderComponent(order[end], seedMask)) {
                end++;
            }
            // Closes the demand to a fixpoint: a filter touching a demanded slot demands all its
            // slots, and a child in the run producing a demanded slot demands everything it
            // produces and reads. Example: required {x}; a filter on {x,y} adds y; a child
            // producing y and reading z adds z; the loop repeats until no bit changes.
            long demanded = requiredPrefixMask & ~seedMask;
            long previous;
            do {
                previous = demanded;
                for (MaskedFilter filter : plan.filters) {
                    if ((filter.mask & demanded) != 0L) {
                        demanded |= filter.mask;
                    }
                }
                for (int depth = start; depth < end; depth++) {
                    if ((order[depth].producedMask() & demanded) != 0L) {
                        demanded |= order[depth].producedMask()
                                | LmdbNativeAggregateCompiler.memoReadMask(order[depth]);
                    }
                }
            } while (demanded != previous);
            // Stable partition of the run: demanded producers first, the rest after, each group
            // keeping its original relative order.
            int at = start;
            for (int depth = start; depth < end; depth++) {
                if ((order[depth].producedMask() & demanded) != 0L) {
                    candidate[at++] = order[depth];
                }
            }
            for (int depth = start; depth < end; depth++) {
                if ((order[depth].producedMask() & demanded) == 0L) {
                    candidate[at++] = order[depth];
                }
            }
            start = end;
        }
        // Equal arrays mean no child moved, so no new derivation is needed.
        if (Arrays.equals(order, candidate)) {
            return incumbent;
        }
        MultiJoinPlan.OrderedPlan derived = plan.deriveExplicit(seedMask, candidate);
        // The candidate is kept only when its planned flat count is strictly lower; a tie keeps
        // the incumbent.
        return plannedFlatCountFor(plan, derived, seedMask, requiredPrefixMask,
                minimumFlatCount) < plannedFlatCountFor(plan, incumbent, seedMask, requiredPrefixMask,
                        minimumFlatCount) ? derived : incumbent;
    }

    private static boolean reorderableOrderComponent(SlotPlan child, long seedMask) {
        // A child qualifies when it can be flattened, always produces every slot it declares, has
        // known reads (the -1 marker for unknown reads fails reads >= 0), and reads nothing beyond
        // its own slots and the seed, so moving it inside a run cannot leave it without inputs.
        long reads = LmdbNativeAggregateCompiler.memoReadMask(child);
        return SlotPlan.canFlatten(child)
                && SlotPlan.assuredMask(child) == child.producedMask()
                && reads >= 0L
                && (reads & ~(child.producedMask() | seedMask)) == 0L;
    }

    private static MultiJoinPlan.OrderedPlan selectFactorizedOrderBase(MultiJoinPlan plan, long seedMask,
            long requiredPrefixMask, int minimumFlatCount) {
        // Starts from the factorized derivation and loops: a flat count covering every child
        // returns the ordinary derived plan; a flat count that fits ahead of the sunk children
        // accepts the derivation; otherwise the order is re-derived restricted to that flat count
        // and analysed again.
        MultiJoinPlan.OrderedPlan derived = plan.derivedFactorizedPlan(seedMask);
        while (true) {
            int n = derived.order.length;
            Split split = analyzeSplit(plan, derived, seedMask);
            int flatCount = split == null
                    ? n
                    : plannedFlatCount(split, requiredPrefixMask, minimumFlatCount);
            if (flatCount == n) {
                return plan.derivedPlan(seedMask);
            }
            if (flatCount <= n - derived.sunkCount) {
                return derived;
            }
            derived = plan.deriveFactorizedRestricted(seedMask, derived.order, flatCount);
        }
    }

    static int plannedFlatCountFor(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, long seedMask,
            long requiredPrefixMask, int minimumFlatCount) {
        // Flat count tryCreate would use for this order; the full length when the split finds no
        // tail.
        Split split = analyzeSplit(plan, derived, seedMask);
        return split == null
                ? derived.order.length
                : plannedFlatCount(split, requiredPrefixMask, minimumFlatCount);
    }

    private static int plannedFlatCount(Split split, long requiredPrefixMask, int minimumFlatCount) {
        // Raises the analysed flat count to the minimum, then to one past the deepest tail depth
        // that freshly binds a required-prefix slot, since those slots must be bound in the
        // prefix. Example: analysed 2, minimum 1, five children, fresh[3] holds a required slot:
        // the result is 4; if it were fresh[4], the result 5 equals n and tryCreate gives up.
        int n = split.fresh.length;
        int flatCount = Math.max(split.flatCount, minimumFlatCount);
        for (int d = flatCount; d < n; d++) {
            if ((split.fresh[d] & requiredPrefixMask) != 0L) {
                flatCount = d + 1;
            }
        }
        return flatCount;
    }

    static LmdbNativeFactorizedRows tryCreate(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, RowState row,
            long seedMask, int[] sourceSlots, boolean distinct, long requiredPrefixMask) {
        // Variant taking required prefix slots but no minimum flat depth.
        return tryCreate(plan, derived, row, seedMask, sourceSlots, distinct, requiredPrefixMask, 0,
                LmdbNativeAttemptMetrics.direct());
    }

    static LmdbNativeFactorizedRows tryCreate(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, RowState row,
            long seedMask, int[] sourceSlots, boolean distinct, long requiredPrefixMask,
            LmdbNativeAttemptMetrics metrics) {
        return tryCreate(plan, derived, row, seedMask, sourceSlots, distinct, requiredPrefixMask, 0, metrics);
    }

    /**
     * Creates the engine with at least one flat prefix depth, for a prefix opened from an external root cursor.
     */
    static LmdbNativeFactorizedRows tryCreateFromExternalRoot(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived,
            RowState row, long seedMask, int[] sourceSlots, boolean distinct) {
        return tryCreateFromExternalRoot(plan, derived, row, seedMask, sourceSlots, distinct,
                LmdbNativeAttemptMetrics.direct());
    }

    static LmdbNativeFactorizedRows tryCreateFromExternalRoot(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived,
            RowState row, long seedMask, int[] sourceSlots, boolean distinct, LmdbNativeAttemptMetrics metrics) {
        // A minimum flat count of 1 keeps the root child in the prefix so the external root cursor
        // can feed it.
        return tryCreate(plan, derived, row, seedMask, sourceSlots, distinct, 0L, 1, metrics);
    }

    private static LmdbNativeFactorizedRows tryCreate(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived,
            RowState row, long seedMask, int[] sourceSlots, boolean distinct, long requiredPrefixMask,
            int minimumFlatCount, LmdbNativeAttemptMetrics metrics) {
        // Returns null both when the split finds no tail and when required prefix slots pull every
        // child into the prefix.
        Split split = analyzeSplit(plan, derived, seedMask);
        if (split == null) {
            return null;
        }
        SlotPlan[] order = derived.order;
        int n = order.length;
        long[] fresh = split.fresh;
        long[] reads = split.reads;

        int flatCount = plannedFlatCount(split, requiredPrefixMask, minimumFlatCount);
        if (flatCount == n) {
            return null;
        }

        MaskedFilter[] filters = plan.filters;
        int[] filterDepth = derived.filterDepth;
        // Bit set of projected slots; a branch is ENUM exactly when its fresh slots intersect it.
        long outputMask = outputMask(sourceSlots);

        TailBranch[] branches = new TailBranch[n - flatCount];
        ArrayList<NativeBooleanFilter> prefixOnly = new ArrayList<>();
        // Builds one branch per tail depth, so branches[i] is always the child at depth flatCount
        // + i.
        for (int d = flatCount; d < n; d++) {
            SlotPlan step = order[d];
            PatternPlan pattern = step instanceof PatternPlan physical ? physical : null;
            SlotPlan lexical = pattern == null ? order[d] : null;
            ArrayList<NativeBooleanFilter> branchFilters = new ArrayList<>();
            long filterReadMask = 0L;
            // A filter placed at this depth that reads a slot freshly bound here runs per
            // candidate quad inside the branch, and its other slots join the branch key; a filter
            // reading none of the fresh slots depends only on prefix slots and runs once per
            // prefix row.
            for (int f = 0; f < filters.length; f++) {
                if (filterDepth[f] == d) {
                    if ((filters[f].mask & fresh[d]) != 0L) {
                        branchFilters.add(filters[f].filter);
                        filterReadMask |= filters[f].mask & ~fresh[d];
                    } else {
                        prefixOnly.add(filters[f].filter);
                    }
                }
            }
            int role = (fresh[d] & outputMask) != 0L
                    ? ROLE_ENUM
                    : distinct ? ROLE_EXISTS : ROLE_COUNT;
            // The memo key is every slot the child reads plus the prefix slots its filters read,
            // so prefix rows with equal key values share one result.
            int[] keySlots = LmdbNativeAggregateCompiler.slotsOf(reads[d] | filterReadMask);
            // Only ordinary patterns have quad positions; lexical branches get -1.
            int[] freshSlots = LmdbNativeAggregateCompiler.slotsOf(fresh[d]);
            int[] freshQuadPos = new int[freshSlots.length];
            for (int i = 0; i < freshSlots.length; i++) {
                freshQuadPos[i] = pattern == null
                        ? -1
                        : pattern.quadPositionOfSlot(freshSlots[i]);
            }
            // Only output slots among the fresh ones can join the enumeration product.
            int[] valueSlots = role == ROLE_ENUM
                    ? LmdbNativeAggregateCompiler.slotsOf(fresh[d] & outputMask)
                    : new int[0];
            int[] valueQuadPos = new int[valueSlots.length];
            for (int i = 0; i < valueSlots.length; i++) {
                valueQuadPos[i] = pattern == null
                        ? -1
                        : pattern.quadPositionOfSlot(valueSlots[i]);
            }
            branches[d - flatCount] = new TailBranch(pattern, role, keySlots,
                    freshSlots, freshQuadPos, valueSlots, valueQuadPos,
                    branchFilters.toArray(new NativeBooleanFilter[0]),
                    pattern != null && pattern.rejectsNullContextAtBind());
            // Non-pattern branches evaluate through their lexical plan and charge memory to the
            // row's query ledger.
            if (lexical != null) {
                branches[d - flatCount].lexical = lexical;
                branches[d - flatCount].lexicalMemory = KernelRuntime.AggregateMemory
                        .forLedger(row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
            }
        }

        boolean allPrefixDepthsArePatterns = true;
        // The memoized chunked prefix needs a pattern at every prefix depth; any other child
        // leaves prefixDepths null.
        for (int d = 0; d < flatCount; d++) {
            if (!(order[d] instanceof PatternPlan)) {
                allPrefixDepthsArePatterns = false;
                break;
            }
        }
        PrefixDepth[] prefixDepths = null;
        if (chunkedPrefixEnabled() && allPrefixDepthsArePatterns) {
            prefixDepths = new PrefixDepth[flatCount];
            for (int d = 0; d < flatCount; d++) {
                ArrayList<NativeBooleanFilter> depthFilters = new ArrayList<>();
                for (int f = 0; f < filters.length; f++) {
                    if (filterDepth[f] == d) {
                        depthFilters.add(filters[f].filter);
                    }
                }
                // Depth 0 is created without a memo because the chunked cursor opens it only once;
                // deeper depths, keyed by shallower bindings, memoize.
                prefixDepths[d] = new PrefixDepth((PatternPlan) order[d],
                        depthFilters.toArray(new NativeBooleanFilter[0]),
                        LmdbNativeAggregateCompiler.slotsOf(reads[d]),
                        d > 0);
            }
        }

        LmdbNativeFactorizedRows result = new LmdbNativeFactorizedRows(plan, derived, flatCount, prefixDepths,
                branches,
                prefixOnly.toArray(new NativeBooleanFilter[0]), metrics);
        // The budget exists only once the engine is constructed, so it is handed to depths and
        // branches afterwards.
        if (prefixDepths != null) {
            for (PrefixDepth prefixDepth : prefixDepths) {
                prefixDepth.memoBudget = result.memoBudget;
            }
        }
        for (TailBranch branch : branches) {
            branch.memoBudget = result.memoBudget;
        }
        // A keys-only root stream is only offered under DISTINCT, where duplicate rows per key do
        // not matter.
        if (distinct && keysOnlyRootEnabled()) {
            result.keysOnlyRoot = detectKeysOnlyRoot(order, split, flatCount, outputMask, requiredPrefixMask,
                    filters, filterDepth);
        }
        return result;
    }

    private static KeysOnlyRoot detectKeysOnlyRoot(SlotPlan[] order, Split split, int flatCount,
            long outputMask, long requiredPrefixMask, MaskedFilter[] filters, int[] filterDepth) {
        // The root qualifies only as a pattern with a constant predicate, no repeated slot, no
        // named or fixed context scope, no constant or slotted context and no null-context
        // rejection.
        if (flatCount < 1 || !(order[0] instanceof PatternPlan)) {
            return null;
        }
        PatternPlan root = (PatternPlan) order[0];
        if (!root.p.isConstant() || root.hasRepeatedSlot() || root.namedContextScope
                || root.contexts.isFixed() || root.c.isConstant() || root.c.hasSlot()
                || root.rejectsNullContextAtBind()) {
            return null;
        }
        if (!root.s.hasSlot() || !root.o.hasSlot()) {
            return null;
        }
        // Both subject and object must be slots freshly bound by the root.
        long fresh = split.fresh[0];
        long subjectBit = 1L << root.s.slot;
        long objectBit = 1L << root.o.slot;
        if ((fresh & subjectBit) == 0L || (fresh & objectBit) == 0L) {
            // Both the subject and the object must be freshly bound by the root.
            return null;
        }
        // A slot is live when a later depth needs it, it is projected, a depth-0 filter reads it,
        // or the required prefix names it. Exactly one side must be dead: both dead or both live
        // refuse the stream.
        long liveMask = split.laterNeedsAfterRoot | outputMask | split.depth0FilterMask | requiredPrefixMask;
        boolean subjectDead = (subjectBit & liveMask) == 0L;
        boolean objectDead = (objectBit & liveMask) == 0L;
        if (subjectDead == objectDead) {
            return null;
        }
        // Depth-0 filters run on each streamed key.
        ArrayList<NativeBooleanFilter> rootFilters = new ArrayList<>();
        for (int f = 0; f < filters.length; f++) {
            if (filterDepth[f] == 0) {
                rootFilters.add(filters[f].filter);
            }
        }
        // With the object dead the keys are subjects (bySubject true) written into the subject
        // slot; with the subject dead they are objects.
        boolean bySubject = objectDead;
        int liveSlot = objectDead ? root.s.slot : root.o.slot;
        return new KeysOnlyRoot(root, bySubject, liveSlot, rootFilters.toArray(new NativeBooleanFilter[0]));
    }

    /** A root pattern with one dead side under DISTINCT, opened as a stream of the live side's keys. */
    static final class KeysOnlyRoot {
        /**
         * The root pattern, the side whose keys are streamed, the slot receiving each key and the
         * filters placed at depth 0.
         */
        final PatternPlan pattern;
        final boolean bySubject;
        final int liveSlot;
        final NativeBooleanFilter[] depth0Filters;

        KeysOnlyRoot(PatternPlan pattern, boolean bySubject, int liveSlot, NativeBooleanFilter[] depth0Filters) {
            this.pattern = pattern;
            this.bySubject = bySubject;
            this.liveSlot = liveSlot;
            this.depth0Filters = depth0Filters;
        }

        /**
         * Estimated distinct keys for the current predicate; {@code NaN} when the source cannot measure them.
         */
        double distinctKeyEstimate(RowState row) {
            long predicate = pattern.p.lookup(row.slots);
            OptionalDouble keys = row.source.distinctFanOutKeys(predicate, bySubject);
            if (keys.isPresent()) {
                return keys.getAsDouble();
            }
            // Otherwise divide the pattern estimate by the mean fan-out per key.
            OptionalDouble fanOut = row.source.meanFanOut(predicate, bySubject);
            double estimate = pattern.estimateForBoundMask(row.boundMask(), row.source);
            if (fanOut.isPresent() && fanOut.getAsDouble() > 0.0 && Double.isFinite(estimate) && estimate >= 0.0) {
                return estimate / fanOut.getAsDouble();
            }
            return Double.NaN;
        }

        /**
         * Opens the stream; {@code null} when the adjacency view cannot enumerate its keys, in which case the caller
         * opens another prefix.
         */
        RowCursor open(RowState row) throws IOException {
            long predicate = pattern.p.lookup(row.slots);
            NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
            // The probe belongs to this method until the cursor takes it; the finally block closes
            // it on every path that does not reach the transfer, exceptions included, while the
            // view is closed explicitly on each refusal after it was obtained.
            boolean transferred = false;
            try {
                NativeLmdbQuerySource.NativeAdjacency view = probe.adjacency(predicate, bySubject);
                if (view == null) {
                    return null;
                }
                // Any one of these checks failing refuses the key stream, and the caller opens a
                // different prefix.
                if (!view.supportsKeyEnumeration() || view.keyCount() < 0L
                        || !view.keysImplyNonEmptyRuns()) {
                    view.close();
                    return null;
                }
                NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor keys = view.openKeyRunCursor();
                if (keys == null) {
                    view.close();
                    return null;
                }
                transferred = true;
                return new KeysOnlyRootCursor(row, liveSlot, depth0Filters, probe, view, keys);
            } finally {
                if (!transferred) {
                    probe.close();
                }
            }
        }
    }

    /** Streams keys in chunks into the live slot, applying the depth-0 filters. */
    private static final class KeysOnlyRootCursor implements RowCursor {
        /**
         * Keys fetched per fillKeys call.
         */
        private static final int KEY_CHUNK = 256;
        private final RowState row;
        private final int liveSlot;
        private final NativeBooleanFilter[] filters;
        private final NativeLmdbQuerySource.NativeProbe probe;
        private final NativeLmdbQuerySource.NativeAdjacency view;
        private final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor keys;
        private final long[] buffer = new long[KEY_CHUNK];
        private int filled;
        private int index;
        private boolean closed;

        KeysOnlyRootCursor(RowState row, int liveSlot, NativeBooleanFilter[] filters,
                NativeLmdbQuerySource.NativeProbe probe, NativeLmdbQuerySource.NativeAdjacency view,
                NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor keys) {
            this.row = row;
            this.liveSlot = liveSlot;
            this.filters = filters;
            this.probe = probe;
            this.view = view;
            this.keys = keys;
        }

        @Override
        public boolean next() throws IOException {
            // Drains buffered keys through the filters, refilling KEY_CHUNK at a time; a refill
            // returning zero keys ends the stream. Accepted keys are written straight into the
            // live slot with no mark or rollback, so each stays bound until the next call
            // overwrites it.
            while (!closed) {
                while (index < filled) {
                    row.slots[liveSlot] = buffer[index++];
                    boolean accepted = true;
                    for (NativeBooleanFilter filter : filters) {
                        if (!filter.accept(row)) {
                            accepted = false;
                            break;
                        }
                    }
                    if (accepted) {
                        return true;
                    }
                }
                filled = keys.fillKeys(buffer, 0, buffer.length);
                index = 0;
                if (filled == 0) {
                    return false;
                }
            }
            return false;
        }

        @Override
        public void close() {
            // closed is set before any release, so a second call does nothing even when the first
            // one threw.
            if (closed) {
                return;
            }
            closed = true;
            // A failure closing the key cursor is rethrown, and the finally block still closes
            // the view and then the probe.
            try {
                keys.close();
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new QueryEvaluationException(e);
            } finally {
                try {
                    view.close();
                } finally {
                    probe.close();
                }
            }
        }
    }

    private static final class Split {
        /**
         * fresh[d] holds slots the child at depth d binds that were unbound before it; reads[d]
         * holds slots it consumes that were already bound, or -1 when unknown.
         */
        final long[] fresh;
        final long[] reads;
        final int flatCount;
        /**
         * laterNeeds[1], the slots needed from depth 1 onward, and the union of masks of filters
         * placed at depth 0; both feed keys-only root detection.
         */
        final long laterNeedsAfterRoot;
        final long depth0FilterMask;

        Split(long[] fresh, long[] reads, int flatCount, long laterNeedsAfterRoot, long depth0FilterMask) {
            this.fresh = fresh;
            this.reads = reads;
            this.flatCount = flatCount;
            this.laterNeedsAfterRoot = laterNeedsAfterRoot;
            this.depth0FilterMask = depth0FilterMask;
        }
    }

    /**
     * Computes the flat prefix and fresh/read masks shared by qualification and order selection. Fresh masks are
     * relative to the slots bound before each ordered child.
     */
    private static Split analyzeSplit(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, long seedMask) {
        // Returns null when the feature is off, the order is empty, or no trailing child can leave
        // the prefix.
        if (!enabled()) {
            return null;
        }
        SlotPlan[] order = derived.order;
        int n = order.length;
        if (n == 0) {
            return null;
        }

        // boundBefore[d] is the seed plus every slot produced by depths before d; boundBefore[n]
        // covers the whole order.
        long[] boundBefore = new long[n + 1];
        boundBefore[0] = seedMask;
        long[] fresh = new long[n];
        long[] reads = new long[n];
        for (int d = 0; d < n; d++) {
            SlotPlan child = order[d];
            long producedMask = child.producedMask();
            if (child instanceof PatternPlan) {
                fresh[d] = ((PatternPlan) child).freshProducedMask(boundBefore[d]);
                reads[d] = producedMask & boundBefore[d];
            } else if (child instanceof NativeGraphPlan graph && lexicalTailEligible(graph)) {
                // Lexical tails read their frame inputs plus the already bound produced slots.
                fresh[d] = producedMask & ~boundBefore[d];
                reads[d] = graph.frameInputMask() | (producedMask & boundBefore[d]);
            } else {
                // Unknown reads: -1 marks every slot as read, keeping earlier children in the prefix.
                fresh[d] = producedMask & ~boundBefore[d];
                reads[d] = -1L;
            }
            boundBefore[d + 1] = boundBefore[d] | producedMask;
        }

        MaskedFilter[] filters = plan.filters;
        int[] filterDepth = derived.filterDepth;
        // laterNeeds[d] collects slots read by depth d or later, plus slots their filters read
        // other than those the same depth freshly binds; laterNeeds[n] stays empty.
        long[] laterNeeds = new long[n + 1];
        for (int d = n - 1; d >= 0; d--) {
            long filtersAtDepth = 0L;
            for (int f = 0; f < filters.length; f++) {
                if (filterDepth[f] == d) {
                    filtersAtDepth |= filters[f].mask;
                }
            }
            laterNeeds[d] = laterNeeds[d + 1] | reads[d] | (filtersAtDepth & ~fresh[d]);
        }
        // The prefix shrinks from the end while the last child is a pattern without repeated slots
        // or an eligible graph and no later depth needs its fresh slots, so the tail is always a
        // contiguous suffix. Example: order A, B, C where nothing after C reads its fresh slots
        // but C reads B's: C leaves, B stays, flatCount is 2. Reads of -1 at a depth keep every
        // earlier child in the prefix.
        int flatCount = n;
        while (flatCount > 0
                && (order[flatCount - 1] instanceof PatternPlan pattern
                        ? !pattern.hasRepeatedSlot()
                        : lexicalTailEligible(order[flatCount - 1]))
                && (fresh[flatCount - 1] & laterNeeds[flatCount]) == 0L) {
            flatCount--;
        }
        if (flatCount == n) {
            return null;
        }
        long depth0FilterMask = 0L;
        for (int f = 0; f < filters.length; f++) {
            if (filterDepth[f] == 0) {
                depth0FilterMask |= filters[f].mask;
            }
        }
        return new Split(fresh, reads, flatCount, laterNeeds[1], depth0FilterMask);
    }

    private static boolean lexicalTailEligible(SlotPlan plan) {
        // A graph child can be a tail branch only when it can be bound per worker and does not
        // need physical cells.
        return plan instanceof NativeGraphPlan graph
                && graph.workerBindable()
                && !SlotPlan.requiresPhysicalCells(plan);
    }

    private static long outputMask(int[] sourceSlots) {
        // Slots are bit positions, so they must lie in 0 to 63; Java masks a long shift count to
        // six bits.
        long outputMask = 0L;
        for (int slot : sourceSlots) {
            outputMask |= 1L << slot;
        }
        return outputMask;
    }

    /** Whether some tail branch binds no output slot, i.e. would count matches or test existence. */
    static boolean plansCountingBranch(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, long seedMask,
            int[] sourceSlots) {
        // Uses the analysed flat count only, without required prefix slots or a minimum flat
        // depth; true means some tail child would get a COUNT or EXISTS role.
        Split split = analyzeSplit(plan, derived, seedMask);
        if (split == null) {
            return false;
        }
        long outputMask = outputMask(sourceSlots);
        for (int d = split.flatCount; d < split.fresh.length; d++) {
            if ((split.fresh[d] & outputMask) == 0L) {
                return true;
            }
        }
        return false;
    }

    /** Plan-summary label describing the prefix strategy and the branch roles. */
    String describeEngagement() {
        // Branches that are neither ENUM nor COUNT are counted as exists; the chunk pipeline label
        // adds merge stages only when there are some.
        int enums = 0;
        int counts = 0;
        int exists = 0;
        for (TailBranch branch : branches) {
            if (branch.role == ROLE_ENUM) {
                enums++;
            } else if (branch.role == ROLE_COUNT) {
                counts++;
            } else {
                exists++;
            }
        }
        String branchCounts = "enumBranches=" + enums + ", countBranches=" + counts
                + ", existsBranches=" + exists;
        if ("chunkPipeline".equals(prefixStrategy)) {
            String mergeInfo = mergeStages > 0 ? ", mergeStages=" + mergeStages : "";
            return "chunkPipeline(flat=" + flatCount + mergeInfo + ", " + branchCounts + ")";
        }
        return "factorizedRows(flatPrefix=" + flatCount
                + ", prefix=" + prefixStrategy
                + ", " + branchCounts + ")";
    }

    double proposalCost(RowState row) {
        // With a keys-only root, the factorized cost also receives the distinct key estimate,
        // which may be NaN.
        return keysOnlyRoot == null
                ? LmdbNativeStrategyProposal.factorizedCost(derived, flatCount, row)
                : LmdbNativeStrategyProposal.factorizedCost(derived, flatCount, row,
                        keysOnlyRoot.distinctKeyEstimate(row));
    }

    void recordEngagement() {
        // Marks the runtime mode and counts the metric once per engine, however many rows report
        // engagement.
        if (!engagementRecorded) {
            engagementRecorded = true;
            LmdbFusedSipFactorizedRuntime.current().markFactorizationMode("FACTORIZED_ROWS");
            metrics.recordFactorizedRowsEngaged();
        }
    }

    FactorizedRowCursor open(RowState row) throws IOException {
        // Both entry points build the prefix through openPrefix, which also sets prefixStrategy.
        return new Cursor(this, row, openPrefix(row));
    }

    FlatRowCursor openFlat(RowState row) throws IOException {
        return new FlatCursor(this, row, openPrefix(row));
    }

    private RowCursor openPrefix(RowState row) throws IOException {
        // Tries prefixes in a fixed order: a singleton when the prefix is empty, then the
        // keys-only root stream, the chunk pipeline, the memoized chunked prefix when every prefix
        // depth is a pattern, and finally the plain chain.
        RowCursor prefix;
        if (flatCount == 0) {
            prefix = new SingletonCursor();
            prefixStrategy = "singleton";
        } else {
            if (keysOnlyRoot != null) {
                RowCursor keysRoot = keysOnlyRoot.open(row);
                if (keysRoot != null) {
                    prefixStrategy = "keysOnlyRoot";
                    // A one-depth prefix is the key stream itself; deeper prefixes chain the
                    // remaining depths from it.
                    return flatCount == 1
                            ? keysRoot
                            : plan.openChainFrom(derived, keysRoot, flatCount, row);
                }
            }
            prefix = LmdbNativeChunkPipeline.tryOpenPrefix(plan, derived, flatCount, row, memoBudget);
            if (prefix != null) {
                prefixStrategy = "chunkPipeline";
                // The pipeline's prefix cursor is read as a chunk prefix cursor to report its
                // merge stage count.
                mergeStages = ((LmdbNativeChunkPipeline.ChunkPrefixRowCursor) prefix).mergeStages;
            } else if (prefixDepths != null) {
                prefix = new ChunkedPrefixCursor(row, prefixDepths);
                prefixStrategy = "chunkedMemo";
            } else {
                prefix = plan.openChain(derived, flatCount, row);
                prefixStrategy = "chain";
            }
        }
        return prefix;
    }

    long branchFreshMask() {
        // Union of fresh slots over all branches, whether enumerated, counted or tested.
        long mask = 0L;
        for (TailBranch branch : branches) {
            for (int slot : branch.freshSlots) {
                mask |= 1L << slot;
            }
        }
        return mask;
    }

    int enumBranchCount() {
        int enums = 0;
        for (TailBranch branch : branches) {
            if (branch.role == ROLE_ENUM) {
                enums++;
            }
        }
        return enums;
    }

    int[][] enumValueSlots() {
        // Entry i matches a FlatCursor row's enumValueSlots(i), because both list enumeration
        // branches in plan order and a row is only returned when every enumeration branch was
        // non-empty.
        int[][] result = new int[enumBranchCount()][];
        int n = 0;
        for (TailBranch branch : branches) {
            if (branch.role == ROLE_ENUM) {
                result[n++] = branch.valueSlots;
            }
        }
        return result;
    }

    FactorizedRowCursor openFrom(RowState row, RowCursor leftmost) throws IOException {
        // An external root cursor replaces depth 0, so at least one flat depth must exist.
        if (flatCount == 0) {
            throw new IllegalStateException("a fully factorized plan has no partitionable root prefix");
        }

        RowCursor prefix = LmdbNativeChunkPipeline.externalRootCandidateEnabled()
                ? LmdbNativeChunkPipeline.tryOpenPrefixFrom(plan, derived, flatCount, row, leftmost, memoBudget)
                : null;
        if (prefix != null) {
            prefixStrategy = "chunkPipeline";
            mergeStages = 0;
        } else {
            prefixStrategy = "chain";
            prefix = plan.openChainFrom(derived, leftmost, flatCount, row);
        }
        return new Cursor(this, row, prefix);
    }

    private static final class Cursor implements FactorizedRowCursor {
        /**
         * Cursor state: the owning engine, the shared row, the prefix cursor, and the fallback
         * suffix open for the current prefix row, if any.
         */
        final LmdbNativeFactorizedRows owner;
        final RowState row;
        final RowCursor prefix;
        RowCursor ordinarySuffix;
        AdaptiveFilterSession adaptiveSuffixSession;

        long multiplicity = 1L;
        int enumCount;
        boolean enumActive;
        /**
         * Together these decide whether engagement is recorded at the end: a run with refusals
         * still counts if at least one prefix row stayed on the factorized path.
         */
        boolean sawRefusal;
        boolean sawOptimizedPrefix;
        boolean adaptiveSuffixAttempted;
        boolean adaptiveSuffixFailed;
        boolean closed;

        Cursor(LmdbNativeFactorizedRows owner, RowState row, RowCursor prefix) {
            this.owner = owner;
            this.row = row;
            this.prefix = prefix;
        }

        @Override
        public boolean next() throws IOException {
            // Serves three sources in priority: rows from an open fallback suffix, the next
            // combination of the current odometer, then a new prefix row.
            OUTER: while (!closed) {
                if (ordinarySuffix != null) {
                    try {
                        if (ordinarySuffix.next()) {
                            // Suffix rows are ordinary rows, so each carries multiplicity 1.
                            multiplicity = 1L;
                            return true;
                        }
                    } catch (IOException | RuntimeException | Error failure) {
                        // Marks the adaptive session as failed so close skips publishing its
                        // telemetry.
                        adaptiveSuffixFailed = true;
                        throw failure;
                    }
                    closeOrdinarySuffix();
                    continue;
                }
                if (enumActive) {
                    if (advanceOdometer()) {
                        writeEnumSlots();
                        owner.recordEngagement();
                        return true;
                    }
                    // Odometer exhausted: value slots are unbound and results released before the
                    // next prefix row.
                    clearEnumSlots();
                    enumActive = false;
                }
                if (!prefix.next()) {
                    close();
                    if (!sawRefusal || sawOptimizedPrefix) {
                        owner.recordEngagement();
                    }
                    return false;
                }
                // Filters that read only prefix slots reject the whole prefix row before any
                // branch runs.
                for (NativeBooleanFilter filter : owner.prefixOnlyTailFilters) {
                    if (!filter.accept(row)) {
                        sawOptimizedPrefix = true;
                        continue OUTER;
                    }
                }
                multiplicity = 1L;
                enumCount = 0;
                // Branches are asked in order; the first empty or refused result stops the row, so
                // later branches are not evaluated for it.
                for (TailBranch branch : owner.branches) {
                    TailResult result = branch.result(row, owner);
                    if (result == TailResult.REFUSED) {
                        // For a refused row the factorized results are discarded and the ordinary
                        // suffix produces the row's matches instead.
                        clearEnumSlots();
                        enumActive = false;
                        sawRefusal = true;
                        try {
                            ordinarySuffix = openOrdinarySuffix();
                            continue OUTER;
                        } catch (IOException | RuntimeException | Error failure) {
                            adaptiveSuffixFailed = true;
                            throw failure;
                        }
                    }
                    if (result.count == 0L) {
                        clearEnumSlots();
                        sawOptimizedPrefix = true;
                        continue OUTER;
                    }
                    if (branch.role == ROLE_COUNT) {
                        // Saturating product. Example: multiplicity 4 and count 2^62:
                        // Long.MAX_VALUE / 2^62 is 1, 4 >= 1, so the result pins at Long.MAX_VALUE
                        // instead of wrapping.
                        if (multiplicity >= Long.MAX_VALUE / result.count) {
                            multiplicity = Long.MAX_VALUE;
                        } else {
                            multiplicity *= result.count;
                        }
                    } else if (branch.role == ROLE_ENUM) {
                        owner.enumResults[enumCount] = result;
                        owner.enumBranches[enumCount] = branch;
                        enumCount++;
                    }
                }
                // With no enumeration branch the prefix row is returned once, carrying the product
                // of the counts.
                if (enumCount == 0) {
                    sawOptimizedPrefix = true;
                    owner.recordEngagement();
                    return true;
                }
                // Starts every digit at zero and writes the first combination now; later
                // combinations come from advanceOdometer.
                Arrays.fill(owner.odometer, 0, enumCount, 0);
                writeEnumSlots();
                enumActive = true;
                sawOptimizedPrefix = true;
                owner.recordEngagement();
                return true;
            }
            return false;
        }

        private RowCursor openOrdinarySuffix() throws IOException {
            // The adaptive session is tried once per cursor and reused for every later refused
            // row; without one the plan's plain suffix is opened.
            if (!adaptiveSuffixAttempted) {
                adaptiveSuffixAttempted = true;
                adaptiveSuffixSession = LmdbNativeAdaptiveFilterPlacement.tryCreateSuffixSession(
                        owner.metrics.explainTarget(), owner.plan, owner.derived, owner.flatCount, row);
            }
            return adaptiveSuffixSession == null
                    ? owner.plan.openSuffix(owner.derived, owner.flatCount, row)
                    : adaptiveSuffixSession.openSuffix(owner.flatCount, row);
        }

        private void closeOrdinarySuffix() {
            // The field is cleared before closing, so a failing close is never repeated on the
            // same suffix.
            RowCursor suffix = ordinarySuffix;
            ordinarySuffix = null;
            if (suffix != null) {
                suffix.close();
            }
        }

        private boolean advanceOdometer() {
            // Increments the last digit and carries leftward, each digit wrapping at its result's
            // count. Example with counts 2 and 3: 00, 01, 02, 10, 11, 12, then every digit wraps
            // to zero and false ends the row.
            for (int k = enumCount - 1; k >= 0; k--) {
                owner.odometer[k]++;
                if (owner.odometer[k] < owner.enumResults[k].count) {
                    return true;
                }
                owner.odometer[k] = 0;
            }
            return false;
        }

        private void writeEnumSlots() {
            // Values are laid out group by group, valueSlots.length cells per match, so match m of
            // a two-slot branch sits at values[2m] and values[2m+1].
            for (int k = 0; k < enumCount; k++) {
                TailBranch branch = owner.enumBranches[k];
                long[] values = owner.enumResults[k].values;
                int base = owner.odometer[k] * branch.valueSlots.length;
                for (int j = 0; j < branch.valueSlots.length; j++) {
                    row.slots[branch.valueSlots[j]] = values[base + j];
                }
            }
        }

        private void clearEnumSlots() {
            // Unbinds value slots with -1 and drops result references so the engine arrays hold
            // nothing between rows.
            for (int k = 0; k < enumCount; k++) {
                for (int slot : owner.enumBranches[k].valueSlots) {
                    row.slots[slot] = -1L;
                }
                owner.enumResults[k] = null;
                owner.enumBranches[k] = null;
            }
            enumCount = 0;
        }

        @Override
        public long multiplicity() {
            return multiplicity;
        }

        @Override
        public void close() {
            // Closes the suffix, adaptive session, prefix, each branch and the prefix-only
            // filters, running every step even after a failure and rethrowing the first one at the
            // end; telemetry is published only when nothing failed.
            if (closed) {
                return;
            }
            closed = true;
            clearEnumSlots();
            Throwable failure = null;
            try {
                closeOrdinarySuffix();
            } catch (RuntimeException | Error problem) {
                failure = addCloseFailure(failure, problem);
            }
            AdaptiveFilterSession suffixSession = adaptiveSuffixSession;
            adaptiveSuffixSession = null;
            if (suffixSession != null) {
                try {
                    suffixSession.close();
                } catch (RuntimeException | Error problem) {
                    failure = addCloseFailure(failure, problem);
                }
            }
            try {
                prefix.close();
            } catch (RuntimeException | Error problem) {
                failure = addCloseFailure(failure, problem);
            }
            for (TailBranch branch : owner.branches) {
                try {
                    branch.close();
                } catch (RuntimeException | Error problem) {
                    failure = addCloseFailure(failure, problem);
                }
            }
            failure = owner.closePrefixOnlyTailFilters(failure);
            if (failure == null && suffixSession != null && !adaptiveSuffixFailed) {
                try {
                    suffixSession.publishTelemetry();
                } catch (RuntimeException | Error problem) {
                    failure = addCloseFailure(failure, problem);
                }
            }
            rethrowCloseFailure(failure);
        }
    }

    private Throwable closePrefixOnlyTailFilters(Throwable failure) {
        // The flag lives on the engine because these filters are shared by every cursor it opens.
        if (prefixOnlyTailFiltersClosed) {
            return failure;
        }
        prefixOnlyTailFiltersClosed = true;
        return closeFilters(prefixOnlyTailFilters, failure);
    }

    static Throwable closeFilters(NativeBooleanFilter[] filters, Throwable failure) {
        // Closes every filter even when one throws, folding failures into the one passed in.
        for (NativeBooleanFilter filter : filters) {
            try {
                filter.close();
            } catch (RuntimeException | Error problem) {
                failure = addCloseFailure(failure, problem);
            }
        }
        return failure;
    }

    static Throwable addCloseFailure(Throwable first, Throwable next) {
        // The first failure wins and later ones are attached as suppressed; the same instance is
        // skipped because a throwable cannot suppress itself.
        if (first == null) {
            return next;
        }
        if (first != next) {
            first.addSuppressed(next);
        }
        return first;
    }

    static void rethrowCloseFailure(Throwable failure) {
        // Callers only collect RuntimeException and Error, so anything non-null that is not a
        // RuntimeException is cast to Error.
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure != null) {
            throw (Error) failure;
        }
    }

    /** Signals a refused enumeration tail in a flat cursor; carries no stack trace. */
    static final class EnumMaterializationRefused extends IOException {
        private static final long serialVersionUID = 1L;

        /**
         * Returning this without capturing a stack keeps the refusal signal cheap to throw.
         */
        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }

    /** Exposes each prefix row's multiplicity and enumeration groups to a flat-row consumer. */
    private static final class FlatCursor implements FlatRowCursor {
        /**
         * Unlike Cursor, each surviving prefix row is returned once with its multiplicity and full
         * enumeration results, and the consumer expands the value groups itself.
         */
        final LmdbNativeFactorizedRows owner;
        final RowState row;
        final RowCursor prefix;
        long multiplicity = 1L;
        int enumCount;
        boolean closed;

        FlatCursor(LmdbNativeFactorizedRows owner, RowState row, RowCursor prefix) {
            this.owner = owner;
            this.row = row;
            this.prefix = prefix;
        }

        @Override
        public boolean next() throws IOException {
            if (closed) {
                return false;
            }
            // Prefix rows rejected by a prefix-only filter or an empty branch are skipped without
            // returning.
            OUTER: while (prefix.next()) {
                for (NativeBooleanFilter filter : owner.prefixOnlyTailFilters) {
                    if (!filter.accept(row)) {
                        continue OUTER;
                    }
                }
                // A refused branch ends the scan with EnumMaterializationRefused; an empty one
                // skips the row.
                multiplicity = 1L;
                enumCount = 0;
                for (TailBranch branch : owner.branches) {
                    TailResult result = branch.result(row, owner);
                    if (result == TailResult.REFUSED) {
                        // Flat rows have no per-row fallback to the ordinary suffix: abandon the scan.
                        throw new EnumMaterializationRefused();
                    }
                    if (result.count == 0L) {
                        continue OUTER;
                    }
                    if (branch.role == ROLE_COUNT) {
                        if (multiplicity >= Long.MAX_VALUE / result.count) {
                            multiplicity = Long.MAX_VALUE;
                        } else {
                            multiplicity *= result.count;
                        }
                    } else if (branch.role == ROLE_ENUM) {
                        owner.enumResults[enumCount] = result;
                        owner.enumBranches[enumCount] = branch;
                        enumCount++;
                    }
                }
                return true;
            }
            close();
            return false;
        }

        @Override
        public long multiplicity() {
            return multiplicity;
        }

        @Override
        public int enumCount() {
            return enumCount;
        }

        @Override
        public int[] enumValueSlots(int i) {
            return owner.enumBranches[i].valueSlots;
        }

        @Override
        public long[] enumValues(int i) {
            // May be the branch's reused scratch array, overwritten by its next result call, and
            // can be longer than enumMatches times the slot count, so the match count bounds the
            // read.
            return owner.enumResults[i].values;
        }

        @Override
        public long enumMatches(int i) {
            return owner.enumResults[i].count;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            for (int k = 0; k < enumCount; k++) {
                owner.enumResults[k] = null;
                owner.enumBranches[k] = null;
            }
            enumCount = 0;
            Throwable failure = null;
            try {
                prefix.close();
            } catch (RuntimeException | Error problem) {
                failure = addCloseFailure(failure, problem);
            }
            for (TailBranch branch : owner.branches) {
                try {
                    branch.close();
                } catch (RuntimeException | Error problem) {
                    failure = addCloseFailure(failure, problem);
                }
            }
            failure = owner.closePrefixOnlyTailFilters(failure);
            rethrowCloseFailure(failure);
        }
    }

    /**
     * Outcome of a tail branch: a match count and, for enumeration, the value cells. {@link #REFUSED} has count
     * {@code -1}.
     */
    static final class TailResult {
        /**
         * Sentinels are compared by identity. REFUSED is checked before any count is used, and
         * SEEN_ONCE is only a memo marker that result never returns, so negative counts never
         * reach the row product.
         */
        static final TailResult REFUSED = new TailResult(-1L, null);
        /**
         * Memo marker for a key visited once; enumeration values are retained only on a repeated visit.
         */
        static final TailResult SEEN_ONCE = new TailResult(-2L, null);
        static final TailResult EMPTY = new TailResult(0L, null);
        static final TailResult ONE = new TailResult(1L, null);

        /**
         * Matches found, and for enumeration the value cells, valueSlots.length per match; the
         * array may be longer than the used cells.
         */
        final long count;
        final long[] values;

        TailResult(long count, long[] values) {
            this.count = count;
            this.values = values;
        }
    }

    /**
     * One tail child evaluated per prefix row, either by a raw pattern scan into the engine's quad
     * buffer or by opening its lexical plan on the row. Results are memoized by key slots: COUNT
     * and EXISTS on the first visit, ENUM only from the second visit, with a bounded set of hashes
     * of keys whose enumeration was refused.
     */
    static final class TailBranch {
        /**
         * Capacity of the refused-key set and ring; a power of two so the clock hand wraps with a
         * mask.
         */
        static final int MAX_ENUM_REFUSED_KEYS = 4096;

        final PatternPlan pattern;
        /**
         * Set only for non-pattern branches, together with the memory used to charge their
         * retention.
         */
        SlotPlan lexical;
        KernelRuntime.AggregateMemory lexicalMemory;

        final int role;
        final int[] keySlots;
        final int[] freshSlots;
        final int[] freshQuadPos;
        final int[] valueSlots;
        final int[] valueQuadPos;
        final NativeBooleanFilter[] filters;
        final boolean rejectNullContext;

        /**
         * Keys are stored copies; probeKey is refilled for every lookup and is never stored
         * itself.
         */
        final HashMap<GroupKey, TailResult> memo = new HashMap<>();
        final GroupKey probeKey;
        FactorizedTail.MemoBudget memoBudget;
        NativeLmdbQuerySource.NativeProbe probe;

        // Refused enumeration keys are remembered by hash; if the table cannot reserve its memory, the branch
        // simply stops remembering them.
        long[] enumScratch;
        /**
         * Longs of enumScratch charged to the budget, returned when the scratch is dropped.
         */
        long enumScratchReservedValues;
        LongHashSet enumRefusedKeyHashes;
        /**
         * Ring of remembered hashes in insertion order; once full, the hand points at the oldest.
         */
        long[] enumRefusedClock;
        int enumRefusedSize;
        int enumRefusedClockHand;
        /**
         * Memo entries and promoted value cells this branch charged to the budget, released at
         * close.
         */
        int reservedEntries;
        long reservedValues;
        boolean closed;

        TailBranch(PatternPlan pattern, int role, int[] keySlots, int[] freshSlots, int[] freshQuadPos,
                int[] valueSlots, int[] valueQuadPos, NativeBooleanFilter[] filters,
                boolean rejectNullContext) {
            this.pattern = pattern;
            this.role = role;
            this.keySlots = keySlots;
            this.freshSlots = freshSlots;
            this.freshQuadPos = freshQuadPos;
            this.valueSlots = valueSlots;
            this.valueQuadPos = valueQuadPos;
            this.filters = filters;
            this.rejectNullContext = rejectNullContext;
            this.probeKey = new GroupKey(new long[keySlots.length]);
        }

        TailResult result(RowState row, LmdbNativeFactorizedRows owner) throws IOException {
            if (pattern != null && !Term.boundConstantsAgree(pattern, row)) {
                // The pattern's bound constants disagree with the row, so it cannot match.
                return TailResult.EMPTY;
            }
            // The key is refilled from the current row before any lookup; every step below depends
            // on it.
            probeKey.refill(row.slots, keySlots);
            long enumKeyHash = role == ROLE_ENUM ? enumKeyHash() : 0L;
            // A key refused before is refused again without scanning; only hashes are kept, so a
            // different key with the same hash also takes the fallback.
            if (role == ROLE_ENUM && enumRefusedKeyHashes != null
                    && enumRefusedKeyHashes.contains(enumKeyHash)) {
                return TailResult.REFUSED;
            }
            TailResult memoized = memo.get(probeKey);
            // A stored final result is returned as is; SEEN_ONCE only tells the enumeration path
            // that this is a repeated visit.
            if (memoized != null && memoized != TailResult.SEEN_ONCE) {
                return memoized;
            }
            if (role == ROLE_ENUM) {
                TailResult result = collectEnum(row, owner.quadBuffer, memoized == TailResult.SEEN_ONCE);
                if (result == TailResult.REFUSED) {
                    rememberEnumRefusal(enumKeyHash);
                }
                return result;
            }
            // Count and exists results carry no values, so they are memoized on the first visit
            // when the budget allows; a refused reservation still returns the result, only
            // unremembered.
            TailResult result = scanCountOrExists(row, owner.quadBuffer);
            if (reserveRetention(1, 0L)) {
                boolean published = false;
                try {
                    memo.put(probeKey.storedCopy(), result);
                    reservedEntries++;
                    published = true;
                } finally {
                    // If put throws, the reserved entry is returned to the budget.
                    if (!published) {
                        releaseRetention(1, 0L);
                    }
                }
            }
            return result;
        }

        private long enumKeyHash() {
            // Mixes each key id through shifts and multiplications and folds it into a running
            // hash seeded with the key length, so id order matters.
            long hash = 0x9E3779B97F4A7C15L ^ probeKey.ids.length;
            for (long id : probeKey.ids) {
                long mixed = id;
                mixed ^= mixed >>> 30;
                mixed *= 0xBF58476D1CE4E5B9L;
                mixed ^= mixed >>> 27;
                mixed *= 0x94D049BB133111EBL;
                mixed ^= mixed >>> 31;
                hash = Long.rotateLeft(hash ^ mixed, 27) * 5L + 0x52DCE729L;
            }
            return hash;
        }

        private void rememberEnumRefusal(long keyHash) {
            // The set and ring are allocated on the first refusal; a lexical branch must reserve
            // memory for them first and stops remembering refusals when that fails.
            if (enumRefusedKeyHashes == null) {
                if (lexicalMemory != null
                        && !lexicalMemory.tryReserve(131072L)) {
                    return;
                }
                enumRefusedKeyHashes = new LongHashSet(MAX_ENUM_REFUSED_KEYS);
                enumRefusedClock = new long[MAX_ENUM_REFUSED_KEYS];
            }
            if (enumRefusedKeyHashes.contains(keyHash)) {
                return;
            }
            // When full, the hash under the clock hand is evicted before the new one takes its
            // place. Example: full set, hand 4095: that entry is replaced and the hand wraps to 0.
            if (enumRefusedSize == MAX_ENUM_REFUSED_KEYS) {
                // The set and ring must hold the same hashes; a missing one means they diverged.
                if (!enumRefusedKeyHashes.remove(enumRefusedClock[enumRefusedClockHand])) {
                    throw new IllegalStateException("enum-refusal clock and set diverged");
                }
            } else {
                enumRefusedSize++;
            }
            enumRefusedClock[enumRefusedClockHand] = keyHash;
            enumRefusedKeyHashes.add(keyHash);
            enumRefusedClockHand = (enumRefusedClockHand + 1) & (MAX_ENUM_REFUSED_KEYS - 1);
        }

        private TailResult collectEnum(RowState row, long[] buffer, boolean repeatedKey) throws IOException {
            // Gathers the value cells of each accepted quad into enumScratch; the returned values
            // array is the reused scratch unless promotion copies it, so a transient result is
            // only valid until this branch's next result call.
            if (lexical != null) {
                TailResult result = collectLexical(row);
                if (result == TailResult.REFUSED) {
                    return result;
                }
                if (repeatedKey) {
                    return promoteRepeatedEnumResult(result);
                }
                publishFirstEnumResult(result);
                return result;
            }
            // Example: two value slots give max(4, 2) * 16 = 64 longs, room for 32 matches before
            // growth.
            int initialCapacity = Math.max(4, valueSlots.length) * 16;
            if (!ensureEnumScratch(initialCapacity)) {
                return TailResult.REFUSED;
            }
            // The probe is created on first use and kept until the branch closes.
            if (probe == null) {
                probe = row.source.newProbe();
            }
            long count = 0L;
            try (PatternCursor cursor = pattern.openRaw(row, probe)) {
                while (true) {
                    int rows = cursor.fill(buffer, BATCH_ROWS);
                    if (rows == 0) {
                        break;
                    }
                    for (int i = 0; i < rows; i++) {
                        // Each quad takes four longs and position 3 is the context; a context of 0
                        // is skipped when the branch rejects null contexts.
                        int base = i * 4;
                        if (rejectNullContext && buffer[base + 3] == 0L) {
                            continue;
                        }
                        if (filters.length > 0 && !acceptFilters(row, buffer, base)) {
                            continue;
                        }
                        // The needed length is computed in long first so the check precedes any
                        // int overflow; exceeding the cap throws, while a refused growth returns
                        // REFUSED after the scratch was dropped.
                        long requiredLong = (count + 1L) * valueSlots.length;
                        if (requiredLong > 2147483639L) {
                            throw new QueryEvaluationException(
                                    "factorized enumeration overflow: a single probe key fans out beyond the maximum "
                                            + "in-memory value batch");
                        }
                        int required = (int) requiredLong;
                        if (required > enumScratch.length && !growEnumScratch(required)) {
                            return TailResult.REFUSED;
                        }
                        int at = (int) (count * valueSlots.length);
                        for (int j = 0; j < valueSlots.length; j++) {
                            // valueQuadPos maps each value slot to its position inside the quad.
                            enumScratch[at + j] = buffer[base + valueQuadPos[j]];
                        }
                        count++;
                    }
                }
            }
            // Zero matches map to the shared EMPTY sentinel rather than a fresh result.
            TailResult transientResult = count == 0L
                    ? TailResult.EMPTY
                    : new TailResult(count, enumScratch);
            // Results over a cache-backed adjacency are returned without memoization.
            if (probe.adjacencyCacheBacked()) {
                CACHE_BACKED_MEMO_SKIPS.incrementAndGet();
                return transientResult;
            }
            // A repeated key tries to keep a durable copy; a first visit records only a marker.
            if (repeatedKey) {
                return promoteRepeatedEnumResult(transientResult);
            }
            publishFirstEnumResult(transientResult);
            return transientResult;
        }

        private TailResult collectLexical(RowState row) throws IOException {
            // Runs the lexical plan between a row mark and rollback, so none of its bindings
            // outlive the call. Weighted inner rows count multiplicity copies; ENUM writes one
            // value group per copy, EXISTS stops at the first accepted row, COUNT only sums.
            if (role == ROLE_ENUM
                    && !ensureEnumScratch(Math.max(4, valueSlots.length) * 16)) {
                return TailResult.REFUSED;
            }
            int mark = row.mark();
            RowCursor cursor = null;
            Throwable failure = null;
            TailResult result = null;
            try {
                cursor = lexical.open(row);
                long count = 0L;
                int tick = 0;
                while (row.advance(cursor)) {
                    // The counter is handed to the deadline check so it can poll on its own
                    // schedule.
                    LmdbNativeProbeDeadline.poll(++tick);
                    boolean accepted = true;
                    for (NativeBooleanFilter filter : filters) {
                        if (!filter.accept(row)) {
                            accepted = false;
                            break;
                        }
                    }
                    if (!accepted) {
                        continue;
                    }
                    if (role == ROLE_EXISTS) {
                        result = TailResult.ONE;
                        break;
                    }
                    long copies = cursor instanceof FactorizedRowCursor weighted
                            ? weighted.multiplicity()
                            : 1L;
                    // addExact throws on overflow instead of wrapping; the throwable is caught
                    // below and rethrown after cleanup.
                    long nextCount = Math.addExact(count, copies);
                    if (role == ROLE_ENUM) {
                        // Example: count 10 plus 3 copies with two value slots needs 26 cells;
                        // above the cap, or when growth is refused, the result becomes REFUSED.
                        long required = Math.multiplyExact(nextCount, (long) valueSlots.length);
                        if (required > 2147483639L
                                || required > enumScratch.length
                                        && !growEnumScratch((int) required)) {
                            result = TailResult.REFUSED;
                            break;
                        }
                        for (long copy = count; copy < nextCount; copy++) {
                            row.cancellation.check();
                            int at = Math.toIntExact(copy * valueSlots.length);
                            for (int column = 0; column < valueSlots.length; column++) {
                                enumScratch[at + column] = row.slots[valueSlots[column]];
                            }
                        }
                    }
                    count = nextCount;
                }
                row.cancellation.check();
                if (result == null) {
                    // Only assigned when no early ONE or REFUSED was set inside the loop.
                    result = count == 0L
                            ? TailResult.EMPTY
                            : role == ROLE_ENUM
                                    ? new TailResult(count, enumScratch)
                                    : count == 1L ? TailResult.ONE : new TailResult(count, null);
                }
            } catch (Throwable problem) {
                failure = problem;
            } finally {
                // The cursor is closed and the row rolled back before any failure propagates.
                failure = KernelRuntime.closeResource(cursor, failure);
                row.rollback(mark);
            }
            // IOException is rethrown as declared; every other failure goes through throwFailure.
            if (failure instanceof IOException io) {
                throw io;
            }
            if (failure != null) {
                NativeContextClosingIteration.throwFailure(failure);
            }
            return result;
        }

        private boolean reserveRetention(int entries, long values) {
            // Charges the lexical memory in bytes and the shared budget in entries and values; if
            // the budget refuses, the bytes are returned. Each value is 8 bytes and each entry 64
            // plus 8 per key slot. Example: one entry with three key slots is 88 bytes; 64 values
            // add 512. Pattern branches only charge the budget.
            long bytes = Math.addExact(Math.multiplyExact(values, 8L),
                    Math.multiplyExact(entries, 64L + keySlots.length * 8L));
            if (lexicalMemory != null && !lexicalMemory.tryReserve(bytes)) {
                return false;
            }
            if (!memoBudget.tryReserve(entries, values)) {
                if (lexicalMemory != null) {
                    lexicalMemory.release(bytes);
                }
                return false;
            }
            return true;
        }

        private void releaseRetention(int entries, long values) {
            // Mirrors the byte formula of reserveRetention, so a release always matches its
            // reservation.
            memoBudget.release(entries, values);
            if (lexicalMemory != null) {
                lexicalMemory.release(values * 8L + entries * (64L + keySlots.length * 8L));
            }
        }

        private boolean ensureEnumScratch(int initialCapacity) {
            // Allocates the scratch once per branch and records its charge so dropEnumScratch
            // returns exactly that amount.
            if (enumScratch != null) {
                return true;
            }
            if (!reserveRetention(0, initialCapacity)) {
                return false;
            }
            try {
                enumScratch = new long[initialCapacity];
                enumScratchReservedValues = initialCapacity;
                return true;
            } catch (RuntimeException | Error problem) {
                releaseRetention(0, initialCapacity);
                throw problem;
            }
        }

        private boolean growEnumScratch(int required) {
            int current = enumScratch.length;
            int grown = grownEnumCapacity(current, required);
            int delta = grown - current;
            // On refusal the whole scratch is dropped and its charge returned; the next
            // enumeration allocates a fresh one.
            if (!reserveRetention(0, delta)) {
                dropEnumScratch();
                return false;
            }
            try {
                enumScratch = Arrays.copyOf(enumScratch, grown);
                enumScratchReservedValues += delta;
                return true;
            } catch (RuntimeException | Error problem) {
                releaseRetention(0, delta);
                throw problem;
            }
        }

        private void publishFirstEnumResult(TailResult result) {
            // An empty result is final at once; a non-empty one stores only SEEN_ONCE, so a key
            // visited a single time holds no value memory.
            if (!reserveRetention(1, 0L)) {
                return;
            }
            boolean published = false;
            try {
                memo.put(probeKey.storedCopy(), result == TailResult.EMPTY
                        ? TailResult.EMPTY
                        : TailResult.SEEN_ONCE);
                reservedEntries++;
                published = true;
            } finally {
                if (!published) {
                    releaseRetention(1, 0L);
                }
            }
        }

        private TailResult promoteRepeatedEnumResult(TailResult transientResult) {
            // An empty repeat replaces the marker with the uncharged EMPTY sentinel.
            if (transientResult == TailResult.EMPTY) {
                memo.replace(probeKey, TailResult.SEEN_ONCE, TailResult.EMPTY);
                return TailResult.EMPTY;
            }
            // Copies the whole scratch capacity, not only the used cells, and charges that
            // capacity; if the budget refuses, the marker stays and the transient result is
            // returned, so the next visit scans again.
            int capacity = enumScratch.length;
            if (!reserveRetention(0, capacity)) {
                return transientResult;
            }
            boolean published = false;
            try {
                TailResult durable = new TailResult(transientResult.count, Arrays.copyOf(enumScratch, capacity));
                // probeKey still equals the stored key, so replace finds the marker placed on the
                // first visit.
                if (!memo.replace(probeKey, TailResult.SEEN_ONCE, durable)) {
                    throw new IllegalStateException("enum memo marker disappeared during promotion");
                }
                reservedValues += capacity;
                published = true;
                return durable;
            } finally {
                if (!published) {
                    releaseRetention(0, capacity);
                }
            }
        }

        private static int grownEnumCapacity(int current, int required) {
            // Doubles the capacity, capped, but never below required. Example: 64 with required 66
            // gives 128; 64 with required 200 gives 200.
            long doubled = (long) current * 2L;
            long grown = Math.max(required,
                    Math.min(doubled, 2147483639L));
            return (int) grown;
        }

        /** Scans a count-only or existence tail without keeping any values. */
        TailResult scanCountOrExists(RowState row, long[] buffer) throws IOException {
            // Lexical branches count or test through their plan; pattern branches scan quads
            // below.
            if (lexical != null) {
                return collectLexical(row);
            }
            if (probe == null) {
                probe = row.source.newProbe();
            }
            try (PatternCursor cursor = pattern.openRaw(row, probe)) {
                boolean existsOnly = role == ROLE_EXISTS;
                // When the first quad alone decides existence, with no filters and no context
                // check, the scan fetches one quad at a time.
                int batchRows = existsOnly && filters.length == 0 && !rejectNullContext
                        ? 1
                        : BATCH_ROWS;
                long count = 0L;
                while (true) {
                    int rows = cursor.fill(buffer, batchRows);
                    if (rows == 0) {
                        if (count == 0L) {
                            return TailResult.EMPTY;
                        }
                        // A count of 1 reuses the ONE sentinel.
                        return count == 1L ? TailResult.ONE : new TailResult(count, null);
                    }
                    for (int i = 0; i < rows; i++) {
                        int base = i * 4;
                        if (rejectNullContext && buffer[base + 3] == 0L) {
                            continue;
                        }
                        if (filters.length > 0 && !acceptFilters(row, buffer, base)) {
                            continue;
                        }
                        if (existsOnly) {
                            return TailResult.ONE;
                        }
                        count++;
                    }
                }
            }
        }

        /** Binds the fresh slots from one quad and applies the branch filters; all bindings are rolled back. */
        boolean acceptFilters(RowState row, long[] buffer, int base) {
            // A false bind rejects the quad without running the filters.
            int mark = row.mark();
            try {
                boolean ok = true;
                for (int j = 0; j < freshSlots.length && ok; j++) {
                    ok = row.bind(freshSlots[j], buffer[base + freshQuadPos[j]]);
                }
                for (int f = 0; f < filters.length && ok; f++) {
                    ok = filters[f].accept(row);
                }
                return ok;
            } finally {
                row.rollback(mark);
            }
        }

        private void dropEnumScratch() {
            // The reservation is read and zeroed before release, so the charge is returned only
            // once.
            long reserved = enumScratchReservedValues;
            enumScratch = null;
            enumScratchReservedValues = 0L;
            if (reserved != 0L) {
                releaseRetention(0, reserved);
            }
        }

        void close() {
            // Releases the refusal set, probe, filters, memo with its budget charges, scratch and
            // lexical memory in that order, running each step even after a failure and rethrowing
            // the first.
            if (closed) {
                return;
            }
            closed = true;
            enumRefusedKeyHashes = null;
            enumRefusedClock = null;
            enumRefusedSize = 0;
            enumRefusedClockHand = 0;
            Throwable failure = null;
            NativeLmdbQuerySource.NativeProbe ownedProbe = probe;
            probe = null;
            if (ownedProbe != null) {
                try {
                    ownedProbe.close();
                } catch (RuntimeException | Error problem) {
                    failure = addCloseFailure(failure, problem);
                }
            }
            failure = closeFilters(filters, failure);
            // The counters are copied and zeroed before the release so the charge is returned only
            // once.
            int ownedReservedEntries = reservedEntries;
            long ownedReservedValues = reservedValues;
            reservedEntries = 0;
            reservedValues = 0L;
            try {
                memo.clear();
            } catch (RuntimeException | Error problem) {
                failure = addCloseFailure(failure, problem);
            }
            if (memoBudget != null) {
                try {
                    memoBudget.release(ownedReservedEntries, ownedReservedValues);
                } catch (RuntimeException | Error problem) {
                    failure = addCloseFailure(failure, problem);
                }
            }
            try {
                dropEnumScratch();
            } catch (RuntimeException | Error problem) {
                failure = addCloseFailure(failure, problem);
            }
            failure = KernelRuntime.closeResource(lexicalMemory, failure);
            rethrowCloseFailure(failure);
        }
    }

    /**
     * Per-depth state of the chunked prefix: the pattern, its filters, and a memo of drained quads per probe key. The
     * first visit of a key records a marker, the second collects the quads drained to the end, and later visits replay
     * them. Collections charge the shared memo budget and are dropped when it refuses.
     */
    static final class PrefixDepth {
        /**
         * Markers compared by identity: SEEN_ONCE for a key visited once and EMPTY_QUADS for a key
         * whose scan found no quads.
         */
        static final long[] SEEN_ONCE = new long[0];
        static final long[] EMPTY_QUADS = new long[0];

        final PatternPlan pattern;
        final NativeBooleanFilter[] filters;
        final int[] keySlots;
        /**
         * False for depth 0, which has no memo map at all.
         */
        final boolean memoize;
        final HashMap<GroupKey, long[]> memo;
        final GroupKey probeKey;
        FactorizedTail.MemoBudget memoBudget;
        NativeLmdbQuerySource.NativeProbe probe;
        /**
         * Memo entries and committed quad values charged to the budget, released when the depth
         * closes.
         */
        int reservedEntries;
        long reservedValues;
        boolean closed;

        PrefixDepth(PatternPlan pattern, NativeBooleanFilter[] filters, int[] keySlots,
                boolean memoize) {
            this.pattern = pattern;
            this.filters = filters;
            this.keySlots = keySlots;
            this.memoize = memoize;
            this.memo = memoize ? new HashMap<>() : null;
            this.probeKey = new GroupKey(new long[keySlots.length]);
        }

        void close() {
            if (closed) {
                return;
            }
            closed = true;
            Throwable failure = null;
            NativeLmdbQuerySource.NativeProbe ownedProbe = probe;
            probe = null;
            if (ownedProbe != null) {
                try {
                    ownedProbe.close();
                } catch (RuntimeException | Error problem) {
                    failure = addCloseFailure(failure, problem);
                }
            }
            failure = closeFilters(filters, failure);
            int ownedReservedEntries = reservedEntries;
            long ownedReservedValues = reservedValues;
            reservedEntries = 0;
            reservedValues = 0L;
            try {
                if (memo != null) {
                    memo.clear();
                }
            } catch (RuntimeException | Error problem) {
                failure = addCloseFailure(failure, problem);
            }
            if (memoBudget != null) {
                try {
                    memoBudget.release(ownedReservedEntries, ownedReservedValues);
                } catch (RuntimeException | Error problem) {
                    failure = addCloseFailure(failure, problem);
                }
            }
            rethrowCloseFailure(failure);
        }
    }

    /**
     * Depth-first prefix cursor over {@link PrefixDepth} levels, reading each depth in batches or replaying its memo.
     * {@code next()} leaves the deepest level's binding in the row.
     */
    static final class ChunkedPrefixCursor implements RowCursor {
        /**
         * Per-depth arrays indexed by depth hold the open pattern cursor, its batch and read
         * position, a replay array for a memoized key, and an unfinished collection with its key
         * and charge.
         */
        final RowState row;
        final PrefixDepth[] depths;
        final PatternCursor[] cursors;
        final long[][] batches;
        final int[] batchSize;
        final int[] batchPos;
        final long[][] replays;
        final int[] replayPos;
        final long[][] collects;
        final int[] collectCount;
        final GroupKey[] collectKeys;
        final long[] collectReservedValues;
        /**
         * Row mark taken before the binding currently held at each depth, or -1 when none.
         */
        final int[] marks;
        /**
         * -1 until the first next call opens depth 0.
         */
        int depth = -1;
        boolean exhausted;
        boolean closed;

        ChunkedPrefixCursor(RowState row, PrefixDepth[] depths) {
            this.row = row;
            this.depths = depths;
            int n = depths.length;
            cursors = new PatternCursor[n];
            batches = new long[n][];
            batchSize = new int[n];
            batchPos = new int[n];
            replays = new long[n][];
            replayPos = new int[n];
            collects = new long[n][];
            collectCount = new int[n];
            collectKeys = new GroupKey[n];
            collectReservedValues = new long[n];
            marks = new int[n];
            Arrays.fill(marks, -1);
        }

        @Override
        public boolean next() throws IOException {
            // Depth-first walk: an accepted binding opens the next depth on the row built so far,
            // and a drained depth is closed before returning to its parent; only the deepest depth
            // yields a row. Example with two depths: advance(0) binds a, open(1), advance(1) binds
            // b and returns; the next call advances depth 1 again.
            if (closed || exhausted) {
                return false;
            }
            if (depth == -1) {
                depth = 0;
                open(0);
            }
            while (depth >= 0) {
                if (advance(depth)) {
                    if (depth == depths.length - 1) {
                        return true;
                    }
                    open(++depth);
                } else {
                    closeDepth(depth--);
                }
            }
            exhausted = true;
            return false;
        }

        boolean advance(int d) throws IOException {
            // The previous binding at this depth is rolled back first, so each call replaces the
            // binding rather than stacking a new one.
            if (marks[d] >= 0) {
                row.rollback(marks[d]);
                marks[d] = -1;
            }
            PrefixDepth pd = depths[d];
            while (true) {
                long[] quads;
                int base;
                long[] replay = replays[d];
                // Reads come from the replay array when the key was memoized, otherwise from the
                // batch, refilling once it is used up.
                if (replay != null) {
                    base = replayPos[d] * 4;
                    if (base >= replay.length) {
                        return false;
                    }
                    replayPos[d]++;
                    quads = replay;
                } else {
                    if (batchPos[d] >= batchSize[d] && !refill(d)) {
                        return false;
                    }
                    quads = batches[d];
                    base = batchPos[d] * 4;
                    batchPos[d]++;
                }
                // Rejected quads are rolled back in the finally block.
                int mark = row.mark();
                boolean accepted = false;
                try {
                    if (pd.pattern.bind(quads, base, row) && acceptFilters(pd, row)) {
                        accepted = true;
                    } else {
                        continue;
                    }
                    // The mark is kept so the next advance or closeDepth can undo this quad's
                    // binding.
                    marks[d] = mark;
                    return true;
                } finally {
                    if (!accepted) {
                        row.rollback(mark);
                    }
                }
            }
        }

        static boolean acceptFilters(PrefixDepth pd, RowState row) {
            for (NativeBooleanFilter filter : pd.filters) {
                if (!filter.accept(row)) {
                    return false;
                }
            }
            return true;
        }

        boolean refill(int d) throws IOException {
            // Fills up to BATCH_ROWS quads into this depth's batch. Zero rows means the cursor
            // drained, the only point where a collection is committed; while collecting, the batch
            // is appended before the next fill overwrites it.
            long[] batch = batches[d];
            if (batch == null) {
                batch = batches[d] = new long[4096];
            }
            int rows = cursors[d].fill(batch, BATCH_ROWS);
            batchSize[d] = rows;
            batchPos[d] = 0;
            if (rows == 0) {
                commitCollection(d);
                return false;
            }
            long[] collect = collects[d];
            if (collect != null) {
                int used = collectCount[d] * 4;
                int required = Math.addExact(used, Math.multiplyExact(rows, 4));
                if (required > collect.length) {
                    // Growth doubles or jumps to the needed size. Example: the first collection is
                    // 256 longs and a 1024-row batch needs 4096, so it grows to 4096 and charges
                    // 3840 more.
                    int grown = Math.max(Math.multiplyExact(collect.length, 2), required);
                    long delta = (long) grown - (long) collect.length;
                    PrefixDepth pd = depths[d];
                    // A refused growth abandons the collection but keeps streaming: the batch is
                    // still served.
                    if (!pd.memoBudget.tryReserve(0, delta)) {
                        releaseCollection(d);
                        return true;
                    }
                    try {
                        collect = collects[d] = Arrays.copyOf(collect, grown);
                        collectReservedValues[d] += delta;
                    } catch (RuntimeException | Error problem) {
                        pd.memoBudget.release(0, delta);
                        throw problem;
                    }
                }
                System.arraycopy(batch, 0, collect, used, rows * 4);
                collectCount[d] += rows;
            }
            return true;
        }

        void commitCollection(int d) {
            // Turns the collection into the memo entry for its key, replacing the SEEN_ONCE
            // marker. An empty drain stores EMPTY_QUADS and returns its charge; a full array is
            // stored as is; otherwise a trimmed copy is charged and the larger charge returned.
            // Example: 4096 longs holding 300 quads trim to 1200.
            long[] collect = collects[d];
            if (collect == null) {
                return;
            }
            PrefixDepth pd = depths[d];
            int used = collectCount[d] * 4;
            long[] quads;
            if (used == 0) {
                releaseCollectionValues(d);
                quads = PrefixDepth.EMPTY_QUADS;
            } else if (used == collect.length) {
                quads = collect;
            } else {
                if (!pd.memoBudget.tryReserve(0, used)) {
                    releaseCollection(d);
                    return;
                }
                try {
                    quads = Arrays.copyOf(collect, used);
                } catch (RuntimeException | Error problem) {
                    pd.memoBudget.release(0, used);
                    releaseCollection(d);
                    throw problem;
                }
                releaseCollectionValues(d);
                collectReservedValues[d] = used;
            }
            try {
                pd.memo.put(collectKeys[d], quads);
                // The charge moves from the collection to the depth's totals, released when the
                // depth closes.
                pd.reservedValues += collectReservedValues[d];
                collectReservedValues[d] = 0L;
            } catch (RuntimeException | Error problem) {
                releaseCollection(d);
                throw problem;
            }
            collects[d] = null;
            collectKeys[d] = null;
            collectCount[d] = 0;
        }

        void open(int d) throws IOException {
            // Resets this depth and picks its source by the key from shallower bindings: a stored
            // array is replayed; a SEEN_ONCE marker means a second visit, so the cursor opens with
            // a collection; an unseen key gets a marker when the budget allows, plus a plain
            // cursor. Depths without a memo always open a cursor.
            PrefixDepth pd = depths[d];
            replays[d] = null;
            releaseCollection(d);
            batchSize[d] = 0;
            batchPos[d] = 0;
            if (pd.memoize) {
                pd.probeKey.refill(row.slots, pd.keySlots);
                long[] memoized = pd.memo.get(pd.probeKey);
                if (memoized != null && memoized != PrefixDepth.SEEN_ONCE) {
                    replays[d] = memoized;
                    replayPos[d] = 0;
                    return;
                }
                openCursor(d, pd);
                if (memoized == PrefixDepth.SEEN_ONCE) {
                    // BATCH_ROWS / 4 is 256 longs, room for 64 quads before growth.
                    int initialCapacity = BATCH_ROWS / 4;
                    if (pd.memoBudget.tryReserve(0, initialCapacity)) {
                        try {
                            collects[d] = new long[initialCapacity];
                            collectReservedValues[d] = initialCapacity;
                        } catch (RuntimeException | Error problem) {
                            pd.memoBudget.release(0, initialCapacity);
                            throw problem;
                        }
                        // When the budget refuses the collection, the key keeps its marker and a
                        // later visit tries again.
                        collectKeys[d] = pd.probeKey.storedCopy();
                    }
                } else if (pd.memoBudget.tryReserve(1, 0L)) {
                    try {
                        pd.memo.put(pd.probeKey.storedCopy(), PrefixDepth.SEEN_ONCE);
                        pd.reservedEntries++;
                    } catch (RuntimeException | Error problem) {
                        pd.memoBudget.release(1, 0L);
                        throw problem;
                    }
                }
                return;
            }
            openCursor(d, pd);
        }

        void openCursor(int d, PrefixDepth pd) throws IOException {
            // Each depth creates its probe on first use and keeps it until the depth closes.
            if (pd.probe == null) {
                pd.probe = row.source.newProbe();
            }
            cursors[d] = pd.pattern.openRaw(row, pd.probe);
        }

        void closeDepth(int d) {
            // Undoes the depth's binding, drops any unfinished collection with its charge and
            // closes its cursor, running every step before rethrowing the first failure.
            Throwable failure = null;
            if (marks[d] >= 0) {
                int mark = marks[d];
                marks[d] = -1;
                try {
                    row.rollback(mark);
                } catch (RuntimeException | Error problem) {
                    failure = addCloseFailure(failure, problem);
                }
            }
            try {
                releaseCollection(d);
            } catch (RuntimeException | Error problem) {
                failure = addCloseFailure(failure, problem);
            }
            replays[d] = null;
            PatternCursor ownedCursor = cursors[d];
            cursors[d] = null;
            if (ownedCursor != null) {
                try {
                    ownedCursor.close();
                } catch (RuntimeException | Error problem) {
                    failure = addCloseFailure(failure, problem);
                }
            }
            rethrowCloseFailure(failure);
        }

        void releaseCollection(int d) {
            // Abandons an unfinished collection and returns its charge; the marker for its key
            // stays in the memo.
            collects[d] = null;
            collectKeys[d] = null;
            collectCount[d] = 0;
            releaseCollectionValues(d);
        }

        void releaseCollectionValues(int d) {
            // Zeroed before release so the charge is returned only once.
            long reserved = collectReservedValues[d];
            collectReservedValues[d] = 0L;
            if (reserved != 0L) {
                depths[d].memoBudget.release(0, reserved);
            }
        }

        @Override
        public void close() {
            // Closes depths deepest first, then each PrefixDepth with its probe, filters and memo
            // charges, so this cursor ends the lifetime of the depth objects it was given.
            if (closed) {
                return;
            }
            closed = true;
            exhausted = true;
            Throwable failure = null;
            for (int d = depths.length - 1; d >= 0; d--) {
                try {
                    closeDepth(d);
                } catch (RuntimeException | Error problem) {
                    failure = addCloseFailure(failure, problem);
                }
                try {
                    depths[d].close();
                } catch (RuntimeException | Error problem) {
                    failure = addCloseFailure(failure, problem);
                }
            }
            rethrowCloseFailure(failure);
        }
    }
}
