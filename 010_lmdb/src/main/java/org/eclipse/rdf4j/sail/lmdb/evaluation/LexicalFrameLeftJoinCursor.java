package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * OPTIONAL over a lexical frame. Candidate problem slots that are already bound when the frame arrives (and are not
 * lexical inputs of an enclosing scope) stay visible to the left side, but are cleared while the right side is
 * evaluated, so the right cannot turn them into an inner match.
 */
@Experimental
final class LexicalFrameLeftJoinCursor implements RowCursor {
    private final SlotPlan rightPlan;
    private final RowState row;
    private final int[] problemSlots;
    private final long[] problemValues;
    private final int problemCount;
    private final RowCursor left;
    private final RowCursor plain;
    private RowCursor right;
    private boolean rightMatched;
    private boolean fallbackEmitted;
    private boolean closed;
    private int pollTick;

    LexicalFrameLeftJoinCursor(final SlotPlan leftPlan, final SlotPlan rightPlan, final int[] candidateProblemSlots,
            final RowState row) throws IOException {
        this.rightPlan = rightPlan;
        this.row = row;
        this.problemSlots = new int[candidateProblemSlots.length];
        this.problemValues = new long[candidateProblemSlots.length];
        int count = 0;
        for (final int slot : candidateProblemSlots) {
            final long value = row.slots[slot];
            // A slot that is a lexical input of an enclosing scope stays bound and is never
            // treated as a problem slot.
            if (row.lexicalScopeDepth > 0 && (row.lexicalInputMask & (1L << slot)) != 0L) {
                continue;
            }
            if (value != -1L) {
                problemSlots[count] = slot;
                problemValues[count] = value;
                // The left arm sees the inherited value once it is restored; the right evaluation does not.
                row.replaceSlot(slot, -1L);
                count++;
            }
        }
        this.problemCount = count;
        try {
            // With no bound problem slots, this is a plain left join without sweep estimates.
            if (count == 0) {
                this.left = null;
                this.plain = new LeftJoinCursor(leftPlan.open(row), rightPlan, row, leftPlan.producedMask(), Double.NaN,
                        Double.NaN, Double.NaN);
            } else {
                this.left = leftPlan.open(row);
                this.plain = null;
            }
        } catch (final IOException | RuntimeException | Error problem) {
            // Puts the inherited values back so a failed construction leaves the row as it
            // arrived.
            restoreProblemValues();
            throw problem;
        }
    }

    @Override
    public boolean next() throws IOException {
        if (closed || row.cancellation.isCancellationRequested()) {
            return false;
        }
        if (plain != null) {
            return plain.next();
        }
        if (fallbackEmitted) {
            // The previous fallback row restored the problem values; clear them before advancing.
            clearProblemValues();
            fallbackEmitted = false;
        }
        while (true) {
            if (right != null) {
                if (right.next()) {
                    // Checks the probe deadline once for each right match.
                    LmdbNativeProbeDeadline.poll(++pollTick);
                    rightMatched = true;
                    return true;
                }
                right.close();
                right = null;
                // Cleared before the independent check below and before the next left row is read.
                clearProblemValues();
                if (!rightMatched) {
                    // Without a match, the left row is emitted alone only if the right also has no solution with the
                    // problem slots cleared.
                    try (RowCursor independent = rightPlan.open(row)) {
                        if (!independent.next()) {
                            restoreProblemValues();
                            fallbackEmitted = true;
                            return true;
                        }
                    }
                }
                rightMatched = false;
            }
            if (!left.next()) {
                // Closing also restores the inherited values.
                close();
                return false;
            }
            // The right opens with the inherited values in place, so its matches must agree with
            // them.
            restoreProblemValues();
            right = rightPlan.open(row);
        }
    }

    private void clearProblemValues() {
        for (int i = 0; i < problemCount; i++) {
            row.replaceSlot(problemSlots[i], -1L);
        }
    }

    private void restoreProblemValues() {
        for (int i = 0; i < problemCount; i++) {
            row.replaceSlot(problemSlots[i], problemValues[i]);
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
            if (right != null) {
                right.close();
            }
            if (plain != null) {
                plain.close();
            }
        } catch (RuntimeException | Error problem) {
            failure = problem;
        }
        try {
            if (left != null) {
                left.close();
            }
        } catch (RuntimeException | Error problem) {
            if (failure == null) {
                failure = problem;
            } else if (failure != problem) {
                failure.addSuppressed(problem);
            }
        } finally {
            // Runs even if closing fails, so the row always leaves with the inherited values
            // restored.
            restoreProblemValues();
        }
        // The first failure is rethrown; later ones are attached to it as suppressed.
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
    }
}
