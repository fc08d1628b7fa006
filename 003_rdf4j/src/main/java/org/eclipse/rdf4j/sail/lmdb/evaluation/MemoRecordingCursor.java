/*
 * Passes a child cursor's rows through while copying the replaySlots values of each row. When the
 * child ends normally, the copies are published to the cache under the key. Past the size limit
 * the key is rejected and recording stops.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Publishes a bounded child subtree only after it has finished normally. */
@Experimental
final class MemoRecordingCursor implements RowCursor {
    final RowCursor delegate;
    final RowState row;
    final int[] replaySlots;
    final NativeOptionalReplayCache<long[][]> cache;
    final GroupKey key;
    ArrayList<long[]> rows = new ArrayList<>();
    boolean finished;

    MemoRecordingCursor(RowCursor delegate, RowState row, int[] replaySlots,
            NativeOptionalReplayCache<long[][]> cache, GroupKey key) {
        this.delegate = delegate;
        this.row = row;
        this.replaySlots = replaySlots;
        this.cache = cache;
        this.key = key;
    }

    @Override
    public boolean next() throws IOException {
        if (delegate.next()) {
            record();
            return true;
        }
        finish();
        return false;
    }

    void record() {
        if (rows == null) {
            return;
        }
        // At the 16385th row the list is dropped and the key rejected; later calls return early,
        // and finish publishes nothing.
        if (rows.size() >= 16384) {
            rows = null;
            cache.reject(key);
            return;
        }
        long[] values = new long[replaySlots.length];
        for (int i = 0; i < replaySlots.length; i++) {
            values[i] = row.slots[replaySlots[i]];
        }
        rows.add(values);
    }

    void finish() {
        // Stops a second false from next, or a repeat call, from publishing twice.
        if (finished) {
            return;
        }
        finished = true;
        if (rows != null) {
            cache.publish(key, rows.toArray(new long[rows.size()][]));
            LmdbNativeAggregateCompiler.LEFTJOIN_MEMO_MATERIALIZATIONS.incrementAndGet();
        }
    }

    /**
     * Does not call finish, so a subtree closed before its end is never published.
     */
    @Override
    public void close() {
        delegate.close();
    }
}
