/*
 * Chooses how an OPTIONAL join runs and estimates its cost and row count. The open method tries a
 * factorized cursor first, then the lexical cursors when their slot arrays are set, and otherwise
 * streams through LeftJoinCursor fed by the left plan. The batch method turns down the lexical
 * cases, tries the wildcard-predicate batch for a bare pattern on the right, and otherwise runs
 * the same LeftJoinCursor over the left batch read as rows.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Streaming optional join: every left solution is extended by the compiled right branch (which opens per left row, so
 * right-side variables bound by the left resolve as lookup keys), and a left solution with no match is emitted once,
 * unmodified ({@link LeftJoinCursor}).
 */
@Experimental
final class LeftJoinPlan implements SlotPlan {

    final SlotPlan left;
    final SlotPlan right;
    final long producedMask;
    /**
     * When non-null, selects LexicalLeftJoinCursor, unless the problem slots are also set.
     */
    final int[] lexicalSharedSlots;
    final boolean lexicalHashKeys;
    /**
     * When non-null, selects LexicalFrameLeftJoinCursor, which open checks before the shared
     * slots.
     */
    final int[] lexicalProblemSlots;

    LeftJoinPlan(SlotPlan left, SlotPlan right) {
        this(left, right, null, false, null);
    }

    LeftJoinPlan(SlotPlan left, SlotPlan right, int[] lexicalSharedSlots) {
        this(left, right, lexicalSharedSlots, true, null);
    }

    LeftJoinPlan(final SlotPlan left, final SlotPlan right, final int[] lexicalSharedSlots,
            final boolean lexicalHashKeys) {
        this(left, right, lexicalSharedSlots, lexicalHashKeys, null);
    }

    LeftJoinPlan(final SlotPlan left, final SlotPlan right, final int[] lexicalSharedSlots,
            final boolean lexicalHashKeys, final int[] lexicalProblemSlots) {
        this.left = left;
        this.right = right;
        // Right-side slots count as produced even though a null-extended row leaves them unbound.
        this.producedMask = left.producedMask() | right.producedMask();
        this.lexicalSharedSlots = lexicalSharedSlots;
        this.lexicalHashKeys = lexicalHashKeys;
        this.lexicalProblemSlots = lexicalProblemSlots;
    }

    @Override
    public LmdbNativeWork estimateWork(final RowState row, final long boundMask) {
        // The lexical variants evaluate the right side in ways this model does not describe, so
        // their cost is left unknown.
        if (lexicalSharedSlots != null || lexicalProblemSlots != null) {
            return LmdbNativeWork.UNKNOWN;
        }
        final LmdbNativeWork leftWork = left.estimateWork(row, boundMask);
        final LmdbNativeWork.RowBounds leftRows = LmdbNativeWork.rowBounds(left, row, boundMask);
        // The right's cost per probe is unknown, so it is scaled by a probe count between zero and
        // the left's upper row bound.
        return leftWork.plus(LmdbNativeWork.UNKNOWN.times(new LmdbNativeWork.RowBounds(0.0D, leftRows.high())));
    }

    @Override
    public double estimateRows(final RowState row, final long boundMask) {
        final double leftRows = LmdbNativeWork.rowsOut(left, row, boundMask);
        if (Double.isNaN(leftRows)) {
            return Double.NaN;
        }
        // The right opens once per left row, so it is estimated with the left's slots treated as
        // bound.
        final double rightPerProbe = LmdbNativeWork.rowsOut(right, row, boundMask | left.producedMask());
        if (Double.isNaN(rightPerProbe)) {
            return Double.NaN;
        }
        // An unmatched left row still yields one row, so each left row counts at least once. With
        // 100 left rows, 0.2 right rows per probe gives 100, and 3 per probe gives 300. An
        // overflow to infinity is reported as NaN.
        final double rows = leftRows * java.lang.Math.max(1.0D, rightPerProbe);
        return Double.isFinite(rows) ? rows : Double.NaN;
    }

    @Override
    public LmdbNativeFactorCursor openFactors(final RowState row) throws IOException {
        return LmdbNativeFactorAlgebra.tryOpen(this, row);
    }

    @Override
    public RowCursor open(final RowState row) throws IOException {
        final LmdbNativeFactorCursor grouped = openFactors(row);
        if (grouped != null) {
            return LmdbNativeFactorRows.asRows(grouped, row);
        }
        if (lexicalProblemSlots != null) {
            return new LexicalFrameLeftJoinCursor(left, right, lexicalProblemSlots, row);
        }
        if (lexicalSharedSlots != null) {
            return new LexicalLeftJoinCursor(left, right, lexicalSharedSlots, row);
        }
        // Estimates are taken before the left cursor opens. If building the join cursor then
        // fails, the left cursor is closed so it does not leak.
        final JoinSweepEstimates estimates = JoinSweepEstimates.forPlans(left, right, row);
        final RowCursor leftCursor = left.open(row);
        try {
            return new LeftJoinCursor(leftCursor, right, row, left.producedMask(), estimates.entryBoundMask(),
                    estimates.expectedProbes(), estimates.perProbeRows(), estimates.sweepEstimate());
        } catch (RuntimeException | Error failure) {
            closeSuppressing(leftCursor, failure);
            throw failure;
        }
    }

    @Override
    public BatchCursor openBatch(final RowState row, final int capacity) throws IOException {
        // The lexical variants have no batch form; null means no batch path, as in the other early
        // returns.
        if (lexicalSharedSlots != null || lexicalProblemSlots != null) {
            return null;
        }
        if (right instanceof PatternPlan) {
            final BatchCursor wildcard = LmdbWildcardPredicateBatch.tryOpenOptional(left, (PatternPlan) right, row,
                    capacity);
            if (wildcard != null) {
                return wildcard;
            }
        }
        final JoinSweepEstimates estimates = JoinSweepEstimates.forPlans(left, right, row);
        final BatchCursor batch = left.openBatch(row, capacity);
        if (batch == null) {
            return null;
        }
        // LeftJoinCursor works row by row, so the left batch is read as rows and the joined output
        // is wrapped back into a batch cursor.
        final RowCursor rows = LmdbWildcardPredicateBatch.asRows(batch, row, capacity);
        if (rows == null) {
            return null;
        }
        try {
            return new RowBatchCursor(new LeftJoinCursor(rows, right, row, left.producedMask(),
                    estimates.entryBoundMask(), estimates.expectedProbes(), estimates.perProbeRows(),
                    estimates.sweepEstimate()), row);
        } catch (RuntimeException | Error failure) {
            closeSuppressing(rows, failure);
            throw failure;
        }
    }

    private static void closeSuppressing(final RowCursor cursor, final Throwable failure) {
        try {
            cursor.close();
        } catch (RuntimeException | Error cleanup) {
            // Throwable.addSuppressed rejects self-suppression, so the same throwable is never
            // added to itself.
            if (cleanup != failure) {
                failure.addSuppressed(cleanup);
            }
        }
    }

    @Override
    public long producedMask() {
        return producedMask;
    }
}
