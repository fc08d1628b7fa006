/*
 * Builds and opens left-deep join chains over a fixed array of child slot plans, choosing an order
 * and filter placement for each mask of already-bound slots. Derived plans are kept in two small
 * copy-on-write caches keyed by that mask: one for plain orders, one for factorized orders that
 * move exclusive patterns to the end of the chain. The open methods either try native batch or
 * factor strategies (wildcard-predicate payload, merge join, hash join) in a fixed order, or build
 * nested JoinCursor and FilterCursor wrappers from a derived plan. Filter placement also records,
 * for adaptive filters, the alternative depths that keep the filters' relative order.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A chain of connected {@link SlotPlan} children, joined pairwise as left-deep joins in a derived order.
 *
 * <p>
 * Cross-child filters attach at a depth in the join chain no earlier than the point where all their
 * variables are bound; they are shared across every order and differ only in placement.
 */
@Experimental
final class MultiJoinPlan implements SlotPlan {

    /**
     * Entry limit for each order cache; once a cache holds this many masks, new masks are derived
     * on every call and never stored, because nothing is evicted.
     */
    static final int ORDER_CACHE_CAPACITY = 8;

    /**
     * Whether factorized plans may sink unconsumed patterns; disabled by setting the system property
     * {@code rdf4j.lmdb.factorizedSink.enabled} to {@code false}.
     */
    static boolean sinkEnabled() {
        // Any value other than exactly "false", including an unset property, leaves sinking on;
        // the property is read on every call.
        return !"false".equals(System.getProperty("rdf4j.lmdb.factorizedSink.enabled"));
    }

    /**
     * Declared child order; derivations clone this array before reordering, and deriveExplicit
     * measures its sunk suffix against these positions.
     */
    final SlotPlan[] children;
    /**
     * Indexes into this array line up with OrderedPlan.filterDepth and OrderedPlan.placement.
     */
    final MaskedFilter[] filters;
    /**
     * Union of every child's produced mask, computed once in the constructor.
     */
    final long producedMask;

    /** Plans cached by bound mask. */
    volatile OrderCache orderCache;

    /** Separate cache for factorized plans, which may sink patterns to the end of the order. */
    volatile OrderCache factorizedOrderCache;

    MultiJoinPlan(final SlotPlan[] children, final MaskedFilter[] filters) {
        this.children = children;
        this.filters = filters;
        long mask = 0L;
        for (final SlotPlan child : children) {
            mask |= child.producedMask();
        }
        this.producedMask = mask;
        // Both caches start at the shared EMPTY instance; OrderCache.with returns a new instance,
        // so EMPTY itself never grows.
        this.orderCache = OrderCache.EMPTY;
        this.factorizedOrderCache = OrderCache.EMPTY;
    }

    /** A new multi that additionally carries one more filter; the children array is shared. */
    MultiJoinPlan withFilter(final NativeBooleanFilter filter, final long mask) {
        // Copies so that this plan's filter array stays unchanged; the new plan gets fresh empty
        // caches of its own.
        final MaskedFilter[] more = Arrays.copyOf(filters, filters.length + 1);
        // Plans the new filter at the last child's depth; because placeFilters computes
        // min(max(legal, planned), last), it always lands at the last depth, e.g. legal 1 with
        // three children gives min(max(1, 2), 2) = 2. With no children the planned depth is -1,
        // which placeFilters treats as unplanned.
        more[filters.length] = compiledFilter(filter, mask, children.length - 1);
        return new MultiJoinPlan(children, more);
    }

    /** Carries adaptive metadata over from recording filters. */
    static MaskedFilter compiledFilter(
            final NativeBooleanFilter filter,
            final long mask,
            final int plannedDepth) {
        // Only recording filters carry adaptive metadata; any other filter gets the missing
        // placeholder, which derivePlacement checks for adaptive eligibility.
        final AdaptiveFilterMetadata adaptive = filter instanceof RecordingNativeBooleanFilter
                ? ((RecordingNativeBooleanFilter) filter).adaptive
                : AdaptiveFilterMetadata.missing();
        return new MaskedFilter(filter, mask, adaptive, plannedDepth);
    }

    @Override
    public NativeFactorProjections openProjections(
            final RowState row,
            final int[][] localSlotsBySemanticIndex,
            final boolean[] exactCardinalitySemanticIndexes) throws IOException {
        return LmdbNativePackedFtree.openProjections(
                this, row, localSlotsBySemanticIndex, exactCardinalitySemanticIndexes);
    }

    @Override
    public FactorizedRowCursor openProjected(
            final RowState row,
            final int[] localSlotsBySemanticIndex) throws IOException {
        // The packed view is tried first; a null result means it does not apply, so row-based
        // factor cursors are used instead.
        final FactorizedRowCursor packed = LmdbNativePackedFtree.openProjected(
                this, row, localSlotsBySemanticIndex);
        if (packed != null) {
            return packed;
        }
        return LmdbNativeFactorRows.openProjected(this, row, localSlotsBySemanticIndex);
    }

    @Override
    public LmdbNativeFactorCursor openFactors(final RowState row) throws IOException {
        return openFactors(row, 0L);
    }

    @Override
    public LmdbNativeFactorCursor openFactors(final RowState row, final long scalarDemand)
            throws IOException {
        // The packed factor view comes first; otherwise a batch join is exposed through scalar factor rows.
        final LmdbNativeFactorCursor packed = LmdbNativePackedFtree.openFactors(this, row);
        // The batch fallbacks run only when no packed cursor exists, factor rows are enabled and
        // the row does not require encounter order; in every other case the packed result,
        // possibly null, is returned.
        if (packed == null && LmdbNativeFactorRows.enabled() && !row.encounterOrderRequired) {
            final int capacity = NativeBatch.configuredRows();
            // Wildcard-predicate payload scan, then merge join, then the hash-join factor fallback.
            BatchCursor batch =
                    LmdbWildcardPredicateBatch.tryOpenPayload(this, row, capacity);
            if (batch == null) {
                batch = LmdbNativeMergeJoin.tryOpen(this, row, capacity);
            }
            // A batch from the wildcard or merge step is adapted to rows; a null adaptation is
            // returned as null, and the hash-join fallback is not tried.
            if (batch != null) {
                try {
                    final RowCursor rows =
                            LmdbWildcardPredicateBatch.asRows(batch, row, capacity);
                    return rows == null
                            ? null
                            : LmdbNativeFactorRows.scalar(rows, row.slots.length);
                } catch (final RuntimeException | Error e) {
                    // Closes the opened batch before rethrowing so it does not leak; the identity
                    // check avoids adding an exception as suppressed to itself, which Throwable
                    // rejects.
                    try {
                        batch.close();
                    } catch (final Throwable closeFailure) {
                        if (closeFailure != e) {
                            e.addSuppressed(closeFailure);
                        }
                    }
                    throw e;
                }
            }
            // Reached only when neither the wildcard nor the merge batch opened; this is the only
            // strategy that receives scalarDemand.
            return LmdbNativeHashJoin.tryOpenFactors(this, row, capacity, scalarDemand);
        }
        return packed;
    }

    @Override
    public RowCursor open(final RowState row) throws IOException {
        // With no children the chain is one empty row filtered by each filter in array order, so
        // the cursor yields either that one row or none.
        if (children.length == 0) {
            RowCursor cursor = new SingletonCursor();
            for (final MaskedFilter f : filters) {
                cursor = new FilterCursor(cursor, f.filter, row);
            }
            return cursor;
        }
        return openChain(derivedPlan(row), children.length, row);
    }

    /**
     * The first non-null strategy wins; the hash join's result is returned as is, so it may still
     * be null.
     */
    @Override
    public BatchCursor openBatch(final RowState row, final int targetRows) throws IOException {
        // Tries the wildcard-predicate batch, then merge join, then hash join.
        final BatchCursor wildcardPredicateProjection =
                LmdbWildcardPredicateBatch.tryOpenPayload(this, row, targetRows);
        if (wildcardPredicateProjection != null) {
            return wildcardPredicateProjection;
        }
        final BatchCursor merge = LmdbNativeMergeJoin.tryOpen(this, row, targetRows);
        if (merge != null) {
            return merge;
        }
        return LmdbNativeHashJoin.tryOpen(this, row, targetRows);
    }

    /**
     * Unlike openBatch, proposals consider only merge then hash join, with no wildcard-predicate
     * step.
     */
    LmdbNativeStrategyProposal<BatchCursor> proposeBatch(
            final RowState row,
            final int targetRows) {
        final LmdbNativeStrategyProposal<BatchCursor> merge =
                LmdbNativeMergeJoin.propose(this, row, targetRows);
        return merge != null
                ? merge
                : LmdbNativeHashJoin.propose(this, row, targetRows);
    }

    /** Plan for the row's bound mask, from a bounded per-multi cache. */
    OrderedPlan derivedPlan(final RowState row) {
        return derivedPlan(row.boundMask());
    }

    /** Mask-keyed planning core; takes no live row. */
    OrderedPlan derivedPlan(final long mask) {
        // Derivation depends only on the mask and this plan's fixed children and filters, so a
        // cached plan equals a fresh one.
        OrderedPlan plan = orderCache.get(mask);
        if (plan == null) {
            plan = derive(mask);
            // Re-reads the volatile cache; two threads deriving together may each publish, and one
            // entry can be lost, which only costs a later re-derivation.
            final OrderCache current = orderCache;
            // A full cache leaves the plan uncached, so the same mask is derived again on its next
            // call.
            if (current.size() < ORDER_CACHE_CAPACITY) {
                orderCache = current.with(mask, plan);
            }
        }
        return plan;
    }

    /**
     * Materialization planner under a guaranteed mask. When the guarantee binds slots the row has not
     * bound, children are reordered by estimated work.
     */
    OrderedPlan derivedPlanForLowering(final RowState row, final long guaranteedMask) {
        // Example: row bound 0b001 and guarantee 0b011 give bound 0b011 and improvement 0b010, so
        // reordering is attempted.
        final long bound = row.boundMask() | guaranteedMask;
        final long improvement = guaranteedMask & ~row.boundMask();
        if (improvement != 0L && children.length >= 2) {
            final SlotPlan[] ordered = costedLoweringOrder(row, bound);
            // Filters are placed with zero sunk children, and the result is not cached because it
            // depends on the row's cost estimates.
            return placeFilters(ordered, bound, 0);
        }
        return derive(bound);
    }

    /**
     * Starts from the unsunk order for the combined mask and runs at most one pass per child of
     * adjacent swaps, keeping each swap that strictly lowers the estimated work; it stops early
     * after a pass with no accepted swap.
     */
    private SlotPlan[] costedLoweringOrder(final RowState row, final long bound) {
        final OrderedPlan base = derive(bound);
        SlotPlan[] ordered = base.order.clone();
        LmdbNativeWork.Chain current = LmdbNativeWork.chain(ordered, ordered.length, row, bound);
        // An unpriceable starting chain cannot be compared, so the base order is returned
        // unchanged.
        if (!current.estimatedPriceable()) {
            return ordered;
        }
        // Adjacent swaps are kept when they lower the estimated work without delaying any filter.
        for (int pass = 0; pass < ordered.length; pass++) {
            boolean improved = false;
            for (int i = 0; i + 1 < ordered.length; i++) {
                final SlotPlan[] candidate = ordered.clone();
                final SlotPlan first = candidate[i];
                candidate[i] = candidate[i + 1];
                candidate[i + 1] = first;
                // Filter depths are always checked against the base plan, not the current order,
                // so no accepted order runs any filter later than the base does.
                if (!preservesFilterPlacement(candidate, bound, base.filterDepth)) {
                    continue;
                }
                final LmdbNativeWork.Chain reordered =
                        LmdbNativeWork.chain(candidate, candidate.length, row, bound);
                if (reordered.estimatedPriceable()
                        && reordered.estimatedWork() < current.estimatedWork()) {
                    ordered = candidate;
                    current = reordered;
                    improved = true;
                }
            }
            if (!improved) {
                break;
            }
        }
        return ordered;
    }

    /**
     * Accepts only candidate orders at which every filter is placed no later than in the incumbent.
     */
    private boolean preservesFilterPlacement(
            final SlotPlan[] candidate,
            final long bound,
            final int[] incumbentDepths) {
        if (filters.length == 0) {
            return true;
        }
        // A throwaway plan over the candidate order reuses the normal derivation; without sinking,
        // derive keeps the candidate order and only recomputes filter depths.
        final MultiJoinPlan probe = new MultiJoinPlan(candidate, filters);
        final OrderedPlan replayed = probe.derive(bound);
        for (int i = 0; i < incumbentDepths.length; i++) {
            // Depths are positions in the chain, so a larger value means the filter now sees more
            // joined rows before it runs.
            if (replayed.filterDepth[i] > incumbentDepths[i]) {
                return false;
            }
        }
        return true;
    }

    /** Like {@link #derivedPlan(RowState)}, but sinks unconsumed patterns when enabled. */
    OrderedPlan derivedFactorizedPlan(final RowState row) {
        return derivedFactorizedPlan(row.boundMask());
    }

    OrderedPlan derivedFactorizedPlan(final long mask) {
        // With sinking off, factorized requests share the plain cache and plans.
        if (!sinkEnabled()) {
            return derivedPlan(mask);
        }
        OrderedPlan plan = factorizedOrderCache.get(mask);
        if (plan == null) {
            plan = derive(mask, true);
            final OrderCache current = factorizedOrderCache;
            if (current.size() < ORDER_CACHE_CAPACITY) {
                factorizedOrderCache = current.with(mask, plan);
            }
        }
        return plan;
    }

    /** Left-deep chain over {@code order[0, upToExclusive)} under the given plan. */
    RowCursor openChain(final OrderedPlan plan, final int upToExclusive, final RowState row)
            throws IOException {
        // Records the order actually executed when runtime plan tracking is attached to the row.
        if (row.runtimePlan != null) {
            row.runtimePlan.actualOrder(plan.order);
        }
        final SlotPlan[] order = plan.order;
        // Requires a non-empty order and upToExclusive of at least 1; filters planned at depths at
        // or beyond upToExclusive are not applied by this chain.
        RowCursor cursor = order[0].open(row);
        cursor = applyFilters(cursor, plan.filterDepth, 0, row);
        long produced = order[0].producedMask();
        for (int i = 1; i < upToExclusive; i++) {
            // Each join gets the union of slots produced by the children to its left, excluding
            // the row's initial bound mask.
            cursor = new JoinCursor(cursor, order[i], row, produced);
            cursor = applyFilters(cursor, plan.filterDepth, i, row);
            produced |= order[i].producedMask();
        }
        return cursor;
    }

    /**
     * Opens only the ordered suffix starting at {@code fromInclusive}; filters planned at those depths
     * wrap the suffix as suffix filter cursors.
     */
    RowCursor openSuffix(final OrderedPlan plan, final int fromInclusive, final RowState row)
            throws IOException {
        if (row.runtimePlan != null) {
            row.runtimePlan.actualOrder(plan.order);
        }
        final SlotPlan[] order = plan.order;
        // An empty suffix is one empty row with no filters applied.
        if (fromInclusive >= order.length) {
            return new SingletonCursor();
        }
        // Filters planned at depths before fromInclusive are not applied, and the produced mask
        // starts from the suffix's first child only.
        RowCursor cursor = order[fromInclusive].open(row);
        cursor = applySuffixFilters(cursor, plan.filterDepth, fromInclusive, row);
        long produced = order[fromInclusive].producedMask();
        for (int i = fromInclusive + 1; i < order.length; i++) {
            cursor = new JoinCursor(cursor, order[i], row, produced);
            cursor = applySuffixFilters(cursor, plan.filterDepth, i, row);
            produced |= order[i].producedMask();
        }
        return cursor;
    }

    /**
     * Chain whose first child is replaced by the already-opened {@code leftmost} cursor; later children
     * are joined normally.
     */
    RowCursor openChainFrom(
            final OrderedPlan plan,
            final RowCursor leftmost,
            final int upToExclusive,
            final RowState row)
            throws IOException {
        if (row.runtimePlan != null) {
            row.runtimePlan.actualOrder(plan.order);
        }
        final SlotPlan[] order = plan.order;
        // Depth-0 filters wrap the supplied cursor as if it were the first child.
        RowCursor cursor = applyFilters(leftmost, plan.filterDepth, 0, row);
        // The first child's produced mask stands for the supplied cursor, so that cursor must bind
        // the same slots as order[0].
        long produced = order[0].producedMask();
        for (int i = 1; i < upToExclusive; i++) {
            cursor = new JoinCursor(cursor, order[i], row, produced);
            cursor = applyFilters(cursor, plan.filterDepth, i, row);
            produced |= order[i].producedMask();
        }
        return cursor;
    }

    /** Wraps {@code cursor} with every filter planned at {@code depth}. */
    RowCursor applyFilters(RowCursor cursor, final int[] filterDepth, final int depth, final RowState row) {
        for (int f = 0; f < filterDepth.length; f++) {
            if (filterDepth[f] == depth) {
                cursor = new FilterCursor(cursor, filters[f].filter, row);
            }
        }
        return cursor;
    }

    private RowCursor applySuffixFilters(
            RowCursor cursor,
            final int[] filterDepth,
            final int depth,
            final RowState row) {
        for (int f = 0; f < filterDepth.length; f++) {
            if (filterDepth[f] == depth) {
                // Same placement rule as applyFilters, but each match is wrapped as a suffix
                // filter cursor.
                cursor = new SuffixFilterCursor(cursor, filters[f].filter, row);
            }
        }
        return cursor;
    }

    OrderedPlan derive(final long initialMask) {
        return derive(initialMask, false);
    }

    /**
     * Derives one left-deep order plus filter placement. {@code sinkUnconsumed} moves eligible
     * exclusive patterns to the end of the order.
     */
    OrderedPlan derive(final long initialMask, final boolean sinkUnconsumed) {
        return derive(initialMask, sinkUnconsumed, null);
    }

    /**
     * Same derivation with sinking, but only children in {@code previousOrder[claimedFrom..]} may be
     * sunk.
     */
    OrderedPlan deriveFactorizedRestricted(
            final long initialMask,
            final SlotPlan[] previousOrder,
            final int claimedFrom) {
        // Example: previousOrder of length 5 with claimedFrom 3 allows only previousOrder[3] and
        // previousOrder[4] to sink; claimedFrom equal to the length allows none.
        final SlotPlan[] allowed = new SlotPlan[previousOrder.length - claimedFrom];
        System.arraycopy(previousOrder, claimedFrom, allowed, 0, allowed.length);
        return derive(initialMask, true, allowed);
    }

    private OrderedPlan derive(
            final long initialMask,
            final boolean sinkUnconsumed,
            final SlotPlan[] allowedSinks) {
        // Clones so that sinking, which rewrites its array in place, never reorders children.
        final SlotPlan[] ordered = children.clone();
        int sunkCount = 0;
        if (sinkUnconsumed) {
            sunkCount = sinkUnconsumedPatterns(ordered, initialMask, filters, allowedSinks);
        }
        return placeFilters(ordered, initialMask, sunkCount);
    }

    /**
     * Uses an explicit order as given; trailing positions that differ from the children count as sunk.
     */
    OrderedPlan deriveExplicit(final long initialMask, final SlotPlan[] explicitOrder) {
        int sunkCount = 0;
        // Counts differing positions from the end and stops at the first match; children [A, B, C]
        // with explicit order [A, C, B] gives sunkCount 2. Each step reads children[i], so the
        // explicit order must not be longer than children.
        for (int i = explicitOrder.length - 1;
                i >= 0 && explicitOrder[i] != children[i];
                i--) {
            sunkCount++;
        }
        return placeFilters(explicitOrder.clone(), initialMask, sunkCount);
    }

    private OrderedPlan placeFilters(
            final SlotPlan[] ordered,
            final long initialMask,
            final int sunkCount) {
        // Earliest correctness-legal depth (mask closed), then clamped to the planner's chosen depth —
        // never earlier than legal, never later than the last child.
        final int[] filterDepth = new int[filters.length];
        final int[] legalDepth = new int[filters.length];
        if (filters.length > 0) {
            final int last = ordered.length - 1;
            // boundAt[i] is the initial mask plus everything produced by ordered[0..i]; a filter
            // whose slots the initial mask already covers gets depth 0.
            long bound = initialMask;
            final long[] boundAt = new long[ordered.length];
            for (int i = 0; i < ordered.length; i++) {
                bound |= ordered[i].producedMask();
                boundAt[i] = bound;
            }
            for (int f = 0; f < filters.length; f++) {
                // Defaults to the last depth, so a filter whose mask never closes, such as a
                // negative one, runs at the end of the chain.
                int depth = last;
                final long required = filters[f].mask;
                for (int i = 0; i < ordered.length; i++) {
                    if ((required & ~boundAt[i]) == 0L) {
                        depth = i;
                        break;
                    }
                }
                final int planned = filters[f].plannedDepth;
                legalDepth[f] = depth;
                // A negative planned depth means unplanned. Otherwise, with legal depth 1 and last
                // depth 4, planned 3 gives 3, planned 7 gives 4 and planned 0 gives 1. With no
                // children last is -1, which becomes every filter's depth.
                filterDepth[f] = planned < 0 ? depth : Math.min(Math.max(depth, planned), last);
            }
        }
        return new OrderedPlan(
                ordered,
                filterDepth,
                derivePlacement(filterDepth, legalDepth),
                sunkCount);
    }

    /**
     * For adaptive-eligible filters, collects the depths from the earliest legal one that keep the
     * relative filter order; two or more such depths yield a placement envelope.
     */
    private FilterPlacementEnvelope[] derivePlacement(
            final int[] filterDepth,
            final int[] legalDepth) {
        final FilterPlacementEnvelope[] envelopes = new FilterPlacementEnvelope[filters.length];
        for (int filter = 0; filter < filters.length; filter++) {
            final AdaptiveFilterMetadata metadata = filters[filter].adaptive;
            // Skips filters that are not adaptive-eligible or whose required mask is negative;
            // their placement entry stays null.
            if (!metadata.adaptiveEligible || metadata.requiredMask < 0L) {
                continue;
            }
            final int first = legalDepth[filter];
            final int[] legal = new int[children.length - first];
            int count = 0;
            // Scans from the legal depth through the last child; the planned depth always passes
            // the order check against itself and so appears in the list whenever it is below the
            // child count.
            for (int depth = first; depth < children.length; depth++) {
                if (preservesFilterOrder(filter, depth, filterDepth)) {
                    legal[count++] = depth;
                }
            }
            // A single legal depth leaves nothing to adapt, so an envelope is built only when
            // there are at least two.
            if (count >= 2) {
                envelopes[filter] = new FilterPlacementEnvelope(
                        metadata.filterId,
                        filterDepth[filter],
                        count,
                        sampleCandidateDepths(legal, count, filterDepth[filter]));
            }
        }
        return envelopes;
    }

    /**
     * With more than eight legal depths, keeps the first, planned and last ones, then adds the depths
     * farthest from those already chosen.
     */
    private static final int MAX_PHYSICAL_FILTER_CANDIDATES = 8;

    /**
     * Returns legal depths in ascending order because picks are copied out in the order of the
     * legal array.
     */
    private static int[] sampleCandidateDepths(
            final int[] legal,
            final int count,
            final int incumbent) {
        if (count <= MAX_PHYSICAL_FILTER_CANDIDATES) {
            return Arrays.copyOf(legal, count);
        }
        final boolean[] chosen = new boolean[count];
        int size = 0;
        // selectDepth returns 0 for a depth already chosen, so overlapping first, planned and last
        // depths are counted once.
        size += selectDepth(legal, count, chosen, legal[0]);
        size += selectDepth(legal, count, chosen, incumbent);
        size += selectDepth(legal, count, chosen, legal[count - 1]);
        // Farthest-point picking: take the unchosen depth whose nearest chosen depth is farthest,
        // ties going to the lower depth. Example: legal 0 to 11 with planned 5 starts from {0, 5,
        // 11}, and 8 is picked next because its nearest chosen depth is 3 away.
        while (size < MAX_PHYSICAL_FILTER_CANDIDATES) {
            int best = -1;
            int farthest = -1;
            for (int i = 0; i < count; i++) {
                if (chosen[i]) {
                    continue;
                }
                int nearest = Integer.MAX_VALUE;
                for (int j = 0; j < count; j++) {
                    if (chosen[j]) {
                        nearest = Math.min(nearest, Math.abs(legal[i] - legal[j]));
                    }
                }
                if (nearest > farthest) {
                    farthest = nearest;
                    best = i;
                }
            }
            chosen[best] = true;
            size++;
        }
        final int[] result = new int[MAX_PHYSICAL_FILTER_CANDIDATES];
        int at = 0;
        for (int i = 0; i < count; i++) {
            if (chosen[i]) {
                result[at++] = legal[i];
            }
        }
        return result;
    }

    /**
     * Marks depth as chosen and returns 1, returns 0 if it was already chosen, and throws when the
     * depth is not in the legal list.
     */
    private static int selectDepth(
            final int[] legal,
            final int count,
            final boolean[] chosen,
            final int depth) {
        for (int i = 0; i < count; i++) {
            if (legal[i] == depth) {
                if (chosen[i]) {
                    return 0;
                }
                chosen[i] = true;
                return 1;
            }
        }
        throw new IllegalArgumentException("planned filter depth is not legal: " + depth);
    }

    /**
     * A candidate depth is accepted only if, against every other filter, the target stays on the
     * same side under depth-then-index ordering. Example: filter 0 at depth 1 and filter 1 at
     * depth 3; moving filter 0 to depth 3 keeps (3,0) before (3,1), but depth 4 puts it after.
     */
    private static boolean preservesFilterOrder(
            final int target,
            final int candidateDepth,
            final int[] filterDepth) {
        for (int other = 0; other < filterDepth.length; other++) {
            if (other == target) {
                continue;
            }
            final int before = comparePlacement(filterDepth[target], target, filterDepth[other], other);
            final int after = comparePlacement(candidateDepth, target, filterDepth[other], other);
            if (Integer.signum(before) != Integer.signum(after)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ties in depth are broken by filter index, matching the wrapping order used by applyFilters.
     */
    private static int comparePlacement(
            final int leftDepth,
            final int leftOrdinal,
            final int rightDepth,
            final int rightOrdinal) {
        final int byDepth = Integer.compare(leftDepth, rightDepth);
        return byDepth != 0 ? byDepth : Integer.compare(leftOrdinal, rightOrdinal);
    }

    /**
     * Moves {@link PatternPlan}s that bind slots produced by no other child and not seeded, while also
     * joining the rest, to the end of {@code ordered}. Returns the number of children moved.
     */
    static int sinkUnconsumedPatterns(
            final SlotPlan[] ordered,
            final long rootBoundMask,
            final MaskedFilter[] filters) {
        return sinkUnconsumedPatterns(ordered, rootBoundMask, filters, null);
    }

    /**
     * @param allowedSinks when non-null, admits only those children.
     */
    static int sinkUnconsumedPatterns(
            final SlotPlan[] ordered,
            final long rootBoundMask,
            final MaskedFilter[] filters,
            final SlotPlan[] allowedSinks) {
        // With fewer than two children nothing can move behind anything else.
        final int n = ordered.length;
        if (n < 2) {
            return 0;
        }
        final long[] produced = new long[n];
        long firstSeen = 0L;
        long repeated = 0L;
        for (int i = 0; i < n; i++) {
            produced[i] = ordered[i].producedMask();
            // repeated collects slots produced by two or more children; firstSeen is every slot
            // seen so far.
            repeated |= firstSeen & produced[i];
            firstSeen |= produced[i];
        }
        final long disclosedFreshVars = repeated | rootBoundMask;
        final long[] exclusive = new long[n];
        final boolean[] candidate = new boolean[n];
        boolean any = false;
        for (int i = 0; i < n; i++) {
            // Only patterns without repeated slots that bind both exclusive and shared slots qualify.
            if (ordered[i] instanceof PatternPlan && !((PatternPlan) ordered[i]).hasRepeatedSlot()) {
                // Exclusive slots are produced by this child alone and not already bound at the
                // root. Example: A produces {x, y} and B produces {y, z} with nothing root-bound,
                // so y is repeated, A's exclusive slot is x and B's is z, and both still join
                // through y.
                exclusive[i] = produced[i] & ~disclosedFreshVars;
                final boolean joins = (produced[i] & disclosedFreshVars) != 0L;
                if (exclusive[i] != 0L && joins && allowsSink(allowedSinks, ordered[i])) {
                    candidate[i] = true;
                    any = true;
                }
            }
        }
        if (!any) {
            return 0;
        }
        // Drop candidates referenced by a filter touching more than one candidate, or by an unbounded filter.
        for (final MaskedFilter filter : filters) {
            // A negative filter mask is treated as touching every slot, so such a filter removes
            // every candidate, since each candidate has at least one exclusive slot.
            final long required = filter.mask < 0L ? -1L : filter.mask;
            int exclusiveReferences = 0;
            for (int i = 0; i < n; i++) {
                if (candidate[i] && (exclusive[i] & required) != 0L) {
                    exclusiveReferences++;
                }
            }
            // A filter over the exclusive slots of several candidates would force them together,
            // so all of those candidates stay in place.
            if (exclusiveReferences > 1 || filter.mask < 0L) {
                for (int i = 0; i < n; i++) {
                    if (candidate[i] && (exclusive[i] & required) != 0L) {
                        candidate[i] = false;
                    }
                }
            }
        }
        any = false;
        for (final boolean value : candidate) {
            any |= value;
        }
        if (!any) {
            return 0;
        }
        // Unrestricted: keep in place candidates cheaper than the cheapest known non-candidate; without
        // such a floor, keep the cheapest candidate in place.
        if (allowedSinks == null) {
            // Non-candidates with NaN estimates are ignored when computing the floor; an infinite
            // estimate leaves the floor non-finite.
            double minimum = Double.POSITIVE_INFINITY;
            for (int i = 0; i < n; i++) {
                if (!candidate[i]) {
                    final double estimate = staticEstimateOf(ordered[i]);
                    if (!Double.isNaN(estimate)) {
                        minimum = Math.min(minimum, estimate);
                    }
                }
            }
            if (Double.isFinite(minimum)) {
                for (int i = 0; i < n; i++) {
                    // Candidates strictly cheaper than the cheapest non-candidate keep their
                    // position, since moving them would delay a cheap pattern.
                    if (candidate[i] && ((PatternPlan) ordered[i]).staticEstimate < minimum) {
                        candidate[i] = false;
                    }
                }
            } else {
                // With no finite floor the cheapest candidate, the first one on a tie, stays in
                // place so that at least one candidate keeps its position.
                int terminal = -1;
                for (int i = 0; i < n; i++) {
                    if (candidate[i]
                            && (terminal < 0
                            || ((PatternPlan) ordered[i]).staticEstimate
                            < ((PatternPlan) ordered[terminal]).staticEstimate)) {
                        terminal = i;
                    }
                }
                candidate[terminal] = false;
            }
        }
        int sinkCount = 0;
        for (int i = 0; i < n; i++) {
            if (candidate[i]) {
                sinkCount++;
            }
        }
        if (sinkCount == 0) {
            return 0;
        }
        // Stable partition: non-candidates keep their relative order at the front, then candidates
        // follow in their original relative order; the result is written back into the caller's
        // array.
        final SlotPlan[] next = new SlotPlan[n];
        int prefix = 0;
        for (int i = 0; i < n; i++) {
            if (!candidate[i]) {
                next[prefix++] = ordered[i];
            }
        }
        for (int i = 0; i < n; i++) {
            if (candidate[i]) {
                next[prefix++] = ordered[i];
            }
        }
        System.arraycopy(next, 0, ordered, 0, n);
        return sinkCount;
    }

    /**
     * Membership is by reference identity, and a null list admits every child.
     */
    private static boolean allowsSink(final SlotPlan[] allowedSinks, final SlotPlan child) {
        if (allowedSinks == null) {
            return true;
        }
        for (final SlotPlan allowed : allowedSinks) {
            if (allowed == child) {
                return true;
            }
        }
        return false;
    }

    /** The child's static estimate where it knows one; NaN otherwise. */
    static double staticEstimateOf(final SlotPlan plan) {
        if (plan instanceof PatternPlan) {
            return ((PatternPlan) plan).staticEstimate;
        } else if (plan instanceof ValuesPlan) {
            // A values plan is estimated by its row count.
            return ((ValuesPlan) plan).rows.length;
        } else if (plan instanceof MultiValuePatternPlan) {
            return ((MultiValuePatternPlan) plan).staticEstimate;
        }
        return Double.NaN;
    }

    @Override
    public long producedMask() {
        return producedMask;
    }

    @Override
    public LmdbNativeWork estimateWork(final RowState row, final long rootBoundMask) {
        // Derives the plan for the given root mask rather than the row's own bound mask, then
        // prices the whole chain.
        final OrderedPlan plan = derivedPlan(rootBoundMask);
        return LmdbNativeWork.chainHard(plan.order, plan.order.length, row, rootBoundMask);
    }

    @Override
    public double estimate(final RowState row) {
        // product of child estimates along the derived order; non-finite or negative becomes infinite
        double product = 1.0;
        long bound = row.boundMask();
        for (final SlotPlan c : derivedPlan(row).order) {
            // Each pattern is estimated under the mask grown by the children before it, so later
            // patterns see their join slots as bound. Example: estimates 10 then 3 give 30; a zero
            // estimate makes the product 0, and the loop still continues.
            final double e =
                    c instanceof PatternPlan ? ((PatternPlan) c).estimateForBoundMask(bound, row.source) : c.estimate(row);
            if (!Double.isFinite(e) || e < 0.0d) {
                return Double.POSITIVE_INFINITY;
            }
            product *= e;
            if (!Double.isFinite(product)) {
                return Double.POSITIVE_INFINITY;
            }
            bound |= c.producedMask();
        }
        return product;
    }

    /**
     * One left-deep order plus its filter depths, adaptive placement envelopes and sunk count.
     */
    static final class OrderedPlan {

        /**
         * The children in chain order; in plans from derive or deriveExplicit it is a private
         * copy, never this plan's children array.
         */
        final SlotPlan[] order;
        /** Depth ({@code 0}-based) after which each filter (index matching the plan's filters) runs. */
        final int[] filterDepth;
        /**
         * One entry per filter; null where the filter has no adaptive envelope.
         */
        final FilterPlacementEnvelope[] placement;
        /**
         * Number of trailing {@link PatternPlan}s moved to the end of the order (0 = none).
         */
        final int sunkCount;

        /**
         * The shorter constructors default to no envelopes and zero sunk children.
         */
        OrderedPlan(final SlotPlan[] order, final int[] filterDepth) {
            this(
                    order,
                    filterDepth,
                    new FilterPlacementEnvelope[filterDepth.length],
                    0);
        }

        OrderedPlan(
                final SlotPlan[] order,
                final int[] filterDepth,
                final FilterPlacementEnvelope[] placement) {
            this(order, filterDepth, placement, 0);
        }

        OrderedPlan(
                final SlotPlan[] order,
                final int[] filterDepth,
                final FilterPlacementEnvelope[] placement,
                final int sunkCount) {
            this.order = order;
            this.filterDepth = filterDepth;
            this.placement = placement;
            this.sunkCount = sunkCount;
        }
    }

    /** Bounded bound-mask -> OrderedPlan cache; races are benign. */
    static final class OrderCache {

        /**
         * The empty cache shared by all plans; with() never modifies it.
         */
        static final OrderCache EMPTY = new OrderCache(new long[0], new OrderedPlan[0]);

        final long[] masks;
        final OrderedPlan[] plans;

        OrderCache(final long[] masks, final OrderedPlan[] plans) {
            this.masks = masks;
            this.plans = plans;
        }

        /**
         * Linear scan over at most ORDER_CACHE_CAPACITY entries, returning the first plan stored
         * for the mask, or null.
         */
        OrderedPlan get(final long mask) {
            for (int i = 0; i < masks.length; i++) {
                if (masks[i] == mask) {
                    return plans[i];
                }
            }
            return null;
        }

        int size() {
            return masks.length;
        }

        /**
         * Copy-on-write: builds new arrays one entry longer, so readers still holding the old
         * instance see a consistent snapshot.
         */
        OrderCache with(final long mask, final OrderedPlan plan) {
            final long[] nextMasks = Arrays.copyOf(masks, masks.length + 1);
            final OrderedPlan[] nextPlans = Arrays.copyOf(plans, plans.length + 1);
            nextMasks[masks.length] = mask;
            nextPlans[plans.length] = plan;
            return new OrderCache(nextMasks, nextPlans);
        }
    }
}
