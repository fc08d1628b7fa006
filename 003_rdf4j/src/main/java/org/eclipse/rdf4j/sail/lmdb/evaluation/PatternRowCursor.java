package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A pattern leaf as a row cursor: on {@link #next}, releases its previous successful bind, advances the raw
 * {@link PatternCursor}, and binds the matched quad onto the row — the mark is taken before the bind and rolled back
 * when it rejects.
 */
@Experimental
final class PatternRowCursor implements RowCursor {

    final PatternPlan pattern;
    final RowState row;
    final PatternCursor cursor;
    private NativeLmdbQuerySource.CursorCancellation cancellation;
    /**
     * -1 means no bind is outstanding.
     */
    int activeMark = -1;
    int cancellationPollTick;

    PatternRowCursor(PatternPlan pattern, RowState row, PatternCursor cursor) {
        this.pattern = pattern;
        this.row = row;
        this.cursor = cursor;
        cancellation = row.cursorCancellation();
    }

    @Override
    public boolean next() throws IOException {
        // Undoes the previous bind before advancing, so the row never holds values from two quads.
        release();
        if (cancellationPollTick == 0) {
            checkpointCancellation();
        }
        long[] quad;
        while (true) {
            // Pre-increment: the tick is 1 on the first pull, so that pull relies on the
            // scan-start checkpoint above.
            if ((++cancellationPollTick & 0x3ff) == 0) {
                // amortised cancellation poll every 1024 pulled quads
                row.cancellation.check();
                cancellation.checkpointProbeDeadline();
            }
            quad = cursor.next();
            if (quad == null) {
                checkpointCancellation();
                return false;
            }
            // The mark is taken before bind, so a bind that fails halfway is fully rolled back.
            int mark = row.mark();
            if (pattern.bind(quad, row)) {
                activeMark = mark;
                return true;
            }
            row.rollback(mark);
        }
    }

    /**
     * Re-anchors the cursor cancellation on the current worker and checkpoints it.
     */
    private void checkpointCancellation() {
        cancellation = cancellation.forWorker();
        cancellation.checkpoint();
    }

    @Override
    public void close() {
        // Releases the outstanding bind before the underlying cursor closes.
        release();
        cursor.close();
    }

    /**
     * Rolls back the bind last returned to the caller, if any.
     */
    void release() {
        if (activeMark >= 0) {
            row.rollback(activeMark);
            activeMark = -1;
        }
    }
}
