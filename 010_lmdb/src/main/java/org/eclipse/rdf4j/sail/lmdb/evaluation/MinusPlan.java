package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Plan for left MINUS right, where sharedMask marks the slots compared between the two sides.
 */
@Experimental
final class MinusPlan implements SlotPlan {
    final SlotPlan left;
    final SlotPlan right;
    final long sharedMask;

    MinusPlan(SlotPlan left, SlotPlan right, long sharedMask) {
        this.left = left;
        this.right = right;
        this.sharedMask = sharedMask;
    }

    @Override
    public RowCursor open(RowState row) throws IOException {
        if (right instanceof PatternPlan) {
            // one-pattern right sides may be served by a vectorized MINUS
            RowCursor vectorized = LmdbWildcardPredicateBatch.tryOpenMinus(left, (PatternPlan) right, sharedMask, row);
            // A null result means the vectorized path does not apply, so the generic cursor is
            // used instead.
            if (vectorized != null) {
                return vectorized;
            }
        }
        return new MinusCursor(left.open(row), right, sharedMask, row);
    }

    @Override
    public BatchCursor openBatch(RowState row, int capacity) throws IOException {
        // Batch MINUS: the left side keeps its batches and the existence check runs
        // over the rows they yield.
        if (right instanceof PatternPlan) {
            RowCursor optimized = LmdbWildcardPredicateBatch.tryOpenMinus(left, (PatternPlan) right, sharedMask, row);
            if (optimized != null) {
                return new RowBatchCursor(optimized, row);
            }
        }
        BatchCursor batch = left.openBatch(row, capacity);
        // With no batch cursor on the left, null is passed on for the caller to use open()
        // instead.
        if (batch == null) {
            return null;
        }
        RowCursor rows = LmdbWildcardPredicateBatch.asRows(batch, row, capacity);
        return rows == null ? null : new RowBatchCursor(new MinusCursor(rows, right, sharedMask, row), row);
    }

    @Override
    public LmdbNativeWork estimateWork(RowState row, long boundMask) {
        LmdbNativeWork leftWork = left.estimateWork(row, boundMask);
        LmdbNativeWork.RowBounds leftRows = LmdbNativeWork.rowBounds(left, row, boundMask);
        // one right-side existence probe per left row, at unknown cost
        return leftWork.plus(LmdbNativeWork.UNKNOWN.times(new LmdbNativeWork.RowBounds(0.0, leftRows.high())));
    }

    @Override
    public double estimateRows(RowState row, long boundMask) {
        // pass-through of the left side — an upper bound
        return LmdbNativeWork.rowsOut(left, row, boundMask);
    }

    @Override
    public long producedMask() {
        // Right-side bindings never reach the output, so only the left side's slots are produced.
        return left.producedMask();
    }
}
