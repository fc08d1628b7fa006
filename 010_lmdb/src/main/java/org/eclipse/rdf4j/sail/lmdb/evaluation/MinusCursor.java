/*
 * Filters the rows of a left cursor and passes on only those for which no compatible right-side
 * row exists, as MINUS requires. next pulls left rows into the shared RowState and asks
 * hasCompatibleRight. That check tries the cheapest answer first: a pattern membership probe, then
 * an adjacency probe, then a verdict memo or mark probe. Only then does it open the right plan,
 * either correlated with the left bindings or independently with a value-by-value comparison.
 * Opening the right side writes into the same RowState, so every open clears some slots first and
 * restores them in a finally block before the left row is yielded.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.IdCapability;

@Experimental
final class MinusCursor implements FactorizedRowCursor {
    final RowCursor leftCursor;
    final SlotPlan right;
    /**
     * Bit i set means slot i is shared by both sides, so slot indexes must fit a long; for
     * example, 0b101 gives sharedSlots {0, 2}.
     */
    final long sharedMask;
    final RowState row;
    final int[] sharedSlots;
    /**
     * Parallel to sharedSlots; it holds the left row's shared values captured before the slots are
     * cleared for an independent right scan.
     */
    final long[] leftSharedValues;
    /**
     * clearedSlots and clearedValues form a stack of slots blanked by clearSlots and their
     * previous values, and restoreSlots consumes it.
     */
    final int[] clearedSlots;
    final long[] clearedValues;
    /**
     * Slots the right plan always binds; it decides whether a correlated open or the adjacency
     * probe may be used.
     */
    final long assuredRightMask;
    final int[] memoSlots;
    final PatternMembershipProbe membershipProbe;
    final AdjacencyIntersectionProbe adjacencyProbe;
    final SubplanMarkProbe markProbe;
    /**
     * Created lazily on the first memoizable check and kept for the cursor's lifetime, so verdicts
     * are reused across left rows.
     */
    LongVerdictMemo memo;
    /**
     * One counter shared by next and the right-side scan loop, so deadline and cancellation polls
     * advance on both paths.
     */
    int probePollTick;
    boolean disjointRightDrained;

    MinusCursor(RowCursor leftCursor, SlotPlan right, long sharedMask, RowState row) {
        this.leftCursor = leftCursor;
        this.right = right;
        this.sharedMask = sharedMask;
        this.row = row;
        sharedSlots = LmdbNativeAggregateCompiler.slotsOf(sharedMask);
        leftSharedValues = new long[sharedSlots.length];
        clearedSlots = new int[row.slots.length];
        clearedValues = new long[row.slots.length];
        assuredRightMask = SlotPlan.assuredMask(right);
        // A negative read mask marks the right side as not memoizable, which leaves memoSlots null
        // and disables the mark probe.
        long readMask = LmdbNativeAggregateCompiler.memoReadMask(right);
        // the memo key covers the right side's read slots plus the shared slots
        memoSlots = readMask < 0 ? null : LmdbNativeAggregateCompiler.slotsOf(readMask | sharedMask);
        PatternPlan rightPattern = right instanceof PatternPlan ? (PatternPlan) right : null;
        membershipProbe = PatternMembershipProbe.tryCreate(rightPattern);
        adjacencyProbe = AdjacencyIntersectionProbe.tryCreate(rightPattern);
        // a mark probe is only used with a memo and when the row's lexical input
        // equals its base bindings
        markProbe = memoSlots != null && row.lexicalInputMask == row.baseBindingMask
                ? SubplanMarkProbe.tryCreateMinus(right, sharedMask)
                : null;
    }

    @Override
    public boolean next() throws IOException {
        while (leftCursor.next()) {
            LmdbNativeProbeDeadline.poll(++probePollTick);
            row.cancellation.poll(probePollTick);
            // A left row with no compatible right row is yielded with its bindings untouched.
            if (!hasCompatibleRight()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        if (adjacencyProbe != null) {
            adjacencyProbe.close();
        }
        leftCursor.close();
    }

    @Override
    public long multiplicity() {
        // MINUS only filters left rows, so the multiplicity is the left cursor's
        return leftCursor instanceof FactorizedRowCursor ? ((FactorizedRowCursor) leftCursor).multiplicity() : 1;
    }

    boolean hasCompatibleRight() throws IOException {
        if (sharedMask == 0) {
            if (!disjointRightDrained) {
                // With no shared slots, leftBoundMask is 0, so every right row's overlap is 0 and
                // the scan walks the whole right side once and returns false.
                openIndependentAndCheckRight(0);
                disjointRightDrained = true;
            }
            return false; // disjoint MINUS can never remove a row
        }
        long leftBoundMask = boundComparisonMask();
        // No shared slot is bound in the left row, so there is nothing to compare and the row is
        // kept.
        if (leftBoundMask == 0) {
            return false;
        }
        // MINUS removes a row only when a right row is compatible on the shared
        // variables bound in both rows; an unbound shared variable never removes.
        // When only shared or lexical-input slots are bound, the membership probe
        // can answer existence directly.
        if (membershipProbe != null && (row.boundMask() & ~(sharedMask | row.lexicalInputMask)) == 0) {
            // Probes answer -1 when undecided and otherwise 0 or 1, so each negative result falls
            // through to the next method.
            int probed = membershipProbe.test(row);
            if (probed >= 0) {
                return probed == 1;
            }
            if (adjacencyProbe != null) {
                int viaAdjacency = adjacencyProbe.test(row, sharedMask | row.lexicalInputMask);
                if (viaAdjacency >= 0) {
                    boolean found = viaAdjacency == 1;
                    membershipProbe.recordDirectResult(found);
                    return found;
                }
            }
            // fall back to opening the right pattern and stopping at the first row
            try (PatternCursor direct = ((PatternPlan) right).openRawForExistence(row)) {
                boolean found = direct.next() != null;
                membershipProbe.recordDirectResult(found);
                return found;
            }
        }
        // the adjacency probe is usable only when no bound shared slot lies outside
        // the slots the right side assuredly binds
        boolean adjacencyReady = adjacencyProbe != null && (row.boundMask() & sharedMask & ~assuredRightMask) == 0;
        // memoizable right sides cache the verdict keyed by the memo slot tuple
        if (memoSlots == null) {
            if (adjacencyReady) {
                int probed = adjacencyProbe.test(row, sharedMask | row.lexicalInputMask);
                if (probed >= 0) {
                    return probed == 1;
                }
            }
            return openAndCheckRight();
        }
        if (memo == null) {
            memo = new LongVerdictMemo(memoSlots.length);
        }
        // A result of -1 means this tuple of memo-slot values has not been seen yet.
        int known = memo.get(row.slots, memoSlots);
        if (known != -1) {
            return known == 1;
        }
        if (adjacencyReady) {
            int probed = adjacencyProbe.test(row, sharedMask | row.lexicalInputMask);
            if (probed >= 0) {
                boolean found = probed == 1;
                memo.put(row.slots, memoSlots, found);
                return found;
            }
        }
        // When the mark probe declines (-1), the right side is actually opened.
        int marked = markProbe != null ? markProbe.test(row) : -1;
        boolean found = marked >= 0 ? marked == 1 : openAndCheckRight();
        // feed the verdict back into the membership probe
        if (membershipProbe != null) {
            membershipProbe.recordDirectResult(found);
        }
        memo.put(row.slots, memoSlots, found);
        return found;
    }

    boolean openAndCheckRight() throws IOException {
        long leftBoundMask = boundComparisonMask();
        // If every bound shared slot is one the right side always binds, the right plan can run
        // constrained by the left values. For example, leftBoundMask 0b10 with assuredRightMask
        // 0b11 gives 0 and takes the correlated path.
        if ((leftBoundMask & ~assuredRightMask) == 0) {
            return openCorrelatedRight();
        }
        return openIndependentAndCheckRight(leftBoundMask);
    }

    boolean openCorrelatedRight() throws IOException {
        // Bound slots that are neither shared nor lexical input are blanked so they do not
        // constrain the right plan. The finally block puts them back even if open or next throws.
        long clearMask = row.boundMask() & ~(sharedMask | row.lexicalInputMask);
        int clearedCount = clearSlots(clearMask);
        try (RowCursor cursor = right.open(row)) {
            return cursor.next();
        } finally {
            restoreSlots(clearedCount);
        }
    }

    boolean openIndependentAndCheckRight(long leftBoundMask) throws IOException {
        // Shared slots are cleared too, so the right plan runs unconstrained. Each of its rows is
        // then compared against the saved left values.
        long clearMask = row.boundMask() & ~row.lexicalInputMask;
        for (int i = 0; i < sharedSlots.length; i++) {
            int slot = sharedSlots[i];
            leftSharedValues[i] = row.slots[slot];
        }

        int clearedCount = clearSlots(clearMask);
        try (RowCursor cursor = right.open(row)) {
            while (cursor.next()) {
                LmdbNativeProbeDeadline.poll(++probePollTick);
                row.cancellation.poll(probePollTick);
                // compare only shared slots bound on both sides
                long overlap = leftBoundMask & boundComparisonMask();
                if (overlap == 0) {
                    continue;
                }
                boolean compatible = true;
                for (int i = 0; i < sharedSlots.length; i++) {
                    int slot = sharedSlots[i];
                    // For example, if overlap has bit 2 set and the two ids differ, the right row
                    // is incompatible unless the term authority says they denote the same RDF
                    // term.
                    if ((overlap >>> slot & 1L) != 0
                            && row.slots[slot] != leftSharedValues[i]
                            && !sameTermByAuthority(row.slots[slot], leftSharedValues[i])) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    return true;
                }
            }
            return false;
        } finally {
            restoreSlots(clearedCount);
        }
    }

    private long boundComparisonMask() {
        long mask = 0;
        for (int slot : sharedSlots) {
            // Only slots whose id passes IdCapability.BOUND count as bound for the comparison.
            if (IdCapability.BOUND.test(row.slots[slot])) {
                mask |= 1L << slot;
            }
        }
        return mask;
    }

    private boolean sameTermByAuthority(long leftId, long rightId) {
        // distinct ids can only be equal terms when a synthetic source's authority says so
        if (!(row.source instanceof SyntheticValueSource)) {
            return false;
        }
        LmdbNativeTermAuthority authority = ((SyntheticValueSource) row.source).authority();
        return authority != null && authority.sameRdfTerm(leftId, rightId);
    }

    int clearSlots(long clearMask) {
        int clearedCount = 0;
        // Clearing the lowest set bit each pass visits slots in ascending order; 0b1010 yields
        // slot 1 and then slot 3.
        for (long remaining = clearMask; remaining != 0; remaining &= remaining - 1) {
            int slot = Long.numberOfTrailingZeros(remaining);
            clearedSlots[clearedCount] = slot;
            // -1 clears the slot
            clearedValues[clearedCount] = row.replaceSlot(slot, -1L);
            clearedCount++;
        }
        return clearedCount;
    }

    void restoreSlots(int clearedCount) {
        // Restoring in reverse order of clearing undoes the changes as a stack.
        for (int i = clearedCount - 1; i >= 0; i--) {
            row.replaceSlot(clearedSlots[i], clearedValues[i]);
        }
    }
}
