/*
 * Wraps a delegate cursor and, after each row it yields, copies the values at replaySlots into a
 * new array. Once the delegate ends, the collected rows are stored under the group key in the
 * shared map. When a group passes 16384 rows, the TOO_LARGE marker is stored instead and recording
 * stops.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Memo enumeration over a fresh delegate: every produced row is stored beside the group key. Stores the
 * {@link RightMemoProbe#TOO_LARGE} marker instead when a group exceeds the bound.
 */
@Experimental
final class MemoRecordingCursor implements RowCursor {

	final RowCursor delegate;
	final RowState row;
	final int[] replaySlots;
	final HashMap<GroupKey, long[][]> rowsByKey;
	final GroupKey key;
	ArrayList<long[]> rows = new ArrayList<>();
	boolean finished;

	MemoRecordingCursor(RowCursor delegate, RowState row, int[] replaySlots,
			HashMap<GroupKey, long[][]> rowsByKey, GroupKey key) {
		this.delegate = delegate;
		this.row = row;
		this.replaySlots = replaySlots;
		this.rowsByKey = rowsByKey;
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
		// The 16385th row stores the marker. Setting rows to null stops further copying and keeps
		// finish from overwriting the marker.
		if (rows.size() >= 16384) {
			rows = null;
			rowsByKey.put(key, RightMemoProbe.TOO_LARGE);
			return;
		}
		long[] values = new long[replaySlots.length];
		for (int i = 0; i < replaySlots.length; i++) {
			values[i] = row.slots[replaySlots[i]];
		}
		rows.add(values);
	}

	void finish() {
		if (finished) {
			return;
		}
		finished = true;
		if (rows != null) {
			// Only complete groups are stored and counted in the materialization counter.
			rowsByKey.put(key, rows.toArray(new long[rows.size()][]));
			LmdbNativeAggregateCompiler.LEFTJOIN_MEMO_MATERIALIZATIONS.incrementAndGet();
		}
	}

	@Override
	public void close() {
		// Does not call finish, so a group closed before the delegate runs out is never stored,
		// unless the marker was already written.
		delegate.close();
	}
}
