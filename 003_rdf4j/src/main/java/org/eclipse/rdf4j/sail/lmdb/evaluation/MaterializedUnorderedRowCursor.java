/*
 * Presents a NativeUnorderedInput as a row cursor that writes each row into the input's shared row
 * slots. Without a batch cursor it advances the input one row at a time and repeats factorized
 * rows by their multiplicity. With a batch cursor it fills batches and copies each selected row
 * into the slots. Cancellation is polled before and after every advance or fill. Failures are
 * reported to the input before being rethrown, and close releases the input once.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;

@Experimental
final class MaterializedUnorderedRowCursor implements RowCursor {
    /**
     * Null once the cursor is closed, which makes further next calls return false.
     */
    NativeUnorderedInput input;
    int batchIndex;
    /**
     * Counts the remaining repeats of the current factorized row. For example, multiplicity 3 sets
     * it to 2, so the next two calls return true without advancing and leave the slots unchanged.
     */
    long repeatedFactorizedRows;

    MaterializedUnorderedRowCursor(NativeUnorderedInput input) {
        this.input = input;
    }

    @Override
    public boolean next() throws IOException {
        NativeUnorderedInput active = input;
        if (active == null || active.closed) {
            return false;
        }
        if (cancellationRequested(active)) {
            return false;
        }
        try {
            if (active.batchCursor == null) {
                if (repeatedFactorizedRows > 0) {
                    repeatedFactorizedRows--;
                    return true;
                }
                boolean advanced = active.advance();
                if (cancellationRequested(active)) {
                    return false;
                }
                // Runs whether or not advance produced a row, and before exhaustion is marked.
                active.commitFactorizedAttemptIfEngaged();
                if (!advanced) {
                    active.markExhausted();
                    return false;
                }
                if (active.cursor instanceof FactorizedRowCursor factorized) {
                    repeatedFactorizedRows = factorized.multiplicity() - 1L;
                }
                return true;
            }

            // Loops because a frame whose rows were all filtered out has selectedCount 0 while the
            // source is not exhausted; only a fill of 0 ends the input.
            while (batchIndex >= active.batch.selectedCount) {
                int filled = active.fill();
                if (cancellationRequested(active)) {
                    return false;
                }
                if (filled == 0) {
                    active.markExhausted();
                    return false;
                }
                batchIndex = 0;
                if (active.batch.selectedCount == 0) {
                    // A fully-filtered source frame can be empty even though
                    // the source is not exhausted; keep probing.
                }
            }
            // selection maps the logical position to a physical batch row. The bound mask is
            // recomputed after the copy so that it matches the new slot values.
            int physicalRow = active.batch.selection[batchIndex++];
            active.batch.copyToRow(physicalRow, active.row.slots);
            active.row.recomputeBoundMask();
            return true;
        } catch (IOException | RuntimeException | Error failure) {
            // The second argument is false only for the deadline-exceeded singleton; the original
            // failure is then rethrown unchanged.
            active.failScalarFilterAttempt(failure,
                    failure != LmdbNativeProbeDeadlineExceeded.INSTANCE);
            throw failure;
        }
    }

    /**
     * A pending cancellation is reported as a failed attempt, and next returns false rather than
     * throwing it.
     */
    private boolean cancellationRequested(NativeUnorderedInput active) {
        KernelQueryCancelledException cancellation = active.row.cancellation
                .pollCancellation();
        if (cancellation == null) {
            return false;
        }
        active.failScalarFilterAttempt(cancellation, true);
        return true;
    }

    @Override
    public void close() {
        NativeUnorderedInput active = input;
        // Cleared before closing, so a second close does nothing; the input learns whether it
        // ended by exhaustion.
        input = null;
        if (active != null) {
            active.close(active.exhausted);
        }
    }
}
