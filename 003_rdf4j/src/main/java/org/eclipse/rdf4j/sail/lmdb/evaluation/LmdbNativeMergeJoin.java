/*
 * Decides whether a join of exactly two triple patterns can run as a merge join over index-ordered
 * scans and, if so, builds the cursor. Every entry point first runs admit, which checks the enable
 * switch, the plan shape, runtime-bound and repeated slots, preordered patterns, key width,
 * context keys, fixed contexts and the row floor. For a leader key slot, candidateKeySequence
 * derives the key sequence from the left pattern, and orderedSide then pins each pattern to an
 * index order matching that sequence. tryOpen and propose take the first leader both sides accept,
 * orderedProposal ranks leaders by how much of a requested order they satisfy, and tryOpenOrdered
 * re-checks a pinned sequence. Candidate bundles the two Sides and opens a MergeJoinBatchCursor
 * wrapped in the plan's filters.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;

/**
 * Two-pattern merge join over index-ordered scans. Joining keys are the slots produced by both
 * patterns and not yet bound in the row.
 */
@Experimental
final class LmdbNativeMergeJoin {
    /**
     * These property names are read again on every admission or candidate build, so changing the
     * system properties affects plans built afterwards.
     */
    static final String ENABLED_PROPERTY = "rdf4j.lmdb.mergeJoin.enabled";
    static final String MIN_ROWS_PROPERTY = "rdf4j.lmdb.mergeJoin.minRows";
    static final String MAX_RUN_ROWS_PROPERTY = "rdf4j.lmdb.mergeJoin.maxRunRows";
    /**
     * Both patterns need a static estimate of at least this many rows, or admission declines with
     * "below-min-rows".
     */
    static final long DEFAULT_MIN_ROWS = 4096L;
    /**
     * Passed to the cursor as maxRunRows when the property is absent or is not a parseable
     * integer.
     */
    static final int DEFAULT_MAX_RUN_ROWS = 16384;
    static final int SEEK_AFTER_MISSES = 8;
    /** Maximum number of join key slots. */
    static final int MAX_KEY_WIDTH = 4;

    /**
     * Static, so every join in the process shares these counters; AtomicLong allows concurrent
     * increments without locking.
     */
    static final AtomicLong JOINS = new AtomicLong();
    static final AtomicLong BATCHES = new AtomicLong();
    static final AtomicLong SEEKS = new AtomicLong();
    static final AtomicLong RUN_RESCANS = new AtomicLong();
    static final AtomicLong SMALLER_RUN_BUFFERS = new AtomicLong();

    private LmdbNativeMergeJoin() {
    }

    /**
     * Opens the merge join, or returns {@code null} (recording a reason) when the plan is not
     * admissible.
     */
    static BatchCursor tryOpen(MultiJoinPlan plan, RowState row, int capacity) {
        // tryPlan has already recorded any decline reason, so a null result is returned here
        // without further logging.
        Candidate candidate = tryPlan(plan, row);
        if (candidate == null) {
            return null;
        }
        return candidate.open(plan, row);
    }

    /**
     * Offers the merge join as a strategy proposal priced by its batch cost estimate, with a
     * streaming cost quote over both sides.
     */
    static LmdbNativeStrategyProposal<BatchCursor> propose(
            MultiJoinPlan plan, RowState row, int capacity) {
        Candidate candidate = tryPlan(plan, row);
        if (candidate == null) {
            return null;
        }
        // Both sides are costed under the same bound mask, and their sum is the streaming quote,
        // matching a merge join that reads each input once.
        long boundMask = row.boundMask();
        LmdbNativeCostVector streaming = LmdbNativeCostVectors.plan(candidate.left.plan, row, boundMask,
                LmdbNativeCostVector.Feature.BATCH_ROW)
                .plus(LmdbNativeCostVectors.plan(candidate.right.plan, row, boundMask,
                        LmdbNativeCostVector.Feature.BATCH_ROW));
        // The supplier opens the cursor only when this proposal is chosen; estCost from batchCost
        // is the price and "batch" the label.
        return new LmdbNativeStrategyProposal<BatchCursor>(
                () -> candidate.open(plan, row), candidate.estCost, "batch")
                .withCostQuote(LmdbNativeCostQuote.streaming(streaming, LmdbNativeWork.rowsOut(plan, row, boundMask)));
    }

    /** Tries each key slot as leader and keeps the first one both sides can be ordered by. */
    private static Candidate tryPlan(MultiJoinPlan plan, RowState row) {
        // record is true, so any admission failure logs its reason under "mergeJoin".
        Admission admission = admit(plan, row, true);
        if (admission == null) {
            return null;
        }
        Side leftSide = null;
        Side rightSide = null;
        // Visits the set bits of keyMask from the lowest slot upward and stops at the first leader
        // both sides can follow. Example: keyMask 0b1010 tries slot 1, then slot 3 only if slot 1
        // fails.
        for (long remaining = admission.keyMask; remaining != 0 && leftSide == null; ) {
            int leader = Long.numberOfTrailingZeros(remaining);
            // Clearing the lowest set bit ensures each slot is tried exactly once and the loop
            // ends.
            remaining &= remaining - 1;
            // The sequence comes from the left pattern only; the right side must accept that same
            // sequence.
            int[] keySeqSlots = candidateKeySequence(admission.left, row, admission.keyMask, leader);
            if (keySeqSlots == null) {
                continue;
            }
            Side candidateLeft = orderedSide(admission.left, row, admission.keyMask, keySeqSlots);
            if (candidateLeft == null) {
                continue;
            }
            Side candidateRight = orderedSide(admission.right, row, admission.keyMask, keySeqSlots);
            if (candidateRight == null) {
                continue;
            }
            leftSide = candidateLeft;
            rightSide = candidateRight;
        }
        // A reason is recorded only when every leader fails; a leader that fails individually is
        // skipped silently.
        if (leftSide == null) {
            return reject(row, "key-order-unavailable");
        }
        return candidate(admission, row, leftSide, rightSide);
    }

    /** Shape and cardinality admission shared by plain and ordered opening. */
    private static Admission admit(MultiJoinPlan plan, RowState row, boolean record) {
        // An absent property means enabled, but any value other than "true" (ignoring case)
        // disables the join, because parseBoolean returns false for it.
        if (!Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"))) {
            return rejectAdmission(row, "disabled", record);
        }
        if (plan.children.length != 2) {
            return rejectAdmission(row, "not-two-patterns", record);
        }
        // Must run before the casts below, which depend on both children being PatternPlan.
        if (!(plan.children[0] instanceof PatternPlan) || !(plan.children[1] instanceof PatternPlan)) {
            return rejectAdmission(row, "non-pattern-child", record);
        }
        if (row.source == null) {
            return rejectAdmission(row, "source-unavailable", record);
        }
        PatternPlan left = (PatternPlan) plan.children[0];
        PatternPlan right = (PatternPlan) plan.children[1];
        if (left.hasRuntimeBoundSlot(row) || right.hasRuntimeBoundSlot(row)) {
            return rejectAdmission(row, "correlated-entry", record);
        }
        if (left.hasRepeatedSlot() || right.hasRepeatedSlot()) {
            return rejectAdmission(row, "repeated-slot", record);
        }
        if (left.statementOrder != null || right.statementOrder != null) {
            return rejectAdmission(row, "preordered-pattern", record);
        }
        // Key slots are those that both patterns produce and the row has not yet bound. Example:
        // left 0b0111, right 0b0110, bound 0b0010 gives 0b0110 & ~0b0010 = 0b0100, so the key
        // width is 1.
        long keyMask = left.producedMask & right.producedMask & ~row.boundMask();
        int keyWidth = Long.bitCount(keyMask);
        // Width 0 means the patterns share no unbound slot; more than MAX_KEY_WIDTH slots is also
        // declined.
        if (keyWidth == 0 || keyWidth > MAX_KEY_WIDTH) {
            return rejectAdmission(row, "join-key-width", record);
        }
        // A join key on the quad-context position is not merged here.
        if (contextKey(left, keyMask) || contextKey(right, keyMask)) {
            return rejectAdmission(row, "context-key", record);
        }
        // Patterns fixed to more than one context are not supported.
        if ((left.contexts.isFixed() && left.contexts.ids.length > 1)
                || (right.contexts.isFixed() && right.contexts.ids.length > 1)) {
            return rejectAdmission(row, "multi-context", record);
        }
        // Long.getLong falls back to the default when the property is missing or cannot be parsed
        // as a long.
        long minimumRows = Long.getLong(MIN_ROWS_PROPERTY, DEFAULT_MIN_ROWS);
        // Shape knobs: `-Drdf4j.lmdb.mergeJoin.enabled=false` toggles off; `-Drdf4j.lmdb.mergeJoin.minRows=N`
        // tunes the row floor.
        if (left.staticEstimate < minimumRows || right.staticEstimate < minimumRows) {
            return rejectAdmission(row, "below-min-rows", record);
        }
        // A composite key needs each pattern to have an index with all of its key slots unbound;
        // single-slot keys skip this check.
        if (keyWidth > 1 && !(singleOrderedBranch(left, row, keyMask)
                && singleOrderedBranch(right, row, keyMask))) {
            return rejectAdmission(row, "composite-multi-branch", record);
        }
        return new Admission(left, right, keyMask);
    }

    /**
     * With record false, orderedProposal can probe admission without adding decline telemetry.
     */
    private static Admission rejectAdmission(RowState row, String reason, boolean record) {
        if (record) {
            reject(row, reason);
        }
        return null;
    }

    private static Candidate candidate(Admission admission, RowState row, Side leftSide, Side rightSide) {
        // Each pattern is estimated under the row's current bound mask, and batchCost combines the
        // two estimates.
        double estCost = LmdbNativeWork.batchCost(admission.left.estimateForBoundMask(row.boundMask(), row.source),
                admission.right.estimateForBoundMask(row.boundMask(), row.source));
        // The key sequence is taken from the left side, but orderedSide stores the array it is
        // given, so both Sides hold the same array.
        return new Candidate(admission.keyMask, leftSide.keySeqSlots, leftSide, rightSide,
                Integer.getInteger(MAX_RUN_ROWS_PROPERTY, DEFAULT_MAX_RUN_ROWS), estCost);
    }

    /**
     * Proposes the merge-join key order that best matches the requested order prefix, or
     * {@code null} when none matches. Declines are not recorded.
     */
    static NativeOrderedPlan orderedProposal(MultiJoinPlan plan, int[] requested, RowState row) {
        Admission admission = admit(plan, row, false);
        if (admission == null) {
            return null;
        }
        Side bestLeft = null;
        NativeSlotOrder bestOrder = null;
        int bestPrefix = 0;
        // Unlike tryPlan, this tries every leader and keeps the longest exact match of the
        // requested order. Because the comparison is strict, ties keep the lower slot and a zero
        // prefix never wins, so the result is null when no leader matches.
        for (long remaining = admission.keyMask; remaining != 0; ) {
            int leader = Long.numberOfTrailingZeros(remaining);
            remaining &= remaining - 1;

            int[] keySeqSlots = candidateKeySequence(admission.left, row, admission.keyMask, leader);
            if (keySeqSlots == null) {
                continue;
            }
            Side candidateLeft = orderedSide(admission.left, row, admission.keyMask, keySeqSlots);
            if (candidateLeft == null) {
                continue;
            }
            // The right side is built only to confirm it accepts the sequence; only the left
            // pattern is carried into the fallback plan.
            if (orderedSide(admission.right, row, admission.keyMask, keySeqSlots) == null) {
                continue;
            }
            // Each key slot becomes one single-bit entry in sequence order, so the order's prefix
            // follows the key sequence.
            NativeSlotOrder order = keyTupleOrder(keySeqSlots, row.boundMask());
            int prefix = order.exactPrefixLength(requested, plan.producedMask());
            if (prefix > bestPrefix) {
                bestPrefix = prefix;
                bestLeft = candidateLeft;
                bestOrder = order;
            }
        }
        if (bestLeft == null) {
            return null;
        }
        // The fallback keeps the left pattern pinned to its index order, the right pattern
        // unchanged and the original filters. MergeOrderedJoinPlan carries the key sequence that
        // tryOpenOrdered later re-checks.
        MultiJoinPlan fallback = new MultiJoinPlan(
                new SlotPlan[] {bestLeft.plan, admission.right}, plan.filters);
        return new NativeOrderedPlan(new MergeOrderedJoinPlan(plan, fallback, bestLeft.keySeqSlots), bestOrder);
    }

    /**
     * Opens the merge join for the key sequence pinned by the ordered proposal. Returns
     * {@code null}, recording a decline, when admission fails or the sequence no longer matches.
     */
    static BatchCursor tryOpenOrdered(MultiJoinPlan plan, RowState row, int[] pinnedKeySeqSlots) {
        Admission admission = admit(plan, row, true);
        if (admission == null) {
            return null;
        }
        // The sequence is recomputed from the pinned leader under the current row. If the bindings
        // now give a different sequence, or none at all, the join declines with a drift reason
        // instead of merging in the wrong order.
        int[] keySeqSlots = candidateKeySequence(admission.left, row, admission.keyMask, pinnedKeySeqSlots[0]);
        if (keySeqSlots == null || !Arrays.equals(keySeqSlots, pinnedKeySeqSlots)) {
            reject(row, "ordered-sequence-drift");
            return null;
        }
        Side leftSide = orderedSide(admission.left, row, admission.keyMask, keySeqSlots);
        // The right side is built only when the left succeeded; either one failing is reported as
        // the same drift.
        Side rightSide = leftSide == null ? null
                : orderedSide(admission.right, row, admission.keyMask, keySeqSlots);
        if (leftSide == null || rightSide == null) {
            reject(row, "ordered-sequence-drift");
            return null;
        }
        return candidate(admission, row, leftSide, rightSide).open(plan, row);
    }

    private static NativeSlotOrder keyTupleOrder(int[] keySeqSlots, long boundMask) {
        // The array is one entry longer than the key, and its last entry stays 0. Example: slots
        // {2, 5} give positions {4, 32, 0}.
        long[] positions = new long[keySeqSlots.length + 1];
        for (int i = 0; i < keySeqSlots.length; i++) {
            positions[i] = 1L << keySeqSlots[i];
        }
        return new NativeSlotOrder(positions, boundMask);
    }

    private static final class Admission {
        final PatternPlan left;
        final PatternPlan right;
        final long keyMask;

        Admission(PatternPlan left, PatternPlan right, long keyMask) {
            this.left = left;
            this.right = right;
            this.keyMask = keyMask;
        }
    }

    /** Records a decline reason and returns {@code null}. */
    private static Candidate reject(RowState row, String reason) {
        LmdbNativeAttemptMetrics.recordDecline(row.telemetryTarget, "mergeJoin", reason);
        return null;
    }

    /**
     * True when any join-key slot sits on a quad-context position (the 4th term).
     */
    private static boolean contextKey(PatternPlan pattern, long keyMask) {
        // Walks the key slots from the lowest upward and returns at the first one that sits on
        // quad position 3.
        for (long remaining = keyMask; remaining != 0; remaining &= remaining - 1) {
            int slot = Long.numberOfTrailingZeros(remaining);
            if (pattern.quadPositionOfSlot(slot) == 3) {
                return true;
            }
        }
        return false;
    }

    /** True when the source names an index for the pattern with the key slots left unbound. */
    private static boolean singleOrderedBranch(PatternPlan pattern, RowState row, long keyMask) {
        long subj = PatternPlan.lookupUnbinding(pattern.s, row.slots, keyMask);
        long pred = PatternPlan.lookupUnbinding(pattern.p, row.slots, keyMask);
        long obj = PatternPlan.lookupUnbinding(pattern.o, row.slots, keyMask);
        long ctx = PatternPlan.lookupUnbinding(pattern.c, row.slots, keyMask);
        // Every term is looked up with the key slots treated as unbound; an empty index name fails
        // the check for this pattern.
        return !row.source.indexName(subj, pred, obj, ctx).isEmpty();
    }

    /**
     * Key sequence led by the given slot in the index order that slot selects, or {@code null}.
     */
    private static int[] candidateKeySequence(PatternPlan pattern, RowState row, long keyMask, int leaderSlot) {
        StatementOrder order = LmdbNativeChunkPipeline.statementOrderOf(pattern.quadPositionOfSlot(leaderSlot));
        // A leader whose quad position maps to no StatementOrder cannot lead, so this leader is
        // skipped.
        if (order == null) {
            return null;
        }
        long subj = PatternPlan.lookupUnbinding(pattern.s, row.slots, keyMask);
        long pred = PatternPlan.lookupUnbinding(pattern.p, row.slots, keyMask);
        long obj = PatternPlan.lookupUnbinding(pattern.o, row.slots, keyMask);
        long ctx = PatternPlan.lookupUnbinding(pattern.c, row.slots, keyMask);
        // Chooses the index for that order under these term bindings; leadingKeySequence then
        // returns the key slots in that index's sequence, or null.
        String indexName = row.source.indexName(order, subj, pred, obj, ctx);
        return LmdbNativeChunkPipeline.leadingKeySequence(indexName, pattern, row, keyMask);
    }

    /** Builds one side ordered by the supplied key sequence, or {@code null} when not aligned. */
    private static Side orderedSide(PatternPlan pattern, RowState row, long keyMask, int[] keySeqSlots) {
        // The first key slot fixes the order on both sides, so both scans are sorted by the same
        // leading key.
        StatementOrder order = LmdbNativeChunkPipeline.statementOrderOf(pattern.quadPositionOfSlot(keySeqSlots[0]));
        if (order == null) {
            return null;
        }
        long subj = PatternPlan.lookupUnbinding(pattern.s, row.slots, keyMask);
        long pred = PatternPlan.lookupUnbinding(pattern.p, row.slots, keyMask);
        long obj = PatternPlan.lookupUnbinding(pattern.o, row.slots, keyMask);
        long ctx = PatternPlan.lookupUnbinding(pattern.c, row.slots, keyMask);
        String indexName = row.source.indexName(order, subj, pred, obj, ctx);
        // The side is rejected unless sweepAligned accepts the whole key sequence for this index.
        if (!LmdbNativeChunkPipeline.sweepAligned(indexName, pattern, row, keySeqSlots, keyMask)) {
            return null;
        }
        long[] template = new long[4];
        // lookupUnbinding returns -1 for an unbound term, which becomes 0 in the template.
        // Example: subj -1 and pred 7 give template[0] 0 and template[1] 7.
        template[0] = subj == -1L ? 0L : subj;
        template[1] = pred == -1L ? 0L : pred;
        template[2] = obj == -1L ? 0L : obj;
        template[3] = ctx == -1L ? 0L : ctx;

        // Pin the pattern to the chosen index order.
        PatternPlan ordered = pattern.withOrder(order, indexName);
        // Caching each key's quad position lets keyAt read key i straight from a pending quad.
        int[] keyQuadPos = new int[keySeqSlots.length];
        for (int i = 0; i < keySeqSlots.length; i++) {
            keyQuadPos[i] = pattern.quadPositionOfSlot(keySeqSlots[i]);
        }
        return new Side(ordered, keySeqSlots, keyQuadPos, template);
    }

    private static final class Candidate {
        final long keyMask;
        final int[] keySeqSlots;
        final Side left;
        final Side right;
        final int maxRunRows;
        final double estCost;

        Candidate(long keyMask, int[] keySeqSlots, Side left, Side right, int maxRunRows, double estCost) {
            this.keyMask = keyMask;
            this.keySeqSlots = keySeqSlots;
            this.left = left;
            this.right = right;
            this.maxRunRows = maxRunRows;
            this.estCost = estCost;
        }

        BatchCursor open(MultiJoinPlan plan, RowState row) {
            BatchCursor cursor = new MergeJoinBatchCursor(row, keyMask, keySeqSlots, left, right, maxRunRows);
            // The filters wrap the merge output, so they test joined rows rather than either input
            // alone.
            return FilterBatchCursor.wrapAll(cursor, plan.filters, row);
        }
    }

    /** One input of the merge join: its ordered pattern and cursor state. */
    static final class Side {
        final PatternPlan plan;
        /** Join slots in index-sequence order — leading key first. */
        final int[] keySeqSlots;
        /** Quad position of {@code keySeqSlots[i]}. */
        final int[] keyQuadPos;
        /** Seek template by quad position, with 0 at positions left unbound. */
        final long[] seekTemplate;

        /**
         * Mutable scan state: the open cursor, the current quad in pending with its validity flag,
         * and a reusable seek buffer.
         */
        PatternCursor cursor;
        final long[] pending = new long[4];
        boolean pendingValid;
        final long[] seekTarget = new long[4];

        Side(PatternPlan plan, int[] keySeqSlots, int[] keyQuadPos, long[] seekTemplate) {
            this.plan = plan;
            this.keySeqSlots = keySeqSlots;
            this.keyQuadPos = keyQuadPos;
            this.seekTemplate = seekTemplate;
        }

        long keyAt(int keyIndex) {
            // pending is indexed by quad position, so keyAt(0) reads the leading key of the
            // current quad.
            return pending[keyQuadPos[keyIndex]];
        }
    }
}
